/*
 * Shows a scrolling news feed taken from the shared Tabs view model, with a persisted "only high
 * impact" filter, a toggle for news notifications, an info page, and a banner ad. onCreateView
 * wires static controls, preferences and the ad listener. onViewCreated gets the view model from
 * the host activity, builds the adapter, starts paging and adds the infinite-scroll listener. The
 * page observers fill two lists: data holds the latest page and allNews accumulates every page,
 * while the adapter is told about each change. The notification toggle calls a remote subscribe or
 * unsubscribe endpoint and stores the result in preferences and Constants.
 */
package tr.com.jalratro.coinpush.view.ui.news;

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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.adapters.NewsAdapter;
import tr.com.jalratro.coinpush.listener.CurrentFragmentInterface;
import tr.com.jalratro.coinpush.listener.NewsImpactOnClickListener;
import tr.com.jalratro.coinpush.model.NewsModel;
import tr.com.jalratro.coinpush.model.SymbolItem;
import tr.com.jalratro.coinpush.services.NewsSubscribeService;
import tr.com.jalratro.coinpush.util.Constants;
import tr.com.jalratro.coinpush.util.SmoothScroll;
import tr.com.jalratro.coinpush.view.Tabs;
import tr.com.jalratro.coinpush.view.WebViewActivity;
import tr.com.jalratro.coinpush.viewmodel.TabsViewModel;

/**
 * Works only inside a Tabs activity for the view model, chart opening and paywall; in any other
 * host the feed is never built and adapter stays null, which the null checks on adapter allow for.
 */
public class NewsFragment extends Fragment implements CurrentFragmentInterface {
    private RecyclerView rv;
    private TabsViewModel viewModel;
    /**
     * Size of data just before a page arrives, used to tell the adapter how many old rows to
     * remove when page 1 replaces the list.
     */
    private int previousContentSize;
    private static final String TAG = "xxxxxxNewsFragment";
    private AdView mAdView;
    private ArrayList<NewsModel> data;
    private ArrayList<NewsModel> allNews;
    private NewsAdapter adapter;
    private Context mContext;
    private FragmentActivity mActivity;
    private ConstraintLayout empty;
    private ConstraintLayout banner;
    private FirebaseAnalytics fa;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private CheckBox highImpactCheckBox;
    private ImageView subPlus85NewsNotifications;
    private ImageView imgGetInfo;
    private TextView txt15MinDelayedData;
    private boolean isSubPlus85Rating;
    private ConstraintLayout cl_subPlus85RatingNotifications;
    private NewsSubscribeService newsSubscribeService;
    private AdRequest bannerRequest;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        rv = view.findViewById(R.id.newsRV);
        TextView text = view.findViewById(R.id.news_txt);
        highImpactCheckBox = view.findViewById(R.id.search_edt);
        subPlus85NewsNotifications = view.findViewById(R.id.subPlus85RatingNotifications);
        imgGetInfo = view.findViewById(R.id.imgGetInfo);
        txt15MinDelayedData = view.findViewById(R.id.txt_15MinDelayedData);
        TextView txtShowOnlyHighImpact = view.findViewById(R.id.txtShowOnlyHighImpact);
        cl_subPlus85RatingNotifications = view.findViewById(R.id.cl_subPlus85RatingNotifications);
        banner = view.findViewById(R.id.banner_cl);



        empty = view.findViewById(R.id.empty_layout);
        Button button = view.findViewById(R.id.gotoall);
        text.setOnClickListener(v -> getInfo());


        // Read again here because setUpBtn, called below, returns without wiring the button if
        // mContext is null.
        mActivity = getActivity();
        mContext = getContext();


