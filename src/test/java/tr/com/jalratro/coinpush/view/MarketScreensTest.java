package tr.com.jalratro.coinpush.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import coinserver.CoinServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import tr.com.jalratro.coinpush.AppHost;
import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.TestServer;
import tr.com.jalratro.coinpush.adapters.AllSymbolsAdapter;
import tr.com.jalratro.coinpush.listener.RecyclerRowMoveCallback;
import tr.com.jalratro.coinpush.model.GetSubscribedSymbolsResponse;
import tr.com.jalratro.coinpush.model.SymbolItem;
import tr.com.jalratro.coinpush.util.Constants;
import tr.com.jalratro.coinpush.viewmodel.TabsViewModel;

/** Live prices (the socket), All coins and Movers, from the launcher intent through Tabs. */
@RunWith(RobolectricTestRunner.class)
public class MarketScreensTest {

    /**
     * The All coins list, which most row and column calls read.
     */
    private static final int ALL = R.id.allSymbolsRV;
    /**
     * The Robolectric application, used for the permission grant, the ANDROID_ID setting, the
     * default preferences and the shadow's record of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * TestServer creates this once per JVM, so its prices, alerts and sockets carry from one test
     * to the next.
     */
    private CoinServer server;
    /**
     * Each openTabs puts a new AppHost here, so every helper drives the latest launch.
     */
    private AppHost host;
    /**
     * Set only by openTabs; helpers that read views need it to have run first.
     */
    private Tabs tabs;

    /** A new device whose user exists (its first start ends on the slides), notifications allowed. */
    @Before
    public void setUp() {
        // TestServer.start also points Remote Config at this server before any launch.
        server = TestServer.start();
        // TestCoinPushApplication grants only INTERNET and ACCESS_NETWORK_STATE, so notifications
        // are granted here.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A new random id on every run, so the shared server never sees this device as one it
        // already knows.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        host = new AppHost();
        host.start(AppHost.launcherIntent());
        // Waits up to 20 seconds of run time for the slides.
        host.runUntil(SlideActivity.class, 20000);
    }

    /**
     * Launches the same device a second time, now expected to land on Tabs. It waits for the first
     * item list, then runs one more second so the adapters bind rows before row or column reads
     * them. It returns the view model for checks on items, gainers and losers.
     */
    private TabsViewModel openTabs() {
        host = new AppHost();
        host.start(AppHost.launcherIntent());
        tabs = host.runUntil(Tabs.class, 20000);
        until(() -> tabs.getViewModel().getItems().getValue() != null);
        host.run(1000);
        return tabs.getViewModel();
    }

    /**
     * Every wait in this class is capped at 30 seconds of run time.
     */
    private void until(BooleanSupplier condition) {
        host.runUntil(condition, 30000, () -> "timed out");
    }

