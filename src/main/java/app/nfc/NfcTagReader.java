/*
 * Reads an NFC tag delivered in an Intent through IsoDep and turns it into an NfcTag, either as a
 * transport card (readTagFromIntent) or as a bank card (readEmvCard). Both methods connect,
 * exchange commands, and close the connection in a finally block. A lost tag is rethrown as
 * TagLostException so the caller can react, while other I/O failures are logged and yield null.
 */
package app.nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.text.TextUtils;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.utils.ViewUtils;

import j3.c_2;

import java.io.IOException;
import java.util.Arrays;

import l3.a_2;
import p3.e_2;

public final class NfcTagReader {
    public static NfcTag readTagFromIntent(Intent i) throws TagLostException {
        NfcTag tmp = null;
        IsoDep tag = null;
        // Sent first; the card must answer with exactly the two bytes 0x90 0x00 before the second
        // command is tried.
        byte[] commandSelectP2P = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x0C, (byte) 0x07,
                (byte) 0xD2, (byte) 0x76, (byte) 0x00, (byte) 0x00, (byte) 0x85, (byte) 0x01, (byte) 0x01, (byte) 0x00,};
        byte[] commandUid = new byte[]{(byte) 0x90, (byte) 0xAD, (byte) 0x00, (byte) 0x00, (byte) 0x07,
                (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,};

        try {
            Tag nfcTag = i.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (nfcTag != null) {
                tag = IsoDep.get(nfcTag);
                if (tag != null) {
                    // Each transceive gives up after 1000 ms.
                    tag.setTimeout(1000);
                    tag.connect();
                    byte[] response = tag.transceive(commandSelectP2P);
                    if (response != null && response.length == 2 && response[0] == (byte) 0x90 && response[1] == (byte) 0x00) {
                        response = tag.transceive(commandUid);
                        // Only answers longer than 20 bytes are accepted; shorter ones leave the
                        // result null.
                        if (response != null && response.length > 20) {
                            // Takes the 8 bytes at indexes 1 to 8, skipping the first, so the
                            // alias depends only on that slice.
                            byte[] toHence = Arrays.copyOfRange(response, 1, 9);
                            tmp = new NfcTag();
                            tmp.setAlias(ViewUtils.bytesToHex(toHence));
                            tmp.markAsTransportCard();
                        }
                    }
                }
            }
        } catch (TagLostException tLost) {
            // TagLostException extends IOException, so it must be caught first to reach the caller
            // instead of being logged and turned into null.
            throw tLost;
        } catch (IOException e) {
            ViewUtils.logException(e);
        } finally {
            // Runs on every exit, including the rethrow, so a still-connected tag gets closed.
            closeQuietly(tag);
        }
        // Null when there was no tag, no IsoDep support, a rejected answer or an I/O error.
        return tmp;
    }

    public static NfcTag readEmvCard(Intent intent) throws TagLostException {
        IsoDep tag;
        NfcTag tagObject = null;
        try {
            Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (nfcTag == null) {
                return null;
            }

            if ((tag = IsoDep.get(nfcTag)) == null) {
                return null;
            }
        } catch (Exception e) {
            // Any failure while fetching the tag is recorded and logged, and null is returned
            // before any connection is made.
            AuditEvent.e(e);
            ViewUtils.logException(e);
            return null;
        }
        try {
            tag.connect();
            e_2 reader = new e_2();
            // The IsoDep is handed to e_2 through b, wrapped in a_2 with true, and o() yields the
            // c_2 whose getters supply every field below.
            reader.b(tag);
            a_2 pse = new a_2(reader, true);
            c_2 cbst = pse.o();
            // A card counts as read only when b() is non-empty; that value becomes the alias.
            if (!TextUtils.isEmpty(cbst.b())) {
                tagObject = new NfcTag();
                tagObject.markAsBankCard();
                tagObject.setAlias(cbst.b());
                String tmp = cbst.c();
                // expiry comes as MM/YY and is stored as 20YYMM
                String[] datesplit = tmp.split("/");
                // For c() = "09/27", datesplit is ["09","27"] and code becomes "202709".
                String code = "20" + datesplit[1] + datesplit[0];
                tagObject.setCode(code);
                String ch_name = "";
                // The name prefers a(), falling back to f().q(); d() and e() are appended only
                // when both are present. Example: a() empty, f().q() = "X", d() = "A", e() = "B"
                // gives "X A B".
                if (!TextUtils.isEmpty(cbst.a())) {
                    ch_name = cbst.a();
                } else if (!TextUtils.isEmpty(cbst.f().q())) {
                    ch_name = cbst.f().q();
                }
                if (!TextUtils.isEmpty(cbst.d()) && !TextUtils.isEmpty(cbst.e())) {
                    if (!TextUtils.isEmpty(ch_name))
                        ch_name += " ";
                    ch_name += cbst.d() + " " + cbst.e();
                }
                tagObject.cardHolder = ch_name;
            }
        } catch (TagLostException tLost) {
            ViewUtils.logException(tLost);
            // Logged and then rethrown, whereas readTagFromIntent rethrows without logging.
            throw tLost;
        } catch (IOException e) {
            ViewUtils.logException(e);
            ViewUtils.debugPrint(e.getMessage());
        } finally {
            // Uses ViewUtils.closeQuietly rather than the local helper below.
            ViewUtils.closeQuietly(tag);
        }
        return tagObject;
    }

    /**
     * Closes only a connected tag and swallows anything thrown, reporting it to AuditEvent.e, so
     * closing cannot replace the caller's result or exception.
     */
    private static void closeQuietly(IsoDep tag) {
        try {
            if (tag != null && tag.isConnected()) {
                tag.close();
            }
        } catch (Throwable t) {
            AuditEvent.e(t);
        }
    }
}
