/*
 * Reply of the M-Pesa check and QR payment calls.
 */
package com.garratro.billet.commonlib.data;

public class Response3DsCheck {
    public String ordernumber;
    public String status;

    public Response3DsCheck() {
    }
}
