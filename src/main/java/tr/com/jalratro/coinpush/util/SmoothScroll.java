/*
 * Animates a RecyclerView back to its first item at a speed scaled to screen density.
 */
package tr.com.jalratro.coinpush.util;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class SmoothScroll {

    public void scrollToTop(Context context, RecyclerView recyclerView) {

        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(context) {

            private static final float SPEED = 30;


            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }


            // Returns milliseconds per pixel; at 480 dpi that is 30 / 480 = 0.0625 ms, so 1000
            // pixels take about 62 ms.
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return SPEED / displayMetrics.densityDpi;
            }
        };

        smoothScroller.setTargetPosition(0);

        // Throws NullPointerException if the list has no layout manager yet.
        Objects.requireNonNull(recyclerView.getLayoutManager()).startSmoothScroll(smoothScroller);
    }
}
