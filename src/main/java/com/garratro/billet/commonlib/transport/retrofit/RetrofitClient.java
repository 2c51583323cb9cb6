/*
 * Wraps one Retrofit/OkHttp client for the app's backend. Each public method builds a request
 * object, creates a proxy for one of the private endpoint interfaces and enqueues the call
 * asynchronously. Every call passes through attachAuthHeaders and a logging interceptor, and a 401
 * reply goes to handleUnauthorized, which refreshes or renews the bearer token and retries.
 * Replies come back through ResultCallback for Gson-converted types, or through
 * ByteResponseCallback for raw bytes, which can feed BytesToBodyCallback and a BodyParser
 * subclass. Callers share the singleton from getInstance, whose settings are fixed at construction
 * until clearInstance drops it.
 */
package com.garratro.billet.commonlib.transport.retrofit;

import android.text.TextUtils;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import okhttp3.Authenticator;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.Check3dsRequestENR;
import com.garratro.billet.commonlib.data.Confirm3Ds10Request;
import com.garratro.billet.commonlib.data.Confirm3Ds10Response;
import com.garratro.billet.commonlib.data.Confirm3Ds20Result;
import com.garratro.billet.commonlib.data.FcmTokenRequestResponse;
import com.garratro.billet.commonlib.data.FieldDto;
import com.garratro.billet.commonlib.data.FieldPostDto;
import com.garratro.billet.commonlib.data.MojaTopupRequest;
import com.garratro.billet.commonlib.data.MojaTopupResponse;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.PurchaseFareRequest;
import com.garratro.billet.commonlib.data.Request3DsComplete;
import com.garratro.billet.commonlib.data.Request3DsHyperPayCheck;
import com.garratro.billet.commonlib.data.Request3DsMpesa;
import com.garratro.billet.commonlib.data.Request3DsRegister;
import com.garratro.billet.commonlib.data.RequestAddTagToAclWhite;
import com.garratro.billet.commonlib.data.RequestAddVirtualCard;
import com.garratro.billet.commonlib.data.RequestCommissionMpesa;
import com.garratro.billet.commonlib.data.RequestEditCode;
import com.garratro.billet.commonlib.data.RequestQrPayMpesa;
import com.garratro.billet.commonlib.data.RequestQrTicket;
import com.garratro.billet.commonlib.data.RequestTagBlocking;
import com.garratro.billet.commonlib.data.RequestTopupVictoria;
import com.garratro.billet.commonlib.data.RequestTopupYemenAccount;
import com.garratro.billet.commonlib.data.RequestTopupYemenTag;
import com.garratro.billet.commonlib.data.RequestTransferComplete;
import com.garratro.billet.commonlib.data.RequestTransferStart;
import com.garratro.billet.commonlib.data.RequestWithdrawYemen;
import com.garratro.billet.commonlib.data.Response3DsCheck;
import com.garratro.billet.commonlib.data.Response3DsComplete;
import com.garratro.billet.commonlib.data.Response3DsHyperPayCheck;
import com.garratro.billet.commonlib.data.Response3DsHyperPayConfirm;
import com.garratro.billet.commonlib.data.Response3DsRegister;
import com.garratro.billet.commonlib.data.ResponseCommissionMpesa;
import com.garratro.billet.commonlib.data.ResponseTagBalance;
import com.garratro.billet.commonlib.data.ResponseTopupVictoria;
import com.garratro.billet.commonlib.data.ResponseTransferComplete;
import com.garratro.billet.commonlib.data.ResponseTransferStart;
import com.garratro.billet.commonlib.data.ResponseWithdrawYemen;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.common.QrRequest;
import com.garratro.billet.commonlib.data.common.QrResponse;
import com.garratro.billet.commonlib.data.common.RouteRaw;
import com.garratro.billet.commonlib.data.common.SubscriptionRaw;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.data.common.TransportItem;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.CoachRaw;
import com.garratro.billet.commonlib.data.dto.DebtPayRequest;
import com.garratro.billet.commonlib.data.dto.EventEntryRaw;
import com.garratro.billet.commonlib.data.dto.ExternalParameter;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.ListEventRaw;
import com.garratro.billet.commonlib.data.dto.NewsItemRaw;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.ServiceStopRaw;
import com.garratro.billet.commonlib.data.dto.SupportField;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.data.dtotrain.Check3dsResponse;
import com.garratro.billet.commonlib.data.dtotrain.LockTicketRequestMoja;
import com.garratro.billet.commonlib.data.dtotrain.LockTicketsRequest;
import com.garratro.billet.commonlib.data.dtotrain.LockedTicket;
import com.garratro.billet.commonlib.data.dtotrain.LockedTicketResultMoja;
import com.garratro.billet.commonlib.data.dtotrain.PayTicketRequestMojaDebug;
import com.garratro.billet.commonlib.data.dtotrain.PaymentRequestMoja;
import com.garratro.billet.commonlib.data.dtotrain.PaymentResultMoja;
import com.garratro.billet.commonlib.data.dtotrain.SearchResultMoja;
import com.garratro.billet.commonlib.data.dtotrain.Station;
import com.garratro.billet.commonlib.data.dtotrain.TicketReturnRequest;
import com.garratro.billet.commonlib.data.dtotrain.TicketReturnResponse;
import com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmRequest;
import com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmResponse;
import com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmResponseMoja;
import com.garratro.billet.commonlib.data.dtotrain.TrainInstanceConfig;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.data.dtotrain.TrainResult;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicket;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.Credentials;

import java.io.CharArrayReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import org.greenrobot.eventbus.EventBus;

import prefs.Prefs;

import app.accounts.AccountStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Most methods return nothing; those that return the Call let the caller cancel it. A canceled
 * call reaches the callback only through onFailure, as AuthException.canceled(), never as a
 * result.
 */
public class RetrofitClient {

    /**
     * Created lazily and shared by all callers; replaced only after clearInstance sets it back to
     * null.
     */
    private static RetrofitClient instance;

    /**
     * Synchronized on the class so two threads racing on first use cannot build two clients. The
     * first call runs the constructor, which reads Prefs and SettingsManager, so those must be
     * usable by then.
     */
    public static synchronized RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    /**
     * Lets callers test for an existing client without building one, since getInstance would
     * construct it and read settings as a side effect.
     */
    public static synchronized boolean isInstanceCreated() {
        return instance != null;
    }


    private final String host;

    /**
     * Built once in the constructor. Every public method creates its endpoint proxy from it, so
     * all calls share the same OkHttp client, interceptors, dispatcher limits and Gson converter.
     */
    private final Retrofit api;

    /**
     * Read from Prefs once and sent as Accept-Language. A later locale change takes effect only
     * after clearInstance and a new getInstance.
     */
    private final String localeTag;


    private RetrofitClient() {
        localeTag = Prefs.getString("locale");
        // Only the scheme prefix is stripped, so any port or path still in the setting stays in
        // the Host header value.
        host = SettingsManager.getInstance().getHostUrl()
                .replace("http://", "")
                .replace("https://", "");


        // The lambdas capture this instance, so the interceptor can read its localeTag and host
        // fields and the authenticator can delegate to the static handler.
        Interceptor authHeadersInterceptor = chain -> attachAuthHeaders(chain);
        // OkHttp calls the authenticator when a response has status 401. A non-null return is sent
        // as a retry; null ends the call with that 401 response.
        Authenticator authenticator = (route, response) -> handleUnauthorized(route, response);

        // Check3dsResponse gets custom parsing so that a reply missing url, ordernumber or
        // paymentParams yields an object with isParsed unset instead of a failed call.
        JsonDeserializer<Check3dsResponse> checkResponseJsonDeserializer = (json, typeOfT, context) -> RetrofitClient.parseCheck3dsResponse(json, typeOfT, context);

        // Read once. When true the level is BODY and every log line goes to the audit log; when
        // false the level is BASIC and logTraffic drops each line, so nothing is recorded.
        final boolean logTraffic = Prefs.getBoolean("logAllTraffic");
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Check3dsResponse.class, checkResponseJsonDeserializer)
                .create();
        HttpLoggingInterceptor.Level logLevel = (logTraffic) ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC;
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(s -> logTraffic(logTraffic, s));
        logInterceptor.setLevel(logLevel);
        // Authorization values are masked in every log line, so bearer tokens stay out of the
        // audit log even at BODY level.
        logInterceptor.redactHeader("Authorization");

        // No response cache, 45-second connect, write and read timeouts, HTTP/1.1 only, and a pool
        // that keeps no idle connections after a call. The auth interceptor is added before the
        // logger, so logged requests already carry the app headers.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cache(null)
                .connectTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .connectionPool(new ConnectionPool(0, 5, TimeUnit.MINUTES))
                .retryOnConnectionFailure(true)
                .authenticator(authenticator)
                .addInterceptor(authHeadersInterceptor)
                .addInterceptor(logInterceptor)
                .build();
        // Caps the dispatcher at two asynchronous calls in flight. Further enqueued calls wait in
        // its queue, so a slow download delays every other request made through this client.
        okHttpClient.dispatcher().setMaxRequests(2);

