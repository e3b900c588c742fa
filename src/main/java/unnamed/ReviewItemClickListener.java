package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.json.JSONException;

/**
 * Row click handler of the review list: opens the tapped review's page,
 * https://m.shop.example/reviews/&lt;sku&gt;/&lt;ID&gt;, in the browser. That is the page the
 * row's review text links to. The review data is read from the ProductReviewsFragment that owns
 * the clicked list.
 */
public class ReviewItemClickListener implements AdapterView.OnItemClickListener {
    public final ProductReviewsFragment.ReviewPageTask task;

    public ReviewItemClickListener(ProductReviewsFragment.ReviewPageTask task) {
        this.task = task;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity activity = findActivity(parent.getContext());
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        ProductReviewsFragment fragment = findFragment(
                ((FragmentActivity) activity).getSupportFragmentManager().getFragments(), parent);
        if (fragment == null || fragment.reviews == null) {
            return;
        }
        try {
            String reviewId = fragment.reviews.getJSONArray("ID").getString(position);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://m.shop.example/reviews/" + fragment.sku + "/" + Uri.encode(reviewId)));
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
            activity.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the activity behind a view's context, or null.
     */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Finds, among the fragments and their child fragments, the review fragment showing the list.
     */
    public static ProductReviewsFragment findFragment(List<Fragment> fragments, View listView) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ProductReviewsFragment
                    && ((ProductReviewsFragment) fragment).listView == listView) {
                return (ProductReviewsFragment) fragment;
            }
            if (fragment != null && fragment.isAdded()) {
                ProductReviewsFragment found = findFragment(fragment.getChildFragmentManager().getFragments(), listView);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
