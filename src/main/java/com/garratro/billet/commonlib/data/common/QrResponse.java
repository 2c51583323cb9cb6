/*
 * Reply of api/v2/qr: the QR payload text.
 */
package com.garratro.billet.commonlib.data.common;

public class QrResponse {
    public String qr;

    public QrResponse() {
    }
}
