/*
 * Receives socket open, failure and message events, each failure and message tagged with an
 * integer code.
 */
package tr.com.jalratro.coinpush.listener;

public interface BindServiceNSocket {
    void onStart();
    void onFailure(int socketNBind);
    void onMessage(String message, int socketNBind);
}
