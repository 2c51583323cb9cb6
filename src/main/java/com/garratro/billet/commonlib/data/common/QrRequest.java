/*
 * Body of api/v2/qr: the tag whose payment QR is asked for.
 */
package com.garratro.billet.commonlib.data.common;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public class QrRequest {
    public String idtagId;

    public QrRequest() {
    }

    public QrRequest(NfcTag tag) {
        this.idtagId = String.valueOf(tag.getId());
    }
}
