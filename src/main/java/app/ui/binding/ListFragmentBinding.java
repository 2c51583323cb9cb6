/*
 * Binds a list fragment rooted at a CustomFragmentContainerRelative: a right-icon button, a
 * ListView, a text view and an included bar. The bar is itself bound by ImageButtonBinding, so its
 * image, image button and title are reached through imageButtonBar. inflate loads
 * LayoutRes.fragment_list and hands it to bind. bind fails fast on the first missing view, either
 * at this level or inside the bar.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.LayoutRes;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;

public final class ListFragmentBinding {
	private final CustomFragmentContainerRelative rootView;

	public final CommonButtonRightIcon button;

	public final ImageButtonBinding imageButtonBar;

	public final TextView text;

	public final ListView listView;

	private ListFragmentBinding(CustomFragmentContainerRelative rootView,
			CommonButtonRightIcon button, ImageButtonBinding imageButtonBar, ListView listView,
			TextView text) {
		this.rootView = rootView;
		this.button = button;
		this.imageButtonBar = imageButtonBar;
		this.listView = listView;
		this.text = text;
	}

	/**
	 * Order is secondary_button, image_button_bar, then the bar's own children, list_view and
	 * list_text. A missing bar child throws from ImageButtonBinding.bind with that child's id,
	 * before list_view is searched.
	 */
	public static ListFragmentBinding bind(View rootView) {
		int id;
		CommonButtonRightIcon button = ((CommonButtonRightIcon) (ViewBindings
				.findChildViewById(rootView, (id = ViewIds.secondary_button))));
		if (button != null) {
			View imageButtonBarView;
			// Found as a plain View because its children are bound separately.
			// ImageButtonBinding.bind casts it to RelativeLayout, so the included bar must have
			// that root type.
			imageButtonBarView = ViewBindings.findChildViewById(rootView, (id = ViewIds.image_button_bar));
			if (imageButtonBarView != null) {
				// Nested binding reassigns no outer id. A failure inside it carries its own
				// message, and on success the next lookup overwrites id as usual.
				ImageButtonBinding imageButtonBinding = ImageButtonBinding
						.bind(imageButtonBarView);
				ListView listView = ((ListView) (ViewBindings.findChildViewById(
						rootView, (id = ViewIds.list_view))));
				if (listView != null) {

					TextView text = ((TextView) (ViewBindings.findChildViewById(
							rootView, (id = ViewIds.list_text))));
					if (text != null) {
						return new ListFragmentBinding((CustomFragmentContainerRelative) rootView, button,
								imageButtonBinding, listView, text);
					}
				}
			}
		}
		String resourceName = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: "
				.concat(resourceName));
	}

	/**
	 * This is the detached form: a null parent is passed and the view is not attached.
	 */
	public static ListFragmentBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static ListFragmentBinding inflate(LayoutInflater inflater,
			ViewGroup parent, boolean attachToParent) {
		// Inflated unattached so the result is the fragment root. A true attachToParent then needs
		// a non-null parent for addView.
		View root = inflater.inflate(LayoutRes.fragment_list, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}

		return bind(root);
	}

	public CustomFragmentContainerRelative getRoot() {
		return rootView;
	}
}
