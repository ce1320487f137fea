package tr.com.jalratro.coinpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import tr.com.jalratro.coinpush.view.MainActivity;

/**
 * Runs the app as a phone's system would under Robolectric: starts activities that the app starts,
 * stops the ones they cover, destroys the finished ones, and lets the main looper and its clock
 * run in real time so that the app's network threads can answer.
 */
public class AppHost {

    /**
     * Ordered bottom to top; the last entry is the activity on screen.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Covered activities that were already stopped, so follow does not stop them a second time
     * before destroying.
     */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /** Intents the app started that name no activity of its own (a browser, the store, settings). */
    public final List<Intent> outside = new ArrayList<>();

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Falls back to MainActivity when the package declares no launcher activity.
        return intent != null ? intent : new Intent(app, MainActivity.class);
    }

    /** Starts the activity the intent names, on top of the current one. */
    public Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> top = top();
            // Device order: the old top pauses, the new one is created and resumed, then the old
            // one stops.
            if (top != null) top.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // A top that finished while the new activity started is left unstopped; follow stops
            // and destroys it.
            if (top != null && !top.get().isFinishing()) {
                top.stop();
                stopped.add(top);
            }
            stack.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for this long in real time, following the app's own activity changes. */
    public Activity run(long millis) {
        // Wall-clock loop. Each sleep lets background threads work while the looper's clock
        // advances by the same 20 ms; even 0 runs one step.
        long end = System.currentTimeMillis() + millis;
        do {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after every step, so activities started or finished by posted tasks are
            // followed promptly.
            follow();
        } while (System.currentTimeMillis() < end);
        return current();
    }

    /** Runs until the current activity is of this type, or fails after the timeout. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T runUntil(Class<T> type, long timeoutMillis) {
        runUntil(() -> type.isInstance(current()), timeoutMillis,
                () -> "Expected " + type.getSimpleName() + " on screen, got " + current());
        return (T) current();
    }

    /** Runs until the condition holds, or fails with the message after the timeout. */
    public void runUntil(BooleanSupplier condition, long timeoutMillis, Supplier<String> message) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before running, so it can pass at once. The timeout can
        // overshoot by one 50 ms run.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(message.get());
            run(50);
        }
    }

    public Activity current() {
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    /** Presses back on the current activity. */
    public Activity back() {
        // Throws NullPointerException when no activity is on the stack.
        current().onBackPressed();
        return run(100);
    }

    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Drains every start since the last step, in order; each start can change the top.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) start(next);
            else outside.add(next);
        }
        // Walks top-down, so removing index i leaves the lower indices valid and a finished chain
        // unwinds.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                // Only the top was still resumed; the activities below were paused when it
                // started.
                if (wasTop) controller.pause();
                // Removal returns true when the activity is already stopped; otherwise it is
                // stopped now, so destroy always follows a stop.
                if (!stopped.remove(controller)) controller.stop();
                controller.destroy();
                if (wasTop && !stack.isEmpty()) {
                    stopped.remove(top());
                    // The uncovered activity restarts and resumes, as after back on a device.
                    top().restart().resume();
                }
            }
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
