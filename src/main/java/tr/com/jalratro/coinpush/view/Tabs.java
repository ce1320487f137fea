/*
 * Hosts the app's bottom-tab screen and coordinates everything around it: navigation, pop-up
 * overlays, interstitial ads, the paywall, review prompts, notification permission and push-token
 * registration. onCreate wires the views and navigation, reads the launch intent's "action" and
 * "openUrl" extras, then starts the async work: choosing the paywall type, preloading an ad and
 * registering the messaging token. onResume checks for a user ID and initialises the shared
 * TabsViewModel; a connectivity receiver that lives from onStart to onStop drives the offline
 * overlay. Fragments call the public methods to follow or unfollow pairs, open the paywall, show
 * pop-ups or request an ad. Default SharedPreferences hold the state that persists across
 * launches, such as the token, user ID, open count and shown-pop flags.
 */
package tr.com.jalratro.coinpush.view;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import java.io.File;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.api.TradingPairApi;
import tr.com.jalratro.coinpush.listener.CurrentFragmentInterface;
import tr.com.jalratro.coinpush.manager.PaywallManager;
import tr.com.jalratro.coinpush.model.CreateUserResponse;
import tr.com.jalratro.coinpush.services.TradingPairService;
import tr.com.jalratro.coinpush.services.UserServiceV2;
import tr.com.jalratro.coinpush.util.Constants;
import tr.com.jalratro.coinpush.util.NetworkUtil;
import tr.com.jalratro.coinpush.util.PopAnims;
import tr.com.jalratro.coinpush.viewmodel.TabsViewModel;

/**
 * Also acts as the PaywallManager's result listener, so purchase, cancel, error and not-presented
 * outcomes from the paywall come back to this activity.
 */
public class Tabs extends AppCompatActivity implements PaywallManager.PaywallResultListener {

    /**
     * Ad unit passed to every interstitial load; each load and show in this class uses this one
     * unit.
     */
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private Activity activity;
    private BottomNavigationView navView;
    private TabsViewModel viewModel;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private TradingPairApi tradingPairApi;
    /**
     * Cleared in onPause and checked in onResume, so every resume that follows a pause runs
     * init(false) on the view model before the init(true) call.
     */
    private boolean socketStarted = false;
    private PaywallManager paywallManager;
    private ConstraintLayout signals_pop;
    private ConstraintLayout offline;
    private ConstraintLayout signals;
    private ConstraintLayout update;
    private ConstraintLayout sub;
    private ConstraintLayout drag;
    /**
     * Stays -1 until getPaywallType resolves, becomes 1 or 2 after that, and is forwarded to
     * SignalTypesActivity as-is, including -1 if offerings never arrived.
     */
    private int paywallType = -1;
    private String fcmtoken;
    private String userId;
    /**
     * Read from preferences with a default of 1; getPaywallType uses it to open the paywall for
     * free users on every third open.
     */
    int appOpenCount;
    /**
     * Set only when the launch intent's action is "openPaywall"; getPaywallType reads it once the
     * paywall type is known, because the paywall can't be shown before then.
     */
    private boolean notifAcionIsGoPaywall;
    /**
     * Set when the offline overlay is shown; on the next connected event it makes the view model
     * fetch a new token once, then it is cleared.
     */
    private boolean wentOffline=false;
    /**
     * When true, closing the subscription pop chains straight into the drag pop; dismissSub clears
     * it so the chain happens only once.
     */
    private boolean willShowDrag = false;

    /**
     * Holds at most one loaded ad; it is nulled after the ad is dismissed or fails to show, so a
     * shown ad is never reused.
     */
    private InterstitialAd interstitialAd;
    /**
     * Keeps two loads from overlapping; preloadInterstitialIfNeeded returns early while this is
     * true or while an ad is already held.
     */
    private boolean isInterstitialLoading = false;

