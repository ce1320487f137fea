/*
 * Builds each activity directly with Robolectric, with no launcher or server. Each one then runs
 * the main looper until idle, so work posted during setup is done. The tests check that a key view
 * exists or that navigation reaches each destination.
 */
package tr.com.jalratro.coinpush.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tr.com.jalratro.coinpush.R;

/** Every screen opens with its layout and views bound. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * setup takes the activity through create, start and resume. The idle runs what those steps
     * posted.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static <T extends Activity> T open(Class<T> type) {
        // A plain intent aimed at the class itself.
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    @Test
    public void mainActivityOpens() {
        MainActivity activity = open(MainActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.offline).getVisibility());
    }

    @Test
    public void tabsOpensEveryDestination() {
        Tabs tabs = open(Tabs.class);
        BottomNavigationView nav = tabs.findViewById(R.id.nav_view);
        NavController controller = Navigation.findNavController(tabs, R.id.nav_host_fragment);
        // The five bottom items; each selection must make its own id the current destination.
        int[] tabIds = {R.id.navigation_allSymbols, R.id.navigation_gainers, R.id.navigation_latestAlerts,
                R.id.navigation_news, R.id.navigation_users};
        for (int id : tabIds) {
            nav.setSelectedItemId(id);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(id, controller.getCurrentDestination().getId());
        }
        // Losers and the web view page are not bottom items. They are reached by actions from
        // their parent tab, so the parent is selected first.
        nav.setSelectedItemId(R.id.navigation_gainers);
        controller.navigate(R.id.action_navigation_gainers_to_navigation_losers);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_losers, controller.getCurrentDestination().getId());
        nav.setSelectedItemId(R.id.navigation_news);
        controller.navigate(R.id.action_navigation_news_to_webViewFragment);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.webViewFragment, controller.getCurrentDestination().getId());
        assertNotNull(tabs.findViewById(R.id.webView));
    }

    @Test
    public void otherScreensOpen() {
        assertNotNull(open(SlideActivity.class).findViewById(R.id.slide_mainCl));
        assertNotNull(open(SignalTypesActivity.class).findViewById(R.id.check_squeeze));
        // WebViewActivity is given a url extra, here a loopback address.
        Intent web = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "http://127.0.0.1/");
        assertNotNull(open(WebViewActivity.class, web).findViewById(R.id.webView));
        // Both paywall screens must build with their close button.
        assertNotNull(open(PaywallExisitingActivity.class).findViewById(R.id.close_btn));
        assertNotNull(open(PayForIt.class).findViewById(R.id.close_btn));
    }
}
