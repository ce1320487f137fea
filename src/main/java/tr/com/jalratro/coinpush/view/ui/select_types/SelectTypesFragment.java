/*
 * Shows seven alert types as image checkboxes, each linked to a numeric type id from 1 to 7, and
 * lets the user toggle which ones are followed. onCreate gets the followed-id list from Constants.
 * onViewCreated binds the views, draws each box from that list, styles the close button on touch
 * and attaches click listeners. Each click changes the list directly, flips the state kept in
 * isChecked, and saves the new state to the default SharedPreferences.
 */
package tr.com.jalratro.coinpush.view.ui.select_types;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.util.Constants;

public class SelectTypesFragment extends Fragment {

    /**
     * Checked state keyed by the checkbox view's resource id; checkIfFollowing fills all seven
     * keys before any click listener is attached.
     */
    private Map<Integer, Boolean> isChecked = new HashMap<>();
    private ArrayList<Integer> followedAlertTypeIds;
    private SharedPreferences.Editor editor;
    private FragmentActivity mActivity;
    private Context mContext;
    private Button close;
    private ImageView check_squeeze;
    private ImageView check_break_up;
    private ImageView check_break_down;
    private ImageView check_going_up;
    private ImageView check_going_down;
    private ImageView check_sudden_volume;
    private ImageView check_daily_extreme;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once per fragment creation; onChecked adds and removes ids on this same
        // reference.
        followedAlertTypeIds = Constants.getFollowedAlertTypeIds();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_select_types, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity = getActivity();
        mContext = getContext();
        // Needs a Context, so it is created here rather than in a field initializer; onChecked
        // writes every toggle through this editor.
        editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        // bindUI must run first, because the next three calls use the view fields it assigns;
        // checkIfFollowing also comes before setClicksListeners so isChecked holds state before
        // any click.
        bindUI(view);
        checkIfFollowing();
        setUpCloseBtn();
        setClicksListeners();
    }

    private void bindUI(View PARENT) {
        close = PARENT.findViewById(R.id.close_btn);
        check_squeeze = PARENT.findViewById(R.id.check_squeeze);
        check_break_up = PARENT.findViewById(R.id.check_break_up);
        check_break_down = PARENT.findViewById(R.id.check_break_down);
        check_going_up = PARENT.findViewById(R.id.check_going_up);
        check_going_down = PARENT.findViewById(R.id.check_going_down);
        check_sudden_volume = PARENT.findViewById(R.id.check_sudden_volume);
        check_daily_extreme = PARENT.findViewById(R.id.check_daily_extreme);
    }

    private void checkIfFollowing() {
        // Each view is linked to a type id here, and setClicksListeners must use the same numbers,
        // or a box would show one type but toggle another.
        isChecked.put(R.id.check_squeeze, followedAlertTypeIds.contains(1));
        isChecked.put(R.id.check_break_up, followedAlertTypeIds.contains(2));
        isChecked.put(R.id.check_break_down, followedAlertTypeIds.contains(3));
        isChecked.put(R.id.check_going_up, followedAlertTypeIds.contains(4));
        isChecked.put(R.id.check_going_down, followedAlertTypeIds.contains(5));
        isChecked.put(R.id.check_sudden_volume, followedAlertTypeIds.contains(6));
        isChecked.put(R.id.check_daily_extreme, followedAlertTypeIds.contains(7));
        // The keys were just put above with non-null Booleans, so requireNonNull passes here.
        setImageResourceIfChecked(check_squeeze, Objects.requireNonNull(isChecked.get(R.id.check_squeeze)));
        setImageResourceIfChecked(check_break_up, Objects.requireNonNull(isChecked.get(R.id.check_break_up)));
        setImageResourceIfChecked(check_break_down, Objects.requireNonNull(isChecked.get(R.id.check_break_down)));
        setImageResourceIfChecked(check_going_up, Objects.requireNonNull(isChecked.get(R.id.check_going_up)));
        setImageResourceIfChecked(check_going_down, Objects.requireNonNull(isChecked.get(R.id.check_going_down)));
        setImageResourceIfChecked(check_sudden_volume, Objects.requireNonNull(isChecked.get(R.id.check_sudden_volume)));
        setImageResourceIfChecked(check_daily_extreme, Objects.requireNonNull(isChecked.get(R.id.check_daily_extreme)));
    }

    private void setImageResourceIfChecked(ImageView image, Boolean checked) {
        if (checked) {
            image.setImageResource(R.drawable.checked);
        } else {
            image.setImageResource(R.drawable.unchecked);
        }
    }

    private void setClicksListeners() {
        // Closing hands off to the activity's back handling instead of removing the fragment
        // itself.
        close.setOnClickListener(view -> mActivity.onBackPressed());
        check_squeeze.setOnClickListener(view -> onChecked(R.id.check_squeeze, view, 1));
        check_break_up.setOnClickListener(view -> onChecked(R.id.check_break_up, view, 2));
        check_break_down.setOnClickListener(view -> onChecked(R.id.check_break_down, view, 3));
        check_going_up.setOnClickListener(view -> onChecked(R.id.check_going_up, view, 4));
        check_going_down.setOnClickListener(view -> onChecked(R.id.check_going_down, view, 5));
        check_sudden_volume.setOnClickListener(view -> onChecked(R.id.check_sudden_volume, view, 6));
        check_daily_extreme.setOnClickListener(view -> onChecked(R.id.check_daily_extreme, view, 7));
    }

    /**
     * Flips the state for one checkbox. For example, if squeeze starts followed (1 is in the list,
     * isChecked true), a click removes 1, draws the unchecked image and stores false under the
     * squeeze view id.
     */
    private void onChecked(int ID, View v, int type) {
        boolean current;
        // A missing key counts as unchecked, so the first click on such a box follows its type.
        if (isChecked.containsKey(ID))
            current = isChecked.get(ID);
        else
            current = false;
        if (!current) {
            followedAlertTypeIds.add(type);
            // type 7 is followed together with type 8
            if (type == 7) {
                followedAlertTypeIds.add(8);
            }
            ((ImageView) v).setImageResource(R.drawable.checked);
        } else {
            // The cast selects List.remove(Object), which removes the value; with a plain int,
            // remove(7) would remove whatever is at index 7.
            followedAlertTypeIds.remove((Integer) type);
            if (type == 7) {
                followedAlertTypeIds.remove((Integer) 8);
            }

            ((ImageView) v).setImageResource(R.drawable.unchecked);
        }
        isChecked.put(ID, !current);
        // The preference key is the view resource id written as a decimal string, not the alert
        // type id; apply saves in the background.
        editor.putBoolean(String.valueOf(ID), !current);
        editor.apply();
    }

    private void setUpCloseBtn() {
        // Both backgrounds are loaded once here and reused on every touch.
        Drawable white = ContextCompat.getDrawable(mContext, R.drawable.white_border_btn_bg);
        Drawable black = ContextCompat.getDrawable(mContext, R.drawable.black_bordered_btn_bg);
        close.setOnTouchListener((view, motionEvent) -> {
            // ACTION_DOWN shows the black style and ACTION_UP restores the white one; other
            // actions, such as ACTION_MOVE or ACTION_CANCEL, leave the style unchanged.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                close.setBackground(white);
                close.setTextColor(Color.WHITE);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                close.setBackground(black);
                close.setTextColor(Color.BLACK);
            }
            // Returning false leaves the event unconsumed, so the click listener set in
            // setClicksListeners still fires.
            return false;
        });
    }

    @Override
    public void onDetach() {
        // Only calls the superclass; no fields are released here.
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Nothing is saved here, since onChecked already applies each change as it happens.
        super.onPause();
    }
}
