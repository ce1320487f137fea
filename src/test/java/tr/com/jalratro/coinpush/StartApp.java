package tr.com.jalratro.coinpush;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import coinserver.CoinServer;

/**
 * Starts the app (README): the server stand-in (port -Dcoinserver.port, default 8787, prices moving
 * every -Dcoinserver.tickMillis), then MainActivity from its launcher intent, with the main looper and clock
 * running in real time for -Dstart.seconds (default 20), -Dstart.runs times on the same device (default 1;
 * a second run starts as a known device); then prints the activity on screen and the
 * texts it shows, and saves a PNG of the screen to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CoinServer server = CoinServer.start(Integer.getInteger("coinserver.port", 8787));
        TestServer.pointConfigAt(server.baseUrl() + "/remoteconfig");
        Activity activity = null;
        // Every run is a new AppHost on the same device, so a run after the first finds the state
        // the earlier run left; only the last run's activity is kept.
        for (int run = 0; run < Integer.getInteger("start.runs", 1); run++) {
            AppHost host = new AppHost();
            host.start(AppHost.launcherIntent());
            // Seconds to milliseconds: the default 20 runs the looper and clock for 20000 ms.
            activity = host.run(Long.getLong("start.seconds", 20) * 1000);
        }
        System.out.println("On screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Bitmap.createBitmap rejects a zero width or height, so a root that was never laid out
        // still gives a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped with all its children, so only what shows is
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
