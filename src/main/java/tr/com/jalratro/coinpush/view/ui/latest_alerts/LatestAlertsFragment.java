/*
 * Shows the alert list from the hosting Tabs activity's view model in a RecyclerView, along with a
 * title search box, a subscribe-to-all toggle, a new-alert bar and a banner ad. onCreateView binds
 * the views, logs a screen-view event and wires the clicks. onViewCreated builds the adapter, and
 * getAlertData then subscribes to three LiveData streams tied to the view lifecycle. The alerts
 * stream fills the adapter's list only while that list is empty, and on every emission it replaces
 * allAlerts, which the search reads; the new-alert stream prepends single items; the items stream
 * keeps allData for the toggle. User type 1 gets the not_premium layout, banner ads and the
 * paywall instead of sub-all.
 */
package tr.com.jalratro.coinpush.view.ui.latest_alerts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.adapters.AlertAdapter;
import tr.com.jalratro.coinpush.listener.AlertOnClickListener;
import tr.com.jalratro.coinpush.listener.CurrentFragmentInterface;
import tr.com.jalratro.coinpush.model.AlertItem;
import tr.com.jalratro.coinpush.model.SymbolItem;
import tr.com.jalratro.coinpush.util.Constants;
import tr.com.jalratro.coinpush.util.SmoothScroll;
import tr.com.jalratro.coinpush.view.SignalTypesActivity;
import tr.com.jalratro.coinpush.view.Tabs;
import tr.com.jalratro.coinpush.view.WebViewActivity;
import tr.com.jalratro.coinpush.viewmodel.TabsViewModel;

/**
 * Implements CurrentFragmentInterface through scrollToTop at the end of the class.
 */
public class LatestAlertsFragment extends Fragment implements CurrentFragmentInterface {

