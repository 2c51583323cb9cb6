/*
 * Input masks for a transport card's number and code from the client settings. In a mask the
 * mask character stands for one typed digit; a fixed code replaces the code field altogether.
 */
package com.garratro.billet.commonlib.model.settings;

import android.text.TextUtils;

public class CardMask {

    private final String numberMask;
    private final String codeMask;
    private final String maskChar;
    private final String fixedCode;

    private CardMask(String numberMask, String codeMask, String maskChar, String fixedCode) {
        this.numberMask = TextUtils.isEmpty(numberMask) ? null : numberMask;
        this.codeMask = TextUtils.isEmpty(codeMask) ? null : codeMask;
        this.maskChar = TextUtils.isEmpty(maskChar) ? "#" : maskChar;
        this.fixedCode = TextUtils.isEmpty(fixedCode) ? null : fixedCode;
    }

    public static CardMask create(String numberMask, String codeMask, String maskChar, String fixedCode) {
        return new CardMask(numberMask, codeMask, maskChar, fixedCode);
    }

    public String getNumberMask() {
        return numberMask;
    }

    public String getCodeMask() {
        return codeMask;
    }

    public String getMaskChar() {
        return maskChar;
    }

    public String getFixedCode() {
        return fixedCode;
    }

    public int getNumberLength() {
        return countSlots(numberMask);
    }

    public int getCodeLength() {
        return countSlots(codeMask);
    }

    private int countSlots(String mask) {
        if (mask == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == maskChar.charAt(0)) {
                count++;
            }
        }
        return count;
    }
}
