/*
 * Body of api/v2/idtags for a new virtual card: its icon name, the fare it is issued with, the
 * account it pays from and the account the commission is taken from (each as an object holding
 * its id).
 */
package com.garratro.billet.commonlib.data;

import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;

public class RequestAddVirtualCard {
    public String type = NfcTag.TAG_TYPE_VIRTUAL_CARD;
    public String name;
    public PurchaseFareRequest.Ref fare;
    public PurchaseFareRequest.Ref account;
    public PurchaseFareRequest.Ref commissionAccount;

    public RequestAddVirtualCard() {
    }

    public RequestAddVirtualCard(String iconName, Fare fare, Account account, Account commission) {
        this.name = iconName;
        this.fare = fare == null ? null : new PurchaseFareRequest.Ref(String.valueOf(fare.getId()));
        this.account = account == null ? null : new PurchaseFareRequest.Ref(String.valueOf(account.getId()));
        this.commissionAccount = commission == null ? null : new PurchaseFareRequest.Ref(String.valueOf(commission.getId()));
    }
}
