/*
 * Drives the app's launch from its launcher intent under Robolectric against the test server that
 * TestServer supplies, and checks three things: where start-up ends (SlideActivity, Tabs, or
 * staying at MainActivity), which account it leaves in the default preferences, and which account
 * the server holds. Before every test, setUp fetches the server and writes a new random
 * ANDROID_ID. AppHost starts an activity and runs the looper until an expected activity or
 * condition appears, failing after the given milliseconds. Some tests repoint the remote config
 * with TestServer.pointConfigAt so that the fetch fails or hangs.
 */
package tr.com.jalratro.coinpush.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.UUID;

import coinserver.CoinServer;
import io.javalin.Javalin;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import tr.com.jalratro.coinpush.AppHost;
import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.TestServer;
import tr.com.jalratro.coinpush.model.GetUserResponse;
import tr.com.jalratro.coinpush.util.Constants;

/** Start-up and account (MainActivity from its launcher intent) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * Robolectric's application context, used for secure settings, preferences and the
     * connectivity service.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private CoinServer server;

    @Before
    public void setUp() {
        server = TestServer.start();
        newDevice();
    }

    private void newDevice() {
        // A fresh random value per call means each launch after it presents an ANDROID_ID that no
        // earlier launch in the run has used.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
    }

    private SharedPreferences preferences() {
        // The app's stored userId and isCacheCleared live here, so the tests read and edit the
        // same file the app does.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private GetUserResponse.User serverUser(String userId) throws Exception {
        // Asks the server directly over HTTP, bypassing the app; execute() blocks, so the answer
        // reflects the server's state at that moment.
        Request request = new Request.Builder().url(server.baseUrl() + "/api/users/v2/userId/" + userId).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        return new Gson().fromJson(body, GetUserResponse.class).getUser();
    }

    @Test
    public void firstStartCreatesTheUserThenNextStartOpensTabs() throws Exception {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent().putExtra("action", "news").putExtra("openUrl", "example.org"));
        SlideActivity slides = host.runUntil(SlideActivity.class, 20000);

        // The stored id must equal both the id held in Constants and the id the server reports.
        // This shows one start both created the user remotely and saved it locally.
        String userId = preferences().getString("userId", "");
        assertEquals(userId, Constants.getUserID());
        assertEquals(userId, serverUser(userId).getUserID());
        // The config fetch must have switched the app's base URL to this server.
        assertEquals(server.baseUrl(), Constants.getBaseUrl());
        // The launch extras must survive the hop from MainActivity to SlideActivity.
        assertEquals("news", slides.getIntent().getStringExtra("action"));
        assertEquals("example.org", slides.getIntent().getStringExtra("openUrl"));

        TestServer.pointConfigAt("http://127.0.0.1:9/config"); // a failed fetch goes on with the values fetched before
        // This second launch finds the stored userId, so it must skip the slides and reach Tabs
        // even though its config fetch fails.
        AppHost next = new AppHost();
        next.start(AppHost.launcherIntent());
        next.runUntil(Tabs.class, 20000);
    }

    @Test
    public void knownUserWithoutStoredIdSeesTheSlidesOrTabsAfterACacheClear() {
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        host.runUntil(SlideActivity.class, 20000);

        // Removing only userId leaves isCacheCleared unset, and the device the server already
        // knows is shown the slides again.
        preferences().edit().remove("userId").commit();
        AppHost again = new AppHost();
        again.start(AppHost.launcherIntent());
        again.runUntil(SlideActivity.class, 20000);

        // Once isCacheCleared is true, the same known device with no stored id goes straight to
        // Tabs instead.
        preferences().edit().remove("userId").putBoolean("isCacheCleared", true).commit();
        AppHost cleared = new AppHost();
        cleared.start(AppHost.launcherIntent());
        cleared.runUntil(Tabs.class, 20000);
    }

    @Test
    public void aReferralLinkCreatesTheUserWithRef() throws Exception {
        AppHost inviterHost = new AppHost();
        inviterHost.start(AppHost.launcherIntent());
        inviterHost.runUntil(SlideActivity.class, 20000);
        String inviter = preferences().getString("userId", "");
        // A freshly created user has type 1 here; after the referral below, the same inviter must
        // read 4.
        assertEquals(1, serverUser(inviter).getUserType());

        // A new ANDROID_ID and emptied preferences make the next launch look like another device
        // with no account.
        newDevice();
        preferences().edit().clear().commit();
        String link = "https://coinpush.example/invite?ref=" + inviter;
        Intent launch = AppHost.launcherIntent();
        // Firebase dynamic link data, stored under the extra key Firebase reads, puts the
        // inviter's id into the ref query parameter of the link the app receives.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(link, link, 0, 0L, null, null),
                launch, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        AppHost host = new AppHost();
        host.start(launch);
        host.runUntil(SlideActivity.class, 20000);

        // The invitee gets an id of its own rather than reusing the inviter's.
        assertTrue(!preferences().getString("userId", "").equals(inviter));
        assertEquals(4, serverUser(inviter).getUserType());
    }

    @Test
    public void aFailedOrNon200AnswerGoesOnWithoutAnAccount() {
        // Two failing targets: a path on the test server that answers with a non-200 status, and
        // an address whose request fails.
        for (String baseUrl : new String[]{server.baseUrl() + "/nothing-here", "http://127.0.0.1:9"}) {
            // A separate Javalin server on a free port (0) serves a config whose base_url is the
            // failing target.
            Javalin config = Javalin.create().get("/config", ctx -> ctx.result("{\"base_url\":\"" + baseUrl + "\"}")).start(0);
            TestServer.pointConfigAt("http://127.0.0.1:" + config.port() + "/config");
            try {
                AppHost host = new AppHost();
                Activity main = host.start(AppHost.launcherIntent());
                // Start-up must finish MainActivity on its own; the supplier gives the failure
                // message if 20 s pass first.
                host.runUntil(main::isFinishing, 20000, () -> "Start-up stopped at MainActivity");
                assertEquals("", preferences().getString("userId", ""));
            } finally {
                config.stop();
                // Puts the test server back in place for the next loop pass and for later tests.
                TestServer.start();
            }
        }
    }

    @Test
    public void theOfflineBannerFollowsTheNetwork() throws Exception {
        // The socket is bound but never accepts or answers, so the config fetch hangs and
        // MainActivity stays in front for the banner checks.
        ServerSocket silent = new ServerSocket(0);
        TestServer.pointConfigAt("http://127.0.0.1:" + silent.getLocalPort() + "/config"); // no answer: start-up waits at MainActivity
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.start(AppHost.launcherIntent());
        View offline = main.findViewById(R.id.offline);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connected state can be restored after going offline.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();

        // A null active network together with the connectivity broadcast simulates losing the
        // network; host.run lets the receiver update the banner.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(300);
        assertEquals(View.VISIBLE, offline.getVisibility());

        // Dismissing the banner while still offline must not hide it.
        main.dismissOffline(offline);
        host.run(300);
        assertEquals(View.VISIBLE, offline.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(300);
        assertEquals(View.GONE, offline.getVisibility());
        silent.close();
    }
}
