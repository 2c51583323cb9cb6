/*
 * Body of the acl call that puts a tag serial on the white list.
 */
package com.garratro.billet.commonlib.data;

public class RequestAddTagToAclWhite {
    public String sn;

    public RequestAddTagToAclWhite() {
    }

    public RequestAddTagToAclWhite(String sn) {
        this.sn = sn;
    }
}
