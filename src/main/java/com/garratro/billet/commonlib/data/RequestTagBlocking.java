/*
 * Body of the acl block and unblock calls: the tag serial and the user's code.
 */
package com.garratro.billet.commonlib.data;

public class RequestTagBlocking {
    public String sn;
    public String code;

    public RequestTagBlocking() {
    }

    public RequestTagBlocking(String sn, String code) {
        this.sn = sn;
        this.code = code;
    }
}
