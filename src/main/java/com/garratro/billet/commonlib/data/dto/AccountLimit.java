/*
 * A low-balance limit the user sets on an account, kept in ObjectBox. The sync adapter compares
 * the account balance with limit and uses notified as a latch, so each drop below the limit
 * alerts once until the balance climbs back.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class AccountLimit {

    /**
     * Store key; 0 marks a limit that has not been put yet.
     */
    public long id;

    /**
     * Id of the Account this limit watches.
     */
    public long accountId;

    /**
     * Balance below which the user is notified.
     */
    public double limit;

    /**
     * True once the drop below limit has been reported.
     */
    public boolean notified;

    public AccountLimit() {
    }

    public AccountLimit(long id, long accountId, double limit, boolean notified) {
        this.id = id;
        this.accountId = accountId;
        this.limit = limit;
        this.notified = notified;
    }
}
