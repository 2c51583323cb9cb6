/*
 * Body of qr/pay for an M-Pesa payment to a vehicle by QR: the amount in minor units, the payer's
 * phone, the vehicle code and two further amounts (the callers send 0 for both).
 */
package com.garratro.billet.commonlib.data;

public class RequestQrPayMpesa {
    public long amount;
    public String phone;
    public String device;
    public double fee;
    public double commission;

    public RequestQrPayMpesa() {
    }

    public RequestQrPayMpesa(long amount, String phone, String device, double fee, double commission) {
        this.amount = amount;
        this.phone = phone;
        this.device = device;
        this.fee = fee;
        this.commission = commission;
    }
}
