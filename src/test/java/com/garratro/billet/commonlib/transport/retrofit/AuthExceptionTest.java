/*
 * Checks AuthException's factory methods: the text each kind displays, the kind predicates, and
 * the localized user message built from the display text.
 */
package com.garratro.billet.commonlib.transport.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garratro.billet.commonlib.ResourceIds2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What an error says to the user and which kind it is. */
@RunWith(RobolectricTestRunner.class)
public class AuthExceptionTest {

    @Test
    public void displayMessagePrefersSubCodeAndFallsBack() {
        // The message gets the sub-code in parentheses when it is nonzero (7), otherwise the HTTP
        // code (500), and nothing when the code is -1.
        assertEquals("Bad (7)", AuthException.unexpectedResponse(500, 7, "Bad", null).getDisplayMessage());
        assertEquals("Bad (500)", AuthException.unexpectedResponse(500, 0, "Bad", null).getDisplayMessage());
        assertEquals("Bad", AuthException.unexpectedResponse(-1, 0, "Bad", null).getDisplayMessage());
        // A bad password displays the generic "unexpected error", while an expired session has its
        // own text.
        assertEquals("unexpected error", AuthException.badPassword().getDisplayMessage());
        assertEquals("Session expired", AuthException.sessionExpired().getDisplayMessage());
    }

    @Test
    public void kindsAreTold() {
        assertTrue(AuthException.accountLocked().isAccountLocked());
        assertTrue(AuthException.badPassword().isBadPassword());
        assertTrue(AuthException.canceled().isCanceled());
        assertTrue(AuthException.sessionExpired().isSessionExpired());
        // A network error is not taken for an expired session.
        assertFalse(AuthException.network("x").isSessionExpired());
    }

    @Test
    public void userMessageCarriesTheDisplayMessageWhenOnline() {
        Context context = RuntimeEnvironment.getApplication();
        String text = AuthException.unexpectedResponse(404, 0, "Not found", null).toUserMessage(context);
        // The user message is the general_error_d resource filled with the display message, here
        // "Not found (404)".
        assertEquals(context.getString(ResourceIds2.general_error_d, "Not found (404)"), text);
    }
}
