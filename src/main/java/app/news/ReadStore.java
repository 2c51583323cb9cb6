/*
 * Keeps the set of read news ids in memory and mirrors it to a private SharedPreferences file as
 * one comma-separated string. The constructor loads that string, and markRead rewrites the whole
 * string each time a new id is added.
 */
package app.news;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Local news read status store.
 *
 */
public class ReadStore {

  private final Set<String> readIds = new HashSet<>();

  private final SharedPreferences prefs;

  /**
   * @param context context used to open the preferences.
   */
  public ReadStore(Context context) {
    prefs = context.getSharedPreferences("com.saptco.android.afct.news_read_ids", //$NON-NLS-1$
            Context.MODE_PRIVATE);
    String parts = prefs.getString("s", ""); //$NON-NLS-1$
    // Empty and non-numeric pieces are skipped. Parsing and printing each id again turns values
    // such as "007" into "7", so they match the keys built from longs.
    for (String s : parts.split(",")) {
      if (!"".equals(s)) {
        try {
          readIds.add("" + Long.parseLong(s));
        } catch (NumberFormatException e) {
          // skip malformed ids
        }
      }
    }
  }

  /**
   * Store mark read value.
   *
   * @param id
   *            id of message was read
   */
  void markRead(long id) {
    if (readIds.contains("" + id)) {
      return;
    }
    readIds.add("" + id);
    prefs.edit().putString("s", String.join(",", readIds)).apply(); //$NON-NLS-1$
  }

  /**
   * Get mark read flag.
   *
   * @param id
   *            id of message was read
   * @return <code>true</code> if the message is marked read
   */
  public boolean isRead(long id) {
    return readIds.contains("" + id);
  }
}
