/*
 * Binds a password dialog layout under a LinearLayout root: two buttons, a message bar, a header,
 * a footer, a password field, a text input, a string spinner and a text view. inflate creates the
 * tree from LayoutRes.dialog_password and hands it to bind. bind looks up the nine children one by
 * one and builds the binding only when all of them exist. Callers then reach the widgets through
 * the public final fields and the root through getRoot.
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
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonPassword;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.LinearLayoutDialogFooter;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;

public final class PasswordDialogBinding {
	private final LinearLayout rootView;

	public final CommonButtonLightAccent accentButton;

	public final CommonButtonLight lightButton;

	public final MessageBar messageBar;

	public final LinearLayoutDialogFooter footer;

	public final TextViewDialogHeader header;

	public final CommonPassword password;

	public final CommonText textInput;

	public final SpinnerString spinner;

	public final TextView textView;

	/**
	 * Parameters follow bind's lookup order, not the field order. Each one is a distinct type
	 * here, so a misplaced argument fails to compile.
	 */
	private PasswordDialogBinding(LinearLayout rootView,
			CommonButtonLightAccent accentButton, CommonButtonLight lightButton, MessageBar messageBar,
			LinearLayoutDialogFooter footer, TextViewDialogHeader header,
			CommonPassword password, CommonText textInput, SpinnerString spinner, TextView textView) {
		this.rootView = rootView;
		this.accentButton = accentButton;
		this.lightButton = lightButton;
		this.messageBar = messageBar;
		this.footer = footer;
		this.header = header;
		this.password = password;
		this.textInput = textInput;
		this.spinner = spinner;
		this.textView = textView;
	}

	/**
	 * Nine nested checks run in a fixed order: accent_button, secondary_button, message_bar,
	 * password_footer, password_header, password, text_input, spinner, text_view. For example, if
	 * the first six exist but text_input is missing, id ends as ViewIds.text_input, spinner and
	 * text_view are never searched, and the thrown message names text_input. A view found under a
	 * listed id but of another class throws ClassCastException at its cast instead.
	 */
	public static PasswordDialogBinding bind(View rootView) {
		int id;
		CommonButtonLightAccent accentButton = ((CommonButtonLightAccent) (ViewBindings
				.findChildViewById(rootView, (id = ViewIds.accent_button))));
		if (accentButton != null) {

			// The lightButton field is bound from the secondary_button id, not from an id matching
			// its own name.
			CommonButtonLight lightButton = ((CommonButtonLight) (ViewBindings
					.findChildViewById(rootView, (id = ViewIds.secondary_button))));
			if (lightButton != null) {

				MessageBar messageBar = ((MessageBar) (ViewBindings.findChildViewById(
						rootView, (id = ViewIds.message_bar))));
				if (messageBar != null) {

					LinearLayoutDialogFooter footer = ((LinearLayoutDialogFooter) (ViewBindings
							.findChildViewById(rootView, (id = ViewIds.password_footer))));
					if (footer != null) {

						TextViewDialogHeader header = ((TextViewDialogHeader) (ViewBindings
								.findChildViewById(rootView, (id = ViewIds.password_header))));
						if (header != null) {

							CommonPassword password = ((CommonPassword) (ViewBindings
									.findChildViewById(rootView, (id = ViewIds.password))));
							if (password != null) {

								CommonText textInput = ((CommonText) (ViewBindings
										.findChildViewById(rootView, (id = ViewIds.text_input))));
								if (textInput != null) {

									SpinnerString spinner = ((SpinnerString) (ViewBindings
											.findChildViewById(rootView, (id = ViewIds.spinner))));
									if (spinner != null) {

										TextView textView = ((TextView) (ViewBindings
												.findChildViewById(rootView, (id = ViewIds.text_view))));
										if (textView != null) {
											return new PasswordDialogBinding((LinearLayout) rootView, accentButton,
													lightButton, messageBar, footer, header, password, textInput,
													spinner, textView);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// This point is reached only when some lookup returned null. id then holds that lookup's
		// id, because every assignment happens before its test.
		String resourceName = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: "
				.concat(resourceName));
	}

	/**
	 * This is the detached form: it gives no parent and does not attach.
	 */
	public static PasswordDialogBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static PasswordDialogBinding inflate(LayoutInflater inflater,
			ViewGroup parent, boolean attachToParent) {
		// With false the result is the layout root rather than parent. Attaching happens only
		// through addView below, which needs a non-null parent when attachToParent is true.
		View root = inflater.inflate(LayoutRes.dialog_password, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}

		return bind(root);
	}

	/**
	 * Returns the same root that bind cast to LinearLayout. Every field was found beneath it.
	 */
	public LinearLayout getRoot() {
		return rootView;
	}
}
