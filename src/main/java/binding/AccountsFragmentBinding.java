/*
 * Binds the accounts fragment layout: a floating action button, the accounts ListView, the
 * SwipeRefreshLayout around it, and a header that is itself wrapped in a nested
 * ImageLayoutBinding. The inflate methods inflate the layout and hand the root to bind. bind finds
 * each view, builds the nested header binding, and returns everything behind typed fields whose
 * root is the CustomFragmentContainerRelative.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import app.ui.binding.ImageLayoutBinding;

import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.FabAccent;
import com.saptco.android.afct.R;

/**
 * A view binding that wraps R.layout.fragment_accounts
 */
public final class AccountsFragmentBinding {
    private final CustomFragmentContainerRelative rootView;
    public final FabAccent fab;
    public final ListView accountsList;
    public final SwipeRefreshLayout swipeRefresh;
    /**
     * A nested binding rather than a View: the children of the header are reached through this
     * object's own fields.
     */
    public final ImageLayoutBinding header;

    private AccountsFragmentBinding(CustomFragmentContainerRelative rootView,
            FabAccent fab, ListView accountsList,
            SwipeRefreshLayout swipeRefresh, ImageLayoutBinding header) {
        this.rootView = rootView;
        this.fab = fab;
        this.accountsList = accountsList;
        this.swipeRefresh = swipeRefresh;
        this.header = header;
    }

    public CustomFragmentContainerRelative getRoot() {
        return rootView;
    }

    public static AccountsFragmentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static AccountsFragmentBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Attaching is left to addView below, so that bind receives the inflated root and not the
        // parent.
        View root = inflater.inflate(R.layout.fragment_accounts, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AccountsFragmentBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.f_accounts_fab;
            FabAccent fab = ViewBindings.findChildViewById(rootView, id);
            if (fab == null) {
                break missingId;
            }

            id = R.id.f_accounts_list;
            ListView accountsList = ViewBindings.findChildViewById(rootView, id);
            if (accountsList == null) {
                break missingId;
            }

            id = R.id.f_accounts_list_swipe;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }

            // The header is first found as a plain View, so a missing header_inner is reported
            // through the same error path as the other views.
            id = R.id.header_inner;
            View header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }
            // Any check of the header's own children belongs to ImageLayoutBinding.bind. An
            // exception thrown there is not caught here, so it leaves this method as it is and
            // bypasses the message below.
            ImageLayoutBinding headerBinding = ImageLayoutBinding.bind(header);

            // The cast fails with ClassCastException unless the root is a
            // CustomFragmentContainerRelative.
            return new AccountsFragmentBinding((CustomFragmentContainerRelative) rootView, fab,
                    accountsList, swipeRefresh, headerBinding);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
