/*
 * Dialog for editing a text preference. When the dialog view is bound, it moves the preference's
 * own EditText into the layout in place of the standard edit field and fills it with the stored
 * text. On a positive close it writes the edited text back, but only if the preference's change
 * listener accepts it. needInputMethod returns true so the dialog asks for the soft keyboard.
 */
package unnamed;

import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.takisoft.fix.support.v7.preference.EditTextPreference;

public class EditTextPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
    /**
     * Set in onBindDialogView and read in onDialogClosed, so the view must be bound before the
     * dialog closes.
     */
    public EditText editText;

    public final EditTextPreference getEditTextPreference() {
        return (EditTextPreference) getPreference();
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        editText = getEditTextPreference().getEditText();
        editText.setText(getEditTextPreference().getText());

        Editable text = editText.getText();
        if (text != null) {
            // Puts the cursor after the last character.
            editText.setSelection(text.length(), text.length());
        }

        ViewParent oldParent = editText.getParent();
        // The same EditText is reused each time the dialog opens, so it may still sit in an
        // earlier dialog's view. A View can have only one parent, and adding it while attached
        // would throw, so it is detached first.
        if (oldParent != view) {
            if (oldParent != null) {
                ((ViewGroup) oldParent).removeView(editText);
            }
            // Put the preference's EditText in place of the layout's default edit field
            View editView = view.findViewById(android.R.id.edit);
            if (editView != null) {
                ViewGroup newParent = (ViewGroup) editView.getParent();
                if (newParent != null) {
                    newParent.removeView(editView);
                    // The swapped-in field fills the width and wraps its height.
                    newParent.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            String value = editText.getText().toString();
            EditTextPreference preference = getEditTextPreference();
            // A false return from the listener vetoes the change, and the stored text stays as it
            // was.
            if (preference.callChangeListener(value)) {
                preference.setText(value);
            }
        }
    }

    @Override
    public boolean needInputMethod() {
        return true;
    }
}