        if (mContext != null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            editor = preferences.edit();
            fa = FirebaseAnalytics.getInstance(mContext);
            Bundle params1 = new Bundle();
            params1.putString(FirebaseAnalytics.Param.SCREEN_NAME, "News");
            params1.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "News");
            fa.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params1);

        }
        setUpBtn(button);
        // Writes the choice to the "onlyHighImpactNews" preference, then re-filters the adapter if
        // one exists. The two steps are independent, so a change before the adapter is built is
        // still persisted and picked up later in onViewCreated.
        highImpactCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // isChecked will be true if the CheckBox is checked, and false if unchecked
            if (editor != null) {
                editor.putBoolean("onlyHighImpactNews", isChecked);
                editor.apply();
            }

            if (adapter != null) {
                adapter.setFilterEnabled(isChecked);
                adapter.filterData();
            }

        });


        if (preferences != null) {
            boolean isOnyHighImpactNews = preferences.getBoolean("onlyHighImpactNews", false);
            // If the stored value differs from the current state, this fires the listener above;
            // adapter may still be null on a first creation, so only the preference is written
            // again.
            highImpactCheckBox.setChecked(isOnyHighImpactNews);

        }

        // Toggles from the stored preference rather than the box itself; setChecked then runs the
        // checkbox listener, which saves the flipped value.
        txtShowOnlyHighImpact.setOnClickListener(v -> {
            if (preferences == null) return;
            boolean currentState = preferences.getBoolean("onlyHighImpactNews", false);
            highImpactCheckBox.setChecked(!currentState);
        });

        mAdView = view.findViewById(R.id.adView);
        bannerRequest = new AdRequest.Builder().build();

        if(mAdView != null){
            // The banner container is shown only once an ad has loaded and hidden if loading
            // fails; the null checks matter because onDestroyView clears banner while a request
            // may still be pending.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if(banner != null) {
                        banner.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    if(banner != null) {
                        banner.setVisibility(View.GONE);
                    }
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


        return view;
    }

    /**
     * Gives the button a pressed look by hand: black background and text on press, white on
     * release.
     */
    private void setUpBtn(Button button){
        if (mContext == null) return;

        Drawable white = ContextCompat.getDrawable(mContext, R.drawable.white_bordered_rect);
        Drawable black = ContextCompat.getDrawable(mContext, R.drawable.black_bordered_btn_bg);
        button.setOnTouchListener((view1, motionEvent) -> {
            if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    button.setBackground(white);
                    button.setTextColor(Color.WHITE);
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    button.setBackground(black);
                    button.setTextColor(Color.BLACK);
            }
            // Returning false leaves the event unconsumed, so the click listener below still fires
            // after ACTION_UP.
            return false;
        });

        button.setOnClickListener(v -> {
            if(mActivity instanceof Tabs){
                ((Tabs)mActivity).openAll();
            }
        });
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        newsSubscribeService = new NewsSubscribeService();

        isSubPlus85Rating = Constants.isSubPlus85News();
        checkIsSubPlus85RatingNotification(isSubPlus85Rating);

        // The delayed-data notice stays visible only for user type 1.
        if (Constants.getUserType() != 1) {
            txt15MinDelayedData.setVisibility(View.INVISIBLE);
        }


        if(!(mActivity instanceof Tabs)) return;
        viewModel = ((Tabs)mActivity).getViewModel();

        if(preferences != null){
            viewModel.initSharedPreferences(preferences);
        }

        data = new ArrayList<>();
        allNews = new ArrayList<>();

        // Maps a currency symbol from a news item to a chart. For a pair "APT-USD", pairSymbol is
        // "aptusd", the quote part gives "usd", and currencySymbol "apt" becomes "aptusd", which
        // matches. A match stores the pair as "openedChartIndex" and opens the chart screen.
        // currencySymbol is not lower-cased, so it has to arrive lower-case to match. Pairs
        // without exactly one dash compare it to the stripped pair unchanged.
        NewsImpactOnClickListener imageClickListener = (currencySymbol) -> {
            ArrayList<SymbolItem> items = viewModel.getItems().getValue();
            if (items == null || items.isEmpty()) return;

            for (int i = 0; i < items.size(); i++) {
                SymbolItem symbolItem = items.get(i);
                String fullPairSymbol = symbolItem.getPairSymbol();
                String pairSymbol = fullPairSymbol.replace("-", "").toLowerCase(Locale.ROOT);

                // "APT-USD" gibi bir yapı için
                String currencySymbolNew = currencySymbol;
                String[] parts = fullPairSymbol.split("-");
                if (parts.length == 2) {
                    String currency = parts[parts.length - 1].toLowerCase(Locale.ROOT);
                    currencySymbolNew = currencySymbol + currency;
                }

                if (pairSymbol.equals(currencySymbolNew)) {
                    if (editor != null) {
                        editor.putString("openedChartIndex", fullPairSymbol.replace("-","").toLowerCase(Locale.ROOT));
                        editor.apply();}

                    ((Tabs)mActivity).openAll();
                    return;
                }
            }
        };




        adapter = new NewsAdapter(data, mContext, this, imageClickListener);
        LinearLayoutManager rvLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL,false);
        rv.setAdapter(adapter);
        ((SimpleItemAnimator) Objects.requireNonNull(rv.getItemAnimator())).setSupportsChangeAnimations(false);
        rv.setLayoutManager(rvLayoutManager);
        rv.setNestedScrollingEnabled(false);

        // The checkbox listener may have run before the adapter existed, so the stored filter
        // state is applied here directly.
        if (preferences != null) {
            boolean isOnyHighImpactNews = preferences.getBoolean("onlyHighImpactNews", false);
            adapter.setFilterEnabled(isOnyHighImpactNews);


        }

        getNewsData();

        viewModel.allNews = new ArrayList<>();
        viewModel.news = new MutableLiveData<>();
        viewModel.newNews = new MutableLiveData<>();

        // Resets paging before the first request, so the observer below can rebuild from page 1.
        viewModel.newsPageNumber = 0;
        viewModel.getNewsData();
        getNewsData();

        adapter.filterData();


        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (llm == null || viewModel.isLoading) return;

                int totalItemCount = llm.getItemCount();
                int lastVisibleItem = llm.findLastVisibleItemPosition();


                // Requests the next page when the last visible row is within 10 of the end: with
                // 30 rows loaded, reaching position 20 triggers a load. isLoading is set first so
                // more scroll events do not send duplicate requests while this one is pending.
                if (lastVisibleItem >= totalItemCount - 10) {
                    viewModel.isLoading = true;
                    viewModel.getNewsData();
                }

            }
        });

        imgGetInfo.setOnClickListener(v -> getInfo());

        cl_subPlus85RatingNotifications.setHapticFeedbackEnabled(true);
        // Sends the opposite of the current state; the icon flips at once, before the server
        // replies.
        cl_subPlus85RatingNotifications.setOnClickListener(view1 -> {
            subPlus85RatingNotifications(!isSubPlus85Rating);
        });

    }

    /**
     * Logs an "info" analytics event when analytics exists, then opens the news info page in
     * WebViewActivity.
     */
    private void getInfo(){
        if (mContext == null) return;
        if (fa != null){
            Bundle bundle = new Bundle();
            bundle.putInt("news_info_clicked",1);
            fa.logEvent("info", bundle);
        }
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("url", "http://api.example/content/info/news-info.html");
        startActivity(intent);

    }

    private void getNewsData(){
        if (mActivity == null || viewModel == null) return;
        // Page 1 replaces everything. With 20 rows shown and 15 arriving, rows 0 to 19 are
        // reported removed and 0 to 14 inserted. An empty first page shows the empty layout, and
        // allNews restarts from that page before filtering. Any later page replaces data with just
        // that page, while the adapter and allNews append it.
        viewModel.getNews().observe(getViewLifecycleOwner(), items -> {
            ArrayList<NewsModel> newsList = items;
            previousContentSize = data.size();


            if (viewModel.newsPageNumber == 1) {
                data.clear();
                data.addAll(newsList);

                adapter.notifyItemRangeRemoved(0, previousContentSize);
                adapter.notifyItemRangeInserted(0, data.size());

                if (newsList.isEmpty()) {
                    empty.setVisibility(View.VISIBLE);
                }

                allNews.clear();
                allNews.addAll(newsList);
                adapter.filterData();

            } else {
                data.clear();
                data.addAll(newsList);
                adapter.addData(newsList);
                allNews.addAll(newsList);

            }
        });

        // Extra items pushed by the view model are appended to the adapter only when the list is
        // non-null and non-empty; data and allNews are not updated here.
        viewModel.getNewNews().observe(getViewLifecycleOwner(), items -> {
            ArrayList<NewsModel> newNewsList = items;

            if(newNewsList != null && !newNewsList.isEmpty()) {
                adapter.addData(newNewsList);
            }
        });
    }





    /**
     * Only updates the icon; the stored state is handled by the callers.
     */
    private void checkIsSubPlus85RatingNotification(boolean isSubPlus85Rating){
        if(isSubPlus85Rating){
            subPlus85NewsNotifications.setImageResource(R.drawable.checked);
        }
        else {
            subPlus85NewsNotifications.setImageResource(R.drawable.unchecked_pink);
        }
    }

    /**
     * For user type 1 the toggle opens the paywall and nothing is changed. Otherwise the field and
     * icon are updated before the network call.
     */
    private void subPlus85RatingNotifications(boolean isSubPlus85Rating){
        if(Constants.getUserType() == 1) {
            goPaywall();
            return;
        }

        this.isSubPlus85Rating = isSubPlus85Rating;
        checkIsSubPlus85RatingNotification(isSubPlus85Rating);

        saveSubNews(isSubPlus85Rating);
    }

    /**
     * Chooses the subscribe or unsubscribe endpoint for the current user ID. Only an HTTP 200
     * reply stores the new state; other replies and failures change nothing beyond the icon
     * already set, and failures are logged.
     */
    private void saveSubNews(boolean isSubPlus85Rating){
        if(newsSubscribeService == null) return;

        if(isSubPlus85Rating){
            newsSubscribeService.getApi().subscribeNews(Constants.getUserID()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if(response.code() == 200) {
                        setIsSubPlus85NewsNotifications(true);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d(TAG, "subscribe fail: " + t.getMessage());
                }
            });
        }
        else {
            newsSubscribeService.getApi().unsubscribeNews(Constants.getUserID()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if(response.code() == 200){
                        setIsSubPlus85NewsNotifications(false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d(TAG, "unsubscribe fail: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Persists the state under "notifyNews" and mirrors it into Constants, which onViewCreated
     * reads to set the initial icon.
     */
    private void setIsSubPlus85NewsNotifications(boolean isSubPlus85News){
        if(editor != null){
            editor.putBoolean("notifyNews", isSubPlus85News);
            editor.apply();
        }

        Constants.setIsSubPlus85News(isSubPlus85News);
    }


    private void goPaywall(){
        // isAdded guards against network callbacks or clicks arriving after the fragment has been
        // detached.
        if (!isAdded()) return;

        if(mActivity instanceof Tabs){

            if (fa != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("get_all",1);
                fa.logEvent("get_all", bundle);
            }

            ((Tabs) mActivity).goPaywall();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Filtering again on resume applies any change made to the filter while the fragment was
        // away.
        if (adapter != null) adapter.filterData();

        showBannerIfNeeded();


        if (mActivity instanceof Tabs) {
            ((Tabs) mActivity).maybeShowInterstitialForScreen("news", 5);
        }
        // The ad view is resumed and paused in step with the fragment lifecycle.
        if(mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if(mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if(mAdView != null) {
            mAdView.destroy();
        }
        // Nulling these after destroy makes the ad callbacks and showBannerIfNeeded skip views
        // that no longer belong to a live layout.
        mAdView = null;
        banner = null;
        super.onDestroyView();
    }

    /**
     * Only user type 1 sees the banner; a new ad load is requested on every resume, and other user
     * types have the container hidden.
     */
    private void showBannerIfNeeded() {
        if (Constants.getUserType() == 1) {
            if (banner != null) banner.setVisibility(View.VISIBLE);
            if (mAdView != null && bannerRequest != null) {
                mAdView.loadAd(bannerRequest);
            }
        } else {
            if (banner != null) banner.setVisibility(View.GONE);
        }
    }

    @Override
    public void scrollToTop() {
        // requireContext throws if the fragment is not attached, so this should be called only
        // while the fragment is added.
        new SmoothScroll().scrollToTop(requireContext(), rv);
    }
}
