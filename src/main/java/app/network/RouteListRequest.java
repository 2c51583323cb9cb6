/*
 * Request subclass that builds a RouteRegistry from the route-list reply and hands it to a
 * listener that cancel can clear. parseNetworkResponse decodes the body and lets RouteRegistry
 * parse it, turning JSON errors into a ParseError. deliverResponse reads the listener under the
 * same lock that cancel uses, so a cancelled request delivers nothing.
 */
package app.network;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

public class RouteListRequest extends Request<RouteRegistry> {

    private final Object lock = new Object();
    private Response.Listener<RouteRegistry> callback;

    /**
     *  @param method   метод
     * @param url      - ссылка на ресурс
     * @param callback - коллбэк результата
     * @param error    - коллбэк ошибки
     */
    public RouteListRequest(int method, String url, Response.Listener<RouteRegistry> callback, Response.ErrorListener error) {
        super(method, url, error);
        this.callback = callback;
    }

    @Override
    protected Response<RouteRegistry> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Uses the charset from the response headers, or the platform default if that charset
            // is unsupported.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        RouteRegistry registry;
        try {
            // The registry is built during parsing and is not yet stored; whoever receives it
            // decides whether to call persist.
            registry = new RouteRegistry(parsed);
        } catch (JSONException e) {
            AuditEvent.e(e);
            ViewUtils.logException(e);
            return Response.error(new ParseError(e));
        }
        return Response.success(registry, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (lock) {
            // After this, a response already parsed is dropped in deliverResponse.
            callback = null;
        }
    }

    @Override
    protected void deliverResponse(RouteRegistry response) {
        Response.Listener<RouteRegistry> listener;
        synchronized (lock) {
            listener = callback;
        }

        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * In ServerApi, a call gets either a registry or an error, never both.
     */
    public interface RouteListCallback {

        void onRoutes(RouteRegistry registry, UserError error);
    }
}
