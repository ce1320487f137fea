/*
 * Shows a list of alert rows in a RecyclerView, with one extra upgrade row for user type 1 (the
 * value Constants.getUserType returns). getItemCount and getItemViewType decide which positions
 * are alert rows (view type 1) and which is the upgrade row (view type 0), and onCreateViewHolder
 * and onBindViewHolder follow that split. Each alert row's holder fills in a relative or absolute
 * timestamp, a shortened symbol, a formatted price and an alert-type icon. Tapping a row expands
 * or collapses a chart snapshot. The buy, sell and link controls log an analytics event and open
 * the URL from Constants.
 */
package tr.com.jalratro.coinpush.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.listener.AlertOnClickListener;
import tr.com.jalratro.coinpush.model.AlertItem;
import tr.com.jalratro.coinpush.util.Constants;
import tr.com.jalratro.coinpush.view.Tabs;

public class AlertAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECONDS_IN_A_MINUTE = 60;
    /**
     * Ten minutes in seconds (600); rows younger than this show minutes instead of a clock time.
     */
    private static final int SECONDS_IN_10_MINUTE = SECONDS_IN_A_MINUTE * 10;
    private static final int MILLIS_IN_SECOND = 1000;

    /**
     * The list the adapter reads from; updateData replaces its contents in place, so the field
     * itself never changes.
     */
    private final ArrayList<AlertItem> data;
    /**
     * Used for string and drawable lookups and for starting the browser intent in openURL.
     */
    private final Context context;
    private final AlertOnClickListener listener;
    private final FirebaseAnalytics analytics;
    /**
     * Cast to Tabs when the upgrade button is tapped, so it must be a Tabs for that row to work.
     */
    private final FragmentActivity activity;

    public AlertAdapter(ArrayList<AlertItem> data, Context context, FragmentActivity activity,
                        AlertOnClickListener listener) {
        this.data = data;
        this.context = context;
        this.analytics = FirebaseAnalytics.getInstance(context);
        this.activity = activity;
        this.listener = listener;
    }

    public void updateData(ArrayList<AlertItem> data_to_add) {
        // The old count is read before clearing because getItemCount depends on data and would
        // return 0 once it is empty.
        int size = getItemCount();
        this.data.clear();
        this.data.addAll(data_to_add);
        // Both ranges are the row counts getItemCount gives before and after, premium row
        // included.
        notifyItemRangeRemoved(0, size);
        notifyItemRangeInserted(0, getItemCount());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 is an alert row; every other value, in practice the 0 from getItemViewType,
        // gets the upgrade layout.
        if (viewType == 1) {
            return new AlertViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alert_item, parent, false));
        }
        else {
            return new SignalToPremiumHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.signals_to_premium, parent, false));
        }


    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            AlertViewHolder viewHolder = (AlertViewHolder) holder;
            // The size check only matters for the upgrade position, which getItemViewType keeps
            // out of this branch; alert positions are always inside data.
            if (data.size() > position) viewHolder.setData(data.get(position), position);
            // The lambda captures the bind-time position, and the toggle relies on the holder's
            // isOpen flag rather than on the current visibility of its views.
            holder.itemView.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putInt("on_snapshot_expanded", 1);
                analytics.logEvent("expand_snapshot", bundle);

                if (!viewHolder.isOpen) {
                    // The chart image is loaded only on expand. The expanded layout is the same
                    // one setData builds for an open first row, so both paths must be kept in
                    // step.
                    Glide.with(viewHolder.itemView.getContext())
                            .load(data.get(position).getChartImageUrl()).into(viewHolder.chart);
                    viewHolder.fifteen_min_txt.setVisibility(View.VISIBLE);
                    viewHolder.snapshot.setVisibility(View.VISIBLE);
                    viewHolder.realDivider.setVisibility(View.VISIBLE);
                    viewHolder.fakeDivider.setVisibility(View.INVISIBLE);

                    if (Constants.getUserType() == 1 && Constants.isWillShowAff()) {
                        viewHolder.aff.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.aff.setVisibility(View.GONE);
                    }

                    viewHolder.isOpen = true;
                }
                else {
                    viewHolder.isOpen = false;
                    viewHolder.fifteen_min_txt.setVisibility(View.INVISIBLE);
                    viewHolder.snapshot.setVisibility(View.GONE);
                    viewHolder.realDivider.setVisibility(View.GONE);
                    viewHolder.fakeDivider.setVisibility(View.VISIBLE);
                    viewHolder.aff.setVisibility(View.GONE);
                }
            });
            // Passes the alert's title, not its position, to the listener; a click on the snapshot
            // area does not toggle the row.
            viewHolder.snapshot.setOnClickListener(view -> onClickedSnapshot(data.get(position).getTitle()));
        }
        else {
            SignalToPremiumHolder vh = (SignalToPremiumHolder) holder;
            // The touch styling for this button is set once in the holder's constructor; only the
            // click action is attached here, on every bind.
            vh.toPremium.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putInt("get_all", 1);
                analytics.logEvent("get_all", bundle);
                ((Tabs) activity).goPaywall();

            });
        }
    }

    private void onClickedSnapshot(String title) {
        listener.onSnapshotClick(title);
    }

    @Override
    public int getItemCount() {
        // An empty list shows nothing at all, including no upgrade row.
        if (data.isEmpty()) {
            return 0;
        }
        else {
            // For user type 1 the alerts are capped at five and one upgrade row follows them. With
            // 3 alerts the count is 4; with 10 alerts it is 6, because only the first five alerts
            // are reachable.
            if (Constants.getUserType() == 1) {
                if (data.size() <= 5) return data.size() + 1;
                else return 6;
            }
            else return data.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Matches the layout from getItemCount: the upgrade row sits right after the last alert
        // when there are five or fewer (3 alerts gives position 3), and at position 5 otherwise.
        // Every other position, and every position for other user types, is an alert row.
        if (Constants.getUserType() == 1) {
            if (data.size() <= 5) {
                if (position == data.size()) return 0;
            }
            else {
                if (position == 5) return 0;
            }
        }

        return 1;
    }

    class AlertViewHolder extends RecyclerView.ViewHolder {

        ImageView alert_img;
        TextView title;
        TextView alert_type_txt;
        TextView alert_time_txt;
        TextView strength_txt;
        TextView txt_alert_time;
        TextView txt_alert_date;
        ImageView chart;
        TextView fifteen_min_txt;
        View fakeDivider;
        View realDivider;
        ConstraintLayout snapshot;
        ConstraintLayout aff;
        Button buy;
        Button sell;
        TextView affTxt;

        /**
         * Tracks whether the snapshot area is expanded. setData sets it on every bind, so a
         * recycled holder never carries over the previous row's state.
         */
        boolean isOpen;

        AlertViewHolder(View itemView) {
            super(itemView);
            alert_img = itemView.findViewById(R.id.alert_img);
            title = itemView.findViewById(R.id.symbol_title_txt);
            alert_type_txt = itemView.findViewById(R.id.alert_type_txt);
            alert_time_txt = itemView.findViewById(R.id.alert_time_txt);
            strength_txt = itemView.findViewById(R.id.strength_txt);
            txt_alert_time = itemView.findViewById(R.id.txt_alert_time);
            txt_alert_date = itemView.findViewById(R.id.txt_alert_date);
            chart = itemView.findViewById(R.id.chart);
            fifteen_min_txt = itemView.findViewById(R.id.fifteen_min_txt);
            fakeDivider = itemView.findViewById(R.id.fake_divider);
            realDivider = itemView.findViewById(R.id.therealone);
            snapshot = itemView.findViewById(R.id.snapshot_view);
            aff = itemView.findViewById(R.id.aff_view);
            buy = itemView.findViewById(R.id.buy);
            sell = itemView.findViewById(R.id.sell);
            affTxt = itemView.findViewById(R.id.aff_txt);
            isOpen = false;
        }

        void setData(AlertItem item, int position) {
            // Only the first row starts expanded, and only when it has a chart URL. Every other
            // row is explicitly collapsed so that views recycled from an expanded row are reset.
            if (position == 0 && item.getChartImageUrl() != null && !item.getChartImageUrl().isEmpty()) {
                Glide.with(itemView.getContext()).load(item.getChartImageUrl()).into(chart);
                fifteen_min_txt.setVisibility(View.VISIBLE);
                snapshot.setVisibility(View.VISIBLE);
                realDivider.setVisibility(View.VISIBLE);
                fakeDivider.setVisibility(View.INVISIBLE);

                if (Constants.getUserType() == 1 && Constants.isWillShowAff()) {
                    aff.setVisibility(View.VISIBLE);
                }
                else {
                    aff.setVisibility(View.GONE);
                }

                isOpen = true;

            }
            else {
                isOpen = false;
                fifteen_min_txt.setVisibility(View.INVISIBLE);
                snapshot.setVisibility(View.GONE);
                realDivider.setVisibility(View.GONE);
                fakeDivider.setVisibility(View.VISIBLE);
                aff.setVisibility(View.GONE);
            }

            setUpBtnBuy();
            setUpBtnSell();

            // The buy button, the sell button and this text all lead to the same openURL action.
            affTxt.setOnClickListener(v -> openURL());




            // setup time and date
            SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.datetime_format), Locale.getDefault());
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Timestamps are parsed as GMT, but cal and dayFormat use the device's default zone.
            // The hour, minute and "same day" check are therefore all in local time.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Calendar cal = GregorianCalendar.getInstance();
            Date now = Calendar.getInstance().getTime();
            try {
                Date dateItem = dateFormat.parse(item.getCreatedDate());
                if (dateItem != null) {
                    cal.setTime(dateItem);
                    String time = String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                    // Same local calendar day means a relative or clock time is shown; any other
                    // day means month and day plus time in the two separate views.
                    if (dayFormat.format(now).equals(dayFormat.format(dateItem))) { // show time
                        // Age in whole seconds. A timestamp later than now gives a negative value,
                        // which also lands in the "now" branch.
                        long diff = (now.getTime() - dateItem.getTime()) / MILLIS_IN_SECOND;
                        if (diff < SECONDS_IN_10_MINUTE) {
                            // Up to 60 seconds reads as "now"; for example, 245 seconds gives 245
                            // / 60 = 4 and is shown as 4 followed by the minute abbreviation.
                            if (diff <= SECONDS_IN_A_MINUTE) {
                                alert_time_txt.setText(context.getString(R.string.now));
                            }
                            else {
                                alert_time_txt.setText(String.format(Locale.US, "%d %s", diff / SECONDS_IN_A_MINUTE, context.getString(R.string.minute_shortened)));
                            }
                        }
                        else {
                            alert_time_txt.setText(time);
                        }
                        alert_time_txt.setVisibility(View.VISIBLE);
                        txt_alert_time.setVisibility(View.INVISIBLE);
                        txt_alert_date.setVisibility(View.INVISIBLE);
                    }
                    else { // show date
                        // The month name is in US English, whatever the device locale is.
                        String date = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + " " + cal.get(Calendar.DAY_OF_MONTH);
                        txt_alert_time.setText(time);
                        txt_alert_date.setText(date);
                        alert_time_txt.setVisibility(View.INVISIBLE);
                        txt_alert_time.setVisibility(View.VISIBLE);
                        txt_alert_date.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                // parse errors leave the time views unchanged
            }

            // setup title
            String html = "";
            // "USDT" is checked first because removing "USD" from "BTCUSDT" would leave "BTCT";
            // this way "BTCUSDT" becomes "BTC", and "ETH-USD" becomes "ETH-" and then "ETH" after
            // the dash is removed.
            String symbol;
            // strip the quote currency from the title
            if (item.getTitle().contains("USDT"))
                symbol = item.getTitle().replace("USDT", "");
            else
                symbol = item.getTitle().replace("USD", "");
            // if symbol contains "-" remove
            if (symbol.contains("-"))
                symbol = symbol.replace("-","");
            // dotIndex is the index of the decimal point in the price written without an
            // exponent, i.e. the count of integer digits: 0.00012 gives 1, 45.3 gives 2, 1234.5
            // gives 4, 12345678.9 gives 8.
            int dotIndex = String.format(Locale.US, "%f", item.getPrice()).indexOf(".");
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
            // Fewer decimals for larger prices: below 1 gets 8, one integer digit gets 4, two get
            // 3, anything longer gets 2. For example, 45.3 formats as "45.300" and 1234.5 as
            // "1,234.50" (the US format adds grouping).
            int maxFraction;
            switch (dotIndex) {
                case 1: if (item.getPrice() < 1) {
                    maxFraction = 8;
                } else {
                    maxFraction = 4;
                }
                    break;
                case 2: maxFraction = 3;
                    break;
                default: maxFraction = 2;
                    break;
            }
            // Minimum and maximum integer digits are both pinned to dotIndex; NumberFormat drops
            // the high-order digits beyond the maximum, so this only holds the value intact while
            // dotIndex matches the real digit count.
            numberFormat.setMinimumIntegerDigits(dotIndex);
            // The formatter is always built for the US locale, so the decimal point is always "."
            // and the contains check below can rely on it.
            numberFormat.setMaximumIntegerDigits(dotIndex);
            numberFormat.setMaximumFractionDigits(maxFraction);
            numberFormat.setMinimumFractionDigits(maxFraction);
            String price = numberFormat.format(item.getPrice());
            if (price.contains(".")) {
                // Sub-1 prices always carry 8 decimals here. If the first four decimals are all
                // zero, the price is shortened to the last four digits. For example, 0.0000123
                // formats as "0.00001230" and becomes "0.0...01230". Otherwise it falls back to
                // five decimals, so 0.00012 becomes "0.00012".
                if (item.getPrice() < 1) {
                    if (price.substring(price.indexOf(".") + 1, price.indexOf(".") + 5).equals("0000")) {
                        price = "0.0...0" + price.substring(price.length() - 4);
                    } else {
                        price = String.format(Locale.US, "%.5f", item.getPrice());
                    }
                } else {
                    // At most 4 decimals reach this point, so prices of 1 or more keep the
                    // NumberFormat result, grouping included.
                    if (price.substring(price.indexOf(".") + 1).length() > 5) {
                        price = String.format(Locale.US, "%.5f", item.getPrice());
                    }
                }
            }
            // Each alert type sets the title text, whether the strength badge shows, and the icon.
            // A type that matches no case leaves html empty, so the title goes blank while the
            // icon and badge keep their previous state.
            switch (item.getAlertType()) {
                case "Volume":
                    html = "<b><font color=#8799a5>" + symbol + "</font></b> volume is increasing";
                    strength_txt.setVisibility(View.INVISIBLE);
                    alert_img.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.volume_mini));
                    break;
                case "DailyExtremeUp":
                    // The strength is cast to int, which truncates (7.9 shows as 7). Extreme up
                    // adds an explicit "+", while extreme down relies on the value's own sign.
                    html = "<b><font color=#8799a5>" + symbol + "</font></b> extreme up: <b>" + price + "</b><b><font color=#9EBD78> +" + (int) item.getStrength() + "%</font></b>";
                    strength_txt.setVisibility(View.INVISIBLE);
                    // The badge color and text are set even though the badge stays hidden for this
                    // type.
                    strength_txt.setTextColor(Color.rgb(158, 189, 120));
                    strength_txt.setText(String.format(Locale.US, "%d%%", (int) item.getStrength()));
                    alert_img.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.extreme_up_mini));
                    break;
                case "DailyExtremeDown":
                    html = "<b><font color=#8799a5>" + symbol + "</font></b> extreme down: <b>" + price + "</b><b><font color=#E06E58> " + (int) item.getStrength()+ "%</font></b>";
                    strength_txt.setVisibility(View.INVISIBLE);
                    strength_txt.setTextColor(Color.rgb(224, 110, 88));
                    strength_txt.setText(String.format(Locale.US, "%d%%", (int) item.getStrength()));
                    alert_img.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.extreme_down_mini));
                    break;
                case "GoingUp":
                    html = "<b><font color=#8799a5>" + symbol + "</font></b> is going up: <b>" + price + "</b>";
                    strength_txt.setVisibility(View.INVISIBLE);
                    alert_img.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.up));
                    break;
                case "GoingDown":
                    html = "<b><font color=#8799a5>" + symbol + "</font></b> is going down: <b>" + price + "</b>";
                    strength_txt.setVisibility(View.INVISIBLE);
                    alert_img.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.down));
                    break;
                case "BreakingUp":
                    html = "<b><font color=#8799a5>" + symbol + "</font></b> breaks up: <b>" + price + "</b>";
                    strength_txt.setVisibility(View.INVISIBLE);
                    alert_img.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.break_up));
                    break;
                case "BreakingDown":
                    html = "<b><font color=#8799a5>" + symbol + "</font></b> breaks down: <b>" + price + "</b>";
                    strength_txt.setVisibility(View.INVISIBLE);
                    alert_img.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.break_down));
                    break;
                case "SqueezePattern":
                    html = "<b><font color=#8799a5>" + symbol + "</font></b> imminent movement";
                    // Squeeze is the only type that shows the strength badge, in white.
                    strength_txt.setVisibility(View.VISIBLE);
                    strength_txt.setTextColor(Color.WHITE);
                    strength_txt.setText(String.format(Locale.US, "%d%%", (int) item.getStrength()));
                    alert_img.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.squeeze));
                    break;
            }
            title.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        }

        private void setUpBtnSell() {
            // Both drawables are fetched once per bind and shared by every touch event on the
            // button.
            Drawable drawableDefault = ContextCompat.getDrawable(context, R.drawable.red_btn_bg);
            Drawable drawableTouched = ContextCompat.getDrawable(context, R.drawable.black_bordered_btn_bg);

            // Swaps to the touched look on press and back on release. Returning false leaves the
            // event unconsumed, so the click listener below still fires.
            sell.setOnTouchListener(((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    sell.setBackground(drawableDefault);
                    sell.setTextColor(Color.parseColor("#e06e58"));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sell.setBackground(drawableTouched);
                    sell.setTextColor(Color.BLACK);
                }

                return false;
            }));

            sell.setOnClickListener(v -> openURL());

        }

        /**
         * Logs the click before anything else, so the event is recorded even when no URL is
         * configured.
         */
        private void openURL() {
            Bundle bundle = new Bundle();
            bundle.putInt("on_aff_click", 1);
            analytics.logEvent("aff_click", bundle);
            String url = Constants.getAffUrl();
            if (url != null && !url.isEmpty()) {
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;
                Intent openURL = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                // The intent is started from the adapter's context, not from the activity field.
                context.startActivity(openURL);
            }
        }

        private void setUpBtnBuy() {
            Drawable drawableDefault = ContextCompat.getDrawable(context, R.drawable.green_btn_bg);
            Drawable drawableTouched = ContextCompat.getDrawable(context, R.drawable.black_bordered_btn_bg);

            // Same press and release styling as the sell button, but with the green default
            // background and text color.
            buy.setOnTouchListener(((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    buy.setBackground(drawableDefault);
                    buy.setTextColor(Color.parseColor("#9ebd78"));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    buy.setBackground(drawableTouched);
                    buy.setTextColor(Color.BLACK);
                }

                return false;
            }));

            buy.setOnClickListener(v -> openURL());

        }
    }

    /**
     * Holder for the single upgrade row. It holds one button, and its click action is attached in
     * onBindViewHolder.
     */
    class SignalToPremiumHolder extends RecyclerView.ViewHolder {
        Button toPremium;

        public SignalToPremiumHolder(@NonNull View itemView) {
            super(itemView);
            toPremium = itemView.findViewById(R.id.get_all_signals);
            // Touch styling is attached once here, at creation, unlike the alert buttons, which
            // are set up again on every bind.
            getAllSignals_setup();
        }

        private void getAllSignals_setup() {
            Drawable drawableDefault = ContextCompat.getDrawable(context, R.drawable.white_border_btn_bg);
            Drawable drawableTouched = ContextCompat.getDrawable(context, R.drawable.black_bordered_btn_bg);

            // Returns false so the click listener set in onBindViewHolder still receives the tap.
            toPremium.setOnTouchListener(((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    toPremium.setBackground(drawableDefault);
                    toPremium.setTextColor(Color.WHITE);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toPremium.setBackground(drawableTouched);
                    toPremium.setTextColor(Color.BLACK);
                }

                return false;
            }));
        }
    }


}
