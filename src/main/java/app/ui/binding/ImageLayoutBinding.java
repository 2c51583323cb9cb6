/*
 * Maps a LinearLayout-rooted item view to five typed children: two images, an accent button, a
 * RelativeLayout container and a title. bind is the only way to build one. It resolves every child
 * or throws, so every public field of a returned instance is non-null.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;

public final class ImageLayoutBinding {
	private final LinearLayout rootView;

	public final ImageButtonAccent imageButton;

	public final ImageView image;

	public final TextViewPrimaryDark title;

	public final ImageView secondImage;

	public final RelativeLayout container;

	/**
	 * Parameters arrive in bind's lookup order, not field order. image and secondImage share a
	 * type, so swapping them here would still compile and would bind the wrong views.
	 */
	private ImageLayoutBinding(LinearLayout rootView, ImageView image,
			ImageButtonAccent imageButton, ImageView secondImage, RelativeLayout container,
			TextViewPrimaryDark title) {
		this.rootView = rootView;
		this.imageButton = imageButton;
		this.image = image;
		this.title = title;
		this.secondImage = secondImage;
		this.container = container;
	}

	/**
	 * Each lookup overwrites id before its null test. For example, if item_image, item_button and
	 * item_second_image are found but item_container is not, the nested checks fall through with
	 * id equal to ViewIds.item_container, and the message names that resource. The later
	 * item_title is never looked up.
	 */
	public static ImageLayoutBinding bind(View rootView) {
		int id;
		ImageView image = ((ImageView) (ViewBindings.findChildViewById(rootView,
				(id = ViewIds.item_image))));
		if (image != null) {

			ImageButtonAccent imageButton = ((ImageButtonAccent) (ViewBindings
					.findChildViewById(rootView, (id = ViewIds.item_button))));
			if (imageButton != null) {

				ImageView secondImage = ((ImageView) (ViewBindings.findChildViewById(
						rootView, (id = ViewIds.item_second_image))));
				if (secondImage != null) {

					RelativeLayout container = ((RelativeLayout) (ViewBindings
							.findChildViewById(rootView, (id = ViewIds.item_container))));
					if (container != null) {

						TextViewPrimaryDark title = ((TextViewPrimaryDark) (ViewBindings
								.findChildViewById(rootView,
										(id = ViewIds.item_title))));
						if (title != null) {
							return new ImageLayoutBinding((LinearLayout) rootView, image, imageButton, secondImage,
									container, title);
						}
					}
				}
			}
		}
		String resourceName = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: "
				.concat(resourceName));
	}
}
