package tr.com.jalratro.coinpush.services;

import android.content.SharedPreferences;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import tr.com.jalratro.coinpush.listener.BindServiceNSocket;
import tr.com.jalratro.coinpush.listener.EchoWebSocketListener;
import tr.com.jalratro.coinpush.util.Constants;

/**
 * Opens the symbol websocket. Messages, failures and closing are reported to the given
 * BindServiceNSocket through EchoWebSocketListener.
 */
public class SocketUtils {

    /**
     * 1000 is the websocket normal-closure code defined by RFC 6455.
     */
    private static final int NORMAL_CLOSURE_STATUS = 1000;
    private WebSocket ws;

    /**
     * The URL is websocket_url from remote config; when it is not set in this process (the process
     * was restored straight into Tabs) the copy MainActivity stored in preferences is used. A
     * missing or malformed URL is reported as a failure, so the caller retries as it does for a
     * dropped connection. The token argument is not sent to the server.
     */
    public SocketUtils(BindServiceNSocket bindServiceNSocket, String token, SharedPreferences preferences) {
        String url = Constants.getSocketUrl();
        if (url == null || url.isEmpty()) {
            // The empty default fails in the builder below, so a URL found in neither place is
            // reported as onFailure(1).
            url = preferences.getString("websocket_url", "");
        }

        Request request;
        // OkHttp accepts http, https, ws and wss here and throws IllegalArgumentException for
        // anything else.
        try {
            request = new Request.Builder()
                    .url(url)
                    .build();
        } catch (IllegalArgumentException e) {
            Log.d("Constraints", "SocketUtils: " + e.getMessage());
            bindServiceNSocket.onFailure(1);
            // ws stays null after this return, so getWs can return null; closeWS checks for it.
            return;
        }

        OkHttpClient client = new OkHttpClient();
        EchoWebSocketListener listener = new EchoWebSocketListener(bindServiceNSocket);
        // Connects asynchronously; listener events arrive on OkHttp threads, not the main thread.
        // Each instance builds its own client.
        ws = client.newWebSocket(request, listener);
    }

    public WebSocket getWs() {
        return ws;
    }

    /**
     * A normal close: the listener then sees onClosing and reports onFailure(2), which the caller
     * ignores, so closing does not start a reconnect.
     */
    public void closeWS() {
        if (ws != null) {
            ws.close(NORMAL_CLOSURE_STATUS, null);
        }
    }
}
