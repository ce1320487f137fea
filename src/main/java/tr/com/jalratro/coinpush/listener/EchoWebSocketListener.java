/*
 * Adapts OkHttp WebSocket events onto a BindServiceNSocket callback and tags each one with an
 * integer code. A text message carries 1, and a binary message carries 2 after UTF-8 decoding. A
 * close started by the peer carries 2, and a connection failure carries 1.
 */
package tr.com.jalratro.coinpush.listener;

import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public final class EchoWebSocketListener extends WebSocketListener {
    private static final int NORMAL_CLOSURE_STATUS = 1000;
    private BindServiceNSocket listener;

    public EchoWebSocketListener(BindServiceNSocket listener) {
        this.listener = listener;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Log.d("Constraints", "onOpen: ");
        listener.onStart();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        listener.onMessage(text, 1);
    }

    @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
        Log.d("Constraints", "bytes: " + bytes);
        listener.onMessage(bytes.utf8(), 2);
    }

    /**
     * Answers the peer's close with status 1000, the standard normal-closure code. It then reports
     * the close to the callback as failure code 2, so both a close and a failure reach onFailure.
     */
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // CLOSING
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
        listener.onFailure(2);
        Log.d("Constraints", "onClosing: " + reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // FAILURE
        Log.d("Constraints", "onFailure: " + t.getMessage());
        listener.onFailure(1);
    }
}
