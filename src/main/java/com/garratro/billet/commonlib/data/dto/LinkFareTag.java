/*
 * Links a purchased Fare to the NfcTag it was bought for, kept in ObjectBox as a pair of plain ids.
 * The links of a tag are removed together with the tag.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class LinkFareTag {

    private long id;

    private long fareId;

    private long tagId;

    public LinkFareTag() {
    }

    public LinkFareTag(long fareId, long tagId) {
        this.fareId = fareId;
        this.tagId = tagId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getFareId() {
        return fareId;
    }

    public long getTagId() {
        return tagId;
    }
}
