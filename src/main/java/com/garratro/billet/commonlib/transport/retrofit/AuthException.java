/*
 * Error value handed to auth callbacks rather than thrown. Each factory sets an ErrorType, and the
 * is* checks let callers branch on that kind. code holds the value taken from the response, and
 * subCode a numeric code from the server's error body. getDisplayMessage joins the message with
 * the more specific of the two. toUserMessage chooses between a no-connection text and a general
 * error text built from that display message.
 */
package com.garratro.billet.commonlib.transport.retrofit;

import android.content.Context;
import android.text.TextUtils;

import com.garratro.billet.commonlib.ResourceIds2;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.Locale;

public class AuthException extends Throwable {

    public final String message;
    public final String details;
    public final int code;
    public final int subCode;
    private final ErrorType type;

    private AuthException(ErrorType type, int code, int subCode, String message, String details) {
        // The Throwable message is always the same; the specific text lives in the message field
        // that getDisplayMessage uses.
        super("Request execute error");
        this.type = type;
        this.code = code;
        this.subCode = subCode;
        this.message = message;
        this.details = details;
    }

    public static AuthException network(String message) {
        return new AuthException(ErrorType.NETWORK, 0, 0, message, null);
    }

    public static AuthException unexpectedResponse(int code, int subCode, String message, String details) {
        return new AuthException(ErrorType.UNEXPECTED_RESPONSE, code, subCode, message, details);
    }

    public static AuthException sessionExpired() {
        return new AuthException(ErrorType.SESSION_EXPIRED, 0, 0, "Session expired", "Session expired");
    }

    /**
     * accountLocked and badPassword carry no message, so their display text falls back to
     * "unexpected error".
     */
    public static AuthException accountLocked() {
        return new AuthException(ErrorType.ACCOUNT_LOCKED, 0, 0, null, null);
    }

    public static AuthException badPassword() {
        return new AuthException(ErrorType.BAD_PASSWORD, 0, 0, null, null);
    }

    public static AuthException canceled() {
        return new AuthException(ErrorType.CANCELED, 0, 0, "Request canceled", null);
    }

    public String getDisplayMessage() {
        String m = (!TextUtils.isEmpty(message)) ? message : "unexpected error";
        // subCode wins when positive; otherwise code is used, with negatives clamped to 0. Message
        // "Bad" with code 500 and subCode 7 gives "Bad (7)"; with both at 0 it gives "Bad".
        int c = (subCode > 0) ? subCode : Math.max(code, 0);
        return (c > 0) ? String.format(Locale.getDefault(), "%1$s (%2$d)", m, c) : m;
    }

    public String toUserMessage(Context context) {
        // isNetworkConnected returns a Boolean. Only an explicit false selects the no-connection
        // text; null falls through to the general error.
        Boolean isOnline = ViewUtils.isNetworkConnected(context);
        return (isOnline != null && !isOnline)
                ? context.getString(ResourceIds2.msg_no_connection)
                : context.getString(ResourceIds2.general_error_d, getDisplayMessage());
    }

    public boolean isAccountLocked() {
        return type == ErrorType.ACCOUNT_LOCKED;
    }

    public boolean isBadPassword() {
        return type == ErrorType.BAD_PASSWORD;
    }

    public boolean isCanceled() {
        return type == ErrorType.CANCELED;
    }

    public boolean isSessionExpired() {
        return type == ErrorType.SESSION_EXPIRED;
    }

    /**
     * True when the user needs no message about it: a cancelled request, or an expired session,
     * which RetrofitClient already handles by signing in again.
     */
    public boolean isHandled() {
        return isCanceled() || isSessionExpired();
    }

}
