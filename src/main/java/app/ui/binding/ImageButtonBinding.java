/*
 * Binds an existing view tree with a RelativeLayout root to typed fields for an image, an accent
 * image button and a title, each found by id under that root. Instances come only from bind,
 * through the private constructor. bind throws instead of returning a partial binding. The list
 * and switch fragment bindings reuse it for their included bar.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;

public final class ImageButtonBinding {
	private final RelativeLayout rootView;

	public final TextViewPrimaryDark title;

	public final ImageButtonAccent imageButton;

	public final ImageView image;

	private ImageButtonBinding(RelativeLayout rootView, ImageView image,
			ImageButtonAccent imageButton, TextViewPrimaryDark title) {
		this.rootView = rootView;
		this.title = title;
		this.imageButton = imageButton;
		this.image = image;
	}

	/**
	 * Lookups run image, image_button, title and stop at the first null, so the exception names
	 * the first absent id. The root is cast to RelativeLayout, and a child of the wrong class
	 * fails the cast, so either mismatch throws ClassCastException.
	 */
	public static ImageButtonBinding bind(View rootView) {
		// id always holds the last looked-up view, so a missing one can be named
		int id;
		ImageView image = ((ImageView) (ViewBindings.findChildViewById(rootView,
				(id = ViewIds.image))));
		if (image != null) {
			ImageButtonAccent imageButton = ((ImageButtonAccent) (ViewBindings
					.findChildViewById(rootView, (id = ViewIds.image_button))));
			if (imageButton != null) {

				TextViewPrimaryDark title = ((TextViewPrimaryDark) (ViewBindings
						.findChildViewById(rootView, (id = ViewIds.title))));
				if (title != null) {
					return new ImageButtonBinding((RelativeLayout) rootView, image, imageButton, title);
				}
			}
		}
		String resourceName = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: "
				.concat(resourceName));
	}
}
