/*
 * Lets the user pick which of eight alert types to follow and sends the choice to the server when
 * the close button is tapped. onCreate copies the followed ids from Constants into a local list.
 * checkIfFollowing then marks each row in a map keyed by the row's layout id and shows a checked
 * or unchecked image. Each row tap goes through onChecked, which updates the list, the map and the
 * image together, or opens the paywall for user type 1. saveFollowedIds posts the whole list with
 * the stored FCM token, and only an HTTP 200 writes it back to Constants and closes the screen.
 * The paywall callbacks only log.
 */
package tr.com.jalratro.coinpush.view;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.manager.PaywallManager;
import tr.com.jalratro.coinpush.services.UserServiceV2;
import tr.com.jalratro.coinpush.util.Constants;

/**
 * SignalTypesActivity - Allows users to select which alert types they want to follow.
 * The selection is saved when the close button is tapped.
 */
public class SignalTypesActivity extends AppCompatActivity implements PaywallManager.PaywallResultListener {



    /**
     * Tapping it saves the selection; its touch listener also swaps its colours while pressed.
     */
    private Button close;
    /**
     * Tappable rows; setClickListeners pairs each one with its image below and a fixed alert type
     * id.
     */
    private ConstraintLayout check_squeeze;
    private ConstraintLayout check_break_up;
    private ConstraintLayout check_break_down;
    private ConstraintLayout check_going_up;
    private ConstraintLayout check_going_down;
    private ConstraintLayout check_sudden_volume;
    private ConstraintLayout check_daily_extreme;
    private ConstraintLayout check_daily_extreme_up;

    /**
     * Row layout id mapped to whether that alert type is selected. checkIfFollowing fills all
     * eight keys, and onChecked keeps it in step with followedAlertTypeIds.
     */
    private final Map<Integer, Boolean> isChecked = new HashMap<>();

    /**
     * Each image shows the checked or unchecked drawable for the matching row.
     */
    private ImageView check_squeeze_img;
    private ImageView check_break_up_img;
    private ImageView check_break_down_img;
    private ImageView check_going_up_img;
    private ImageView check_going_down_img;
    private ImageView check_sudden_volume_img;
    private ImageView check_daily_extreme_img;
    private ImageView check_daily_extreme_up_img;


