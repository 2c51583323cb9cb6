/*
 * A tag (card, bank card, virtual card or QR) as the server sends it (api/v2/idtags) and as it is
 * posted on create and edit. Ids travel as text. status 0 means blocked by the system, -1 blocked
 * by the user.
 */
package com.garratro.billet.commonlib.data.common;

import android.text.TextUtils;

import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.utils.DateFormatter;

import java.util.Calendar;

public class TagRaw {
    public String id;
    public String key;
    public String name;
    public String type;
    public String alias;
    public String code;
    public String keyHash;
    public String data;
    public String expiry;
    public int status = 1;
    public AccountRaw account;
    public String balance;
    public String currency;

    public TagRaw() {
    }

    /**
     * The body NfcTag.toJson builds, as an object: an empty type goes out as transport_card, the
     * account only for non-bank tags with a positive account id, the id only when positive, null
     * code, keyHash and data as empty strings, and for a bank card whose code is a "20yyMM"
     * expiry, that expiry as a date on the 15th.
     */
    public static TagRaw fromNfcTag(NfcTag tag) {
        TagRaw raw = new TagRaw();
        raw.key = tag.getUid();
        raw.name = tag.getName();
        raw.type = TextUtils.isEmpty(tag.getType()) ? NfcTag.TAG_TYPE_TRANSPORT_CARD : tag.getType();
        if (tag.getAccountId() > 0 && !tag.isBankCard()) {
            raw.account = new AccountRaw();
            raw.account.id = String.valueOf(tag.getAccountId());
        }
        if (tag.getId() > 0) {
            raw.id = String.valueOf(tag.getId());
        }
        raw.alias = tag.getAlias();
        String code = tag.getCode();
        raw.code = code != null ? code : "";
        raw.keyHash = tag.getKeyHash() != null ? tag.getKeyHash() : "";
        if (tag.isBankCard() && !TextUtils.isEmpty(code) && code.length() == 6 && code.startsWith("20")) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Integer.parseInt(code.substring(0, 4)));
            cal.set(Calendar.MONTH, Integer.parseInt(code.substring(4, 6)) - 1);
            cal.set(Calendar.DAY_OF_MONTH, 15);
            raw.expiry = DateFormatter.formatIsoDateTimeWithZone(cal.getTime());
        }
        raw.data = tag.getData() != null ? tag.getData() : "";
        return raw;
    }
}
