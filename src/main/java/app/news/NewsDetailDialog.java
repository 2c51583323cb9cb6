/*
 * Displays one news item in a dialog. The item id travels in the fragment arguments, and the view
 * first looks for a stored copy, requesting the item over the network only when none is found.
 * Either path ends in showItem, which fills the title and date and loads the body as HTML into a
 * WebView. For an unread item, showItem also shows accent-coloured badges that fade out after 750
 * ms while the host is asked to mark the item read. The host, found as the attached context or the
 * parent fragment, supplies read status and marking through ItemActions.
 */
package app.news;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import binding.WebContentBinding;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dto.NewsItemRaw;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import prefs.Prefs;

/**
 * DetailDialog displays selected news item.
 */
public class NewsDetailDialog extends DialogFragment {

  /**
   * ItemActions contains the news item actions provided by the host.
   */
  interface ItemActions {

    /**
     * Called on resume when the shown item is the pending one.
     *
     * @param id
     *            unique id of the item
     */
    void openItem(long id);

    /***
     * Check if item is already read.
     *
     * @param id
     *            unique id of the item
     * @return <code>true</code> if item is already read otherwise <code>false</code>
     */
    boolean isItemRead(long id);

    /**
     * Mark news item as read.
     *
     * @param id
     *            unique id of the item
     */
    void markItemRead(long id);
  }

  /**
   * This is the argument key under which newInstance stores the item id and onCreate reads it
   * back.
   */
  private static final String ARG_ITEM = "argItem";

  private WebView webView;

  private long itemId;

  private TextView headerView;

  private TextView titleText;

  private TextView dateText;

  private TextView titleBadge;

  private TextView dateBadge;

  private MessageBar messageBar;

  private ItemActions itemActions;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The activity is checked before the parent fragment, so an activity implementing ItemActions
    // wins even when the dialog is shown from a fragment that also implements it.
    if (context instanceof ItemActions) {
      itemActions = (ItemActions) context;
    } else if (getParentFragment() instanceof ItemActions) {
      itemActions = (ItemActions) getParentFragment();
    } else {
      throw new RuntimeException(getClass().getSimpleName() //$NON-NLS-1$
              + " can be attached only to " + ItemActions.class.getSimpleName() //$NON-NLS-1$
              + " implementation."); //$NON-NLS-1$
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      itemId = getArguments().getLong(ARG_ITEM);
    }
    // STYLE_NO_TITLE removes the dialog's own title bar, leaving the title and date views of the
    // layout as the only heading.
    setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(
          LayoutInflater inflater,
          ViewGroup container,
          Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.dialog_display_news, null);
    final WebContentBinding binding = WebContentBinding.bind(view);

    messageBar = binding.commonMsgError;
    headerView = binding.bannerLoading;
    titleBadge = binding.titleBright;
    dateBadge = binding.dateBright;
    webView = binding.contentWebView;
    titleText = binding.titleDark;
    titleText.setBackgroundColor(SettingsManager.getInstance().getPrimaryDarkColor());
    dateText = binding.dateDark;
    dateText.setBackgroundColor(SettingsManager.getInstance().getPrimaryDarkColor());

    binding.btnClose.setOnClickListener(this::onCloseClicked);

    NewsItemRaw stored = App.getBoxStore()
            .boxFor(NewsItemRaw.class)
            .get(itemId);
    // A null result from the local lookup leads to reloadItem's network request, while any stored
    // item is rendered without a request. Both paths are posted to the main thread rather than run
    // inline.
    if (stored == null) {
      ViewUtils.runOnMainThread(this::reloadItem);
    } else {
      ViewUtils.runOnMainThread(() -> NewsDetailDialog.this.renderCached(stored));
    }

