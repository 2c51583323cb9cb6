/*
 * Builds authenticated JSON requests against the configured host, adds them to the app's shared
 * request queue and reports results through callbacks. Public entry points build the URL and
 * payload, then hand off either to executeRequest for plain string results or to the bus-list and
 * route-list builders for parsed results. Every result passes through a deliver or fail helper
 * that skips a null callback. Requests carry string tags, so a new call can cancel an earlier one
 * with the same tag before queuing itself, and every request sends a Bearer token taken from App.
 */
package app.network;

import android.text.TextUtils;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.BusRaw;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import prefs.Prefs;

import com.android.volley.toolbox.StringRequest;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * API выполнения необходимых запросов к серверу
 */
public final class ServerApi {

    /**
     * Asks for event counts from the given date on; the formatted date is URL-encoded so its
     * characters survive inside the query string.
     */
    public static void getStatCounts(Date min, ResultCallback result) {
        String host = SettingsManager.getInstance().getHostUrl() + "/api/v2/uevents/counts";
        try {
            String query = "?date_from=" + URLEncoder.encode(DateFormatter.formatIsoDateTimeWithZone(min), StandardCharsets.UTF_8.name());
            host += query;
        } catch (UnsupportedEncodingException e) {
            AuditEvent.e(e);
            result.onResult(null, UserError.ofInvalidParameters(e));
        }
        // Cancels any earlier count request still queued, so only the latest reports back;
        // executeRequest gives the new request the same tag.
        App.getRequestQueue().cancelAll("getStatCounts");
        executeRequest("getStatCounts", host, Request.Method.GET, null, false, result);
    }

    private static void deliverBusList(BusListRequest.BusListCallback callback, HashMap<Long, BusRaw> busRaws) {
        if (callback != null) {
            callback.onBusList(busRaws, null);
        }
    }

    /**
     * Logs the failure, then reports it with the HTTP status when the server answered.
     */
    private static void failBusList(BusListRequest.BusListCallback callback, VolleyError error) {
        AuditEvent.e(error);
        if (callback != null) {
            // networkResponse is null when no HTTP reply arrived, for example on a timeout or with
            // no connection, so the status code passed on is 0 in that case.
            int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
            callback.onBusList(null, UserError.fromTransportFailureWithCode(error, statusCode));
        }
    }

    private static void deliverRoutes(RouteListRequest.RouteListCallback callback, RouteRegistry registry) {
        if (callback != null) {
            callback.onRoutes(registry, null);
        }
    }

    private static void failRoutes(RouteListRequest.RouteListCallback callback, VolleyError error) {
        AuditEvent.e(error);
        if (callback != null) {
            int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
            callback.onRoutes(null, UserError.fromTransportFailureWithCode(error, statusCode));
        }
    }

    private static void deliverString(ResultCallback callback, String result) {
        if(callback != null) {
            callback.onResult(result, null);
        }
    }

    private static void failString(ResultCallback callback, VolleyError error) {
        AuditEvent.e(error);
        if (callback != null) {
            // Unlike the bus and route failures, this one also passes the server's error body, or
            // null if there is none, as data alongside the error.
            String errorBody = readResponseBody(error);
            int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
            callback.onResult(errorBody, UserError.fromTransportFailureWithCode(error, statusCode));
        }
    }

    /**
     * Старт асихнронной процедуры получения списка маршрутов
     *
     * @param callback коллбэк результата запроса.
     */
    public static void loadRoutes(RouteListRequest.RouteListCallback callback) {
        // Route requests are not cancelled first, so overlapping calls each deliver to their own
        // callback.
        startRouteRequest(callback);
    }

    /**
     * Старт асихнронной процедуры получения списка ТС
     *
     * @param callback коллбэк результата запроса. В случае ошибки можно выполнить повторный вызов.
     */
    public static void loadBusList(BusListRequest.BusListCallback callback) {
        // The tag matches the one startBusListRequest sets, so a repeated call drops the earlier
        // bus request and its result is not delivered.
        App.getRequestQueue().cancelAll("loadTransportItems");
        startBusListRequest(callback);
    }

    /**
     * Выполнение запроса привязки NFC-метки
     */
    public static void postTag(NfcTag tag, ResultCallback callback) {
        String host = SettingsManager.getInstance().getHostUrl() + "/api/v2/idtags";
        try {
            // tag.toJson() runs before any request is built, so a JSONException sends nothing and
            // the callback gets an invalid-parameters error instead.
            executeRequest("postTag", host, Request.Method.POST, tag.toJson(), false, callback);
        } catch (JSONException e) {
            AuditEvent.e(e);
            ViewUtils.logException(e);
            if(callback != null) {
                callback.onResult(null, UserError.ofInvalidParameters(e));
            }
        }
    }

