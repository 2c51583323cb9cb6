/*
 * Reply of the 3-D Secure 2.0 confirmation.
 */
package com.garratro.billet.commonlib.data;

public class Confirm3Ds20Result {
    public String ordernumber;
    public String status;

    public Confirm3Ds20Result() {
    }
}
