/*
 * Builds the user settings screen. It shows either a premium or a non-premium panel depending on
 * the stored user type. From this screen the user can copy and share an invitation link and send a
 * contact message. For one user type it also fetches free-usage data to show earned and remaining
 * premium days. onCreateView binds the views, logs a screen view, may open the share sheet at once
 * and starts the free-usage request. onViewCreated then picks the visible panel and wires the
 * buttons and the keyboard listener, which toggles the panel stored in shownCL until onDestroyView
 * unregisters it.
 */
package tr.com.jalratro.coinpush.view.ui.user;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.model.FreeUsageModel;
import tr.com.jalratro.coinpush.model.GetFreeUsageResponse;
import tr.com.jalratro.coinpush.services.ContactUsService;
import tr.com.jalratro.coinpush.services.UserService;
import tr.com.jalratro.coinpush.util.Constants;

public class UserFragment extends Fragment {
    /**
     * Host activity, captured in onCreateView; used for the launch intent's extras, keyboard
     * listener registration and the input method service.
     */
    private FragmentActivity activity;
    public UserFragment(){
    }
    private Context mContext;
    private Button sendBtn;
    private TextView days_earned_txt;
    /**
     * shownCL holds whichever of premium or not_premium setUpUI made visible; the keyboard
     * listener hides and shows only that panel.
     */
    private ConstraintLayout not_premium, premium,shownCL,cl_green;
    private EditText message;
    private Button share_ref;
    /**
     * Handle returned by keyboard listener registration, kept so onDestroyView can unregister it;
     * stays null if registration threw.
     */
    private Unregistrar keyboardListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user, container, false);
        sendBtn = root.findViewById(R.id.send_btn);
        TextView uCanGetPremium = root.findViewById(R.id.u_can_get_premium);
        message = root.findViewById(R.id.message_edt);
        TextView userIdTxt = root.findViewById(R.id.test);
        not_premium = root.findViewById(R.id.not_premium);
        premium = root.findViewById(R.id.premium);
        TextView cp_txt = root.findViewById(R.id.cp_txt);
        share_ref = root.findViewById(R.id.share_btn);
        cl_green = root.findViewById(R.id.cl_green);
        days_earned_txt = root.findViewById(R.id.days_earned_txt);

        // Both fields must be set before shareRef below, which reads mContext for the clipboard
        // service.
        activity=getActivity();
        mContext = getContext();

        // When the host was launched with the extra action "settingsNshare", the share chooser
        // opens as soon as the view is built; a missing or different value does nothing.
        if(activity.getIntent().getStringExtra("action")!=null){
            String action = activity.getIntent().getStringExtra("action");
            if (action != null && !action.isEmpty() ) {
                if (action.equals("settingsNshare")) {
                    shareRef();
                }
            }
        }

        // A screen-view event named "Settings" is logged each time the view is created, including
        // after a configuration change.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Settings");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Settings");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);

        userIdTxt.setText(String.format("%s ", Constants.getUserID()));
        cp_txt.setText(Html
                .fromHtml("<font color=#ffffff>Coin Push </font> <font color=#ffeca7>PREMIUM</font><font color=#ffffff>.</font>", Html.FROM_HTML_MODE_LEGACY));
        // The request is asynchronous, and its callbacks write to cl_green and days_earned_txt, so
        // this call must stay after those views are bound.
        setFreeUsageInfo();
        uCanGetPremium.setText(Html
                .fromHtml("<font color=#ffffff>For every successful app install you will get</font>  <font color=#f7ffa7>30 days</font> <font color=#ffffff>of free </font><font color=#f7ffa7>PREMIUM.</font>", Html.FROM_HTML_MODE_LEGACY));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setUpUI runs before the keyboard listener is registered so shownCL already points at a
        // panel when the first visibility change arrives.
        setUpUI();
        sendBtn_setup();
        keyboardvisibilityevent();
        shareref_setup();
    }

    private void setUpUI() {

        // A user type of 3 selects the premium panel; any other value selects the non-premium one.
        // INVISIBLE rather than GONE keeps the hidden panel's layout space.
        shownCL = Constants.getUserType() == 3 ? premium : not_premium;

        if(Constants.getUserType() == 3){
            premium.setVisibility(View.VISIBLE);
            not_premium.setVisibility(View.INVISIBLE);
            shownCL = premium;
        }else{
            shownCL = not_premium;
            premium.setVisibility(View.INVISIBLE);
            not_premium.setVisibility(View.VISIBLE);
        }

    }

    private void shareref_setup() {
        Drawable whiteBorderBg = ContextCompat.getDrawable(mContext, R.drawable.white_border_btn_bg);
        Drawable blackBorderBg = ContextCompat.getDrawable(mContext, R.drawable.black_bordered_btn_bg);

        // Pressing swaps to the black border and black text, and releasing swaps back to white;
        // returning false leaves the event unconsumed so the click listener still fires.
        share_ref.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    share_ref.setBackground(whiteBorderBg);

                    share_ref.setTextColor(Color.WHITE);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    share_ref.setBackground(blackBorderBg);
                    share_ref.setTextColor(Color.BLACK);
                }
                return false;
            }
        });
        share_ref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareRef();
            }
        });
    }

    /**
     * Puts the invitation link both on the clipboard and into a plain-text ACTION_SEND chooser,
     * whose title is also the link. Reached from the share button and from the launch-intent check
     * in onCreateView.
     */
    private void shareRef(){

        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", Constants.getInvitationLink());
        clipboard.setPrimaryClip(clip);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, Constants.getInvitationLink());
        Intent shareIntent = Intent.createChooser(sendIntent, Constants.getInvitationLink());
        startActivity(shareIntent);
    }

    /**
     * While the soft keyboard is open, the shown premium panel is made INVISIBLE so it keeps its
     * space. It becomes VISIBLE again when the keyboard closes. Any exception from registering the
     * listener is swallowed, so the screen still works without this behaviour. The listener is
     * removed with the view.
     */
    private void keyboardvisibilityevent() {
        try {
            keyboardListener = KeyboardVisibilityEvent.registerEventListener(activity, new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if(shownCL != null){
                        if(!isOpen){
                            shownCL.setVisibility(View.VISIBLE);
                        }else{
                            shownCL.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }catch (Exception ignored){
        }
    }

    private void sendBtn_setup(){

        Drawable whiteBorderBg = ContextCompat.getDrawable(mContext, R.drawable.white_border_btn_bg);
        Drawable blackBorderBg = ContextCompat.getDrawable(mContext, R.drawable.black_bordered_btn_bg);

        sendBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    sendBtn.setBackground(whiteBorderBg);
                    sendBtn.setTextColor(Color.WHITE);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sendBtn.setBackground(blackBorderBg);
                    sendBtn.setTextColor(Color.BLACK);
                }
                return false;
            }
        });

        // A message is sent only when the field has text; an empty field leaves the keyboard and
        // the text untouched.
        sendBtn.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                if(!message.getText().toString().isEmpty()){
                    // Posts the message together with the user ID; the toast appears only once the
                    // server replies, and a transport failure gives no feedback.
                    new ContactUsService()
                            .getApi()
                            .saveMessage(message.getText().toString(), Constants.getUserID())
                            .enqueue(new Callback<ResponseBody>(){
                                @Override
                                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                                    Toast.makeText(mContext, "Message sent", Toast.LENGTH_SHORT).show();
                                }
                                @Override
                                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                                }
                            });

                    // The keyboard is hidden and the field cleared right after the call is queued,
                    // without waiting for the reply.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
                    message.setText("");
                }
            }
        });
    }

    /**
     * Only a user type of 4 requests free-usage info; every other type hides the green panel at
     * once.
     */
    private void setFreeUsageInfo() {
        if (Constants.getUserType() == 4) {
            new UserService()
                    .getApi()
                    .getFreeUsageInfo(Constants.getUserID())
                    .enqueue(new Callback<GetFreeUsageResponse>(){
                        @Override
                        public void onResponse(@NonNull Call<GetFreeUsageResponse> call, @NonNull Response<GetFreeUsageResponse> response) {

                            // Only a 200 response with a body goes on to compute the days; any
                            // other reply hides the green panel, while a transport failure leaves
                            // it as the layout set it.
                            if(response.code() == 200 && response.body() != null) {
                                FreeUsageModel model = response.body().getModel();
                                getDifference(model);
                            }else{
                                cl_green.setVisibility(View.INVISIBLE);
                            }
                        }
                        @Override
                        public void onFailure(@NonNull Call<GetFreeUsageResponse> call, @NonNull Throwable t) {
                        }
                    });
        }else{
            cl_green.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Turns the model's expiry string into whole days left and shows them beside the earned days,
     * making the green panel visible only on success.
     */
    private void getDifference(FreeUsageModel model){
        String format = mContext.getString(R.string.datetime_format);
        DateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        try {
            // Parsed with the R.string.datetime_format pattern under the device locale; a string
            // that does not match throws and is caught below.
            Date expireDate = sdf.parse(model.getExpireDate());
            Date nowDate = Calendar.getInstance().getTime();
            if(expireDate!=null){
                long different = expireDate.getTime() - nowDate.getTime();
                System.out.println("startDate : " + nowDate);
                System.out.println("endDate : "+ expireDate);
                System.out.println("different : " + different);

                // 1000 * 60 * 60 * 24 = 86,400,000 ms per day, which fits in an int before
                // widening to long.
                long daysInMilli = 1000 * 60 * 60 * 24;

                // Example: 2.5 days left is 216,000,000 ms, and 216,000,000 / 86,400,000 = 2.
                // Division truncates toward zero, so anything under a full day on either side of
                // now gives 0 and is then shown as 1.
                long daysBetween = different / daysInMilli;
                if(daysBetween == 0){
                    daysBetween =1;
                }
                // Locale.US keeps the digits ASCII whatever the device language is.
                days_earned_txt.setText(String.format(Locale.US,"%d premium days earned, %d left!",model.getEarnedDays(),(int) daysBetween));
                cl_green.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any exception here, including a parse failure or a null model, is only logged, and
            // the green panel keeps its current visibility.
            Log.e("xxxxx", "userFragment-getDifference: ",e);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        // The keyboard listener holds this view's panel, so it goes with the view.
        if (keyboardListener != null) keyboardListener.unregister();
        super.onDestroyView();
    }
}
