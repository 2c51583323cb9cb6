/*
 * Reply of accounts/transfer/complete; responseCode 0 means done.
 */
package com.garratro.billet.commonlib.data;

public class ResponseTransferComplete {
    public int responseCode;
    public int errorCode;
    public String orderNumber;

    public ResponseTransferComplete() {
    }
}
