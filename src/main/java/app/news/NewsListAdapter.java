/*
 * Shows NewsItem rows in a list, keeping each inflated row's view holder in the row's tag so
 * recycled rows skip the view lookups. Unread items get an accent-coloured mark and a bold title
 * and date. Read ones get no colour and normal weight. A click on a row hands the item id to the
 * listener supplied by the host, and markRead flips an item's read flag and redraws the list.
 */
package app.news;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import java.util.List;

/**
 * News items list adapter.
 *
 */
class NewsListAdapter extends ArrayAdapter<NewsItem> {

  /**
   * News items view holder.
   */
  private class NewsViewHolder {

    private final TextView titleView;

    private final TextView contentView;

    private final TextView dateView;

    private final View readMark;

    private final View clickTarget;

    NewsViewHolder(View rootView) {
      readMark = rootView.findViewById(R.id.read_mark);
      titleView = rootView.findViewById(R.id.title);
      dateView = rootView.findViewById(R.id.date);
      contentView = rootView.findViewById(R.id.content);
      clickTarget = rootView.findViewById(R.id.click_target);
    }

    /**
     * The clicked view is ignored, and only the item id goes to the adapter's listener.
     */
    private void onClick(final NewsItem item, final View clicked) {
      listener.onItemRead(item.id);
    }

    void bind(final NewsItem item) {
      // A colour of 0 is fully transparent, so read items show no mark.
      readMark.setBackgroundColor(
              (item.read ? 0 : SettingsManager.getInstance().getAccentColor()));
      titleView.setText(item.searchTitle);
      titleView.setTypeface(Typeface.defaultFromStyle(item.read ? Typeface.NORMAL : Typeface.BOLD));
      dateView.setText(DateFormatter.formatDateAndTime(item.startDate));
      dateView.setTypeface(Typeface.defaultFromStyle(item.read ? Typeface.NORMAL : Typeface.BOLD));
      contentView.setText(null);

      // A new listener is set on each bind so that a click always refers to the item currently
      // shown in a recycled row.
      clickTarget.setOnClickListener(v -> NewsViewHolder.this.onClick(item, v));
    }
  }

  private final OnItemReadListener listener;

  NewsListAdapter(Context context, OnItemReadListener onItemReadListener, List<NewsItem> items) {
    super(context, android.R.layout.simple_list_item_1, items);

    this.listener = onItemReadListener;
  }

  /**
   * This is a linear scan by id that changes only the first match. An unknown id leaves the list
   * untouched and triggers no redraw.
   */
  void markRead(long id) {
    for (int idx = 0; idx < getCount(); idx++) {
      if (getItem(idx).id == id) {
        getItem(idx).read = true;
        notifyDataSetChanged();
        return;
      }
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.item_news, parent, false);
      // The holder is created once per inflated row and reused whenever Android passes that same
      // view back as convertView.
      convertView.setTag(new NewsViewHolder(convertView));
    }

    NewsViewHolder holder = (NewsViewHolder) convertView.getTag();
    holder.bind(getItem(position));

    return convertView;
  }

  /**
   * News item click listener.
   */
  interface OnItemReadListener {

    /**
     * Action on news item click.
     *
     * @param itemId
     *            id of the news item
     */
    void onItemRead(long itemId);
  }
}
