/*
 * Single callback that asks the implementer to scroll its content back to the top.
 */
package tr.com.jalratro.coinpush.listener;

public interface CurrentFragmentInterface {
    void scrollToTop();
}
