package tr.com.jalratro.coinpush;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.sessions.SessionLifecycleService;

import org.robolectric.Robolectric;

/**
 * Robolectric runs this in place of the app's Application (its naming convention) and it does what
 * a phone's system would: grants the manifest's normal permissions at install, and binds the
 * libraries' own service (Firebase sessions) to the real service, where Robolectric would hand
 * over no binder.
 */
public class TestCoinPushApplication extends CoinPushApplication {

    @Override
    public void onCreate() {
        // Both are set before super.onCreate, so the app's own start-up already finds the
        // permissions granted and the sessions binder registered.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ComponentName sessions = new ComponentName(this, SessionLifecycleService.class);
        // A bindService to this component receives the binder of a service instance built here.
        shadowOf(this).setComponentNameAndServiceForBindService(sessions,
                Robolectric.buildService(SessionLifecycleService.class).create().get().onBind(new Intent().setComponent(sessions)));
        super.onCreate();
    }
}
