/*
 * Kind of an AuthException: each factory in AuthException sets one of these, and its is* checks
 * compare against them.
 */
package com.garratro.billet.commonlib.transport.retrofit;

enum ErrorType {
    NETWORK,
    UNEXPECTED_RESPONSE,
    SESSION_EXPIRED,
    ACCOUNT_LOCKED,
    BAD_PASSWORD,
    CANCELED
}
