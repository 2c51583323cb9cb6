/*
 * Exposes the exit screen's button (R.layout.fragment_exit).
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.garratro.billet.commonlib.R;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;

public final class ExitBinding {
    private final CustomFragmentContainerRelative rootView;

    public final Button exitButton;

    /**
     * Takes the already-found button, so bind looks it up only once.
     */
    private ExitBinding(CustomFragmentContainerRelative rootView, Button exitButton) {
        this.rootView = rootView;
        this.exitButton = exitButton;
    }

    public CustomFragmentContainerRelative getRoot() {
        return rootView;
    }

    public static ExitBinding inflate(LayoutInflater inflater) {
        // No parent is given and nothing is attached, so the caller adds getRoot() to a container.
        return bind(inflater.inflate(R.layout.fragment_exit, null, false));
    }

    public static ExitBinding bind(View rootView) {
        // The button is checked before the root is cast, so a missing button reports
        // NullPointerException with its id even when the root type is also wrong; after that, a
        // root other than CustomFragmentContainerRelative throws ClassCastException.
        Button exitButton = rootView.findViewById(R.id.exit_button);
        if (exitButton == null) {
            throw new NullPointerException("Missing required view with ID: exit_button");
        }
        return new ExitBinding((CustomFragmentContainerRelative) rootView, exitButton);
    }
}
