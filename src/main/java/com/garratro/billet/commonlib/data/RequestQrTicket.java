/*
 * Body of qr/pay, built by one factory per payment kind: by a typed or scanned code (with the
 * position), by a vehicle device id, or an M-Pesa payment from the tag's account. Values a kind
 * does not use stay null, so Gson leaves them out.
 */
package com.garratro.billet.commonlib.data;

public class RequestQrTicket {
    public String type;
    public Long idtagId;
    public Long fareId;
    public String device;
    public String code;
    public Double lat;
    public Double lng;
    public Long amount;
    public String phone;

    public RequestQrTicket() {
    }

    public static RequestQrTicket forCode(long idtagId, Long fareId, String device, String code, double lat, double lng) {
        RequestQrTicket request = new RequestQrTicket();
        request.type = "code";
        request.idtagId = idtagId;
        request.fareId = fareId;
        request.device = device;
        request.code = code;
        request.lat = lat;
        request.lng = lng;
        return request;
    }

    public static RequestQrTicket forDevice(long idtagId, long fareId, String device) {
        RequestQrTicket request = new RequestQrTicket();
        request.type = "device";
        request.idtagId = idtagId;
        request.fareId = fareId;
        request.device = device;
        return request;
    }

    public static RequestQrTicket forMpesaFromAccount(long idtagId, long amount, String phone) {
        RequestQrTicket request = new RequestQrTicket();
        request.type = "mpesa";
        request.idtagId = idtagId;
        request.amount = amount;
        request.phone = phone;
        return request;
    }
}
