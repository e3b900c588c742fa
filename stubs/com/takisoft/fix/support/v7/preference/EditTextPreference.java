// Stand-in for the EditTextPreference of the Takisoft preference fix library
// (com.takisoft.fix:preference-v7), which no registry serves. This is not the library's code: it
// is written from the app's callers only.
package com.takisoft.fix.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An androidx EditTextPreference that owns one EditText, made in the constructor with the id
 * {@code android.R.id.edit}. The preference's XML attributes are also applied to that EditText,
 * so attributes such as {@code android:inputType}, {@code android:hint} or
 * {@code android:maxLength} written on the preference shape the field. The app's dialog fragment
 * moves this EditText into its layout in place of the default field.
 */
public class EditTextPreference extends androidx.preference.EditTextPreference {
    private final EditText editText;

    public EditTextPreference(Context context) {
        this(context, null);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.editText = createEditText(context, attrs);
    }

    public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.editText = createEditText(context, attrs);
    }

    public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.editText = createEditText(context, attrs);
    }

    /** The EditText the preference dialog shows. It is the same instance on every call. */
    public EditText getEditText() {
        return editText;
    }

    private static EditText createEditText(Context context, AttributeSet attrs) {
        EditText field = new AppCompatEditText(context, attrs);
        field.setId(android.R.id.edit);
        return field;
    }
}