    private static final String TAG ="xxxxxx"+ LatestAlertsFragment.class.getSimpleName();
    private ConstraintLayout empty;
    private ConstraintLayout new_alert_cl;
    private Unregistrar keyboardListener;
    private ConstraintLayout cl_subAll;
    /**
     * Symbol list mirrored from the view model's items stream; only subAll reads it, to set each
     * item's sub flag.
     */
    private ArrayList<SymbolItem> allData;
    private ConstraintLayout not_premium;
    private RecyclerView rv;
    private Context mContext;
    private FragmentActivity mActivity;
    /**
     * data is the list object handed to the adapter's constructor, so it must be changed in place
     * rather than reassigned; allAlerts holds the latest full alerts emission and is the source
     * for the search filter.
     */
    private ArrayList<AlertItem> data,allAlerts;
    private EditText search_edt;
    private ImageView search_img;
    private TextView txt_gmt;
    private AdRequest bannerRequest;
    private AlertAdapter adapter;
    private ImageView subAll;
    private ImageView imgGetInfo;
    private SharedPreferences.Editor editor;
    private TabsViewModel viewModel;
    private AdView mAdView;
    private ConstraintLayout banner;
    /**
     * Size of data captured at each alerts emission; it is only acted on when it is 0, so the
     * removed-range notification that uses it covers no rows.
     */
    int previousContentSize;
    /**
     * Last text typed in the search box; an empty value means no filtering.
     */
    private String filterText="";
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_latest_alerts, container, false);

        rv = root.findViewById(R.id.alertsRV);
        not_premium = root.findViewById(R.id.not_premium);
        txt_gmt = root.findViewById(R.id.txt_gmt);
        search_edt = root.findViewById(R.id.search_edt);
        subAll = root.findViewById(R.id.subAll);
        imgGetInfo = root.findViewById(R.id.imgGetInfo);
        cl_subAll = root.findViewById(R.id.cl_subAll);
        new_alert_cl = root.findViewById(R.id.new_alert_cl);
        ConstraintLayout new_alert_close = root.findViewById(R.id.new_alert_close);
        empty = root.findViewById(R.id.empty_layout);
        Button gotoall = root.findViewById(R.id.gotoall);
        banner = root.findViewById(R.id.banner_cl);
        ConstraintLayout cl_signal_types = root.findViewById(R.id.cl_signal_types);
        search_img = root.findViewById(R.id.search_img);
        TextView latestAlertsTxt = root.findViewById(R.id.latestAlertsTxt);

        latestAlertsTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getInfo();
            }
        });
        cl_signal_types.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSignalTypes();
            }
        });

        // Read again on view creation; both stay null when the fragment has no host, which is why
        // editor and analytics are only created inside the null check.
        mActivity = getActivity();
        mContext = getContext();
        if (mContext!=null){
            editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            analytics = FirebaseAnalytics.getInstance(mContext);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Signals");
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Signals");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
        // These helpers touch views bound above, so they must run after the findViewById calls.
        checkIsSubAll();
        setLocaleGmt();
        edtOnTextChanged();

        keyboardvisibilityevent();

        setUpBtn(gotoall);

       // Tapping the "new alert" bar scrolls to the item that the new-alert observer inserted at
       // index 0.
       new_alert_cl.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               new_alert_cl.setVisibility(View.GONE);
               rv.smoothScrollToPosition(0);
           }
       });
       new_alert_close.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               new_alert_cl.setVisibility(View.GONE);
           }
       });

        // The request is built once and reused by every load in showBannerIfNeeded; the listener
        // shows banner_cl only after an ad has actually loaded and hides it when loading fails.
        mAdView = root.findViewById(R.id.adView);
        bannerRequest = new AdRequest.Builder().build();
        if (mAdView != null) {
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (banner != null) banner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    if (banner != null) banner.setVisibility(View.GONE);
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                    Log.d(TAG, "onAdClicked");
                }

                @Override
                public void onAdClosed() {
                    Log.d(TAG, "onAdClosed");
                }
            });
        }
        return root;
    }

    /**
     * Launches SignalTypesActivity through the host activity.
     */
    private void goSignalTypes() {
        Intent intent = new Intent(mContext,SignalTypesActivity.class);
        mActivity.startActivity(intent);
    }

    /**
     * Down turns the button black with black text, and up turns it white with white text; both
     * drawables are loaded once here. If there is no context, the button gets neither listener.
     */
    private void setUpBtn(Button button) {
        if (mContext==null)return;
        Drawable white  = ContextCompat.getDrawable(mContext,R.drawable.white_bordered_rect);
        Drawable black  = ContextCompat.getDrawable(mContext,R.drawable.black_bordered_btn_bg);

        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() ==MotionEvent.ACTION_UP) {
                    button.setBackground(white);
                    button.setTextColor(Color.WHITE);
                } else if (motionEvent.getAction() ==MotionEvent.ACTION_DOWN) {
                    button.setBackground(black);
                    button.setTextColor(Color.BLACK);
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires; returning true would swallow the tap.
                return false;
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Hands off to the host's openAll only when the host is Tabs; otherwise the tap
               // does nothing.
               if (mActivity instanceof Tabs){
                   ((Tabs)mActivity).openAll();
               }

            }
        });
    }

    /**
     * The GMT Calendar only supplies the current instant; SimpleDateFormat formats in its own
     * default zone, so pattern "z" puts the device zone's short name in txt_gmt, for example "CET"
     * or "GMT+03:00".
     */
    private void setLocaleGmt() {
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
                Locale.getDefault());
        Date currentLocalTime = c.getTime();

        DateFormat date = new SimpleDateFormat("z", Locale.getDefault());

        String localTime = date.format(currentLocalTime);
        txt_gmt.setText(localTime);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For any user type other than 1, not_premium becomes INVISIBLE, keeping its layout space,
        // and the search icon and box are shown.
        if (Constants.getUserType()!=1){
            not_premium.setVisibility(View.INVISIBLE);
            search_img.setVisibility(View.VISIBLE);
            search_edt.setVisibility(View.VISIBLE);
        }

        // The lists are created before the adapter, which keeps a reference to data, and before
        // getAlertData registers observers that write into them.
        allData = new ArrayList<>();
        data = new ArrayList<>();
        allAlerts = new ArrayList<>();

        adapter = new AlertAdapter(data, mContext, mActivity, new AlertOnClickListener() {
            @Override
            public void onSnapshotClick(String s) {
                // Normalises the symbol before storing it, for example "BTC-USDT" becomes
                // "btcusdt". apply() writes in the background, so the value is already in memory
                // when openAll runs.
                s = s.replace("-","").toLowerCase(Locale.ROOT);
                editor.putString("openedChartIndex",s);
                editor.apply();
                ((Tabs)mActivity).openAll();
            }
        });


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);

        rv.setAdapter(adapter);
        ((SimpleItemAnimator) Objects.requireNonNull(rv.getItemAnimator())).setSupportsChangeAnimations(false);
        rv.setLayoutManager(mLayoutManager);
        rv.setNestedScrollingEnabled(false);

        // Runs after the adapter is attached, because LiveData delivers any value it already holds
        // as soon as an observer registers, and the observers notify the adapter.
        getAlertData();

        cl_subAll.setHapticFeedbackEnabled(true);
        cl_subAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored sub-all state; subAll decides whether the flip is allowed.
                subAll(!Constants.isSubAll());
            }
        });
        imgGetInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getInfo();
            }
        });
    }

    /**
     * Logs an "info" event when analytics exists, then opens WebViewActivity with the page address
     * in the "url" extra. Does nothing without a context.
     */
    private void getInfo() {
        if (mContext==null)return;
        if (analytics!=null){
            Bundle bundle = new Bundle();
            bundle.putInt("signals_info_clicked", 1);
            analytics.logEvent("info", bundle);
        }
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("url","http://api.example/content/info/signals-info.html");
        startActivity(intent);
    }

    /**
     * Keeps the checkbox icon in step with Constants.isSubAll; it runs at view creation and after
     * each accepted toggle.
     */
    private void checkIsSubAll() {
        if (Constants.isSubAll()) {
            subAll.setImageResource(R.drawable.checked);
        } else {
            subAll.setImageResource(R.drawable.unchecked);
        }
    }

    /**
     * Checks run in order, and each one can stop the change: the host must be Tabs; without
     * notification permission the host asks for it and nothing changes; user type 1 logs the
     * attempt and shows the paywall. Only after these does it store the flag, refresh the icon,
     * inform the host, mark every symbol in allData and rebind all alert rows.
     */
    private void subAll(boolean subAll) {
        if (!(mActivity instanceof Tabs))return;
        if (!((Tabs)mActivity).isNotificationPermissionGranted()){
            ((Tabs)mActivity).checkNotificationPermission();
            return;
        }
        if (Constants.getUserType() == 1) {
            Bundle bundle = new Bundle();
            bundle.putInt("toPaywall", 1);
            analytics.logEvent("tried_to_sub_all_symbols", bundle);
            ((Tabs) mActivity).showGoPaywall();
            return;
        }

        Constants.setIsSubAll(subAll);
        checkIsSubAll();
        ((Tabs)mActivity).onSubAllClicked();
        for (SymbolItem symbolItem:allData){
            symbolItem.setSub(subAll);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * For user type 1, not_premium is shown while the keyboard is closed and made invisible while
     * it is open. If registration throws, the exception is swallowed and keyboardListener stays
     * null, which onDestroyView checks for.
     */
    private void keyboardvisibilityevent() {
        try {
            keyboardListener = KeyboardVisibilityEvent.registerEventListener(
                    mActivity,
                    new KeyboardVisibilityEventListener() {
                        @Override
                        public void onVisibilityChanged(boolean isOpen) {
                            if (Constants.getUserType() == 1) {
                                if (!isOpen) not_premium.setVisibility(View.VISIBLE);
                                else not_premium.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
        }catch (Exception e){}
    }

    /**
     * Does nothing without a host activity or view model, and casts the host to Tabs. The
     * observers use the view lifecycle owner, so they are removed in onDestroyView and added again
     * when the view is recreated.
     */
    private void getAlertData() {
        if (mActivity!=null) {
            viewModel = ((Tabs) mActivity).getViewModel();
             if (viewModel!=null){
                viewModel.getAlerts().observe(getViewLifecycleOwner(), new Observer() {
                    @Override
                    public void onChanged(Object o) {
                        ArrayList<AlertItem> alerts = (ArrayList<AlertItem>) o;
                        // The assignment stores the current size and the branch runs only when it
                        // is 0. Trace: a first emission of 5 alerts fills data, notifies removal
                        // of 0 rows and inserts 5; a later emission of 6 leaves data at 5 and only
                        // refreshes allAlerts. An empty first emission leaves data empty, so the
                        // next emission fills it.
                        if ((previousContentSize = data.size()) == 0) {
                            data.clear();
                            data.addAll(alerts);
                            adapter.notifyItemRangeRemoved(0, previousContentSize);
                            adapter.notifyItemRangeInserted(0, adapter.getItemCount());
                        }

                        allAlerts.clear();
                        allAlerts.addAll(alerts);

                        // Driven by the latest emission itself, not by data, so it follows the
                        // view model even after data stops being refilled.
                        empty.setVisibility(alerts.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
                viewModel.getNewAlert().observe(getViewLifecycleOwner(), new Observer() {
                    @Override
                    public void onChanged(Object o) {
                        AlertItem item =(AlertItem) o;
                        // If the id matches the top row, that row is replaced in place. Any other
                        // id is inserted at the top and the bar is shown; the adapter is told of
                        // either change. Resetting the value to null marks it consumed, and the
                        // null check makes the reset emission a no-op. It also ignores alerts that
                        // arrive before the first list has loaded.
                        if(item != null && !data.isEmpty()) {
                            if (data.get(0).getAlertId()==item.getAlertId()) {
                                data.set(0,item);
                                adapter.notifyItemChanged(0);
                            }else {
                                new_alert_cl.setVisibility(View.VISIBLE);
                                data.add(0,item);
                                adapter.notifyDataSetChanged();
                            }
                            viewModel.setNewAlert(null);
                        }
                    }
                });

                viewModel.getItems().observe(getViewLifecycleOwner(), new Observer() {
                    @Override
                    public void onChanged(Object o) {
                        // A null emission is ignored, and the previous symbols are kept.
                        ArrayList<SymbolItem> symbols = (ArrayList<SymbolItem>) o;
                        if (symbols!=null){
                            allData.clear();
                            allData.addAll(symbols);
                        }
                    }
                });


                // Registered last, after the observers; user type 1 sees not_premium from the
                // start.
                if (Constants.getUserType() == 1) not_premium.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each text change re-filters from allAlerts, so deleting characters widens the results again.
     */
    private void edtOnTextChanged() {
        search_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterText = s.toString();
                filterData(allAlerts);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Matching is a case-insensitive substring test on the title in the ROOT locale; for example,
     * filter "btc" keeps a title "BTC/USDT Buy". A null or empty filter sends the full allAlerts
     * list to the adapter.
     */
    private void filterData(ArrayList<AlertItem> currentList) {
        if (filterText!=null && !filterText.isEmpty()){
            ArrayList<AlertItem> temp = new ArrayList<>();
            for ( AlertItem alert : currentList) {
                    if(alert.getTitle().toLowerCase(Locale.ROOT).contains((filterText.toLowerCase(Locale.ROOT))))
                        temp.add(alert);
            }
            adapter.updateData(temp);

        }else adapter.updateData(allAlerts);
    }


    /**
     * A new banner load is started on every resume, and only then is the AdView resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        showBannerIfNeeded();
        if (mAdView!=null) mAdView.resume();
    }

    /**
     * The ad is paused before the fragment's own pause completes.
     */
    @Override
    public void onPause() {
        if (mAdView!=null) mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The ad view is destroyed and its references are cleared with the view. A late ad
        // callback then finds banner null and skips the visibility change. The keyboard
        // listener goes with the view too.
        if (keyboardListener != null) keyboardListener.unregister();
        if (mAdView!=null)mAdView.destroy();
        mAdView=null;
        banner=null;
        super.onDestroyView();
    }

    /**
     * For user type 1 the banner container is shown before the load finishes, and onAdFailedToLoad
     * hides it again if no ad arrives; other users always have it hidden. Null checks cover calls
     * after onDestroyView cleared the references.
     */
    private void showBannerIfNeeded() {
        if (Constants.getUserType() == 1 ) {
            if (banner!=null) banner.setVisibility(View.VISIBLE);
            if (mAdView != null && bannerRequest!=null) {
                mAdView.loadAd(bannerRequest);
            }
        } else {
            if (banner!=null) banner.setVisibility(View.GONE);
        }
    }

    @Override
    public void scrollToTop() {
        // requireContext throws when the fragment is not attached, so this must only be called
        // while it is.
        new SmoothScroll().scrollToTop(requireContext(),rv);
    }

}
