/*
 * Reply of the HyperPay confirmation.
 */
package com.garratro.billet.commonlib.data;

public class Response3DsHyperPayConfirm {
    public String ordernumber;
    public String status;

    public Response3DsHyperPayConfirm() {
    }
}
