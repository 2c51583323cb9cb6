/*
 * A news item as the server sends it and as it is kept in ObjectBox. The dates stay as the ISO
 * text of the response; NewsItem parses them and picks the localized title and body for display.
 */
package com.garratro.billet.commonlib.data.dto;

import android.text.TextUtils;

import io.objectbox.annotation.Entity;

@Entity
public class NewsItemRaw {

    /**
     * Server id, also used as the store key, so a fresh load replaces the stored item.
     */
    public long id;

    public String title;

    public String publishDate;

    public String startDate;

    public String endDate;

    public String description;

    public String status;

    public NewsItemRaw() {
    }

    /**
     * An item is kept only when it has a server id and a title to show.
     */
    public boolean isValid() {
        return id > 0 && !TextUtils.isEmpty(title);
    }
}
