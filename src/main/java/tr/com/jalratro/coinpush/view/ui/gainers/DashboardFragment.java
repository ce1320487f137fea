/*
 * Shows the gainers list of trading symbols and lets the user subscribe to or unsubscribe from
 * each symbol, subscribe to all at once, open charts and info pages, and, for one user type, see a
 * banner ad. The host activity, cast to Tabs, supplies a TabsViewModel whose live data drive the
 * list: the gainers feed fills rows once, the price and change feeds redraw single rows, the items
 * feed recomputes the subscription count, and a socket feed toggles a technical-difficulty view.
 * Subscription counts are kept both in the local subCount field and in the static Constants store,
 * and each toggle updates both before calling the activity. onCreateView binds the views and
 * onViewCreated then builds the adapter and observers on top of those fields.
 */
package tr.com.jalratro.coinpush.view.ui.gainers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.adapters.SymbolsAdapter;
import tr.com.jalratro.coinpush.listener.CurrentFragmentInterface;
import tr.com.jalratro.coinpush.listener.SymbolOnClickListener;
import tr.com.jalratro.coinpush.model.SymbolItem;
import tr.com.jalratro.coinpush.util.Constants;
import tr.com.jalratro.coinpush.util.SmoothScroll;
import tr.com.jalratro.coinpush.util.SubCountUtil;
import tr.com.jalratro.coinpush.view.Tabs;
import tr.com.jalratro.coinpush.view.WebViewActivity;
import tr.com.jalratro.coinpush.viewmodel.TabsViewModel;

/**
 * Implements CurrentFragmentInterface, from which scrollToTop at the end is the overridden method.
 */
public class DashboardFragment extends Fragment implements CurrentFragmentInterface {

    private static final String TAG = "xxxxxxDashboardFragment";

    private Context mContext;
    private FragmentActivity mActivity;
    private RecyclerView rv;
    private SymbolsAdapter adapter;
    private TextView active_sub_count, symbolCount;
    /**
     * data backs the adapter and is filled from the gainers feed; allData mirrors the full items
     * feed and is used for counting subscriptions and for subscribe-all.
     */
    private ArrayList<SymbolItem> data, allData;
    private ImageView subAll, imgGetInfo, tech_diff_img;
    private Button goToAll;
    private ConstraintLayout empty, banner, cl_subAll;
    private FirebaseAnalytics fa;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    /**
     * Local count of active subscriptions kept beside the Constants count; recomputed from allData
     * whenever the items feed emits.
     */
    private int subCount;
    private View tech_diff;
    private AdView mAdView;
    /**
     * Built once in onCreateView and reused for each load in showBannerIfNeeded.
     */
    private AdRequest bannerRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity and getContext return null when the fragment is not attached, so later uses
        // either check these fields or cast them directly.
        mActivity = getActivity();
        mContext = getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);
        rv = root.findViewById(R.id.gainersRV);
        active_sub_count = root.findViewById(R.id.active_sub_count);
        symbolCount = root.findViewById(R.id.symbolCount);
        subAll = root.findViewById(R.id.subAll);
        imgGetInfo = root.findViewById(R.id.imgGetInfo);
        cl_subAll = root.findViewById(R.id.cl_subAll);
        TextView todaysGainersTxt = root.findViewById(R.id.todays_gainers_txt);
        tech_diff = root.findViewById(R.id.tech_diff_layout);
        todaysGainersTxt.setOnClickListener(v->getInfo());
        empty = root.findViewById(R.id.empty_layout);
        goToAll = root.findViewById(R.id.gotoall);
        banner = root.findViewById(R.id.banner_cl);
        ConstraintLayout signalTypesLayout = root.findViewById(R.id.cl_signal_types);
        tech_diff_img = root.findViewById(R.id.tech_diff_img);

        // Read again at view creation; both can still be null, which the guards further down
        // check.
        mContext = getContext();
        mActivity = getActivity();

        TabLayout tabLayout = root.findViewById(R.id.tabLayout);

