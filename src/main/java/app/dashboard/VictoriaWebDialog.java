/*
 * Runs a top-up payment page in a WebView and completes it through 3-D Secure confirmation.
 * onCreateView posts the saved form body to the page URL, and PaymentWebViewClient watches
 * navigation. On a success URL it calls confirm3ds10 while flowStep is 1, or confirm3ds20
 * afterwards; a fail URL closes with an error. A completed 1.0 confirmation returns a new URL and
 * body, which are posted into the same WebView with flowStep set to 2, so the next success
 * redirect goes to 2.0. Each final outcome dismisses the dialog and calls onPaymentResult with
 * null for success or an error string.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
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

import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.data.Confirm3Ds10Request;
import com.garratro.billet.commonlib.data.Confirm3Ds10Response;
import com.garratro.billet.commonlib.data.Confirm3Ds20Result;
import com.garratro.billet.commonlib.data.PaymentParams0;
import com.garratro.billet.commonlib.data.ResponseTopupVictoria;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

/**
 * Implements 3-D secure + topup actions.
 */
public class VictoriaWebDialog extends AppCompatDialogFragment {

    /**
     * Payment result listener. The host should implement it.
     */
    private PaymentResultListener listener;

    /**
     * Top-up response with the payment page params.
     */
    private ResponseTopupVictoria victoriaParams;

    /**
     * Payment state to handle redirects in different way.
     */
    private int flowStep = 1;

    /**
     * Created in onCreateView; the 1.0 result handler posts the next page into it.
     */
    private WebView webView;

    /**
     * Start 3-D secure 1.0 check flow.
     *
     * @param newUrl URL to process.
     */
    private void startConfirm3Ds10(String newUrl) {
        final RetrofitClient.ApiCallback<Confirm3Ds10Response> callback =
                (response, err) -> onConfirm3Ds10Result(response, err);

        // The order number comes from the saved top-up response, and only the payment parameters
        // are parsed from the redirect URL.
        PaymentParams0 pp = PaymentParams0.fromUrl(newUrl);
        Confirm3Ds10Request request = new Confirm3Ds10Request(victoriaParams.ordernumber, pp);
        RetrofitClient.getInstance().confirm3ds10(request, callback);
    }

    /**
     * Start 3-D secure 2.0 check flow.
     *
     * @param newUrl URL to process.
     */
    private void startConfirm3Ds20(String newUrl) {
        final RetrofitClient.ApiCallback<Confirm3Ds20Result> callback =
                (result, err) -> onConfirm3Ds20Result(result, err);

        PaymentParams0 pp = PaymentParams0.fromUrl(newUrl);
        // Unlike the 1.0 request, the order number here is taken from the redirect URL's own ORDER
        // value.
        Confirm3Ds10Request request = new Confirm3Ds10Request(pp.ORDER, pp);
        RetrofitClient.getInstance().confirm3ds20(request, callback);
    }

    /**
     * Finish or process 3-D secure 1.0 initiation.
     *
     * @param response Response DTO.
     * @param err      Server error.
     */
    private void onConfirm3Ds10Result(Confirm3Ds10Response response, AuthException err) {
        // finished is true on any error or a null response: err null with a non-null response
        // gives false and the flow continues.
        boolean finished = !(err == null && response != null);
        if (getContext() == null) {
            return;    // Dismissed already.
        }

        if (!finished) {
            String url = response.url;
            // getBytes uses the platform default charset to build the POST body.
            byte[] params = response.paymentParams.getParams().getBytes();

            // Set before posting, so the next success redirect is routed to the 2.0 confirmation.
            flowStep = 2;
            webView.postUrl(url, params);
        } else {
            dismiss();
            listener.onPaymentResult(getString(R.string.err_network));
        }
    }

