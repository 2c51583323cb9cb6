/*
 * Binds a fragment with a right-icon button, a switch and an included bar, rooted at a
 * CustomFragmentContainerRelative. The bar is wrapped in an ImageButtonBinding, which binds its
 * image, image button and title. inflate loads LayoutRes.fragment_switch and passes the root to
 * bind. bind returns only when all views, including the bar's three children, are present.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.LayoutRes;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.SwitchAccent;

public final class SwitchFragmentBinding {
	private final CustomFragmentContainerRelative rootView;

	public final CommonButtonRightIcon button;

	public final ImageButtonBinding imageButtonBar;

	public final SwitchAccent toggle;

	private SwitchFragmentBinding(CustomFragmentContainerRelative rootView,
			CommonButtonRightIcon button, SwitchAccent toggle, ImageButtonBinding imageButtonBar) {
		this.rootView = rootView;
		this.button = button;
		this.imageButtonBar = imageButtonBar;
		this.toggle = toggle;
	}

	/**
	 * Checks secondary_button, then toggle_switch, then image_button_bar. The bar comes last here,
	 * so a missing bar child surfaces only after the button and switch are found.
	 */
	public static SwitchFragmentBinding bind(View rootView) {
		int id;
		CommonButtonRightIcon button = ((CommonButtonRightIcon) (ViewBindings
				.findChildViewById(rootView, (id = ViewIds.secondary_button))));
		if (button != null) {

			SwitchAccent toggle = ((SwitchAccent) (ViewBindings.findChildViewById(
					rootView, (id = ViewIds.toggle_switch))));
			if (toggle != null) {
				View imageButtonBarView;
				imageButtonBarView = ViewBindings.findChildViewById(rootView, (id = ViewIds.image_button_bar));
				if (imageButtonBarView != null) {
					// ImageButtonBinding.bind throws its own exception, naming the missing inner
					// id, and needs the bar's root to be a RelativeLayout.
					ImageButtonBinding imageButtonBinding = ImageButtonBinding
							.bind(imageButtonBarView);
					return new SwitchFragmentBinding((CustomFragmentContainerRelative) rootView, button, toggle,
							imageButtonBinding);
				}
			}
		}
		String resourceName = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: "
				.concat(resourceName));
	}

	/**
	 * This is the detached form: it passes a null parent and leaves the view unattached.
	 */
	public static SwitchFragmentBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static SwitchFragmentBinding inflate(LayoutInflater inflater,
			ViewGroup parent, boolean attachToParent) {
		// With false the call returns the fragment root, not the parent. Attaching is done
		// manually, so a true attachToParent requires a non-null parent.
		View root = inflater.inflate(LayoutRes.fragment_switch, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}

		return bind(root);
	}

	public CustomFragmentContainerRelative getRoot() {
		return rootView;
	}
}
