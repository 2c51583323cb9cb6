/*
 * What a bank-card form fragment offers the dialog that hosts it (NfcCardDialog): filling the form
 * from a card read over NFC, checking the input, and the card as entered.
 */
package app.card;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public interface CardFragmentApi {

    void fillFromTag(NfcTag tag);

    /** The first problem with the input as a readable message, or null when the card can be sent. */
    String getValidationError();

    NfcTag getNfcTag();

    /** Shows whether a card can be read by holding it to the phone. */
    void setNfcActive(boolean active);
}
