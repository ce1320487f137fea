/*
 * Exercises the tab screens of a user the test server already knows: signals, news, settings,
 * alert types and info pages. The knownUser method creates that user over HTTP under a fresh
 * ANDROID_ID and stores its id, so start can launch straight into Tabs and select a
 * bottom-navigation item. The model method posts forms or sends GETs to the server and returns the
 * model field of the JSON reply; tests compare that with what the screens and view model show. The
 * alert method makes the server emit alerts, while host.run and until advance the looper so socket
 * messages and fetches arrive. Several tests set Constants directly to switch the user type, id or
 * base URL.
 */
package tr.com.jalratro.coinpush.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import coinserver.CoinServer;
import io.javalin.Javalin;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import tr.com.jalratro.coinpush.AppHost;
import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.TestServer;
import tr.com.jalratro.coinpush.adapters.AlertAdapter;
import tr.com.jalratro.coinpush.adapters.NewsAdapter;
import tr.com.jalratro.coinpush.model.AlertItem;
import tr.com.jalratro.coinpush.model.NewsModel;
import tr.com.jalratro.coinpush.model.SymbolItem;
import tr.com.jalratro.coinpush.util.Constants;

/**
 * Signals, News, Settings, Alert types and the info pages against the server stand-in, on a new
 * device whose user the server already knows, so the launcher intent leads straight to Tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class TabScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One AppHost serves each test's launches and tab switches.
     */
    private final AppHost host = new AppHost();
    /**
     * JUnit builds a new instance per test, so this runs before every test;
     * scrollingNewsToTheEndLoadsTheNextPage swaps in its own server for a while.
     */
    private CoinServer server = TestServer.start();
    private String userId;
    private Tabs tabs;

    /**
     * Writes a new ANDROID_ID, creates a user named after it plus "0", and stores the returned id
     * under userId so the launch finds an account. When premium is true, it also marks the user
     * premium on the server.
     */
    private void knownUser(boolean premium) throws Exception {
        String androidId = UUID.randomUUID().toString();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        userId = model("/api/users/v2/Create", "username", androidId + "0").getAsJsonObject().get("userID").getAsString();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userId", userId).commit();
        if (premium) model("/api/users/v1/updateusertopremiumuser/" + userId, "userID", userId, "settoPremiumUser", "true");
    }

    /** The model of the stand-in's reply: a POST of the form (name, value, ...), or a GET without one. */
    private JsonElement model(String path, String... form) throws Exception {
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path);
        FormBody.Builder body = new FormBody.Builder();
        // The form is read in name/value pairs. An odd count leaves the last name without a value,
        // and the index past the end throws.
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        // With no pairs the request stays a GET; any pair turns it into a POST of the form.
        if (form.length > 0) request.post(body.build());
        String reply = new OkHttpClient().newCall(request.build()).execute().body().string();
        // Only the model member of the reply's top-level object is returned; whether it is an
        // object or an array depends on the endpoint.
        return JsonParser.parseString(reply).getAsJsonObject().get("model");
    }

    private boolean userFlag(String name) throws Exception {
        // Reads one boolean from the server's copy of the user, such as notifyNews, to confirm the
        // app saved a setting remotely.
        return model("/api/users/v2/userId/" + userId).getAsJsonObject().get(name).getAsBoolean();
    }

    private void start(int tab) {
        host.start(AppHost.launcherIntent());
        // Waits up to 20 s for Tabs before selecting the tab.
        tabs = host.runUntil(Tabs.class, 20000);
        tab(tab);
    }

    private void tab(int itemId) {
        ((BottomNavigationView) tabs.findViewById(R.id.nav_view)).setSelectedItemId(itemId);
        // Selecting the item changes the navigation destination; 1.5 s of looper time lets the new
        // fragment load before the test reads it.
        host.run(1500);
    }

    private void until(BooleanSupplier condition) {
        // Fails with "Timed out" if the condition is still false after 20 s.
        host.runUntil(condition, 20000, () -> "Timed out");
    }

    private void click(int id) {
        tabs.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return tabs.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) tabs.findViewById(id)).getText().toString();
    }

    private RecyclerView list(int id) {
        return tabs.findViewById(id);
    }

    private int rows(int list) {
        return list(list).getAdapter().getItemCount();
    }

    private Intent nextStarted() {
        // Pops the next activity intent the app started, so each call sees a newer launch.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Makes at least a GoingUp alert on each pair: small steps end its cool-down, then it jumps 12%. */
    private void alert(String... pairs) {
        for (String pair : pairs) {
            for (int i = 0; i < 10; i++) server.tick(pair, 0.01);
            server.tick(pair, 12);
        }
    }

    /**
     * Opens Signals and waits for its list and the socket's symbols; fills in the ids shown and the
     * ids the server lists for the user when asked as the app asks.
     */
    private List<AlertItem> signals(List<Integer> ids, List<Integer> serverIds) throws Exception {
        start(R.id.navigation_latestAlerts);
        // The alerts and the socket's symbol items must both be loaded before the lists are
        // compared.
        until(() -> tabs.getViewModel().getAlerts().getValue() != null && tabs.getViewModel().getItems().getValue() != null);
        // The query uses 250 per page, page 1 and followed symbols only, giving serverIds in the
        // server's order.
        for (JsonElement a : model("/api/alerts/v2/" + userId + "?pageSize=250&pageNumber=1&onlyFollowedSymbols=true").getAsJsonArray()) {
            serverIds.add(a.getAsJsonObject().get("alertId").getAsInt());
        }
        List<AlertItem> alerts = tabs.getViewModel().getAlerts().getValue();
        // The returned list is the view model's own list, so tests can read it later and watch
        // alerts that arrive afterwards.
        ids.addAll(alerts.stream().map(AlertItem::getAlertId).collect(Collectors.toList()));
        return alerts;
    }

    private List<String> chartsOpenInAll() {
        // Asserts the navigation landed on the all-symbols tab before reading which charts are
        // open.
        assertEquals(R.id.navigation_allSymbols, Navigation.findNavController(tabs, R.id.nav_host_fragment).getCurrentDestination().getId());
        return tabs.getViewModel().getItems().getValue().stream().filter(SymbolItem::isChartOpened)
                .map(s -> s.getPairSymbol().replace("-", "")).collect(Collectors.toList());
    }

    @Test
    public void signalsOfAFreeUserAreFiveThenTheUpgradeRowWithAffiliateLinksAndNewAlertsOnTop() throws Exception {
        knownUser(false);
        // Following every pair with an empty token makes all six alerted pairs count for this
        // user.
        model("/api/tradingpairs/v1/subscribetoallpairs/" + userId, "fcmToken", "");
        alert("BTC-USDT", "ETH-USDT", "BNB-USDT", "SOL-USDT", "XRP-USDT", "ADA-USDT");
        List<Integer> ids = new ArrayList<>(), serverIds = new ArrayList<>();
        List<AlertItem> alerts = signals(ids, serverIds);
        // A free user sees the server's first five alerts in the same order, followed by one extra
        // row.
        assertEquals(serverIds.subList(0, 5), ids);
        assertEquals(6, rows(R.id.alertsRV));
        assertEquals(0, list(R.id.alertsRV).getAdapter().getItemViewType(5)); // the upgrade row
        assertFalse(visibility(R.id.search_edt) == View.VISIBLE); // no search for a free user

        // Affiliate display is switched on before the row is expanded again, so the expanded row
        // picks it up.
        Constants.setWillShowAff(true);
        Constants.setAffUrl("aff.example/coinpush");
        View row = list(R.id.alertsRV).findViewHolderForAdapterPosition(0).itemView;
        row.performClick(); // closes the first row, which opens expanded
        // The second click expands the row again, now with the affiliate settings applied.
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.aff_view).getVisibility());
        row.findViewById(R.id.sell).performClick();
        assertEquals(Uri.parse("http://aff.example/coinpush"), nextStarted().getData());

        alert("LINK-USDT");
        until(() -> alerts.get(0).getAlertId() > ids.get(0)); // fetched by id 7 s after the socket's Alert
        // The free list still holds exactly five alerts after the new one goes on top.
        assertEquals(5, alerts.size());
        // The chart image URL ends with the alert's own id.
        assertTrue(alerts.get(0).getChartImageUrl().endsWith("/chart/" + alerts.get(0).getAlertId()));
        assertEquals(View.VISIBLE, visibility(R.id.new_alert_cl));
        // Lets the recycler lay out again before the top row is read.
        host.run(100);
        View top = list(R.id.alertsRV).findViewHolderForAdapterPosition(0).itemView;
        assertTrue(((TextView) top.findViewById(R.id.symbol_title_txt)).getText().toString().contains("LINK"));
    }

    @Test
    public void signalsOfAPremiumUserAreAllOfTheFollowedPairsSearchableAndASnapshotOpensTheCoinInAll() throws Exception {
        knownUser(true);
        // Only BTC, ETH and LINK are followed, so SOL alerts generated below must not appear.
        model("/api/tradingpairs/v1/BTC-USDT/subscribetopair/" + userId, "fcmToken", "");
        model("/api/tradingpairs/v1/ETH-USDT/subscribetopair/" + userId, "fcmToken", "");
        model("/api/tradingpairs/v1/LINK-USDT/subscribetopair/" + userId, "fcmToken", "");
        // Three rounds on four pairs leave more than five alerts from the followed three, enough
        // to prove a premium user has no cap.
        for (int i = 0; i < 3; i++) alert("BTC-USDT", "ETH-USDT", "SOL-USDT", "LINK-USDT");
        List<Integer> ids = new ArrayList<>(), serverIds = new ArrayList<>();
        List<AlertItem> alerts = signals(ids, serverIds);
        // Premium sees every server alert in order, with no upgrade row.
        assertEquals(serverIds, ids);
        assertTrue(ids.size() > 5);
        ((EditText) tabs.findViewById(R.id.search_edt)).setText("eth");
        // Search ignores case: "eth" keeps just the ETHUSDT rows.
        assertEquals(alerts.stream().filter(a -> a.getTitle().equals("ETHUSDT")).count(), rows(R.id.alertsRV));
        // Typing "link" under this locale checks the filter still matches LINKUSDT; the default
        // locale is restored before the count is asserted.
        Locale.setDefault(new Locale("tr", "TR")); // where "I" lowers to a dotless "ı"
        ((EditText) tabs.findViewById(R.id.search_edt)).setText("link");
        Locale.setDefault(Locale.US);
        assertEquals(alerts.stream().filter(a -> a.getTitle().equals("LINKUSDT")).count(), rows(R.id.alertsRV));
        ((EditText) tabs.findViewById(R.id.search_edt)).setText("");
        // Clearing the search brings every alert back.
        assertEquals(ids.size(), rows(R.id.alertsRV));
        host.run(300);
        // The first row's snapshot must switch to the all-symbols tab with only that alert's chart
        // open.
        list(R.id.alertsRV).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.snapshot_view).performClick();
        host.run(1500);
        assertEquals(List.of(alerts.get(0).getTitle()), chartsOpenInAll());
    }

    @Test
    public void subscribingToAllFromAnEmptySignalsListShowsTheAlertsAndSendsTheLatestToken() throws Exception {
        knownUser(true);
        // The new user follows nothing, so the list is empty and the empty layout shows.
        alert("BTC-USDT");
        start(R.id.navigation_latestAlerts);
        until(() -> tabs.getViewModel().getAlerts().getValue() != null);
        assertEquals(View.VISIBLE, visibility(R.id.empty_layout));
        // Stored after start-up: the server must end up with this token, so subscribe-all reads it
        // at click time.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fcmtoken", "refreshed-token").commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        click(R.id.cl_subAll);
        until(() -> rows(R.id.alertsRV) > 0);
        assertEquals(View.GONE, visibility(R.id.empty_layout));
        assertEquals("refreshed-token", server.fcmToken(userId));
    }

    @Test
    public void theFreeSignalsListShowsAtMostFiveAlertsThenTheUpgradeRow() {
        // Worked sizes for a free user: 0, 3, 5 and 10 alerts give 0, 4, 6 and 6 rows.
        for (int size : new int[]{0, 3, 5, 10}) {
            ArrayList<AlertItem> alerts = new ArrayList<>();
            for (int i = 0; i < size; i++) alerts.add(new AlertItem());
            AlertAdapter adapter = new AlertAdapter(alerts, app, null, symbol -> { });
            // The user type is read at count time, so the same adapter switches between type 1 and
            // type 3 without being rebuilt.
            Constants.setUserType(1);
            // An empty list gets no upgrade row; otherwise the count is at most five alerts plus
            // one.
            int rows = size == 0 ? 0 : Math.min(size, 5) + 1;
            assertEquals(rows, adapter.getItemCount());
            // Only the last row has type 0; every row before it has type 1.
            for (int i = 0; i < rows; i++) assertEquals(i == rows - 1 ? 0 : 1, adapter.getItemViewType(i));
            Constants.setUserType(3);
            // Type 3 sees every alert, all of type 1, with no extra row.
            assertEquals(size, adapter.getItemCount());
            for (int i = 0; i < size; i++) assertEquals(1, adapter.getItemViewType(i));
        }
    }

    @Test
    public void newsFiltersTurnsNotificationsOnAndOffOpensAnArticleAndATicker() throws Exception {
        knownUser(true);
        start(R.id.navigation_news);
        List<JsonElement> page = new ArrayList<>();
        // Fetches the first 100 news the way the app pages them.
        model("/api/news/v1/" + userId + "?pageSize=100&pageNumber=1").getAsJsonArray().forEach(page::add);
        assertEquals(page.size(), rows(R.id.newsRV));
        click(R.id.search_edt); // high impact only
        // Ratings sit inside an escaped JSON string, hence the escaped quote. The pattern counts
        // magnitudes of 70 to 99 or any three digits, so 85 and -70 pass while 69 does not.
        assertEquals(page.stream().filter(n -> n.toString().matches(".*rating\\\\\":-?([7-9][0-9]|[0-9]{3}).*")).count(), rows(R.id.newsRV));
        click(R.id.search_edt);
        assertEquals(page.size(), rows(R.id.newsRV));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Each click toggles the setting, first on and then off. The in-memory flag, the stored
        // preference and the server's flag must all agree; the preference default is !on, so a
        // missing key fails.
        for (boolean on : new boolean[]{true, false}) {
            click(R.id.cl_subPlus85RatingNotifications);
            host.run(1000);
            assertEquals(List.of(on, on, on), List.of(Constants.isSubPlus85News(), preferences.getBoolean("notifyNews", !on), userFlag("notifyNews")));
        }
        Constants.setUserID("unknown-user"); // the server answers 404: the flag stays off
        click(R.id.cl_subPlus85RatingNotifications);
        host.run(1000);
        assertFalse(Constants.isSubPlus85News() || preferences.getBoolean("notifyNews", false));
        Constants.setUserID(userId);

        // Clicking a news row loads that news url into the tab's web view.
        list(R.id.newsRV).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run(1000);
        assertEquals(page.get(0).getAsJsonObject().get("url").getAsString(), shadowOf((WebView) tabs.findViewById(R.id.webView)).getLastLoadedUrl());
        click(R.id.close_btn);
        host.run(1500);
        // Clicking the second row's impact label must open the all-symbols tab with exactly one
        // chart open.
        list(R.id.newsRV).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textViewImpact).performClick();
        host.run(1500);
        List<String> opened = chartsOpenInAll();
        assertEquals(1, opened.size());
        // That chart's coin, with USDT removed, must be the ticker in the row's escaped JSON.
        assertTrue(page.get(1).toString().contains("ticker\\\":\\\"" + opened.get(0).replace("USDT", "") + "\\\""));
    }

    @Test
    public void scrollingNewsToTheEndLoadsTheNextPage() throws Exception {
        // A separate server with 120 extra older news; the config is pointed at it so the app uses
        // it from start-up on.
        server = CoinServer.start(0, 0);
        try {
            server.addOlderNews(120);
            TestServer.pointConfigAt(server.baseUrl() + "/remoteconfig");
            knownUser(false);
            start(R.id.navigation_news);
            // The first page holds 100 rows; scrolling to row 99 must load one more page, reaching
            // 132.
            assertEquals(100, rows(R.id.newsRV));
            list(R.id.newsRV).scrollToPosition(99);
            until(() -> rows(R.id.newsRV) == 132);
            host.run(1000);
            // Still 132 a second later, so the end of the list did not trigger another load.
            assertEquals(132, rows(R.id.newsRV));
        } finally {
            server.stop();
            TestServer.start();
        }
    }

    @Test
    public void theHighImpactFilterKeepsNewsWithAnyRatingBeyond69() {
        ArrayList<NewsModel> news = new ArrayList<>();
        // Worked case: with the filter on, 69 fails, -70 passes, the pair 10 and 85 passes on 85,
        // and null, empty and null results fail, leaving 2 of 6.
        for (String result : new String[]{"[{\"ticker\":\"A\",\"rating\":69}]", "[{\"ticker\":\"A\",\"rating\":-70}]",
                "[{\"ticker\":\"A\",\"rating\":10},{\"ticker\":\"B\",\"rating\":85}]", "[{\"ticker\":\"A\",\"rating\":null}]", "", null}) {
            JsonObject item = new JsonObject();
            item.addProperty("result", result);
            news.add(new Gson().fromJson(item, NewsModel.class));
        }
        NewsAdapter adapter = new NewsAdapter(news, app, null, ticker -> { });
        adapter.setFilterEnabled(true);
        adapter.filterData();
        assertEquals(2, adapter.getItemCount());
        adapter.setFilterEnabled(false);
        adapter.filterData();
        assertEquals(6, adapter.getItemCount());
    }

    @Test
    public void settingsShowTheUserAndEarnedDaysShareTheInvitationAndSendAMessage() throws Exception {
        knownUser(false);
        model("/api/users/v2/Create", "username", "invitee-" + userId, "ref", userId); // makes the user type 4
        start(R.id.navigation_users);
        // The user id is shown followed by one space.
        assertEquals(userId + " ", text(R.id.test));
        assertEquals(View.VISIBLE, visibility(R.id.not_premium));
        assertEquals(View.INVISIBLE, visibility(R.id.premium));
        assertEquals(View.VISIBLE, visibility(R.id.cl_green));
        // The referral above earned 7 premium days.
        assertTrue(text(R.id.days_earned_txt).startsWith("7 premium days earned, "));

        click(R.id.share_btn);
        String link = model("/api/users/v2/userId/" + userId).getAsJsonObject().get("invitationLink").getAsString();
        // Sharing goes through a chooser whose wrapped intent carries the invitation link as text;
        // the same link is also on the clipboard.
        assertEquals(link, ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        int messages = server.messageCount();
        click(R.id.send_btn);
        host.run(1000);
        assertNull(ShadowToast.getTextOfLatestToast()); // an empty message sends nothing
        ((EditText) tabs.findViewById(R.id.message_edt)).setText("Please add more coins");
        click(R.id.send_btn);
        // The field is cleared as soon as send is clicked, before the server answers.
        assertEquals("", text(R.id.message_edt));
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        // Exactly one more message reached the server.
        assertEquals(messages + 1, server.messageCount());
    }

    @Test
    public void daysLeftAreWholeDaysAndAtLeastOneAndTypeThreeSeesThePremiumPanel() throws Exception {
        knownUser(false);
        start(R.id.navigation_users);
        String[] expireDate = new String[1];
        // A local Javalin server answers free usage with 14 earned days and the expiry held in
        // expireDate[0]. The one-element array lets the handler see each loop pass's new value.
        Javalin freeUsage = Javalin.create().get("/api/users/v1/freeusage/{userId}", ctx -> ctx.contentType("application/json")
                .result("{\"model\":{\"earnedDays\":14,\"expireDate\":\"" + expireDate[0] + "\"}}")).start(0);
        try {
            // Only Constants' base URL moves to this server while Tabs stays open.
            Constants.setBaseUrl("http://127.0.0.1:" + freeUsage.port());
            SimpleDateFormat format = new SimpleDateFormat(app.getString(R.string.datetime_format), Locale.getDefault());
            // Worked cases: 36 hours left shows 1 day and 73 hours shows 3, rounded down; 2 hours
            // still shows 1. The last case uses type 3, whose green panel is hidden.
            for (int[] hoursAndDaysLeft : new int[][]{{36, 1}, {2, 1}, {73, 3}, {0, 0}}) {
                Calendar expire = Calendar.getInstance();
                expire.add(Calendar.HOUR_OF_DAY, hoursAndDaysLeft[0]);
                expireDate[0] = format.format(expire.getTime());
                Constants.setUserType(hoursAndDaysLeft[1] > 0 ? 4 : 3); // last: a premium user
                // Leaving the settings tab and coming back makes it read free usage again.
                tab(R.id.navigation_latestAlerts);
                tab(R.id.navigation_users);
                String left = hoursAndDaysLeft[1] > 0 ? "14 premium days earned, " + hoursAndDaysLeft[1] + " left!" : "";
                assertEquals(left, visibility(R.id.cl_green) == View.VISIBLE ? text(R.id.days_earned_txt) : "");
            }
            assertEquals(View.VISIBLE, visibility(R.id.premium));
            assertEquals(View.INVISIBLE, visibility(R.id.not_premium));
        } finally {
            freeUsage.stop();
        }
    }

    /** Whether alert type 1 to 8 is ticked. */
    private static boolean ticked(Activity types, int alertType) {
        // Tick images in the order of alert types 1 to 8.
        int[] ticks = {R.id.check_squeeze_img, R.id.check_going_up_img, R.id.check_going_down_img, R.id.check_break_up_img,
                R.id.check_break_down_img, R.id.check_sudden_volume_img, R.id.check_daily_extreme_img, R.id.check_daily_extreme_up_img};
        // A type counts as ticked when its image was created from R.drawable.checked.
        return shadowOf(((ImageView) types.findViewById(ticks[alertType - 1])).getDrawable()).getCreatedFromResId() == R.drawable.checked;
    }

    private String followedTypes() throws Exception {
        // Joins the local list and the server's JSON array, for example "[1, 3, 4, 5, 6]
        // [1,3,4,5,6]".
        return Constants.getFollowedAlertTypeIds() + " " + model("/api/users/v2/userId/" + userId).getAsJsonObject().get("followedAlertTypeIds");
    }

    @Test
    public void alertTypesTickTheFollowedOnesAndSaveTheToggledSelection() throws Exception {
        knownUser(true);
        start(R.id.navigation_latestAlerts);
        click(R.id.cl_signal_types);
        SignalTypesActivity types = host.runUntil(SignalTypesActivity.class, 5000);
        for (int type = 1; type <= 8; type++) assertEquals(type <= 5, ticked(types, type)); // a new user follows 1 to 5
        // Turns going-up (type 2) off and sudden-volume (type 6) on.
        types.findViewById(R.id.check_going_up).performClick();
        types.findViewById(R.id.check_sudden_volume).performClick();
        assertFalse(ticked(types, 2));
        assertTrue(ticked(types, 6));
        types.findViewById(R.id.close_btn).performClick();
        host.runUntil(Tabs.class, 5000);
        // Closing saves the toggled selection both in Constants and on the server.
        assertEquals("[1, 3, 4, 5, 6] [1,3,4,5,6]", followedTypes());
    }

    @Test
    public void aFailedAlertTypesSaveShowsTheErrorAndStaysAndAFreeUserIsSentToThePaywall() throws Exception {
        knownUser(false);
        // The activity is started directly, not through start-up, so Constants must be filled in
        // by hand.
        Constants.setBaseUrl(server.baseUrl());
        Constants.setUserType(3);
        Constants.setUserID("unknown-user"); // the server answers 404
        Constants.setFollowedAlertTypeIds(new ArrayList<>(List.of(1, 2)));
        Intent intent = new Intent(app, SignalTypesActivity.class);
        SignalTypesActivity types = (SignalTypesActivity) host.start(intent);
        // Unticks squeeze (type 1) from the followed [1, 2].
        types.findViewById(R.id.check_squeeze).performClick();
        types.findViewById(R.id.close_btn).performClick();
        // The failed save shows an error dialog, keeps the activity open and leaves Constants at
        // [1, 2].
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(types.isFinishing());
        assertEquals(List.of(1, 2), Constants.getFollowedAlertTypeIds());

        ShadowDialog.getLatestDialog().dismiss();
        // With the real id, the still-pending toggle saves on the next close: [2] locally and on
        // the server.
        Constants.setUserID(userId);
        types.findViewById(R.id.close_btn).performClick();
        until(types::isFinishing);
        assertEquals("[2] [2]", followedTypes());

        Constants.setUserType(1);
        // Presets the paywall's next result to a purchase.
        PaywallActivityLauncher.setNextResultForTests(new PaywallResult.Purchased(null));
        SignalTypesActivity free = (SignalTypesActivity) host.start(intent);
        // A type 1 user's tap opens the paywall instead of ticking squeeze.
        free.findViewById(R.id.check_squeeze).performClick();
        host.run(500);
        assertFalse(ticked(free, 1));
        assertEquals(3, Constants.getUserType()); // the paywall was shown, and this test's purchase answered it
    }

    @Test
    public void eachTabsInfoIconAndTitleOpenItsInfoPageAndCloseReturns() throws Exception {
        knownUser(false);
        start(R.id.navigation_allSymbols);
        // The gainers tab appears twice; the second pass selects its losers sub-tab.
        int[] tabIds = {R.id.navigation_allSymbols, R.id.navigation_gainers, R.id.navigation_gainers, R.id.navigation_latestAlerts, R.id.navigation_news};
        int[] titles = {R.id.allSymbolsTxt, R.id.todays_gainers_txt, R.id.todays_losers_txt, R.id.latestAlertsTxt, R.id.news_txt};
        String[] pages = {"all", "gainers", "losers", "signals", "news"};
        for (int i = 0; i < tabIds.length; i++) {
            tab(tabIds[i]);
            if (pages[i].equals("losers")) ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabAt(1).select();
            host.run(1000);
            // The info icon and the title must each open the same page.
            for (int view : new int[]{R.id.imgGetInfo, titles[i]}) {
                click(view);
                WebViewActivity info = host.runUntil(WebViewActivity.class, 5000);
                String url = info.getIntent().getStringExtra("url");
                // The page URL passed as the url extra is also what the web view loaded.
                assertTrue(url, url.endsWith("/content/info/" + pages[i] + "-info.html"));
                assertEquals(url, shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadedUrl());
                info.findViewById(R.id.close_btn).performClick();
                host.runUntil(Tabs.class, 5000);
            }
        }
    }

    @Test
    public void aFreeUserWithNoSignalsYetSeesTheFirstNewAlert() throws Exception {
        knownUser(false);
        List<AlertItem> alerts = signals(new ArrayList<>(), new ArrayList<>());
        assertTrue(alerts.isEmpty());
        alert("LINK-USDT");
        until(() -> !alerts.isEmpty()); // fetched by id 7 s after the socket's Alert
        assertEquals("LINKUSDT", alerts.get(0).getTitle());
    }

    @Test
    public void theFreeSignalsListStaysWholeWhenItsAlertsAreReplaced() throws Exception {
        knownUser(false);
        model("/api/tradingpairs/v1/subscribetoallpairs/" + userId, "fcmToken", "");
        alert("BTC-USDT");
        List<AlertItem> alerts = signals(new ArrayList<>(), new ArrayList<>());
        AlertAdapter adapter = (AlertAdapter) list(R.id.alertsRV).getAdapter();
        // Eight copies replace the list, so a free user must still get the upgrade row at position
        // 5.
        adapter.updateData(new ArrayList<>(Collections.nCopies(8, alerts.get(0))));
        host.run(1000);
        list(R.id.alertsRV).scrollToPosition(5);
        host.run(300);
        assertEquals(0, list(R.id.alertsRV).findViewHolderForAdapterPosition(5).getItemViewType()); // the upgrade row
    }

    @Test
    public void aNewsRowBoundAgainShowsItsOwnArrowAndOpensOnlyItsOwnArticle() throws Exception {
        knownUser(false);
        start(R.id.navigation_news);
        RecyclerView news = list(R.id.newsRV);
        // Starting near row 11 and scrolling to the top and back to the end makes rows bind again
        // for other news.
        news.scrollToPosition(11);
        host.run(500);
        for (int direction : new int[]{-1, 1}) { // to the top and back: rows are bound again for other news
            while (news.canScrollVertically(direction)) {
                news.scrollBy(0, 50 * direction);
                for (int i = 0; i < news.getChildCount(); i++) {
                    View row = news.getChildAt(i); // the seed's news at 9 has no link
                    // Only the row at position 9 may hide its arrow; a reused row must not carry
                    // over another news's arrow.
                    assertEquals(news.getChildAdapterPosition(row) == 9 ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.imageViewRightArrow).getVisibility());
                }
            }
        }
        // Clicking the link-less row must leave the app on the news tab.
        news.findViewHolderForAdapterPosition(9).itemView.performClick();
        host.run(1000);
        assertEquals(R.id.navigation_news, Navigation.findNavController(tabs, R.id.nav_host_fragment).getCurrentDestination().getId());
    }
}
