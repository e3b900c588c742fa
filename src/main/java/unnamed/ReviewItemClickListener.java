/*
 * Turns a tapped row into a browser view of that review. The review id is read from the fragment's
 * "ID" array at the row's index.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONException;

/**
 * Row click handler of the review list: opens the tapped review's page,
 * https://m.shop.example/reviews/&lt;sku&gt;/&lt;ID&gt;, in the browser. That is the page the
 * row's review text links to.
 */
public class ReviewItemClickListener implements AdapterView.OnItemClickListener {
    public final ProductReviewsFragment fragment;

    public ReviewItemClickListener(ProductReviewsFragment.ReviewPageTask task) {
        // Keeps only the task's fragment, so each click reads the reviews the fragment holds at
        // that moment.
        this(task.fragment);
    }

    /** For a list view made again from reviews already loaded. */
    public ReviewItemClickListener(ProductReviewsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity activity = fragment.getActivity();
        if (activity == null || fragment.reviews == null) {
            return;
        }
        try {
            // Row positions must line up with the "ID" array. A position past its end throws
            // JSONException, which is only logged.
            String reviewId = fragment.reviews.getJSONArray("ID").getString(position);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://m.shop.example/reviews/" + fragment.sku + "/" + Uri.encode(reviewId)));
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
            // If no activity can view the link, ActivityNotFoundException is caught and the click
            // does nothing visible.
            activity.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
