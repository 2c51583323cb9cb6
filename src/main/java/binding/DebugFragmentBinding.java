/*
 * Binds the debug fragment layout: back and menu buttons, a message bar, a header text, and the
 * TextView with ID f_debug_config. Callers use an inflate method, which inflates the layout and
 * passes its root to bind, or call bind on an existing root. bind finds the five required views in
 * order, throws naming the first missing one, and otherwise returns a binding with every field
 * set. getRoot returns the RelativeLayout root.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.saptco.android.afct.R;

/**
 * A view binding that wraps R.layout.fragment_debug
 */
public final class DebugFragmentBinding {
    private final RelativeLayout rootView;
    public final ImageButtonAccent backButton;
    public final ImageButtonAccent menuButton;
    public final MessageBar messageBar;
    public final TextView debugConfig;
    public final TextViewPrimaryDark headerText;

    private DebugFragmentBinding(RelativeLayout rootView,
            ImageButtonAccent backButton, ImageButtonAccent menuButton,
            MessageBar messageBar, TextView debugConfig,
            TextViewPrimaryDark headerText) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.menuButton = menuButton;
        this.messageBar = messageBar;
        this.debugConfig = debugConfig;
        this.headerText = headerText;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static DebugFragmentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DebugFragmentBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so that the value returned is the layout root that bind expects.
        // With attachToParent true, parent must be non-null for addView.
        View root = inflater.inflate(R.layout.fragment_debug, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup stores its ID in id first, so the error path after the labeled block always
     * knows which ID failed. With all five views present, the constructor runs and nothing is
     * thrown.
     */
    public static DebugFragmentBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.btn_back;
            ImageButtonAccent backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.btn_menu;
            ImageButtonAccent menuButton = ViewBindings.findChildViewById(rootView, id);
            if (menuButton == null) {
                break missingId;
            }

            // The same common_msg_error ID is also bound by other classes here. Lookups are scoped
            // to rootView, so each binding finds the bar only in its own tree.
            id = R.id.common_msg_error;
            MessageBar messageBar = ViewBindings.findChildViewById(rootView, id);
            if (messageBar == null) {
                break missingId;
            }

            id = R.id.f_debug_config;
            TextView debugConfig = ViewBindings.findChildViewById(rootView, id);
            if (debugConfig == null) {
                break missingId;
            }

            id = R.id.header_text;
            TextViewPrimaryDark headerText = ViewBindings.findChildViewById(rootView, id);
            if (headerText == null) {
                break missingId;
            }

            // The root must be a RelativeLayout, or this cast throws ClassCastException after all
            // the lookups have passed.
            return new DebugFragmentBinding((RelativeLayout) rootView, backButton, menuButton,
                    messageBar, debugConfig, headerText);
        }
        // Turns the failed numeric ID into its resource name. The thrown NullPointerException then
        // names the view the layout is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
