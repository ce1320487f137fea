/*
 * Callbacks for a symbol's subscribe toggle, for row clicks with a position, and for the alert
 * icon.
 */
package tr.com.jalratro.coinpush.listener;

public interface SymbolOnClickListener {
    void onClick(String symbol, boolean isSub, int position);

    void onRowClick(String symbol, int position);
    void onAlertIconClick();
}
