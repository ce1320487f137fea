/*
 * Wraps the RevenueCat paywall launcher for one activity and routes each paywall result to an
 * optional PaywallResultListener. The constructor registers this object as the launcher's result
 * handler, so every result comes back through onActivityResult. A purchase also logs an analytics
 * event, stores user type 3 in Constants and sends a premium request to the backend. An error is
 * also written to Crashlytics. Callers create the manager and then call showPaywall or
 * showPaywallIfNeeded.
 */
package tr.com.jalratro.coinpush.manager;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResultHandler;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tr.com.jalratro.coinpush.services.UserService;
import tr.com.jalratro.coinpush.util.Constants;

public class PaywallManager implements PaywallResultHandler {

    private static final String TAG = "xxxxxx";

    private static final String REQUIRED_ENTITLEMENT_ID = "Premium";

    private final PaywallActivityLauncher launcher;

    private final FirebaseAnalytics analytics;

    /**
     * May be null; every branch of onActivityResult checks it before calling.
     */
    private final PaywallResultListener resultListener;

    /**
     * Outcomes of one paywall presentation. When a listener is set, exactly one of these methods
     * is called for each result.
     */
    public interface PaywallResultListener {
        void onPurchaseCompleted(Object customerInfo);

        void onCancelled();

        void onError(String message);

        void onNotPresented();
    }

    /**
     * Builds the launcher from the given activity with this object as handler, and takes the
     * analytics instance from the same activity.
     */
    public PaywallManager(AppCompatActivity activity, PaywallResultListener listener) {
        this.resultListener = listener;
        launcher = new PaywallActivityLauncher(activity, this);
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    public void showPaywallIfNeeded() {
        // Shows the paywall only if the user lacks the required entitlement
        launcher.launchIfNeeded(REQUIRED_ENTITLEMENT_ID);
    }

    public void showPaywall() {
        // Always presents the paywall, regardless of entitlement
        launcher.launch();
    }


    /**
     * Sends the premium flag for userId to the backend, passing the id in two arguments. enqueue
     * runs the request off the calling thread and returns at once. Both callbacks are empty, so no
     * response or error reaches the caller.
     */
    public void setUserToPremium(String userId)
    {
        UserService userService = new UserService();

        Call<ResponseBody> userPremium = userService.getApi().userIsPremium(userId, userId, true);

        userPremium.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Dispatches on the concrete result type. Any type other than Purchased, Cancelled or Error
     * falls into the last branch and is reported as not presented.
     */
    @Override
    public void onActivityResult(PaywallResult paywallResult) {
        if (paywallResult instanceof PaywallResult.Purchased) {
            PaywallResult.Purchased result = (PaywallResult.Purchased) paywallResult;
            Log.d(TAG, "Purchase successful: " + result.getCustomerInfo());

            // iap_android
            Bundle bundle = new Bundle();
            bundle.putInt("purchased", 1);
            analytics.logEvent("iap_android", bundle);

            // The user type is changed locally before the backend call, which is asynchronous, so
            // the local value changes whether or not that request succeeds.
            String userId = Constants.getUserID();
            int userType = 3;

            Constants.setUserType(userType);

            setUserToPremium(userId);

            if (resultListener != null) {
                resultListener.onPurchaseCompleted(result.getCustomerInfo());
            }
        } else if (paywallResult instanceof PaywallResult.Cancelled) {
            Log.d(TAG, "User cancelled the paywallw");

            if (resultListener != null) {
                resultListener.onCancelled();
            }
        } else if (paywallResult instanceof PaywallResult.Error) {
            String errorMessage = ((PaywallResult.Error) paywallResult).getError().getMessage();
            Log.d(TAG, "Error: " + errorMessage);

            if (resultListener != null) {
                resultListener.onError(errorMessage);
            }

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(errorMessage);
        } else {
            Log.d(TAG, "Paywall not presented");

            if (resultListener != null) {
                resultListener.onNotPresented();
            }
        }
    }
}
