/*
 * Shows a list of news items in a RecyclerView, optionally narrowed to items whose result JSON has
 * a rating of magnitude 70 or more. The adapter keeps the full list in data and the shown list in
 * filteredData, and addData and filterData rebuild filteredData from data and refresh every row.
 * Each NewsHolder fills its row from one model: text, a relative or clock time, a source icon and
 * up to three colored ticker ratings. Tapping a row opens its URL on the web view screen through
 * the navigation graph, and tapping the ratings passes the strongest shown ticker, lower-cased, to
 * the listener.
 */
package tr.com.jalratro.coinpush.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.listener.NewsImpactOnClickListener;
import tr.com.jalratro.coinpush.model.NewsModel;
import tr.com.jalratro.coinpush.view.ui.news.NewsFragment;
import tr.com.jalratro.coinpush.view.ui.webview.WebViewFragment;

public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied, so addData also appends to the list the caller passed in.
     */
    private final ArrayList<NewsModel> data;
    /**
     * Static, so every adapter and holder shares the instance set by the most recently constructed
     * adapter; the listener below works the same way.
     */
    private static FirebaseAnalytics fa;
    private static NewsImpactOnClickListener listener;
    private final NewsFragment newsFragment;
    /**
     * What the RecyclerView actually shows; getItemCount and binding read only this list, never
     * data.
     */
    private List<NewsModel> filteredData;
    private boolean isFilterEnabled = false;

    public NewsAdapter(ArrayList<NewsModel> data, Context context, NewsFragment newsFragment, NewsImpactOnClickListener onGoToAllListener) {
        this.data = data;
        // Starts as an unfiltered copy; a filter only takes effect once filterData runs.
        this.filteredData = new ArrayList<>(data);
        fa = FirebaseAnalytics.getInstance(context);
        this.newsFragment = newsFragment;
        listener = onGoToAllListener;
    }

    public void addData(List<NewsModel> newList) {
        this.data.addAll(newList);
        // The whole list is refiltered, not only the new items, so the shown list keeps the same
        // order as data.
        filterData();
    }

    /**
     * Only stores the flag; the shown list changes at the next filterData call.
     */
    public void setFilterEnabled(boolean enabled) {
        this.isFilterEnabled = enabled;
    }

    public void filterData() {
        List<NewsModel> tempFilteredData = new ArrayList<>();
        if (isFilterEnabled) {
            try {
                // A model is kept when any of its entries has an absolute rating above 69, so 70
                // and -70 pass and 69 does not; the break keeps a model from being added twice.
                for (NewsModel model : data) {
                    if (model.getResult() != null && !model.getResult().isEmpty()) {
                        JSONArray arr = new JSONArray(model.getResult());
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jo = arr.getJSONObject(i);
                            // A null rating counts as 0 and never passes.
                            int rating = jo.isNull("rating") ? 0 : jo.getInt("rating");
                            if (Math.abs(rating) > 69) {
                                tempFilteredData.add(model);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse error ends the whole loop, so only the models matched before it are
                // shown.
                Log.e("NewsAdapter", "Error filtering data: " + e.getLocalizedMessage());
            }
        } else {
            tempFilteredData = new ArrayList<>(data);
        }
        filteredData = tempFilteredData;
        // The whole list is redrawn because the new list can differ at any position.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NewsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item, parent, false);
        return new NewsHolder(view, newsFragment);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NewsHolder newsHolder = ((NewsHolder) holder);
        // Guards against a position beyond the shown list; such a holder is left as it was.
        if (filteredData.size() > position) {
            try {
                newsHolder.setData(filteredData.get(position));
            } catch (JSONException e) {
                // A result string that is not a JSON array of objects, or an entry without a
                // ticker, ends up here and is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public int getItemCount() {
        return filteredData.size();
    }


    /**
     * Keeps the row's views so each bind does not have to look them up again.
     */
    public static class NewsHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mainCl;
        TextView body;
        TextView impact;
        TextView time;
        TextView impactInfo;
        ImageView isFromImg;
        ImageView imgViewRightArrow;
        private final NewsFragment newsFragment;

        public NewsHolder(@NonNull View itemView, NewsFragment newsFragment) {
            super(itemView);
            this.body = itemView.findViewById(R.id.textViewContent);
            this.impact = itemView.findViewById(R.id.textViewImpact);
            this.time = itemView.findViewById(R.id.textViewTime);
            this.isFromImg = itemView.findViewById(R.id.imageViewIcon);
            this.mainCl = itemView.findViewById(R.id.cl_main);
            this.impactInfo = itemView.findViewById(R.id.txtImpactInfo);
            this.imgViewRightArrow = itemView.findViewById(R.id.imageViewRightArrow);
            this.newsFragment = newsFragment;
        }

        void setData(NewsModel data) throws JSONException {
            // With neither a title nor a body there is nothing to show, so none of the views are
            // touched.
            if (data.getTitle() == null && data.getBody() == null) return;
            if (data.getTitle() == null) {
                // An empty title is set on the model itself so the concatenation below never
                // prints null.
                data.setTitle("");
            }
            if (data.isTwitter()) {
                String body = "";
                if (data.getBody() != null) {
                    // Each http or https link is removed along with one whitespace after it, so a
                    // tweet made only of links leaves an empty body and the title alone is shown.
                    body = data.getBody().replaceAll("https?://\\S+\\s?", "");
                }
                if (!body.isEmpty()) {
                    body = data.getTitle() + ":" + body.trim();
                    // Title and body are joined with a colon and no space, then cut to 220
                    // characters.
                    this.body.setText(shortedTextLength(body, 220));
                } else {
                    this.body.setText(data.getTitle());
                }
            } else {
                this.body.setText(shortedTextLength(data.getTitle(), 220));
            }
            if (data.getNewsDate() != null && !data.getNewsDate().isEmpty()) {
                time.setText(formatDateString(data.getNewsDate()));
            } else {
                time.setText("");
            }
            if (data.isTwitter()) {
                isFromImg.setImageResource(R.drawable.twitter);
            } else {
                isFromImg.setImageResource(R.drawable.rss);
            }
            String maxImpactTickerName = "";
            int maxImpactRating = 0;
            // The max impact values keep their defaults on this path, so the impact click is
            // cleared further down.
            if (data.getResult() == null || data.getResult().isEmpty()) {
                this.impact.setVisibility(View.GONE);
                this.impactInfo.setVisibility(View.GONE);
            } else {
                JSONArray arr = new JSONArray(data.getResult());
                StringBuilder impactTxtBuilder = new StringBuilder();
                int count = 0;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jo = arr.getJSONObject(i);
                    String ticker = jo.getString("ticker");
                    int rating = jo.isNull("rating") ? 0 : jo.getInt("rating");
                    // Only the first three entries with an absolute rating of 70 or more, in array
                    // order, are shown; for ratings 80, -90, 75, 95 the row shows the first three,
                    // and -90 becomes the click target because 95 is never reached.
                    if (Math.abs(rating) > 69 && count < 3) {
                        // The strict comparison keeps the earlier ticker when two ratings have the
                        // same magnitude.
                        if (Math.abs(maxImpactRating) < Math.abs(rating)) {
                            maxImpactTickerName = ticker;
                            maxImpactRating = rating;
                        }
                        count++;

                        int textColor = Color.parseColor("#FF5D5D");
                        String finalRating = String.valueOf(rating);
                        // Positive ratings get green and a plus sign; negative ones keep red and
                        // their own minus sign.
                        if (rating > 0) {
                            textColor = Color.parseColor("#98D049");
                            finalRating = "+" + rating;
                        }
                        String htmlTxt = "<font color=" + Color.WHITE + ">" + ticker + "</font> <font color=" + textColor + ">" + finalRating + "</font> ";
                        impactTxtBuilder.append(htmlTxt);
                    }
                }
                // Every appended entry is longer than one character, so this means at least one
                // rating was shown.
                if (impactTxtBuilder.length() > 1) {
                    this.impact.setVisibility(View.VISIBLE);
                    this.impactInfo.setVisibility(View.VISIBLE);
                    this.impact.setText(Html.fromHtml(String.valueOf(impactTxtBuilder), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    this.impact.setVisibility(View.GONE);
                    this.impactInfo.setVisibility(View.GONE);
                }
            }

            // The arrow and both click actions are set for this item either way, so a recycled
            // holder keeps none of those of the item it showed before.
            if (data.getNewsUrl() == null || data.getNewsUrl().isEmpty()) {
                imgViewRightArrow.setVisibility(View.INVISIBLE);
                mainCl.setOnClickListener(null);
            } else {
                imgViewRightArrow.setVisibility(View.VISIBLE);
                mainCl.setOnClickListener(v -> {
                    if (v.getId() != R.id.textViewImpact)
                        openURL(data.getNewsUrl());
                });
            }

            // Both values are set together in the loop, so this holds exactly when at least one
            // rating was shown.
            if (maxImpactRating != 0 && !maxImpactTickerName.isEmpty()) {
                final String finalTickerName = maxImpactTickerName;
                this.impact.setOnClickListener(v -> {
                    if (data.getResult() != null && !data.getResult().isEmpty()) {
                        goToAll(finalTickerName);
                    }
                });
            } else {
                this.impact.setOnClickListener(null);
            }
        }

        private void goToAll(String tickerName) {
            // Goes through the static listener, that is, the one from the latest adapter.
            listener.newsImpactOnClick(tickerName.toLowerCase(Locale.ROOT));
        }

        /**
         * Text longer than the limit is cut and gets three dots, so 250 characters become 220 plus
         * the dots, 223 in all; null or shorter text comes back unchanged.
         */
        public String shortedTextLength(String body, int shortedLength) {
            if (body != null && body.length() > shortedLength) {
                body = body.substring(0, shortedLength) + "...";
            }
            return body;
        }

        private void openURL(String newsUrl) {
            Bundle bundle = new Bundle();
            bundle.putInt("news_info_clicked", 1);
            // The analytics event is logged before navigating, even when the navigation below is
            // skipped.
            fa.logEvent("info", bundle);
            // The navigated-to fragment gets the URL through the arguments that newInstance makes.
            Bundle args = WebViewFragment.newInstance(newsUrl).getArguments();
            NavController navController = NavHostFragment.findNavController(newsFragment);
            // Navigating only while the news screen is current keeps the action valid from there;
            // a second tap after the web view has opened is ignored.
            if (navController.getCurrentDestination() != null && navController.getCurrentDestination().getId() == R.id.navigation_news) {
                navController.navigate(R.id.action_navigation_news_to_webViewFragment, args);
            }
        }

        /**
         * Turns a UTC timestamp into a short label: Now, a count of minutes ago, or the local
         * clock time and date.
         */
        public String formatDateString(String dateString) {
            SimpleDateFormat inputFormatMs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            SimpleDateFormat inputFormatNoMs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm MMM dd", Locale.ENGLISH);
            SimpleDateFormat minutesAgoFormat = new SimpleDateFormat("m 'minute ago'", Locale.ENGLISH);
            inputFormatMs.setTimeZone(TimeZone.getTimeZone("UTC"));
            inputFormatNoMs.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The elapsed time is formatted as a Date, so it must not be shifted by the local offset
            minutesAgoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date;
            try {
                // Timestamps with milliseconds are tried first, then without; if neither pattern
                // matches, null is returned and the time view gets that null.
                date = inputFormatMs.parse(dateString);
            } catch (ParseException e) {
                try {
                    date = inputFormatNoMs.parse(dateString);
                } catch (ParseException pe) {
                    Log.e("xxxxxx", "formatDateString:", pe);
                    return null;
                }
            }

            Date newsDate = new Date(date.getTime());
            Date now = new Date();
            long diffInMillis = now.getTime() - newsDate.getTime();

            // Both calendars use the device zone, so the same day means the same local calendar
            // day.
            Calendar calCurr = Calendar.getInstance();
            Calendar calNews = Calendar.getInstance();
            calNews.setTime(newsDate);

            // Same day and within a minute
            if (calCurr.get(Calendar.YEAR) == calNews.get(Calendar.YEAR)
                    && calCurr.get(Calendar.DAY_OF_YEAR) == calNews.get(Calendar.DAY_OF_YEAR)
                    && diffInMillis < 60 * 1000) {
                // A news date in the future gives a negative difference, so it also reads Now when
                // it falls on the same local day.
                return "Now";
            }
            // Same day and within ten minutes
            else if (calCurr.get(Calendar.YEAR) == calNews.get(Calendar.YEAR)
                    && calCurr.get(Calendar.DAY_OF_YEAR) == calNews.get(Calendar.DAY_OF_YEAR)
                    && diffInMillis < 60 * 10 * 1000) {
                // The difference is read as a time of day to get the minutes: 7 minutes 30 seconds
                // is 450000 ms, which formats as 7 minute ago.
                return minutesAgoFormat.format(new Date(diffInMillis));
            }
            outputFormat.setTimeZone(TimeZone.getDefault());
            // Items from another day, or older than ten minutes, show local time and date, for
            // example 14:05 Mar 03.
            return outputFormat.format(newsDate);
        }

    }
}
