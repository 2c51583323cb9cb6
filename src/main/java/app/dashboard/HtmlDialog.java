/*
 * Shows an HTML body in a WebView inside a dialog with a title line and a close button. The HTML
 * and title travel through the arguments bundle and are read in onCreate. Before display, anchor
 * elements are stripped and the markup is Base64-encoded for loadData. Any navigation the page
 * still starts is handed to an external viewer, so the WebView never leaves the page it was given.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.saptco.android.afct.R;

import java.util.regex.Pattern;

public class HtmlDialog extends AppCompatDialogFragment {
    private String html;
    private String title;

    @SuppressWarnings("unused")
    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * The title argument is always written as an empty string here; only the body comes from the
     * caller.
     */
    public static HtmlDialog newInstance(String htmlBody) {
        Bundle args = new Bundle();
        args.putString("argHtml", htmlBody);
        args.putString("argTitle", "");

        HtmlDialog dialog = new HtmlDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            html = getArguments().getString("argHtml");
            title = getArguments().getString("argTitle");
        }
        this.setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_show_html, null);

        rootView.<TextView>findViewById(R.id.d_show_html_title).setText(title);

        WebView webView = rootView.findViewById(R.id.d_show_html_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Non-greedy matching removes each "<a ... /a>" element on its own rather than
        // everything from the first link to the last.
        Pattern p = Pattern.compile("(?s)<a\\s.+?/a>");
        html = html.replaceAll(p.pattern(), "");
        byte[] data = html.getBytes();
        // The markup is passed as Base64 so characters such as '#' or '%' reach the WebView
        // unaltered.
        String encodedHtml = Base64.encodeToString(data, Base64.NO_PADDING);
        webView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation is sent to an external ACTION_VIEW handler. Returning true
                // stops the WebView from loading the URL itself.
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }
        });
        rootView.<CommonButtonLightAccent>findViewById(R.id.d_show_html_btn_close).setOnClickListener(this::onCloseClick);


        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
