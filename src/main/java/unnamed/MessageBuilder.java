/*
 * Stateless static helpers. start and buildFileName only concatenate, while show checks that the
 * fragment is attached before it resolves a string resource and posts a Snackbar.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

/**
 * Small text helpers: string builders seeded with a prefix, file names joined from parts, and
 * Snackbar messages from a fragment's string resources.
 */
public final class MessageBuilder {

    private MessageBuilder() {
    }

    /**
     * Returns a new builder that already holds the given text.
     *
     * @param text the first part of the message; null starts the builder with "null"
     */
    public static StringBuilder start(String text) {
        // The new builder's initial capacity is the text length plus 16.
        return new StringBuilder(String.valueOf(text));
    }

    /**
     * Shows the string resource as a Snackbar on the anchor. Nothing is shown when the anchor is
     * null or the fragment is no longer attached.
     */
    public static void show(Fragment fragment, int resId, View anchor, int duration) {
        // getString needs a fragment attached to a context, which is why isAdded is checked before
        // it.
        if (anchor == null || fragment == null || !fragment.isAdded()) {
            return;
        }
        // duration is passed straight through, so it takes Snackbar.LENGTH_SHORT, LENGTH_LONG or a
        // time in milliseconds.
        Snackbar.make(anchor, fragment.getString(resId), duration).show();
    }

    /** Joins prefix, middle part and suffix into one file name. */
    public static String buildFileName(String prefix, String middle, String suffix) {
        // No separator is added, and a null part shows up as "null": ("img", null, ".png") gives
        // "imgnull.png".
        return prefix + middle + suffix;
    }
}
