/*
 * Binds a list of trading-pair items to swipeable, draggable rows, each showing price, percent
 * change, a subscription bell, a latest-alert icon, and an optional chart WebView with seven
 * interval selectors. The adapter owns the backing list: updateData replaces its contents, and
 * onRowMoved reorders it during drags. onBindViewHolder formats numbers and wires click handlers,
 * and it hands per-item visuals to the holder's setData. User actions go to the AllSymbolsListener
 * as callbacks. The share button turns the row into a PNG in the app cache and sends it through a
 * system chooser.
 */
package tr.com.jalratro.coinpush.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.listener.AllSymbolsListener;
import tr.com.jalratro.coinpush.listener.RecyclerRowMoveCallback;
import tr.com.jalratro.coinpush.model.SymbolItem;
import tr.com.jalratro.coinpush.util.Constants;

/**
 * Also serves as the drag contract, so RecyclerRowMoveCallback can call onRowMoved, onRowSelected
 * and onRowClear while a row is dragged.
 */
public class AllSymbolsAdapter extends RecyclerView.Adapter<AllSymbolsAdapter.AllSymbolsHolder> implements RecyclerRowMoveCallback.RecyclerViewRowTouchHelperContract {

    /**
     * Its order must match the holder's intervals array: position i here is the interval string
     * for the TextView at intervals[i], and both hold seven entries.
     */
    private static final ArrayList<String> intervalList = new ArrayList<>(Arrays.asList("1s","1m", "5m", "15m", "1h", "4h", "1d"));
    /**
     * The no-argument Handler posts to the looper of the thread that builds the adapter, which is
     * normally the main thread.
     */
    private final Handler handler = new Handler();
    private final Context context;
    /**
     * This is the caller's list instance, not a copy, so every mutation here (clear, addAll,
     * swaps) is visible to whoever passed it in.
     */
    private final ArrayList<SymbolItem> data;
    /**
     * Only affects the bell icon's alpha on bind: 0.2 when true, fully opaque when false.
     */
    private final boolean isChecked;
    private final AllSymbolsListener listener;
    private final FirebaseAnalytics analytics;