// Check if we should open Losers tab
        Bundle args = getArguments();
        // The selection is posted so it runs after this method has registered the tab listener
        // below, letting the selection reach onTabSelected and navigate to the losers screen.
        if (args != null && args.getBoolean("openLosersTab", false)) {
            tabLayout.post(() -> {
                TabLayout.Tab tab = tabLayout.getTabAt(1); // Losers tab
                if (tab != null) tab.select(); // This will trigger onTabSelected
            });
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only position 1 navigates; selecting position 0, this screen, does nothing.
                if (tab.getPosition() == 1){
                    NavHostFragment.findNavController(DashboardFragment.this)
                            .navigate(R.id.action_navigation_gainers_to_navigation_losers );
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // fa, editor and preferences are assigned only here, so the later handlers that log events
        // or write preferences depend on this branch having run.
        if (mContext != null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            editor = preferences.edit();

            fa = FirebaseAnalytics.getInstance(mContext);
            signalTypesLayout.setOnClickListener(v->goSignalTypes());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Gainers");
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Gainers");
            fa.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
        mAdView = root.findViewById(R.id.adView);
        bannerRequest = new AdRequest.Builder().build();
        if (mAdView != null) {
            // The banner container is shown when an ad loads and hidden when loading fails, so the
            // container is not left visible without an ad in it.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (banner != null) banner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    // Handle the failure by logging, altering the UI, etc.
                    if (banner != null) banner.setVisibility(View.GONE);
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                @Override
                public void onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                    Log.d(TAG, "onAdClicked");
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    Log.d(TAG, "onAdClosed");
                }
            });
        }

        return root;
    }

    /**
     * Casts without a type check, so the host activity must be Tabs.
     */
    private void goSignalTypes() {
        ((Tabs)mActivity).goSelectSignalTypes();
    }

    /**
     * Returns early when detached; otherwise logs a get_all event and asks Tabs to open the
     * paywall.
     */
    private void goPaywall(){
        if (!isAdded() || getActivity() == null) return;
        Bundle paywallViewBundle = new Bundle();
        paywallViewBundle.putInt("get_all", 1);
        fa.logEvent("get_all", paywallViewBundle);
        ((Tabs)mActivity).goPaywall();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        data = new ArrayList<>();
        // Seeds the count from the stored value before any feed emits; checkIsSubAll may then
        // replace the shown number with 50 or 0 until the items feed recomputes it.
        subCount = Constants.getSubCount();
        checkIsSubAll();

        setUpBtn(goToAll);

        allData = new ArrayList<>();

        // The adapter holds the same data list object, so adding to data and notifying is enough
        // to update rows; the do-not-disturb flag is read once, at construction.
        adapter = new SymbolsAdapter(data, mContext, Constants.isDontDisturbModeOn(), new SymbolOnClickListener() {
            @Override
            public void onClick(String symbol, boolean isSub, int position) {

                // Every toggle first needs notification permission; without it the activity asks
                // for it and the tap changes nothing else.
                if (!((Tabs)mActivity).isNotificationPermissionGranted()){
                    ((Tabs)mActivity).checkNotificationPermission();
                    return;
                }

                // eğer abone ise aboneliği kaldır
                if (data.get(position).isSub()) {
                    // Unsubscribe path: both counters go down, the activity drops the pair, and
                    // the label and the single row are redrawn.
                    subCount--;
                    Constants.setSubCount(Constants.getSubCount() - 1);
                    ((Tabs) mActivity).unsubFromPair(data.get(position).getPairSymbol());

                    SubCountUtil.changeSubCountOnUI(active_sub_count, subCount);

                    data.get(position).setSub(false);
                    adapter.notifyItemChanged(position);
                }

                else {
                    // The limit applies only to user type 1: with a limit of 5 and 5 stored
                    // subscriptions, the tap logs tried_to_sub_over_5_symbols and shows the
                    // paywall prompt without subscribing.
                    if (Constants.getUserType() == 1 &&
                            Constants.getSubCount() >= Constants.getSubSymbolsCount()){

                        Bundle subbundle = new Bundle();
                        String key = "tried_to_sub_over_" + Constants.getSubSymbolsCount() + "_symbols";
                        subbundle.putInt("toPaywall", 1);
                        fa.logEvent(key, subbundle);

                        ((Tabs) mActivity).showGoPaywall();

                        return;
                    }
                    // Subscribe path mirrors the unsubscribe path, raising both counters before
                    // the activity subscribes to the pair.
                    subCount++;
                    Constants.setSubCount(Constants.getSubCount() + 1);
                    ((Tabs) mActivity).subToPair(data.get(position).getPairSymbol());

                    SubCountUtil.changeSubCountOnUI(active_sub_count, subCount);

                    data.get(position).setSub(true);
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onAlertIconClick() {
                ((Tabs)mActivity).goSignalsPage();
            }

            @Override
            public void onRowClick(String symbol, int position) {
                // Stores the symbol with dashes removed and lowercased, so BTC-USDT becomes
                // btcusdt, under openedChartIndex before openAll runs; apply writes
                // asynchronously.
                editor.putString("openedChartIndex", symbol.replace("-", "").toLowerCase(Locale.ROOT));
                editor.apply();

                ((Tabs)mActivity).openAll();
            }
        });
        LinearLayoutManager llm = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);

        rv.setAdapter(adapter);
        //to disable item anim
        ((SimpleItemAnimator) Objects.requireNonNull(rv.getItemAnimator())).setSupportsChangeAnimations(false);
        rv.setLayoutManager(llm);

        if (mActivity != null) {
            TabsViewModel viewModel = ((Tabs)mActivity).getViewModel();
            if (viewModel != null) {

                viewModel.getGainers().observe(getViewLifecycleOwner(), list -> {

                    // Rows are added only while data is empty, so later emissions do not replace
                    // them: a first list of 20 inserts 20 rows and shows 20 symbols, and a later
                    // list of 25 leaves those 20 rows.
                    if (data.isEmpty()){

                        data.addAll(list);
                        adapter.notifyItemRangeInserted(0,data.size());

                        symbolCount.setText(String.format(Locale.getDefault(), "%d symbols", data.size()));
                    }

                    // The empty view follows the latest list, so it can show while data still
                    // holds rows from an earlier emission.
                    if (!list.isEmpty()) {
                        if (empty.getVisibility() == View.VISIBLE) {
                            empty.setVisibility(View.GONE);
                        }
                    } else empty.setVisibility(View.VISIBLE);

                });


                // Matches rows by trading pair id; when the price differs, the old price is saved
                // before the new one so the row holds both, and the row is redrawn even when the
                // price is unchanged.
                viewModel.getPriceChanged().observe(getViewLifecycleOwner(), newItem -> {
                    for (SymbolItem item : data) {
                        if (item == null)
                            continue;

                        if (item.getTradingPairId() == newItem.getTradingPairId()){
                            if (item.getPrice() != newItem.getPrice()){
                                item.setOldPrice(item.getPrice());
                                item.setPrice(newItem.getPrice());
                            }
                            adapter.notifyItemChanged(data.indexOf(item));
                        }
                    }
                });

                // Rebuilds allData from each emission; a null list leaves allData empty and keeps
                // the previous count.
                viewModel.getItems().observe(getViewLifecycleOwner(), list -> {
                    allData.clear();

                    if (list != null) {
                        allData.addAll(list);

                        subCount = SubCountUtil.showSubCount(allData);

                        // With do-not-disturb on, the label shows 0 while the stored count is
                        // still set to the real number below.
                        if (!Constants.isDontDisturbModeOn())
                            SubCountUtil.changeSubCountOnUI(active_sub_count, subCount);
                        else
                            SubCountUtil.changeSubCountOnUI(active_sub_count, 0);

                        Constants.setSubCount(subCount);

                    }
                });

                // The technical-difficulty view appears only when the socket is gone and Tabs does
                // not report being offline; the empty view is made invisible so the two do not
                // overlap.
                viewModel.getIfSocketGone().observe(getViewLifecycleOwner(), show -> {
                    if (show && !((Tabs) mActivity).getIfOffline()){
                        tech_diff.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.INVISIBLE);
                    }
                    else
                        tech_diff.setVisibility(View.GONE);
                });

                // Redraws each row whose trading pair id matches, without changing its data.
                viewModel.getChanged().observe(getViewLifecycleOwner(), tradingPairId -> {
                    for (SymbolItem item : data) {
                        if (item.getTradingPairId() == tradingPairId) {
                            adapter.notifyItemChanged(data.indexOf(item));
                        }
                    }
                });
            }
        }

        cl_subAll.setHapticFeedbackEnabled(true);
        cl_subAll.setOnClickListener(v -> {
            // Passes the opposite of the stored subscribe-all flag, so each tap toggles it.
            subAll(!Constants.isSubAll());
        });

        imgGetInfo.setOnClickListener(v->getInfo());

        // Glide loads the loader drawable into the technical-difficulty image; skipped when there
        // is no context.
        if (mContext != null)
            Glide.with(mContext)
                    .load(R.drawable.loader)
                    .into(tech_diff_img);
    }

    /**
     * Press turns the button black with black text and release turns it back white with white
     * text; returning false leaves the event unconsumed so the click listener still fires.
     */
    private void setUpBtn(Button btn){

        if (mContext == null) return;

        Drawable whiteDrawable = ContextCompat.getDrawable(mContext, R.drawable.white_bordered_rect);
        Drawable blackDrawable = ContextCompat.getDrawable(mContext, R.drawable.black_bordered_btn_bg);

        btn.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP){
                btn.setBackground(whiteDrawable);
                btn.setTextColor(Color.WHITE);
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN){
                btn.setBackground(blackDrawable);
                btn.setTextColor(Color.BLACK);
            }
            return false;
        });

        btn.setOnClickListener(v->{
            if (mActivity instanceof Tabs)
                ((Tabs) mActivity).openAll();
        });

    }

    /**
     * Logs an info event, then opens WebViewActivity with a fixed page address passed as the url
     * extra.
     */
    private void getInfo(){
        Bundle gainerInfobundle = new Bundle();
        gainerInfobundle.putInt("gainers_info_clicked", 1);
        fa.logEvent("info", gainerInfobundle);

        Intent openGainersInfo = new Intent(mContext, WebViewActivity.class);
        openGainersInfo.putExtra("url", "http://api.example/content/info/gainers-info.html");
        startActivity(openGainersInfo);
    }

    /**
     * Subscribe-all on shows the checked icon and passes a fixed 50 to the label; off shows the
     * unchecked icon and 0.
     */
    private void checkIsSubAll(){

        if (Constants.isSubAll()) {
            subAll.setImageResource(R.drawable.checked);
            SubCountUtil.changeSubCountOnUI(active_sub_count, 50);
        }
        else {
            subAll.setImageResource(R.drawable.unchecked);
            SubCountUtil.changeSubCountOnUI(active_sub_count, 0);
        }
    }

    /**
     * Requires a Tabs host, notification permission and a user type other than 1; type 1 logs the
     * attempt and gets the paywall prompt instead.
     */
    private void subAll(boolean isSub){

        if (!(mActivity instanceof Tabs)) return;

        if (!((Tabs)mActivity).isNotificationPermissionGranted()){
            ((Tabs)mActivity).checkNotificationPermission();
            return;
        }

        if (Constants.getUserType() == 1){
            Bundle subbundle = new Bundle();
            subbundle.putInt("toPaywall", 1);
            fa.logEvent("tried_to_sub_all_symbols", subbundle);
            ((Tabs) mActivity).showGoPaywall();
            return;
        }

        // The flag is stored first so checkIsSubAll reads the new value when refreshing the icon
        // and label.
        Constants.setIsSubAll(isSub);
        checkIsSubAll();
        ((Tabs)mActivity).onSubAllClicked();

        // Marks every allData item and then redraws the whole list.
        for (SymbolItem item : allData)
            item.setSub(isSub);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Checked on every resume so a change of user type takes effect when the screen returns.
        showBannerIfNeeded();
        if (mActivity instanceof Tabs) {
            ((Tabs)mActivity).maybeShowInterstitialForScreen("dashboard", 4);
        }
        if (mAdView != null) mAdView.resume();
    }

    @Override
    public void onPause() {
        if (mAdView != null) mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Destroys the ad with the view and drops the references; with banner null, the listener's
        // null checks skip callbacks that arrive afterwards.
        if (mAdView != null) mAdView.destroy();
        mAdView = null;
        banner = null;
        super.onDestroyView();
    }

    /**
     * User type 1 gets the banner container and a new ad load; every other type has it hidden.
     */
    private void showBannerIfNeeded(){
        if (Constants.getUserType() == 1){
            if (banner != null) banner.setVisibility(View.VISIBLE);

            if (mAdView != null && bannerRequest != null)
                mAdView.loadAd(bannerRequest);
        }
        else {
            if (banner != null) banner.setVisibility(View.GONE);
        }
    }

    @Override
    public void scrollToTop() {
        // requireContext throws when the fragment is not attached.
        new SmoothScroll().scrollToTop(requireContext(), rv);
    }
}
