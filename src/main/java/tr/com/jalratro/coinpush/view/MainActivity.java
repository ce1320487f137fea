/*
 * Acts as the launch screen. onCreate records the device locale, counts app opens, tags analytics
 * with a subscription bucket, starts UXCam, keeps notification extras and then reads a Firebase
 * dynamic link. The startup chain runs as callbacks in a fixed order: dynamicLinks, then
 * getConfigData, which loads remote config into Constants, then checkUser, which looks the device
 * up by username and falls back to createUser and usercreated. The branches of checkUser and
 * createUser lead to startNextScreen, directly or through usercreated; startNextScreen needs the
 * intent field set first and finishes this activity. A connectivity receiver, registered in
 * onStart and removed in onStop, shows or fades an offline overlay and shares the wentOffline flag
 * with getConfigData and dismissOffline.
 */
package tr.com.jalratro.coinpush.view;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.uxcam.UXCam;
import com.uxcam.datamodel.UXConfig;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.model.CreateUserResponse;
import tr.com.jalratro.coinpush.model.GetUserResponse;
import tr.com.jalratro.coinpush.services.UserServiceV2;
import tr.com.jalratro.coinpush.util.Constants;
import tr.com.jalratro.coinpush.util.NetworkUtil;

public class MainActivity extends AppCompatActivity {
    /**
     * Set when the receiver sees no connection and cleared when a connection returns. It decides
     * between a fade and an instant hide of the overlay, and while it is true getConfigData makes
     * no fetch, so checkUser is not reached from there.
     */
    private boolean wentOffline = false;
    private UserServiceV2 userServiceV2;
    /**
     * Target screen for startNextScreen, which reads it without a check, so every path must assign
     * it before calling that method.
     */
    private Intent intent;
    private FirebaseAnalytics fa;
    private ConstraintLayout offline;
    private SharedPreferences preferences;
    /**
     * One editor shared by several methods, so a put made in one of them is written to disk by the
     * next commit or apply on it, wherever that happens.
     */
    private SharedPreferences.Editor editor;
    /**
     * action and openUrl stay null unless the launch extras hold them, and are then forwarded to
     * the next screen as null.
     */
    private String action;
    private String openUrl;
    /**
     * Runs on connectivity changes while the activity is started. Offline: the overlay is shown,
     * faded in from alpha 0 and the status bar turns pop_bg. Back online after being offline: it
     * fades out. Online without a prior offline state: it is hidden at once with no animation.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_NOT_CONNECTED) {
                offline.setVisibility(View.VISIBLE);
                setStatusBarColorCompat(R.color.pop_bg);
                fadeIn(offline);
                wentOffline = true;
            } else {
                if (wentOffline) {
                    fadeOut(offline);
                    setStatusBarColorCompat(R.color.black);
                    wentOffline = false;
                } else {
                    offline.setVisibility(View.GONE);
                    setStatusBarColorCompat(R.color.black);
                }
            }
        }
    };
    /**
     * Holds the "ref" query parameter of the deep link. cameFromRefLink turns true whenever a deep
     * link is found, even one without "ref", in which case refLink becomes null.
     */
    private String refLink;
    private boolean cameFromRefLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws behind the system bars; makeFullScreen then hides the status bar before
        // the layout is set.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        makeFullScreen();
        hideKeyboard();

        setContentView(R.layout.activity_main);

        // Analytics for user devices
        fa = FirebaseAnalytics.getInstance(this);

        int appOpenCount;

