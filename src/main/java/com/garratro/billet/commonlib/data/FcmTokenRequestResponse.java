/*
 * Body and reply of user/token: the FCM token, the auth value and the user id.
 */
package com.garratro.billet.commonlib.data;

public class FcmTokenRequestResponse {
    public String fcm;
    public String auth;
    public Long userId;

    public FcmTokenRequestResponse() {
    }

    public FcmTokenRequestResponse(String fcm, String auth, Long userId) {
        this.fcm = fcm;
        this.auth = auth;
        this.userId = userId;
    }
}