    return view;
  }

  private void renderCached(NewsItemRaw stored) {
    showItem(stored);
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  /**
   * Passing the id through arguments lets it survive fragment recreation, because onCreate reads
   * it back from them.
   */
  private static NewsDetailDialog newInstance(long itemId) {
    Bundle args = new Bundle();
    args.putLong(ARG_ITEM, itemId);

    NewsDetailDialog fragment = new NewsDetailDialog();
    fragment.setArguments(args);

    return fragment;
  }

  private void onCloseClicked(View clickedView) {
    dismiss();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The "s14" preference holds a pending id as text, and the host's openItem runs only when that
    // text equals this dialog's id. The key is cleared on every resume whether or not it matched,
    // so a pending id is acted on at most once.
    if (("" + itemId).equals(Prefs.getString("s14"))) {
      itemActions.openItem(itemId);
    }
    Prefs.putString("s14", "");
  }

  private void showItem(NewsItemRaw stored) {
    // Read status comes from the host at render time, not from the stored record.
    NewsItem item = new NewsItem(stored, itemActions.isItemRead(stored.id));
    titleText.setText(item.title);
    dateText.setText(DateFormatter.formatDateAndTime(item.publishDate));
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAllowContentAccess(true);
    webView.getSettings().setSafeBrowsingEnabled(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // limit image width to the screen
        String focusFirstTextField = "let images = document.getElementsByTagName('img');\n" +
                        "for (i = 0; i < images.length; i++) " +
                        "    images[i].style.maxWidth = '95vw';";
        view.evaluateJavascript(focusFirstTextField, null);
        // The loading banner fades to INVISIBLE 300 ms after the page finishes, not immediately.
        ViewUtils.postDelayedOnMain(() -> hideHeader(), 300L);
      }

      private void hideHeader() {
        ViewUtils.fadeToVisibility(headerView, View.INVISIBLE);
      }

      // Every navigation from the loaded page goes to an outside ACTION_VIEW activity in the
      // BROWSABLE category. Clearing the component and selector leaves the intent to resolve
      // through its action, category and URL alone, and returning true keeps the WebView from
      // loading the page itself.
      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Intent driveCall =
                new Intent(Intent.ACTION_VIEW, request.getUrl());
        driveCall.addCategory(Intent.CATEGORY_BROWSABLE);
        driveCall.setComponent(null);
        driveCall.setSelector(null);
        try {
          webView.getContext().startActivity(driveCall);
        } catch (ActivityNotFoundException ignored) {
        }
        return true;
      }
    });
    // The body is passed Base64 encoded to match the "base64" encoding argument of loadData, with
    // the HTML declared as UTF-8.
    String encodedHtml = Base64.encodeToString(item.body.getBytes(),
            Base64.NO_PADDING);
    webView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");

    if (!item.read) {
      titleBadge.setText(item.title);
      titleBadge.setBackgroundColor(SettingsManager.getInstance().getAccentColor());
      dateBadge.setText(DateFormatter.formatDateAndTime(item.publishDate));
      dateBadge.setBackgroundColor(SettingsManager.getInstance().getAccentColor());
      // A single 750 ms countdown with the same tick interval works as a one-shot delay, so onTick
      // does nothing.
      new CountDownTimer(750, 750) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
          // These checks skip the fade and the read marking when the dialog no longer has a
          // context by the time the timer fires.
          if (itemActions != null && getContext() != null
                  && dateBadge != null && titleBadge != null) {
            ViewUtils.fadeToVisibility(titleBadge, View.INVISIBLE);
            ViewUtils.fadeToVisibility(dateBadge, View.INVISIBLE);
            itemActions.markItemRead(itemId);
          }
        }
      }.start();
    } else {
      titleBadge.setVisibility(View.INVISIBLE);
      dateBadge.setVisibility(View.INVISIBLE);
    }
  }

  private void renderLoaded(NewsItemRaw loaded) {
    showItem(loaded);
  }

  private void onLoadResult(NewsItemRaw loaded, AuthException error) {
    // Results that arrive after the dialog lost its context, or while no message bar is bound, are
    // dropped.
    if (getContext() == null || messageBar == null) {
      return;
    }

    // An error takes precedence over the payload. A missing payload with no error shows the
    // neutral server error string.
    if (error != null) {
      messageBar.setText(error.toUserMessage(getContext()));
    } else if (loaded == null) {
      messageBar.setText(R.string.err_server_neutral);
    } else {
      ViewUtils.runOnMainThread(() -> NewsDetailDialog.this.renderLoaded(loaded));
    }
  }

  /**
   * Show news item dialog static method.
   *
   * @param supportFragmentManager
   *            - fragment manager for which dialog have to be shown
   * @param itemId
   *            - unique news item id
   */
  public static void show2(
          FragmentManager supportFragmentManager,
          long itemId
                          ) {
    NewsDetailDialog fragment = NewsDetailDialog.newInstance(itemId);
    fragment.show(supportFragmentManager, NewsDetailDialog.class.getCanonicalName());
  }

  private void reloadItem() {
    loadItem(itemId);
  }

  private void loadItem(long itemId) {
    RetrofitClient.ApiCallback<NewsItemRaw> callback = this::onLoadResult;

    RetrofitClient
            .getInstance()
            .getNewsItem(itemId, callback);
  }
}