    /**
     * Besides layout and listeners, this schedules tab changes from the notification action, may
     * launch an external URL, and starts three async flows whose callbacks can land after onResume
     * has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Lets content draw behind the system bars; setStatusBarColorCompat repeats this each time
        // it recolours the bar.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_tabs);

        // --- Görünüm referansları
        offline = findViewById(R.id.offline);
        Button offline_ok = findViewById(R.id.offline_ok);
        signals = findViewById(R.id.signals);
        Button signals_ok = findViewById(R.id.signals_ok);
        signals_pop = findViewById(R.id.signals_pop);
        Button signals_pop_ok = findViewById(R.id.signals_pop_ok);
        update = findViewById(R.id.update);
        Button update_ok = findViewById(R.id.update_ok);
        sub = findViewById(R.id.sub);
        Button sub_ok = findViewById(R.id.sub_ok);
        drag = findViewById(R.id.drag);
        Button drag_ok = findViewById(R.id.drag_ok);
        ((TextView)findViewById(R.id.sub_txt)).setText("You can only follow\nup to "+Constants.getSubSymbolsCount()+" coins for free");

        // Created before any flow that can reach goPaywall, because getPaywallType's callbacks
        // call showPaywallIfNeeded on it.
        paywallManager = new PaywallManager(this, Tabs.this);

        // --- Pop butonları için bas/bırak stili
        setUpPopButton(offline_ok);
        // Each pop-up button gets the pressed/released colour swap; its own click listener, set
        // here or from the layout, still fires.
        setUpPopButton(signals_ok);
        setUpPopButton(update_ok);
        setUpPopButton(sub_ok);
        setUpPopButton(drag_ok);
        setUpPopButton(signals_pop_ok);

        // The update pop sends the user to the store listing for this package and leaves the pop
        // on screen.
        update_ok.setOnClickListener(view -> {
            toTheStore();
        });

        // Closing the subscription pop first records it as shown and may chain the drag pop, then
        // opens the paywall.
        sub_ok.setOnClickListener(view -> {
            dismissSub(sub_ok);
            goPaywall();
        });

        // Called before any view has focus, so hideKeyboard takes its fallback path of a throwaway
        // View.
        hideKeyboard();
        setStatusBarColorCompat(R.color.black);
        activity = this;

        // --- Alt navigasyon başlatma
        navView = findViewById(R.id.nav_view);
        // Lookup by the host fragment's ID; setupWithNavController then keeps the selected tab and
        // the current destination in step.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(navView, navController);
        // A null tint list makes the items show their icon drawables in their own colours rather
        // than tinted.
        navView.setItemIconTintList(null);

        // Tapping the tab that is already selected scrolls the current fragment to the top rather
        // than navigating again.
        navView.setOnNavigationItemReselectedListener(item -> {
            scrollToTop();
        });

        // Child destinations that are not bottom-menu items keep their parent tab highlighted:
        // losers maps to the gainers tab and the web view maps to the news tab.
        navController.addOnDestinationChangedListener((controller, destination, args) -> {
            if (destination.getId() == R.id.navigation_gainers || destination.getId() == R.id.navigation_losers) {
                navView.getMenu().findItem(R.id.navigation_gainers).setChecked(true);
            } else if (destination.getId() == R.id.navigation_news || destination.getId() == R.id.webViewFragment) {
                navView.getMenu().findItem(R.id.navigation_news).setChecked(true);
            }
        });
        // Closing the signals pop also switches to the latest-alerts tab, which is where the pop
        // points the user.
        signals_pop_ok.setOnClickListener(view -> {
            dismissSignals_pop(signals_pop);
            navView.setSelectedItemId(R.id.navigation_latestAlerts);
        });
        // The editor is made once and reused by most writers in this class; each write ends with
        // apply(), so it is saved asynchronously.
        preferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = preferences.edit();

        // --- Push gelince uygun sayfaya / aksiyona yönlendir
        appOpenCount = preferences.getInt("appOpenCount", 1);
        // A missing extra becomes an empty string, so no case matches and the switch is skipped.
        String notifActionStr = getIntent().getStringExtra("action") != null ? getIntent().getStringExtra("action") : "";
        notifAcionIsGoPaywall = false;
        if (notifActionStr != null && !notifActionStr.isEmpty()) {
            Log.d("xxxxx", "notifs:" + notifActionStr);
            // Values that aren't listed do nothing; "openPaywall" only sets a flag, since the
            // paywall waits for getPaywallType's result.
            switch (notifActionStr) {
                case "openPaywall":
                    notifAcionIsGoPaywall = true;
                    break;
                case "settings":
                case "settingsNshare":
                    navView.setSelectedItemId(R.id.navigation_users);
                    break;
                case "gainers":
                case "movers":
                    navView.setSelectedItemId(R.id.navigation_gainers);
                    break;
                // The losers screen sits under the gainers tab, so the tab is selected first and
                // the child destination is pushed afterwards.
                case "losers":
                    navView.setSelectedItemId(R.id.navigation_gainers);
                    // The 100 ms delay lets the tab switch finish; navigating at once could use an
                    // action that isn't valid from the destination before the switch.
                    navView.postDelayed(() -> {
                        Bundle data = new Bundle();
                        data.putBoolean("openLosersTab", true);
                        Navigation.findNavController(this, R.id.nav_host_fragment)
                                .navigate(R.id.action_navigation_gainers_to_navigation_losers, data);
                    }, 100);
                    break;
                case "signals":
                    navView.setSelectedItemId(R.id.navigation_latestAlerts);
                    break;
                case "all":
                    navView.setSelectedItemId(R.id.navigation_allSymbols);
                    break;
                case "news":
                    navView.setSelectedItemId(R.id.navigation_news);
                    break;
                case "askForReview":
                    askReview(true);
                    break;

            }
        }
        // --- Harici URL açma için intent
        if (getIntent().getStringExtra("openUrl") != null && !getIntent().getStringExtra("openUrl").isEmpty()) {
            String url = getIntent().getStringExtra("openUrl");
            if (url != null && !url.isEmpty()) {
                // URL'nin başında "http" veya "https" yoksa, başına ekleyelim
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                // URL'yi açmak için Intent oluşturuyoruz
                Intent intentwebs = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intentwebs);
            }
        }
        // Reads the same default preferences as the field; the token and user ID stored by earlier
        // runs are loaded here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fcmtoken = prefs.getString("fcmtoken", "");
        Log.d("ConstraintLayoutStates", "onCreate: "+fcmtoken);
        // An empty user ID is not handled here; onResume redirects when Constants' user ID is
        // empty.
        userId = prefs.getString("userId","");
        Log.d("xxx", "onCreate: "+userId);
        // The API is built once here; subToPair rebuilds it if it is null, while unsubFromPair and
        // the all-pair calls expect it to be set.
        tradingPairApi = new TradingPairService(2).getApi();

        // Needs the preferences field, so it must stay after the assignment above.
        willAskForReview();

        sendUserProperties();
        // Async; the paywall type and any auto-opened paywall arrive in its callbacks.
        getPaywallType();
        preloadInterstitialIfNeeded();

        // ------ FCM token yenileme/atama bloğu
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later posting notifications needs a runtime permission, so token
            // registration waits for the permission result.
            int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            // When denied, onRequestPermissionsResult registers the token in both outcomes; the
            // grant path also clears stored data and restarts via MainActivity.
            if (permissionStatus == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_POST_NOTIFICATION);
            } else {
                addFCMToken(userId);
            }
        } else {
            addFCMToken(userId);
        }
    }
    /**
     * Called by fragments with their own tag and threshold; only user type 1 sees ads, and a
     * threshold of 0 or less turns them off.
     */
    public void maybeShowInterstitialForScreen(String fragmentTag, int minEnterCount) {
        // A null preferences field means onCreate hasn't set it up yet, so nothing is counted.
        if (Constants.getUserType() != 1 || preferences == null || minEnterCount <= 0) return;

        // Ekran bazlı sayacı artır
        String key = "pref_enter_count_" + fragmentTag;
        // The count is stored per tag and persists across launches; with minEnterCount 3, entries
        // 1 and 2 only preload, entry 3 shows, and the cycle repeats at 6, 9 and so on.
        int c = preferences.getInt(key, 0) + 1;
        preferences.edit().putInt(key, c).apply();

        // Eşik değerin her katında göster
        if (c % minEnterCount == 0) {

                // On a threshold hit with no ad ready, nothing is shown and this entry's chance is
                // lost; the next hit is another full threshold away.
                showInterstitialIfReady(fragmentTag);

        }else{
            // önceden hazırla ki sıradaki hazır olsun
            preloadInterstitialIfNeeded();
        }
    }

