/*
 * Reply of the train checkout 3-D Secure check: the gateway page, the order number and the form
 * parameters (already URL-encoded by RetrofitClient's parser). isParsed is set only when all three
 * were present.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import java.util.HashMap;
import java.util.Map;

public class Check3dsResponse {
    public String url;
    public String ordernumber;
    public HashMap<String, String> paymentParams;
    public boolean isParsed = false;

    public Check3dsResponse() {
    }

    /**
     * The parameters joined as a form body ("k=v&k2=v2"); the values are not encoded again.
     */
    public String getParamsUrlEncoded() {
        StringBuilder sb = new StringBuilder();
        if (paymentParams != null) {
            for (Map.Entry<String, String> entry : paymentParams.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return sb.toString();
    }
}
