/*
 * Shows the full list of trading pairs in a RecyclerView and lets the user search it, open one
 * pair's chart, subscribe or unsubscribe to a pair's notifications, subscribe to every pair at
 * once and drag rows into a new order. Items, live prices and the connection state come from the
 * host activity's TabsViewModel through observers registered in onViewCreated. The fragment keeps
 * three lists of the same SymbolItem objects: allData as received, data in display order, and
 * filteredData for the current search. The adapter shows filteredData when filterText is not empty
 * and data otherwise. SharedPreferences hold the opened chart pair, its interval, whether it is
 * open, the subscription count and the dragged order, which onPause writes and checkIfDragged
 * reads back. Calls into the host cast mActivity to Tabs, so the fragment depends on that
 * activity.
 */
package tr.com.jalratro.coinpush.view.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import tr.com.jalratro.coinpush.BuildConfig;
import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.adapters.AllSymbolsAdapter;
import tr.com.jalratro.coinpush.listener.AllSymbolsListener;
import tr.com.jalratro.coinpush.listener.CurrentFragmentInterface;
import tr.com.jalratro.coinpush.listener.RecyclerRowMoveCallback;
import tr.com.jalratro.coinpush.model.SymbolItem;
import tr.com.jalratro.coinpush.util.Constants;
import tr.com.jalratro.coinpush.util.SmoothScroll;
import tr.com.jalratro.coinpush.util.SubCountUtil;
import tr.com.jalratro.coinpush.view.Tabs;
import tr.com.jalratro.coinpush.view.WebViewActivity;
import tr.com.jalratro.coinpush.viewmodel.TabsViewModel;

/**
 * Implements CurrentFragmentInterface so the host can ask it to scroll back to the top; only
 * subAll checks that the host is a Tabs before casting, and the other casts throw
 * ClassCastException under any other activity.
 */
public class HomeFragment extends Fragment implements CurrentFragmentInterface {

    /**
     * Set in onCreate and again in onCreateView, so it refers to the current host whenever a view
     * exists.
     */
    private FragmentActivity mActivity;

    /**
     * An empty string means no search is active; many branches choose between data and
     * filteredData by testing this field.
     */
    private String filterText = "";
    private AdView mAdView;
    private AdRequest bannerRequest;
    private ConstraintLayout banner;
    private ConstraintLayout cl_subAll;
    private RecyclerView rv;
    private EditText search_edt;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private View tech_diff;
    private ImageView subAll;
    private ImageView tech_diff_img;
    /**
     * The full list in display order: either the restored dragged order or ascending trading pair
     * id. It holds the same SymbolItem objects as allData, so a flag set through one list is seen
     * through the other.
     */
    private ArrayList<SymbolItem> data;
    /**
     * Items in the order the view model delivered them; subAll and the chart restore in the items
     * observer walk this list.
     */
    private ArrayList<SymbolItem> allData;
    /**
     * Rebuilt by filterData on each non-empty search and null until the first one; its items are
     * the same objects as in data.
     */
    private ArrayList<SymbolItem> filteredData;
    /**
     * Number of subscribed pairs; it is mirrored into Constants, subCountLive and the "subCount"
     * preference.
     */
    private int subCount;
    private AllSymbolsAdapter adapter;
    private Context mContext;
    /**
     * Each value set or posted here causes the observer in onViewCreated to write subCount to
     * preferences.
     */
    private final MutableLiveData<Integer> subCountLive = new MutableLiveData<>();
    private FirebaseAnalytics analytics;
    /**
     * True when a view is created while a text watcher from an earlier view already exists; the
     * watcher then clears the search field on its next change instead of filtering.
     */
    private boolean isPageOpened = false;
    private TextWatcher textWatcher;
    /**
     * Set by onMove; onPause writes the row order to preferences only when this is true.
     */
    private boolean isDragged;
    private ConstraintLayout imgDel;
    private ImageView imgGetInfo;
    private static final String TAG = "xxxxxxHomeFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        rv = view.findViewById(R.id.allSymbolsRV);
        search_edt = view.findViewById(R.id.search_edt);
        // A non-null watcher shows that this fragment instance had a view before, so the next text
        // change, the first after the new watcher is attached, clears the field rather than
        // filtering with it.
        if(textWatcher != null)
            isPageOpened = true;
        subAll = view.findViewById(R.id.subAll);
        imgGetInfo = view.findViewById(R.id.imgGetInfo);
        cl_subAll = view.findViewById(R.id.cl_subAll);

        TextView allSymbolsTxt = view.findViewById(R.id.allSymbolsTxt);
        tech_diff = view.findViewById(R.id.tech_diff_layout);
        imgDel = view.findViewById(R.id.img_del);
        banner = view.findViewById(R.id.banner_cl);
        ConstraintLayout selectSignals = view.findViewById(R.id.cl_selec_signals);
        tech_diff_img = view.findViewById(R.id.tech_diff_img);

