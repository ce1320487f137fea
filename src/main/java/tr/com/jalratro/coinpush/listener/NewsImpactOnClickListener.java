/*
 * Callback that receives a ticker name when a news impact item is clicked.
 */
package tr.com.jalratro.coinpush.listener;

public interface NewsImpactOnClickListener {
    void newsImpactOnClick(String tickerName);
}
