/*
 * The bank's answer to a balance query for the drawer: the balance in minor units and its
 * currency, with the bank's result description ("Success" when the balance is valid) and its error
 * message when there is one.
 */
package com.garratro.billet.commonlib.transport.retrofit;

public class LandbankBalanceResponse {
    public int balance;
    public String currency;
    public String errorMessage;
    public String responseCodeDescription;
}
