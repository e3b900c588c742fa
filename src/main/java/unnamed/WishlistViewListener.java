/*
 * Snackbar action handler that reaches the wish list through its WishlistSaveTask's activity:
 * inside PrineNex it switches section directly, and elsewhere it launches PrineNex with a VIEW
 * intent that carries the wish list URI.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.prinenex.android.PrineNex;

/**
 * The "View" action of the "added to your wish list" Snackbar. Inside PrineNex it switches to the
 * wish list section; from any other activity it starts PrineNex with the wish list URI.
 */
public class WishlistViewListener implements View.OnClickListener {
    public final WishlistSaveTask owner;

    public WishlistViewListener(WishlistSaveTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        Activity activity = owner.activity;
        // Without an activity there is nothing to switch or start from.
        if (activity == null) {
            return;
        }
        if (activity instanceof PrineNex) {
            ((PrineNex) activity).navigateToSection(1);
        } else {
            Intent intent = new Intent(activity, PrineNex.class);
            // The extra is passed to PrineNex as given; the action and data below select the wish
            // list.
            intent.putExtra("allowSingleTapAppExit", true);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("prinenex://wishlist"));
            activity.startActivity(intent);
        }
    }
}
