/*
 * Follows onboarding in two ways. The first test launches a fresh device against the server and
 * taps through the slides to Tabs. The second builds SlideActivity directly and calls its listener
 * for the last slide under user types 3 and 1, checking which activity starts next.
 */
package tr.com.jalratro.coinpush.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;

import tr.com.jalratro.coinpush.AppHost;
import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.TestServer;
import tr.com.jalratro.coinpush.util.Constants;

/** Onboarding (SlideActivity): three slides, then the paywall for a free user, then Tabs. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /** Taps the slide that the pager shows (a page's position is in its layout params). */
    private static void tapSlide(ViewPager pager) throws ReflectiveOperationException {
        // ViewPager keeps pages next to the shown one as children too. The shown page is the child
        // whose private layout-params position, read by reflection, equals getCurrentItem.
        Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
        position.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (position.getInt(page.getLayoutParams()) == pager.getCurrentItem()) {
                page.findViewById(R.id.slide_mainCl).performClick();
                return;
            }
        }
        // Fails when no child matches the current item.
        throw new AssertionError("No slide on screen");
    }

    @Test
    public void aNewFreeUserGoesThroughTheSlidesAndThePaywallToTabs() throws Exception {
        TestServer.start();
        // A new random ANDROID_ID makes this launch a device the server has not seen.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        AppHost host = new AppHost();
        host.start(AppHost.launcherIntent());
        SlideActivity slides = host.runUntil(SlideActivity.class, 20000);
        ViewPager pager = slides.findViewById(R.id.view_pager);

        // The first two taps move the pager from slide 0 to 1, then to 2.
        for (int slide = 0; slide < 2; slide++) {
            assertEquals(slide, pager.getCurrentItem());
            tapSlide(pager);
            host.run(500);
        }
        assertEquals(2, pager.getCurrentItem());
        assertEquals(1, Constants.getUserType());
        // The tap on the last slide goes on to Tabs, and the user type must still be 1 afterwards.
        tapSlide(pager);
        host.runUntil(Tabs.class, 5000);
        assertEquals(1, Constants.getUserType());
    }

    @Test
    public void onlyAFreeUserSeesThePaywallAndBackGoesToTabs() {
        // With a type other than 1, the last slide opens Tabs at once.
        Constants.setUserType(3);
        SlideActivity slides = Robolectric.buildActivity(SlideActivity.class).setup().get();
        ViewPager pager = slides.findViewById(R.id.view_pager);
        slides.listener.onNextClicked(2);
        assertEquals(Tabs.class.getName(), nextStarted().getComponent().getClassName());

        Constants.setUserType(1);
        SlideActivity free = Robolectric.buildActivity(SlideActivity.class).setup().get();
        free.listener.onNextClicked(2);
        // For type 1 nothing is started yet. Back then starts Tabs, without the goTabs extra.
        assertNull(nextStarted()); // the paywall answers first
        free.onBackPressed();
        Intent back = nextStarted();
        assertEquals(Tabs.class.getName(), back.getComponent().getClassName());
        assertFalse(back.hasExtra("goTabs"));
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
