/*
 * Binds a fragment layout rooted at a CustomFragmentContainerRelative: two right-icon buttons, a
 * FrameLayout, two LinearLayouts, an accent image button, a title, a text view and a divider.
 * inflate loads LayoutRes.fragment_container and passes the root to bind. bind resolves the nine
 * children in a fixed order and throws on the first one that is missing. getRoot returns that root
 * typed as the custom container.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.LayoutRes;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;

public final class FragmentContainerBinding {
	private final CustomFragmentContainerRelative rootView;

	public final LinearLayout firstLayout;

	public final LinearLayout secondLayout;

	public final CommonButtonRightIcon iconButton;

	public final CommonButtonRightIcon secondIconButton;

	public final ImageButtonAccent imageButton;

	public final FrameLayout frame;

	public final TextViewPrimaryDark title;

	public final TextView textView;

	public final View divider;

	/**
	 * Arguments follow bind's lookup order. Two pairs share a type (iconButton and
	 * secondIconButton, firstLayout and secondLayout), so swapping within a pair compiles and
	 * binds the wrong views.
	 */
	private FragmentContainerBinding(CustomFragmentContainerRelative rootView,
			CommonButtonRightIcon iconButton, CommonButtonRightIcon secondIconButton, FrameLayout frame,
			LinearLayout firstLayout, LinearLayout secondLayout, ImageButtonAccent imageButton,
			TextViewPrimaryDark title, TextView textView, View divider) {
		this.rootView = rootView;
		this.iconButton = iconButton;
		this.secondIconButton = secondIconButton;
		this.frame = frame;
		this.firstLayout = firstLayout;
		this.secondLayout = secondLayout;
		this.imageButton = imageButton;
		this.title = title;
		this.textView = textView;
		this.divider = divider;
	}

	/**
	 * Order is icon_button, second_icon_button, frame, first_layout, second_layout, image_button,
	 * primary_text, text_view, divider. For example, if frame is missing, id stays ViewIds.frame,
	 * the remaining six lookups never run, and the message names frame. The root must be a
	 * CustomFragmentContainerRelative or the cast at construction throws.
	 */
	public static FragmentContainerBinding bind(View rootView) {
		int id;
		CommonButtonRightIcon iconButton = ((CommonButtonRightIcon) (ViewBindings
				.findChildViewById(rootView, (id = ViewIds.icon_button))));
		if (iconButton != null) {

			CommonButtonRightIcon secondIconButton = ((CommonButtonRightIcon) (ViewBindings
					.findChildViewById(rootView, (id = ViewIds.second_icon_button))));
			if (secondIconButton != null) {

				FrameLayout frame = ((FrameLayout) (ViewBindings.findChildViewById(
						rootView, (id = ViewIds.frame))));
				if (frame != null) {

					LinearLayout firstLayout = ((LinearLayout) (ViewBindings
							.findChildViewById(rootView, (id = ViewIds.first_layout))));
					if (firstLayout != null) {

						LinearLayout secondLayout = ((LinearLayout) (ViewBindings
								.findChildViewById(rootView, (id = ViewIds.second_layout))));
						if (secondLayout != null) {

							ImageButtonAccent imageButton = ((ImageButtonAccent) (ViewBindings
									.findChildViewById(rootView,
											(id = ViewIds.image_button))));
							if (imageButton != null) {

								// The title field comes from the primary_text id rather than an id
								// named title.
								TextViewPrimaryDark title = ((TextViewPrimaryDark) (ViewBindings
										.findChildViewById(rootView,
												(id = ViewIds.primary_text))));
								if (title != null) {

									TextView textView = ((TextView) (ViewBindings
											.findChildViewById(rootView,
													(id = ViewIds.text_view))));
									if (textView != null) {

										// The divider is kept as a plain View with no cast, so
										// only its presence is checked and any view class is
										// accepted.
										View divider = ViewBindings.findChildViewById(
												rootView,
												(id = ViewIds.divider));
										if (divider != null) {
											return new FragmentContainerBinding(
													(CustomFragmentContainerRelative) rootView, iconButton,
													secondIconButton, frame, firstLayout, secondLayout,
													imageButton, title, textView, divider);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Runs only when a lookup returned null. id then names that view, because every assignment
		// comes before its test.
		String resourceName = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: "
				.concat(resourceName));
	}

	/**
	 * This is the detached form: there is no parent and no attachment.
	 */
	public static FragmentContainerBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	public static FragmentContainerBinding inflate(LayoutInflater inflater,
			ViewGroup parent, boolean attachToParent) {
		// Inflating with false returns the layout root rather than parent, and addView performs
		// any attaching. That requires a non-null parent when attachToParent is true.
		View root = inflater.inflate(LayoutRes.fragment_container, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}

		return bind(root);
	}

	public CustomFragmentContainerRelative getRoot() {
		return rootView;
	}
}
