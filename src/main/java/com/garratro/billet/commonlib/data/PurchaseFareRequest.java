/*
 * Body of api/v2/tickets: the fare to buy, the tag it is bought for and the paying account, each
 * sent as an object holding its id.
 */
package com.garratro.billet.commonlib.data;

import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;

public class PurchaseFareRequest {
    public Ref fare;
    public Ref idtag;
    public Ref account;

    public PurchaseFareRequest() {
    }

    public PurchaseFareRequest(Fare fare, NfcTag tag, Account account) {
        this.fare = new Ref(String.valueOf(fare.getId()));
        this.idtag = new Ref(String.valueOf(tag.getId()));
        this.account = account == null ? null : new Ref(String.valueOf(account.getId()));
    }

    public static class Ref {
        public String id;

        public Ref(String id) {
            this.id = id;
        }
    }
}
