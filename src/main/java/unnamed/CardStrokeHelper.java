/*
 * Adds a stroke outline to a MaterialCardView from the public strokeColor and strokeWidth, which
 * callers set before calling either method.
 */
package unnamed;

import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import androidx.annotation.RestrictTo;

import com.google.android.material.card.MaterialCardView;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class CardStrokeHelper {
    public final MaterialCardView card;
    public int strokeColor;
    public int strokeWidth;

    public CardStrokeHelper(MaterialCardView cardView) {
        card = cardView;
    }

    /**
     * Adds strokeWidth on top of the current padding, so calling it twice adds it twice; padding 8
     * with width 2 gives 10 on each side.
     */
    public final void applyStrokePadding() {
        int left = card.getContentPaddingLeft() + strokeWidth;
        int top = card.getContentPaddingTop() + strokeWidth;
        int right = card.getContentPaddingRight() + strokeWidth;
        int bottom = card.getContentPaddingBottom() + strokeWidth;
        card.setContentPadding(left, top, right, bottom);
    }
    public void applyForegroundStroke() {
        FrameLayout cardLayout = card;
        GradientDrawable fg = new GradientDrawable();
        // Matching the card radius keeps the outline on the rounded corners.
        fg.setCornerRadius(card.getRadius());
        // A color of -1 means no stroke: the drawable is still set as foreground, just without an
        // outline.
        if (strokeColor != -1) {
            fg.setStroke(strokeWidth, strokeColor);
        }
        cardLayout.setForeground(fg);
    }
}
