/*
 * Shows the list of losing trading symbols and lets the user switch notification subscriptions on
 * and off, one symbol at a time or for all symbols at once. onCreateView finds the views, sets up
 * tab navigation, logs a screen-view event and attaches the banner ad listener. onViewCreated
 * builds the adapter over the local data list and registers LiveData observers on the host
 * activity's view model through getViewModelData. A subscription change updates the subCount
 * field, the count kept in Constants and the item's sub flag together, then asks the activity to
 * subscribe or unsubscribe the pair. The host is cast to Tabs for permissions, paywall and
 * navigation, and the banner's visibility follows the user type on each resume and the ad load
 * callbacks.
 */
package tr.com.jalratro.coinpush.view.ui.losers;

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

public class NotificationsFragment extends Fragment implements CurrentFragmentInterface {

    /**
     * Used only by the ad click and ad close log lines.
     */
    private static final String TAG = "xxxxxxNotificationsFragment";
    /**
     * data backs the adapter and is filled from the losers feed, while allData holds the full item
     * list from getItems and is used for counting and for the all-symbols toggle.
     */
    private ArrayList<SymbolItem> data, allData;
    private TextView active_sub_count, symbolCount;
    private ImageView subAll, imgGetInfo, tech_diff_img;
    private ConstraintLayout cl_subAll, empty, banner;
    private Context mContext;
    private FragmentActivity mActivity;
    private View tech_diff;
    private RecyclerView rv;
    private Button goToAll;
    private SymbolsAdapter adapter;
    /**
     * Local mirror of the subscription count; taps change it by one, and each getItems emission
     * recomputes it from allData.
     */
    private int subCount;
    private TabsViewModel viewModel;
    private SharedPreferences.Editor editor;
    private FirebaseAnalytics fa;
    private AdView mAdView;

