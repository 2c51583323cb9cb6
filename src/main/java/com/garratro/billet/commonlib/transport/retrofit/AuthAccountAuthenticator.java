/*
 * Account authenticator that the Android account manager calls to add accounts and to get auth
 * tokens. Adding an account never creates it here. It returns an intent for HostActivity that
 * carries the account type, the requested token type and the response object, so that activity can
 * finish the flow. getAuthToken logs in through UserApiClient.loginBlocking, using the host, login
 * and password that AccountStore holds for the account. On success it returns the token directly.
 * On any failure it returns the same kind of HostActivity intent together with an error code. The
 * other operations are not supported and return null.
 */
package com.garratro.billet.commonlib.transport.retrofit;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.accounts.AccountStore;

import com.garratro.billet.commonlib.HostActivity;
import com.garratro.billet.commonlib.ResourceIds2;

public class AuthAccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used to build intents, read string resources and open the AccountStore.
     */
    private final Context context;

    public AuthAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options
    ) {
        // Returned under KEY_INTENT, so the account manager starts HostActivity. The response
        // extra lets that activity report the outcome back.
        Intent intent = new Intent(context, HostActivity.class);
        intent.putExtra(context.getString(ResourceIds2.preference_account_type), accountType);
        intent.putExtra("full_access", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle bundle
    ) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options
    ) {
        AccountStore accountStore = new AccountStore(context);

        String token = null;
        Bundle result = new Bundle();

        // Starts as "other" so that a thrown exception, which sets neither token nor error, still
        // leaves a non-empty error code.
        String error = "other";
        try {
            // A blocking network call made on the calling thread. If loginBlocking returns null,
            // the next line throws, and that is caught like any other failure, leaving error as
            // "other".
            UserApiClient.TokenResponse tokenResponse = new UserApiClient(accountStore.getHostUrl(account))
                    .loginBlocking(accountStore.getLogin(account), accountStore.getPasswordBytes(account));
            token = tokenResponse.accessToken;
            error = tokenResponse.error;
        } catch (Exception e) {
            // ignore
        }

        // A token is only accepted when it is non-null and non-empty. An empty access_token takes
        // the failure path.
        if (!TextUtils.isEmpty(token)) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
        } else {
            // A null or empty server error falls back to "other". The code is stored under the
            // same "full_access" key that the intent uses for the token type.
            String s = (!TextUtils.isEmpty(error)) ? error : "other";
            Intent intent = new Intent(context, HostActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra(context.getString(ResourceIds2.preference_account_type), account.type);
            intent.putExtra("full_access", authTokenType);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            result.putString("full_access", s);
        }

        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options
    ) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features
    ) {
        return null;
    }
}
