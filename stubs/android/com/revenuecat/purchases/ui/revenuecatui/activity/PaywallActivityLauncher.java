/*
 * Stand-in for RevenueCat's paywall UI (purchases-ui): the version that pairs with purchases 8.x
 * needs Jetpack Compose, which does not resolve here (see README). It is a billing stand-in and
 * answers unpaid: each launch reports Cancelled on the main thread, unless a test's own call to
 * setNextResultForTests gives the next launch another result.
 */
package com.revenuecat.purchases.ui.revenuecatui.activity;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

public class PaywallActivityLauncher {

    private static PaywallResult nextResult;

    private final PaywallResultHandler handler;

    /**
     * The activity is unused; no paywall screen is ever shown.
     */
    public PaywallActivityLauncher(AppCompatActivity activity, PaywallResultHandler handler) {
        this.handler = handler;
    }

    /** For tests only: the result of the next launch. */
    public static void setNextResultForTests(PaywallResult result) {
        nextResult = result;
    }

    public void launch() {
        PaywallResult result = nextResult != null ? nextResult : new PaywallResult.Cancelled();
        nextResult = null;
        new Handler(Looper.getMainLooper()).post(() -> handler.onActivityResult(result));
    }

    /** Nobody holds the entitlement here, so the paywall is always needed. */
    public void launchIfNeeded(String requiredEntitlementIdentifier) {
        launch();
    }
}
