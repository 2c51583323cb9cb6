/*
 * Android service through which the account manager reaches the app's AuthAccountAuthenticator.
 * The manifest declares it for the android.accounts.AccountAuthenticator action, with the
 * authenticator XML that names the app's account type.
 */
package com.garratro.billet.commonlib.transport.retrofit;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

    private AuthAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new AuthAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
