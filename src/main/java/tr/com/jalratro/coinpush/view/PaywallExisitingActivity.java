/*
 * Subscription paywall activity that offers the current RevenueCat offering's monthly and annual
 * packages. onCreate binds the views, reads the optional goTabs extra, adds press feedback to both
 * buttons and then requests offerings. Click handlers that buy are attached only once the
 * offerings arrive. A completed purchase logs an analytics event, sets the local user type, sends
 * a premium flag to the user API and then leaves through goTabs. goTabs opens Tabs first only when
 * the extra asked for it.
 */
package tr.com.jalratro.coinpush.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.services.UserService;
import tr.com.jalratro.coinpush.util.Constants;

public class PaywallExisitingActivity extends AppCompatActivity {

    private Button subscribeMonthlyBtn, subscribeYearlyBtn;
    private ConstraintLayout cl_yearly, container;
    private Offerings mOfferings;
    private Package mPackageMonthly, mPackageYearly;
    private FirebaseAnalytics fa;
    private Context mContext;
    private FragmentActivity mActivity;
    /**
     * Defaults to false, so closing or buying just finishes back to the previous screen unless the
     * launching intent set the extra to true.
     */
    private boolean goTabs = false;
    private TextView yearly_price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paywall_exisiting);

        mContext = this;

        fa = FirebaseAnalytics.getInstance(this);

        subscribeMonthlyBtn = findViewById(R.id.subscribe_monthly_btn);
        subscribeYearlyBtn = findViewById(R.id.subscribe_yearly_btn);
        cl_yearly = findViewById(R.id.cl_yearly);
        ImageView closeBtn = findViewById(R.id.close_btn);
        yearly_price = findViewById(R.id.yearly_price);
        container = findViewById(R.id.container);

        closeBtn.setOnClickListener((v) -> {
            goTabs();
        });

        // The extra's presence alone triggers the background swap, even if its value is false.
        if (getIntent().hasExtra("goTabs")) {
            goTabs = getIntent().getBooleanExtra("goTabs", false);

            Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_slide_bg);

            container.setBackground(img);
        }

        // Touch listeners go on first; click listeners come from the offerings callback, so taps
        // before the offerings load show press feedback but buy nothing.
        setUpMonthlyButton();
        setUpYearlyButton();
        getPurchaseItems();
    }

    /**
     * Shared exit for the close button and a completed purchase; finish always runs, with Tabs
     * started first only when goTabs is true.
     */
    private void goTabs() {
        if (goTabs) {
            Intent i = new Intent(this, Tabs.class);
            startActivity(i);
        }

        finish();
    }

    private void setUpMonthlyButton() {
        Drawable imgWhite = ContextCompat.getDrawable(this, R.drawable.btn_subscribe_bg);
        Drawable imgBlack = ContextCompat.getDrawable(this, R.drawable.btn_subscribe_bg_black);

        // ACTION_DOWN shows the dark background with white text and ACTION_UP restores the light
        // one; returning false lets the event go on so the click listener still fires.
        subscribeMonthlyBtn.setOnTouchListener((view, motionEvent) -> {

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                subscribeMonthlyBtn.setBackground(imgWhite);
                subscribeMonthlyBtn.setTextColor(Color.BLACK);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                subscribeMonthlyBtn.setBackground(imgBlack);
                subscribeMonthlyBtn.setTextColor(Color.WHITE);
            }

            return false;
        });


    }

    private void setUpYearlyButton() {
        Drawable imgWhite = ContextCompat.getDrawable(this, R.drawable.subscribe_yearly_bg);
        Drawable imgBlack = ContextCompat.getDrawable(this, R.drawable.btn_subscribe_bg);

        // Unlike the monthly button, only the background changes here; the text colour stays as
        // laid out.
        subscribeYearlyBtn.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                subscribeYearlyBtn.setBackground(imgWhite);

            } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                subscribeYearlyBtn.setBackground(imgBlack);
            }

            return false;
        });
    }

    private void getPurchaseItems() {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                mOfferings = offerings;

                // A missing current offering makes requireNonNull throw, and a null monthly or
                // annual package throws on getProduct; either way both packages are nulled, even
                // if a label was already written.
                try {
                    mPackageMonthly = Objects.requireNonNull(offerings.getCurrent()).getMonthly();
                    mPackageYearly = Objects.requireNonNull(offerings.getCurrent()).getAnnual();

                    subscribeMonthlyBtn.setText("Monthly " + mPackageMonthly.getProduct().getPrice().component1());
                    subscribeYearlyBtn.setText("Yearly " + mPackageYearly.getProduct().getPrice().component1());

                    yearly_price.setText("Yearly " + mPackageYearly.getProduct().getPrice().component1());
                } catch (Exception e) {
                    mPackageMonthly = null;
                    mPackageYearly = null;
                }

                // Listeners are attached even after a failed lookup; purchase then gets null and
                // does nothing.
                subscribeMonthlyBtn.setOnClickListener((view) -> {
                    purchase(mPackageMonthly);
                });

                subscribeYearlyBtn.setOnClickListener((view) -> {
                    purchase(mPackageYearly);
                });

                // Tapping the yearly container buys the same annual package as the yearly button.
                cl_yearly.setOnClickListener((view) -> {
                    purchase(mPackageYearly);
                });

            }

            // Nothing happens on error, and no click listeners are attached, so the buttons stay
            // inert.
            @Override
            public void onError(@NonNull PurchasesError error) {

            }
        });
    }

    /**
     * A null package, as left by a failed offerings lookup, returns without any feedback.
     */
    private void purchase(Package pack) {
        if (pack != null) {
            Purchases.getSharedInstance().purchase(new PurchaseParams.Builder(this, pack).build(), new PurchaseCallback() {
                @Override
                public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {
                    // This entitlement is only looked up for logging and does not decide whether
                    // the rest of the success path runs.
                    if (customerInfo.getEntitlements().get("subscription_monthly_1") != null) {
                        Log.d("xxxx", "onCompletedPurchase: " + Objects.requireNonNull(customerInfo.getEntitlements().get("subscription_monthly_1")).isActive());
                    }

                    Bundle bundle = new Bundle();
                    bundle.putInt("purchased", 1);

                    fa.logEvent("iap_android", bundle);

                    String userID = Constants.getUserID();

                    // The local user type is set before the server call is sent and does not
                    // depend on its result.
                    Constants.setUserType(3);

                    // The user ID fills both parameters, and both callbacks are empty, so the
                    // server's answer is ignored and goTabs runs without waiting for it.
                    new UserService().getApi().userIsPremium(userID, userID, true).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });

                    goTabs();
                }

                @Override
                public void onError(@NonNull PurchasesError error, boolean b) {
                    // Logs the message to Crashlytics, shows a toast, then goes back; this skips
                    // goTabs, so Tabs is not opened even when goTabs is true.
                    FirebaseCrashlytics.getInstance().log(error.getMessage());

                    Toast.makeText(mContext, "Something went wrong", Toast.LENGTH_LONG).show();

                    onBackPressed();
                }
            });
        }
    }

    /**
     * Only delegates to the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
