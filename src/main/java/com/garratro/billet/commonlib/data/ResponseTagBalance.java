/*
 * Reply of the tag balance call: balance in minor units as text and its currency code.
 */
package com.garratro.billet.commonlib.data;

public class ResponseTagBalance {
    public String balance;
    public String currency;

    public ResponseTagBalance() {
    }
}
