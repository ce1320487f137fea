/* Stand-in for RevenueCat's paywall UI (purchases-ui), which cannot run here (see README and PaywallActivityLauncher). */
package com.revenuecat.purchases.ui.revenuecatui.activity;

public interface PaywallResultHandler {

    void onActivityResult(PaywallResult result);
}