        mActivity = getActivity();
        mContext = getContext();
        // Every write in this fragment goes through this one editor, except the worker in
        // saveToCache, which makes its own.
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = preferences.edit();

        allSymbolsTxt.setOnClickListener(view1 -> getInfo());
        selectSignals.setOnClickListener(view12 -> goSignalTypes());

        // analytics stays null when there is no context at this point.
        if(mContext != null){
            analytics = FirebaseAnalytics.getInstance(mContext);
            Bundle p = new Bundle();
            p.putString(FirebaseAnalytics.Param.SCREEN_NAME, "All");
            p.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "All");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, p);
        }

        isDragged = false;
        ConstraintLayout main_cl = view.findViewById(R.id.main_cl);
        // Tapping the layout's background hides the soft keyboard, and only while the fragment is
        // attached, because requireActivity throws otherwise.
        main_cl.setOnClickListener(view13 -> {
            if(view13.getId() != R.id.search_edt) {
                if(isAdded()){
                    hideKeyboard(requireActivity());
                }
            }
        });

        // The request is built once and reused by showBannerIfNeeded on every resume; the listener
        // shows the banner container when an ad loads and hides it when loading fails.
        mAdView = view.findViewById(R.id.adView);
        bannerRequest = new AdRequest.Builder().build();
        if(mAdView != null){
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // banner is set to null in onDestroyView, so a callback that arrives after the
                    // view is gone does nothing.
                    if(banner != null)
                        banner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    if(banner != null)
                        banner.setVisibility(View.GONE);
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
     * Hands navigation to the signal type screen over to the host.
     */
    private void goSignalTypes() {
        ((Tabs) mActivity).goSelectSignalTypes();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // data and allData are recreated with each view, so the items observer, which fills them
        // only while data is empty, fills them once per view.
        data = new ArrayList<>();
        subCount = Constants.getSubCount();
        checkIsSubAll();

        allData = new ArrayList<>();
        // The adapter starts empty; checkIfDragged or filterData later hand it a list through
        // updateData.
        adapter = new AllSymbolsAdapter(new ArrayList<>(), mContext, symbolOnClickListener, Constants.isDontDisturbModeOn());
        LinearLayoutManager manager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        rv.setAdapter(adapter);
        rv.setLayoutManager(manager);
        rv.setNestedScrollingEnabled(true);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any vertical scroll hides the keyboard; purely horizontal movement does not.
                if (dy != 0) {
                    if (isAdded())
                        hideKeyboard(requireActivity());
                }
            }
        });

       // RecyclerRowMoveCallback lets rows be dragged inside the adapter; onMove in the listener
       // below swaps the same two positions in data.
       ItemTouchHelper.Callback callback = new RecyclerRowMoveCallback(adapter);
       ItemTouchHelper helper = new ItemTouchHelper(callback);
       helper.attachToRecyclerView(rv);

        // getViewModelData casts the host to Tabs and registers all view model observers.
        if(mActivity != null){
            getViewModelData();
        }
        setKeyboardLang();

        edtOnTextChanged();
        imgDelClickListener();
        // Writes the field subCount rather than the emitted integer; every setValue and postValue
        // in this class passes subCount.
        subCountLive.observe(getViewLifecycleOwner(), integer -> {
            editor.putInt("subCount", subCount);
            editor.apply();
        });

        // When do-not-disturb is on, switchChanged(false) turns it off, stores that, and
        // resubscribes the cached pairs if notification permission is granted; without permission
        // it asks for it instead.
        if(Constants.isDontDisturbModeOn())
            switchChanged(false);

        cl_subAll.setHapticFeedbackEnabled(true);
        // Each tap flips subscribe-all relative to the current value in Constants.
        cl_subAll.setOnClickListener(view1 -> subAll(!Constants.isSubAll()));
        imgGetInfo.setOnClickListener(view14 -> getInfo());
        // The loader animation goes into the image of the connection warning, which the socket
        // observer shows and hides.
        Glide.with(mContext).load(R.drawable.loader).into(tech_diff_img);
    }

    /**
     * Uses the window token of the focused view; when nothing has focus the keyboard is left as it
     * is.
     */
    private void hideKeyboard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if(v != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void imgDelClickListener() {
        // setText("") also fires the text watcher, which filters with the empty text; the button
        // is hidden here because the watcher only ever makes it visible.
        imgDel.setOnClickListener(view -> {
            filterText = "";
            search_edt.setText("");
            filterData();
            imgDel.setVisibility(View.GONE);
        });
    }

    private void willShowUpdate() {
        // The shown flag is kept per open count, for example "isUpdateShowed6" for the sixth open,
        // and the count defaults to 1 when it has never been stored.
        int openCnt = preferences.getInt("appOpenCount", 1);
        boolean isUpdateShowed = preferences.getBoolean("isUpdateShowed" + openCnt, false);
        // The update popup is shown only when the version code is above this build's, on every
        // third app open, and only if it was not yet shown for that open count.
        if(BuildConfig.VERSION_CODE < Constants.getVersionCode()){
            if(openCnt % 3 == 0){
                if(!isUpdateShowed){
                    ((Tabs) mActivity).showUpdatePop();
                }
            }
        }
    }

    /**
     * Does nothing without a context; otherwise it logs an analytics event, if analytics exists,
     * and opens WebViewActivity with the info page passed in the "url" extra.
     */
    private void getInfo() {
        if(mContext == null)
            return;

        if(analytics != null){
            Bundle p = new Bundle();
            p.putInt("all_info_clicked", 1);
            analytics.logEvent("info", p);
        }

        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("url", "http://api.example/content/info/all-info.html");
        startActivity(intent);
    }

    /**
     * Shows the checked or unchecked image to match the subscribe-all flag in Constants.
     */
    private void checkIsSubAll() {
        if(Constants.isSubAll())
            subAll.setImageResource(R.drawable.checked);
        else
            subAll.setImageResource(R.drawable.unchecked);
    }

    /**
     * The gates run in order: the host must be a Tabs, notification permission must be granted
     * (otherwise it is requested and nothing else happens), and user type 1 is sent to the paywall
     * prompt. Only then is the flag stored and the host told. Because allData shares its objects
     * with data and filteredData, the loop changes the rows on screen, and filterData hands the
     * list to the adapter. subCount is not changed here.
     */
    private void subAll(boolean isChecked) {
        if(!(mActivity instanceof Tabs))
            return;
        if(!((Tabs) mActivity).isNotificationPermissionGranted()){
            ((Tabs) mActivity).checkNotificationPermission();
            return;
        }

        if(Constants.getUserType() == 1){
            Bundle p = new Bundle();
            p.putInt("toPaywall", 1);
            analytics.logEvent("tried_to_sub_all_symbols", p);
            ((Tabs) mActivity).showGoPaywall();
            return;
        }

        Constants.setIsSubAll(isChecked);
        checkIsSubAll();
        ((Tabs) mActivity).onSubAllClicked();
        for (SymbolItem i : allData
             ) {
            i.setSub(isChecked);
        }
        filterData();
    }

    /**
     * Returns when the fragment is not attached; otherwise it logs the event and lets the host
     * open the paywall.
     */
    private void goPaywall() {
        if(!isAdded() || getActivity() == null)
            return;
        Bundle p = new Bundle();
        p.putInt("get_all", 1);
        analytics.logEvent("get_all", p);
        ((Tabs) mActivity).goPaywall();
    }

    private void setKeyboardLang() {
        // Asks the input method for an English keyboard in the search field; setImeHintLocales is
        // available from API level 24.
        search_edt.setImeHintLocales(new LocaleList(new Locale("en")));
    }

    private void edtOnTextChanged() {
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The watcher removes itself before setText("") so the clear does not call it
                // again, and adds itself back afterwards. With filterText reset to empty, the
                // filterData call below shows the full data list.
                if(isPageOpened){
                    search_edt.removeTextChangedListener(this);
                    search_edt.setText("");
                    filterText = "";
                    search_edt.addTextChangedListener(this);
                    isPageOpened = false;
                }
                else
                    filterText = charSequence.toString();

                // The clear button is only shown here; hiding it happens in the click listener set
                // by imgDelClickListener.
                if(!filterText.isEmpty())
                    imgDel.setVisibility(View.VISIBLE);
                // Runs on every change, so each keystroke rebuilds filteredData and hands it to
                // the adapter.
                filterData();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        search_edt.addTextChangedListener(textWatcher);
    }

    /**
     * The observers are bound to the view's lifecycle, so each new view registers a fresh set and
     * the old ones stop when the old view is destroyed.
     */
    private void getViewModelData() {
        TabsViewModel viewModel = ((Tabs) mActivity).getViewModel();
        if(viewModel != null){
            // The connection warning is shown only while the socket is reported gone and the host
            // does not report being offline.
            viewModel.getIfSocketGone().observe(getViewLifecycleOwner(), aBoolean -> {
                if (aBoolean && !((Tabs)mActivity).getIfOffline()) {
                    tech_diff.setVisibility(View.VISIBLE);
                } else {
                    tech_diff.setVisibility(View.GONE);
                }
            });

            // The value is a trading pair id; the price of each matching visible row is redrawn
            // directly, and rows without a bound view holder are skipped.
            viewModel.getChanged().observe(getViewLifecycleOwner(), integer -> {
                // While filtering, the adapter shows filteredData, so positions are taken from it.
                ArrayList<SymbolItem> shown = filterText.isEmpty() ? data : filteredData;
                for (SymbolItem i : shown) {
                    if(i != null && i.getTradingPairId() == integer){
                        int position = shown.indexOf(i);
                        if (rv.findViewHolderForAdapterPosition(position) != null) {
                            // Writes into the row's own price and percent views instead of
                            // notifying the adapter, so the rest of the row is not rebound.
                            showPriceText(
                                    Objects.requireNonNull(rv.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.price),
                                    Objects.requireNonNull(rv.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.percent_up), i);
                        }
                    }
                }
            });

            viewModel.getPriceChanged().observe(getViewLifecycleOwner(), symbolItem -> {
                    // While filtering, the adapter shows filteredData, so the visible row is found
                    // by its index in filteredData; prices are also updated in data below so the
                    // full list is current when the filter is cleared.
                    if(!filterText.isEmpty()){
                        if(filteredData != null) {
                            for (SymbolItem i : filteredData) {
                                if (i != null && i.getTradingPairId() == symbolItem.getTradingPairId()) {
                                    // The old price changes only when a new price arrives, so
                                    // repeated ticks with the same price keep the previous old
                                    // price. Because filteredData and data share objects, the loop
                                    // over data below finds the same item with an equal price and
                                    // leaves its old price alone.
                                    if(i.getPrice() != symbolItem.getPrice()){
                                        i.setOldPrice(i.getPrice());
                                        i.setPrice(symbolItem.getPrice());
                                    }
                                    int position = filteredData.indexOf(i);
                                    if (rv.findViewHolderForAdapterPosition(position) != null) {
                                        showPriceText(
                                                Objects.requireNonNull(rv.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.price),
                                                Objects.requireNonNull(rv.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.percent_up), i);
                                    }
                                }
                            }
                        }
                    }


                    // data is updated while filtering as well; its rows are redrawn only when no
                    // filter is active, since only then do its indexes match the adapter's
                    // positions.
                    for (SymbolItem i : data) {
                        if(i != null && i.getTradingPairId() == symbolItem.getTradingPairId()){
                            if(i.getPrice() != symbolItem.getPrice()){
                                i.setOldPrice(i.getPrice());
                                i.setPrice(symbolItem.getPrice());
                            }
                            if(filterText.isEmpty()){
                                int position = data.indexOf(i);
                                if (rv.findViewHolderForAdapterPosition(position) != null) {
                                    showPriceText(
                                            Objects.requireNonNull(rv.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.price),
                                            Objects.requireNonNull(rv.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.percent_up), i);
                                }
                            }
                        }
                    }
            });

            // Acts only while data is empty, so after the first list reaches a new view, further
            // emissions are ignored.
            viewModel.getItems().observe(getViewLifecycleOwner(), symbolItems -> {
                if(data.isEmpty()){
                    if(symbolItems != null){
                        allData.clear();
                        allData.addAll(symbolItems);
                        data.addAll(symbolItems);

                        // Finds the first item with an open chart and closes it; the scan stops at
                        // the end of the list or at the first null item.
                        int ii = 0;
                        while (ii < data.size() && data.get(ii) != null && !data.get(ii).isChartOpened())
                            ii++;
                        if(ii < data.size() && data.get(ii) != null)
                            data.get(ii).setChartOpened(false);

                        // checkIfDragged orders data, restores the chart state and gives data to
                        // the adapter before the scroll below.
                        checkIfDragged();
                        String openedPair = preferences.getString("openedChartIndex", "btcusdt");
                        String chartInterval = preferences.getString("chartInterval", "15m");
                        boolean isOpen = preferences.getBoolean("chartOpened", true);
                        // allData holds the same objects as data, so the chart flags set here show
                        // in the displayed list. The pair symbol is compared without hyphens and
                        // in lower case, for example "BTC-USDT" becomes "btcusdt".
                        for (SymbolItem i : allData){
                            if(i.getPairSymbol().replace("-", "").toLowerCase(Locale.ROOT).equals(openedPair)){
                                i.setChartOpened(isOpen);
                                i.setChartInterval(chartInterval);

                                int destinationPosition = data.indexOf(i);
                                // Scrolls to the row above the opened pair, so it is not pinned to
                                // the top edge; index 5 scrolls to 4, while index 0 stays 0.
                                if(destinationPosition > 0)
                                    destinationPosition--;
                                rv.scrollToPosition(destinationPosition);
                            }
                        }
                    }
                    // Because this sits inside the empty-data branch, the update check and the
                    // count below run once per view.
                    willShowUpdate();
                    // The count derived from data is stored in Constants, published to
                    // subCountLive and written to preferences.
                    subCount = SubCountUtil.showSubCount(data);
                    Constants.setSubCount(subCount);
                    subCountLive.setValue(subCount);
                    editor.putInt("subCount", subCount);
                    editor.apply();
                }
            });
        }
    }

    /**
     * Percent is written with two decimals and a percent sign, for example 1.234 becomes "1.23%",
     * and coloured by IsUp. The price's decimals depend on its count of integer digits.
     */
    private void showPriceText(TextView priceTV, TextView per, SymbolItem symbol) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);

        int decimal;
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        per.setText(String.format("%s%%", format.format(symbol.getPercent())));

        if(symbol.IsUp()){
            per.setTextColor(ContextCompat.getColor(requireContext(), R.color.up_text_color));
        }else{
            per.setTextColor(ContextCompat.getColor(requireContext(), R.color.down_text_color));
        }

        // The position of the decimal point in the price written without an exponent gives the
        // count of integer digits; for example 27.5 gives 2, 0.00012 gives 1, 12345678.9 gives 8.
        int i = String.format(Locale.US, "%f", symbol.getPrice()).indexOf(".");
        // Two integer digits give three decimals (27.5 becomes "27.500"); one digit gives eight
        // below 1 (0.00012 becomes "0.00012000") and four from 1 up (3.2 becomes "3.2000"); any
        // other count gives two (12345678.9 becomes "12,345,678.90", as the US number format
        // groups thousands).
        switch (i) {
            case 2:
                decimal = 3;
                break;
            case 1:
                if (symbol.getPrice() < 1) {
                    decimal = 8;
                } else {
                    decimal = 4;
                }
                break;
            default:
                decimal = 2;
                break;
        }
        // Minimum and maximum integer digits are both set to the counted digits, so the integer
        // part is neither padded nor cut.
        format.setMinimumIntegerDigits(i);
        format.setMaximumIntegerDigits(i);
        format.setMaximumFractionDigits(decimal);
        format.setMinimumFractionDigits(decimal);
        String s = format.format(symbol.getPrice());
        priceTV.setText(s);

        if (s.contains(".")) {
            // A price below 1 always has eight decimals at this point, so four of them can be
            // read. When they are all zero the tail is shortened: 0.0000123 is formatted as
            // "0.00001230" and shown as "0.0...01230". Otherwise five decimals are shown, so
            // 0.00012 becomes "0.00012".
            if (symbol.getPrice() < 1) {
                String firstDecimals = s.substring(s.indexOf(".") + 1, s.indexOf(".") + 5);
                if (firstDecimals.equals("0000"))
                    priceTV.setText("0.0...0".concat(s.substring(s.length() - 4)));
                else
                    priceTV.setText(String.format(Locale.US, "%.5f", symbol.getPrice()));
            } else {
                int decimalCount = s.substring(s.indexOf(".") + 1).length();
                if (decimalCount > 5)
                    priceTV.setText(String.format(Locale.US, "%.5f", symbol.getPrice()));
            }
        }
    }

    /**
     * Returns early when preferences or either list is missing; otherwise it orders data, leaves
     * at most the saved pair's chart open and hands data to the adapter.
     */
    private void checkIfDragged() {
        if(preferences == null || data == null || allData == null){
            Log.d("xxxxxxxxxxxxxxxx", "Preferences, data, or allData is null in checkIfDragged");
            return;
        }

        // Restore the order saved after the user reordered the list by dragging
        if(preferences.getBoolean("isDragged", false)){
            // The saved index of each pair is its slot in this array; a pair whose index is missing
            // (-1), out of range or already taken, such as a newly added pair, waits in rest and
            // then takes the first free slot, so no restored item is overwritten.
            int s = allData.size();
            SymbolItem[] sortedArray = new SymbolItem[s];
            ArrayList<SymbolItem> rest = new ArrayList<>();
            // Each saved index is read under the trading pair id as a string, the key saveToCache
            // writes. For example, with three items where A was saved at 1, B at 0 and C has no
            // entry, the array becomes [B, A, empty], rest holds C, and the free slot fills to
            // give [B, A, C].
            for (SymbolItem i : data){
                int index = preferences.getInt(String.valueOf(i.getTradingPairId()), -1);
                try{
                    if(index == -1 || index >= s || sortedArray[index] != null){
                        rest.add(i);
                    }else{
                        sortedArray[index] = i;
                    }
                }catch (Exception exception){

                }
            }
            for (int k = 0; k < s && !rest.isEmpty(); k++)
                if(sortedArray[k] == null)
                    sortedArray[k] = rest.remove(0);
            data.clear();
            data.addAll(new ArrayList<>(Arrays.asList(sortedArray)));
        } else {
            // Without a saved drag order, the list is sorted by trading pair id, ascending.
            data.sort(Comparator.comparingInt(SymbolItem::getTradingPairId));
        }

        // Closes the first open chart, then reopens the pair stored as opened; on a first run the
        // defaults open "btcusdt" with a 15m interval.
        int ii = 0;
        while (data != null && ii < data.size() && data.get(ii) != null && !data.get(ii).isChartOpened()){
            ii++;
        }
        if (data != null && ii < data.size() && data.get(ii) != null)
            data.get(ii).setChartOpened(false);

        String openedPair = preferences.getString("openedChartIndex", "btcusdt");
        String chartInterval = preferences.getString("chartInterval", "15m");
        boolean isOpen = preferences.getBoolean("chartOpened", true);
        for (SymbolItem i : data){
            if(i != null && i.getPairSymbol() != null && i.getPairSymbol().replace("-", "").toLowerCase().equals(openedPair)){
                i.setChartOpened(isOpen);
                i.setChartInterval(chartInterval);
            }
        }
        // The reordered data list becomes the adapter's content.
        adapter.updateData(data);
    }

    private void switchChanged(boolean isChecked) {
        // The new state is stored in preferences and Constants before the permission check, so it
        // holds even when permission is missing.
        editor.putBoolean("is_dont_disturb_on", isChecked).apply();
        Constants.setDontDisturbModeOn(isChecked);

        if(!((Tabs) mActivity).isNotificationPermissionGranted()){
            ((Tabs) mActivity).checkNotificationPermission();
        } else {
            if(!isChecked){
                getAllSubsFromDB();
            }
        }
    }

    /**
     * Every pair returned from the host's cache is subscribed again through the host, its rows in
     * data are marked and notified on the main thread, and subCount becomes the number of cached
     * entries.
     */
    private void getAllSubsFromDB() {
        // Runs off the main thread; marking the rows is posted back to the RecyclerView, because
        // data and the views are filled and changed on the main thread.
        AsyncTask.execute(() -> {
            String [] cachedSubs = ((Tabs) mActivity).getSubsFromCache();
            for (String s : cachedSubs) {
                ((Tabs) mActivity).subToPair(s);
                // One post is queued for each cached pair, and each post scans all of data for
                // rows with that exact pair symbol.
                rv.post(() -> {
                    for (int i = 0; i < data.size(); i++) {
                        if (data.get(i).getPairSymbol().equals(s)) {
                            data.get(i).setSub(true);
                            adapter.notifyItemChanged(i);
                        }
                    }
                });
            }
            subCount = cachedSubs.length;
            try {
                // Off the main thread the count is published with postValue, as setValue throws
                // there.
                subCountLive.postValue(subCount);
            } catch (Exception e) {
            }
        });
    }

    /**
     * Receives the adapter's row events: chart taps, subscription toggles, interval changes,
     * drags, alert taps, scroll locking and paywall requests.
     */
    private final AllSymbolsListener symbolOnClickListener = new AllSymbolsListener() {
        @Override
        public void onSymbolClicked(SymbolItem symbolItem, int index) {
            if (symbolItem != null) {
                // While filtering, the index the adapter reports refers to filteredData, so it is
                // looked up again in filteredData; otherwise it is matched against data.
                if(!filterText.isEmpty())
                    index = filteredData.indexOf(symbolItem);

                // Without a filter, the adapter's index is replaced by the item's position in data
                // when the two differ.
                int d = data.indexOf(symbolItem);
                if(filterText.isEmpty() && d != index)
                    index = d;

                // Tapping an open chart closes it and stores chartOpened false; the stored pair
                // and interval are kept.
                if (symbolItem.isChartOpened()) {
                    symbolItem.setChartOpened(false);
                    adapter.notifyItemChanged(index);
                    editor.putBoolean("chartOpened", false);
                } else {
                    // Otherwise, the first open chart in the list on screen is closed and the
                    // tapped row is opened with the stored interval, so at most one chart is open
                    // among the rows shown. Because the objects are shared, closing one in
                    // filteredData closes it in data too.
                    if (filterText != null && !filterText.isEmpty()) {
                        if(filteredData != null) {
                            int ii = 0;
                            while (ii < filteredData.size() && filteredData.get(ii) != null && !filteredData.get(ii).isChartOpened())
                                ii++;
                            if (ii < filteredData.size())
                                filteredData.get(ii).setChartOpened(false);
                            if (ii < filteredData.size())
                                adapter.notifyItemChanged(ii);

                            if (index != -1) {
                                if(filteredData.get(index) != null) {
                                    filteredData.get(index).setChartOpened(true);
                                    String interval = preferences.getString("chartInterval", "15m");
                                    filteredData.get(index).setChartInterval(interval);
                                    adapter.notifyItemChanged(index);
                                }
                            }
                        }
                    } else {
                        int ii = 0;
                        while (data != null && ii < data.size() && data.get(ii) != null && !data.get(ii).isChartOpened())
                            ii++;
                        if (data != null && ii < data.size() && data.get(ii) != null)
                            data.get(ii).setChartOpened(false);

                        if (data != null && ii < data.size())
                            adapter.notifyItemChanged(ii);

                        if (data != null && index != -1 && index < data.size()) {
                            if (data.get(index) != null) {
                                data.get(index).setChartOpened(true);
                                String interval = preferences.getString("chartInterval", "15m");
                                data.get(index).setChartInterval(interval);
                            }
                            adapter.notifyItemChanged(index);
                        }
                    }
                    // Stored without hyphens and in lower case, for example "ETH-USDT" becomes
                    // "ethusdt", the form that checkIfDragged and the items observer compare
                    // against.
                    editor.putString("openedChartIndex", symbolItem.getPairSymbol().replace("-", "").toLowerCase(Locale.ROOT));
                    editor.putBoolean("chartOpened", true);
                }

                // A single apply commits the edits from both the open and the close branch.
                editor.apply();
                if(isAdded())
                    hideKeyboard(requireActivity());
            }
        }

        @Override
        public void onSubClicked(String pair, boolean isSub, int index) {
            // Without notification permission, the permission is requested and neither the
            // subscription nor the count changes.
            if(!((Tabs) mActivity).isNotificationPermissionGranted()){
                ((Tabs) mActivity).checkNotificationPermission();
            }else{
                // isSub is the row's current state, so true means the tap unsubscribes.
                if (isSub) {
                    subCount--;
                    subCountLive.setValue(subCount);
                    ((Tabs) mActivity).unsubFromPair(pair);
                    Constants.setSubCount(subCount);

                    try {
                        int ii = 0;
                        // When the pair is missing from data, get(ii) throws
                        // IndexOutOfBoundsException, and the catch skips the rest of the block,
                        // leaving only the notify after it.
                        while (!(data.size()  <= ii) && !data.get(ii).getPairSymbol().equals(pair)) {
                            ii++;
                        }
                        data.get(ii).setSub(false);
                        // While a search is active, the row to notify is the pair's index in
                        // filteredData, since that is the list the adapter shows.
                        if(!filteredData.isEmpty() && !filterText.isEmpty()){
                            int jj = 0;
                            while (!(filteredData.size()  <= jj) && !filteredData.get(jj).getPairSymbol().equals(pair)) {
                                jj++;
                            }
                            filteredData.get(jj).setSub(false);
                            adapter.notifyItemChanged(jj);
                        }else
                            adapter.notifyItemChanged(ii);
                    }catch (Exception e){
                    }
                    adapter.notifyItemChanged(index);
                } else {
                    // User type 1 is limited to Constants.getSubSymbolsCount() pairs; with a limit
                    // of 3 and three subscriptions, the tap logs "tried_to_sub_over_3_symbols" and
                    // opens the paywall prompt instead of subscribing. Constants.getSubCount()
                    // matches subCount because each change stores it there.
                    if(Constants.getUserType() == 1 && Constants.getSubCount() >= Constants.getSubSymbolsCount()){
                        Bundle p = new Bundle();
                        p.putInt("toPaywall", 1);
                        analytics.logEvent("tried_to_sub_over_" + Constants.getSubSymbolsCount() + "_symbols", p);
                        ((Tabs) mActivity).showGoPaywall();
                    }else {
                        ((Tabs) mActivity).subToPair(pair);
                        subCount++;
                        subCountLive.setValue(subCount);
                        Constants.setSubCount(subCount);
                        try {
                            int ii = 0;
                            // The search has no bound; a pair missing from data throws inside the
                            // try, and the catch skips the row updates.
                            while (!data.get(ii).getPairSymbol().equals(pair)) {
                                ii++;
                            }
                            data.get(ii).setSub(true);
                            if(!filterText.isEmpty()){
                                int jj = 0;
                                while (!filteredData.get(jj).getPairSymbol().equals(pair)) {
                                    jj++;
                                }
                                filteredData.get(jj).setSub(true);
                                adapter.notifyItemChanged(jj);
                            }else
                                adapter.notifyItemChanged(ii);
                        }catch (Exception e) {
                        }
                        adapter.notifyItemChanged(index);
                    }
                }

                // Publishes the count again on every path past the permission check, including the
                // paywall path where it has not changed, so the observer writes it to preferences
                // each time.
                subCountLive.setValue(subCount);
            }

            if(isAdded())
                hideKeyboard(requireActivity());
        }

        // Stores the pair, its new interval and an open chart, so checkIfDragged reopens that pair
        // with this interval the next time items arrive.
        @Override
        public void onIntervalChange(SymbolItem symbolItem) {
            editor.putString("openedChartIndex", symbolItem.getPairSymbol().replace("-", "").toLowerCase(Locale.ROOT));
            editor.putString("chartInterval", symbolItem.getChartInterval());
            editor.putBoolean("chartOpened", true);

            editor.apply();
            if(isAdded())
                hideKeyboard(requireActivity());
        }

        @Override
        public void onMove(int from, int to) {
            Log.d("HOMEFRAGMENT", from + "->" + to);
            isDragged = true;

            Collections.swap(data, from, to);
            if(isAdded())
                hideKeyboard(requireActivity());
        }

        @Override
        public void onAlertIconClick() {
            ((Tabs) mActivity).goSignalsPage();
            if(isAdded())
                hideKeyboard(requireActivity());
        }

        @Override
        public void enableScroll() {
            // Releases the layout suppression set by disableScroll, so the list can scroll and lay
            // out again.
            rv.suppressLayout(false);
        }

        @Override
        public void disableScroll() {
            // suppressLayout(true) stops layout passes and scrolling of the list until
            // enableScroll releases it.
            rv.suppressLayout(true);
            if(isAdded())
                hideKeyboard(requireActivity());
        }

        @Override
        public void openPaywall() {
            goPaywall();
        }
    };

    /**
     * Called from onPause. When the list was dragged, it logs the event and stores the order;
     * otherwise it only sets the default-list user property with the user id.
     */
    private void saveToCache() {
        String user = Constants.getUserID();
        if(isDragged){
            Bundle p = new Bundle();
            p.putInt("on_dragged", 1);
            analytics.logEvent("dragged", p);
            analytics.setUserProperty("dragged_list", user);
            // Persist each pair's position so the dragged order survives restarts; the worker gets
            // a copy of the order and an editor of its own, as the main thread goes on using both,
            // and its executor ends once the task is done.
            ArrayList<SymbolItem> order = new ArrayList<>(data);
            ScheduledExecutorService singleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            singleThreadScheduledExecutor.execute(() -> {
                SharedPreferences.Editor editor = preferences.edit();
                // Each position is stored under the trading pair id as a string; an item with id
                // 42 in third place writes 2 under "42", which checkIfDragged reads back as its
                // slot.
                for (int j = 0; j < order.size(); j++) {
                        editor.putInt(String.valueOf(order.get(j).getTradingPairId()), j);
                }
                    editor.putBoolean("isDragged", true);
                    editor.apply();
            });
            singleThreadScheduledExecutor.shutdown();
        }else{
            analytics.setUserProperty("default_list", user);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so a change of user type shows or hides the banner the next time
        // the fragment is resumed.
        showBannerIfNeeded();
        if(mAdView != null)
            mAdView.resume();
    }

    private void showBannerIfNeeded() {
        // User type 1 sees the banner container and an ad is loaded; for other types the container
        // is hidden and no ad is requested.
        if (Constants.getUserType() == 1) {
            if (banner != null)
                banner.setVisibility(View.VISIBLE);
            if (mAdView != null && bannerRequest != null)
                mAdView.loadAd(bannerRequest);
        } else {
            if (banner != null)
                banner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // The order is stored before the ad is paused and before super.onPause, while data still
        // holds the current view's list.
        saveToCache();
        if (mAdView != null)
            mAdView.pause();

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * First applies the stored chart state to the item in data whose pair symbol equals the stored
     * value, then hands either the search result or the full list to the adapter, and finally
     * copies subCount into Constants.
     */
    private void filterData() {
        String openedPair = preferences.getString("openedChartIndex", "btc");
        String chartInterval = preferences.getString("chartInterval", "15m");
        boolean isOpen = preferences.getBoolean("chartOpened", true);
        if(data != null){
            for (SymbolItem i : data){
                if(i != null && i.getPairSymbol() != null && i.getPairSymbol().equals(openedPair)){
                    i.setChartOpened(isOpen);
                    i.setChartInterval(chartInterval);
                }
            }
        }

        // The filter is a case-insensitive substring match on name or pair symbol; filteredData is
        // rebuilt on every call, and the adapter shows either filteredData or data.
        if (filterText != null && !filterText.isEmpty()) {
            filteredData = new ArrayList<>();
            for (SymbolItem i : data) {
                // Both sides are lower-cased, so "eth" matches a name such as "Ethereum" or a pair
                // such as "ETH-USDT".
                if (i != null && (i.getName().toLowerCase().contains(filterText.toLowerCase()) || i.getPairSymbol().toLowerCase().contains(filterText.toLowerCase())))
                    filteredData.add(i);
            }
            adapter.updateData(filteredData);
        } else {
            adapter.updateData(data);
        }

        Constants.setSubCount(subCount);
        Log.d("TAG", "filterData: " + data.size());
    }

    @Override
    public void onDestroyView() {
        // The ad view is destroyed and the ad and banner references are dropped with the view; the
        // ad listener tests banner for null, so a late callback changes nothing.
        if (mAdView != null)
            mAdView.destroy();
        mAdView = null;
        banner = null;
        super.onDestroyView();
    }

    @Override
    public void scrollToTop() {
        // Tabs reselects this tab for the "all" push action while it is still being created,
        // before this fragment has a view; there is nothing to scroll then.
        if(rv == null)
            return;
        // SmoothScroll does the scrolling with the fragment's context and the list.
        new SmoothScroll().scrollToTop(requireContext(), rv);
    }
}
