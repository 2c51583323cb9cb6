/*
 * Collects the list, the pull-to-refresh container, the empty-state text and the nested header of
 * the news list screen into one typed object. Only bind is offered, so the view tree must already
 * exist. bind looks up each view in order, stops at the first missing one and throws with its
 * resource name.
 */
package binding;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.binding.ImageLayoutBinding;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.saptco.android.afct.R;
import androidx.viewbinding.ViewBindings;

public final class NewsListBinding {
  @NonNull
  private final CustomFragmentContainerRelative rootView;

  @NonNull
  public final ListView listView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final ImageLayoutBinding headerInner;

  @NonNull
  public final TextView emptyMessage;

  private NewsListBinding(@NonNull CustomFragmentContainerRelative rootView,
      @NonNull ListView listView, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull ImageLayoutBinding headerInner, @NonNull TextView emptyMessage) {
    this.rootView = rootView;
    this.listView = listView;
    this.swipeRefresh = swipeRefresh;
    this.headerInner = headerInner;
    this.emptyMessage = emptyMessage;
  }

  @NonNull
  public static NewsListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.f_news_list;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.f_news_list_swipe;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.header_inner;
      View headerInner = ViewBindings.findChildViewById(rootView, id);
      if (headerInner == null) {
        break missingId;
      }
      // The header is stored as its own binding built from the found view, not as the raw view.
      ImageLayoutBinding binding_headerInner = ImageLayoutBinding.bind(headerInner);

      id = R.id.msg_no_news;
      TextView emptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (emptyMessage == null) {
        break missingId;
      }

      return new NewsListBinding((CustomFragmentContainerRelative) rootView, listView, swipeRefresh,
          binding_headerInner, emptyMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
