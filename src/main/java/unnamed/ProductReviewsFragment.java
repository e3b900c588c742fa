/*
 * Shows a product's reviews in a list that loads further pages as the user scrolls to its end. The
 * server's reply is columnar: each key such as "Summary" or "Pros" holds an array, and entry i of
 * every array belongs to review i. ReviewPageTask fetches one page in the background. It keeps the
 * first reply as the fragment's reviews and appends later pages to a copy, which its onPostExecute
 * installs before attaching or refreshing ReviewAdapter. The adapter reads each row from those
 * arrays by position, and the shared loading flag, page and resultsCount decide when the scroll
 * listener starts the next task.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prinenex.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductReviewsFragment extends Fragment {
    /**
     * Columnar data for all pages loaded so far, read by the adapter by row index. It stays null
     * until the first page arrives.
     */
    public JSONObject reviews;
    /**
     * Zero-based index of the last page requested. The scroll listener increments it before each
     * fetch.
     */
    public int page = 0;
    public int sku = 0;
    /**
     * True while a page task runs, which keeps the scroll listener from starting a second fetch.
     */
    public Boolean loading = false;
    public ProgressBar progressBar;
    public ListView listView;
    public ReviewAdapter adapter;
    public TextView emptyView;
    /**
     * Total number of reviews the server reports for this product. Paging stops once the list
     * holds this many rows.
     */
    public int resultsCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps reviews, page and resultsCount when the activity is recreated,
        // so onCreateView can rebuild the list from the kept data instead of fetching page 0
        // again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_with_progress, container, false);

        // The fragment needs arguments holding the product's int under "SKU". Bundle.getInt gives
        // 0 when the key is absent.
        sku = getArguments().getInt("SKU");

        emptyView = rootView.findViewById(R.id.listview_empty);
        listView = rootView.findViewById(R.id.listview_list);
        progressBar = rootView.findViewById(R.id.listview_progressBar);

        // A null reviews means nothing has been fetched yet, so the first page is requested.
        // Otherwise the retained data is shown again at once.
        if (reviews == null) {
            ReviewPageTask task = new ReviewPageTask(page);
            task.execute();
        } else {
            // Rows come from the fragment's reviews rather than from the adapter's own list, so
            // null is passed as the list.
            adapter = new ReviewAdapter(getActivity(), R.layout.listitem_productreview, null);
            listView.setAdapter(adapter);
            // The new list gets the same row taps and empty view as after the first load.
            listView.setOnItemClickListener(new ReviewItemClickListener(this));
            emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // The last onScroll values are kept because onScrollStateChanged is not given the list
            // position.
            int firstVisibleItem;
            int visibleItemCount;
            int totalItemCount;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // State 0 is idle. A fetch starts only when none is running, the total is known
                // and fewer rows are shown than the total. Example: first 15, visible 5, total 20
                // and resultsCount 50 give 15 + 5 >= 20, so page goes from 1 to 2 and that page is
                // requested.
                if (scrollState == 0 && !loading && resultsCount > 0 && totalItemCount > 0 && totalItemCount < resultsCount) {
                    if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        ReviewPageTask task = new ReviewPageTask(++page);
                        task.execute();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public class ReviewAdapter extends ArrayAdapter<JSONObject> {
        public ReviewAdapter(Context context, int textViewResourceId, List<JSONObject> objects) {
            super(context, textViewResourceId, objects);
        }


        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount() {
            // With no "SKU" array the count stays 0 and the list shows no rows.
            int c = 0;

            try {
                c = reviews.getJSONArray("SKU").length();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row is reused as it is, and a new one is inflated only when none is
            // given.
            if (v == null) {
                LayoutInflater vi = getActivity().getLayoutInflater();
                v = vi.inflate(R.layout.listitem_productreview, parent, false);
            }

            try {
                RatingBar overallRating = (RatingBar) v.findViewById(R.id.listitem_productreview_overallrating);
                // Each rating is read from its own array at this row's position and narrowed to a
                // float for the RatingBar.
                overallRating.setRating((float)reviews.getJSONArray("OverallRating").getDouble(position));
                RatingBar valueRating = (RatingBar) v.findViewById(R.id.listitem_productreview_valuerating);
                valueRating.setRating((float)reviews.getJSONArray("PriceRating").getDouble(position));
                RatingBar qualityRating = (RatingBar) v.findViewById(R.id.listitem_productreview_quanlityrating);
                qualityRating.setRating((float)reviews.getJSONArray("BuildQualityRating").getDouble(position));

                TextView summary = (TextView) v.findViewById(R.id.listitem_productreview_summary);
                // Text is HTML-escaped before Html.fromHtml, so markup inside a review shows as
                // literal characters.
                summary.setText(Html.fromHtml(textToHtml(reviews.getJSONArray("Summary").getString(position))));

                // A JSON null comes back from getString as the text "null". Such a field leaves
                // its view empty, as cleared here for a recycled row.
                ((TextView) v.findViewById(R.id.listitem_productreview_pros)).setText("");
                ((TextView) v.findViewById(R.id.listitem_productreview_cons)).setText("");
                ((TextView) v.findViewById(R.id.listitem_productreview_review)).setText("");
                ((TextView) v.findViewById(R.id.listitem_productreview_username)).setText("");
                if (!reviews.getJSONArray("Pros").getString(position).equals("null")) {
                    TextView pros = (TextView) v.findViewById(R.id.listitem_productreview_pros);
                    pros.setText(Html.fromHtml(textToHtml(reviews.getJSONArray("Pros").getString(position))));
                }

                if (!reviews.getJSONArray("Cons").getString(position).equals("null")) {
                    TextView cons = (TextView) v.findViewById(R.id.listitem_productreview_cons);
                    cons.setText(Html.fromHtml(textToHtml(reviews.getJSONArray("Cons").getString(position))));
                }

                if (!reviews.getJSONArray("Review").getString(position).equals("null")) {
                    TextView review = (TextView) v.findViewById(R.id.listitem_productreview_review);
                    // The review text is followed by a link built from the product SKU and the
                    // HTML-escaped review ID. LinkMovementMethod makes that link respond to taps.
                    review.setText(Html.fromHtml(textToHtml(reviews.getJSONArray("Review").getString(position)) +
                            " <a href=\"https://m.shop.example/reviews/" + sku + "/" +
                            TextUtils.htmlEncode(reviews.getJSONArray("ID").getString(position)) + "\"><i><small>(open full review in browser)</small></i></a>"));
                    review.setMovementMethod(LinkMovementMethod.getInstance());
                    review.setLinksClickable(true);
                }

                String rawtimestamp = reviews.getJSONArray("Timestamp").getString(position);
                // Every non-digit is stripped before parsing, so "T:42" becomes "42", which is
                // read as milliseconds since the epoch.
                rawtimestamp = rawtimestamp.replaceAll("[^0-9]","");

                try {
                    // An empty or too-long digit string throws NumberFormatException, and the
                    // username line is left empty.
                    Date time = new Date(Long.parseLong(rawtimestamp));
                    TextView username = (TextView) v.findViewById(R.id.listitem_productreview_username);
                    username.setText(getString(R.string.by_x_on_x, reviews.getJSONArray("Username").getString(position), new SimpleDateFormat("MM/dd/yyyy").format(time)));
                } catch (NumberFormatException e) {
                    //ignore;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return v;
        }

        /**
         * Escapes HTML special characters first and then turns each newline into <br />, so those
         * breaks are the only markup added.
         */
        private String textToHtml(String text) {
            return TextUtils.htmlEncode(text).replace("\n", "<br />");
        }
    }

    /**
     * Fetches one page of reviews. It raises the loading flag and progress bar before the work and
     * updates the list after it, on the UI thread.
     */
    public class ReviewPageTask extends AsyncTask<Void, Integer, Boolean> {
        public final ProductReviewsFragment fragment = ProductReviewsFragment.this;
        public int page;
        // A later page is appended to a copy, which onPostExecute shows on the UI thread.
        public JSONObject merged;

        public ReviewPageTask(int page) {
            this.page = page;
        }

        @Override
        public void onPreExecute() {
            // This is set before any early return, so the scroll listener sees the fetch even when
            // the view has no progress bar yet.
            loading = true;

            if (progressBar == null)
                return;

            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                JSONObject response = PrineNexApi.getReviews(getActivity(), sku, page);

                // A null response counts as a failure and leaves reviews unchanged.
                if (response == null)
                    return false;

                // Every page refreshes the total, which the scroll listener compares with the
                // shown row count.
                resultsCount = response.getInt("ResultsCount");

                // The first page becomes the data as it is. A later page goes into a copy made by
                // serializing and reparsing the current data, and the local name reviews here
                // refers to that copy, not the field.
                if (reviews == null) {
                    reviews = response;
                } else {
                    JSONObject reviews = merged = new JSONObject(fragment.reviews.toString());
                    // The new page's "SKU" length sets how many rows are appended. For example, 20
                    // existing rows and 10 new ones land at indexes 20 to 29 in every array.
                    for (int x = 0; x < response.getJSONArray("SKU").length(); x++) {
                        reviews.getJSONArray("ID").put(response.getJSONArray("ID").get(x));
                        reviews.getJSONArray("Username").put(response.getJSONArray("Username").get(x));
                        reviews.getJSONArray("Timestamp").put(response.getJSONArray("Timestamp").get(x));
                        reviews.getJSONArray("SKU").put(response.getJSONArray("SKU").get(x));
                        reviews.getJSONArray("Summary").put(response.getJSONArray("Summary").get(x));
                        reviews.getJSONArray("Pros").put(response.getJSONArray("Pros").get(x));
                        reviews.getJSONArray("Cons").put(response.getJSONArray("Cons").get(x));
                        reviews.getJSONArray("Review").put(response.getJSONArray("Review").get(x));
                        reviews.getJSONArray("IsOwner").put(response.getJSONArray("IsOwner").get(x));
                        reviews.getJSONArray("OverallRating").put(response.getJSONArray("OverallRating").get(x));
                        reviews.getJSONArray("BuildQualityRating").put(response.getJSONArray("BuildQualityRating").get(x));
                        reviews.getJSONArray("PriceRating").put(response.getJSONArray("PriceRating").get(x));
                        reviews.getJSONArray("UsefulnessRating").put(response.getJSONArray("UsefulnessRating").get(x));
                    }
                }

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A merged copy replaces the data here. For the retry below, a failed page 3 sets the
            // fragment's page back to 2, so the listener's ++page asks for 3 again.
            if (merged != null)
                reviews = merged;
            // A page that failed is asked for again on the next scroll.
            if (!result && page > 0)
                fragment.page = page - 1;
            if (progressBar == null)
                return;

            progressBar.setVisibility(View.GONE);

            loading = false;

            // A detached fragment has no activity, so the list is left untouched.
            if (getActivity() == null)
                return;

            if (reviews == null)
                return;

            try {
                reviews.getJSONArray("SKU").length();

                // An empty result shows the empty view and attaches no adapter.
                if (reviews.getJSONArray("SKU").length() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }

                emptyView.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // No adapter means this is the first page shown, so the adapter and row taps are
            // attached. Otherwise the list is refreshed for the appended rows.
            if (listView.getAdapter() == null) {
                adapter = new ReviewAdapter(getActivity(), R.layout.listitem_productreview, null);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new ReviewItemClickListener(this));
            } else {
                adapter.notifyDataSetChanged();
                // Converts 250 density-independent pixels to real pixels, for example 500 at a
                // density of 2.0, and scrolls that far over one second.
                int scrollBy = (int)(getActivity().getResources().getDisplayMetrics().density * 250);
                listView.smoothScrollBy(scrollBy, 1000);
            }
        }
    }
}
