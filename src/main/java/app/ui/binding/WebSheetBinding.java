/*
 * Binds a sheet layout made of a dialog header above a BottomSheetWebView, rooted at a
 * LinearLayout. inflate loads LayoutRes.sheet_web and delegates to bind. bind either returns a
 * binding with both children set or throws naming the missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.LayoutRes;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.control.BottomSheetWebView;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;

public final class WebSheetBinding {
	private final LinearLayout rootView;

	public final TextViewDialogHeader header;

	public final BottomSheetWebView webView;

	private WebSheetBinding(LinearLayout rootView, TextViewDialogHeader header,
			BottomSheetWebView webView) {
		this.rootView = rootView;
		this.header = header;
		this.webView = webView;
	}

	/**
	 * header is checked before webView. If the header is absent, the web view is never looked up
	 * and the message names web_header.
	 */
	public static WebSheetBinding bind(View rootView) {
		int id;
		TextViewDialogHeader header = ((TextViewDialogHeader) (ViewBindings
				.findChildViewById(rootView, (id = ViewIds.web_header))));
		if (header != null) {

			BottomSheetWebView webView = ((BottomSheetWebView) (ViewBindings
					.findChildViewById(rootView, (id = ViewIds.web_view))));
			if (webView != null) {
				return new WebSheetBinding((LinearLayout) rootView, header, webView);
			}
		}
		String resourceName = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: "
				.concat(resourceName));
	}

	public static WebSheetBinding inflate(LayoutInflater inflater) {
		// Passing a null parent with false leaves the root unattached and without parent-derived
		// layout params.
		return inflate(inflater, null, false);
	}

	public static WebSheetBinding inflate(LayoutInflater inflater,
			ViewGroup parent, boolean attachToParent) {
		// attachToParent is applied by hand, so inflate still returns the sheet's own root. A true
		// flag requires a non-null parent.
		View root = inflater.inflate(LayoutRes.sheet_web, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}

		return bind(root);
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
