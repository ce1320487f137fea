/*
 * Runs a three-page onboarding slider. After the last page it either shows a paywall or opens the
 * main Tabs screen. The adapter reports next, paywall and back actions through the listener field.
 * PaywallManager reports its outcome through the four PaywallResultListener methods, and each of
 * them opens Tabs with goTabs set to true and finishes this activity. On creation it also starts
 * an asynchronous Purchases lookup that sets paywallType. Constants.getUserType() returning 1 is
 * what leads to the paywall; any other value goes straight to Tabs.
 */
package tr.com.jalratro.coinpush.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import java.util.Objects;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.adapters.SliderViewPagerAdapter;
import tr.com.jalratro.coinpush.listener.SliderAdapterListener;
import tr.com.jalratro.coinpush.manager.PaywallManager;
import tr.com.jalratro.coinpush.util.Constants;

public class SlideActivity extends AppCompatActivity implements PaywallManager.PaywallResultListener {

    private ViewPager viewPager;
    private Context context;
    private PaywallManager paywallManager;
    /**
     * Starts at 1 and may be overwritten later by an asynchronous Purchases callback, so code that
     * reads it right after onCreate sees the default.
     */
    private int paywallType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-Edge için gerekli
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setStatusBarColorCompat(R.color.slideStatus);
        setContentView(R.layout.activity_slide);

        // Held so the anonymous listeners below can build Intents; it refers to this activity.
        context = this;

        Log.d("xxxxxxxxxxxxx", "Slide activity");

        // Paywall setup
        paywallManager = new PaywallManager(this, this);
        // Returns at once; paywallType is only settled when the Purchases callbacks fire.
        getPaywallType();

        viewPager = findViewById(R.id.view_pager);
        // Three pages at positions 0 to 2; onNextClicked treats 2 as the last page, so adding a
        // layout also means changing that bound.
        int[] layouts = {R.layout.slide_item0, R.layout.slide_item1, R.layout.slide_item2};
        SliderViewPagerAdapter slideViewPagerAdapter = new SliderViewPagerAdapter(layouts, context, listener);
        viewPager.setAdapter(slideViewPagerAdapter);

        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        viewPager.setEnabled(false);
    }

    /**
     * Decides paywallType in up to two asynchronous steps: first the offerings, then the customer
     * info. For example, if the first package of the current offering is priced in INR, the result
     * is 1 with no second call; with a non-INR price it is 1 when no SKUs were purchased and 2
     * when there is at least one.
     */
    private void getPaywallType() {
        try {
            Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
                @Override
                public void onReceived(@NonNull Offerings offerings) {
                    try {
                        // requireNonNull throws when there is no current offering and get(0)
                        // throws on an empty package list; both land in the catch, which sets 1.
                        if (Objects.requireNonNull(offerings.getCurrent()).getAvailablePackages().get(0).getProduct()
                                .getPrice().getCurrencyCode().equals("INR")) {
                            paywallType = 1;
                        } else {
                            Purchases.getSharedInstance().getCustomerInfo(
                                    new ReceiveCustomerInfoCallback() {
                                        @Override
                                        public void onReceived(@NonNull CustomerInfo customerInfo) {
                                            if (customerInfo.getAllPurchasedSkus().size() == 0) {
                                                paywallType = 1;
                                            } else {
                                                paywallType = 2;
                                            }
                                        }

                                        // A customer info error leaves paywallType at whatever it
                                        // held before.
                                        @Override
                                        public void onError(@NonNull PurchasesError purchasesError) {
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        paywallType = 1;
                    }
                }

                // An offerings error also leaves paywallType unchanged.
                @Override
                public void onError(@NonNull PurchasesError purchasesError) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Turns off decor fitting again, as onCreate already does, then applies the given color
     * resource to the status bar.
     */
    private void setStatusBarColorCompat(int colorResId) {
        Window window = getWindow();
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(ContextCompat.getColor(this, colorResId));
    }

    // PaywallManager callbacks from interface
    @Override
    public void onPurchaseCompleted(Object subscriptionInfo) {
        // All four paywall outcomes end the same way, so the user never comes back to the slider
        // after the paywall.
        Log.d("xxxxxxxxx", "Purchase successful: " + subscriptionInfo);
        Intent intent = new Intent(context, Tabs.class);
        intent.putExtra("goTabs", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCancelled() {
        Log.d("xxxxxxxxx", "User cancelled the paywall");
        Intent intent = new Intent(context, Tabs.class);
        intent.putExtra("goTabs", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onError(String error) {
        Log.d("xxxxxxxxx", "Error: " + error);
        Intent intent = new Intent(context, Tabs.class);
        intent.putExtra("goTabs", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onNotPresented() {
        Log.d("xxxxxxxxx", "Paywall not presented");
        Intent intent = new Intent(context, Tabs.class);
        intent.putExtra("goTabs", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back skips the rest of the slider through onBackClicked, which opens Tabs without the
        // goTabs extra, unlike the other exits.
        listener.onBackClicked();
    }

    /**
     * position is the index of the page whose button was pressed.
     */
    SliderAdapterListener listener = new SliderAdapterListener() {
        @Override
        public void onNextClicked(int position) {
            // Example: next on page 1 animates to page 2; next on page 2 lets the user type decide
            // between the paywall and Tabs.
            if (position < 2) {
                viewPager.setCurrentItem(position + 1, true);
            } else {
                if (Constants.getUserType() == 1) {
                    // goPaywall checks the user type again, so both checks agree here.
                    goPaywall();
                } else {
                    Intent tabsIntent = new Intent(context, Tabs.class);
                    tabsIntent.putExtra("goTabs", true);
                    startActivity(tabsIntent);
                    finish();
                }
            }
        }

        @Override
        public void goPaywall() {
            Log.d("xxxxxxx", "goPaywaldss slideActivity slideradsapter");
            if (Constants.getUserType() == 1) {
                // The result comes later through the PaywallResultListener callbacks, which finish
                // this activity.
                paywallManager.showPaywallIfNeeded();
            } else {
                Intent tabsIntent = new Intent(context, Tabs.class);
                tabsIntent.putExtra("goTabs", true);
                startActivity(tabsIntent);
                finish();
            }
        }

        @Override
        public void onBackClicked() {
            // No goTabs extra here, so Tabs receives a plain start.
            Intent intent = new Intent(context, Tabs.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * All three hooks are empty; page changes are observed but trigger nothing.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    };
}
