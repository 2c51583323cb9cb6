/*
 * The text of a validator's QR code (on board a bus), as the camera scan hands it on: the
 * validator's alias and the fare it sells, "<alias>;<fare id>" (e.g. "BUS-0042;303"). A code
 * without a fare part is a plain payment code. qrId is the code as read, sent with the payment.
 */
package qr;

import android.text.TextUtils;

public class QrPayload {

    /** The validator (device) the code names; null for a plain payment code. */
    public final String alias;
    /** The fare the validator sells; null when the code names none. */
    public final Long fareId;
    public final String qrId;

    private QrPayload(String alias, Long fareId, String qrId) {
        this.alias = alias;
        this.fareId = fareId;
        this.qrId = qrId;
    }

    /**
     * Null for an empty code or one with an empty alias or a fare part that is not a number.
     */
    public static QrPayload parse(String code) {
        if (code == null || TextUtils.isEmpty(code.trim())) {
            return null;
        }
        String text = code.trim();
        int split = text.lastIndexOf(';');
        if (split < 0) {
            return new QrPayload(null, null, text);
        }
        String alias = text.substring(0, split).trim();
        String fare = text.substring(split + 1).trim();
        if (alias.isEmpty()) {
            return null;
        }
        try {
            return new QrPayload(alias, Long.parseLong(fare), text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
