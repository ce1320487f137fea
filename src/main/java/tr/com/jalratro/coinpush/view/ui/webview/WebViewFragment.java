/*
 * Shows one web page inside a fragment. newInstance stores the URL in the fragment's arguments.
 * onCreateView inflates the layout and makes the close button run the activity's back handling. It
 * then enables JavaScript and loads the URL, but only when one was given.
 */
package tr.com.jalratro.coinpush.view.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import tr.com.jalratro.coinpush.R;

public class WebViewFragment extends Fragment {

    public static final String ARG_URL = "url";


    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        // The URL goes into the fragment's arguments, which the system keeps when it recreates
        // the fragment.
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        ImageView close = view.findViewById(R.id.close_btn);
        close.setOnClickListener(v -> requireActivity().onBackPressed());
        WebView webView = view.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // With no arguments, or a null or empty URL, nothing is loaded and the WebView stays
        // blank.
        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        if (url != null && !url.isEmpty()) {
            // A plain WebViewClient makes link taps load inside this WebView instead of being
            // handed to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
        }

        return view;
    }


}