        // Retrofit requires the base URL to end in '/'. Endpoint paths without a leading slash
        // resolve under it, while paths that start with '/' resolve from the host root.
        this.api = new Retrofit.Builder()
                .baseUrl(SettingsManager.getInstance().getHostUrl() + '/')
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();
    }

    /**
     * Application interceptor, run once per call. When AppUtils.isFridaPortOpen() is true it posts
     * a ParcelableInt event instead of decorating the request. Otherwise it adds locale, Accept,
     * User-agent, Host and bearer Authorization headers.
     */
    private okhttp3.Response attachAuthHeaders(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        Request request;
        if (AppUtils.isFridaPortOpen()) {
            // The request goes out unchanged, without the app headers
            EventBus.getDefault().post(new ParcelableInt());
            request = original;
        } else {
            // App.getAccessToken() is read per request, so a token stored by handleUnauthorized
            // applies to the next call without rebuilding the client.
            request = original.newBuilder()
                    .addHeader("Accept-Language", localeTag)
                    .addHeader("Accept", "*/*")
                    .addHeader("User-agent", "com.example.android.wallet")
                    .addHeader("Host", host)
                    .addHeader("Authorization", "Bearer " + App.getAccessToken())
                    .build();
        }

        return chain.proceed(request);
    }

    // Retries with a refreshed token, then with a login from the stored credentials
    private static Request handleUnauthorized(Route route, okhttp3.Response response) {
        // First gives up on a reply that says the session expired. peekBody copies at most 2048
        // bytes without consuming the response, and the check is case-insensitive. An unreadable
        // body is ignored and the recovery below still runs.
        byte[] body = null;
        try {
            if (response.body() != null) {
                body = response.peekBody(2048).bytes();
            }
            if (body != null && new String(body, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT).contains("session expired")) {
                // A match posts an IntParcelable event and returns null, so OkHttp hands the 401
                // to the caller's callback with no retry.
                EventBus.getDefault().post(new IntParcelable());
                return null;
            }
        } catch (IOException ignored) {}

        // A 401 that follows an earlier 401 already carried a renewed token, so it is not retried.
        if (response.priorResponse() != null && response.priorResponse().code() == 401) {
            return null;
        }

        // Without stored credentials there is nothing to log in with, so an IntParcelable event is
        // posted and the method falls through to return null.
        Credentials credentials = new AccountStore(App.getContext()).reloadCredentials();
        if (credentials == null) {
            EventBus.getDefault().post(new IntParcelable());
        } else {
            UserApiClient userApiClient = UserApiClient.fromSettings();
            String refreshToken;
            String accessToken;
            // First recovery path: when a refresh token is stored under "s26", exchange it
            // synchronously on this OkHttp thread. Only when both new tokens are non-empty are
            // they saved and the failed request rebuilt. Any exception is recorded and control
            // falls through to the login path.
            if (!TextUtils.isEmpty(Prefs.getString("s26"))) {
                try {
                    UserApiClient.TokenResponse tokenResponse = userApiClient.refreshTokenBlocking(Prefs.getString("s26"));
                    refreshToken = tokenResponse.refreshToken;
                    accessToken = tokenResponse.accessToken;
                    if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {
                        App.setAccessToken(accessToken);
                        Prefs.putString("s26", refreshToken);
                        // header() replaces the old Authorization value. The retry does not pass
                        // through application interceptors again, so the other headers from
                        // attachAuthHeaders are carried over from the failed request.
                        return response.request().newBuilder()
                                .header("Authorization", "Bearer " + App.getAccessToken())
                                .build();
                    }
                } catch (Exception ex) {
                    AuditEvent.recordError(ex);
                }
            }
            // Second recovery path: when sessions are disabled in settings, log in again with the
            // stored username and password and save the tokens as above. When sessions are
            // enabled, post an IntParcelable event instead and give up.
            if (!SettingsManager.getInstance().isSessionsEnabled()) {
                try {
                    UserApiClient.TokenResponse tokenResponse = userApiClient.loginBlocking(credentials.username, credentials.password);
                    refreshToken = tokenResponse.refreshToken;
                    accessToken = tokenResponse.accessToken;
                    if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {
                        App.setAccessToken(accessToken);
                        Prefs.putString("s26", refreshToken);
                        return response.request().newBuilder()
                                .header("Authorization", "Bearer " + App.getAccessToken())
                                .build();
                    }
                } catch (Exception ex) {
                    AuditEvent.recordError(ex);
                }
            } else {
                EventBus.getDefault().post(new IntParcelable());
            }

        }
        // Null means no retry. OkHttp returns the 401 to Retrofit, and ResultCallback reports it
        // as unexpectedResponse with code 401.
        return null;
    }

    /**
     * Re-parses the Gson element with org.json. It requires a non-empty url, a non-empty
     * ordernumber and a non-empty paymentParams object, and form-encodes each key and value as
     * UTF-8, so "a b&c" is stored as "a+b%26c". Any failure, including a non-object element, is
     * logged, and the object is returned anyway with isParsed as constructed, perhaps with url or
     * ordernumber already filled.
     */
    private static Check3dsResponse parseCheck3dsResponse(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Check3dsResponse result = new Check3dsResponse();
        try {
            String jsonObjectString = json.getAsJsonObject().toString();
            JSONObject object = new JSONObject(jsonObjectString);
            // getString throws when the key is absent, which ends in the catch just like an empty
            // value.
            result.url = object.getString("url");
            if (TextUtils.isEmpty(result.url)) {
                throw new JSONException("Bad parserCheck3dsResponse response: empty url");
            }
            result.ordernumber = object.getString("ordernumber");
            if (TextUtils.isEmpty(result.ordernumber)) {
                throw new JSONException("Bad parserCheck3dsResponse response: empty ordernumber");
            }
            JSONObject paymentParams = object.getJSONObject("paymentParams");
            result.paymentParams = new HashMap<>();
            Iterator<String> keyIterator = paymentParams.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String value = URLEncoder.encode(paymentParams.getString(key), StandardCharsets.UTF_8.name());
                result.paymentParams.put(URLEncoder.encode(key, StandardCharsets.UTF_8.name()), value);
            }
            // Checked after the loop, so a reply whose paymentParams is {} still leaves isParsed
            // unset.
            if (result.paymentParams.size() == 0) {
                throw new JSONException("Bad parserCheck3dsResponse response: empty paymentParams");
            }
            // Set last, so isParsed being true proves that every check above passed.
            result.isParsed = true;
        } catch (Exception e) {
            AuditEvent.recordError(e);
            AppUtils.logException(e);
        }
        return result;
    }

    /**
     * Sink for HttpLoggingInterceptor; lines are forwarded to the audit log under the "net" tag
     * only when logTraffic is true.
     */
    private static void logTraffic(boolean logTraffic, String s) {
        if (logTraffic) {
            AuditEvent.record("net", s);
        }
    }


    /**
     * Like the methods below, it creates a proxy from api and enqueues it. ResultCallback delivers
     * on Retrofit's callback executor, which on Android is the main thread.
     */
    public void getExternalParameters(ApiCallback<List<ExternalParameter>> callback) {
        TrainApi service = api.create(TrainApi.class);
        service.getExtParams().enqueue(new ResultCallback<>(callback));
    }


    /**
     * Throws IllegalArgumentException synchronously, before any request, when both contacts are
     * null; a single null is passed on in RequestEditCode.
     */
    public void editUserContacts(String email, String phoneNumber, ApiCallback<Void> callback) {
        if (email == null && phoneNumber == null) {
            throw new IllegalArgumentException("Email and Phone cannot be both null");
        }

        RequestEditCode request = new RequestEditCode(email, phoneNumber);
        UserApi service = api.create(UserApi.class);
        service.sendContactChangeCode(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Queries the fares path for the terminal and code, receives raw bytes and decodes them with
     * SubscriptionListParser. A body that fails to parse arrives as an empty list with no error.
     */
    public void getSubscriptions(String terminalId, String code, ApiCallback<List<SubscriptionRaw>> callback) {
        SubscriptionListParser parser = new SubscriptionListParser();
        MainApi service = api.create(MainApi.class);
        service.getFares(terminalId, code).enqueue(new ByteResponseCallback(new BytesToBodyCallback<>(callback, parser)));
    }

    /**
     * Blocking always posts to the acl path. isUsePutDelete, used across this class, picks between
     * PUT or DELETE verbs and POST to matching edit or delete paths; here unblocking sends DELETE
     * with a body or POST to acl/delete.
     */
    public void setTagBlocked(String sn, boolean blocked, String code, ApiCallback<Void> callback) {
        Call<Void> call;
        if (blocked) {
            call = api.create(PaymentApi.class).blockTag(new RequestTagBlocking(sn, code));
        } else {
            if (SettingsManager.getInstance().isUsePutDelete()) {
                call = api.create(PaymentApi.class).unblockTag(new RequestTagBlocking(sn, code));
            } else {
                call = api.create(PaymentApi.class).deleteTag(new RequestTagBlocking(sn, code));
            }
        }
        call.enqueue(new ResultCallback<>(callback));
    }

    /**
     * Returns the fields list as a Paged, converted directly by Gson.
     */
    public void getFields(ApiCallback<Paged<FieldDto>> callback) {
        UserApi service = api.create(UserApi.class);
        service.getFieldsPaged().enqueue(new ResultCallback<>(callback));
    }

    /**
     * FieldPostDto.create wraps the list into the posted body.
     */
    public void postFields(List<FieldDto> params, ApiCallback<Void> callback) {
        UserApi service = api.create(UserApi.class);
        service.addUserFields(com.garratro.billet.commonlib.data.FieldPostDto.create(params)).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Host as stored at construction, without scheme.
     */
    public String getHost() {
        return host;
    }

    /**
     * Sends a MojaTopupRequest body to the shared payments/3ds/check path.
     */
    public void topupMoja(long accountId, int amount, String text, String code, ApiCallback<MojaTopupResponse> callback) {
        PaymentApi service = api.create(PaymentApi.class);
        service.topupMoja(new MojaTopupRequest(accountId, amount, text, code)).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Delivers raw bytes through ByteResponseCallback. A success with no body gives an empty
     * array, not an error.
     */
    public void downloadReceiptPdf(long eventId, ApiCallback<byte[]> callback) {
        PaymentApi service = api.create(PaymentApi.class);
        service.receiptPdf(eventId).enqueue(new ByteResponseCallback(callback));
    }

    /**
     * step is passed through unchanged in the request body.
     */
    public void topupYemenAccount(long eventId, String step, long amount, ApiCallback<Void> callback) {
        RequestTopupYemenAccount request = new RequestTopupYemenAccount(eventId, step, amount);
        PaymentApi service = api.create(PaymentApi.class);
        service.topupYemenAccount(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Tops up a card (tag) from the user's account; the amount is in minor units.
     */
    public void topUpFromAccount(long amount, String userId, long tagId, ApiCallback<Void> callback) {
        PaymentApi service = api.create(PaymentApi.class);
        service.topUpFromAccount(new com.garratro.billet.commonlib.data.RequestTopupFromAccount(amount, userId, tagId))
                .enqueue(new ResultCallback<>(callback));
    }

    /**
     * Posts to payments/3ds/check with both account ids and the test mode text.
     */
    public void check3dsHyperPay(String testMode, long amount, long account_id_in, long account_id_out, ApiCallback<Response3DsHyperPayCheck> callback) {
        PaymentApi service = api.create(PaymentApi.class);
        Request3DsHyperPayCheck request = new Request3DsHyperPayCheck(testMode, amount, account_id_in, account_id_out);
        service.check3dsHyperPay(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Sends a RequestTopupYemenTag body to the same check path as the account top-up.
     */
    public void topupYemenTag(long tagId, String step, long amount, ApiCallback<Void> callback) {
        RequestTopupYemenTag request = new RequestTopupYemenTag(tagId, step, amount);
        PaymentApi service = api.create(PaymentApi.class);
        service.topupTag(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * The order id travels as the ordernumber query parameter on a POST with no body.
     */
    public void confirmHyperPay(String orderId, ApiCallback<Response3DsHyperPayConfirm> callback) {
        PaymentApi service = api.create(PaymentApi.class);
        service.confirmHyperPay(orderId).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Posts the transfer uid and code to the transfer/complete path.
     */
    public void completeTransfer(String transferUid, String code, ApiCallback<ResponseTransferComplete> callback) {
        RequestTransferComplete request = new RequestTransferComplete(transferUid, code);
        MainApi service = api.create(MainApi.class);
        service.transferComplete(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Posts source account, target account and amount to the transfer path.
     */
    public void startTransfer(long accountIdFrom, long accountIdTo, long amount, ApiCallback<ResponseTransferStart> callback) {
        RequestTransferStart request = new RequestTransferStart(accountIdFrom, accountIdTo, amount);
        MainApi service = api.create(MainApi.class);
        service.transferStart(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Asks the charge path for the commission on the given amount.
     */
    public void requestCommissionMpesa(long amount, ApiCallback<ResponseCommissionMpesa> callback) {
        RequestCommissionMpesa request = new RequestCommissionMpesa(amount);
        PaymentApi service = api.create(PaymentApi.class);
        service.commissionMpesa(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Sends the account's raw form for the account id to the edit endpoint: PUT, or POST to
     * accounts/edit when isUsePutDelete is off. The server's AccountRaw is returned.
     */
    public void getAccountInfo(Account account, ApiCallback<AccountRaw> callback) {
        Call<AccountRaw> call;
        if (SettingsManager.getInstance().isUsePutDelete()) {
            call = api.create(MainApi.class).editAccount(account.getId(), account.toRaw());
        } else {
            call = api.create(MainApi.class).editAccountPost(account.getId(), account.toRaw());
        }
        call.enqueue(new ResultCallback<>(callback));
    }

    /**
     * Fetches a single asset by id from the assets path.
     */
    public void getNewsItem(long newsItemId, ApiCallback<NewsItemRaw> callback) {
        MainApi service = api.create(MainApi.class);
        service.getNewsItemCall(newsItemId).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Person id goes unescaped into the path, since the path parameter is marked encoded.
     */
    public void updatePerson(TrainPerson person, ApiCallback<TrainPerson> callback) {
        Call<TrainPerson> call;
        if (SettingsManager.getInstance().isUsePutDelete()) {
            call = api.create(TrainApi.class).updatePersonCall(person.id, person);
        } else {
            call = api.create(TrainApi.class).editPerson(person.id, person);
        }
        call.enqueue(new ResultCallback<>(callback));
    }

    /**
     * A null userFieldId leaves out the fieldIds query, because Retrofit omits null query values.
     */
    public void getNewsPaged(Long userFieldId, ApiCallback<Paged<NewsItemRaw>> callback) {
        MainApi service = api.create(MainApi.class);
        service.getAssetsPaged(userFieldId).enqueue(new ResultCallback<>(callback));
    }

    /**
     * PUT to the user path, or POST to user/edit when isUsePutDelete is off.
     */
    public void updateProfile(UserProfile profile, ApiCallback<Void> callback) {
        Call<Void> call;
        if (SettingsManager.getInstance().isUsePutDelete()) {
            call = api.create(MainApi.class).updateUser(profile);
        } else {
            call = api.create(MainApi.class).updateUserProfile(profile);
        }
        call.enqueue(new ResultCallback<>(callback));
    }

    /**
     * type is always 0, and an empty station prefix setting is sent as the literal "none". The obs
     * path starts with '/', so it resolves from the host root.
     */
    public void getStations(ApiCallback<List<Station>> callback) {
        int type = 0;
        String prefix;
        if (TextUtils.isEmpty(SettingsManager.getInstance().getStationPrefix())) {
            prefix = "none";
        } else {
            prefix = SettingsManager.getInstance().getStationPrefix();
        }
        api.create(TrainApi.class).getStationsObs(type, prefix).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Sends the amount and step to the withdrawal path.
     */
    public void withdrawYemen(long amount, String step, ApiCallback<ResponseWithdrawYemen> callback) {
        RequestWithdrawYemen request = new RequestWithdrawYemen(amount, step);
        PaymentApi service = api.create(PaymentApi.class);
        service.withdraw(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * prefix is sent as the localeString query parameter.
     */
    public void getTicketPdf(long ticketId, String prefix, ApiCallback<byte[]> callback) {
        PaymentApi service = api.create(PaymentApi.class);
        service.downloadReceiptPdf(ticketId, prefix).enqueue(new ByteResponseCallback(callback));
    }

    /**
     * Fetches the saved persons as a Paged.
     */
    public void getPersons(ApiCallback<Paged<TrainPerson>> callback) {
        api.create(TrainApi.class).getPersons().enqueue(new ResultCallback<>(callback));
    }

    /**
     * Requests only page 0 with page size 1000; items beyond that are never fetched.
     */
    public void getTickets(ApiCallback<List<TicketRaw>> callback) {
        api.create(MainApi.class).getTicketsPaged(0, 1000).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Uses GET for the code removal path.
     */
    public void removeUserCode(ApiCallback<Void> callback) {
        api.create(UserApi.class).removeUserCode().enqueue(new ResultCallback<>(callback));
    }

    /**
     * A null userFieldId sends no fieldIds filter; only page 0 with page size 10000 is requested.
     */
    public void getServiceStops(Long userFieldId, ApiCallback<Paged<ServiceStopRaw>> callback) {
        List<Long> idList = userFieldId == null ? null : Collections.singletonList(userFieldId);
        api.create(MainApi.class).getStopsPaged(0, 10000, idList).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Same prefix fallback to "none" as getStations, but queries the v2 stations path under the
     * base URL.
     */
    public void getStationsWithPrefix(ApiCallback<List<Station>> callback) {
        String prefix;
        if (TextUtils.isEmpty(SettingsManager.getInstance().getStationPrefix())) {
            prefix = "none";
        } else {
            prefix = SettingsManager.getInstance().getStationPrefix();
        }
        api.create(TrainApi.class).getStations(0, prefix).enqueue(new ResultCallback<>(callback));
    }

    /**
     * The tag serial goes out as the alias query value.
     */
    public void getTagBalance(String sn, ApiCallback<ResponseTagBalance> callback) {
        api.create(MainApi.class).getBalance(sn).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Returns the Call so the caller can cancel the QR request.
     */
    public Call<QrResponse> getQr(NfcTag tag, ApiCallback<QrResponse> callback) {
        Call<QrResponse> call = api.create(PaymentApi.class).qrCode(new QrRequest(tag));
        call.enqueue(new ResultCallback<>(callback));
        return call;
    }

    /**
     * Decodes the tag list with TagListParser; a body that fails to parse arrives as an empty
     * list.
     */
    public void getTags(ApiCallback<List<TagRaw>> callback) {
        TagListParser parser = new TagListParser();
        MainApi service = api.create(MainApi.class);
        Call<ResponseBody> call = service.getTagsList();
        call.enqueue(new ByteResponseCallback(new BytesToBodyCallback<>(callback, parser)));
    }

    /**
     * The code goes unescaped into the ticket path segment, and the station prefix setting is sent
     * as the prefix query, left out when null. ReceiptCallback treats a missing body as an error.
     */
    public Call<ResponseBody> getReceiptPdfByCode(String code, ApiCallback<byte[]> callback) {
        Call<ResponseBody> call = api.create(TrainApi.class).ticketPdf(code, SettingsManager.getInstance().getStationPrefix());
        call.enqueue(new ReceiptCallback(callback));
        return call;
    }

    /**
     * The prefix, or "none" when empty, is used as the configuration key in the path.
     */
    public void getTrainConfig(ApiCallback<TrainInstanceConfig> callback) {
        String prefix;
        if (TextUtils.isEmpty(SettingsManager.getInstance().getStationPrefix())) {
            prefix = "none";
        } else {
            prefix = SettingsManager.getInstance().getStationPrefix();
        }
        api.create(TrainApi.class).getTrainConfigs(prefix).enqueue(new ResultCallback<>(callback));
    }

    /**
     * A userFieldId of null or 0 means no filter. The values 13 and 14 go out as two repeated
     * excludedWoType query parameters.
     */
    public void getTransportItems(Long userFieldId, ApiCallback<Paged<TransportItem>> callback) {
        List<Long> idList = userFieldId == null || userFieldId == 0 ? null : Collections.singletonList(userFieldId);
        Long[] types = {13L, 14L};
        api.create(MainApi.class).getDevicesPaged(0, 1000, idList, Arrays.asList(types)).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Null or 0 means no filter; only page 0 with page size 2500 is requested.
     */
    public void getRoutes(Long userFieldId, ApiCallback<Paged<RouteRaw>> callback) {
        List<Long> idList = userFieldId == null || userFieldId == 0 ? null : Collections.singletonList(userFieldId);
        api.create(MainApi.class).getRoutesPaged(0, 2500, idList).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Reads the user's fields as one FieldPostDto.
     */
    public void getUserFields(ApiCallback<FieldPostDto> callback) {
        api.create(UserApi.class).getUserFieldsPost().enqueue(new ResultCallback<>(callback));
    }

    /**
     * The key and flags are fixed in the endpoint's query string.
     */
    public void getSupportFields(ApiCallback<List<SupportField>> callback) {
        api.create(MainApi.class).getSupportFieldsList().enqueue(new ResultCallback<>(callback));
    }

    /**
     * Loads the profile, converted directly by Gson.
     */
    public void getUserProfile(ApiCallback<UserProfile> callback) {
        api.create(MainApi.class).getUserProfileRaw().enqueue(new ResultCallback<>(callback));
    }

    /**
     * Posts a new person and returns the saved copy.
     */
    public void createPerson(TrainPerson personInfo, ApiCallback<TrainPerson> callback) {
        api.create(TrainApi.class).createPersonCall(personInfo).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Posts the serial to the acl path, as blockTag does, but with a RequestAddTagToAclWhite body.
     */
    public void addAclTag(String sn, ApiCallback<Void> callback) {
        api.create(PaymentApi.class).addTagToAcl(new RequestAddTagToAclWhite(sn)).enqueue(new ResultCallback<>(callback));
    }

    /**
     * The reply is built by parseCheck3dsResponse, so a successful HTTP reply can still carry
     * isParsed unset; callers must check it.
     */
    public void check3ds(Check3dsRequestENR request, ApiCallback<Check3dsResponse> callback) {
        api.create(TrainApi.class).check3dsTrain(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Returns the Call so the caller can cancel; the top-up check goes to payments/3ds/check.
     */
    public Call<ResponseTopupVictoria> topupVictoria(long accountId, double amount, ApiCallback<ResponseTopupVictoria> callback) {
        Call<ResponseTopupVictoria> call = api.create(Payment3dsApi.class).checkTopupVictoria(new RequestTopupVictoria(accountId, amount));
        call.enqueue(new ResultCallback<>(callback));
        return call;
    }

    /**
     * Posts to the lock_ticket path from the host root.
     */
    public void lockTickets(LockTicketsRequest request, ApiCallback<List<LockedTicket>> callback) {
        api.create(TrainApi.class).lockTicketsCall(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Builds Request3DsMpesa from amount, mode and accountId only.
     */
    public void check3dsMpesa(long amount, String mode, long accountId, double commission, double tax, ApiCallback<Response3DsCheck> callback) {
        Request3DsMpesa request = new Request3DsMpesa(amount, mode, accountId);
        api.create(PaymentApi.class).check3dsMpesa(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Same lock_ticket path as lockTickets, with Moja request and result types.
     */
    public void lockTicketMoja(LockTicketRequestMoja resultMoja, ApiCallback<List<LockedTicketResultMoja>> callback) {
        api.create(TrainApi.class).lockTicketMojaCall(resultMoja).enqueue(new ResultCallback<>(callback));
    }

    /**
     * All values are copied in order into one Request3DsComplete; the Call is returned for
     * cancellation.
     */
    public Call<Response3DsComplete> complete3ds(String orderNumber, String code, String id, String cardHidden,
                                                 String txId, String messageId, String nonce, String tsId,
                                                 String userName, String resultSha, String status,
                                                 ApiCallback<Response3DsComplete> callback) {
        Call<Response3DsComplete> call = api.create(PaymentApi.class).complete3ds(new Request3DsComplete(orderNumber, code, id, cardHidden,
                txId, messageId, nonce, tsId, userName, resultSha, status));
        call.enqueue(new ResultCallback<>(callback));
        return call;
    }

    /**
     * Posts the debt id to the acl/reauth path.
     */
    public void payDebt(String debtId, ApiCallback<Void> callback) {
        PaymentApi service = api.create(PaymentApi.class);
        service.reauthDebt(new DebtPayRequest(debtId)).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Same path and request type as confirm3ds20; only the reply type read by Gson differs.
     */
    public Call<Confirm3Ds10Response> confirm3ds10(Confirm3Ds10Request request, ApiCallback<Confirm3Ds10Response> callback) {
        Call<Confirm3Ds10Response> call = api.create(Payment3dsApi.class).confirm3ds10(request);
        call.enqueue(new ResultCallback<>(callback));
        return call;
    }

    /**
     * The RequestQrPayMpesa constructor takes qrId before accountAlias, in a different order from
     * this method's parameters.
     */
    public void qrPayMpesa(long accountId, String accountAlias, String qrId, double amount, double commission, ApiCallback<Response3DsCheck> callback) {
        RequestQrPayMpesa request = new RequestQrPayMpesa(accountId, qrId, accountAlias, amount, commission);
        api.create(PaymentApi.class).qrPayMpesa(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Returns a Confirm3Ds20Result from the same confirm path as confirm3ds10.
     */
    public Call<Confirm3Ds20Result> confirm3ds20(Confirm3Ds10Request request, ApiCallback<Confirm3Ds20Result> callback) {
        Call<Confirm3Ds20Result> call = api.create(Payment3dsApi.class).confirm3ds20(request);
        call.enqueue(new ResultCallback<>(callback));
        return call;
    }

    /**
     * Posts the request to the buy_ticket_ext path and returns one response per ticket.
     */
    public void payTicketMoja(PayTicketRequestMojaDebug request, ApiCallback<List<TicketsConfirmResponseMoja>> callback) {
        api.create(TrainApi.class).buyTicketExt(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Posts the ticket confirmation to payments/3ds/confirm.
     */
    public void confirmTickets(TicketsConfirmRequest request, ApiCallback<TicketsConfirmResponse> callback) {
        api.create(TrainApi.class).confirmTicketsCall(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * The third argument to RequestQrTicket.forCode is always null here; the three qrTicket
     * methods share the qr/pay path and differ only in the factory used.
     */
    public void qrTicketForCode(long accountId, Long ticketId, String code, double amount, double commission, ApiCallback<ListEventRaw> callback) {
        RequestQrTicket request = RequestQrTicket.forCode(accountId, ticketId, null, code, amount, commission);
        api.create(PaymentApi.class).qrPayTicket(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Posts the account's raw form and returns the created AccountRaw.
     */
    public void createAccount(Account account, ApiCallback<AccountRaw> callback) {
        api.create(MainApi.class).createAccount(account.toRaw()).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Builds the request with forMpesaFromAccount from account, ticket and QR id.
     */
    public void qrTicketForMpesaAccount(long accountId, long ticketId, String qrId, ApiCallback<ListEventRaw> callback) {
        RequestQrTicket request = RequestQrTicket.forMpesaFromAccount(accountId, ticketId, qrId);
        api.create(PaymentApi.class).qrPayTicket(request).enqueue(new ResultCallback<>(callback));
    }

    public void addVirtualCard(String iconName, Fare fare, Account account, Account commission, ApiCallback<TagRaw> callback) {
        api.create(MainApi.class).createVirtualTag(new RequestAddVirtualCard(iconName, fare, account, commission)).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Builds the request with forDevice from the same three values.
     */
    public void qrTicketForDevice(long accountId, long ticketId, String qrId, ApiCallback<ListEventRaw> callback) {
        RequestQrTicket request = RequestQrTicket.forDevice(accountId, ticketId, qrId);
        api.create(PaymentApi.class).qrPayTicket(request).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Deletes the account whose id is passed as tag: DELETE, or POST to accounts/delete when
     * isUsePutDelete is off.
     */
    public void getAccount(long tag, ApiCallback<AccountRaw> callback) {
        Call<AccountRaw> call;
        if (SettingsManager.getInstance().isUsePutDelete()) {
            call = api.create(MainApi.class).deleteAccount(tag);
        } else {
            call = api.create(MainApi.class).deleteAccountPost(tag);
        }
        call.enqueue(new ResultCallback<>(callback));
    }

    /**
     * Wraps fare, tag and account in one PurchaseFareRequest and posts it to tickets.
     */
    public void purchaseFare(Account account, NfcTag tag, Fare fare, ApiCallback<TicketRaw> callback) {
        PaymentApi service = api.create(PaymentApi.class);
        service.buyTicket(new PurchaseFareRequest(fare, tag, account)).enqueue(new ResultCallback<>(callback));
    }

    /**
     * DELETE on the person path, or POST to persons/delete when isUsePutDelete is off.
     */
    public void deletePerson(TrainPerson personInfo, ApiCallback<TrainPerson> callback) {
        Call<TrainPerson> call;
        if (SettingsManager.getInstance().isUsePutDelete()) {
            call = api.create(TrainApi.class).deletePersonById(personInfo.id);
        } else {
            call = api.create(TrainApi.class).deletePerson(personInfo.id);
        }
        call.enqueue(new ResultCallback<>(callback));
    }

    /**
     * Posts to the v3 authorizations path with a fixed merchant_login header value.
     */
    public void payMoja(PaymentRequestMoja request, ApiCallback<PaymentResultMoja> callback) {
        api.create(TrainApi.class).payMojaCall(request, "MERCHANT_LOGIN_PLACEHOLDER").enqueue(new ResultCallback<>(callback));
    }

    /**
     * The tag id is turned into text for the path; DELETE or POST to idtags/delete.
     */
    public void deleteTag(NfcTag tag, ApiCallback<Void> callback) {
        Call<Void> call;
        if (SettingsManager.getInstance().isUsePutDelete()) {
            call = api.create(MainApi.class).deleteTagByIdDelete(tag.getId() + "");
        } else {
            call = api.create(MainApi.class).deleteTagById(tag.getId() + "");
        }
        call.enqueue(new ResultCallback<>(callback));
    }

    /**
     * All values are copied into one Request3DsRegister posted to the v3 register path; the Call
     * is returned.
     */
    public Call<Response3DsRegister> register3ds(String cost, String returnUrl, String description, String firstName, String lastName, String email, String phone, String passportSeries, String passportId, String passportIssuer, ApiCallback<Response3DsRegister> callback) {
        Call<Response3DsRegister> call = api.create(PaymentApi.class).register3ds(new Request3DsRegister(cost, returnUrl, description, firstName, lastName, email, phone, passportSeries, passportId, passportIssuer));
        call.enqueue(new ResultCallback<>(callback));
        return call;
    }

    /**
     * Removes the listed fields: DELETE with a body, or POST to user/fields/delete.
     */
    public void updateUserFields(List<FieldDto> params, ApiCallback<Void> callback) {
        Call<Void> call;
        if (SettingsManager.getInstance().isUsePutDelete()) {
            call = api.create(UserApi.class).removeUserFields(FieldPostDto.create(params));
        } else {
            call = api.create(UserApi.class).deleteUserFields(FieldPostDto.create(params));
        }
        call.enqueue(new ResultCallback<>(callback));
    }

    /**
     * The code is sent as a query parameter with either DELETE on the user path or POST to
     * user/delete.
     */
    public void deleteUserAccount(String code, ApiCallback<Void> callback) {
        Call<Void> call;
        if (SettingsManager.getInstance().isUsePutDelete()) {
            call = api.create(UserApi.class).deleteUser(code);
        } else {
            call = api.create(UserApi.class).deleteUserByCode(code);
        }
        call.enqueue(new ResultCallback<>(callback));
    }

    /**
     * The id is turned into text for the path. AccountParser decodes the bytes, so a body that
     * fails to parse gives an empty AccountRaw with no error.
     */
    public void getAccountDetail(long accountId, ApiCallback<AccountRaw> callback) {
        AccountParser parser = new AccountParser();
        MainApi service = api.create(MainApi.class);
        Call<ResponseBody> call = service.getAccountById(accountId + "");
        call.enqueue(new ByteResponseCallback(new BytesToBodyCallback<>(callback, parser)));
    }

    /**
     * Drops the shared client so the next getInstance rereads locale, host and logging settings.
     * Callers holding the old reference keep using the old client, and calls already enqueued on
     * it still complete.
     */
    public synchronized void clearInstance() {
        synchronized (RetrofitClient.class) {
            instance = null;
        }
    }

    /**
     * Decodes the account list with AccountListParser; a parse failure gives an empty list.
     */
    public void getAccounts(ApiCallback<List<AccountRaw>> callback) {
        AccountListParser parser = new AccountListParser();
        MainApi service = api.create(MainApi.class);
        Call<ResponseBody> call = service.getAccountsList();
        call.enqueue(new ByteResponseCallback(new BytesToBodyCallback<>(callback, parser)));
    }

    /**
     * apply is the only field set on the request; the ticket id goes unescaped into the path.
     * Returns the Call.
     */
    public Call<TicketReturnResponse> returnTicket(TrainTicket ticket, boolean apply, ApiCallback<TicketReturnResponse> callback) {
        TicketReturnRequest request = new TicketReturnRequest();
        request.apply = apply;
        Call<TicketReturnResponse> call = api.create(TrainApi.class).returnTicketCall(ticket.id, request);
        call.enqueue(new ResultCallback<>(callback));
        return call;
    }

    /**
     * Fetches all coaches as a plain list.
     */
    public void getCoaches(ApiCallback<List<CoachRaw>> callback) {
        api.create(TrainApi.class).getCoachesCall().enqueue(new ResultCallback<>(callback));
    }

    /**
     * Posts the FCM token, auth value and user id in one FcmTokenRequestResponse.
     */
    public void registerFcmToken(String fcm, String auth, Long userId, ApiCallback<FcmTokenRequestResponse> callback) {
        api.create(MainApi.class).registerFcm(new FcmTokenRequestResponse(fcm, auth, userId)).enqueue(new ResultCallback<>(callback));
    }

    /**
     * The query is fixed in the annotation: the first 20 tickets, newest created first.
     */
    public void getTrainTickets(ApiCallback<Paged<TrainTicket>> callback) {
        api.create(TrainApi.class).getTrainTickets().enqueue(new ResultCallback<>(callback));
    }

    /**
     * An id above zero updates the existing tag (PUT, or POST to idtags/edit); zero or a negative
     * id creates a new tag with POST.
     */
    public void saveTag(NfcTag tag, ApiCallback<TagRaw> callback) {
        Call<TagRaw> call;
        if (tag.getId() > 0) {
            if (SettingsManager.getInstance().isUsePutDelete()) {
                call = api.create(MainApi.class).updateTag(tag.getId() + "", TagRaw.fromNfcTag(tag));
            } else {
                call = api.create(MainApi.class).editTag(tag.getId() + "", TagRaw.fromNfcTag(tag));
            }
        } else {
            call = api.create(MainApi.class).createTag(TagRaw.fromNfcTag(tag));
        }
        call.enqueue(new ResultCallback<>(callback));
    }

    /**
     * Returns the Call so the caller can cancel the lookup.
     */
    public Call<EventEntryRaw> getEvent(long eventId, ApiCallback<EventEntryRaw> callback) {
        Call<EventEntryRaw> call = api.create(MainApi.class).getEventById(eventId);
        call.enqueue(new ResultCallback<>(callback));
        return call;
    }

    /**
     * Passes the values through as query parameters; returns the Call.
     */
    public Call<List<SearchResultMoja>> searchTrains(String from, String to, String date, boolean withTransfers, String fareKind, ApiCallback<List<SearchResultMoja>> callback) {
        Call<List<SearchResultMoja>> call = api.create(TrainApi.class).searchTickets(from, to, date, withTransfers, fareKind);
        call.enqueue(new ResultCallback<>(callback));
        return call;
    }

    /**
     * Prefers orderNumber and falls back to extOrderNumber. With both empty it returns without a
     * request, and the callback is never called. The unused query is null, so Retrofit leaves it
     * out.
     */
    public void getEventByOrder(String orderNumber, String extOrderNumber, ApiCallback<EventEntryRaw> callback) {
        Call<EventEntryRaw> call;
        if (!TextUtils.isEmpty(orderNumber)) {
            call = api.create(MainApi.class).getEventStatus(null, orderNumber);
        } else if (!TextUtils.isEmpty(extOrderNumber)) {
            call = api.create(MainApi.class).getEventStatus(extOrderNumber, null);
        } else {
            return;
        }
        call.enqueue(new ResultCallback<>(callback));
    }

    /**
     * skip_places_information is always sent as true.
     */
    public void searchTrainsDetailed(String from, String to, String date, boolean withTransfers, boolean withReservations, boolean withoutReservations, ApiCallback<List<TrainResult>> callback) {
        api.create(TrainApi.class).searchTicketsDetailed(true, from, to, date, withTransfers, withReservations, withoutReservations).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Always asks for page 0 of the given size; a null status or null lists are left out of the
     * query. PagedEventParser turns a body that fails to parse into an empty Paged.
     */
    public void getEventsPaged(String status, List<String> types, List<Long> accountIds, int pageSize, ApiCallback<Paged<EventEntryRaw>> callback) {
        PagedEventParser parser = new PagedEventParser();
        MainApi service = api.create(MainApi.class);
        service.getEvents(status, types, accountIds, 0, pageSize).enqueue(
                new ByteResponseCallback(new BytesToBodyCallback<>(callback, parser))
        );
    }

    /**
     * Arguments map by position onto name, phone, email, text, additionalInfo, merchantEmail and
     * skipDefault; a null ignoreEmail is sent as false.
     */
    public void submitAppeal(String from, String printedName, String contact, String text, String cardNumber, String routeNumber, Boolean ignoreEmail, ApiCallback<Void> callback) {
        api.create(MainApi.class).sendAppeal(from, printedName, contact, text, cardNumber, routeNumber, ignoreEmail != null && ignoreEmail).enqueue(new ResultCallback<>(callback));
    }

    /**
     * Several methods here share the payments/3ds/check path and differ only in request and
     * response types; blockTag and addTagToAcl likewise share acl.
     */
    private interface PaymentApi {
        @POST("api/v2/payments/3ds/check")
        Call<Response3DsHyperPayCheck> check3dsHyperPay(@Body Request3DsHyperPayCheck request);

        @POST("api/v2/payments/3ds/confirm")
        Call<Response3DsHyperPayConfirm> confirmHyperPay(@Query("ordernumber") String orderId);

        @POST("api/v2/payments/3ds/check")
        Call<Void> topupTag(@Body RequestTopupYemenTag request);

        @POST("api/v2/payments/3ds/check")
        Call<Void> topupYemenAccount(@Body RequestTopupYemenAccount request);

        @POST("api/v2/payments/3ds/check")
        Call<MojaTopupResponse> topupMoja(@Body MojaTopupRequest request);

        @POST("api/v2/payments/account/topup")
        Call<Void> topUpFromAccount(@Body com.garratro.billet.commonlib.data.RequestTopupFromAccount request);

        @POST("api/v2/acl")
        Call<Void> blockTag(@Body RequestTagBlocking request);

        @POST("api/v2/acl/reauth")
        Call<Void> reauthDebt(@Body DebtPayRequest request);

        @POST("api/v2/acl")
        Call<Void> addTagToAcl(@Body RequestAddTagToAclWhite request);

        @HTTP(method = "DELETE", path = "api/v2/acl", hasBody = true)
        Call<Void> unblockTag(@Body RequestTagBlocking request);

        @POST("api/v2/acl/delete")
        Call<Void> deleteTag(@Body RequestTagBlocking request);

        @POST("api/v2/qr/pay")
        Call<ListEventRaw> qrPayTicket(@Body RequestQrTicket request);

        @POST("api/v2/tickets")
        Call<TicketRaw> buyTicket(@Body PurchaseFareRequest request);

        @POST("api/v3/payments/register")
        Call<Response3DsRegister> register3ds(@Body Request3DsRegister request);

        @POST("api/v2/qr")
        Call<QrResponse> qrCode(@Body QrRequest request);

        @POST("api/v3/payments/complete")
        Call<Response3DsComplete> complete3ds(@Body Request3DsComplete request);

        /**
         * Returns ResponseBody so the caller gets the raw receipt bytes rather than converted
         * JSON.
         */
        @GET("api/v2/receipt")
        Call<ResponseBody> receiptPdf(@Query("eventId") long eventId);

        @POST("api/v2/accounts/withdrawal")
        Call<ResponseWithdrawYemen> withdraw(@Body RequestWithdrawYemen request);

        @POST("api/v2/payments/3ds/check")
        Call<Response3DsCheck> check3dsMpesa(@Body Request3DsMpesa request);

        @POST("api/v2/qr/pay")
        Call<Response3DsCheck> qrPayMpesa(@Body RequestQrPayMpesa request);

        @GET("api/v2/receipt/download")
        Call<ResponseBody> downloadReceiptPdf(@Query("eventId") long eventId, @Query("localeString") String prefix);

        @POST("api/v2/kenya/charge")
        Call<ResponseCommissionMpesa> commissionMpesa(@Body RequestCommissionMpesa request);
    }


    /**
     * Paths that start with '/' resolve from the host root; the others resolve under the base URL.
     */
    private interface TrainApi {
        @GET("/api/v1/serviceTripPoints/obsStations")
        Call<List<Station>> getStationsObs(@Query("type") int stations, @Query("prefix") String prefix);

        @GET("api/v2/serviceTripPoints/stations")
        Call<List<Station>> getStations(@Query("type") int stations, @Query("prefix") String prefix);

        @GET("api/v2/extparams")
        Call<List<ExternalParameter>> getExtParams();

        @POST("/api/v2/tickets/lock_ticket")
        Call<List<LockedTicket>> lockTicketsCall(@Body LockTicketsRequest request);

        @POST("api/v2/payments/3ds/check")
        Call<Check3dsResponse> check3dsTrain(@Body Check3dsRequestENR request);

        @POST("/api/v2/tickets/lock_ticket")
        Call<List<LockedTicketResultMoja>> lockTicketMojaCall(@Body LockTicketRequestMoja resultMoja);

        /**
         * The merchant_login header is added to this call only, on top of the interceptor's
         * headers.
         */
        @POST("api/v3/authorizations/do")
        Call<PaymentResultMoja> payMojaCall(@Body PaymentRequestMoja resultMoja, @Header("merchant_login") String subject);

        @POST("/api/v2/tickets//buy_ticket_ext")
        Call<List<TicketsConfirmResponseMoja>> buyTicketExt(@Body PayTicketRequestMojaDebug payTicketRequestMojaDebug);

        @POST("api/v2/payments/3ds/confirm")
        Call<TicketsConfirmResponse> confirmTicketsCall(@Body TicketsConfirmRequest ticketsConfirmRequest);

        /**
         * encoded = true inserts the ticket id into the path as given, without escaping.
         */
        @GET("api/v2/tickets/{ticket_id}/en/pdf")
        Call<ResponseBody> ticketPdf(@Path(value = "ticket_id", encoded = true) String ticketId, @Query("prefix") String routePrefix);

        @GET("api/v2/persons")
        Call<Paged<TrainPerson>> getPersons();

        @GET("api/v2/servicePoints/coaches")
        Call<List<CoachRaw>> getCoachesCall();

        @POST("api/v2/persons")
        Call<com.garratro.billet.commonlib.data.dtotrain.TrainPerson> createPersonCall(@Body TrainPerson requestBody);

        @POST("api/v2/tickets/{ticket_id}/return")
        Call<TicketReturnResponse> returnTicketCall(@Path(value = "ticket_id", encoded = true) String ticketId, @Body TicketReturnRequest request);

        @PUT("api/v2/persons/{id}")
        Call<TrainPerson> updatePersonCall(@Path(value = "id", encoded = true) String personInfoId, @Body TrainPerson personInfo);

        /**
         * Paging and sorting are fixed in the query string, so the endpoint takes no arguments.
         */
        @GET("api/v2/tickets/all?sortDir=DESC&sortBy=createdDate&page_size=20&page=0")
        Call<Paged<TrainTicket>> getTrainTickets();

        @GET("api/v2/tickets/search")
        Call<List<SearchResultMoja>> searchTickets(@Query("from") String from, @Query("to") String to, @Query("departureDate") String date, @Query("transfers") boolean withTransfers, @Query("fareKind") String fareKind);

        @POST("api/v2/persons/edit/{id}")
        Call<TrainPerson> editPerson(@Path(value = "id", encoded = true) String personInfoId, @Body TrainPerson personInfo);

        @GET("api/v2/tickets/search")
        Call<List<TrainResult>> searchTicketsDetailed(
                @Query("skip_places_information") boolean skipPlacesInformation,
                @Query("from") String from,
                @Query("to") String to,
                @Query("departureDate") String date,
                @Query("transfers") boolean withTransfers,
                @Query("with_reservations") boolean withReservations,
                @Query("without_reservations") boolean withoutReservations
        );

        @DELETE("api/v2/persons/{id}")
        Call<TrainPerson> deletePersonById(@Path(value = "id", encoded = true) String personInfoId);

        @POST("api/v2/persons/delete/{id}")
        Call<TrainPerson> deletePerson(@Path(value = "id", encoded = true) String personInfoId);

        /**
         * Unlike the encoded path parameters, the key here is escaped by Retrofit.
         */
        @GET("api/v2/fields/client_configuration/{key}")
        Call<TrainInstanceConfig> getTrainConfigs(@Path("key") String key);
    }


    /**
     * Endpoints that return ResponseBody are read as raw bytes and decoded by a BodyParser; the
     * others are converted by the Gson that carries the Check3dsResponse adapter.
     */
    private interface MainApi {
        @GET("api/v2/fares")
        Call<ResponseBody> getFares(@Query("terminalId") String terminalId, @Query("code") String code);

        @GET("api/v2/accounts/{account_id}")
        Call<ResponseBody> getAccountById(@Path(value = "account_id", encoded = true) String accountId);

        @GET("api/v2/accounts")
        Call<ResponseBody> getAccountsList();

        @GET("api/v2/saptco/balance")
        Call<ResponseTagBalance> getBalance(@Query("alias") String tagNumberAlias);

        /**
         * A List query value is sent as one repeated fieldIds parameter per element.
         */
        @GET("api/v2/services/stops")
        Call<Paged<ServiceStopRaw>> getStopsPaged(@Query("page") Integer page, @Query("page_size") Integer pageSize, @Query("fieldIds") List<Long> fieldIds);

        @GET("api/v2/idtags")
        Call<ResponseBody> getTagsList();

        @DELETE("api/v2/idtags/{tag_id}")
        Call<Void> deleteTagByIdDelete(@Path(value = "tag_id", encoded = true) String tagId);

        @POST("api/v2/idtags/edit/{tag_id}")
        Call<TagRaw> editTag(@Path(value = "tag_id", encoded = true) String tagNumberId, @Body TagRaw tagRaw);

        @POST("api/v2/idtags")
        Call<TagRaw> createTag(@Body TagRaw tagRaw);

        @PUT("api/v2/idtags/{tag_id}")
        Call<TagRaw> updateTag(@Path(value = "tag_id", encoded = true) String tagNumberId, @Body TagRaw tagRaw);

        @POST("api/v2/accounts/transfer")
        Call<ResponseTransferStart> transferStart(@Body RequestTransferStart request);

        @POST("api/v2/accounts/transfer/complete")
        Call<ResponseTransferComplete> transferComplete(@Body RequestTransferComplete request);

        @DELETE("api/v2/accounts/{account_id}")
        Call<AccountRaw> deleteAccount(@Path(value = "account_id", encoded = true) long accountId);

        @POST("/api/v2/accounts/delete/{account_id}")
        Call<AccountRaw> deleteAccountPost(@Path(value = "account_id", encoded = true) long accountId);

        @PUT("api/v2/accounts/{account_id}")
        Call<AccountRaw> editAccount(@Path(value = "account_id", encoded = true) long accountId, @Body AccountRaw requestBody);

        @POST("/api/v2/accounts/edit/{account_id}")
        Call<AccountRaw> editAccountPost(@Path(value = "account_id", encoded = true) long accountId, @Body AccountRaw requestBody);

        @POST("api/v2/accounts")
        Call<AccountRaw> createAccount(@Body AccountRaw requestBody);

        @GET("api/v2/user")
        Call<UserProfile> getUserProfileRaw();

        @POST("api/v2/user/edit")
        Call<Void> updateUserProfile(@Body UserProfile requestBody);

        @PUT("api/v2/user")
        Call<Void> updateUser(@Body UserProfile requestBody);

        @GET("/api/v2/fields/support?key=user_kind&extended=false&acl=false")
        Call<List<SupportField>> getSupportFieldsList();

        @GET("api/v2/assets/all")
        Call<Paged<NewsItemRaw>> getAssetsPaged(@Query("fieldIds") Long fieldIds);

        @GET("api/v2/assets/{item_id}")
        Call<NewsItemRaw> getNewsItemCall(@Path("item_id") long itemId);

        @POST("api/v2/user/token")
        Call<FcmTokenRequestResponse> registerFcm(@Body FcmTokenRequestResponse body);

        @GET("api/v2/services")
        Call<Paged<RouteRaw>> getRoutesPaged(@Query("page") Integer page, @Query("page_size") Integer pageSize, @Query("fieldIds") List<Long> fieldIds);

        /**
         * Both lists are sent as repeated query parameters, and a null list is left out.
         */
        @GET("api/v2/services/devices")
        Call<Paged<com.garratro.billet.commonlib.data.common.TransportItem>> getDevicesPaged(@Query("page") Integer page, @Query("page_size") Integer pageSize, @Query("fieldIds") List<Long> fieldIds, @Query("excludedWoType") List<Long> types);

        @GET("api/v2/tickets")
        Call<List<TicketRaw>> getTicketsPaged(@Query("page") int page, @Query("page_size") int pageSize);

        @GET("api/v2/uevents")
        Call<ResponseBody> getEvents(@Query("status") String status, @Query("action") List<String> types, @Query("idtagId") List<Long> accountIds, @Query("page") int page, @Query("page_size") int pageSize);

        @GET("api/v2/uevents/status")
        Call<EventEntryRaw> getEventStatus(@Query("extOrderNumber") String extOrderNumber, @Query("orderNumber") String orderNumber);

        @GET("api/v2/uevents/{event_id}")
        Call<EventEntryRaw> getEventById(@Path("event_id") long eventId);

        @POST("api/v2/idtags")
        Call<TagRaw> createVirtualTag(@Body RequestAddVirtualCard body);

        /**
         * A POST whose values all travel in the query string, with no request body.
         */
        @POST("api/v2/appeals/send")
        Call<Void> sendAppeal(
                @Query("name") String name,
                @Query("phone") String phone,
                @Query("email") String email,
                @Query("text") String text,
                @Query("additionalInfo") String additionalInfo,
                @Query("merchantEmail") String merchantEmail,
                @Query("skipDefault") boolean ignoreEmail
        );

        @POST("api/v2/idtags/delete/{tag_id}")
        Call<Void> deleteTagById(@Path(value = "tag_id", encoded = true) String tagId);
    }

    /**
     * Endpoints for user fields, contact codes and account removal.
     */
    private interface UserApi {
        @GET("api/v2/user/fields")
        Call<FieldPostDto> getUserFieldsPost();

        @GET("api/v2/user/remove/code")
        Call<Void> removeUserCode();

        @GET("api/v2/fields")
        Call<Paged<FieldDto>> getFieldsPaged();

        @POST("api/v2/user/changeContactDetailsCode/send")
        Call<Void> sendContactChangeCode(@Body RequestEditCode request);

        @POST("api/v2/user/fields")
        Call<Void> addUserFields(@Body FieldPostDto request);

        @POST("api/v2/user/fields/delete")
        Call<Void> deleteUserFields(@Body FieldPostDto request);
        @HTTP(method = "DELETE", path = "api/v2/user/fields", hasBody = true)
        Call<Void> removeUserFields(@Body FieldPostDto request);

        @DELETE("api/v2/user")
        Call<Void> deleteUser(@Query("code") String code);

        @POST("api/v2/user/delete")
        Call<Void> deleteUserByCode(@Query("code") String code);
    }

    /**
     * confirm3ds10 and confirm3ds20 post the same request type to the same root-relative path and
     * differ only in how Gson reads the reply.
     */
    private interface Payment3dsApi {
        @POST("/api/v2/payments/3ds/confirm")
        Call<Confirm3Ds10Response> confirm3ds10(@Body Confirm3Ds10Request request);

        @POST("/api/v2/payments/3ds/confirm")
        Call<Confirm3Ds20Result> confirm3ds20(@Body Confirm3Ds10Request request);

        @POST("api/v2/payments/3ds/check")
        Call<ResponseTopupVictoria> checkTopupVictoria(@Body RequestTopupVictoria request);
    }

    /**
     * Adapts a raw ResponseBody call to ApiCallback<byte[]>. Error replies become AuthException
     * built from the JSON error body; a success delivers the whole body as bytes.
     */
    static class ByteResponseCallback implements Callback<ResponseBody> {

        private final ApiCallback<byte[]> callback;

        /**
         * Private but still reachable by the enclosing class, which is the only place these
         * callbacks are built.
         */
        private ByteResponseCallback(ApiCallback<byte[]> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // A canceled call is dropped here without delivery; cancellation is reported through
            // onFailure.
            if (call.isCanceled()) {
                return;
            }
            if (callback == null) {
                return;
            }
            // Non-2xx: message comes from "message", or from "error" when that is empty, and
            // errorCode from "code" (0 when absent). Status 400 with {"error":"bad","code":7}
            // gives message "bad" and errorCode 7. An empty or non-JSON body throws, so the error
            // carries code 0, the exception text and no body.
            if (!response.isSuccessful()) {
                int code = response.code();
                AuthException error;
                try {
                    String errorBodyStr = (response.errorBody() == null) ? "" : response.errorBody().string();
                    JSONObject object = new JSONObject(errorBodyStr);
                    String message = object.optString("message");
                    if (TextUtils.isEmpty(message)) {
                        message = object.optString("error");
                    }
                    int errorCode = object.optInt("code");
                    error = AuthException.unexpectedResponse(code, errorCode, message, errorBodyStr);
                } catch (Exception e) {
                    error = AuthException.unexpectedResponse(code, 0, e.getMessage(), null);
                }
                callback.onResult(null, error);
                return;
            }
            // The whole body is read into memory. A missing body counts as success with an empty
            // array, which BodyParser then turns into its emptyValue.
            try {
                if (response.body() != null) {
                    byte[] body = response.body().bytes();
                    AppUtils.closeQuietly(response.body());
                    callback.onResult(body, null);
                } else {
                    callback.onResult(new byte[0], null);
                }
            } catch (IOException e) {
                // A failure while reading the body is reported as a network error, not as an
                // unexpected response.
                callback.onResult(null, AuthException.network(e.getMessage()));
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            if (callback == null) {
                return;
            }
            if (call.isCanceled()) {
                callback.onResult(null, AuthException.canceled());
            } else {
                callback.onResult(null, AuthException.network(t.getMessage()));
            }
        }
    }

    /**
     * Same error mapping as ByteResponseCallback, but it also records the raw error body in the
     * audit log and hands Gson's converted body through unchanged. For Call<Void>, success
     * delivers a null result with a null error.
     */
    static class ResultCallback<T> implements Callback<T> {

        private final ApiCallback<T> callback;

        ResultCallback(ApiCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            if (call.isCanceled()) {
                return;
            }
            if (callback == null) {
                return;
            }
            if (!response.isSuccessful()) {
                int code = response.code();
                AuthException error;
                try {
                    String errorBodyStr = (response.errorBody() == null) ? "" : response.errorBody().string();
                    // Recorded before parsing, so error bodies that are not JSON are still kept
                    // under the "net" tag.
                    AuditEvent.record("net", errorBodyStr);
                    JSONObject object = new JSONObject(errorBodyStr);
                    String message = object.optString("message");
                    if (TextUtils.isEmpty(message)) {
                        message = object.optString("error");
                    }
                    int errorCode = object.optInt("code");
                    error = AuthException.unexpectedResponse(code, errorCode, message, errorBodyStr);
                } catch (Exception e) {
                    error = AuthException.unexpectedResponse(code, 0, e.getMessage(), null);
                }
                callback.onResult(null, error);
                return;
            }

            callback.onResult(response.body(), null);
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            if (callback == null) {
                return;
            }
            if (call.isCanceled()) {
                callback.onResult(null, AuthException.canceled());
            } else {
                callback.onResult(null, AuthException.network(t.getMessage()));
            }
        }
    }


    /**
     * The adapters here pass a null result whenever error is set. On success the error is null,
     * and the result can still be null for Void replies.
     */
    public interface ApiCallback<T> {

        void onResult(T result, AuthException error);
    }


    /**
     * Chains a byte callback to a typed one. Bytes with no error are parsed; an error with no
     * bytes is passed on; any other mix is reported as an "Invalid network result" network error.
     */
    private class BytesToBodyCallback<T> implements ApiCallback<byte[]> {

        private final ApiCallback<T> callback;
        private final BodyParser<T> bodyParser;

        BytesToBodyCallback(ApiCallback<T> callback, BodyParser<T> bodyParser) {
            this.callback = callback;
            this.bodyParser = bodyParser;
        }

        @Override
        public void onResult(byte[] result, AuthException error) {
            if (error == null && result != null) {
                // Parsing runs on the thread delivering the callback, so a large body is decoded
                // there.
                callback.onResult(bodyParser.parseBytes(result), null);
            } else if (error != null && result == null) {
                callback.onResult(null, error);
            } else {
                callback.onResult(null, AuthException.network("Invalid network result"));
            }
        }
    }


    /**
     * Subclasses supply the Gson target type and the value used for empty or unparseable input, so
     * callers never see a parse exception.
     */
    abstract class BodyParser<T> {

        /**
         * Null or zero-length input returns emptyValue() without decoding.
         */
        T parseBytes(byte[] bytes) {
            if (bytes == null || bytes.length == 0) {
                return emptyValue();
            }
            char[] chars = AppUtils.utf8BytesToChars(bytes, true);
            CharArrayReader reader = new CharArrayReader(chars);
            T result;
            try {
                JsonReader scan = new JsonReader(reader);
                // A new default Gson is used, so the Check3dsResponse adapter on the Retrofit
                // converter does not apply here.
                result = parseBody(scan, new Gson());
            } catch (Exception e) {
                // Any decoding or parsing error is logged and replaced by emptyValue(), so the
                // callback gets an empty result with no error.
                AppUtils.logException(e);
                result = emptyValue();
            }

            // Overwrite the decoded characters once parsed
            Arrays.fill(chars, 'X');
            return result;
        }

        protected abstract T parseBody(JsonReader reader, Gson json);

        /**
         * Returned both for empty input and for any exception thrown by parseBody.
         */
        protected abstract T emptyValue();
    }

    /**
     * Decodes the events page; the named TypeToken subclass keeps the generic Paged<EventEntryRaw>
     * type at runtime, which Paged.class alone would lose.
     */
    class PagedEventParser extends BodyParser<Paged<EventEntryRaw>> {

        @Override
        protected Paged<EventEntryRaw> parseBody(JsonReader reader, Gson json) {
            TypeToken<Paged<EventEntryRaw>> type = new PagedEventTypeToken();
            return json.fromJson(reader, type.getType());
        }

        @Override
        protected Paged<EventEntryRaw> emptyValue() {
            return new Paged<>();
        }

        class PagedEventTypeToken extends TypeToken<Paged<EventEntryRaw>> { }
    }

    /**
     * Reads a JSON array into an ArrayList, which is returned as the List type the callback
     * expects.
     */
    class SubscriptionListParser extends BodyParser<List<SubscriptionRaw>> {

        @Override
        protected List<SubscriptionRaw> parseBody(JsonReader reader, Gson json) {
            TypeToken<ArrayList<SubscriptionRaw>> type = new SubscriptionListTypeToken();
            return json.fromJson(reader, type.getType());
        }

        @Override
        protected List<SubscriptionRaw> emptyValue() {
            return new ArrayList<>();
        }

        class SubscriptionListTypeToken extends TypeToken<ArrayList<SubscriptionRaw>> { }
    }

    /**
     * Same pattern as the subscription parser, for the tag list.
     */
    class TagListParser extends BodyParser<List<TagRaw>> {

        @Override
        protected List<TagRaw> parseBody(JsonReader reader, Gson json) {
            TypeToken<ArrayList<TagRaw>> type = new TagListTypeToken();
            return json.fromJson(reader, type.getType());
        }

        @Override
        protected List<TagRaw> emptyValue() {
            return new ArrayList<>();
        }

        class TagListTypeToken extends TypeToken<ArrayList<TagRaw>> { }
    }

    /**
     * A single object needs no TypeToken, so AccountRaw.class is enough.
     */
    class AccountParser extends BodyParser<AccountRaw> {

        @Override
        protected AccountRaw parseBody(JsonReader reader, Gson json) { return json.fromJson(reader, AccountRaw.class); }

        @Override
        protected AccountRaw emptyValue() {
            return new AccountRaw();
        }
    }

    /**
     * Same list pattern, for accounts.
     */
    class AccountListParser extends BodyParser<List<AccountRaw>> {

        @Override
        protected List<AccountRaw> parseBody(JsonReader reader, Gson json) {
            TypeToken<ArrayList<AccountRaw>> type = new AccountListTypeToken();
            return json.fromJson(reader, type.getType());
        }

        @Override
        protected List<AccountRaw> emptyValue() {
            return new ArrayList<>();
        }

        class AccountListTypeToken extends TypeToken<ArrayList<AccountRaw>> { }
    }

    /**
     * Used only by getReceiptPdfByCode. Unlike ByteResponseCallback it ignores the error body,
     * reporting every non-2xx as "Unexpected error" with code 0, and a missing body is an "Empty
     * response" error rather than an empty array.
     */
    class ReceiptCallback implements Callback<ResponseBody> {

        /**
         * Raw type, so the bytes are handed to the callback without a compile-time type check.
         */
        final ApiCallback callback;

        ReceiptCallback(ApiCallback callback) { this.callback = callback; }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // The null callback is checked before cancellation here, the reverse of the other
            // adapters; both orders end with no delivery.
            if (callback == null) {
                return;
            }
            if (call.isCanceled()) {
                return;
            }
            if (!response.isSuccessful()) {
                callback.onResult(null, AuthException.unexpectedResponse(response.code(), 0, "Unexpected error", null));
                return;
            }
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    // The body is closed only after the callback returns. A read failure is
                    // reported with the successful status code and a fixed detail text.
                    byte[] bytes = body.bytes();
                    callback.onResult(bytes, null);
                    body.close();
                    return;
                } catch (IOException e) {
                    callback.onResult(null, AuthException.unexpectedResponse(response.code(), 0, e.getMessage(), "Error reading response body"));
                    return;
                }
            }
            callback.onResult(null, AuthException.unexpectedResponse(response.code(), 0, "Empty response", null));
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            if (callback == null) {
                return;
            }
            if (call.isCanceled()) {
                callback.onResult(null, AuthException.canceled());
            } else {
                // Transport failures map the same way as in the other adapters: canceled or
                // network.
                callback.onResult(null, AuthException.network(t.getMessage()));
            }
        }
    }
}
