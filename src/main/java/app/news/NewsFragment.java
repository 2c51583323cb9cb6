/*
 * Shows the news list, built from items in a local box store and refreshed from the server for the
 * current city. The view builds its rows from stored items, taking read flags from ReadStore, and
 * then starts a refresh 300 ms later. A completed fetch writes the valid items to the store and
 * rebuilds the adapter from the store. The fragment also serves as the list's click listener,
 * opening a detail dialog at most once every 1.5 seconds. As that dialog's ItemActions, it records
 * read marks in both ReadStore and the adapter.
 */
package app.news;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.trip.TicketScreenView;
import binding.NewsListBinding;

import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dto.NewsItemRaw;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import app.tracking.ScreenTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import prefs.Prefs;

/**
 * Fragment displaying news list.
 *
 */
public class NewsFragment extends Fragment
        implements NewsListAdapter.OnItemReadListener, NewsDetailDialog.ItemActions {

  private NewsListAdapter adapter;

  /**
   * This is created in onCreateView, so the ItemActions methods rely on the view having been
   * created first.
   */
  private ReadStore readStore;

  private SwipeRefreshLayout refreshLayout;

  private TicketScreenView screen;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The host activity takes priority over the parent fragment, and a host of neither kind makes
    // attachment fail at once.
    if (context instanceof TicketScreenView) {
      screen = (TicketScreenView) context;
    } else if (getParentFragment() instanceof TicketScreenView) {
      screen = (TicketScreenView) getParentFragment();
    } else {
      throw new RuntimeException(getClass().getSimpleName() //$NON-NLS-1$
              + " can be attached only to " + TicketScreenView.class.getSimpleName() //$NON-NLS-1$
              + " implementation."); //$NON-NLS-1$
    }
    ScreenTracker.attach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewUtils.debugPrint("ON CREATE VIEW START"); //$NON-NLS-1$
    View view = inflater.inflate(R.layout.fragment_news,
                                 container,
                                 false
                                );
    NewsListBinding binding = NewsListBinding.bind(view);
    screen.setItemVisible(ItemType.NEWS_LIST, false);
    Prefs.putBoolean("tmpNewsRedDot", false);

    new HeaderBar(
            view.findViewById(R.id.header_inner),
            getString(R.string.action_drawer_news),
            () -> screen.onHomeRequested());

    readStore = new ReadStore(view.getContext());

    final ListView listView = binding.listView;
    listView.setEmptyView(binding.emptyMessage);
    listView.setDividerHeight(ViewUtils.dpToPx(view.getContext(), 1));
    // The list starts from whatever is already stored, so cached news shows before the network
    // refresh finishes.
    adapter = new NewsListAdapter(view.getContext(), this, buildItems(readStore));
    listView.setAdapter(adapter);

    refreshLayout = binding.swipeRefresh;
    refreshLayout.setOnRefreshListener(() ->
    {
      NewsFragment.this.fetchNews();
    });

    // refresh runs 300 ms after the view is created and returns early if the fragment has lost its
    // context by then.
    ViewUtils.postDelayedOnMain(() -> NewsFragment.this.refresh(), 300L);

    // The city id comes from settings when present and from the "s11" preference otherwise. The
    // chosen text is saved as "mapLastCityId" before a null is turned into an empty string.
    String cityId = TextUtils.isEmpty(SettingsManager.getInstance().getCityServerId())
            ? Prefs.getString("s11")
            : SettingsManager.getInstance().getCityServerId();
    Prefs.putString("mapLastCityId", cityId);
    cityId = cityId == null ? "" : cityId;

    // Any text that does not parse as a long, including an empty string, leaves cityId null, and
    // that null is then passed to the news request.
    try {
      this.cityId = Long.parseLong(cityId);
    } catch (Exception e) {
      this.cityId = null;
    }
    return view;
  }

  private Long cityId;

  /**
   * Holds the time in milliseconds of the last opened dialog, which onItemRead uses to ignore
   * repeated opens.
   */
  private long lastOpenTime = 0;

  @Override
  public void onDetach() {
    super.onDetach();

    screen = null;
  }

  @Override
  public boolean isItemRead(long id) {
    return readStore.isRead(id);
  }

  @Override
  public void markItemRead(long id) {
    readStore.markRead(id);
    adapter.markRead(id);
  }

  @Override
  public void openItem(final long itemId) {

  }

  private void fetchNews() {
    RetrofitClient.ApiCallback<Paged<NewsItemRaw>> callback = this::onFetched;

    // open the pending item, if any, and clear it
    if (!TextUtils.isEmpty(Prefs.getString("s14"))) {
      // The finally block clears the key even when parsing throws, so the same value is never
      // tried twice.
      try {
        final long incoming = Long.parseLong(Prefs.getString("s14"));
        // The open is posted to the main thread, and onItemRead's zero check and 1.5 s window
        // still apply to it.
        ViewUtils.runOnMainThread(() -> openItemLater(incoming));
      } catch (NumberFormatException e) {
        // Text that is not a number opens nothing.
      } finally {
        Prefs.putString("s14", "");
      }
    }

    RetrofitClient
            .getInstance()
            .getNewsPaged(cityId, callback);
  }

  private void openItemLater(long incoming) {
    onItemRead(incoming);
  }

  private void onFetched(Paged<NewsItemRaw> loadedList, AuthException error) {
    // Results that arrive after the fragment lost its context are ignored, and the refresh spinner
    // is left as it is.
    if (getContext() == null) {
      return;
    }
    refreshLayout.setRefreshing(false);

    if (error != null) {
      screen.showError(error.toUserMessage(getContext()));
    } else if (loadedList == null || loadedList.content == null) {
      screen.showMessage(R.string.err_server_neutral);
    } else {
      storeItems(loadedList.content);
    }
  }

  private void storeItems(List<NewsItemRaw> content) {
    App.getBoxStore()
            .boxFor(NewsItemRaw.class)
            .removeAll();
    // Items failing isValid are not written. The adapter is then rebuilt from the store rather
    // than from the response, so its order and read flags follow buildItems.
    List<NewsItemRaw> filtered = new ArrayList<>();
    for (NewsItemRaw r : content) {
      if (r.isValid()) {
        filtered.add(r);
      }
    }
    App.getBoxStore()
            .boxFor(NewsItemRaw.class)
            .put(filtered);

    adapter.clear();
    adapter.addAll(buildItems(readStore));
    adapter.notifyDataSetChanged();
  }

  private List<NewsItem> buildItems(ReadStore readStore) {
    List<NewsItemRaw> all = App.getBoxStore()
            .boxFor(NewsItemRaw.class)
            .getAll();
    List<NewsItem> mapped = new ArrayList<>();
    for (NewsItemRaw raw : all) {
      mapped.add(new NewsItem(raw, readStore.isRead(raw.id)));
    }

    Collections.sort(mapped, NewsFragment::compareByDate);
    return mapped;
  }

  /**
   * Newer items come first. For left=1000 and right=2000, Long.compare(2000, 1000) is positive, so
   * 2000 sorts ahead.
   */
  private static int compareByDate(NewsItem left, NewsItem right) {
    return Long.compare(right.publishDate.getTime(), left.publishDate.getTime());
  }

  private void refresh() {
    if (getContext() == null) {
      return;
    }
    refreshLayout.setRefreshing(true);
    fetchNews();
  }

  /**
   * Open news item dialog.
   *
   * @param itemId
   *            unique news item id.
   */
  @Override
  public void onItemRead(long itemId) {
    // Id 0 never opens a dialog, and a call made within 1500 ms of the last open is dropped. For
    // example, an open at t=10000 blocks every call until t=11500.
    if (itemId == 0) {
      return;
    }
    if (lastOpenTime + 1500 > new Date().getTime()) {
      return;
    }
    lastOpenTime = new Date().getTime();
    NewsDetailDialog.show2(getChildFragmentManager(), itemId);
  }

  /**
   * Get new instance of Fragment.
   */
  public static NewsFragment newInstance() {
    NewsFragment fr = new NewsFragment();
    fr.setArguments(new Bundle());
    return fr;
  }
}