    /**
     * The tag is not used while showing; the ad is shown on this activity whichever fragment
     * asked.
     */
    private void showInterstitialIfReady(String fragmentTag) {
        // Activity yok edildiyse gösterme
        if (isFinishing() || isDestroyed()) return;

        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            // hazır reklam yoksa sessizce atla, ama yenisini yüklet
            preloadInterstitialIfNeeded();
        }
    }

    /**
     * Loads one interstitial into interstitialAd; callers may invoke it freely because it is a
     * no-op while a load is pending or an ad is held.
     */
    private void preloadInterstitialIfNeeded() {
        if (isInterstitialLoading || interstitialAd != null) return;
        isInterstitialLoading = true;

        // The callbacks clear the loading flag on both success and failure, so a later call can
        // try again; a failed load is not retried here.
        InterstitialAd.load(
                this,
                INTERSTITIAL_AD_UNIT_ID,
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override public void onAdLoaded(@NonNull InterstitialAd ad) {
                        isInterstitialLoading = false;
                        interstitialAd = ad;
                        // The content callback is attached at load time so that the end of each
                        // show, or a failed show, clears the held ad and starts the next load.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            // A dismissed ad can't be shown again, so it is dropped and a
                            // replacement is loaded right away.
                            @Override public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                                preloadInterstitialIfNeeded(); // bir sonraki için ön yükleme
                            }
                            @Override public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                interstitialAd = null;
                                preloadInterstitialIfNeeded();
                            }
                            @Override public void onAdShowedFullScreenContent() {
                            }
                        });
                    }
                    // No retry here; the next preload comes from onResume or
                    // maybeShowInterstitialForScreen.
                    @Override public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        isInterstitialLoading = false;
                        interstitialAd = null;
                    }
                }
        );
    }

    /**
     * Finds the fragment shown in the nav host; does nothing if the host has no child fragments or
     * the fragment doesn't implement CurrentFragmentInterface.
     */
    private void scrollToTop() {
        Fragment navHostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        if (navHostFragment != null && !navHostFragment.getChildFragmentManager().getFragments().isEmpty()) {
            // Takes the first child fragment as the visible one.
            Fragment currentFragment = navHostFragment.getChildFragmentManager().getFragments().get(0);
            if (currentFragment instanceof CurrentFragmentInterface) {
                ((CurrentFragmentInterface) currentFragment).scrollToTop();
            }
        }
    }


    /**
     * Request code shared by both permission requests and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_POST_NOTIFICATION = 1001;
    /**
     * Gets the current messaging token, saves it as "fcmtoken", and sends it with the given user
     * ID to the user service; any server response, success or not, is ignored.
     */
    private void addFCMToken(String userId) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // When the token fetch fails, the saved token and the server keep their
                        // earlier values.
                        if (!task.isSuccessful()) {
                            Log.w("TOKEN", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Saved before the server call, so later follow/unfollow calls use this
                        // token even if registration fails.
                        editor.putString("fcmtoken",token);
                        editor.apply();

                        UserServiceV2 us = new UserServiceV2();
                        Call<ResponseBody> addTokenCall = us.getApi().addFcmToken(token,userId);
                        addTokenCall.enqueue(new Callback<ResponseBody>() {
                            // Left empty: a non-2xx reply is treated the same as success.
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            }
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Log.d("xxxx", "onFailurae: "+t.getMessage());
                            }
                        });

                    }
                });

    }
    /**
     * Wipes every key in the default preferences, including user ID and token, then deletes each
     * entry directly in the cache directory; callers have to write back anything they need.
     */
    public void clearCache() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        // apply() saves the clear asynchronously; values written later through another editor are
        // applied after it.
        editor.clear().apply();
        try {
            File dir = getCacheDir();
            // listFiles returns null if the directory can't be read, so the loop is skipped then;
            // File.delete doesn't recurse, so a non-empty subdirectory stays.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();

                }
            }
        } catch (Exception e) {
            Log.e("xxxxxx", "clear cache:", e);
        }
    }

    /**
     * Same registration as addFCMToken, but each outcome ends by starting the given intent and
     * finishing this activity, so the restart happens even if the token or server call fails.
     */
    private void addFCMTokenAfterClearingCache(String userId, Intent intent) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed fetch still restarts, so the user is never left on a screen
                        // whose preferences were just cleared.
                        if (!task.isSuccessful()) {
                            Log.d("xxxx", "Fetching FCM registration token failed", task.getException());
                            startActivity(intent);
                            finish();
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        editor.putString("fcmtoken",token);
                        editor.apply();

                        UserServiceV2 us = new UserServiceV2();
                        Call<ResponseBody> addTokenCall = us.getApi().addFcmToken(token,userId);
                        addTokenCall.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // The restart waits for the server reply, so MainActivity starts
                                // after the token is registered.
                                startActivity(intent);
                                finish();
                            }
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Log.d("xxxx", "onFailurae2: "+t.getMessage());
                                startActivity(intent);
                                finish();
                            }
                        });

                    }
                });

    }

    /**
     * Decides paywallType from the store currency and purchase history, then opens the paywall
     * when a notification asked for it or on every third open for free users.
     */
    private void getPaywallType() {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                try {
                    // Any missing piece, such as no current offering or an empty package list,
                    // throws inside the try; the catch swallows it, so paywallType stays -1 and no
                    // paywall opens.
                    if (Objects.requireNonNull(offerings.getCurrent()).getAvailablePackages().get(0).getProduct().getPrice().getCurrencyCode().equals("INR")) {
                        paywallType = 1;
                        // For user type 1 with appOpenCount at 3, 6, 9 and so on, the modulo is 0
                        // and the paywall opens; a count of 4 gives 1, so it does not.
                        if (notifAcionIsGoPaywall || (Constants.getUserType() == 1 && appOpenCount%3==0)) {
                            goPaywall();
                        }
                    }else{
                        // Outside the INR case the type depends on purchase history: 1 if nothing
                        // was ever bought, 2 otherwise.
                        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                            @Override
                            public void onReceived(@NonNull CustomerInfo customerInfo) {
                                // Counts every SKU the customer has ever purchased, expired ones
                                // included.
                                if (customerInfo.getAllPurchasedSkus().size()==0) {
                                    paywallType = 1;
                                }else{
                                    paywallType = 2;
                                }
                                if (notifAcionIsGoPaywall || (Constants.getUserType() == 1 && appOpenCount%3==0)) {
                                    goPaywall();
                                }

                            }

                            @Override
                            public void onError(@NonNull PurchasesError error) {

                            }
                        });
                    }
                }catch (Exception e){

                }
            }

            @Override
            public void onError(@NonNull PurchasesError error) {

            }
        });
    }
    /**
     * Tries the store app's market: URI first and falls back to the web listing when no app can
     * handle it.
     */
    private void toTheStore() {

        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    /**
     * Used by fragments to jump to the all-symbols tab through the bottom bar, so the tab
     * highlight follows.
     */
    public void openAll(){
        navView.setSelectedItemId(R.id.navigation_allSymbols);
    }

    /**
     * True while the offline overlay's last trigger saw no connection and no reconnect has cleared
     * it since.
     */
    public boolean getIfOffline(){
        return wentOffline;
    }
    /**
     * Sets the "premium" analytics user property to the user ID only for user type 3; other types
     * set nothing.
     */
    private void sendUserProperties() {
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String userId = Constants.getUserID();
        if (Constants.getUserType() == 3) {
            mFirebaseAnalytics.setUserProperty("premium", userId );
        }
    }

    /**
     * Each show* fades a pop in and dims the status bar to the pop background; the matching
     * dismiss method restores black.
     */
    public void showGoPaywall() {
        PopAnims.fadeIn(sub);
        setStatusBarColorCompat(R.color.pop_bg);
    }
    public void showDragPop(){
        PopAnims.fadeIn(drag);
        setStatusBarColorCompat(R.color.pop_bg);
    }
    public void showUpdatePop(){
        PopAnims.fadeIn(update);
        setStatusBarColorCompat(R.color.pop_bg);
    }
    /**
     * Asks at most once per 30-day period once enabled; the stored "reviewTime" of 0 means never
     * asked.
     */
    private void willAskForReview() {
        if (Constants.isAskForReview()) {
            long time = preferences.getLong("reviewTime", 0);
            long currentTime = System.currentTimeMillis();
            long timeDiff = currentTime - time;
            // 30 günlük dönem sayısı
            long months = (timeDiff / (1000L * 60 * 60 * 24 * 30));
            // A 45-day gap gives 45 / 30 = 1 period, so it asks; a 29-day gap gives 0 and skips.
            if (time == 0 || months >= 1) {
                askReview(false);
            }

        }
    }

    /**
     * Needs at least three app opens unless test is true, as it is for the notification
     * "askForReview" action.
     */
    private void askReview(boolean test) {
        int numberOfTimesAppOpened = preferences.getInt("appOpenCount", 1);
        if (numberOfTimesAppOpened >= 3 || test) {
            long currentTime = System.currentTimeMillis();
            ReviewManager manager = ReviewManagerFactory.create(getApplicationContext());
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // Launched on the Activity kept in the activity field, which onCreate sets to
                    // this.
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        if (task2.isSuccessful()) {
                            Log.d("EXCP", "willAskForReview: " + task2.isComplete());
                        } else {
                            Log.d("EXCP", "willAskForReview: " + Objects.requireNonNull(task2.getException()).getMessage());
                        }

                    });

                } else {
                    Log.d("EXCP", "willAskForReview: " + Objects.requireNonNull(task.getException()).getMessage());
                }
            });
            // Saved as soon as the request starts, whatever the outcome, so a failed or unshown
            // flow still starts the next 30-day wait.
            editor.putLong("reviewTime", currentTime);
            editor.apply();
        }

    }

    /**
     * Used at startup; hideSoftInputFromWindow needs a token from a view in this window, which the
     * focused view provides.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = this.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * ViewModelProvider scopes the model to this activity, so each call returns the same instance
     * that onResume initialises.
     */
    public TabsViewModel getViewModel() {
        return new ViewModelProvider(this).get(TabsViewModel.class);
    }

    /**
     * Sets followed-only mode, then asks the server to drop the pair for this user and token; the
     * alert list refreshes on any HTTP response, including errors.
     */
    public void unsubFromPair(String symbol){
        fcmtoken = preferences.getString("fcmtoken", "");
        // Switched on before the request, so it stays on even if the request fails.
        Constants.setOnlyFollowedSymbols(true);

        tradingPairApi.unsubscribeFromPair(symbol, userId, fcmtoken).enqueue(new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Call<CreateUserResponse> call, Response<CreateUserResponse> response) {
                // viewModel is set in onResume; a reply arriving after that uses the initialised
                // model.
                viewModel.getAlertData();
            }

            @Override
            public void onFailure(Call<CreateUserResponse> call, Throwable t) {

            }
        });

    }

    /**
     * Mirror of unsubFromPair that follows the pair; the token is re-read because registration may
     * have replaced it after onCreate.
     */
    public void subToPair(String symbol) {
        fcmtoken = preferences.getString("fcmtoken", "");
        Constants.setOnlyFollowedSymbols(true);
        // Rebuilds the API if it is null so this entry point keeps working without onCreate's
        // instance.
        if (tradingPairApi==null) {
            tradingPairApi = new TradingPairService(2).getApi();
        }

        // On any HTTP response, whatever the code, the alerts are reloaded; failures leave the
        // list as it was.
        tradingPairApi.subscribeToPair(symbol, userId, fcmtoken).enqueue(new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Call<CreateUserResponse> call, Response<CreateUserResponse> response) {
                viewModel.getAlertData();
            }

            @Override
            public void onFailure(Call<CreateUserResponse> call, Throwable t) {

            }
        });

    }

    /**
     * Constants.isSubAll gives the direction: true follows every pair, false unfollows every pair.
     */
    public void onSubAllClicked(){
        if (Constants.isSubAll()){
            subAll();
        }else{
            unSubAll();
        }
    }

    /**
     * Ignored once the activity is finishing or destroyed, since async purchase callbacks may call
     * it late.
     */
    public void goPaywall(){
        Log.d("xxxxxxxxxx", "Tabs go paywall");

            if (!isFinishing() && !isDestroyed()) {
                paywallManager.showPaywallIfNeeded();
            }

    }

    /**
     * Only a 200 reply saves "isSubAll" as true and reloads alerts; other codes and failures
     * change nothing on the device.
     */
    private void subAll() {
        fcmtoken = preferences.getString("fcmtoken", "");
        tradingPairApi.subscribeToAllPair(Constants.getUserID(), fcmtoken).enqueue(new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Call<CreateUserResponse> call, Response<CreateUserResponse> response) {
                if (response.code() == 200) {
                    editor.putBoolean("isSubAll", true);
                    editor.apply();
                    viewModel.getAlertData();
                }
            }

            @Override
            public void onFailure(Call<CreateUserResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Unfollows every pair for the Constants user ID; as with subAll, local state changes only on
     * a 200 reply.
     */
    public void unSubAll() {
        fcmtoken = preferences.getString("fcmtoken", "");
        tradingPairApi.unsubscribeFromAllPair(Constants.getUserID(), fcmtoken).enqueue(new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Call<CreateUserResponse> call, Response<CreateUserResponse> response) {
                if (response.code() == 200) {
                    editor.putBoolean("isSubAll", false);
                    editor.apply();
                    viewModel.getAlertData();

                }
            }

            @Override
            public void onFailure(Call<CreateUserResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Sets the status bar colour from a colour resource; pops use pop_bg and dismissals restore
     * black.
     */
    private void setStatusBarColorCompat(int colorResId) {
        Window w = this.getWindow();
        WindowCompat.setDecorFitsSystemWindows(w, false);
        w.setStatusBarColor(ContextCompat.getColor(this, colorResId));
    }

    /**
     * Runs the user-ID guard first, so the view model is never initialised for a missing user.
     */
    @Override
    protected void onResume() {
        // An empty or missing user ID sends the user to MainActivity in place of this screen.
        if (Constants.getUserID()==null || Constants.getUserID().isEmpty()){
            Log.d("xxxxxx", "UserIdisNulL:"+Constants.getUserID());
            startActivity(new Intent(getApplicationContext(),MainActivity.class));
            finish();
            super.onResume();
            return;
        }
        // On the first resume viewModel is still null, so it is fetched here before init(false).
        if (!socketStarted) {
            viewModel = new ViewModelProvider(this).get(TabsViewModel.class);
            viewModel.init(false,preferences);
            socketStarted = true;
        }
        if (viewModel == null) {

            viewModel = new ViewModelProvider(this).get(TabsViewModel.class);
        }
        // Runs on every resume, after init(false) when the flag was clear.
        viewModel.init(true,preferences);
        // Also retries a load that failed earlier, since the failure callback doesn't retry.
        preloadInterstitialIfNeeded();

        super.onResume();
    }

    /**
     * Clearing the flag means the next onResume runs init(false) again.
     */
    @Override
    protected void onPause() {
        socketStarted = false;
        super.onPause();
    }

    /**
     * Falls back to loading preferences in case onCreate hasn't set them; "A/B" gives ["A","B"],
     * and a missing value gives one empty string, not an empty array.
     */
    public String[] getSubsFromCache() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        String subsStr = preferences.getString("subs", "");
        return subsStr.split("/");
    }

    /**
     * Gives the button a pressed look on ACTION_DOWN and restores it on ACTION_UP; other actions
     * such as cancel leave the current look.
     */
    private void setUpPopButton(Button button) {
        // The white drawable is the released look and the black one the pressed look.
        Drawable bttnbackgroundWhite = ContextCompat.getDrawable(this, R.drawable.pop_btn_white);
        Drawable bttnbackgroundBlack = ContextCompat.getDrawable(this, R.drawable.pop_btn_black);
        // Both drawables are loaded once per button and captured by the listener, not reloaded for
        // each event.
        button.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                button.setBackground(bttnbackgroundWhite);
                button.setTextColor(Color.BLACK);
            } else if(event.getAction() == MotionEvent.ACTION_DOWN) {
                button.setBackground(bttnbackgroundBlack);
                button.setTextColor(Color.WHITE);
            }
            // Returning false lets the view handle the event as usual, so clicks still fire.
            return false;
        });
    }


    /**
     * Shows the offline overlay when the connection drops and hides it when a connection comes
     * back.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = NetworkUtil.getConnectivityStatus(context);
            // TYPE_NOT_CONNECTED is taken as offline; the offline flag lets a later connect
            // event refresh the token once and fade the view out.
            if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
                PopAnims.fadeIn(offline);
                wentOffline = true;
                setStatusBarColorCompat(R.color.pop_bg);
            } else {
                if (wentOffline) {
                    viewModel.getNewToken();
                    wentOffline = false;
                    PopAnims.fadeOut(offline);
                    setStatusBarColorCompat(R.color.black);
                } else {
                    offline.setVisibility(View.GONE);
                    setStatusBarColorCompat(R.color.black);
                }
            }
        }
    };
    /**
     * The receiver lives only while the activity is visible; after registering for connectivity
     * changes it can get a call at once with the current state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter ifilter = new
                IntentFilter();
        // Listens for the system connectivity change action.
        ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, ifilter);
    }

    /**
     * Paired with onStart's register; each stop removes the receiver added by the matching start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }
    /**
     * Button handler for the offline pop: it re-checks connectivity with the receiver's logic, so
     * the pop stays while still offline and closes once connected.
     */
    public void dismissOffline(View view) {
        if (!isFinishing() && !isDestroyed()) {
            int status = NetworkUtil.getConnectivityStatus(this);
            if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
                PopAnims.fadeIn(offline);
                setStatusBarColorCompat(R.color.pop_bg);
                wentOffline = true;
            } else {
                if (wentOffline) {
                    viewModel.getNewToken();
                    wentOffline = false;
                    PopAnims.fadeOut(offline);
                    setStatusBarColorCompat(R.color.black);
                } else {
                    offline.setVisibility(View.GONE);
                    setStatusBarColorCompat(R.color.black);
                }
            }
        }
    }
    /**
     * Lets fragments switch to the latest-alerts tab through the bottom bar.
     */
    public void goSignalsPage() {
        navView.setSelectedItemId(R.id.navigation_latestAlerts);
    }
    /**
     * Records "signals_showed_ft" so the first-time signals pop is marked as seen.
     */
    public void dismissSignals(View view) {
        PopAnims.fadeOut(signals);
        setStatusBarColorCompat(R.color.black);
        // Written with the shared editor and apply(), so the flag persists across launches.
        editor.putBoolean("signals_showed_ft", true);
        editor.apply();
    }
    /**
     * Closing the drag hint ends the first-time flow and, unless "isShowedGoToSignals" is already
     * true, schedules the signals pop.
     */
    public void dismissDrag(View view){
        PopAnims.fadeOut(drag);
        setStatusBarColorCompat(R.color.black);
        Constants.setWillShowFirstTime(false);
        boolean isShowedGoToSignals = preferences.getBoolean("isShowedGoToSignals",false);
        if(!isShowedGoToSignals) {
            showSignalsPopAfter20Secs();
        }
        // Saves the first-time state locally as well as in Constants so later launches skip the
        // drag hint.
        editor.putBoolean("willShowFirstTime",false);
        editor.putBoolean("isShowedUCanDrag",true);
        editor.apply();
    }

    /**
     * Starts a 20-second timer and shows the signals pop at the end only if the user stayed on the
     * all-symbols tab throughout.
     */
    private void showSignalsPopAfter20Secs() {
                // A one-element array so the anonymous timer can change the flag; a captured local
                // has to be effectively final.
                final boolean[] willShowPop = {true};


        // 20000 ms total with a tick each 1000 ms; a tick on any other tab clears the flag for
        // good.
        CountDownTimer timer= new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Leaving and coming back before the end still suppresses the pop, since the flag
                // is never set back to true.
                if (navView.getSelectedItemId()!= R.id.navigation_allSymbols){
                    willShowPop[0] = false;
                }
            }
            @Override
            public void onFinish() {
                // Shown with setVisibility, not a fade, and the status bar is dimmed to match.
                if (willShowPop[0]) {
                    signals_pop.setVisibility(View.VISIBLE);
                    setStatusBarColorCompat(R.color.pop_bg);
                }
            }
        }.start();
    }
    /**
     * Saves "isShowed5SubPop" so the subscription pop is recorded as shown, then fades it out.
     */
    public void dismissSub(View view) {
        editor.putBoolean("isShowed5SubPop",true);
        editor.apply();
        PopAnims.fadeOut(sub);
        // The drag pop follows only when willShowDrag is set, and the flag is cleared after.
        if (willShowDrag) {
            showDragPop();
            willShowDrag = false;
        }
        setStatusBarColorCompat(R.color.black);

    }

    /**
     * Closes the update pop and marks it shown for the current open count only.
     */
    public void dismissUpdate(View view) {
        PopAnims.fadeOut(update);
        setStatusBarColorCompat(R.color.black);
        int appOpenCount= preferences.getInt("appOpenCount",1);
        // With appOpenCount 5 the key is "isUpdateShowed5", so the mark applies to that open
        // count.
        editor.putBoolean("isUpdateShowed"+appOpenCount,true);
        editor.apply();

    }
    /**
     * Only fades the pop; the status bar colour is left as it is.
     */
    public void dismissSignals_pop(View view){
        PopAnims.fadeOut(signals_pop);

    }
    /**
     * Opens signal-type selection with the current paywallType so that screen can choose its
     * paywall.
     */
    public void goSelectSignalTypes(){
        Intent intent = new Intent(this, SignalTypesActivity.class);
        // May be -1 if the offerings callback hasn't finished or failed.
        intent.putExtra("paywallType",paywallType);
        startActivity(intent);
    }

    /**
     * Reports only; unlike checkNotificationPermission it never prompts.
     */
    public boolean isNotificationPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 veya üzeri için POST_NOTIFICATIONS izni kontrolü
            return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            // Android 13'ten önceki sürümler için izin kontrolü (NotificationManagerCompat ile)
            return areOlderDevicesNotificationsEnabled();
        }
    }

    /**
     * Prompts in the least intrusive way that can still work: the system dialog when Android may
     * still show it, otherwise a dialog pointing to Settings.
     */
    public void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 (API 33) ve üzeri için POST_NOTIFICATIONS iznini kontrol et
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                // True after an earlier denial that the system may still ask about again; then the
                // custom dialog is shown instead of a new request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    // Eğer izin reddedildiyse, özel uyarı göster
                    showCustomAlertDialog();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_POST_NOTIFICATION);
                }
            }
        } else {
            // Android 12 ve altı için izinlerin etkin olup olmadığını kontrol et
            boolean areNotificationsEnabled = areOlderDevicesNotificationsEnabled();
            // Before Android 13 there is no runtime request, so the only route is the Settings
            // dialog.
            if (!areNotificationsEnabled) {
                // İzinler etkin değilse, özel bir uyarı ekranı göster
                showCustomAlertDialog();
            }
        }
    }

    /**
     * Checks the app-level switch through the compat wrapper, which works on every supported API
     * level.
     */
    private boolean areOlderDevicesNotificationsEnabled() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }
    /**
     * Shows a non-cancelable dialog that sends the user to this app's settings page; any failure
     * while building or showing it is logged, not thrown.
     */
    private void showCustomAlertDialog() {
        if (isFinishing() || isDestroyed()) return;

        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Allow notifications on Settings");
            builder.setMessage("Coin Push needs your permission to send notifications to you.");
            builder.setPositiveButton("Settings", (dialog, which) -> openAppSettings());
            builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
            // With cancel-on-outside turned off, only one of the two buttons closes it.
            builder.setCancelable(false);


            AlertDialog alert11 = builder.create();
            alert11.show();

            // Buttons exist only after show(), so their colour is set here; called earlier,
            // getButton would return null.
            alert11.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#007AFF"));
            alert11.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#007AFF"));

        }catch (Exception e){
            Log.e("xxxxx", "notificaton dialog:", e);
        }

    }
    /**
     * Opens the system app-details page for this package, where notifications can be turned on.
     */
    private void openAppSettings() {
        // Kullanıcıyı uygulamanın ayarlarına yönlendirmek için Intent kullanılır
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme with this package name picks the app whose details page opens.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Both outcomes register the token; only a grant also wipes local data and restarts through
     * MainActivity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes go no further than the superclass.
        if (requestCode == REQUEST_CODE_POST_NOTIFICATION) {
            // İzin sonucu kontrol edilir
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // İzin verildi
                Log.d("xxx", "izin verldi");
                Log.d("xxx", "onRequestperUsrId:"+userId);
                // Wipes all preferences and cache files; the user ID is still held in the field
                // and is written back just below.
                clearCache();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sp.edit();
                // Restores the user ID and flags the wipe through a separate editor, so
                // MainActivity can see that the cache was cleared.
                editor.putString("userId",userId);
                editor.putBoolean("isCacheCleared",true);
                editor.apply();
                Intent intent = new Intent(this,MainActivity.class);
                // Fetches and saves the token through the field editor, then starts MainActivity
                // and finishes this screen.
                addFCMTokenAfterClearingCache(userId,intent);

            } else {
                // İzin reddedildi
                addFCMToken(userId);
                // Shown after a denial from the system prompt so the user can still enable
                // notifications in Settings.
                showCustomAlertDialog();
                Log.d("xxx", "\u0130zin reddedildi");
            }
        }
    }

    /**
     * Only logs the purchaser; no local state changes after a purchase.
     */
    @Override
    public void onPurchaseCompleted(@NonNull Object purchaser) {
        Log.d("xxxxxxxxx", "Purchase successful: " + purchaser);
    }

    /**
     * Logged only; nothing else happens on cancel.
     */
    @Override
    public void onCancelled() {
        Log.d("xxxxxxxxx", "User cancelled the paywallv2a2");
    }

    /**
     * The only paywall outcome the user sees: a long toast with a fixed message, while the detail
     * goes to the log.
     */
    @Override
    public void onError(@NonNull String error) {
        Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
        Log.d("xxxxxxxxx", "Error: " + error);
    }

    /**
     * Reached when the paywall manager decides not to show; logged only.
     */
    @Override
    public void onNotPresented() {
        Log.d("xxxxxxxxx", "Paywall not presented");

    }


}
