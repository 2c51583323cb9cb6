/*
 * Gives typed access to nine children of an already built layout whose root is a RelativeLayout.
 * Unlike the other bindings it has no inflate method and no getRoot, so a caller must build the
 * view tree first and pass its root to bind. bind checks each child by ID and builds the binding
 * only when all are present. Otherwise it throws, naming the first absent ID.
 */
package binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.MessageBar;
import com.saptco.android.afct.R;

public final class WebContentBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView bannerLoading;

  @NonNull
  public final CommonButtonLightAccent btnClose;

  @NonNull
  public final LinearLayout btnContainer;

  /**
   * Bound from common_msg_error and cast to MessageBar, so that ID must name a MessageBar in the
   * layout.
   */
  @NonNull
  public final MessageBar commonMsgError;

  /**
   * Bound from content_web_view and cast to WebView, so the layout must declare a WebView or a
   * subclass under that ID.
   */
  @NonNull
  public final WebView contentWebView;

  @NonNull
  public final TextView dateBright;

  @NonNull
  public final TextView dateDark;

  @NonNull
  public final TextView titleBright;

  @NonNull
  public final TextView titleDark;

  /**
   * Private, so instances exist only after bind has found all nine children.
   */
  private WebContentBinding(@NonNull RelativeLayout rootView, @NonNull TextView bannerLoading,
      @NonNull CommonButtonLightAccent btnClose, @NonNull LinearLayout btnContainer,
      @NonNull MessageBar commonMsgError, @NonNull WebView contentWebView,
      @NonNull TextView dateBright, @NonNull TextView dateDark, @NonNull TextView titleBright,
      @NonNull TextView titleDark) {
    this.rootView = rootView;
    this.bannerLoading = bannerLoading;
    this.btnClose = btnClose;
    this.btnContainer = btnContainer;
    this.commonMsgError = commonMsgError;
    this.contentWebView = contentWebView;
    this.dateBright = dateBright;
    this.dateDark = dateDark;
    this.titleBright = titleBright;
    this.titleDark = titleDark;
  }

  @NonNull
  public static WebContentBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; the first missing one is reported.
    int id;
    // Labeled block: a null lookup breaks to the throw with id still set to the ID that failed. If
    // banner_loading, btn_close and btn_container are found but common_msg_error is not, id equals
    // R.id.common_msg_error at the break.
    missingId: {
      id = R.id.banner_loading;
      // Cast before the null check, so a wrong-class child under this ID raises a
      // ClassCastException instead of the missing-view exception.
      TextView bannerLoading = ViewBindings.findChildViewById(rootView, id);
      if (bannerLoading == null) {
        break missingId;
      }

      id = R.id.btn_close;
      CommonButtonLightAccent btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_container;
      LinearLayout btnContainer = ViewBindings.findChildViewById(rootView, id);
      if (btnContainer == null) {
        break missingId;
      }

      id = R.id.common_msg_error;
      MessageBar commonMsgError = ViewBindings.findChildViewById(rootView, id);
      if (commonMsgError == null) {
        break missingId;
      }

      id = R.id.content_web_view;
      WebView contentWebView = ViewBindings.findChildViewById(rootView, id);
      if (contentWebView == null) {
        break missingId;
      }

      id = R.id.date_bright;
      TextView dateBright = ViewBindings.findChildViewById(rootView, id);
      if (dateBright == null) {
        break missingId;
      }

      id = R.id.date_dark;
      TextView dateDark = ViewBindings.findChildViewById(rootView, id);
      if (dateDark == null) {
        break missingId;
      }

      id = R.id.title_bright;
      TextView titleBright = ViewBindings.findChildViewById(rootView, id);
      if (titleBright == null) {
        break missingId;
      }

      id = R.id.title_dark;
      TextView titleDark = ViewBindings.findChildViewById(rootView, id);
      if (titleDark == null) {
        break missingId;
      }

      // rootView is cast to RelativeLayout only here, after all lookups succeeded.
      return new WebContentBinding((RelativeLayout) rootView, bannerLoading, btnClose, btnContainer,
          commonMsgError, contentWebView, dateBright, dateDark, titleBright, titleDark);
    }
    // The numeric id is turned into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
