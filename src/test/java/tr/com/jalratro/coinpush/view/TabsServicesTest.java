/*
 * Robolectric tests drive the Tabs screen against a local CoinServer that setUp starts through
 * TestServer. Each test begins with POST_NOTIFICATIONS granted and the Constants user id set.
 * tearDown stops any Remote Config server the test opened, calls TestServer.start() again, and
 * puts back the Constants values and the queued paywall result that tests change.
 * launchKnownDevice creates a user on the server over HTTP, writes its id and an open count to the
 * default shared preferences, serves Remote Config values from a second Javalin server, and
 * launches the app, returning the Tabs it reaches. Tests then assert on preferences, intents sent
 * to other apps, view visibility, the navigation destination and the user type the server reports.
 */
package tr.com.jalratro.coinpush.view;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

import coinserver.CoinServer;
import io.javalin.Javalin;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import tr.com.jalratro.coinpush.AppHost;
import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.TestServer;
import tr.com.jalratro.coinpush.model.CreateUserResponse;
import tr.com.jalratro.coinpush.model.GetUserResponse;
import tr.com.jalratro.coinpush.model.MyFirebaseMessagingService;
import tr.com.jalratro.coinpush.util.Constants;

/** Tabs and the platform services: push, push actions, paywall, pop-ups, review and ads. */
@RunWith(RobolectricTestRunner.class)
public class TabsServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final OkHttpClient http = new OkHttpClient();
    private CoinServer server;
    /**
     * Holds the Javalin server that launchKnownDevice starts for Remote Config values. It stays
     * null in tests that never call that method, so tearDown checks for null before stopping it.
     */
    private Javalin config;
    private AppHost host = new AppHost();
    /**
     * Set only by launchKnownDevice from the server's Create reply, so serverUserType works only
     * after a launch through that method.
     */
    private String userId;

    @Before
    public void setUp() {
        server = TestServer.start();
        // Every test starts with the notification permission granted. The refusal test denies it
        // again itself before launching.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        Constants.setUserID("known");
    }

    @After
    public void tearDown() {
        if (config != null) config.stop();
        TestServer.start();
        // Puts back each Constants value a test may change (version code 132, review asking off,
        // user type 1) and clears any queued paywall result, so one test's settings cannot leak
        // into the next.
        Constants.setVersionCode(132);
        Constants.setAskForReview(false);
        Constants.setUserType(1);
        PaywallActivityLauncher.setNextResultForTests(null);
    }

    /** Starts, from the launcher, a device the server knows, on this open count, with Remote Config values besides the server's. */
    private Tabs launchKnownDevice(int appOpenCount, String extraConfig, Intent launch) throws Exception {
        String device = UUID.randomUUID().toString();
        // A new random ANDROID_ID for each launch gives every test its own device identity.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        // The username is the device id followed by "0". CoinServer's Create hands back the
        // existing user for a username it already knows, so the random device id is what makes
        // this a new user.
        Request create = new Request.Builder().url(server.baseUrl() + "/api/users/v2/Create")
                .post(new FormBody.Builder().add("username", device + "0").build()).build();
        try (Response response = http.newCall(create).execute()) {
            userId = new Gson().fromJson(response.body().string(), CreateUserResponse.class).getUser().getUserID();
        }
        // commit() writes synchronously, so the user id and open count are stored before the app
        // starts and reads them.
        prefs().edit().putString("userId", userId).putInt("appOpenCount", appOpenCount).commit();
        // extraConfig is spliced in front of the two URL keys, so a caller passes complete
        // "key":"value" entries that end in a comma, or an empty string. For example,
        // "\"ask_for_review\":\"true\"," yields
        // {"ask_for_review":"true","base_url":"…","websocket_url":"…"}.
        String values = "{" + extraConfig + "\"base_url\":\"" + server.baseUrl() + "\",\"websocket_url\":\"" + server.socketUrl() + "\"}";
        // Port 0 lets the OS pick a free port, which config.port() reads back on the next line to
        // build the config URL.
        config = Javalin.create().get("/config", ctx -> ctx.result(values)).start(0);
        TestServer.pointConfigAt("http://127.0.0.1:" + config.port() + "/config");
        host.start(launch);
        return host.runUntil(Tabs.class, 30000);
    }

    private SharedPreferences prefs() {
        // Every key the tests set or check (userId, appOpenCount, subCount, reviewTime, isSubAll
        // and the rest) lives in the application's default preferences.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private int serverUserType() throws Exception {
        // Reads the type from the server rather than from the app, so a test can check that a
        // paywall result reached the backend. CoinServer reports 1 for a free user, 3 for premium
        // and 4 while referral days last.
        Request request = new Request.Builder().url(server.baseUrl() + "/api/users/v2/userId/" + userId).build();
        try (Response response = http.newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), GetUserResponse.class).getUser().getUserType();
        }
    }

    private static int destination(Tabs tabs) {
        // Gives the id of the current destination of the nav_host_fragment controller, which tests
        // compare with the R.id.navigation_* ids.
        return Navigation.findNavController(tabs, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** The last intent the app started for another app with this action. */
    private Intent outside(String action) {
        Intent found = null;
        // found is overwritten on every match, so the last recorded intent with the action wins.
        // With no match it returns null, and a caller's getDataString() then throws and fails the
        // test.
        for (Intent intent : host.outside) if (action.equals(intent.getAction())) found = intent;
        return found;
    }

    /** Runs until HomeFragment has the symbols from the socket (it then stores their subscribed count). */
    private void symbolsArrive() {
        // Waits at most 20000. The last lambda supplies the failure message if subCount never
        // appears. Callers that start Tabs more than once must remove subCount first, or this
        // returns at once on the earlier value.
        host.runUntil(() -> prefs().contains("subCount"), 20000, () -> "no symbols from the socket");
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Running the host after the click lets posted work, such as navigation, pop-up changes or
        // a paywall result, land before the next assertion.
        host.run(300);
    }

    @Test
    public void notificationPermissionRefusedShowsSettingsThenGrantRestartsWithTheUserKept() throws Exception {
        // Denied before launch so the app requests it at startup. The assertion reads the
        // permission from the last request Robolectric recorded.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        Tabs tabs = launchKnownDevice(1, "", AppHost.launcherIntent());
        assertEquals(POST_NOTIFICATIONS, shadowOf(tabs).getLastRequestedPermission().requestedPermissions[0]);

        // No system dialog answers under Robolectric, so the refusal is delivered by hand with
        // request code 1001.
        tabs.onRequestPermissionsResult(1001, new String[]{POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button is expected to open this package's app details settings, checked as
        // the data string package:<package name>.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run(300);
        assertEquals("package:" + app.getPackageName(), outside(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // isSubAll is set just before the grant so the test can check afterwards that the grant
        // path removed it.
        prefs().edit().putBoolean("isSubAll", true).commit();
        tabs.onRequestPermissionsResult(1001, new String[]{POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.runUntil(MainActivity.class, 20000); // no Play services: the token fails and the app goes on
        // After the restart the stored user id must be unchanged, isCacheCleared set and isSubAll
        // gone. assertNotSame checks that a new Tabs instance came up rather than the first one.
        assertEquals(userId, prefs().getString("userId", ""));
        assertTrue(prefs().getBoolean("isCacheCleared", false));
        assertFalse(prefs().contains("isSubAll"));
        assertNotSame(tabs, host.runUntil(Tabs.class, 30000));
    }

    @Test
    public void aMessageIsShownOnTheChannelItsSoundNames() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(7, manager.getNotificationChannels().size());
        // channel_imminent must carry the raw clayatom resource as its sound URI, while
        // channel_silent has no sound at all.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.clayatom,
                manager.getNotificationChannel("channel_imminent").getSound().toString());
        assertNull(manager.getNotificationChannel("channel_silent").getSound());

        // Each row pairs a gcm.n.sound2 value with the channel its notification should use. Both
        // "none" and a null sound expect channel_silent, and a name outside the list such as chime
        // expects channel_default.
        String[][] soundToChannel = {{"volume", "channel_imminent"}, {"breaks-up", "channel_breaks_up"},
                {"breaks-down", "channel_breaks_down"}, {"extreme-up", "channel_going_up"},
                {"going-down", "channel_going_down"}, {"none", "channel_silent"}, {null, "channel_silent"},
                {"chime", "channel_default"}};
        for (String[] pair : soundToChannel) {
            Bundle data = new Bundle();
            data.putString("gcm.n.e", "1");
            // gcm.n.title supplies the title that the last assertion of each round checks.
            data.putString("gcm.n.title", "BTC");
            data.putString("gcm.n.sound2", pair[0]);
            // Cancelling first leaves only this round's notification, so index 0 of
            // getAllNotifications is the one just posted.
            manager.cancelAll();
            service.onMessageReceived(new RemoteMessage(data));
            Notification shown = shadowOf(manager).getAllNotifications().get(0);
            assertEquals(pair[1], shown.getChannelId());
            assertEquals("BTC", shadowOf(shown).getContentTitle().toString());
        }
    }

    @Test
    public void aPushActionLandsOnItsScreenAndOpensItsUrl() throws Exception {
        Tabs tabs = launchKnownDevice(1, "", AppHost.launcherIntent().putExtra("action", "losers").putExtra("openUrl", "example.org/x"));
        host.run(1000);
        assertEquals(R.id.navigation_losers, destination(tabs));
        assertEquals("http://example.org/x", outside(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void eachPushActionRoutesToItsScreen() {
        // actions[i] pairs with screens[i]: both settings variants go to the users tab, movers
        // goes to gainers, and the empty and unknown actions go to all symbols.
        String[] actions = {"settings", "settingsNshare", "gainers", "movers", "losers", "signals", "all", "news", "", "other"};
        int[] screens = {R.id.navigation_users, R.id.navigation_users, R.id.navigation_gainers, R.id.navigation_gainers,
                R.id.navigation_losers, R.id.navigation_latestAlerts, R.id.navigation_allSymbols, R.id.navigation_news,
                R.id.navigation_allSymbols, R.id.navigation_allSymbols};
        for (int i = 0; i < actions.length; i++) {
            // Each URL carries its index, so the ACTION_VIEW check can tell this round's intent
            // from earlier ones, since outside returns the last match.
            Intent intent = new Intent(app, Tabs.class).putExtra("action", actions[i]).putExtra("openUrl", "https://a.example/" + i);
            // Started straight into Tabs rather than through launchKnownDevice, so these rounds
            // create no server user.
            Tabs tabs = (Tabs) host.start(intent);
            host.run(300);
            // The action string is the assertion message, so a failure names its row.
            assertEquals(actions[i], screens[i], destination(tabs));
            assertEquals("https://a.example/" + i, outside(Intent.ACTION_VIEW).getDataString());
            tabs.finish();
        }
        // None of the ten routing rounds stored a review time. The askForReview action then stores
        // one during the start.
        assertFalse(prefs().contains("reviewTime"));
        host.start(new Intent(app, Tabs.class).putExtra("action", "askForReview")); // asks before the third open
        assertTrue(prefs().contains("reviewTime"));
    }

    @Test
    public void theFollowLimitPopUpLeadsToThePaywallWhereOnlyATestsPurchaseMakesAUserPremium() throws Exception {
        Tabs tabs = launchKnownDevice(1, "", AppHost.launcherIntent());
        host.run(1000);
        // Following all pairs is expected to show the sub pop-up. With no result queued, sub_ok
        // gets Cancelled from PaywallActivityLauncher and the pop-up closes.
        click(tabs, R.id.cl_subAll);
        assertTrue(shown(tabs, R.id.sub));
        click(tabs, R.id.sub_ok); // the paywall stand-in answers unpaid
        assertFalse(shown(tabs, R.id.sub));
        // An Error result is expected to show the toast "Something went wrong".
        PaywallActivityLauncher.setNextResultForTests(new PaywallResult.Error(new PurchasesError(PurchasesErrorCode.NetworkError, null)));
        tabs.goPaywall();
        host.run(300);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        // Restored leaves the user type at 1, both in Constants and on the server.
        PaywallActivityLauncher.setNextResultForTests(new PaywallResult.Restored(null));
        tabs.goPaywall();
        host.run(300);
        assertEquals(1, Constants.getUserType());
        assertEquals(1, serverUserType());

        click(tabs, R.id.cl_subAll);
        // The result must be queued before sub_ok, because launch reads and clears nextResult when
        // it runs. Purchased must then make the type 3 both locally and on the server.
        PaywallActivityLauncher.setNextResultForTests(new PaywallResult.Purchased(null));
        click(tabs, R.id.sub_ok);
        host.run(1000);
        assertEquals(3, Constants.getUserType());
        assertEquals(3, serverUserType());
    }

    @Test
    public void theOlderPaywallsOfferNothingOfflineAndCloseToTabs() {
        // goTabs true is expected to make the close button lead to Tabs.
        Activity existing = host.start(new Intent(app, PaywallExisitingActivity.class).putExtra("goTabs", true));
        host.run(1000); // the offerings request fails offline
        Button monthly = existing.findViewById(R.id.subscribe_monthly_btn);
        assertEquals(app.getString(R.string.lay_monthly), monthly.getText().toString());
        // performClick returns false only when no click listener ran, so with no offerings neither
        // the monthly button nor cl_yearly has one. The || stops at the first true, which already
        // fails the assertion.
        assertFalse(monthly.performClick() || existing.findViewById(R.id.cl_yearly).performClick());
        click(existing, R.id.close_btn);
        host.runUntil(Tabs.class, 5000);

        Activity payForIt = host.start(new Intent(app, PayForIt.class));
        host.run(1000);
        assertFalse(payForIt.findViewById(R.id.indian_1_month).performClick());
        click(payForIt, R.id.close_btn);
        host.runUntil(Tabs.class, 5000);
        // Closing both paywalls leaves the user type at the 1 that tearDown sets.
        assertEquals(1, Constants.getUserType());
    }

    @Test
    public void thePopUpsShowAndTheirButtonsDismissThem() throws Exception {
        // With open count 2 stored, this launch is the third. android_version_code 133 is served
        // above the version code 132 that tearDown restores, which should bring up the update
        // pop-up.
        Tabs tabs = launchKnownDevice(2, "\"android_version_code\":\"133\",", AppHost.launcherIntent()); // the third open
        symbolsArrive();
        assertTrue(shown(tabs, R.id.update));
        // update_ok opens the store page for this package but leaves the pop-up up. Only
        // update_later closes it and records isUpdateShowed3.
        click(tabs, R.id.update_ok);
        assertEquals("market://details?id=" + app.getPackageName(), outside(Intent.ACTION_VIEW).getDataString());
        assertTrue(shown(tabs, R.id.update));
        click(tabs, R.id.update_later);
        assertFalse(shown(tabs, R.id.update));
        assertTrue(prefs().getBoolean("isUpdateShowed3", false));

        click(tabs, R.id.cl_subAll);
        assertTrue(shown(tabs, R.id.sub));
        click(tabs, R.id.sub_later);
        assertFalse(shown(tabs, R.id.sub));

        tabs.showDragPop();
        host.run(300);
        assertTrue(shown(tabs, R.id.drag));
        click(tabs, R.id.drag_ok);
        assertFalse(shown(tabs, R.id.drag));
        // Advances the main looper by 21 seconds of simulated time while the all-symbols tab stays
        // open. The signals pop-up must then appear, and its ok button must lead to latest alerts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)); // still on all symbols
        assertTrue(shown(tabs, R.id.signals_pop));
        click(tabs, R.id.signals_pop_ok);
        assertFalse(shown(tabs, R.id.signals_pop));
        assertEquals(R.id.navigation_latestAlerts, destination(tabs));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION should show the offline
        // pop-up. offline_ok does not close it; only restoring the saved network info and
        // broadcasting again hides it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(300);
        click(tabs, R.id.offline_ok);
        assertTrue(shown(tabs, R.id.offline));
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(300);
        assertFalse(shown(tabs, R.id.offline));
    }

    @Test
    public void theUpdatePopUpComesAbove132OnEveryThirdOpenOncePerOpen() {
        // These starts skip launchKnownDevice and its Remote Config server, so the server URLs go
        // into Constants by hand.
        Constants.setBaseUrl(server.baseUrl());
        Constants.setSocketUrl(server.socketUrl());
        // Version 133 on open 6 shows the pop-up. Version 132 on open 6 does not, nor does 133 on
        // open 4. With isUpdateShowed6 already stored, 133 on open 6 does not show it again.
        assertTrue(updatePopUp(133, 6));
        assertFalse(updatePopUp(132, 6));
        assertFalse(updatePopUp(133, 4));
        prefs().edit().putBoolean("isUpdateShowed6", true).commit();
        assertFalse(updatePopUp(133, 6));
    }

    private boolean updatePopUp(int versionCode, int appOpenCount) {
        Constants.setVersionCode(versionCode);
        // subCount is removed so symbolsArrive waits for this start's symbols instead of returning
        // at once on the previous start's value.
        prefs().edit().putInt("appOpenCount", appOpenCount).remove("subCount").commit();
        Tabs tabs = (Tabs) host.start(new Intent(app, Tabs.class));
        symbolsArrive();
        tabs.finish();
        return shown(tabs, R.id.update);
    }

    @Test
    public void theThirdOpenAsksForAReviewAndAFreeUserSeesNoAds() throws Exception {
        // Taken before launch so the stored reviewTime can be checked as at least the launch time.
        long before = System.currentTimeMillis();
        Tabs tabs = launchKnownDevice(2, "\"ask_for_review\":\"true\",", AppHost.launcherIntent());
        assertTrue(prefs().getLong("reviewTime", 0) >= before); // asked; with no Play Store it fails quietly
        BottomNavigationView nav = tabs.findViewById(R.id.nav_view);
        // Eight selections alternate gainers and all symbols, four each, and the banner must stay
        // hidden after every one of them.
        for (int i = 0; i < 8; i++) {
            nav.setSelectedItemId(i % 2 == 0 ? R.id.navigation_gainers : R.id.navigation_allSymbols);
            host.run(300);
            assertFalse(shown(tabs, R.id.banner_cl));
        }
        assertEquals(4, prefs().getInt("pref_enter_count_dashboard", 0)); // the fourth entry offered an interstitial
        // assertSame checks that the app is still on this Tabs, with no other screen on top.
        assertSame(tabs, host.current());
    }

    @Test
    public void aReviewIsAskedFromTheThirdOpenAtMostEveryThirtyDays() {
        Constants.setAskForReview(true);
        long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
        // Each case stores an open count and a review time, then checks the time left afterwards;
        // an unchanged value means no review was asked. Open 2 with 0 stays 0. Open 3 asked 29
        // days ago keeps its time. 31 days ago gets a new time of at least now. With asking off,
        // open 3 with 0 stays 0.
        assertEquals(0, reviewTimeAfterOpen(2, 0));
        assertEquals(now - 29 * day, reviewTimeAfterOpen(3, now - 29 * day));
        assertTrue(reviewTimeAfterOpen(3, now - 31 * day) >= now);
        Constants.setAskForReview(false);
        assertEquals(0, reviewTimeAfterOpen(3, 0));
    }

    private long reviewTimeAfterOpen(int appOpenCount, long reviewTime) {
        prefs().edit().putInt("appOpenCount", appOpenCount).putLong("reviewTime", reviewTime).commit();
        // Only create() runs, so the check covers what Tabs does while being created.
        Robolectric.buildActivity(Tabs.class).create();
        return prefs().getLong("reviewTime", 0);
    }
}
