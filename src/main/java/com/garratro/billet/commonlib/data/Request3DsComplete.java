/*
 * Body of v3 payments/complete: the id from the register reply, then the same values as the register request.
 */
package com.garratro.billet.commonlib.data;

public class Request3DsComplete {
    public String id;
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

    /**
     * Leaves every field null.
     */
    public Request3DsComplete() {
    }

    /**
     * All eleven arguments are strings passed by position, so swapping two of them, such as pan
     * and cardId or firstName and lastName, still compiles; keep them in the order of the field
     * declarations, with id first.
     */
    public Request3DsComplete(String id, String amount, String currency, String pan, String cardHolder, String expiry, String cvc, String phone, String firstName, String lastName, String cardId) {
        this.id = id;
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
