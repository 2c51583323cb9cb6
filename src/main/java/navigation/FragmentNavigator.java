/*
 * An overlay shown over the fragment container while a screen is busy. HostActivity creates one
 * lazily, dismisses it on every screen change and pause, and hides it on back.
 */
package navigation;

import android.view.View;

import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.utils.AppUtils;

public class FragmentNavigator {
    private final CustomFragmentContainerRelative container;
    /** The overlay view currently added to the container, or null when none is shown. */
    private View overlay;

    public FragmentNavigator(CustomFragmentContainerRelative container) {
        this.container = container;
    }

    public boolean isShowing() {
        return overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    /** Fades the overlay out when animate is true; otherwise hides it at once. */
    public void hide(boolean animate) {
        if (overlay == null) {
            return;
        }
        if (animate) {
            AppUtils.fadeToVisibility(overlay, View.INVISIBLE);
        } else {
            overlay.setVisibility(View.INVISIBLE);
        }
    }

    /** Drops whatever overlay the previous screen left, when the main screen switches screens. */
    public void reset() {
        dismiss();
    }

    /** Removes the overlay from the container. */
    public void dismiss() {
        if (overlay != null && container != null) {
            container.removeView(overlay);
        }
        overlay = null;
    }
}
