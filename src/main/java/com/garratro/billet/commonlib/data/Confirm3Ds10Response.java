/*
 * Reply of the 3-D Secure 1.0 confirmation: the next gateway page (url and its form parameters)
 * and, when a card was registered, the saved tag.
 */
package com.garratro.billet.commonlib.data;

import com.garratro.billet.commonlib.data.common.TagRaw;

public class Confirm3Ds10Response {
    public String url;
    public PaymentParams0 paymentParams;
    public TagRaw idtag;

    public Confirm3Ds10Response() {
    }
}