    /**
     * Finish or process 3-D secure 2.0 initiation.
     *
     * @param result Response DTO.
     * @param err    Server error.
     */
    private void onConfirm3Ds20Result(Confirm3Ds20Result result, AuthException err) {
        if (getContext() == null) {
            return;    // Dismissed already.
        }

        // The dialog closes on both outcomes; only the message passed to the listener differs.
        dismiss();
        if (result != null && err == null) {
            listener.onPaymentResult(null);
        } else {
            listener.onPaymentResult(getString(R.string.err_network));
        }
    }

    /**
     * Android re-creates fragments through this no-argument constructor, so parameters travel via
     * newInstance.
     */
    public VictoriaWebDialog() {
    }

    public static VictoriaWebDialog newInstance(ResponseTopupVictoria victoriaParams) {
        Bundle args = new Bundle();
        // Read back in onCreate as victoriaParams, which onCreateView needs for its first POST.
        args.putParcelable("argParams", victoriaParams);

        VictoriaWebDialog dialog = new VictoriaWebDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Find out who we're attached to.
        if (context instanceof PaymentResultListener) {
            listener = (PaymentResultListener) context;
        } else if (getParentFragment() instanceof PaymentResultListener) {
            listener = (PaymentResultListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + PaymentResultListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.MainDialogWide);
        if (getArguments() != null) {
            victoriaParams = getArguments().getParcelable("argParams");
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_webview, null);

        // Title.
        TextView t = view.findViewById(R.id.d_webview_title);
        t.setText(R.string.d_webview_vict_title);

        // Web client intercepts success / error pages.
        VictoriaWebDialog.PaymentWebViewClient webViewClient = new VictoriaWebDialog.PaymentWebViewClient();

        // Web view properties.
        webView = view.findViewById(R.id.d_webview_webview);
        webView.setWebChromeClient(new WebChromeClient());
        // JavaScript, database and DOM storage are enabled for the payment pages loaded here.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(webViewClient);
        // Posting defers the first form submission until the view is attached; it sends
        // paymentParams as a POST body to victoriaParams.url.
        webView.post(() -> {
            String url = victoriaParams.url;
            byte[] params = victoriaParams.paymentParams.getParams().getBytes();
            webView.postUrl(url, params);
        });

        // Cancel button.
        CommonButtonLightAccent button = view.findViewById(R.id.d_webview_btn_negative);
        button.setOnClickListener(cancelClickListener);

        return view;
    }

    /**
     * Cancel closes the dialog without calling onPaymentResult, so the host hears of no outcome.
     */
    private final View.OnClickListener cancelClickListener = (v) -> dismiss();

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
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
    public void onResume() {
        super.onResume();
    }

    /**
     * A null msg means the payment succeeded; any other value is a message for the user.
     */
    public interface PaymentResultListener {
        void onPaymentResult(String msg);
    }

    /**
     * An inner class, so it reads and writes flowStep and the listener of the enclosing dialog.
     */
    private class PaymentWebViewClient extends WebViewClient {

        private void handleRedirectUrl(String url) {
            // flowStep is 1 until a 1.0 confirmation returns a new page, then 2.
            if (flowStep == 1) {
                startConfirm3Ds10(url);
            } else {
                startConfirm3Ds20(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            error.getErrorCode();
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            if (handler != null) {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            String newUrl = request.getUrl().toString();

            if (AppUtils.isSuccessUrl(newUrl)) {
                // Returning true stops the WebView from loading the success URL; the confirmation
                // runs on the main thread.
                AppUtils.runOnMainThread(() -> handleRedirectUrl(newUrl));
                return true;
            }

            if (AppUtils.isFailUrl(newUrl)) {
                // Request fail instantly.
                dismiss();
                // The listener is checked because the callback may arrive after onDetach has
                // cleared it.
                if (listener != null) {
                    listener.onPaymentResult(getString(R.string.err_check_3ds));
                }
                return true;
            }

            // Any other URL is left for the WebView to load normally.
            return false;
        }
    }
}
