package tr.com.jalratro.coinpush;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;

/**
 * Runs once per process, before any activity is created, when the manifest names this class as the
 * application.
 */
public class CoinPushApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // FirebaseInitProvider does this on a phone; where no provider runs, this call does it (it is a no-op after it).
        FirebaseApp.initializeApp(this);
        // Every screen asks Purchases.getSharedInstance(), which needs this first.
        Purchases.configure(new PurchasesConfiguration.Builder(this, "YOUR_REVENUECAT_API_KEY").build());
    }
}
