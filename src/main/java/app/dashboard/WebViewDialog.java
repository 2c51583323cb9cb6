/*
 * Shows a web page in a dialog and reports success or failure to the host once navigation reaches
 * one of two marker URLs. The arguments carry the start URL or inline HTML, optional POST data, a
 * title, the card to hand back, and the positive and negative URL fragments. onCreate reads them
 * and onCreateView sets up the WebView and loads the page. UrlCheckClient inspects each navigation
 * the WebView asks about and calls finishWithResult, which dismisses the dialog and passes the
 * flag and the card to the ResultListener. The cancel button only dismisses, so the host gets no
 * result in that case.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class WebViewDialog extends AppCompatDialogFragment {


    /**
     * Taken from the arguments and handed back unchanged with the result.
     */
    private NfcTag tag;
    private String url;
    private String title;
    private String postData;
    /**
     * Both markers are substrings looked for in navigated URLs. The positive one is checked first,
     * so a URL containing both counts as success.
     */
    private String positiveUrl;
    private String negativeUrl;
    private ResultListener callback;

    private WebView webView;

    /**
     * Set as the WebView's client in onCreateView. Only shouldOverrideUrlLoading feeds handleUrl,
     * so a page loaded by the app's own loadUrl or postUrl call is not checked.
     */
    public class UrlCheckClient extends WebViewClient {

        // Finishes the dialog once the positive or negative URL shows up, raw or URL-encoded
        private boolean handleUrl(String url) {
            AppUtils.debugPrint("url to check: " + url);

            String urlEnc;
            try {
                urlEnc = URLEncoder.encode(url.toLowerCase(), StandardCharsets.UTF_8.toString());
            } catch (UnsupportedEncodingException e) {
                AuditEvent.record(e);
                AppUtils.logException(e);
                return false;
            }

            if ((urlEnc.contains(positiveUrl) || url.contains(positiveUrl))) {
                AppUtils.debugPrint("CHECK POSITIVE: " + positiveUrl);

                // Returning true stops the WebView from loading the matched URL, and the dialog
                // closes instead.
                finishWithResult(true);
                return true;
            }

            if ((urlEnc.contains(negativeUrl) || url.contains(negativeUrl))) {
                AppUtils.debugPrint("CHECK NEGATIVE: " + negativeUrl);

                finishWithResult(false);
                return true;
            }

            // Neither marker matched, so false hands the navigation back to the WebView to load.
            return false;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }



        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default SSL error handling is delegated to only when a handler is given.
            if (handler != null) {
                super.onReceivedSslError(view, handler, error);
            }
        }

    }





    /**
     * Every value goes into the arguments bundle so a recreated dialog sees the same values; urlOk
     * and urlFail become positiveUrl and negativeUrl.
     */
    public static WebViewDialog newInstance(String url, String postData, NfcTag card, String title, String urlOk, String urlFail) {
        Bundle args = new Bundle();
        args.putString("argUrl", url);
        args.putString("argPostData", postData);
        args.putString("argTitle", title);
        args.putParcelable("argTag", card);
        args.putString("argPosUrl", urlOk);
        args.putString("argNegUrl", urlFail);

        WebViewDialog fragment = new WebViewDialog();
        fragment.setArguments(args);

        return fragment;
    }




    public interface ResultListener {
        void onResult(boolean success, NfcTag card);
    }


    /**
     * Does nothing without a host callback, for instance after detach. Otherwise the dialog closes
     * first and the host then gets the flag with the stored tag.
     */
    public void finishWithResult(boolean success) {
        if (callback != null) {
            dismiss();
            callback.onResult(success, tag);
        }
    }



    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is looked up on the activity first, then on the parent fragment; with neither,
        // attaching throws.
        if ((context instanceof WebViewDialog.ResultListener)) {
            callback = (WebViewDialog.ResultListener) context;
        } else if (getParentFragment() instanceof WebViewDialog.ResultListener) {
            callback = (WebViewDialog.ResultListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + WebViewDialog.ResultListener.class.getSimpleName() + " implementation.");
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);


        if (getArguments() != null) {
            tag = getArguments().getParcelable("argTag");
            url = getArguments().getString("argUrl");
            postData = getArguments().getString("argPostData");
            title = getArguments().getString("argTitle");
            positiveUrl = getArguments().getString("argPosUrl");
            negativeUrl = getArguments().getString("argNegUrl");
        }
    }



    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_webview, null);

        TextView t = root.findViewById(R.id.d_webview_title);
        t.setText(title);

        UrlCheckClient webClient = new UrlCheckClient();
        webView = root.findViewById(R.id.d_webview_webview);
        webView.setWebChromeClient(new WebChromeClient());
        // JavaScript, the web database and DOM storage are enabled for the page shown here.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(webClient);

        // This local copy shadows the field with the same name.
        String postData = this.postData;
        if (postData == null) {
            // Without POST data, a value starting with "http" is loaded as a URL on the view's
            // next queue pass. Any other value is treated as HTML, e.g. "<p>Hi</p>" is
            // Base64-encoded and loaded as UTF-8 HTML.
            if (url.startsWith("http")) {
                webView.post(() -> webView.loadUrl(url));

            } else {
                webView.loadData(Base64.encodeToString(url.getBytes(), Base64.NO_PADDING),
                        "text/html; charset=utf-8", "base64");
            }

        } else {
            // With POST data, the URL is posted with the data's bytes as the request body.
            webView.postUrl(url, postData.getBytes());
        }


        CommonButtonLightAccent cancelButton = root.findViewById(R.id.d_webview_btn_negative);
        // Dismisses without calling finishWithResult, so the host is not told.
        cancelButton.setOnClickListener((v) -> {
            dismiss();
        });

        return root;
    }






    @Override
    public void onResume() {
        super.onResume();

    }





    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a later marker match makes finishWithResult do nothing.
        callback = null;

    }


}
