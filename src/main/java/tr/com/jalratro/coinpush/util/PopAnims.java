package tr.com.jalratro.coinpush.util;

import android.os.CountDownTimer;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The popup fades of MainActivity, shared by Tabs. Tabs shows its popups only through fadeIn, so
 * fadeIn makes the view visible before ramping the alpha up.
 */
public class PopAnims {

    /**
     * CountDownTimer posts to the Looper of the thread that starts it, so call this on the main
     * thread.
     */
    public static void fadeOut(ConstraintLayout cl) {
        // A one-element array lets the anonymous timer change the captured value.
        final float[] i = {1.0f};
        cl.setAlpha(i[0]);
        // A 100 ms timer with 10 ms ticks gives about ten steps of 0.1; onFinish sets the final
        // alpha and visibility explicitly.
        new CountDownTimer(100, 10) {
            @Override
            public void onTick(long l) {
                // 0.1 is a double, so each tick widens, subtracts and narrows back to float. The
                // steps do not sum exactly, and ticks can be skipped.
                i[0] -= 0.1;
                cl.setAlpha(i[0]);
            }

            @Override
            public void onFinish() {
                cl.setAlpha(0.0f);
                cl.setVisibility(View.GONE);
            }
        }.start();
    }

    public static void fadeIn(ConstraintLayout cl) {
        final float[] i = {0.0f};
        cl.setAlpha(i[0]);
        // Visible before the first tick so the ramp can be seen; fadeOut hides the view only at
        // the end.
        cl.setVisibility(View.VISIBLE);
        new CountDownTimer(100, 10) {
            @Override
            public void onTick(long l) {
                i[0] += 0.1;
                cl.setAlpha(i[0]);
            }

            @Override
            public void onFinish() {
                cl.setAlpha(1.0f);
            }
        }.start();
    }
}
