/*
 * Callback that receives the symbol string when a snapshot is clicked.
 */
package tr.com.jalratro.coinpush.listener;

public interface AlertOnClickListener {
    void onSnapshotClick(String symbol);
}
