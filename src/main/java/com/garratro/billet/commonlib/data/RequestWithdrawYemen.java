/*
 * Body of accounts/withdrawal: amount and step.
 */
package com.garratro.billet.commonlib.data;

/**
 * Holds the withdrawal amount and step as public fields, set by the two-argument constructor or
 * left at defaults by the empty one.
 */
public class RequestWithdrawYemen {
    public long amount;
    public String step;

    public RequestWithdrawYemen() {
    }

    public RequestWithdrawYemen(long amount, String step) {
        this.amount = amount;
        this.step = step;
    }
}
