/*
 * Binds a settings dialog whose RelativeLayout root holds a light button, a message bar, a footer,
 * a LinearLayout container, four SwitchAccent toggles and a header. inflate loads
 * LayoutRes.dialog_settings and delegates to bind. bind resolves all ten children or throws naming
 * the first one that is absent. Unlike the other dialog bindings here, getRoot returns a
 * RelativeLayout, so callers expecting a LinearLayout root must not assume one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.LayoutRes;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.LinearLayoutDialogFooter;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;

public final class SettingsToggleBinding {
	private final RelativeLayout rootView;

	public final CommonButtonLight button;

	public final LinearLayoutDialogFooter footer;

	public final MessageBar messageBar;

	public final SwitchAccent firstSwitch;

	public final SwitchAccent secondSwitch;

	public final SwitchAccent thirdSwitch;

	public final TextViewDialogHeader header;

	public final SwitchAccent fourthSwitch;

	public final LinearLayout switchContainer;

	/**
	 * Arguments are in lookup order. The four SwitchAccent parameters are adjacent and share a
	 * type, so a reorder compiles silently and binds switches to the wrong fields.
	 */
	private SettingsToggleBinding(RelativeLayout rootView,
			CommonButtonLight button, MessageBar messageBar, LinearLayoutDialogFooter footer,
			LinearLayout switchContainer, SwitchAccent firstSwitch, SwitchAccent secondSwitch,
			SwitchAccent thirdSwitch, SwitchAccent fourthSwitch, TextViewDialogHeader header) {
		this.rootView = rootView;
		this.button = button;
		this.footer = footer;
		this.messageBar = messageBar;
		this.switchContainer = switchContainer;
		this.firstSwitch = firstSwitch;
		this.secondSwitch = secondSwitch;
		this.thirdSwitch = thirdSwitch;
		this.fourthSwitch = fourthSwitch;
		this.header = header;
	}

	/**
	 * Lookup order is light_button, message_bar, settings_footer, settings_switches, first_switch
	 * through fourth_switch, then settings_header. For example, if third_switch is missing, id is
	 * left at ViewIds.third_switch and fourth_switch and settings_header are skipped.
	 * getResourceName then turns that id into the text of the NullPointerException.
	 */
	public static SettingsToggleBinding bind(View rootView) {
		int id;
		CommonButtonLight button = ((CommonButtonLight) (ViewBindings
				.findChildViewById(rootView, (id = ViewIds.light_button))));
		if (button != null) {

			MessageBar messageBar = ((MessageBar) (ViewBindings.findChildViewById(
					rootView, (id = ViewIds.message_bar))));
			if (messageBar != null) {

				LinearLayoutDialogFooter footer = ((LinearLayoutDialogFooter) (ViewBindings
						.findChildViewById(rootView, (id = ViewIds.settings_footer))));
				if (footer != null) {

					// Each switch is searched from rootView, not from switchContainer, so the
					// lookups succeed wherever the switches sit under the root.
					LinearLayout switchContainer = ((LinearLayout) (ViewBindings
							.findChildViewById(rootView, (id = ViewIds.settings_switches))));
					if (switchContainer != null) {

						SwitchAccent firstSwitch = ((SwitchAccent) (ViewBindings
								.findChildViewById(rootView, (id = ViewIds.first_switch))));
						if (firstSwitch != null) {

							SwitchAccent secondSwitch = ((SwitchAccent) (ViewBindings
									.findChildViewById(rootView, (id = ViewIds.second_switch))));
							if (secondSwitch != null) {

								SwitchAccent thirdSwitch = ((SwitchAccent) (ViewBindings
										.findChildViewById(rootView,
												(id = ViewIds.third_switch))));
								if (thirdSwitch != null) {

									SwitchAccent fourthSwitch = ((SwitchAccent) (ViewBindings
											.findChildViewById(rootView,
													(id = ViewIds.fourth_switch))));
									if (fourthSwitch != null) {

										TextViewDialogHeader header = ((TextViewDialogHeader) (ViewBindings
												.findChildViewById(rootView,
														(id = ViewIds.settings_header))));
										if (header != null) {
											return new SettingsToggleBinding((RelativeLayout) rootView, button,
													messageBar, footer, switchContainer, firstSwitch, secondSwitch,
													thirdSwitch, fourthSwitch, header);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Reached only after a null lookup. id names that missing view, because each assignment
		// precedes its test.
		String resourceName = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: "
				.concat(resourceName));
	}

	/**
	 * This is the detached form: no parent is given and nothing is attached.
	 */
	public static SettingsToggleBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static SettingsToggleBinding inflate(LayoutInflater inflater,
			ViewGroup parent, boolean attachToParent) {
		// Inflates unattached so the result is the dialog root, then attaches manually. A true
		// attachToParent needs a non-null parent.
		View root = inflater.inflate(LayoutRes.dialog_settings, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}

		return bind(root);
	}

	/**
	 * Returns the root that bind cast to RelativeLayout.
	 */
	public RelativeLayout getRoot() {
		return rootView;
	}
}
