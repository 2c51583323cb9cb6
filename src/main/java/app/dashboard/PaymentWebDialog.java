/*
 * Dialog that loads a payment page in a WebView by POSTing form data to a URL, then watches each
 * navigation for a success marker. When a requested URL, raw or lowercased and URL-encoded,
 * contains the marker, the dialog records success, closes and tells its PaymentListener to follow
 * the redirect. On dismissal the listener learns whether the payment was cancelled. The cancel
 * button asks for confirmation through a child alert dialog, and an SSL error closes the dialog
 * and reports a message. The listener is taken from the host activity or parent fragment on attach
 * and dropped on detach.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import binding.WebViewDialogBinding;

import com.garratro.billet.commonlib.AlertDialogFragment;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class PaymentWebDialog extends AppCompatDialogFragment implements AlertDialogFragment.AlertListener {

	/**
	 * Starts as true, so any close other than completePayment is reported to onPaymentClosed as
	 * cancelled.
	 */
	private boolean         paymentCancelled = true;
	private String          url, title, postData, successUrlPart;
	private PaymentListener listener;
	private LinearLayout    progressView;

	private void onCancelClicked(View targetView) {
		showDismissConfirm();
	}

	/**
	 * The posUrl argument becomes successUrlPart, the substring that marks a successful payment
	 * URL.
	 */
	public static PaymentWebDialog newInstance(String url, String postData, String title, String posUrl) {
		Bundle bundle = new Bundle();
		bundle.putString("argUrl", url);
		bundle.putString("argPostData", postData);
		bundle.putString("argTitle", title);
		bundle.putString("argPosUrl", posUrl);
		PaymentWebDialog dialog = new PaymentWebDialog();
		dialog.setArguments(bundle);
		return dialog;
	}

	private void showDismissConfirm() {
		// The alert is shown through the child fragment manager, so its result comes back to
		// onDialogDismissed here.
		AlertDialogFragment.newInstance(
				0, getString(R.string.txt_pay_dismiss_header), getString(R.string.txt_pay_dismiss_text),
				getString(R.string.btn_continue), true, true, null)
				.show(getChildFragmentManager(), AlertDialogFragment.class.getCanonicalName());
	}

	@Override
	public void onDialogReady(int actionCode, AlertDialogFragment dialog) {
	}

	@Override
	public void onDialogDismissed(int actionCode, boolean cancelled, boolean confirmed, Bundle args) {
		// Only a confirmed alert closes the payment dialog. Dismissing the alert any other way
		// leaves the page open.
		if (confirmed) {
			dismiss();
		}
	}

	public void completePayment() {
		if (listener != null) {
			// The flag is set before dismiss so that onDismiss reports the payment as not
			// cancelled.
			paymentCancelled = false;
			dismiss();
			// Nothing happens if the listener is already gone, so no success is recorded after
			// detach.
			listener.onPaymentRedirect();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof PaymentListener) {
			listener = (PaymentListener) context;
		} else {
			if (getParentFragment() instanceof PaymentListener) {
				listener = (PaymentListener) getParentFragment();
			} else {
				throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
						+ PaymentListener.class.getSimpleName() + " implementation.");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.MainDialog);
		if (getArguments() != null) {
			url = getArguments().getString("argUrl");
			postData = getArguments().getString("argPostData");
			title = getArguments().getString("argTitle");
			successUrlPart = getArguments().getString("argPosUrl");
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		WebViewDialogBinding binding = WebViewDialogBinding.inflate(inflater);
		binding.title.setText(title);

		progressView = binding.banner;
		WebView view = binding.webView;
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setDatabaseEnabled(true);
		view.getSettings().setDomStorageEnabled(true);
		view.setWebViewClient(new PaymentWebViewClient());
		// The page is requested with a POST whose body is postData converted to bytes in the
		// platform's default charset.
		view.postUrl(url, postData.getBytes());

		binding.negativeButton.setOnClickListener((v) -> onCancelClicked(v));

		return binding.getRoot();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs on every dismissal, including success, confirmed cancel and SSL error.
		if (listener != null) {
			listener.onPaymentClosed(paymentCancelled);
		}
	}

	public class PaymentWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Returning true stops the WebView from loading the matched URL, so the success page
			// is never shown.
			return checkUrl(request.getUrl().toString());
		}

		private boolean checkUrl(String url) {
			ViewUtils.debugPrint("url to check: " + url);
			String e_kho_posUrl = "";
			try {
				// Encoding the lowercased URL lets the marker be given in encoded form. For
				// "/pay?Result=OK" the encoded text is "%2Fpay%3Fresult%3Dok", which contains a
				// marker "result%3Dok" that the raw URL does not.
				e_kho_posUrl = URLEncoder.encode(url.toLowerCase(), StandardCharsets.UTF_8.toString());
			} catch (UnsupportedEncodingException ex2) {
				AuditEvent.record(ex2);
				ViewUtils.logException(ex2);
				return false;
			}

			// Either form matching counts as success. An encoding failure above returns false, so
			// the page loads normally.
			if (e_kho_posUrl.contains(successUrlPart) || url.contains(successUrlPart)) {
				ViewUtils.debugPrint("CHECK POSITIVE: " + successUrlPart);
				PaymentWebDialog.this.completePayment();
				return true;
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The banner is faded out after each page finishes, and only if the view has been
			// bound.
			if (PaymentWebDialog.this.progressView != null) {
				ViewUtils.fadeToVisibility(PaymentWebDialog.this.progressView, View.INVISIBLE);
			}
		} //onPageFinished

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The dialog is closed before the error is reported, so the listener first gets
			// onPaymentClosed(true) from onDismiss. Without a listener or context, nothing happens
			// here.
			if (listener != null && getContext() != null) {
				dismiss();
				listener.onPaymentError(getString(R.string.enr_khales_ssl_error));
			}
		}
	}


	public interface PaymentListener {

		void onPaymentClosed(boolean isCancelled);

		void onPaymentRedirect();

		void onPaymentError(String text);
	}
}
