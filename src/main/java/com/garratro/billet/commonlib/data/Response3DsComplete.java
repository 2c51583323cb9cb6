/*
 * Reply of v3 payments/complete.
 */
package com.garratro.billet.commonlib.data;

public class Response3DsComplete {
    public String id;
    public String status;

    public Response3DsComplete() {
    }
}
