/*
 * Binds a list of SymbolItem rows to a RecyclerView. onCreateViewHolder inflates symbol_item into
 * a SymbolsViewHolder that carries the adapter's context and listener, and onBindViewHolder fills
 * each row in two steps. First setData on the holder sets the subscription icon, the alert icon
 * with its 30-minute countdown, the title and the name. Then the adapter formats the percent
 * change and price and wires the clicks. Icon-area and row clicks reach the SymbolOnClickListener
 * with the item's pair symbol and bound position; the alert icon forwards clicks only while an
 * alert is live.
 */
package tr.com.jalratro.coinpush.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.listener.SymbolOnClickListener;
import tr.com.jalratro.coinpush.model.SymbolItem;

public class SymbolsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list reference passed in is kept as is, so getItemCount and binding read its current
     * contents.
     */
    private final ArrayList<SymbolItem> data;
    private final Context context;
    /**
     * When true, every row's subscription icon is dimmed to 20% opacity.
     */
    private final boolean isChecked;
    private final SymbolOnClickListener listener;

    /**
     * Used only to post the delayed price colour reset.
     */
    private final Handler handler = new Handler();


    public SymbolsAdapter(ArrayList<SymbolItem> symbolData, Context ctx, boolean checked, SymbolOnClickListener l) {

        this.data = symbolData;
        this.isChecked = checked;
        this.context = ctx;
        listener = l;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new SymbolsViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.symbol_item, parent, false), context, listener
        );
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int precision;
        // The cast holds because onCreateViewHolder only ever builds SymbolsViewHolder and
        // getItemViewType reports a single type.
        SymbolsAdapter.SymbolsViewHolder symbolsHolder = (SymbolsAdapter.SymbolsViewHolder) holder;
        // A position past the end of the list leaves the holder as it was, with no data or
        // listeners set.
        if (data.size() > position) {

            SymbolItem item = data.get(position);
            if (isChecked) {
                symbolsHolder.switch_push.setAlpha(0.2f);
            } else {
                symbolsHolder.switch_push.setAlpha(1.0f);
            }

            symbolsHolder.setData(item);

            double percentChange = item.getPercent();
            // The US locale fixes '.' as the decimal mark, which the price handling below searches
            // for; for example 1.5 shows as "1.50%".
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);
            symbolsHolder.percent_up.setText(String.format("%s%%", nf.format(percentChange)));

            if (item.IsUp()) {
                symbolsHolder.percent_up.setTextColor(ContextCompat.getColor(context, R.color.up_text_color));
            } else {
                symbolsHolder.percent_up.setTextColor(ContextCompat.getColor(context, R.color.down_text_color));
            }

            // Fraction digits depend on how many integer digits the price has
            int dotIndex = String.format(Locale.US, "%f", item.getPrice()).indexOf(".");
            switch (dotIndex) {

                case 1:

                    // Below 1, eight digits are kept so that very small prices still show their
                    // significant digits.
                    if (item.getPrice() < 1) {
                        precision = 8;
                    } else {
                        precision = 4;
                    }
                    break;
                case 2:
                    precision = 3;
                    break;
                default:
                    precision = 2;
            }

            // Minimum and maximum integer digits both equal the digit count from "%f", so 12.3456
            // formats as "12.346".
            nf.setMinimumIntegerDigits(dotIndex);
            nf.setMaximumIntegerDigits(dotIndex);
            nf.setMaximumFractionDigits(precision);
            nf.setMinimumFractionDigits(precision);

            nf.format(item.getPrice());
            String priceTxt = nf.format(item.getPrice());
            symbolsHolder.price.setText(priceTxt);

            // Prices under 1 are shortened. If their first four decimals are zeros, they collapse
            // to a marker plus the last four digits: 0.00001234 formats as "0.00001234" and shows
            // as "0.0...01234". Otherwise they show five decimals, so 0.5 shows as "0.50000".
            if (priceTxt.contains(".")) {

                if (item.getPrice() < 1) {
                    if (priceTxt.substring(priceTxt.indexOf(".") + 1, priceTxt.indexOf(".") + 5).equals("0000")) {
                        symbolsHolder.price.setText(String.format("0.0...0%s", priceTxt.substring(priceTxt.length() - 4)));
                    } else {
                        symbolsHolder.price.setText(String.format(Locale.US, "%.5f", item.getPrice()));
                    }
                } else if (priceTxt.substring(priceTxt.indexOf(".") + 1).length() > 5) {
                    symbolsHolder.price.setText(String.format(Locale.US, "%.5f", item.getPrice()));
                }
            }

            symbolsHolder.price.setTextColor(Color.WHITE);
            // The posted reset runs on the handler's thread 500 ms after binding, even if the
            // holder has since been rebound.
            handler.postDelayed(() -> symbolsHolder.price.setTextColor(Color.WHITE), 500);

            // Position is captured at bind time, so the listener receives the index this row had
            // when it was last bound.
            symbolsHolder.cl_img.setOnClickListener(v -> onCLicked(item, position));

            symbolsHolder.cl.setOnClickListener(v -> {
                // Clicks carrying the image-area or alert-area id are left to those areas' own
                // handlers; all others count as a row click.
                if (v.getId() == R.id.cl_img || v.getId() == R.id.cl_latest_alert) return;
                onRowClicked(item, position);
            });

        }
    }


    private void onCLicked(SymbolItem item, int position) {
        listener.onClick(item.getPairSymbol(), item.isSub(), position);
    }

    private void onRowClicked(SymbolItem item, int position) {
        listener.onRowClick(item.getPairSymbol(), position);
    }


    public static class SymbolsViewHolder extends RecyclerView.ViewHolder {

        ImageView switch_push;
        TextView title;
        TextView name;
        TextView price;
        TextView percent_up;
        ConstraintLayout cl;
        ConstraintLayout cl_img;
        ImageView latestAlert;
        ConstraintLayout clLatestAlert;
        /**
         * Kept on the holder so the next setData can cancel a countdown still running from a
         * previous item.
         */
        CountDownTimer alertTimer;

        private final Context context;
        private final SymbolOnClickListener listener;


        SymbolsViewHolder(View v, Context ctx, SymbolOnClickListener l) {

            super(v);
            switch_push = v.findViewById(R.id.switch_push);
            title = v.findViewById(R.id.symbol_title);
            name = v.findViewById(R.id.symbol_name);
            price = v.findViewById(R.id.price);
            percent_up = v.findViewById(R.id.percent_up);
            cl = v.findViewById(R.id.symbol);
            cl_img = v.findViewById(R.id.cl_img);
            latestAlert = v.findViewById(R.id.latest_alert);
            clLatestAlert = v.findViewById(R.id.cl_latest_alert);

            context = ctx;
            listener = l;
        }

        void setData(SymbolItem item) {

            // The plain circle is the default and means no live alert; only a recognised,
            // unexpired alert type replaces it.
            int latestAlertDrawable = R.drawable.black_circle;
            // The timer of the item this holder showed before must not act on this one.
            if (alertTimer != null) alertTimer.cancel();

            if (item.isSub()) {
                switch_push.setImageResource(R.drawable.checked);
            } else {
                switch_push.setImageResource(R.drawable.unchecked);
            }

            // Alert dates are read with the datetime_format string resource as GMT, and compared
            // with the current instant.
            SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.datetime_format), Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            Date current = calendar.getTime();
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            String alert = item.getAlertType();
            if (alert != null && !alert.isEmpty()) {

                long diff;

                // An alert stays shown for 30 minutes after its date
                try {
                    Date alertDate = sdf.parse(item.getAlertDate());
                    if (alertDate == null) {
                        diff = 0;
                    } else {
                        // For example, an alert dated 10 minutes ago gives a diff of 20 minutes,
                        // which is how long the icon stays up.
                        diff = (alertDate.getTime() + 1000L * 60 * 30)
                                - current.getTime();
                    }
                } catch (Exception e) {
                    // A date that fails to parse counts as expired, so the row shows the plain
                    // circle.
                    diff = 0;
                }

                try {

                    if (diff > 0) {

                        // The timer swaps the icon back to the plain circle and clears the alert
                        // click when the 30 minutes run out.
                        alertTimer = new CountDownTimer(diff, 5000) {

                            public void onTick(long millisUntilFinished) {

                            }

                            public void onFinish() {
                                latestAlert.setImageResource(R.drawable.black_circle);
                                clLatestAlert.setOnClickListener(v -> {
                                });
                            }

                        }.start();

                    } else {
                        latestAlert.setImageResource(R.drawable.black_circle);
                        clLatestAlert.setOnClickListener(v -> {
                        });
                    }
                } catch (Exception ignored) {
                }

                // An alert type outside these five keeps the plain circle even while unexpired,
                // and its click stays a no-op.
                if (diff > 0) {

                    switch (alert) {
                        case "SqueezePattern":
                            latestAlertDrawable = R.drawable.squeeze;
                            break;
                        case "GoingUp":
                            latestAlertDrawable = R.drawable.up;
                            break;
                        case "GoingDown":
                            latestAlertDrawable = R.drawable.down;
                            break;
                        case "BreakingDown":
                            latestAlertDrawable = R.drawable.break_down;
                            break;
                        case "BreakingUp":
                            latestAlertDrawable = R.drawable.break_up;
                            break;
                        default:
                            break;
                    }
                }

            }

            if (latestAlertDrawable == R.drawable.black_circle) {

                clLatestAlert.setOnClickListener(v -> {
                });

            } else {

                // The alert icon forwards clicks only when it shows a real alert drawable.
                clLatestAlert.setOnClickListener(v -> listener.onAlertIconClick());

            }

            latestAlert.setImageResource(latestAlertDrawable);

            switch_push.setHapticFeedbackEnabled(true);
            // Returning false leaves the touch unconsumed, so the usual click handling on the icon
            // area still runs after the haptic feedback.
            switch_push.setOnTouchListener((view, motionEvent) -> {
                switch_push.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                return false;
            });

            // The title is the part of the pair symbol before the first "-", so "BTC-USDT" shows
            // "BTC". A symbol without "-" gives -1 here, and substring then throws.
            int sign = item.getPairSymbol().indexOf("-");
            title.setText(item.getPairSymbol().substring(0, sign));

            // Names longer than 11 characters are cut to 11 and followed by "...".
            if (item.getName().length() > 11) {
                name.setText(String.format("%s...", item.getName().substring(0, 11)));
            } else {
                name.setText(item.getName());
            }

        }

    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One fixed view type, so every row reuses the same symbol_item layout.
        return 1;
    }
}
