/*
 * Body of user/changeContactDetailsCode/send: the new e-mail and/or phone; one may be null.
 */
package com.garratro.billet.commonlib.data;

public class RequestEditCode {
    public String email;
    public String phone;

    public RequestEditCode() {
    }

    public RequestEditCode(String email, String phone) {
        this.email = email;
        this.phone = phone;
    }
}
