/*
 * Reply of accounts/withdrawal: success flag and, on failure, the server's error text.
 */
package com.garratro.billet.commonlib.data;

public class ResponseWithdrawYemen {
    public boolean success;
    public String error;

    public ResponseWithdrawYemen() {
    }

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
