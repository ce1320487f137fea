/*
 * Shows a screen whose WebView loads the page named by the "url" intent extra, with a close button
 * that acts like the back button.
 */
package tr.com.jalratro.coinpush.view;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import tr.com.jalratro.coinpush.R;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-Edge için gerekli
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_web_view);

        ImageView back = findViewById(R.id.close_btn);
        // The close button goes through the same back handling as the system back button.
        back.setOnClickListener(view -> onBackPressed());

        Intent receivedIntent = getIntent();
        String url = receivedIntent.getStringExtra("url");

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setDefaultFontSize(15); // Sets the default font size
        // When the url extra is missing, the activity still opens but the WebView stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
