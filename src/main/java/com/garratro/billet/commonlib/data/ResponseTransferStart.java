/*
 * Reply of accounts/transfer: the order number that completes the transfer.
 */
package com.garratro.billet.commonlib.data;

public class ResponseTransferStart {
    public String orderNumber;

    public ResponseTransferStart() {
    }
}
