/*
 * Wraps the views of the dialog_webview_enr_2 layout behind typed, final fields. Callers either
 * inflate the layout through one of the inflate methods, which always finish in bind, or call bind
 * on a root they already hold. bind checks the nine required children in order and throws on the
 * first one that is absent. getRoot hands back the RelativeLayout root so the caller can place it
 * in its own hierarchy.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.LinearLayoutDialogFooter;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;
import com.saptco.android.afct.R;

/**
 * A view binding that wraps R.layout.dialog_webview_enr_2
 */
public final class WebViewDialogBinding {
    private final RelativeLayout rootView;
    public final MessageBar messageBar;
    public final LinearLayout banner;
    public final TextView bannerText;
    public final LinearLayoutDialogFooter buttonContainer;
    public final CommonButtonLightAccent negativeButton;
    public final FrameLayout content;
    public final TextViewDialogHeader title;
    public final WebView webView;
    public final View spacer;

    private WebViewDialogBinding(RelativeLayout rootView,
            MessageBar messageBar, LinearLayout banner,
            TextView bannerText, LinearLayoutDialogFooter buttonContainer,
            CommonButtonLightAccent negativeButton, FrameLayout content,
            TextViewDialogHeader title, WebView webView, View spacer) {
        this.rootView = rootView;
        this.messageBar = messageBar;
        this.banner = banner;
        this.bannerText = bannerText;
        this.buttonContainer = buttonContainer;
        this.negativeButton = negativeButton;
        this.content = content;
        this.title = title;
        this.webView = webView;
        this.spacer = spacer;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent, so the root's layout_ attributes are not turned into LayoutParams
     * until the caller adds the root to some container.
     */
    public static WebViewDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static WebViewDialogBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Always inflates with attaching set to false. Inflating with true would return the parent
        // instead of the layout root, and bind would then search and cast the wrong view. The
        // parent still supplies LayoutParams for the root, and the addView call below does the
        // attaching.
        View root = inflater.inflate(R.layout.dialog_webview_enr_2, parent, false);
        // When attachToParent is true, parent must not be null, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Sets id before each lookup, and a null result breaks out to the error path. The constructor
     * runs only after all nine views are found. spacer is typed as a plain View, so a view of any
     * class with that ID passes its check.
     */
    public static WebViewDialogBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.common_msg_error;
            MessageBar messageBar = ViewBindings.findChildViewById(rootView, id);
            if (messageBar == null) {
                break missingId;
            }

            id = R.id.d_webview_banner;
            LinearLayout banner = ViewBindings.findChildViewById(rootView, id);
            if (banner == null) {
                break missingId;
            }

            id = R.id.d_webview_banner_text;
            TextView bannerText = ViewBindings.findChildViewById(rootView, id);
            if (bannerText == null) {
                break missingId;
            }

            id = R.id.d_webview_btn_container;
            LinearLayoutDialogFooter buttonContainer = ViewBindings.findChildViewById(rootView, id);
            if (buttonContainer == null) {
                break missingId;
            }

            id = R.id.d_webview_btn_negative;
            CommonButtonLightAccent negativeButton = ViewBindings.findChildViewById(rootView, id);
            if (negativeButton == null) {
                break missingId;
            }

            id = R.id.d_webview_content;
            FrameLayout content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.d_webview_title;
            TextViewDialogHeader title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.d_webview_webview;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // Checked last, so if several views are missing, this one is reported only when all
            // the earlier IDs were found.
            id = R.id.spacer;
            View spacer = ViewBindings.findChildViewById(rootView, id);
            if (spacer == null) {
                break missingId;
            }

            // The cast requires the layout root to be a RelativeLayout; binding any other view
            // type throws ClassCastException here, even though every lookup has already passed.
            return new WebViewDialogBinding((RelativeLayout) rootView, messageBar, banner,
                    bannerText, buttonContainer, negativeButton, content, title, webView, spacer);
        }
        // Reached only through a break, when id holds the first ID whose lookup returned null. The
        // NullPointerException carries that ID's resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
