/*
 * Fragment paywall that offers one-month and one-year packages from the "consumable_offering"
 * offering. onCreateView binds the buttons, adds press feedback and wires the close button.
 * onViewCreated then loads the offerings, stores the packages in a list by fixed position, labels
 * the buttons with prices and attaches click handlers that buy by index. A completed purchase logs
 * analytics, sets the local user type, sends a premium flag and navigates only after that request
 * finishes. All navigation goes through the host activity cast to PayForIt, so the fragment must
 * be hosted by a PayForIt.
 */
package tr.com.jalratro.coinpush.view.ui.indianpaywall;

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
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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
    private Button subscribe_1_year, subscribe_1_month;
    private Offerings mOfferings;
    /**
     * Positions are fixed by insertion order: 0 holds consumable_package, 1 the one-month package
     * and 2 the one-year package; purchase(int) indexes into this list.
     */
    private ArrayList<Package> mPackages;
    private FirebaseAnalytics fa;
    private Context mContext;
    private FragmentActivity mActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_pay_for_it_indian, container, false);

        // Context and activity are captured here and reused later by the asynchronous purchase
        // callbacks and by goTabs.
        mContext = getContext();
        mActivity = getActivity();
        fa = FirebaseAnalytics.getInstance(mContext);

        // A fresh list for each view creation keeps the month at index 1 and the year at 2 when
        // the offerings load again.
        mPackages = new ArrayList<>();

        subscribe_1_year = root.findViewById(R.id.indian_1_year);
        subscribe_1_month = root.findViewById(R.id.indian_1_month);
        ImageView close_btn = root.findViewById(R.id.close_btn);

        close_btn.setOnClickListener((view -> {
            goTabs();
        }));

        setUpPurchaseButton(subscribe_1_year);
        setUpPurchaseButton(subscribe_1_month);

        return root;
    }

    /**
     * Shared press feedback: ACTION_DOWN shows the dark background with white text and ACTION_UP
     * restores the light one; returning false keeps the click listener working.
     */
    private void setUpPurchaseButton(Button button) {
        Drawable imgWhite = ContextCompat.getDrawable(mContext, R.drawable.btn_subscribe_bg);
        Drawable imgBlack = ContextCompat.getDrawable(mContext, R.drawable.btn_subscribe_bg_black);

        button.setOnTouchListener((view, motionEvent) -> {

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                button.setBackground(imgWhite);
                button.setTextColor(Color.BLACK);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                button.setBackground(imgBlack);
                button.setTextColor(Color.WHITE);
            }

            return false;
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Offerings are requested only once the view exists, because the callback writes button
        // labels and listeners.
        getPurchaseItems();
    }

    private void getPurchaseItems() {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                mOfferings = offerings;

                try {
                    // Any exception during the lookups or the labelling is swallowed; because the
                    // listeners are attached last in this block, a failure partway leaves both
                    // buttons without click handlers, and the list may hold fewer than three
                    // packages.
                    mPackages.add(mOfferings.getOffering("consumable_offering").get("consumable_package"));
                    // 1: 1 Month
                    mPackages.add(mOfferings.getOffering("consumable_offering").get("consumable_package_1_month"));
                    // 2: 1 year
                    mPackages.add(mOfferings.getOffering("consumable_offering").get("consumable_package_1_year"));

                    // The label takes the first component of the product's price, giving text of
                    // the form "1 month  " followed by that value.
                    subscribe_1_month.setText(String.format(Locale.getDefault(), "1 month  %s", mPackages.get(1).getProduct().getPrice().component1()));
                    subscribe_1_year.setText(String.format(Locale.getDefault(), "1 year  %s", mPackages.get(2).getProduct().getPrice().component1()));

                    subscribe_1_month.setOnClickListener((view) -> {
                        purchase(1);
                    });

                    subscribe_1_year.setOnClickListener((view) -> {
                        purchase(2);
                    });
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(@NonNull PurchasesError error) {

            }
        });
    }

    private void purchase(int id) {
        // The size check only rules out an empty list; ids 1 and 2 can only arrive through
        // listeners that are attached after all three packages were added, so both indices exist
        // by then.
        if (mPackages.size() > 0) {
            // The activity captured in onCreateView is the one the purchase flow is launched from.
            Purchases.getSharedInstance().purchase(new PurchaseParams.Builder(mActivity, mPackages.get(id)).build(), new PurchaseCallback() {
                @Override
                public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {
                    Log.d("PURCHASE", "onCompleted: " + customerInfo.getEntitlements().getAll());

                    Bundle bundle = new Bundle();
                    bundle.putInt("purchased", 1);

                    fa.logEvent("iap_android", bundle);

                    String userID = Constants.getUserID();

                    Constants.setUserType(3);

                    // Unlike the activity paywall, navigation here waits for the premium request,
                    // and it goes to Tabs on success and on failure alike.
                    new UserService().getApi().userIsPremium(userID, userID, true).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            goTabs();
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            goTabs();
                        }
                    });
                }

                @Override
                public void onError(@NonNull PurchasesError error, boolean b) {
                    // The error is logged and shown as a toast, but the fragment stays open so the
                    // user can retry or close.
                    FirebaseCrashlytics.getInstance().log(error.getMessage());
                    Toast.makeText(mContext, "Something went wrong", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Casts the host activity to PayForIt, which throws if the fragment is attached to any other
     * activity.
     */
    private void goTabs() {
        ((PayForIt) mActivity).goTabs();
    }
}
