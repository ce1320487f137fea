/*
 * Callbacks a slider raises for the paywall, for next with a position, and for back.
 */
package tr.com.jalratro.coinpush.listener;

public interface SliderAdapterListener {

    void goPaywall();
    void onNextClicked(int position);
    void onBackClicked();
}