    /**
     * Appends the user id straight after the path, so each path ends in a slash. Every call sends
     * the form field settoPremiumUser=true whatever the path. The response is closed without its
     * status being checked.
     */
    private void post(String path) throws IOException {
        new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + path + Constants.getUserID())
                .post(new FormBody.Builder().add("settoPremiumUser", "true").build()).build()).execute().close();
    }

    /** Waits until the server has this many pairs followed by the user. */
    private void followed(long count) {
        // Built once and sent again on each poll.
        Request request = new Request.Builder().url(server.baseUrl() + "/api/tradingpairs/v1/subscribed/" + Constants.getUserID()).build();
        until(() -> {
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                // Counts only entries with isHasSubscribed set, so followed(0) passes while the
                // server still lists pairs that are not followed.
                return count == new Gson().fromJson(response.body().string(), GetSubscribedSymbolsResponse.class)
                        .getSymbols().stream().filter(GetSubscribedSymbolsResponse.SubscipedSymbol::isHasSubscribed).count();
            } catch (IOException e) {
                // Wrapped because a BooleanSupplier cannot throw a checked exception.
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Moves the pair up in small steps until the server makes an alert for it; its type. */
    private String alert(String pair) {
        // Stops at the first new alert type or after 40 steps of 0.2 each. It then returns the
        // newest entry in the server's list.
        int before = server.alertTypes(pair).size();
        for (int i = 0; i < 40 && server.alertTypes(pair).size() == before; i++) server.tick(pair, 0.2);
        return server.alertTypes(pair).get(server.alertTypes(pair).size() - 1);
    }

    private static SymbolItem item(TabsViewModel vm, String pair) {
        // Throws NoSuchElementException if the pair is not in the current items.
        return vm.getItems().getValue().stream().filter(s -> s.getPairSymbol().equals(pair)).findFirst().get();
    }

    private static List<String> pairs(List<SymbolItem> items) {
        // Gives a plain list of pair names, compared with List.of in the split checks.
        return items.stream().map(SymbolItem::getPairSymbol).toList();
    }

    /**
     * Looked up in the current Tabs on every call rather than kept.
     */
    private RecyclerView list(int id) {
        return tabs.findViewById(id);
    }

    /**
     * Scrolls first because a RecyclerView holds view holders only for positions it has laid out.
     * Without the scroll, a far position would give null. The 100 ms run lets layout happen.
     */
    private View row(int listId, int position) {
        list(listId).scrollToPosition(position);
        host.run(100);
        return list(listId).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The 300 ms run lets the click's posted work and navigation finish before the next read.
     */
    private void tap(View parent, int id) {
        parent.findViewById(id).performClick();
        host.run(300);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Scrolls to every position in turn, so rows off screen are read too.
     */
    private List<String> column(int listId, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list(listId).getAdapter().getItemCount(); i++) out.add(text(row(listId, i), id));
        return out;
    }

    /**
     * A bottomTab of 0 keeps the current bottom tab, and a negative tab leaves the top TabLayout
     * alone. For example, open(0, 1) selects the second top tab under the current bottom tab.
     */
    private void open(int bottomTab, int tab) {
        if (bottomTab != 0) ((BottomNavigationView) tabs.findViewById(R.id.nav_view)).setSelectedItemId(bottomTab);
        host.run(300);
        if (tab >= 0) ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        host.run(300);
    }

    /**
     * The whole window, so views outside the current fragment, such as the sub overlay, can be
     * found.
     */
    private View screen() {
        return tabs.getWindow().getDecorView();
    }

    /**
     * The id of the navigation destination now shown in the host fragment.
     */
    private int destination() {
        return Navigation.findNavController(tabs, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** Percent texts all of one sign (0 counts as up), from the largest move down. */
    private static void assertMovers(List<String> percents, int sign) {
        // Starting at sign times MAX_VALUE lets the first value pass the order check. With sign 1
        // each value must be at least 0 and no larger than the one before, so 4, 1, 0 passes. With
        // sign -1 each must be below 0 and no smaller than the one before, so -5, -3 passes and
        // -3, -5 fails.
        double last = sign * Double.MAX_VALUE;
        for (String text : percents) {
            // Strips the percent sign and thousands commas, so "1,234.50%" parses as 1234.5.
            double p = Double.parseDouble(text.replace("%", "").replace(",", ""));
            assertTrue(percents.toString(), (sign > 0 ? p >= 0 : p < 0) && sign * (last - p) >= 0);
            last = p;
        }
    }

    /**
     * ADA is followed and DOT gets an alert before Tabs first opens, so the first list must
     * already carry both.
     */
    @Test
    public void pricesComeOverTheSocketAndANewSocketOpensAfterAFailure() throws Exception {
        post("/api/tradingpairs/v1/ADA-USDT/subscribetopair/");
        String dotAlert = alert("DOT-USDT");
        TabsViewModel vm = openTabs();
        List<SymbolItem> split = new ArrayList<>(vm.getGainers().getValue());
        split.addAll(vm.getLosers().getValue());
        // Twelve is the full pair count. Together with containsAll, it means gainers and losers
        // between them hold every item.
        assertTrue(split.size() == 12 && split.containsAll(vm.getItems().getValue()));
        assertTrue(item(vm, "ADA-USDT").isSub());
        assertEquals(dotAlert, item(vm, "DOT-USDT").getAlertType());

        // The row is taken before the tick and then watched, so the check is that the bound row's
        // own text changes.
        View btc = row(ALL, 0);
        server.tick("BTC-USDT", -1);
        // For example, 43210.5 must show as "43,210.50", with grouping and two decimals in
        // Locale.US.
        until(() -> text(btc, R.id.price).equals(String.format(Locale.US, "%,.2f", server.price("BTC-USDT"))));
        String linkAlert = alert("LINK-USDT");
        until(() -> linkAlert.equals(item(vm, "LINK-USDT").getAlertType()));

        // The real URL is kept so it can be put back once the failing socket has shown its banner.
        String socketUrl = Constants.getSocketUrl();
        Constants.setSocketUrl("ws://127.0.0.1:9/ws");
        tap(screen(), R.id.allSymbolsTxt); // the info page covers Tabs
        host.runUntil(WebViewActivity.class, 5000);
        host.back(); // Tabs resumes and opens a new socket, which fails
        View techDiff = tabs.findViewById(R.id.tech_diff_layout);
        until(() -> techDiff.getVisibility() == View.VISIBLE);
        // The banner must still show 5 seconds after the good URL is back. Only later must it go,
        // once a socket opened with the restored URL works.
        Constants.setSocketUrl(socketUrl);
        host.run(5000);
        assertEquals(View.VISIBLE, techDiff.getVisibility());
        until(() -> techDiff.getVisibility() == View.GONE);
        // A fresh tick that reaches the view model proves the new socket delivers prices.
        server.tick("BTC-USDT", 1);
        until(() -> item(vm, "BTC-USDT").getPrice() == server.price("BTC-USDT"));
    }

    @Test
    public void allCoinsFollowSearchChartShareAndTheAlertIcon() {
        // The alert is raised before Tabs opens, so AVAX's row starts with an alert icon.
        alert("AVAX-USDT");
        openTabs();
        View sub = tabs.findViewById(R.id.sub);
        // The sixth follow passes the free user's limit, so the server keeps 5 and the sub overlay
        // shows.
        for (int i = 0; i < 6; i++) tap(row(ALL, i), R.id.cl_img);
        followed(5);
        assertEquals(View.VISIBLE, sub.getVisibility());
        tap(screen(), R.id.sub_ok);
        // Tapping a followed row unfollows it, which drops the count to 4.
        tap(row(ALL, 0), R.id.cl_img);
        followed(4);
        // Follow-all for this free user only brings up the overlay again, and the count stays 4.
        tap(screen(), R.id.cl_subAll);
        assertEquals(View.VISIBLE, sub.getVisibility());
        followed(4);

        ((EditText) tabs.findViewById(R.id.search_edt)).setText("eth");
        host.run(100);
        assertEquals(List.of("ETH"), column(ALL, R.id.symbol_title));
        tap(screen(), R.id.img_del);
        assertEquals(12, list(ALL).getAdapter().getItemCount());

        // The row is fetched again after the tap because opening the chart binds it anew.
        tap(row(ALL, 1), R.id.symbol);
        View eth = row(ALL, 1);
        assertEquals(View.VISIBLE, eth.findViewById(R.id.cl_webview).getVisibility());
        WebView chart = eth.findViewById(R.id.webView);
        tap(eth, R.id.tv_interval_1h);
        assertTrue(shadowOf(chart).getLastLoadedUrl().endsWith("?symbol=ethusdt&interval=1h"));
        // The next paywall answer is an error, so the 1s interval, which asks the paywall first,
        // must fail with a toast and leave the chart on 1h.
        PaywallActivityLauncher.setNextResultForTests(new PaywallResult.Error(new PurchasesError(PurchasesErrorCode.UnknownError, "")));
        tap(eth, R.id.tv_interval_1s);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast()); // the paywall's answer
        assertTrue(shadowOf(chart).getLastLoadedUrl().endsWith("&interval=1h"));

        // Clicked directly, and the clock is idled 200 ms so the image can be written. The started
        // intent carries the send intent in EXTRA_INTENT, as a chooser intent does.
        eth.findViewById(R.id.cl_share).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/CoinPush-ETHUSDT.png"));
        assertTrue(new File(app.getCacheDir(), "images/CoinPush-ETHUSDT.png").length() > 0);

        // In the default order AVAX is eighth.
        View avax = row(ALL, 7);
        assertEquals("AVAX", text(avax, R.id.symbol_title));
        // The alert raised at the start must show some drawable other than black_circle.
        assertTrue(shadowOf(((ImageView) avax.findViewById(R.id.latest_alert)).getDrawable()).getCreatedFromResId() != R.drawable.black_circle);
        tap(avax, R.id.cl_latest_alert);
        assertEquals(R.id.navigation_latestAlerts, destination());
    }

    @Test
    public void moversAreSortedFollowedAndOpenInAll() throws Exception {
        // The form field makes this device premium, so follow-all below can follow every pair.
        post("/api/users/v1/updateusertopremiumuser/");
        TabsViewModel vm = openTabs();
        // Big moves both ways make sure each movers list has a clear entry. The test waits for
        // XRP, the later of the two ticks.
        server.tick("SOL-USDT", 25);
        server.tick("XRP-USDT", -25);
        until(() -> item(vm, "XRP-USDT").getPrice() == server.price("XRP-USDT"));
        open(R.id.navigation_gainers, -1);
        List<String> up = column(R.id.gainersRV, R.id.percent_up);
        assertMovers(up, 1);
        // For example, seven gainers must show "7 symbols".
        assertEquals(up.size() + " symbols", text(screen(), R.id.symbolCount));
        open(0, 1);
        assertEquals(R.id.navigation_losers, destination());
        List<String> down = column(R.id.losersRV, R.id.percent_up);
        assertMovers(down, -1);
        // Every pair appears in exactly one of the two lists.
        assertEquals(12, up.size() + down.size());
        open(0, 0);
        assertEquals(R.id.navigation_gainers, destination());

        // As a premium user, follow-all followed by a second tap follows all 12 and then none.
        tap(row(R.id.gainersRV, 0), R.id.cl_img);
        followed(1);
        assertEquals("1", text(screen(), R.id.active_sub_count));
        tap(screen(), R.id.cl_subAll);
        followed(12);
        tap(screen(), R.id.cl_subAll);
        followed(0);

        // Tapping a gainer's name moves to All with that pair's chart open. Its row there is found
        // by name, since the order differs.
        String top = text(row(R.id.gainersRV, 0), R.id.symbol_title);
        tap(row(R.id.gainersRV, 0), R.id.symbol);
        assertEquals(R.id.navigation_allSymbols, destination());
        View opened = row(ALL, column(ALL, R.id.symbol_title).indexOf(top)).findViewById(R.id.cl_webview);
        assertEquals(View.VISIBLE, opened.getVisibility());

        for (SymbolItem s : vm.getItems().getValue()) { // every pair back to at least its last close
            // Ticks each falling pair by the percent that undoes its move, plus 0.1. For -20 that
            // is 100 / 0.8 - 100 = 25, plus 0.1 gives 25.1, which leaves the pair just above its
            // last close.
            if (!s.IsUp()) server.tick(s.getPairSymbol(), 100 / (1 + s.getPercent() / 100) - 100 + 0.1);
        }
        until(() -> vm.getLosers().getValue().isEmpty());
        open(R.id.navigation_gainers, 1);
        // With no losers the tab shows its empty layout, whose button leads to All.
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.empty_layout).getVisibility());
        tap(screen(), R.id.gotoall);
        assertEquals(R.id.navigation_allSymbols, destination());
    }

    private static String message(String type, String data) {
        // Written with single quotes, then every one becomes a double quote. For example,
        // message("X", "1") gives {"messageType":"X","data":1}. Because of this, no value may
        // contain a quote.
        return ("{'messageType':'" + type + "','data':" + data + "}").replace('\'', '"');
    }

    private static String pair(int id, String symbol, double price) {
        // The close is always 100, so a price reads directly as a move: 105 is +5% and 97 is -3%.
        return "{'tradingPairID':" + id + ",'pairSymbol':'" + symbol + "','lastDayClosePrice':100,'price':" + price + ",'name':'" + symbol + "'}";
    }

    @Test
    public void theSocketSplitsGainersFromLosersAndSkipsBadMessages() {
        TabsViewModel vm = openTabs();
        // Five pairs against a close of 100. BTC 105, XRP 101 and BNB 100 are up, since 0 counts
        // as up. SOL 97 and ETH 99 are down.
        vm.onMessage(message("AllSymbolsWithPrice", "[" + pair(1, "BTC-USDT", 105) + "," + pair(2, "ETH-USDT", 99) + ","
                + pair(3, "BNB-USDT", 100) + "," + pair(4, "SOL-USDT", 97) + "," + pair(5, "XRP-USDT", 101) + "]"), 1);
        until(() -> vm.getItems().getValue().size() == 5);
        host.run(100);
        // Gainers come largest rise first, and losers largest fall first, so SOL at -3 comes
        // before ETH at -1.
        assertEquals(List.of("BTC-USDT", "XRP-USDT", "BNB-USDT"), pairs(vm.getGainers().getValue()));
        assertEquals(List.of("SOL-USDT", "ETH-USDT"), pairs(vm.getLosers().getValue()));

        // XRP at 96 is -4, so it leaves gainers and heads the losers.
        vm.onMessage(message("SymbolPrice", pair(5, "XRP-USDT", 96)), 1);
        host.run(100);
        assertEquals(List.of("BTC-USDT", "BNB-USDT"), pairs(vm.getGainers().getValue()));
        assertEquals(List.of("XRP-USDT", "SOL-USDT", "ETH-USDT"), pairs(vm.getLosers().getValue()));

        // Broken JSON, an empty object, null data, and an unknown type that carries an ETH price
        // of 1. None may throw, and none may change a price or a list.
        for (String bad : new String[]{"{", "{}", message("SymbolPrice", "null"), message("Unknown", pair(2, "ETH-USDT", 1))}) {
            vm.onMessage(bad, 1);
        }
        host.run(100);
        assertEquals(99, item(vm, "ETH-USDT").getPrice(), 0);
        assertEquals(5, vm.getGainers().getValue().size() + vm.getLosers().getValue().size());
    }

    @Test
    public void aFreeUserFollowsUpToTheLimitCountingCoinsFollowedBefore() throws Exception {
        // Five pairs are followed on the server before Tabs opens, so the free limit is already
        // reached.
        for (String pair : new String[]{"BTC", "ETH", "BNB", "SOL", "XRP"}) post("/api/tradingpairs/v1/" + pair + "-USDT/subscribetopair/");
        openTabs();
        // The sixth follow is refused, the count stays 5, and the overlay shows.
        tap(row(ALL, 5), R.id.cl_img); // ADA
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.sub).getVisibility());
        followed(5);
        // Unfollowing BTC frees a place, so the next tap on ADA brings the count back to 5.
        tap(row(ALL, 0), R.id.cl_img); // BTC, followed
        followed(4);
        tap(row(ALL, 5), R.id.cl_img);
        followed(5);
        open(R.id.navigation_gainers, -1);
        assertEquals("5", text(screen(), R.id.active_sub_count));
    }

    @Test
    public void aDraggedOrderIsKeptAcrossRestarts() {
        openTabs();
        RecyclerView all = list(ALL);
        // The default order, which the drag below changes.
        assertEquals(List.of("BTC", "ETH", "BNB", "SOL"), column(ALL, R.id.symbol_title).subList(0, 4));
        RecyclerRowMoveCallback drag = new RecyclerRowMoveCallback((AllSymbolsAdapter) all.getAdapter());
        // Rows are fetched again on each step because positions move. Moving 0 to 1 gives ETH,
        // BTC, BNB. Moving 1 to 2 then gives ETH, BNB, BTC.
        for (int i = 0; i < 2; i++) drag.onMove(all, all.getChildViewHolder(row(ALL, i)), all.getChildViewHolder(row(ALL, i + 1)));
        List<String> dragged = column(ALL, R.id.symbol_title);
        assertEquals(List.of("ETH", "BNB", "BTC", "SOL"), dragged.subList(0, 4));
        open(R.id.navigation_gainers, -1); // All pauses and saves the order

        // A new launch of the app, which must read the saved order back.
        openTabs();
        assertEquals(dragged, column(ALL, R.id.symbol_title));
    }

    @Test
    public void aPairWithNoSavedPlaceTakesTheFreeSlotOfTheDraggedOrder() {
        openTabs();
        RecyclerView all = list(ALL);
        // One move swaps the first two pairs.
        new RecyclerRowMoveCallback((AllSymbolsAdapter) all.getAdapter()).onMove(all, all.getChildViewHolder(row(ALL, 0)), all.getChildViewHolder(row(ALL, 1)));
        List<String> dragged = column(ALL, R.id.symbol_title);
        open(R.id.navigation_gainers, -1); // All pauses and saves the order
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(app);
        // Waits for the save to finish before the saved places are edited.
        until(() -> saved.getBoolean("isDragged", false));
        saved.edit().remove("2").apply(); // ETH as if it were listed after the order was saved

        openTabs();
        // ETH, with no saved place, must land in the one slot left free, so the whole order
        // matches the dragged one.
        assertEquals(dragged, column(ALL, R.id.symbol_title));
    }

    @Test
    public void anAlertWhileSearchingRedrawsNoOtherRow() {
        TabsViewModel vm = openTabs();
        ((EditText) tabs.findViewById(R.id.search_edt)).setText("coin");
        host.run(100);
        // Only names containing "coin" remain, so the filtered list no longer matches positions in
        // the full list.
        assertEquals(List.of("BTC", "DOGE", "LTC"), column(ALL, R.id.symbol_title));
        List<String> prices = column(ALL, R.id.price);
        // ETH is filtered out. Notifying its full-list position in the filtered list would rebind
        // DOGE, so every shown price must stay the same.
        String ethAlert = alert("ETH-USDT"); // ETH is second in the whole list
        until(() -> ethAlert.equals(item(vm, "ETH-USDT").getAlertType()));
        host.run(300);
        assertEquals(prices, column(ALL, R.id.price));
    }

    @Test
    public void finishingTabsClosesItsPriceSocket() {
        openTabs();
        // Counted after Tabs opens; finishing must drop it by exactly one.
        int open = server.socketCount();
        tabs.finish();
        until(() -> server.socketCount() == open - 1);
    }

    /** A GoingUp alert on the pair, sent to all users, raised this many minutes ago. */
    private static String alertAllUsers(String pair, int minutesAgo) {
        // Dates go out in GMT without a zone suffix.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The L keeps minutes times 60000 in long arithmetic.
        String date = format.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        // The title is the pair without its dash, for example BTC-USDT becomes BTCUSDT.
        return message("AlertAllUsers", "{'title':'" + pair.replace("-", "") + "','alertType':'GoingUp','date':'" + date + "'}");
    }

    private static int icon(View row) {
        // The resource id the row's alert drawable was made from.
        return shadowOf(((ImageView) row.findViewById(R.id.latest_alert)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aRowBoundAgainKeepsTheAlertIconForTheNewAlertsHalfHour() {
        TabsViewModel vm = openTabs();
        open(R.id.navigation_gainers, -1);
        View top = row(R.id.gainersRV, 0);
        for (int minutesAgo : new int[]{29, 0}) { // an alert with a minute left, then a new one
            vm.onMessage(alertAllUsers(text(top, R.id.symbol_title) + "-USDT", minutesAgo), 1);
            host.run(300);
        }
        // Two minutes on, the 29-minute alert is past its half hour while the new one is 2 minutes
        // old, so the up icon must remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(R.drawable.up, icon(top));

        open(R.id.navigation_allSymbols, -1);
        EditText search = tabs.findViewById(R.id.search_edt);
        for (String text : new String[]{"u", "us", "usd"}) { // each filter binds the rows again
            // The first two rounds send 29-minute alerts and the last sends fresh ones. After the
            // clock moves two minutes, each row shows up only if its last bind used the newest
            // alert.
            for (SymbolItem s : vm.getItems().getValue()) vm.onMessage(alertAllUsers(s.getPairSymbol(), text.equals("usd") ? 0 : 29), 1);
            search.setText(text);
            host.run(1000);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        for (int i = 0; i < list(ALL).getChildCount(); i++) assertEquals(R.drawable.up, icon(list(ALL).getChildAt(i)));
    }

    @Test
    public void pricesOfTenMillionAndMoreKeepAllTheirDigits() {
        TabsViewModel vm = openTabs();
        // A large enough move lifts BTC to ten million or more.
        server.tick("BTC-USDT", 30000);
        until(() -> item(vm, "BTC-USDT").getPrice() == server.price("BTC-USDT"));
        String price = String.format(Locale.US, "%,.2f", server.price("BTC-USDT"));
        assertEquals(price, text(row(ALL, 0), R.id.price)); // the live price
        open(R.id.navigation_gainers, -1);
        // The gainers row is found by name, since BTC's place there depends on the other moves.
        assertEquals(price, text(row(R.id.gainersRV, column(R.id.gainersRV, R.id.symbol_title).indexOf("BTC")), R.id.price));
        open(R.id.navigation_allSymbols, -1);
        assertEquals(price, text(row(ALL, 0), R.id.price)); // the row bound again
    }
}