        // Builds a tag such as "tr-TR" from the device language and a country code. The network
        // country ISO is tried first and upper-cased; a SecurityException is ignored and, when no
        // code results, the country of the first configured locale is used.
        String language = Locale.getDefault().getLanguage();
        String countryCode = null;
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                countryCode = tm.getNetworkCountryIso();
                if (countryCode != null && !countryCode.isEmpty()) {
                    countryCode = countryCode.toUpperCase(Locale.US);
                }
            }
        } catch (SecurityException ignored) {
        }
        if (countryCode == null || countryCode.isEmpty()) {
            countryCode = getResources().getConfiguration().getLocales().get(0).getCountry().toUpperCase(Locale.US);
        }
        Constants.setLangAndCode(language + "-" + countryCode);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = preferences.edit();
        // The stored count is read, then saved plus one with a synchronous commit, so the first
        // launch reads 0, stores 1 and logs 0.
        appOpenCount = preferences.getInt("appOpenCount", 0);
        editor.putInt("appOpenCount", appOpenCount + 1);
        editor.commit();
        Log.d("xxxxxx", "appOpencountOncreate: " + appOpenCount);
        int subCount = preferences.getInt("subCount", -1);
        String uid = preferences.getString("userId", "");
        Constants.setSubCount(subCount);
        // The bucket is chosen by the property name while its value is the user id. subCount
        // defaults to -1 when never stored, which falls into the "<= 4" branch; for example 3
        // gives symb_few, 5 gives symb_5, 40 gives symb_many and 70 gives symb_all.
        if (subCount == 0) {
            fa.setUserProperty("symb_0", uid);
        } else if (subCount <= 4) {
            fa.setUserProperty("symb_few", uid);
        } else if (subCount == 5) {
            fa.setUserProperty("symb_5", uid);
        } else if (subCount <= 65) {
            fa.setUserProperty("symb_many", uid);
        } else {
            fa.setUserProperty("symb_all", uid);
        }
        // End of analytics

        UXConfig config = new UXConfig.Builder("YOUR_UXCAM_APP_KEY")
                .build();
        UXCam.startWithConfiguration(config);

        // Get the dynamic link
        refLink = "";
        cameFromRefLink = false;
        // Starts the asynchronous startup chain; the rest of onCreate does not wait for it.
        dynamicLinks();

        // Notification extras are kept so startNextScreen can forward "action" and "openUrl" to the
        // next screen. Extras under other keys are ignored.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                try {
                    // Any exception while reading one value is swallowed, so a bad extra does not
                    // stop startup or the remaining keys.
                    String value = getIntent().getExtras().getString(key);
                    if (key.equals("action")) {
                        action = value;
                    } else if (key.equals("openUrl")) {
                        openUrl = value;
                    }
                } catch (Exception e) {
                }
            }
        }

        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Clears every notification this app has posted once the app is opened.
            manager.cancelAll();
        }

        // The overlay is looked up here, before onStart registers the receiver that uses it.
        offline = findViewById(R.id.offline);
        Button okButton = findViewById(R.id.offline_ok);
        setUpPopButton(okButton);
    }

    private void setUpPopButton(Button okButton) {
        Drawable white = ContextCompat.getDrawable(this, R.drawable.pop_btn_white);
        Drawable black = ContextCompat.getDrawable(this, R.drawable.pop_btn_black);
        // Swaps the button to the black style while pressed and back to white on release.
        okButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                okButton.setBackground(white);
                okButton.setTextColor(Color.BLACK);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                okButton.setBackground(black);
                okButton.setTextColor(Color.WHITE);
            }
            // Returning false leaves the event unconsumed, so the button's normal click handling
            // still runs.
            return false;
        });
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void dynamicLinks() {
        // Both the success and the failure listener call getConfigData, so a missing link or a
        // failed lookup does not stop startup. The listeners are scoped to this activity.
        if (!wentOffline) {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(this, pendingDynamicLinkData -> {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }

                        if (deepLink != null) {
                            refLink = deepLink.getQueryParameter("ref");
                            cameFromRefLink = true;
                        }

                        getConfigData();
                    })
                    .addOnFailureListener(this, e -> {
                        getConfigData();
                        Log.d("TAG", "onFailure: " + e.getMessage());
                    });
        }
    }

    private void checkUser() {
        // The username is the device's ANDROID_ID with "0" appended; it is the key for both the
        // lookup and the account creation.
        String username = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID) + "0";

        // Flags are restored from preferences before the request, so Constants keep the last known
        // values even when the call fails.
        Constants.setDontDisturbModeOn(preferences.getBoolean("is_dont_disturb_on", false));
        Constants.setIsSubAll(preferences.getBoolean("isSubAll", false));
        Constants.setIsSubPlus85News(preferences.getBoolean("notifyNews", false));
        userServiceV2 = new UserServiceV2();

        // Read before the request; after the response it decides whether this install already
        // stored an account id.
        String uid = preferences.getString("userId", "");
        Log.d("UID", "checkUser: " + uid);
        boolean willShowFT = preferences.getBoolean("willShowFirstTime", true);
        Constants.setWillShowFirstTime(willShowFT);

        Call<GetUserResponse> calls = userServiceV2.getApi().getUserByUsername(username);
        calls.enqueue(new Callback<GetUserResponse>() {
            @Override
            public void onResponse(@NonNull Call<GetUserResponse> call, @NonNull Response<GetUserResponse> response) {
                int code = response.code();
                // Only 200 or 201 with a body counts as an existing account; any other code is
                // treated as no account and leads to createUser.
                if ((code == 200 || code == 201) && response.body() != null) {
                    String remoteUid = response.body().getUser().getUserID();
                    editor.putString("username", username);
                    editor.putString("userId", remoteUid);
                    editor.putString("invitationLink", response.body().getUser().getInvitationLink());
                    boolean notifyNews = response.body().getUser().isNotifyNews();
                    editor.putBoolean("notifyNews", notifyNews);
                    // apply writes asynchronously; it also writes the websocket_url put left
                    // pending by getConfigData.
                    editor.apply();
                    fa.setUserId(remoteUid);
                    ArrayList<Integer> followedAlertTypeIds = response.body().getUser().getFollowedAlertTypeIds();
                    Constants.setFollowedAlertTypeIds(followedAlertTypeIds);

                    Constants.setUserID(remoteUid);
                    Constants.setIsSubPlus85News(notifyNews);
                    Constants.setUsername(username);
                    Constants.setUserType(response.body().getUser().getUserType());
                    Constants.setOnlyFollowedSymbols(true);
                    Constants.setInvitationLink(response.body().getUser().getInvitationLink());

                    loginToRC(remoteUid);

                    Log.d("GETUSERBYUSERNAME", "onResponse: " + response.body().getUser().getInvitationLink());
                    // Decided by the locally stored user id, not the one returned by the server
                    if (uid.length() > 3) {
                        intent = new Intent(MainActivity.this, Tabs.class);
                        startNextScreen();
                    } else {
                        // Reached when the server knows the device but preferences hold no id of
                        // more than three characters; the intro slides are shown unless
                        // isCacheCleared was stored as true.
                        boolean cacheCleared = preferences.getBoolean("isCacheCleared", false);
                        Constants.setWillShowFirstTime(true);
                        if (!cacheCleared) {
                            intent = new Intent(MainActivity.this, SlideActivity.class);
                        } else {
                            intent = new Intent(MainActivity.this, Tabs.class);
                        }
                        startNextScreen();
                    }
                } else {
                    // The target screen is chosen before creation so that startNextScreen can start
                    // it once the account exists, or once creating it has failed.
                    intent = new Intent(MainActivity.this, SlideActivity.class);
                    Constants.setOnlyFollowedSymbols(false);
                    createUser(username);
                }
            }

            @Override
            public void onFailure(@NonNull Call<GetUserResponse> call, @NonNull Throwable t) {
                Map<String, Object> details = new HashMap<>();
                details.put("fail", t.getMessage());
                // On a network failure startup goes to Tabs with only the flags restored from
                // preferences in Constants.
                intent = new Intent(MainActivity.this, Tabs.class);
                startNextScreen();
            }
        });
    }

    /**
     * Logs the RevenueCat customer in under the server user id; startup does not wait for the
     * result and only an error is logged.
     */
    private void loginToRC(String uid) {
        Purchases.getSharedInstance().logIn(uid, new LogInCallback() {
            @Override
            public void onReceived(@NotNull CustomerInfo customerInfo, boolean created) {
            }

            @Override
            public void onError(@NotNull PurchasesError error) {
                Log.d("xxxx", "onError: ");
            }
        });
    }

    /**
     * finish removes this screen, so Back from the next one does not return to startup.
     */
    private void startNextScreen() {
        intent.putExtra("action", action);
        intent.putExtra("openUrl", openUrl);
        startActivity(intent);
        finish();
    }

    private void getConfigData() {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(300)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        if (!wentOffline) {
            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(task -> {
                        // A failed fetch keeps the values activated before, or the defaults, and
                        // startup continues to checkUser with them.
                        boolean updated = task.isSuccessful() && task.getResult();
                        Log.d("Constraints", "Config params updated: " + updated);
                        FirebaseRemoteConfig frc = FirebaseRemoteConfig.getInstance();

                        Constants.setBaseUrl(frc.getString("base_url"));
                        Constants.setSocketUrl(frc.getString("websocket_url"));
                        // This put reaches disk only when a later commit or apply on the shared
                        // editor runs, as in the success paths of checkUser and usercreated.
                        editor.putString("websocket_url", Constants.getSocketUrl());
                        Constants.setAffUrl(frc.getString("signals_aff_link"));
                        // Remote numbers arrive as long and are narrowed to int by these casts.
                        Constants.setAdsPerSymbol((int) frc.getLong("ads_per_symbol"));
                        Constants.setWillShowAds(frc.getBoolean("will_show_ads"));
                        Constants.setSubSymbolsCount((int) frc.getLong("can_sub_symbols_count"));
                        Constants.setVersionCode((int) frc.getLong("android_version_code"));
                        Constants.setGotopaywall_after_x_symbols((int) frc.getLong("gotopaywall_after_x_symbols"));
                        // Stored as text, so a value of 7 becomes "7".
                        Constants.setFreeTrialDays(String.valueOf(frc.getLong("free_trial_days")));
                        Constants.setAskForReview(frc.getBoolean("ask_for_review"));
                        Constants.setWillShowAff(frc.getBoolean("will_show_signals_aff"));
                        Constants.setWillShowInterstitial(frc.getBoolean("will_show_interstitial"));
                        Constants.setNumber_of_appload_for_interstitial((int) frc.getLong("number_of_appload_for_interstitial"));
                        Constants.setSubscription_id(frc.getString("subscription_id"));
                        // checkUser runs only after Constants hold the values read above.
                        checkUser();
                    });
        }
    }

    private void createUser(String username) {
        // With a referral the "ref" value is sent as a parameter, which can be null when the link
        // had none.
        if (cameFromRefLink) {
            Map<String, String> params = new HashMap<>();
            params.put("ref", refLink);
            // A new service instance is created here, while the path without a referral reuses the
            // one checkUser created, so checkUser must run first.
            Call<CreateUserResponse> calls = new UserServiceV2().getApi().createUserWithParams(username, params);
            calls.enqueue(new Callback<CreateUserResponse>() {
                @Override
                public void onResponse(@NonNull Call<CreateUserResponse> call, @NonNull Response<CreateUserResponse> response) {
                    // Only 200 leads on to usercreated. Any other code, or a failure, goes on to
                    // the screen chosen before, with no account yet.
                    if (response.code() == 200 && response.body() != null) {
                        usercreated(username, response);
                    } else {
                        startNextScreen();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<CreateUserResponse> call, @NonNull Throwable t) {
                    Map<String, Object> details = new HashMap<>();
                    details.put("fail", t.getMessage());
                    startNextScreen();
                }
            });
        } else {
            // Same outcomes as the referral path: 200 with a body goes to usercreated, anything
            // else goes to the screen already chosen.
            Call<CreateUserResponse> calls = userServiceV2.getApi().createUser(username);
            calls.enqueue(new Callback<CreateUserResponse>() {
                @Override
                public void onResponse(@NonNull Call<CreateUserResponse> call, @NonNull Response<CreateUserResponse> response) {
                    Log.d("CREATEUSER", "onResponse: " + response);
                    if (response.code() == 200 && response.body() != null) {
                        usercreated(username, response);
                    } else {
                        startNextScreen();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<CreateUserResponse> call, @NonNull Throwable t) {
                    Map<String, Object> details = new HashMap<>();
                    details.put("fail", t.getMessage());
                    startNextScreen();
                }
            });
        }
    }

    private void usercreated(String username, Response<CreateUserResponse> response) {
        if (response.body() != null) {
            String uid = response.body().getUser().getUserID();
            editor.putString("username", username);
            editor.putString("userId", uid);
            editor.putString("invitationLink", response.body().getUser().getInvitationLink());
            // commit writes synchronously, so the new id is on disk before the next screen starts.
            editor.commit();
            Constants.setInvitationLink(response.body().getUser().getInvitationLink());

            Constants.setUserID(uid);

            loginToRC(uid);

            fa.setUserId(uid);
            Constants.setUsername(username);
            Constants.setUserType(response.body().getUser().getUserType());

            // A new account follows alert types 1 to 5 by default, while an existing account gets
            // its list from the server in checkUser.
            ArrayList<Integer> ids = new ArrayList<>();
            ids.add(1);
            ids.add(2);
            ids.add(3);
            ids.add(4);
            ids.add(5);
            Constants.setFollowedAlertTypeIds(ids);

            startNextScreen();
        }
    }

    private void setStatusBarColorCompat(int colorResId) {
        Window window = getWindow();
        // Re-applied on each call so content keeps drawing behind the bars whenever the color
        // changes.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // The colorResId argument is a color resource id, which is resolved here against the
        // current theme.
        window.setStatusBarColor(ContextCompat.getColor(this, colorResId));
    }

    private void makeFullScreen() {
        // On API 30 and above the status bar is hidden through the window insets controller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // If the controller is null, requireNonNull throws and the catch leaves the status
                // bar as it is.
                Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.statusBars());
            } catch (Exception ignored) {
            }
        } else {
            // Hide the status bar.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // broadcast receiver when connection status changes
    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered only while the activity is started, so overlay changes happen
        // only then.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so the receiver is always registered when this
        // runs.
        this.unregisterReceiver(receiver);
    }

    private void fadeOut(ConstraintLayout cl) {
        // A one-element array lets the anonymous timer change the alpha value it captures.
        final float[] i = {1.0f};
        cl.setAlpha(i[0]);
        // 100 ms with 10 ms ticks gives about ten steps of 0.1 down from 1.0; onFinish forces
        // alpha 0 and GONE whatever the real tick count or rounding drift.
        new CountDownTimer(100, 10) {
            @Override
            public void onTick(long l) {
                i[0] -= 0.1;
                cl.setAlpha(i[0]);
            }

            @Override
            public void onFinish() {
                cl.setAlpha(0.0f);
                cl.setVisibility(View.GONE);
            }
        }.start();
    }

    private void fadeIn(ConstraintLayout cl) {
        // Fades up from 0 in about ten steps; onFinish fixes alpha at exactly 1, and visibility
        // stays as the caller set it.
        final float[] i = {0.0f};
        cl.setAlpha(i[0]);
        new CountDownTimer(100, 10) {
            @Override
            public void onTick(long l) {
                i[0] += 0.1;
                cl.setAlpha(i[0]);
            }

            @Override
            public void onFinish() {
                cl.setAlpha(1.0f);
            }
        }.start();
    }

    public void dismissOffline(View v) {
        // Does nothing once the activity is finishing or destroyed, so no animation starts on a
        // dead screen.
        if (!MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed()) {
            // While still offline the overlay stays and the flag is set, so a later reconnection
            // fades it out.
            if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.TYPE_NOT_CONNECTED) {
                wentOffline = true;
            } else {
                if (wentOffline) {
                    fadeOut(offline);
                    wentOffline = false;
                } else {
                    offline.setVisibility(View.GONE);
                    setStatusBarColorCompat(R.color.black);
                }
            }
        }
    }
}
