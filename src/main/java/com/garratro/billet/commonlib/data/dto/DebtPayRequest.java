/*
 * Body of acl/reauth: the id of the open authorization (debt) to pay.
 */
package com.garratro.billet.commonlib.data.dto;

public class DebtPayRequest {
    public String debtId;

    public DebtPayRequest() {
    }

    public DebtPayRequest(String debtId) {
        this.debtId = debtId;
    }
}
