/*
 * Body of the tag top-up check: tag id, step and amount.
 */
package com.garratro.billet.commonlib.data;

public class RequestTopupYemenTag {
    public long tagId;
    public String step;
    public long amount;

    public RequestTopupYemenTag() {
    }

    public RequestTopupYemenTag(long tagId, String step, long amount) {
        this.tagId = tagId;
        this.step = step;
        this.amount = amount;
    }
}
