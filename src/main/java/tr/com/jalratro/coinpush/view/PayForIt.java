package tr.com.jalratro.coinpush.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tr.com.jalratro.coinpush.view.ui.indianpaywall.PayForItIndian;

/**
 * Hosts the PayForItIndian paywall fragment, which calls goTabs() when it is closed or a purchase
 * ends.
 */
public class PayForIt extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new PayForItIndian())
                    .commit();
        }
    }

    public void goTabs() {
        Intent i = new Intent(this, Tabs.class);
        startActivity(i);
        // Finished after startActivity, so back from Tabs does not return to the paywall.
        finish();
    }
}