    public AllSymbolsAdapter(ArrayList<SymbolItem> data, Context context, AllSymbolsListener listener, boolean isChecked) {
        this.data = data;
        this.context = context;
        this.listener = listener;
        this.isChecked = isChecked;
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Replaces the whole list in place and reports it as a full remove followed by a full insert,
     * so RecyclerView rebinds every row rather than diffing.
     */
    public void updateData(ArrayList<SymbolItem> newCoinList) {
        int size = data.size();
        data.clear();
        data.addAll(newCoinList);
        // The old size is captured before clear(), because data.size() is zero afterwards and the
        // removal range would be empty.
        notifyItemRangeRemoved(0, size);
        notifyItemRangeInserted(0, data.size());
    }

    @NonNull
    @Override
    public AllSymbolsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The adapter's own context and listener are passed in, so every holder reports to the
        // same listener instance.
        return new AllSymbolsHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.all_symbol_item, parent, false), context, listener);
    }

    @SuppressLint({"ClickableViewAccessibility", "DefaultLocale"})
    @Override
    public void onBindViewHolder(@NonNull AllSymbolsHolder holder, int position) {
        // Guards against a position beyond the current list, for example during a bind that races
        // a shrink; such a row is left unbound.
        if (data.size() > position) {
            final SymbolItem item = data.get(position);
            // The position captured here is the one at bind time and is not refreshed if rows move
            // later without a rebind.
            holder.symbolLayout.setOnClickListener(view -> listener.onSymbolClicked(item, position));
            if (isChecked) {
                holder.switch_push.setAlpha(0.2f);
            } else {
                holder.switch_push.setAlpha(1f);
            }

            //Listener for webView
            holder.chart.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    listener.enableScroll();
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    listener.disableScroll();
                }
                // Returning false leaves the event unconsumed, so the WebView still receives it
                // for its own panning and zooming.
                return false;
            });

            holder.chart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            if (item != null) {

                holder.setData(item); //setData method

                //Changing percent change format
                double percent = item.getPercent();
                // This one formatter is reused below for the price. The percent must be formatted
                // first, because its digit settings are then overwritten. Example: 3.456 becomes
                // "3.46%" and -0.5 becomes "-0.50%".
                NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
                numberFormat.setMaximumFractionDigits(2);
                numberFormat.setMinimumFractionDigits(2);
                holder.percent_up.setText(String.format("%s%%", numberFormat.format(percent)));

                //If percent change is positive then change its color to green otherwise red.
                if (item.IsUp())
                    holder.percent_up.setTextColor(ContextCompat.getColor(context, R.color.up_text_color));
                else
                    holder.percent_up.setTextColor(ContextCompat.getColor(context, R.color.down_text_color));

                int min;
                // "%f" always yields six decimals, so the position of the dot equals the number of
                // integer digits and drives the precision choice below.
                String price = String.format(Locale.US, "%f", item.getPrice()); //Converting price to string

                //Formatting price according to length of integer part
                switch (price.indexOf(".")) {
                    case 1:
                        if (item.getPrice() < 1)
                            min = 8;
                        else
                            min = 4;
                        break;
                    case 2:
                        min = 3;
                        break;
                    default:
                        min = 2;
                        break;
                }
                // Pins the integer digits to the count found above. US grouping still applies, so
                // 1234.5 formats as "1,234.50".
                numberFormat.setMinimumIntegerDigits(price.indexOf("."));
                numberFormat.setMaximumIntegerDigits(price.indexOf("."));
                numberFormat.setMaximumFractionDigits(min);
                numberFormat.setMinimumFractionDigits(min);
                numberFormat.format(item.getPrice());

                // For 0.00001234 with 8 fraction digits this gives "0.00001234"; for 42.5 with 3
                // it gives "42.500".
                String formattedp = numberFormat.format(item.getPrice());
                holder.price.setText(formattedp);

                //Shorten prices with many leading or trailing decimals
                if(formattedp.contains(".")) {
                    // Prices below 1 always have 8 fraction digits here, so the four characters
                    // after the dot are always present for the substring below.
                    if (item.getPrice() < 1) {
                        String fractionPart = formattedp.substring((formattedp.indexOf(".") + 1), (formattedp.indexOf(".") + 5));
                        // Four leading zeros mean the value is tiny, so only the last four digits
                        // are kept: "0.00001234" is shown as "0.0...01234".
                        if (fractionPart.equals("0000")) {
                            formattedp = formattedp.substring((formattedp.length() - 4));
                            formattedp = "0.0...0" + formattedp;
                            holder.price.setText(formattedp); //Setting formatted price
                        } else {
                            // A sub-1 price without four leading zeros, such as 0.5
                            // ("0.50000000"), is shown with five decimals as "0.50000".
                            holder.price.setText(String.format(Locale.US, "%.5f", item.getPrice()));
                        }
                    } else {
                        // With at most 4 fraction digits chosen above, this branch never exceeds
                        // five and keeps the formatted text as set.
                        String fractionPart = formattedp.substring((formattedp.indexOf(".") + 1));
                        if (fractionPart.length() > 5) {
                            holder.price.setText(String.format(Locale.US, "%.5f", item.getPrice()));
                        }
                    }
                }

                holder.price.setTextColor(Color.WHITE);
                handler.postDelayed(() -> holder.price.setTextColor(Color.WHITE), 500);

                //Subscription toggle click listener
                holder.cl_img.setOnClickListener(view -> onCLicked(item));

                //Interval click listener.
                for (int i = 0; i < 7; i++) {
                    final TextView intervalTextView = holder.intervals[i];
                    final int finalI = i;

                    // One listener per interval view; finalI ties each view to the same index in
                    // intervalList.
                    intervalTextView.setOnClickListener(view -> {

                        if (finalI == 0) {
                            // The first interval opens the paywall instead when the user type is
                            // 1, and returns before any selection, URL or listener change.
                            if (Constants.getUserType() == 1) {
                                listener.openPaywall();
                                return;
                            }
                        }
                        // Dims all seven views first, so exactly one interval appears selected
                        // after the click.
                        disableIntervalTextViews(holder.intervals);
                        intervalTextView.setTextColor(Color.parseColor("#FFECA7"));
                        intervalTextView.setTypeface(null, Typeface.BOLD);
                        item.setChartInterval(intervalList.get(finalI));
                        changeChartUrl(holder.chart, item);
                        listener.onIntervalChange(item);
                    });
                }

                //Share button
                holder.clShare.setVisibility(View.VISIBLE);
                // Puts the row into share mode first: border highlight, share button hidden,
                // screenshot frame shown, divider hidden.
                holder.clShare.setOnClickListener(v -> {
                    holder.symbolLayout.setBackgroundResource(R.drawable.highlight_border);
                    holder.clShare.setVisibility(View.INVISIBLE);
                    holder.clShareScreen.setVisibility(View.VISIBLE);
                    holder.divider.setVisibility(View.INVISIBLE);

                    // The 100 ms delay gives the view hierarchy a layout and draw pass to apply
                    // the visibility changes before the row is drawn into a bitmap.
                    new Handler().postDelayed(() -> {
                        // File name built from the pair symbol without the dash
                        String symbol = item.getPairSymbol().replace("-", "").toUpperCase(Locale.ROOT);
                        String fileName = "CoinPush-" + symbol;
                        // Remove the highlight border before capturing
                        holder.symbolLayout.setBackground(null);
                        // Capture the chart and share it
                        shareClWebView(holder.clMainShare, holder.clShare, holder.clShareScreen, holder.divider, fileName);
                    }, 100);
                });
            }
        }
    }

    /**
     * Draws the given view into an offscreen bitmap, writes it as PNG to the cache, and launches a
     * share chooser for it. On success or on IOException the screenshot frame is hidden and the
     * share button and divider are shown again.
     */
    private void shareClWebView(View view, View share, View screenshot, View divider, String fileName) {
        int extraPadding = 4; // dp

        // 4 dp in pixels, truncated; for example on a 2.75 density screen this is 11 px.
        int extraPaddingPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, extraPadding, context.getResources().getDisplayMetrics());

        int width = view.getWidth();
        int height = view.getHeight();

        // A view that has not been laid out has zero size; in that case nothing is captured or
        // shared.
        if (width > 0 && height > 0) {
            // The bitmap is larger than the view by the padding in each dimension. Because the
            // canvas is only translated, the black margin appears on the top and left edges only.
            Bitmap bitmap = Bitmap.createBitmap(width + extraPaddingPx, height + extraPaddingPx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            canvas.translate(extraPaddingPx, extraPaddingPx);
            view.draw(canvas);

            try {
                // Images go into an "images" subfolder of the app cache, which the FileProvider
                // configuration has to expose for the URI below to resolve.
                File cachePath = new File(context.getCacheDir(), "images");
                if (!cachePath.exists()) {
                    boolean created = cachePath.mkdirs();
                    if (!created) {
                        Log.e("FileError", "Cache path could not be created.");
                        return;
                    }
                }
                // The name depends only on the symbol, so sharing the same pair again overwrites
                // the earlier PNG.
                File imageFile = new File(cachePath, fileName + ".png");
                FileOutputStream stream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();

                // The authority must equal the package name plus ".fileprovider" as declared for
                // the FileProvider; getUriForFile throws IllegalArgumentException when the file is
                // outside its configured paths.
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/png");
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                // Lets the app picked in the chooser read the content URI without any storage
                // permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Save screenshot event to firebase.
                Bundle bundle = new Bundle();
                // Logged before the chooser opens, so it counts share attempts rather than
                // completed shares.
                bundle.putInt("ss_share", 1);
                analytics.logEvent("ss_share", bundle);

                context.startActivity(Intent.createChooser(shareIntent, "Share Chart"));

                // Hide the screenshot frame and show share button and divider again.
                screenshot.setVisibility(View.INVISIBLE);
                share.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);

            } catch (IOException e) {
                Log.e("ShareChart", "Dosya payla\u015f\u0131m\u0131 s\u0131ras\u0131nda hata olu\u015ftu", e);
                // The row leaves share mode on a failed write too.
                screenshot.setVisibility(View.INVISIBLE);
                share.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    //Change chart url according to the interval value.
    private void changeChartUrl(WebView chart, SymbolItem item) {
        // Rebuilds the chart address from the pair symbol with its dash removed and lowercased,
        // for example "BTC-USDT" to "btcusdt", plus the item's current interval, then reloads the
        // WebView.
        chart.loadUrl(String.format("https://api.coinpush.app/chart/realtime.html?symbol=%s&interval=%s", item.getPairSymbol().replace("-", "").toLowerCase(Locale.ROOT), item.getChartInterval()));
    }

    //Helper method for interval text views
    private void disableIntervalTextViews(TextView[] textViews) {
        // Resets every interval view to the dimmed color and normal weight; callers then highlight
        // the selected one.
        for (TextView textView : textViews) {
            textView.setTextColor(Color.parseColor("#67674D"));
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }

    //Notify listener to toggle the subscription of the item.
    private void onCLicked(SymbolItem item) {
        // The index is that of the first element equal to item by SymbolItem's equals, or -1 if it
        // is no longer in the list.
        listener.onSubClicked(item.getPairSymbol(), item.isSub(), this.data.indexOf(item));
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {

        // Moves the item by successive adjacent swaps, shifting the items between by one. Example:
        // [a,b,c] from 0 to 2 swaps (0,1) then (1,2), giving [b,c,a].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(this.data, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(this.data, i, i - 1);
            }
        }
        // Notifies RecyclerView after the list already matches the new order, then tells the
        // listener so it can persist or mirror the move.
        notifyItemMoved(fromPosition, toPosition);
        listener.onMove(fromPosition, toPosition);
    }

    @Override
    public void onRowSelected(AllSymbolsHolder myViewHolder) {
        // Tints the row while it is being dragged; onRowClear restores black when the drag ends.
        myViewHolder.itemView.setBackgroundColor(Color.parseColor("#3F4838"));
    }

    @Override
    public void onRowClear(AllSymbolsHolder myViewHolder) {
        myViewHolder.itemView.setBackgroundColor(Color.BLACK);
    }

    /**
     * Holds the views of one row. Since holders are recycled across items, setData has to
     * overwrite every per-item state it sets, including click listeners and the alert timer.
     */
    public static class AllSymbolsHolder extends RecyclerView.ViewHolder {

        /**
         * Index i of intervals matches intervalList.get(i), and the constructor fills them in that
         * order.
         */
        TextView title, price, name, percent_up, intervals[] = new TextView[7];
        ImageView switch_push, imgDrag, latestAlert;
        ConstraintLayout symbolLayout, clMainShare, cl_img, clLatestAlert, clWebView, clShare, clShareScreen;
        private final AllSymbolsListener listener;
        ImageView placeholder;
        WebView chart;
        View divider;
        /**
         * The countdown that resets the alert icon when the 30-minute alert window ends; setData
         * cancels it before rebinding.
         */
        CountDownTimer alertTimer;
        private final Context context;

        public AllSymbolsHolder(View v, Context context, AllSymbolsListener listener) {
            super(v);
            switch_push = v.findViewById(R.id.switch_push);
            title = v.findViewById(R.id.symbol_title);
            name = v.findViewById(R.id.symbol_name);
            price = v.findViewById(R.id.price);
            percent_up = v.findViewById(R.id.percent_up);
            symbolLayout = v.findViewById(R.id.symbol);
            clMainShare = v.findViewById(R.id.cl_mainShare);
            cl_img = v.findViewById(R.id.cl_img);
            imgDrag = v.findViewById(R.id.img_drag);
            latestAlert = v.findViewById(R.id.latest_alert);
            clLatestAlert = v.findViewById(R.id.cl_latest_alert);
            chart = v.findViewById(R.id.webView);
            clWebView = v.findViewById(R.id.cl_webview);
            placeholder = v.findViewById(R.id.iv_placeholder);
            this.context = context;
            this.listener = listener;
            intervals[0] = v.findViewById(R.id.tv_interval_1s);
            intervals[1] = v.findViewById(R.id.tv_interval_1m);
            intervals[2] = v.findViewById(R.id.tv_interval_5m);
            intervals[3] = v.findViewById(R.id.tv_interval_15m);
            intervals[4] = v.findViewById(R.id.tv_interval_1h);
            intervals[5] = v.findViewById(R.id.tv_interval_4h);
            intervals[6] = v.findViewById(R.id.tv_interval_1d);
            clShare = v.findViewById(R.id.cl_share);
            clShareScreen = v.findViewById(R.id.cl_shareScreen);
            divider = v.findViewById(R.id.divier);
        }

        /**
         * Applies the item's bell state, chart visibility and URL, interval highlight, alert icon
         * and its timer, haptics, title and name. Cancelling the previous timer first stops a
         * finished countdown from resetting the icon of whatever item this holder now shows.
         */
        @SuppressLint("ClickableViewAccessibility")
        void setData(SymbolItem item) {
            // The timer of the item this holder showed before must not act on this one.
            if (alertTimer != null) alertTimer.cancel();
            if (item != null) {
                // Set bell icon according to sub/unsub
                if (item.isSub()) {
                    switch_push.setImageResource(R.drawable.checked);
                } else {
                    switch_push.setImageResource(R.drawable.unchecked);
                }

                // Show the chart if it is opened for this item.
                if (item.isChartOpened()) {
                    // The chart is set up only for items with it opened; otherwise its container
                    // is hidden and the WebView keeps its earlier settings and page.
                    clWebView.setVisibility(View.VISIBLE);
                    // Set placehoder image for charts to display immediately
                    placeholder.setVisibility(View.VISIBLE);
                    // Enable JavaScript for the WebView
                    chart.getSettings().setJavaScriptEnabled(true);
                    chart.getSettings().setLoadWithOverviewMode(true);
                    chart.getSettings().setUseWideViewPort(true);
                    // Set a WebViewClient to handle events
                    chart.setWebViewClient(new WebViewClient() {
                        // Navigations started by the page stay in this WebView, and the chart is
                        // hidden until the new page finishes. Direct loadUrl calls do not pass
                        // through here.
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            // Load the requested URL inside the WebView
                            view.loadUrl(request.getUrl().toString());
                            // Invisible chart
                            chart.setVisibility(View.GONE);
                            return true;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Show chart
                            chart.setVisibility(View.VISIBLE);
                        }
                    });

                    // A black background avoids a white flash behind the chart before the page
                    // draws.
                    chart.setBackgroundColor(Color.BLACK);
                    // Load web page
                    String chartUrl = String.format("https://api.coinpush.app/chart/realtime.html?symbol=%s&interval=%s", item.getPairSymbol().toLowerCase(Locale.ROOT).replace("-", ""), item.getChartInterval());
                    chart.loadUrl(chartUrl);

                    // Only the color is reset here, not the typeface, unlike
                    // disableIntervalTextViews.
                    for (TextView intervalTextView : intervals) {
                        intervalTextView.setTextColor(Color.parseColor("#67674D"));
                    }

                    // An interval not found in intervalList gives -1, and then no interval is
                    // highlighted.
                    int intervalIndex = intervalList.indexOf(item.getChartInterval());
                    if (intervalIndex != -1) {
                        intervals[intervalIndex].setTextColor(Color.parseColor("#FFECA7"));
                    }

                } else {
                    clWebView.setVisibility(View.GONE);
                }

                // The alert date is parsed with the app's datetime_format resource in GMT, so the
                // stored date has to be in that pattern and zone.
                String format = context.getString(R.string.datetime_format);
                DateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
                Date currentDate = Calendar.getInstance().getTime();  // Get current time

                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                String alertType = item.getAlertType();
                // Get latest alerted coin data and show if not expired yet.
                int resource = R.drawable.black_circle;

                // Without an alert type the icon stays the black circle and the alert area does
                // nothing when clicked.
                if (alertType != null && !alertType.isEmpty()) {
                    long alertTime = 0;
                    try {
                        Date date = dateFormat.parse(item.getAlertDate());
                        if (date != null) {
                            // Milliseconds left in a 30-minute window after the alert. Example:
                            // alert at 12:00 GMT and now 12:10 gives 1,800,000 - 600,000 =
                            // 1,200,000 ms remaining.
                            alertTime = date.getTime() + 1000 * 60 * 30 - currentDate.getTime(); // Alarm time - current date
                            if (alertTime > 0) {
                                // The ticks do nothing; only onFinish matters, and it resets the
                                // icon and click handler once the window closes while the row is
                                // still bound.
                                alertTimer = new CountDownTimer(alertTime, 5000) {
                                    @Override
                                    public void onTick(long l) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        clLatestAlert.setOnClickListener(view -> {
                                        });
                                        latestAlert.setImageResource(R.drawable.black_circle);
                                    }
                                }.start();
                            } else {
                                // An alert already past its window shows the black circle
                                // immediately.
                                clLatestAlert.setOnClickListener(view -> {
                                });
                                latestAlert.setImageResource(R.drawable.black_circle);
                            }
                        }
                    } catch (Exception e) {
                        // An unparseable alert date leaves the alert expired
                    }

                    // A live alert sets its icon by type. An unparsable date leaves alertTime at
                    // 0, and an unknown type keeps the black circle.
                    if (alertTime > 0) {
                        Log.d("LatestAlert", item.getPairSymbol() + " : " + alertType);
                        switch (alertType) {
                            case "SqueezePattern":
                                resource = R.drawable.squeeze;
                                break;
                            case "GoingUp":
                                resource = R.drawable.up;
                                break;
                            case "GoingDown":
                                resource = R.drawable.down;
                                break;
                            case "BreakingUp":
                                resource = R.drawable.break_up;
                                break;
                            case "BreakingDown":
                                resource = R.drawable.break_down;
                                break;
                        }
                    }
                }

                // The click handler is always replaced so a recycled holder never keeps the alert
                // action of the item it showed before.
                latestAlert.setImageResource(resource);
                if (resource == R.drawable.black_circle) {
                    clLatestAlert.setOnClickListener(view -> {
                    });
                } else {
                    clLatestAlert.setOnClickListener(view -> listener.onAlertIconClick());
                }

                // Feedback if user touch the switch
                switch_push.setHapticFeedbackEnabled(true);
                // Returning false lets the touch continue to the click listener on the bell's
                // container after the haptic pulse.
                switch_push.setOnTouchListener((v, event) -> {
                    switch_push.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    return false;
                });

                // Show the base symbol, the part before the dash
                int i = item.getPairSymbol().indexOf("-");
                // The pair symbol must contain a dash: "BTC-USDT" shows "BTC", and with no dash
                // indexOf returns -1 and substring throws.
                title.setText(item.getPairSymbol().substring(0, i));

                // Abbreviation for names
                if (item.getName().length() > 11) {
                    // Names longer than 11 characters are cut to 11 plus an ellipsis: "Shiba Inu
                    // Token" becomes "Shiba Inu T..."; exactly 11 stays whole.
                    name.setText(String.format("%s...", item.getName().substring(0, 11)));
                } else {
                    name.setText(item.getName());
                }
            }
        }
    }
}
