/*
 * Request subclass that turns the device-list reply into a map of BusRaw keyed by id.
 * parseNetworkResponse decodes and parses the body, and deliverResponse then passes the map to
 * whatever listener remains. cancel clears that listener under a lock that deliverResponse also
 * takes, so a cancelled request never reaches its caller.
 */
package app.network;

import com.garratro.billet.commonlib.data.BusRaw;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

/**
 * Запрос списка транспортных средств с сервера.
 */
public class BusListRequest extends Request<HashMap<Long, BusRaw>> {

    /**
     * In ServerApi exactly one of result and error is non-null: success passes the map, and
     * failure passes an error.
     */
    public interface BusListCallback {

        void onBusList(HashMap<Long, BusRaw> result, UserError error);
    }

    /**
     * Guards callback, which cancel and deliverResponse may touch from different threads.
     */
    private final Object lock = new Object();
    private Response.Listener<HashMap<Long, BusRaw>> callback;

    /**
     * Конструктор
     *
     * @param method   the HTTP method to use
     * @param url      - ссылка на ресурс
     * @param callback - коллбэк результата
     * @param error    - коллбэк ошибки
     */
    public BusListRequest(int method, String url, Response.Listener<HashMap<Long, BusRaw>> callback, Response.ErrorListener error) {
        super(method, url, error);
        this.callback = callback;
    }

    @Override
    protected Response<HashMap<Long, BusRaw>> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes with the charset named in the response headers, and falls back to the
            // platform default if that charset is unsupported.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        HashMap<Long, BusRaw> result = new HashMap<>();

        try {
            JSONObject json = new JSONObject(parsed);
            // Entries that BusRaw.fromDto rejects (null) are skipped, and a repeated id overwrites
            // the earlier entry. A missing content array or malformed JSON becomes a ParseError
            // for the error listener.
            JSONArray content = json.getJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                JSONObject busJson = content.getJSONObject(i);
                BusRaw raw = BusRaw.fromDto(busJson);
                if (raw != null) {
                    result.put(raw.id, raw);
                }
            }
        } catch (JSONException e) {
            AuditEvent.e(e);
            ViewUtils.logException(e);
            return Response.error(new ParseError(e));
        }
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public void cancel() {
        // Clearing the listener under the lock means a response parsed before cancel but delivered
        // after it is dropped.
        super.cancel();
        synchronized (lock) {
            callback = null;
        }
    }

    @Override
    protected void deliverResponse(HashMap<Long, BusRaw> response) {
        Response.Listener<HashMap<Long, BusRaw>> listener;
        // Copies the listener under the lock and calls it outside, so a concurrent cancel never
        // sees a half-finished delivery.
        synchronized (lock) {
            listener = callback;
        }

        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
