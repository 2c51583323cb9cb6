/*
 * Body of accounts/transfer/complete: the transfer uid and the confirmation code.
 */
package com.garratro.billet.commonlib.data;

public class RequestTransferComplete {
    public String transferUid;
    public String code;

    public RequestTransferComplete() {
    }

    public RequestTransferComplete(String transferUid, String code) {
        this.transferUid = transferUid;
        this.code = code;
    }
}
