/*
 * Gives typed access to a dialog layout with a switch, a header, a footer and a text view under a
 * LinearLayout root. inflate builds the tree from LayoutRes.dialog_switch and passes its root to
 * bind. bind resolves every child or throws. getRoot then returns that root so the caller can
 * place it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.LayoutRes;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.control.LinearLayoutDialogFooter;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;

public final class SwitchFooterBinding {
	private final LinearLayout rootView;

	public final LinearLayoutDialogFooter footer;

	public final TextViewDialogHeader header;

	public final TextView text;

	public final SwitchAccent toggle;

	/**
	 * Arguments follow bind's lookup order (toggle, footer, header, text), which differs from the
	 * field order above.
	 */
	private SwitchFooterBinding(LinearLayout rootView, SwitchAccent toggle,
			LinearLayoutDialogFooter footer, TextViewDialogHeader header, TextView text) {
		this.rootView = rootView;
		this.footer = footer;
		this.header = header;
		this.text = text;
		this.toggle = toggle;
	}

	/**
	 * The chain checks toggle, footer, header and text in that order. The first missing view ends
	 * it, and its id, still held in id, becomes the resource name in the NullPointerException
	 * message. The root must be a LinearLayout or the final cast fails.
	 */
	public static SwitchFooterBinding bind(View rootView) {
		int id;
		SwitchAccent toggle = ((SwitchAccent) (ViewBindings.findChildViewById(
				rootView, (id = ViewIds.switch_toggle))));
		if (toggle != null) {

			LinearLayoutDialogFooter footer = ((LinearLayoutDialogFooter) (ViewBindings
					.findChildViewById(rootView, (id = ViewIds.switch_footer))));
			if (footer != null) {

				TextViewDialogHeader header = ((TextViewDialogHeader) (ViewBindings
						.findChildViewById(rootView, (id = ViewIds.switch_header))));
				if (header != null) {

					TextView text = ((TextView) (ViewBindings
							.findChildViewById(rootView, (id = ViewIds.switch_text))));
					if (text != null) {
						return new SwitchFooterBinding((LinearLayout) rootView, toggle, footer, header, text);
					}
				}
			}
		}
		String resourceName = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: "
				.concat(resourceName));
	}

	/**
	 * Passes no parent, so the inflated root gets no layout params from a parent and stays
	 * detached.
	 */
	public static SwitchFooterBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static SwitchFooterBinding inflate(LayoutInflater inflater,
			ViewGroup parent, boolean attachToParent) {
		// Inflating with false keeps the layout's own root as the result, because LayoutInflater
		// returns the parent when attaching. parent, when non-null, still supplies layout params,
		// and attaching is done by hand below. A true attachToParent therefore needs a non-null
		// parent.
		View root = inflater.inflate(LayoutRes.dialog_switch, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}

		return bind(root);
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
