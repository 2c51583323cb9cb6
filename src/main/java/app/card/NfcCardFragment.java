/*
 * The bank-card form of NfcCardDialog when cards are checked with 3-D Secure: card number, expiry
 * (MMYY), CVC and holder, filled by hand or from a card held to the phone (fillFromTag). The card
 * comes out as a bank-card NfcTag: the number as its uid, the expiry as code "YYYYMM", and the CVC
 * and holder in their fields.
 */
package app.card;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.util.Calendar;

/**
 * The form fields stay null until onCreateView runs. fillFromTag and setNfcActive can be called
 * earlier: they keep their input in pendingTag and nfcActive, and onCreateView applies it.
 * getValidationError and getNfcTag read the fields directly, so they need the view to exist.
 */
public class NfcCardFragment extends Fragment implements CardFragmentApi {

    protected CommonMaskedNumber panField;
    protected CommonMaskedNumber expiryField;
    protected CommonMaskedNumber cvcField;
    protected CommonText holderField;
    private TextView nfcHint;
    private String cardName;
    /**
     * A tag waiting for the view to be created. It is set from the arguments in onCreate, or by
     * fillFromTag when it is called before onCreateView.
     */
    private NfcTag pendingTag;
    private boolean nfcActive;

    public static NfcCardFragment newInstance(String cardName, NfcTag tag) {
        NfcCardFragment fragment = new NfcCardFragment();
        fragment.setArguments(arguments(cardName, tag));
        return fragment;
    }

    protected static Bundle arguments(String cardName, NfcTag tag) {
        Bundle args = new Bundle();
        args.putString("argName", cardName);
        args.putParcelable("argTag", tag);
        return args;
    }

    /** Whether the form asks for the CVC. */
    protected boolean asksCvc() {
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The parent fragment is checked before the context. A form nested in a dialog fragment
        // therefore registers with that dialog even when the activity also implements the
        // callback. With neither, the form registers nowhere.
        if (getParentFragment() instanceof CardFragmentCallback) {
            ((CardFragmentCallback) getParentFragment()).attachCardFragment(this);
        } else if (context instanceof CardFragmentCallback) {
            ((CardFragmentCallback) context).attachCardFragment(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cardName = getArguments().getString("argName");
            pendingTag = getArguments().getParcelable("argTag");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_card_form, container, false);
        nfcHint = root.findViewById(R.id.f_card_form_nfc_hint);
        panField = root.findViewById(R.id.f_card_form_pan);
        // The card-number mask and its placeholder character come from settings. Only the first
        // character of the mask-char setting is used.
        panField.setMask(SettingsManager.getInstance().getCardNumberTemplate(), SettingsManager.getInstance().getMaskChar().charAt(0));
        expiryField = root.findViewById(R.id.f_card_form_expiry);
        expiryField.setMask("## / ##", '#');
        cvcField = root.findViewById(R.id.f_card_form_cvc);
        cvcField.setMask("###", '#');
        // When the CVC is not asked, the field is hidden, and getValidationError and getNfcTag
        // ignore it as well.
        cvcField.setVisibility(asksCvc() ? View.VISIBLE : View.GONE);
        holderField = root.findViewById(R.id.f_card_form_holder);
        // Applies an NFC state that setNfcActive set before the view existed.
        nfcHint.setVisibility(nfcActive ? View.VISIBLE : View.GONE);
        // A tag from the arguments, or from an earlier fillFromTag call, fills the form now that
        // the fields exist.
        if (pendingTag != null) {
            fillFromTag(pendingTag);
        }
        return root;
    }

    @Override
    public void fillFromTag(NfcTag tag) {
        // Before onCreateView the fields are null, so the tag is stored and filled in later. A
        // second early call replaces the first.
        if (panField == null) {
            pendingTag = tag;
            return;
        }
        panField.setNumber(tag.getAlias());
        String code = tag.getCode();
        // The tag code is YYYYMM and the field takes MMYY, so characters 4-5 come first, then 2-3:
        // "YYYYMM" becomes "MM"+"YY". A code of any other length leaves the expiry as it was.
        if (code != null && code.length() == 6) {
            expiryField.setNumber(code.substring(4, 6) + code.substring(2, 4));
        }
        // The holder is overwritten only when the tag carries one, so a holder typed by hand
        // survives a scan without it.
        if (!TextUtils.isEmpty(tag.cardHolder)) {
            holderField.setText(tag.cardHolder);
        }
    }

    /**
     * Checks the number, expiry, CVC and holder in that order and stops at the first failure. At
     * most one field is flagged per call.
     */
    @Override
    public String getValidationError() {
        String pan = panField.getText();
        if (!AppUtils.isValidCardNumber(pan)) {
            panField.flagInvalid();
            return getString(R.string.err_saving_card_invalid_pan);
        }
        String expiry = expiryField.getText();
        // The length check runs first, so validExpiry only ever parses exactly four characters.
        if (expiry.length() != 4 || !validExpiry(expiry)) {
            expiryField.flagInvalid();
            return getString(R.string.err_saving_card_invalid_expiry);
        }
        if (asksCvc() && cvcField.getText().length() < 3) {
            cvcField.flagInvalid();
            return getString(R.string.ac_addcard_err_cvc);
        }
        if (TextUtils.isEmpty(holderField.getText())) {
            holderField.flagInvalid();
            return getString(R.string.ac_addcard_err_holder);
        }
        return null;
    }

    /**
     * Compares whole months counted from year 0: the card's year*12+month against the current
     * year*12+month. A card expiring in the current month passes because the test is >=. A month
     * of 00 or 13 fails.
     */
    private static boolean validExpiry(String mmyy) {
        int month = Integer.parseInt(mmyy.substring(0, 2));
        int year = 2000 + Integer.parseInt(mmyy.substring(2, 4));
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1 that brings it in line with the card's 1-12
        // month.
        return month >= 1 && month <= 12
                && year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    }

    @Override
    public NfcTag getNfcTag() {
        String pan = panField.getText();
        String expiry = expiryField.getText();
        NfcTag tag = new NfcTag();
        tag.markAsBankCard();
        tag.setUid(pan);
        tag.setAlias(pan);
        // Reverses fillFromTag: MMYY becomes "20"+YY+MM. The substrings need four characters,
        // which getValidationError checks.
        tag.setCode("20" + expiry.substring(2, 4) + expiry.substring(0, 2));
        // With no card name, the tag is named after the last four digits of the number.
        tag.setName(TextUtils.isEmpty(cardName) ? pan.substring(pan.length() - 4) : cardName);
        // The CVC is an empty string when the form does not ask for it.
        tag.cvc = asksCvc() ? cvcField.getText() : "";
        tag.cardHolder = holderField.getText().trim();
        return tag;
    }

    @Override
    public void setNfcActive(boolean active) {
        nfcActive = active;
        // Before the view exists only the flag is kept; onCreateView shows or hides the hint from
        // it.
        if (nfcHint != null) {
            nfcHint.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }
}