    /**
     * Built once per view and reused by every load in showBannerIfNeeded.
     */
    private AdRequest bannerRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured again in onCreateView, so the view code uses the values read there.
        mActivity = getActivity();
        mContext = getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notifications, container, false);

        rv = root.findViewById(R.id.losersRV);
        active_sub_count = root.findViewById(R.id.active_sub_count);
        symbolCount = root.findViewById(R.id.symbolCount);
        subAll = root.findViewById(R.id.subAll);
        imgGetInfo = root.findViewById(R.id.imgGetInfo);
        cl_subAll = root.findViewById(R.id.cl_subAll);
        tech_diff = root.findViewById(R.id.tech_diff_layout);
        empty = root.findViewById(R.id.empty_layout);
        goToAll = root.findViewById(R.id.gotoall);
        banner = root.findViewById(R.id.banner_cl);
        ConstraintLayout cl_signal_types = root.findViewById(R.id.cl_signal_types);
        tech_diff_img = root.findViewById(R.id.tech_diff_img);
        TextView txtTitle = root.findViewById(R.id.todays_losers_txt);
        // Tapping the title opens the same info page as the info icon.
        txtTitle.setOnClickListener(view -> getInfo());

        mActivity = getActivity();
        mContext = getContext();

        TabLayout tabLayout = root.findViewById(R.id.tabLayout);
        // Tab 1 is selected before the listener is attached, so this selection does not trigger
        // navigation; only picking tab 0 later moves to the gainers destination.
        TabLayout.Tab tabAt = tabLayout.getTabAt(1);
        if (tabAt != null) {
            tabAt.select();
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    NavHostFragment.findNavController(NotificationsFragment.this)
                            .navigate(R.id.action_navigation_losers_to_navigation_gainers);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Without a context, editor and fa stay null; getInfo checks fa for null, while the other
        // callers use both directly.
        if (mContext != null) {
            editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            fa = FirebaseAnalytics.getInstance(mContext);

            //fa screen_view event
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Losers");
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Losers");
            fa.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        }
        cl_signal_types.setOnClickListener(view -> goSignalTypes());

        mAdView = root.findViewById(R.id.adView);

        bannerRequest = new AdRequest.Builder().build();

        // The listener only shows or hides the banner container; the ad itself is loaded from
        // showBannerIfNeeded on resume.
        if (mAdView != null) {
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (banner != null) banner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    // Code to be executed when an ad request fails.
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
     * Casting to Tabs throws ClassCastException if the fragment is hosted by any other activity.
     */
    private void goSignalTypes() {
        ((Tabs) mActivity).goSelectSignalTypes();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before the observers are registered so the getItems observer always has a list
        // to fill.
        allData = new ArrayList<>();

        // Seeded from Constants until the first getItems emission recomputes it.
        subCount = Constants.getSubCount();

        // Shows a provisional counter value that the getItems observer overwrites when items
        // arrive.
        checkIsSubAll();
        setUpBtn(goToAll);

        data = new ArrayList<>();
        // The adapter shares the data list object, so later addAll calls on data only need a
        // notify to appear; the do-not-disturb flag is read once, here.
        adapter = new SymbolsAdapter(data, mContext, Constants.isDontDisturbModeOn(),
                symbolOnClickListener);
        LinearLayoutManager llm = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL,
                false);
        rv.setAdapter(adapter);
        ((SimpleItemAnimator) Objects.requireNonNull(rv.getItemAnimator()))
                .setSupportsChangeAnimations(false);
        rv.setLayoutManager(llm);

        // The view model comes from the activity, so this fragment observes the same LiveData as
        // its host.
        if (mActivity != null) {
            viewModel = ((Tabs) mActivity).getViewModel();
            getViewModelData();
        }

        cl_subAll.setHapticFeedbackEnabled(true);
        // Each click requests the opposite of the stored all-symbols flag.
        cl_subAll.setOnClickListener(v -> subAll(!Constants.isSubAll()));
        imgGetInfo.setOnClickListener(v -> getInfo());

        if (mContext != null) {
            Glide.with(mContext).load(R.drawable.loader).into(tech_diff_img);
        }
    }

    /**
     * Rows are found by the position argument, so data must still match the adapter's order when a
     * click arrives.
     */
    private final SymbolOnClickListener symbolOnClickListener = new SymbolOnClickListener() {
        @Override
        public void onClick(String tradingPair, boolean isSub, int position) {
            // Nothing changes until notification permission is granted; the tap only starts the
            // permission request.
            if (!((Tabs) mActivity).isNotificationPermissionGranted()) {
                ((Tabs) mActivity).checkNotificationPermission();
                return;
            }
            // The branch follows the item's own flag, not the isSub argument.
            if (data.get(position).isSub()) {
                subCount--;
                // Constants is changed relative to its own value rather than copied from subCount,
                // so each counter moves by one from wherever it stood.
                Constants.setSubCount(Constants.getSubCount() - 1);
                ((Tabs) mActivity).unsubFromPair(data.get(position).getPairSymbol());
                SubCountUtil.changeSubCountOnUI(active_sub_count, subCount);
                data.get(position).setSub(false);
                adapter.notifyItemChanged(position);
            } else {
                // For user type 1, with a limit of 3 and 3 active subscriptions, the tap logs
                // "tried_to_sub_over_3_symbols" and shows the paywall instead of subscribing.
                if (Constants.getUserType() == 1 &&
                        Constants.getSubCount() >= Constants.getSubSymbolsCount()) {
                    Bundle bundle = new Bundle();
                    String name = "tried_to_sub_over_" + Constants.getSubSymbolsCount() + "_symbols";
                    bundle.putInt("toPaywall", 1);
                    fa.logEvent(name, bundle);

                    ((Tabs) mActivity).showGoPaywall();
                } else {
                    subCount++;
                    Constants.setSubCount(Constants.getSubCount() + 1);
                    ((Tabs) mActivity).subToPair(data.get(position).getPairSymbol());
                    SubCountUtil.changeSubCountOnUI(active_sub_count, subCount);
                    data.get(position).setSub(true);
                    adapter.notifyItemChanged(position);
                }
            }
        }

        @Override
        public void onAlertIconClick() {
            ((Tabs) mActivity).goSignalsPage();
        }

        @Override
        public void onRowClick(String tradingPair, int position) {
            // Stores the pair lowercased with dashes removed, e.g. "BTC-USDT" becomes "btcusdt",
            // and applies it before the activity switches screens.
            editor.putString("openedChartIndex", tradingPair.replace("-", "")
                    .toLowerCase(Locale.ROOT));
            editor.apply();
            ((Tabs) mActivity).openAll();
        }
    };

    private void goPaywall() {
        // Returns early if the fragment is detached, before anything is logged.
        if (!isAdded() || getActivity() == null) return;
        Bundle bundle = new Bundle();
        bundle.putInt("get_all", 1);
        fa.logEvent("get_all", bundle);

        ((Tabs) mActivity).goPaywall();
    }

    private void getInfo() {
        // An Intent needs a context, so the info page cannot open without one.
        if (mContext == null) return;

        if (fa != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("losers_info_clicked", 1);
            fa.logEvent("info", bundle);
        }

        Intent intent = new Intent(mContext,
                WebViewActivity.class);
        intent.putExtra("url", "http://info.example/content/info/losers-info" +
                ".html");
        startActivity(intent);
    }

    /**
     * Holds the pressed and released backgrounds loaded from the current context.
     */
    private void setUpBtn(Button btn) {
        if (mContext == null) return;
        Drawable bg_dark = ContextCompat.getDrawable(mContext, R.drawable.white_bordered_rect);
        Drawable bg_light = ContextCompat.getDrawable(mContext, R.drawable
                .black_bordered_btn_bg);

        // Swaps the background and text colour on press and release, and returns false so the
        // touch is not consumed and the click listener still fires.
        btn.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                btn.setBackground(bg_dark);
                btn.setTextColor(Color.WHITE);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                btn.setBackground(bg_light);
                btn.setTextColor(Color.BLACK);
            }
            return false;
        });

        btn.setOnClickListener(v -> {
            if (mActivity instanceof Tabs) {
                ((Tabs) mActivity).openAll();
            }
        });
    }

    /**
     * Sets the checkbox image and writes a fixed counter value, 50 or 0, whatever the real
     * subscription count is.
     */
    private void checkIsSubAll() {
        if (Constants.isSubAll()) {
            subAll.setImageResource(R.drawable.checked);
            SubCountUtil.changeSubCountOnUI(active_sub_count, 50);
        } else {
            subAll.setImageResource(R.drawable.unchecked);
            SubCountUtil.changeSubCountOnUI(active_sub_count, 0);
        }
    }

    /**
     * User type 1 is always sent to the paywall here; for other users the flag is stored, the
     * checkbox and counter are refreshed, the activity is told, and every item in allData gets the
     * new flag.
     */
    private void subAll(boolean checked) {
        if (!(mActivity instanceof Tabs)) return;
        if (!((Tabs) mActivity).isNotificationPermissionGranted()) {
            ((Tabs) mActivity).checkNotificationPermission();
            return;
        }
        if (Constants.getUserType() == 1) {
            Bundle bundle = new Bundle();
            bundle.putInt("toPaywall", 1);
            fa.logEvent("tried_to_sub_all_symbols", bundle);

            ((Tabs) mActivity).showGoPaywall();
        } else {
            Constants.setIsSubAll(checked);
            checkIsSubAll();
            ((Tabs) mActivity).onSubAllClicked();
            for (SymbolItem i : allData) {
                i.setSub(checked);
            }
            // A full refresh is used because every row's flag may have changed.
            adapter.notifyDataSetChanged();
        }
    }

    private void getViewModelData() {
        if (viewModel != null) {
            // Only the first non-empty emission fills data, e.g. 12 losers inserts rows 0 to 11
            // and shows "12 symbols"; later emissions only show or hide the empty view.
            viewModel.getLosers().observe(getViewLifecycleOwner(), losers -> {
                if (data.isEmpty()) {
                    data.addAll(losers);
                    adapter.notifyItemRangeInserted(0, data.size());
                    symbolCount.setText(String.format(Locale.getDefault(), "%d symbols",
                            data.size()));
                }

                if (losers.isEmpty()) {
                    empty.setVisibility(View.VISIBLE);
                } else if (empty.getVisibility() == View.VISIBLE) {
                    empty.setVisibility(View.GONE);
                }
            });

            // The technical-difficulty view shows only when the socket is gone and the activity is
            // not offline; the empty view is made invisible so the two never overlap.
            viewModel.getIfSocketGone().observe(getViewLifecycleOwner(), isGone -> {
                if (isGone && !((Tabs) mActivity).getIfOffline()) {
                    tech_diff.setVisibility(View.VISIBLE);
                    empty.setVisibility(View.INVISIBLE);
                } else {
                    tech_diff.setVisibility(View.GONE);
                }
            });

            // Matching is by trading pair id, and indexOf gives each matching item's adapter
            // position for the refresh.
            viewModel.getChanged().observe(getViewLifecycleOwner(), tradingPairId -> {
                for (SymbolItem item : data) {
                    if (item.getTradingPairId() == tradingPairId) {
                        adapter.notifyItemChanged(data.indexOf(item));
                    }
                }
            });

            // The old price is kept only when the price actually changes, but the row is refreshed
            // on every matching response.
            viewModel.getPriceChanged().observe(getViewLifecycleOwner(), socketResponse -> {
                for (SymbolItem item : data) {
                    if (item == null) continue;
                    if (item.getTradingPairId() == socketResponse.getTradingPairId()) {
                        // Null items are skipped by the check above, so only filled rows are
                        // compared.
                        if (item.getPrice() != socketResponse.getPrice()) {
                            item.setOldPrice(item.getPrice());
                            item.setPrice(socketResponse.getPrice());
                        }
                        adapter.notifyItemChanged(data.indexOf(item));
                    }
                }
            });

            viewModel.getItems().observe(getViewLifecycleOwner(), items -> {
                // Cleared first, so an empty or null emission leaves allData empty and keeps the
                // previous count.
                allData.clear();
                if (allData == null || items == null || items.isEmpty()) return;
                allData.addAll(items);

                // Recomputing from the full list and writing it to Constants replaces any drift
                // from the one-by-one tap updates.
                subCount = SubCountUtil.showSubCount(allData);

                // With do-not-disturb on, the counter shows 0, but Constants still receives the
                // real count.
                if (!Constants.isDontDisturbModeOn()) {
                    SubCountUtil.changeSubCountOnUI(active_sub_count, subCount);
                } else {
                    SubCountUtil.changeSubCountOnUI(active_sub_count, 0);
                }
                Constants.setSubCount(subCount);
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Banner visibility and loading are rechecked on every resume, so a change of user type
        // takes effect when the screen returns.
        showBannerIfNeeded();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The ad view is destroyed and both fields are cleared, so ad callbacks arriving after the
        // view is gone find banner null and do nothing.
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = null;
        banner = null;
        super.onDestroyView();
    }

    private void showBannerIfNeeded() {
        // User type 1 gets the container shown before the load, and the load callbacks then keep
        // it or hide it; other users never see it.
        if (Constants.getUserType() == 1) {
            if (banner != null) banner.setVisibility(View.VISIBLE);
            if (mAdView != null && bannerRequest != null) {
                mAdView.loadAd(bannerRequest);
            }
        } else if (banner != null) {
            banner.setVisibility(View.GONE);
        }
    }

    @Override
    public void scrollToTop() {
        // requireContext throws if the fragment is not attached when the scroll is requested.
        new SmoothScroll().scrollToTop(requireContext(), rv);
    }
}
