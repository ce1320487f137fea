/*
 * Shows a subscription screen with week, month and year buttons, then fetches purchase offerings
 * once the view exists. The three packages are stored in a fixed order that the click handlers
 * index into. A successful purchase records an analytics event, marks the user's type locally,
 * sends a premium flag to the server without waiting for it, and returns to the host activity's
 * tabs. The host activity must be a PayForIt, because closing and finishing a purchase both cast
 * to it.
 */
package tr.com.jalratro.coinpush.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.services.UserService;
import tr.com.jalratro.coinpush.util.Constants;
import tr.com.jalratro.coinpush.view.PayForIt;

public class PayForItIndian extends Fragment {

    public PayForItIndian() {
        // Required empty public constructor
    }

    private Offerings mOfferings;
    private Context mContext;
    /**
     * Filled in the order week (0), month (1), year (2). The click handlers and purchase(which)
     * depend on that order.
     */
    private ArrayList<com.revenuecat.purchases.Package> mPackages;
    private FirebaseAnalytics fa;
    private Button subscribe_1_year;
    private Button subscribe_1_month;
    private Button subscribe_1_week;
    /**
     * Cached so the purchase flow and goTabs can use the host activity from inside callbacks.
     */
    private FragmentActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_pay_for_it_indian, container, false);
        // Context and activity are captured here rather than in onCreate, so callbacks that arrive
        // after this point use these references for drawables, toasts and analytics.
        mContext = getContext();
        mActivity = getActivity();
        fa = FirebaseAnalytics.getInstance(mContext);
        mPackages = new ArrayList<>();

        subscribe_1_year = v.findViewById(R.id.indian_1_year);
        subscribe_1_month = v.findViewById(R.id.indian_1_month);
        subscribe_1_week = v.findViewById(R.id.indian_1_week);

        ImageView close_btn = v.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(view -> goTabs());

        // Only the touch styling is attached now. Click handlers are set once offerings arrive, so
        // a tap before then changes colours and nothing else.
        setUpPurchaseButton(subscribe_1_year);
        setUpPurchaseButton(subscribe_1_month);
        setUpPurchaseButton(subscribe_1_week);

        return v;
    }

    private void setUpPurchaseButton(Button subscribe_btn) {
        final Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.btn_subscribe_bg);
        final Drawable blackDrawable = ContextCompat.getDrawable(mContext, R.drawable.btn_subscribe_bg_black);
        // Pressing down shows the black background with white text, and lifting restores the
        // normal background with black text. Returning false leaves the event unconsumed, so the
        // button's click listener still fires.
        subscribe_btn.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                subscribe_btn.setBackground(drawable);
                subscribe_btn.setTextColor(Color.BLACK);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                subscribe_btn.setBackground(blackDrawable);
                subscribe_btn.setTextColor(Color.WHITE);
            }
            return false;
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called here rather than in onCreateView so the buttons are already assigned when the
        // offerings callback writes their labels.
        getPurchaseItems();
    }

    private void getPurchaseItems() {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsListener() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                mOfferings = offerings;
                try {
                    // If any lookup or label line throws, the exception is ignored and the click
                    // listeners below are never set. The list may then hold fewer than three
                    // packages.
                    mPackages.add(mOfferings.getOffering("consumable_offering").get("consumable_package"));
                    mPackages.add(mOfferings.getOffering("consumable_offering").get("consumable_package_1_month"));
                    mPackages.add(mOfferings.getOffering("consumable_offering").get("consumable_package_1_year"));
                    // Each label is a fixed prefix, two spaces and the product's price string. The
                    // weekly label uses the original price, and the other two use the current
                    // price.
                    subscribe_1_week.setText(String.format(Locale.getDefault(), "1 week  %s", mPackages.get(0).getProduct().getOriginalPrice()));
                    subscribe_1_month.setText(String.format(Locale.getDefault(), "1 month  %s", mPackages.get(1).getProduct().getPrice()));
                    subscribe_1_year.setText(String.format(Locale.getDefault(), "1 year  %s", mPackages.get(2).getProduct().getPrice()));

                    // The indices here match the order in which the packages were added above.
                    subscribe_1_week.setOnClickListener(view -> purchase(0));
                    subscribe_1_month.setOnClickListener(view -> purchase(1));
                    subscribe_1_year.setOnClickListener(view -> purchase(2));
                } catch (Exception ignore) {

                }
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
            }
        });
    }

    private void purchase(int which) {
        // Skips the purchase when no package was loaded. Callers pass only 0, 1 or 2.
        if (mPackages.size() > 0) {
            Purchases.getSharedInstance().purchasePackage(
                    mActivity,
                    mPackages.get(which),
                    new MakePurchaseListener() {
                        @Override
                        public void onError(PurchasesError error, boolean userCancelled) {
                            // Errors and user cancellations both reach this handler and show the
                            // same toast. The error message also goes to the crash log.
                            FirebaseCrashlytics.getInstance().log(error.getMessage());
                            Toast.makeText(mContext, "Something went wrong", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onCompleted(Purchase purchase, PurchaserInfo purchaserInfo) {
                            Log.d("PURCHASE", "onCompleted: " + purchaserInfo.getEntitlements().getAll().toString());
                            Bundle bundle = new Bundle();
                            // Records the event "iap_android" with purchased set to 1.
                            bundle.putInt("purchased", 1);
                            fa.logEvent("iap_android", bundle);
                            String userID = Constants.getUserID();
                            // The local user type is set to 3 before the server hears about the
                            // premium status. The request passes the user ID twice with true, and
                            // its empty callbacks ignore both success and failure.
                            Constants.setUserType(3);
                            new UserService().getApi().userIsPremium(userID, userID, true).enqueue(
                                    new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                                        }
                                    }
                            );
                            // Navigation happens right after the request is queued, without
                            // waiting for the server's reply.
                            goTabs();
                        }
                    }
            );
        }
    }

    /**
     * The cast throws if the fragment is hosted by any activity other than PayForIt.
     */
    private void goTabs() {
        ((PayForIt) mActivity).goTabs();
    }
}
