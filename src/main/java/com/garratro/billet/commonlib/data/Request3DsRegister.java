/*
 * Body of v3 payments/register: amount in minor units, currency, card data, the payer's phone and names, and the card id.
 */
package com.garratro.billet.commonlib.data;

public class Request3DsRegister {
    public String amount;
    public String currency;
    public String pan;
    public String cardHolder;
    public String expiry;
    public String cvc;
    public String phone;
    public String firstName;
    public String lastName;
    public String cardId;

    public Request3DsRegister() {
    }

    public Request3DsRegister(String amount, String currency, String pan, String cardHolder, String expiry, String cvc, String phone, String firstName, String lastName, String cardId) {
        this.amount = amount;
        this.currency = currency;
        this.pan = pan;
        this.cardHolder = cardHolder;
        this.expiry = expiry;
        this.cvc = cvc;
        this.phone = phone;
        this.firstName = firstName;
        this.lastName = lastName;
        this.cardId = cardId;
    }
}
