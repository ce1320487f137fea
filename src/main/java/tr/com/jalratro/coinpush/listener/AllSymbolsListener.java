/*
 * Callbacks a symbol list raises for row clicks, subscription toggles, interval changes,
 * reordering, scroll locking, the alert icon and the paywall.
 */
package tr.com.jalratro.coinpush.listener;

import tr.com.jalratro.coinpush.model.SymbolItem;

public interface AllSymbolsListener {
    void onIntervalChange(SymbolItem symbolItem);
    void onSymbolClicked(SymbolItem symbolItem, int position);
    void onSubClicked(String symbol, boolean isSubscribed, int position);

    /**
     * Receives the source and target positions of a moved item.
     */
    void onMove(int sourcePosition, int targetPosition);

    void enableScroll();

    void disableScroll();

    void onAlertIconClick();

    void openPaywall();
}