    /**
     * Working selection that row taps edit locally; Constants is only updated from it after the
     * server answers 200.
     */
    private ArrayList<Integer> followedAlertTypeIds;
    private SharedPreferences pref;
    private PaywallManager paywallManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout draw behind the system bars instead of being inset by them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_signal_types);

        // Created before the copy, so the list exists even when Constants holds nothing.
        followedAlertTypeIds = new ArrayList<>();


        paywallManager = new PaywallManager(this, this);


        // A null or empty source leaves the list empty, so every row starts unchecked; an
        // exception during the copy is swallowed.
        if (Constants.getFollowedAlertTypeIds() != null && !Constants.getFollowedAlertTypeIds().isEmpty()) {
            try {
                followedAlertTypeIds.addAll(Constants.getFollowedAlertTypeIds());
            } catch (Exception ignored) {}
        }

        // Default preferences, read later for the "fcmtoken" value sent with the save request.
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // bindUI must run first, because the next three calls read the view fields it assigns and
        // would hit null without it.
        bindUI();
        checkIfFollowing();
        setUpCloseBtn();

        setClickListeners();
    }

    /**
     * The lookups search the layout set by setContentView, so this must run after that call.
     */
    private void bindUI() {
        close = findViewById(R.id.close_btn);

        check_squeeze = findViewById(R.id.check_squeeze);
        check_break_up = findViewById(R.id.check_break_up);
        check_break_down = findViewById(R.id.check_break_down);
        check_going_up = findViewById(R.id.check_going_up);
        check_going_down = findViewById(R.id.check_going_down);
        check_sudden_volume = findViewById(R.id.check_sudden_volume);
        check_daily_extreme = findViewById(R.id.check_daily_extreme);
        check_daily_extreme_up = findViewById(R.id.check_daily_extreme_up);

        check_squeeze_img = findViewById(R.id.check_squeeze_img);
        check_break_up_img = findViewById(R.id.check_break_up_img);
        check_break_down_img = findViewById(R.id.check_break_down_img);
        check_going_up_img = findViewById(R.id.check_going_up_img);
        check_going_down_img = findViewById(R.id.check_going_down_img);
        check_sudden_volume_img = findViewById(R.id.check_sudden_volume_img);
        check_daily_extreme_img = findViewById(R.id.check_daily_extreme_img);
        check_daily_extreme_up_img = findViewById(R.id.check_daily_extreme_up_img);
    }

    /**
     * Example: if the list holds 2 and 7, the going up and daily extreme rows get true and a
     * checked image, and the other six get false.
     */
    private void checkIfFollowing() {
        isChecked.put(R.id.check_squeeze, followedAlertTypeIds.contains(1));
        isChecked.put(R.id.check_break_up, followedAlertTypeIds.contains(4));
        isChecked.put(R.id.check_break_down, followedAlertTypeIds.contains(5));
        isChecked.put(R.id.check_going_up, followedAlertTypeIds.contains(2));
        isChecked.put(R.id.check_going_down, followedAlertTypeIds.contains(3));
        isChecked.put(R.id.check_sudden_volume, followedAlertTypeIds.contains(6));
        isChecked.put(R.id.check_daily_extreme, followedAlertTypeIds.contains(7));
        isChecked.put(R.id.check_daily_extreme_up, followedAlertTypeIds.contains(8));

        // requireNonNull cannot fail here because every key was put just above.
        setImageResourceIfChecked(check_squeeze_img, Objects.requireNonNull(isChecked.get(R.id.check_squeeze)));
        setImageResourceIfChecked(check_break_up_img, Objects.requireNonNull(isChecked.get(R.id.check_break_up)));
        setImageResourceIfChecked(check_break_down_img, Objects.requireNonNull(isChecked.get(R.id.check_break_down)));
        setImageResourceIfChecked(check_going_up_img, Objects.requireNonNull(isChecked.get(R.id.check_going_up)));
        setImageResourceIfChecked(check_going_down_img, Objects.requireNonNull(isChecked.get(R.id.check_going_down)));
        setImageResourceIfChecked(check_sudden_volume_img, Objects.requireNonNull(isChecked.get(R.id.check_sudden_volume)));
        setImageResourceIfChecked(check_daily_extreme_img, Objects.requireNonNull(isChecked.get(R.id.check_daily_extreme)));
        setImageResourceIfChecked(check_daily_extreme_up_img, Objects.requireNonNull(isChecked.get(R.id.check_daily_extreme_up)));
    }

    /**
     * The Boolean is unboxed, so a null value would throw; every caller passes a value already
     * checked for null.
     */
    private void setImageResourceIfChecked(ImageView imageView, Boolean isChecked) {
        if (isChecked) {
            imageView.setImageResource(R.drawable.checked);
        } else {
            imageView.setImageResource(R.drawable.unchecked);
        }
    }

    /**
     * Each row passes its map key, its image and its alert type id; the ids match
     * checkIfFollowing, for example break up is 4 and going up is 2.
     */
    private void setClickListeners() {
        close.setOnClickListener(v -> {
            saveFollowedIds();
        });

        check_squeeze.setOnClickListener(v -> {onChecked(R.id.check_squeeze, check_squeeze_img, 1);});
        check_break_up.setOnClickListener(v -> {onChecked(R.id.check_break_up, check_break_up_img, 4);});
        check_break_down.setOnClickListener(v -> {onChecked(R.id.check_break_down, check_break_down_img, 5);});
        check_going_up.setOnClickListener(v -> {onChecked(R.id.check_going_up, check_going_up_img, 2);});
        check_going_down.setOnClickListener(v -> {onChecked(R.id.check_going_down, check_going_down_img, 3);});
        check_sudden_volume.setOnClickListener(v -> {onChecked(R.id.check_sudden_volume, check_sudden_volume_img, 6);});
        check_daily_extreme.setOnClickListener(v -> {onChecked(R.id.check_daily_extreme, check_daily_extreme_img, 7);});
        check_daily_extreme_up.setOnClickListener(v -> {onChecked(R.id.check_daily_extreme_up, check_daily_extreme_up_img, 8);});
    }

    /**
     * id is the map key, v is the image to swap (cast to ImageView), and alarmId is the value
     * added to or removed from the list.
     */
    private void onChecked(int id, View v, int alarmId) {
        // User type 1 cannot change alert types and is sent to the paywall
        if (Constants.getUserType() == 1) {
            goPaywall();
            return;
        }

        // An id with no map entry counts as unchecked.
        boolean alreadyChecked = isChecked.containsKey(id) && Objects.requireNonNull(isChecked.get(id));

        // Trace: tapping an unchecked squeeze row adds 1 and stores true. Tapping it again removes
        // Integer.valueOf(1), which removes by value rather than the element at index 1.
        if (!alreadyChecked) {
            // Add to selection (no persist yet)
            followedAlertTypeIds.add(alarmId);
            ((ImageView) v).setImageResource(R.drawable.checked);
        } else {
            // Remove from selection (no persist yet)
            followedAlertTypeIds.remove(Integer.valueOf(alarmId));
            ((ImageView) v).setImageResource(R.drawable.unchecked);
        }

        // Toggle state
        isChecked.put(id, !alreadyChecked);
    }

    /**
     * Skips the paywall once the activity is finishing or destroyed.
     */
    private void goPaywall() {
        // Show paywall
        Log.d("xxxxxxxxx", "go paywal sgnaltypes activity");
        if (!isFinishing() && !isDestroyed()) {
            paywallManager.showPaywallIfNeeded();
        }
    }

    /**
     * The drawables are loaded once and reused. ACTION_DOWN shows the black style and ACTION_UP
     * restores white. Returning false lets the event go on to the click listener, so the save
     * still runs.
     */
    private void setUpCloseBtn() {
        Drawable wh = ContextCompat.getDrawable(this, R.drawable.white_border_btn_bg);
        Drawable bl = ContextCompat.getDrawable(this, R.drawable.black_bordered_btn_bg);
        close.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                close.setBackground(wh);
                close.setTextColor(Color.WHITE);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                close.setBackground(bl);
                close.setTextColor(Color.BLACK);
            }
            return false;
        });
    }

    /**
     * Any exception from the default back handling is ignored. saveFollowedIds also calls this to
     * close the screen after a successful save.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception ignored) {

        }
    }

    /**
     * The token defaults to an empty string when none is stored. The list is sent as an int array
     * in the order the ids were added.
     */
    private void saveFollowedIds() {
        String fcmTokenLocal = pref.getString("fcmtoken", "");
        new UserServiceV2().getApi().saveFollowedAlertTypes(Constants.getUserID(), convertIntegers(followedAlertTypeIds), fcmTokenLocal)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Only exactly 200 counts as success. Any other code, including other 2xx
                        // codes, shows the dialog and keeps the screen open with the local edits
                        // intact.
                        if (response.code() == 200) {
                            // Publishes the new selection before closing, so Constants only
                            // changes after the server accepted it.
                            Constants.setFollowedAlertTypeIds(followedAlertTypeIds);
                            onBackPressed();
                        } else {
                            showDialog();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network or conversion failure gets the same dialog as a non-200
                        // response.
                        showDialog();
                    }
                });
    }

    /**
     * The callback can arrive after the user has left, and building a dialog on a finishing
     * activity would fail.
     */
    private void showDialog() {
        // Only show dialog if activity is still in a valid state
        if (isFinishing() || isDestroyed()) {
            Log.d("xxxxxxx", "Activity is not running, dialog not shown.");
            return;
        }

        new AlertDialog.Builder(this, R.style.AlertDialogDark)
                .setTitle("Something went wrong!")
                .setMessage("We were unable to change your signal preferences.")
                .setPositiveButton(android.R.string.yes, (d, which) -> d.dismiss())
                .show();
    }


    /**
     * Each element is unboxed, so a null element would throw. An empty list gives a zero-length
     * array, and [1, 4] becomes {1, 4}.
     */
    public static int[] convertIntegers(ArrayList<Integer> integerList) {
        int size         = integerList.size();
        int[] intArray    = new int[ size ];
        for( int i = 0; i < size; i++ ) {
            intArray[ i ] = integerList.get( i );
        }
        return intArray;
    }

    /**
     * None of the paywall callbacks changes the selection; after a purchase the user has to tap
     * the row again.
     */
    @Override
    public void onPurchaseCompleted(Object subscription) {
        // User successfully purchased subscription
        Log.d("xxxxxxxxx", "Purchase successful: " + subscription);
    }

    @Override
    public void onCancelled() {
        // User closed the paywall (cancelled)
        Log.d("xxxxxxxxx", "User cancelled the paywall");
    }

    @Override
    public void onError(String message) {
        // Error during paywall
        Log.d("xxxxxxxxx", "Error: " + message);
    }

    @Override
    public void onNotPresented() {
        // Paywall not presented
        Log.d("xxxxxxxxx", "Paywall not presented");
    }

}
