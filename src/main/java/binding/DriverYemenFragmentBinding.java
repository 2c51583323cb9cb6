/*
 * Binds the driver yemen fragment layout: back and menu buttons, a balance label and value, and a
 * ViewPager2. The inflate methods inflate the layout without attaching, add the root to the parent
 * if asked, and pass it to bind. bind finds the five required views in a fixed order and throws
 * naming the first missing ID; otherwise it returns a binding whose fields are all set. getRoot
 * returns the RelativeLayout root.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.saptco.android.afct.R;

/**
 * A view binding that wraps R.layout.fragment_driver_yemen
 */
public final class DriverYemenFragmentBinding {
    private final RelativeLayout rootView;
    public final ImageButtonAccent backButton;
    public final ImageButtonAccent menuButton;
    public final TextViewPrimaryDark labelBalance;
    public final TextViewPrimaryDark textBalance;
    /**
     * Only located by this class. Nothing here sets an adapter or pages on it.
     */
    public final ViewPager2 viewPager;

    private DriverYemenFragmentBinding(RelativeLayout rootView,
            ImageButtonAccent backButton, ImageButtonAccent menuButton,
            TextViewPrimaryDark labelBalance, TextViewPrimaryDark textBalance,
            ViewPager2 viewPager) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.menuButton = menuButton;
        this.labelBalance = labelBalance;
        this.textBalance = textBalance;
        this.viewPager = viewPager;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static DriverYemenFragmentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DriverYemenFragmentBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching keeps the returned view as the layout root. The addView call
        // below attaches it when requested, and it throws NullPointerException if parent is null.
        View root = inflater.inflate(R.layout.fragment_driver_yemen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Reports the first missing view in lookup order. For example, a layout that has both buttons
     * but no label_balance fails on the third check, and the message names label_balance even if
     * text_balance is also absent.
     */
    public static DriverYemenFragmentBinding bind(View rootView) {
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

            id = R.id.label_balance;
            TextViewPrimaryDark labelBalance = ViewBindings.findChildViewById(rootView, id);
            if (labelBalance == null) {
                break missingId;
            }

            // text_balance is also bound by WithdrawYemenDialogBinding, but as a LabeledTextView.
            // Here the found view is assigned to a TextViewPrimaryDark, so the two layouts may use
            // different view classes under the same ID.
            id = R.id.text_balance;
            TextViewPrimaryDark textBalance = ViewBindings.findChildViewById(rootView, id);
            if (textBalance == null) {
                break missingId;
            }

            id = R.id.view_Pager;
            ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            // The constructor is reached only when all five lookups succeeded. The cast throws
            // ClassCastException if the root is not a RelativeLayout.
            return new DriverYemenFragmentBinding((RelativeLayout) rootView, backButton, menuButton,
                    labelBalance, textBalance, viewPager);
        }
        // id holds the ID whose lookup returned null. getResourceName throws
        // Resources.NotFoundException instead if that ID is unknown to the resources.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