    /**
     * Проверка карты
     */
    public static StringRequest start3DsVerification(
            String cardNumber,
            String cardExpYear,
            String cardExpMonth,
            String cardCode,
            String cardHolder,
            String cardReturnUrlPart,
            String cardFailUrlPart,
            ResultCallback callback
    ) {

        String host = SettingsManager.getInstance().getHostUrl() + "/api/v2/payments/3ds/check";

        // The payload is assembled by String.format, and each value goes through escapeJson so
        // quotes or backslashes in the inputs cannot break the JSON. clientInfo is a JSON object
        // serialized into a string value, which is why its inner quotes are escaped twice. Expiry
        // becomes a timestamp on the first day of the month: year "2027" and month "05" give
        // 2027-05-01T00:00:00.000+00:00.
        String payload = String.format(
                "{" +
                        "\"url\":\"%s\"," +
                        "\"failUrl\":\"%s\"," +
                        "\"idtag\":{" +
                        "\"key\":\"%s\"," +
                        "\"code\":\"%s\"," +
                        "\"expiry\":\"%s\"," +
                        "\"description\":\"%s\"" +
                        "}," +
                        "\"actionType\":\"THREEDS_CHECK\"," +
                        "\"paymentParams\":{" +
                        "\"clientInfo\":\"{" +
                        "\\\"userAgent\\\":" +
                        "\\\"Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19\\\"," +
                        "\\\"browserLanguage\\\":\\\"bg-BG\\\"" +
                        "}\"" +
                        "}" +
                        "}",
                escapeJson(cardReturnUrlPart),
                escapeJson(cardFailUrlPart),
                escapeJson(cardNumber),
                escapeJson(cardCode),
                escapeJson(cardExpYear + "-" + cardExpMonth + "-" + "01T00:00:00.000+00:00"),
                escapeJson(cardHolder));

        // An earlier verification still queued is cancelled before the new one is sent.
        App.getRequestQueue().cancelAll("start3DsVerification");
        return executeRequest("start3DsVerification", host, Request.Method.POST, payload, true, callback);
    }

    /**
     * Экранирование значения для подстановки внутрь JSON-строки
     */
    private static String escapeJson(String value) {
        // JSONObject.quote returns the escaped value wrapped in double quotes, and the substring
        // strips those quotes so the text fits between the quotes already in the template: a"b is
        // quoted to "a\"b" and returned as a\"b.
        if (value == null) {
            return null;
        }
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    private static void startBusListRequest(BusListRequest.BusListCallback callback) {
        // Requests a single page of up to 2500 devices; BusListRequest parses the reply into a map
        // keyed by bus id.
        String host = SettingsManager.getInstance().getHostUrl() + "/api/v2/services/devices?page=0&page_size=2500";
        AuditEvent.d("net", "startBusListRequest, url: " + host);
        Response.Listener<HashMap<Long, BusRaw>> listener = (HashMap<Long, BusRaw> data) -> ServerApi.deliverBusList(callback, data);
        Response.ErrorListener error = (VolleyError e) -> ServerApi.failBusList(callback, e);
        // The anonymous subclass sends an empty JSON-typed body and the same headers as
        // executeRequest. The headers are built on each getHeaders call, so the token is read then
        // and not when the request is created.
        Request<HashMap<Long, BusRaw>> request = new BusListRequest(Request.Method.GET, host, listener, error) {
            @Override
            public byte[] getBody() {
                return new byte[0];
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("authorization", "Bearer " + App.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // This is the tag that loadBusList cancels on its next call.
        request.setTag("loadTransportItems");
        request.setRetryPolicy(new DefaultRetryPolicy(10_000, 1, 1));
        App.getRequestQueue().add(request);
    }

    private static void startRouteRequest(RouteListRequest.RouteListCallback callback) {
        String url = SettingsManager.getInstance().getHostUrl() + "/api/v2/services?page_size=2500";

        // When a last-selected city id is stored, the request is narrowed to it through fieldIds;
        // the URL already has a query string, so the parameter is joined with &.
        if (!TextUtils.isEmpty(Prefs.getString("mapLastCityId"))) {
            url += "&fieldIds=" + Prefs.getString("mapLastCityId");
        }

        Response.Listener<RouteRegistry> listener = (RouteRegistry data) -> ServerApi.deliverRoutes(callback, data);
        Response.ErrorListener error = (VolleyError e) -> ServerApi.failRoutes(callback, e);

        // The reply is turned into a RouteRegistry in RouteListRequest.parseNetworkResponse; this
        // subclass only supplies the empty body and the auth headers.
        Request<RouteRegistry> request = new RouteListRequest(Request.Method.GET, url, listener, error) {
            @Override
            public byte[] getBody() {
                return new byte[0];
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("authorization", "Bearer " + App.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        request.setTag("loadRouteData");
        request.setRetryPolicy(new DefaultRetryPolicy(10_000, 1, 1));
        App.getRequestQueue().add(request);
    }

    /**
     * Shared path for string-result calls. The request is returned so that callers such as
     * start3DsVerification can change its cache and retry settings after it is queued.
     */
    private static StringRequest executeRequest(String tag, String host, int method, String payload, boolean sendOnce, ResultCallback callback) {
        Response.Listener<String> listener = (data) -> ServerApi.deliverString(callback, data);
        Response.ErrorListener error = (VolleyError e) -> ServerApi.failString(callback, e);


        StringRequest request = new StringRequest(method, host, listener, error) {
            @Override
            public byte[] getBody() {
                // A null payload, as for GET calls, sends an empty body; otherwise the payload is
                // sent as UTF-8 bytes.
                if (payload != null) {
                    return payload.getBytes(StandardCharsets.UTF_8);
                }
                return new byte[0];
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("authorization", "Bearer " + App.getAccessToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        request.setTag(tag);
        // Default policy: a 10-second timeout, one retry and a backoff multiplier of 1. A request
        // sent once (the card check) is not cached and has a 60-second timeout and zero retries;
        // both are set before the queue routes it.
        if (sendOnce) {
            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(60_000, 0, 1));
        } else {
            request.setRetryPolicy(new DefaultRetryPolicy(10_000, 1, 1));
        }
        App.getRequestQueue().add(request);
        return request;
    }

    /**
     * Returns the error response body decoded as UTF-8, or null when there is no response or it is
     * empty; any decoding exception also gives null.
     */
    private static String readResponseBody(VolleyError error) {
        String result = null;
        try {
            if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                result = new String(error.networkResponse.data, StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
        }
        return result;
    }
}
