package tr.com.jalratro.coinpush;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import coinserver.CoinServer;

/**
 * The server stand-in for the tests: one per test JVM, with no price ticks of its own (tests call
 * tick), and the app's Remote Config setting pointed at it.
 */
public final class TestServer {

    private static CoinServer server;

    private TestServer() {
    }

    /**
     * Synchronized, so two callers can't create two servers; the first server is reused for the
     * rest of the JVM.
     */
    public static synchronized CoinServer start() {
        if (server == null) server = CoinServer.start(0, 0);
        // Set on every call, so the property points back here whatever set it since.
        pointConfigAt(server.baseUrl() + "/remoteconfig");
        return server;
    }

    /** Points the app's Remote Config stand-in at this URL. */
    public static void pointConfigAt(String url) {
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, url);
    }
}
