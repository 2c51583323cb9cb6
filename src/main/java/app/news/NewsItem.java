/*
 * Turns a NewsItemRaw record into display values: three dates parsed from ISO text, a localized
 * title and body, and searchTitle and searchBody derived from those two. Parsing failures never
 * propagate. A bad publish or start date becomes the current time, and a bad end date falls 100
 * seconds in the future. A title or body with an empty localized pick falls back to the raw text,
 * and one that throws becomes an empty string. Equality and hashing use only the id.
 */
package app.news;

import android.text.Html;
import android.text.TextUtils;

import com.garratro.billet.commonlib.data.dto.NewsItemRaw;
import com.garratro.billet.commonlib.utils.DateFormatter;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Data model representing an item from news list.
 *
 */
public class NewsItem {

  final long id;

  final Date publishDate;

  final Date startDate;

  final Date endDate;

  final String title;

  final String searchTitle;

  boolean read;

  final String body;

  final String searchBody;

  NewsItem(NewsItemRaw incoming, boolean read) {
    this.id = incoming.id;
    this.read = read;
    Date localizedPublish;
    try {
      localizedPublish =
              DateFormatter.parseIsoDateTime(incoming.publishDate);
    } catch (Exception e) {
      localizedPublish = new Date();
    }
    this.publishDate = localizedPublish;

    Date localizedStart;
    try {
      localizedStart =
              DateFormatter.parseIsoDateTime(incoming.startDate);
    } catch (Exception e) {
      localizedStart = new Date();
    }
    this.startDate = localizedStart;

    Date localizedEnd;
    try {
      localizedEnd =
              DateFormatter.parseIsoDateTime(incoming.endDate);
    } catch (Exception e) {
      // The offset of 100000 ms puts the end date 100 seconds past construction time.
      localizedEnd = new Date(new Date().getTime() + 100000);
    }
    this.endDate = localizedEnd;
    String localizedTitle = null;
    Gson mapper = new Gson();
    Type eventType = new TypeToken<Map<String, String>>() {
    }.getType();
    try {
      // The raw title is mapped to a Map type and pickLocalized chooses from it. An empty pick
      // keeps the raw title, while an exception leaves localizedTitle null, which becomes an empty
      // title.
      localizedTitle = DateFormatter.pickLocalized((Map) mapper.fromJson(incoming.title, eventType));
      if (TextUtils.isEmpty(localizedTitle)) {
        localizedTitle = incoming.title;
      }
    } catch (Exception e) {
    }
    this.title = localizedTitle == null ? "" : localizedTitle;
    this.searchTitle = Html.fromHtml(this.title, Html.FROM_HTML_MODE_LEGACY).toString().trim();

    String localizedDescription = null;
    try {
      localizedDescription =
              DateFormatter.pickLocalized((Map) mapper.fromJson(
                      incoming.description,
                      eventType
                                                  )
                                         );
      if (TextUtils.isEmpty(localizedDescription)) {
        localizedDescription = incoming.description;
      }
    } catch (Exception e) {
    }
    this.body = localizedDescription == null ? "" : localizedDescription;
    this.searchBody = Html.fromHtml(this.body, Html.FROM_HTML_MODE_LEGACY).toString().trim();
  }

  @Override
  public boolean equals(Object o) {
    // Two items are equal when their ids match, whatever their read flags or text.
    if (o instanceof NewsItem) {
      return id == ((NewsItem) o).id;
    }
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return Long.hashCode(id);
  }
}
