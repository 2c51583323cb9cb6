/*
 * Payment gateway form parameters, by name. Read from a reply's "paymentParams" object or from
 * the query of a gateway redirect URL, and sent back either as JSON or as a form body. ORDER is
 * the gateway's order number taken from the redirect URL.
 */
package com.garratro.billet.commonlib.data;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class PaymentParams0 extends LinkedHashMap<String, String> {
    public transient String ORDER;

    public PaymentParams0() {
    }

    /**
     * Every query parameter of the URL, decoded; ORDER is the "ORDER" parameter or null.
     */
    public static PaymentParams0 fromUrl(String url) {
        PaymentParams0 params = new PaymentParams0();
        if (url == null) {
            return params;
        }
        Uri uri = Uri.parse(url);
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        params.ORDER = params.get("ORDER");
        return params;
    }

    /**
     * The parameters as a form body, names and values UTF-8 encoded: "a=1&b=x+y".
     */
    public String getParams() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
