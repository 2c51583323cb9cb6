/*
 * Reads credentials another app of the same maker shares through a content provider, for hosts
 * whose settings allow cursor access. Null when the provider is missing or holds no row.
 */
package com.garratro.billet.commonlib.authentication;

import android.database.Cursor;
import android.net.Uri;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.Credentials;

import java.nio.charset.StandardCharsets;

public class CredentialResolver {
    private static final Uri CREDENTIALS_URI = Uri.parse("content://com.garratro.billet.credentials/credentials");

    public Credentials fetchCredentials() {
        Cursor cursor = null;
        try {
            cursor = App.getContext().getContentResolver().query(CREDENTIALS_URI, new String[]{"login", "password"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String login = cursor.getString(0);
                String password = cursor.getString(1);
                if (login != null && password != null) {
                    return Credentials.of(login, password.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            AppUtils.logException(e);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return null;
    }
}
