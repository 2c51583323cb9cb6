/*
 * Client for the server's OAuth token endpoint and its user-account endpoints, built over one HTTP
 * client and one REST adapter per instance, rooted at the given host URL. Every request passes
 * through addHeaders, which adds Basic authorization (except for logout) plus language, accept,
 * user-agent and host headers. A logging interceptor also sees every request, and its detail
 * depends on the logAllTraffic preference. Login and refresh send hand-built form bodies as bytes,
 * URL-encoding one character at a time. Asynchronous token results reach an AuthCallback through
 * TokenCallback, which maps server errors to AuthException kinds, while the blocking variants
 * return the parsed TokenResponse directly. Registration and password-change calls share
 * handleResponse, which turns each outcome into an AuthResponse or an AuthException for a
 * RetrofitClient.ApiCallback.
 */
package com.garratro.billet.commonlib.transport.retrofit;

import android.text.TextUtils;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;

import com.garratro.billet.commonlib.SettingsDialogFragment;
import com.garratro.billet.commonlib.data.FieldDto;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import prefs.Prefs;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserApiClient {

    /**
     * REST adapter built once in the constructor; each API interface is created from it at the
     * point of use.
     */
    private final Retrofit retrofit;
    private final String baseUrl;
    /**
     * Computed from the host URL by SettingsDialogFragment.buildBasicAuth. addHeaders sends it
     * after "Basic " on every request except logout.
     */
    private final String authHeader;
    /**
     * Always sent as Accept-Language; the device locale is never used.
     */
    private final String locale = "en";

    /**
     * Token reply parsed by parseTokenResponse. When login fails, error holds the server's error
     * code, and AuthAccountAuthenticator reads that code.
     */
    static class TokenResponse {
        @Expose
        @SerializedName("access_token")
        String accessToken;

        @Expose
        @SerializedName("refresh_token")
        String refreshToken;

        @Expose
        @SerializedName("error")
        String error;
    }

    /**
     * Paths are relative to baseUrl. getFields instead takes a full URL, so it can target either
     * the plain host or the effective host.
     */
    private interface UserApi {
        @POST("api/user/registration/confirm")
        Call<AuthResponse> confirmRegistration(@Body RequestBody body);

        @POST("api/user/changePassword/confirm")
        Call<AuthResponse> confirmPasswordChange(@Body RequestBody body);

        @GET("api/user/registration/check")
        Call<AuthResponse> checkUser(@Query("username") String username, @Query("cityId") Long cityId, @Query("appId") String appId
        );

        @GET("api/user/changePassword/check")
        Call<AuthResponse> checkPasswordChange(@Query("username") String username, @Query("appId") String appId, @Query("notificationType") String notificationType);

        @GET
        Call<Paged<FieldDto>> getFields(@Url String safeUrl, @Query("key") List<String> keys, @Query("pageNumber") int page, @Query("pageSize") int pageSize);
    }

    /**
     * Both token methods post to the same oauth/token path with a body, so the grant type is
     * decided by the form body, not by which method is called.
     */
    private interface OAuthApi {
        @POST("oauth/token")
        Call<ResponseBody> requestToken(@Body RequestBody body);

        @POST("logout")
        Call<Void> logout(@Header("Authorization") String authToken);

        @POST("oauth/token")
        Call<ResponseBody> requestRefreshToken(@Body RequestBody body);
    }

    /**
     * Reply of the user endpoints. When handleResponse builds one from an error body, it fills
     * only message and status and leaves both tokens null.
     */
    public static class AuthResponse {
        @Expose
        @SerializedName("status")
        public String status;

        @Expose
        @SerializedName("message")
        public String message;

        @Expose
        @SerializedName("access_token")
        public String accessToken;

        @Expose
        @SerializedName("refresh_token")
        public String refreshToken;
    }

    public interface AuthCallback {
        void onResult(AuthResult result);
    }

    /**
     * Adapts a token call's outcome to AuthCallback. Each outcome gives exactly one AuthResult,
     * except when the early return at the top skips the listener. The outcomes are a parsed token,
     * an HTTP error or a transport failure.
     */
    private class TokenCallback implements Callback<ResponseBody> {
        private final AuthCallback listener;

        private TokenCallback(AuthCallback listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // When call.isCanceled() is true the listener is never invoked, so a caller waiting on it gets
            // no result.
            if (call.isCanceled()) return;
            // The success path needs response.isSuccessful() to be true and a non-null body from
            // response.body(). A body that parses to null, such as an empty one, is reported as
            // "Empty response received".
            if (response.isSuccessful() && response.body() != null) {
                try {
                    TokenResponse tokenResponse = parseTokenResponse(response.body().bytes());
                    if (tokenResponse != null) {
                        listener.onResult(new AuthResult(tokenResponse));
                    } else {
                        listener.onResult(new AuthResult(AuthException.unexpectedResponse(response.code(), 0, "Empty response received", null)));
                    }
                } catch (Exception e) {
                    // Any failure while reading or parsing the success body becomes an
                    // unexpected-response error. It carries the exception message and the code
                    // from response.code().
                    listener.onResult(new AuthResult(AuthException.unexpectedResponse(response.code(), 0, e.getMessage(), "Error reading response")));
                }
            } else {
                int responseCode = response.code();
                // On the error path, response.errorBody() supplies the error body; when it is absent only
                // the code from response.code() is reported.
                if (response.errorBody() == null) {
                    AuthException error = AuthException.unexpectedResponse(responseCode, 0, "Empty response", null);
                    listener.onResult(new AuthResult(error));
                } else {
                    AuthException error;
                    try {
                        String json = response.errorBody().string();
                        // Checked case-insensitively before any JSON parsing, so even a non-JSON
                        // body that mentions "session expired" maps to sessionExpired.
                        if (json.toLowerCase(Locale.ROOT).contains("session expired")) {
                            error = AuthException.sessionExpired();
                            listener.onResult(new AuthResult(error));
                            return;
                        }
                        JSONObject oauthError = new JSONObject(json);
                        String errorCode = oauthError.optString("error");
                        // "unauthorized" maps to accountLocked and "invalid_grant" to badPassword.
                        // Any other code keeps error_description as the message, or the error code
                        // when the description is empty, plus the numeric "code" field as subCode.
                        // For example, {"error":"x","code":7} gives message "x" and subCode 7.
                        if ("unauthorized".equals(errorCode)) {
                            error = AuthException.accountLocked();
                        } else if ("invalid_grant".equals(errorCode)) {
                            error = AuthException.badPassword();
                        } else {
                            String errorDescription = oauthError.optString("error_description");
                            String messageText = !TextUtils.isEmpty(errorDescription) ? errorDescription : errorCode;
                            error = AuthException.unexpectedResponse(responseCode, oauthError.optInt("code"), messageText, json);
                        }
                    } catch (Exception e) {
                        // A body that is not valid JSON lands here with subCode 0 and the parser's
                        // message.
                        error = AuthException.unexpectedResponse(responseCode, 0, e.getMessage(), "Cannot parse server response");
                    }
                    listener.onResult(new AuthResult(error));
                }
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            // Transport failures keep only the throwable's message; code and subCode stay 0.
            listener.onResult(new AuthResult(AuthException.network(t.getMessage())));
        }
    }

    /**
     * Every call builds a new client, with a new HTTP client, for the host currently stored in
     * SettingsManager.
     */
    public static UserApiClient fromSettings() {
        String hostUrl = SettingsManager.getInstance().getHostUrl();
        return new UserApiClient(hostUrl);
    }

    /**
     * A "/" is appended to hostUrl to form the base URL, so a hostUrl that already ends in "/"
     * gives a double slash.
     */
    public UserApiClient(String hostUrl) {
        baseUrl = hostUrl;
        authHeader = SettingsDialogFragment.buildBasicAuth(hostUrl);

        Interceptor interceptorNet = chain -> addHeaders(chain);

        // logAllTraffic raises the logger to full bodies and is also the only condition under
        // which logNetwork forwards lines to AuditEvent. Otherwise lines are formatted but
        // dropped.
        boolean isLogAll = Prefs.getBoolean("logAllTraffic");
        HttpLoggingInterceptor.Level logLevel = (isLogAll) ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC;
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(s -> logNetwork(isLogAll, s));
        logInterceptor.setLevel(logLevel);

        // The preference "b23" raises the same value, used for three timeouts, from 15 to 240
        // seconds.
        int networkTimeout = Prefs.getBoolean("b23") ? 240 : 15;
        // The protocol list is limited to HTTP_1_1, and the header interceptor is added before the
        // logging interceptor.
        final OkHttpClient client = new OkHttpClient.Builder().cache(null)
                .connectTimeout(networkTimeout, TimeUnit.SECONDS)
                .writeTimeout(networkTimeout, TimeUnit.SECONDS)
                .readTimeout(networkTimeout, TimeUnit.SECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .connectionPool(new ConnectionPool(0, 5, TimeUnit.MINUTES))
                .retryOnConnectionFailure(true)
                .addInterceptor(interceptorNet)
                .addInterceptor(logInterceptor)
                .build();

        client.dispatcher().setMaxRequests(1);

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }

    private okhttp3.Response addHeaders(Interceptor.Chain chain) throws IOException {

        Request request;

        // When ViewUtils.isFridaPortOpen() reports true, the request goes out unchanged, with no
        // authorization or other added headers, and a ParcelableInt is posted through EventBus.getDefault().post.
        if (ViewUtils.isFridaPortOpen()) {
            request = chain.request();
            EventBus.getDefault().post(new ParcelableInt());
        } else {
            Request.Builder builder = chain.request().newBuilder();
            // The Host header names the host the request goes to (getFields may use the
            // effective host), with its port when it is not the scheme's default.
            HttpUrl url = chain.request().url();
            // The logout request carries its own Authorization header
            if (!chain.request().url().toString().contains("/logout")) {
                builder.addHeader("Authorization", "Basic " + authHeader);
            }
            builder.addHeader("Accept-Language", locale)
                    .addHeader("Accept", "*/*")
                    .addHeader("User-agent", "com.example.android.client")
                    .addHeader("Host", url.port() == HttpUrl.defaultPort(url.scheme()) ? url.host() : url.host() + ":" + url.port());
            request = builder.build();
        }

        return chain.proceed(request);
    }

    /**
     * Form-encodes one character at a time: a space becomes "+", "&" becomes "%26" and "+" becomes
     * "%2B". The result is returned as a char array that callers append without making a String of
     * the whole value.
     */
    private char[] urlEncode(char[] data) {
        StringBuilder sb = new StringBuilder();
        for (char c : data) {
            String s = String.valueOf(c);
            try {
                sb.append(URLEncoder.encode(s, StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            }
        }
        char[] result = new char[sb.length()];
        sb.getChars(0, sb.length(), result, 0);
        // Wipe the intermediate buffer
        for (int i = 0; i < sb.length(); i++)
            sb.setCharAt(i, '*');
        return result;
    }

    /**
     * Returns null for null or empty data, and when deserialization throws, in which case the
     * exception is logged. After parsing, the decoded char buffer is overwritten with '*' (0x2a).
     */
    private TokenResponse parseTokenResponse(byte[] data) {
        TokenResponse message = null;
        if (data != null && data.length != 0) {
            char[] chars = ViewUtils.utf8BytesToChars(data, true);
            CharArrayReader reader = new CharArrayReader(chars);

            JsonReader jsonReader = new JsonReader(reader);

            try {
                message = (TokenResponse) new Gson().fromJson(jsonReader, TokenResponse.class);
            } catch (Exception e) {
                ViewUtils.logException(e);
            }

            Arrays.fill(chars, (char) 0x2a);
        }

        return message;
    }

    /**
     * Builds the password-grant form: username, password, grant_type=password and scope. The scope
     * goes through urlEncode, so it is sent as "read%2Bwrite%2Btrust" and decodes to the literal
     * "read+write+trust", not to spaces.
     */
    private byte[] buildLoginBody(String username, byte[] password) {
        StringBuilder body = new StringBuilder();
        body.append("username=");
        body.append(urlEncode(username.toCharArray()));
        body.append('&');
        body.append("passwo" + "rd");
        body.append('=');
        body.append(urlEncode(ViewUtils.utf8BytesToChars(password, true)));
        body.append('&');
        body.append("grant" + "_" + "type");
        body.append('=');
        body.append("pas" + "sword");
        body.append('&');
        body.append("scope=");
        body.append(urlEncode("read+write+trust".toCharArray()));

        return ViewUtils.builderToBytes(body, true);
    }

    /**
     * Refresh-grant form. Only the token needs encoding, because the fixed names and values are
     * plain ASCII.
     */
    private byte[] buildRefreshBody(String token) {
        StringBuilder body = new StringBuilder();
        body.append("grant_type=refresh_token");
        body.append('&');
        body.append("refresh_token=");
        body.append(urlEncode(token.toCharArray()));
        return ViewUtils.builderToBytes(body, true);
    }

    /**
     * Sends the login form asynchronously and reports through TokenCallback. The body bytes are
     * built once up front, and the request body writes those same bytes every time it is written.
     */
    public void loginWithPassword(String username, byte[] password, AuthCallback listener) {
        final byte[] body = buildLoginBody(username, password);

        RequestBody requestBody = new RequestBody() {

            @Override
            public MediaType contentType() {
                return MediaType.parse("application/x-www-form-urlencoded");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(body);
            }
        };
        Call<ResponseBody> call = retrofit.create(OAuthApi.class).requestRefreshToken(requestBody);
        call.enqueue(new TokenCallback(listener));
    }

    /**
     * Same login, run on the calling thread; IOException from the call propagates. Error bodies
     * are never read, so when response.body() is null the result is null, and the caller sees neither
     * a token nor an error code.
     */
    TokenResponse loginBlocking(String username, byte[] password) throws IOException {
        final byte[] body = buildLoginBody(username, password);

        RequestBody requestBody = new RequestBody() {

            @Override
            public MediaType contentType() {
                return MediaType.parse("application/x-www-form-urlencoded");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(body);
            }
        };
        Call<ResponseBody> call = retrofit.create(OAuthApi.class).requestRefreshToken(requestBody);
        Response<ResponseBody> response = call.execute();
        return response.body() != null ? parseTokenResponse(response.body().bytes()) : parseTokenResponse(null);
    }

    /**
     * Sends the bearer token in its own Authorization header, because addHeaders skips the Basic
     * header for URLs containing "/logout". The result is never reported; both outcomes are
     * ignored.
     */
    public void logout(String authToken) {
        retrofit.create(OAuthApi.class)
                .logout("Bearer " + authToken)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // No actions needed
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // No actions needed
                    }
                });
    }

    /**
     * Asynchronous refresh, mapped by the same TokenCallback as login, so a refresh token the
     * server rejects with invalid_grant surfaces as badPassword.
     */
    public void refreshToken(String token, AuthCallback listener) {
        final byte[] body = buildRefreshBody(token);

        RequestBody requestBody = new RequestBody() {

            @Override
            public MediaType contentType() {
                return MediaType.parse("application/x-www-form-urlencoded");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(body);
            }
        };
        Call<ResponseBody> call = retrofit.create(OAuthApi.class).requestToken(requestBody);
        call.enqueue(new TokenCallback(listener));
    }

    /**
     * Blocking refresh on the calling thread, with the same null result as loginBlocking when
     * response.body() is null.
     */
    TokenResponse refreshTokenBlocking(String token) throws IOException {
        final byte[] body = buildRefreshBody(token);

        RequestBody requestBody = new RequestBody() {

            @Override
            public MediaType contentType() {
                return MediaType.parse("application/x-www-form-urlencoded");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(body);
            }
        };
        Call<ResponseBody> call = retrofit.create(OAuthApi.class).requestToken(requestBody);
        Response<ResponseBody> response = call.execute();
        return response.body() != null ? parseTokenResponse(response.body().bytes()) : parseTokenResponse(null);
    }

    /**
     * Exactly one of response and t is non-null. A failed response with a readable body is
     * delivered as a normal result with a null error, so callers must inspect status. Only a
     * missing body, a missing message or status key, or non-JSON text becomes an
     * unexpected-response error.
     */
    private void handleResponse(
            RetrofitClient.ApiCallback<AuthResponse> listener,
            Call<AuthResponse> call,
            Response<AuthResponse> response,
            Throwable t
    ) {
        if (listener == null || call.isCanceled())
            return;

        if (t != null) {
            listener.onResult(null, AuthException.network(t.getMessage()));
            return;
        }

        if (response.isSuccessful()) {
            listener.onResult(response.body(), null);
            return;
        }

        if (response.errorBody() == null) {
            listener.onResult(null, AuthException.unexpectedResponse(response.code(), 0, "Empty response", null));
            return;
        }

        try {
            JSONObject object = new JSONObject(response.errorBody().string());
            AuthResponse authResponse = new AuthResponse();
            authResponse.message = object.getString("message");
            authResponse.status = object.getString("status");
            listener.onResult(authResponse, null);
        } catch (Exception e) {
            listener.onResult(null, AuthException.unexpectedResponse(response.code(), 0, "Unexpected response", null));
        }
    }

    /**
     * Form fields are code, username and password. cityId is added only when positive, and
     * passenger fields only when trainPerson is given. The call is returned so the caller can keep
     * hold of it.
     */
    public Call<AuthResponse> confirmRegistration(
            String code,
            String username,
            byte[] password,
            long cityId,
            TrainPerson trainPerson,
            final RetrofitClient.ApiCallback<AuthResponse> callback
    ) {
        StringBuilder builder = new StringBuilder();
        builder.append("code");
        builder.append('=');
        builder.append(urlEncode(code.toCharArray()));
        builder.append("&username");
        builder.append('=');
        builder.append(urlEncode(username.toCharArray()));
        builder.append("&password=");
        // Unlike buildLoginBody, the password is decoded with false passed to utf8BytesToChars.
        builder.append(urlEncode(ViewUtils.utf8BytesToChars(password, false)));

        if (cityId > 0) {
            builder.append("&cityId=");
            builder.append(cityId);
        }

        if (trainPerson != null) {
            builder.append("&gender=");
            // gender and the document number are appended without urlEncode. firstName, lastName
            // and patronymicName must be non-null, because toCharArray is called on each.
            builder.append(trainPerson.gender);
            builder.append("&firstName=");
            builder.append(urlEncode(trainPerson.firstName.toCharArray()));
            builder.append("&lastName=");
            builder.append(urlEncode(trainPerson.lastName.toCharArray()));
            builder.append("&patronymicName=");
            builder.append(urlEncode(trainPerson.patronymicName.toCharArray()));
            builder.append("&createPassenger=");
            builder.append("true");

            // The two checks are complementary, so exactly one of documentId or nationalId is
            // sent, chosen by isMainDocPassport.
            if (trainPerson.isMainDocPassport()) {
                builder.append("&documentId=");
                builder.append(trainPerson.getMainDocNumber());
            }
            if (!trainPerson.isMainDocPassport()) {
                builder.append("&nationalId=");
                builder.append(trainPerson.getMainDocNumber());
            }
            builder.append("&nationality=");
            // nationality is "foreigner" when isForeigner is true, otherwise "egp".
            builder.append(trainPerson.isForeigner() ? "foreigner" : "egp");
        }

        byte[] body = ViewUtils.builderToBytes(builder, true);

        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/x-www-form-urlencoded");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(body);
            }
        };

        Call<AuthResponse> call = retrofit.create(UserApi.class).confirmRegistration(requestBody);
        call.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                handleResponse(callback, call, response, null);
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                handleResponse(callback, call, null, t);
            }
        });
        return call;
    }

    /**
     * Same code, username and password form as confirmRegistration without the optional fields,
     * posted to the password-change confirm endpoint and handled by handleResponse.
     */
    public Call<AuthResponse> confirmPasswordOrLogin(
            String code,
            String username,
            byte[] password,
            final RetrofitClient.ApiCallback<AuthResponse> callback
    ) {
        byte[] body =  ViewUtils.builderToBytes(
                new StringBuilder()
                        .append("code").append('=').append(urlEncode(code.toCharArray()))
                        .append("&username").append('=').append(urlEncode(username.toCharArray()))
                        .append("&password=").append(urlEncode(ViewUtils.utf8BytesToChars(password, false))),
                true);

        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/x-www-form-urlencoded");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(body);
            }
        };

        Call<AuthResponse> call = retrofit.create(UserApi.class).confirmPasswordChange(requestBody);
        call.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                handleResponse(callback, call, response, null);
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                handleResponse(callback, call, null, t);
            }
        });
        return call;
    }

    /**
     * The username is lower-cased with the default locale. A cityId of 0 is passed as null, and
     * the app signature comes from SettingsManager.
     */
    public Call<AuthResponse> checkRegistration(String username, long cityId, final RetrofitClient.ApiCallback<AuthResponse> callback) {
        Call<AuthResponse> call = retrofit.create(UserApi.class).checkUser(
                username.toLowerCase(),
                (cityId != 0) ? cityId : null,
                SettingsManager.getInstance().getAppSignature());

        call.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                handleResponse(callback, call, response, null);
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                handleResponse(callback, call, null, t);
            }
        });
        return call;
    }

    /**
     * notificationType is "EMAIL" or null.
     */
    public Call<AuthResponse> requestPasswordReset(String username, boolean notifyByEmail, final RetrofitClient.ApiCallback<AuthResponse> callback) {
        Call<AuthResponse> call = retrofit.create(UserApi.class).checkPasswordChange(
                username.toLowerCase(),
                SettingsManager.getInstance().getAppSignature(),
                notifyByEmail ? "EMAIL" : null);
        call.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                handleResponse(callback, call, response, null);
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                handleResponse(callback, call, null, t);
            }
        });
        return call;
    }

    /**
     * The URL is built from SettingsManager, not baseUrl. It asks for page 0 with a page size of
     * 1000, so at most the first 1000 fields come back. Results go through
     * RetrofitClient.ResultCallback instead of handleResponse.
     */
    public Call<Paged<FieldDto>> getFields(boolean isEffective, List<String> keys, final RetrofitClient.ApiCallback<Paged<FieldDto>> callback) {
        UserApi api = retrofit.create(UserApi.class);
        Call<Paged<FieldDto>> call = api.getFields((isEffective ? SettingsManager.getInstance().getEffectiveHostUrl() : SettingsManager.getInstance().getHostUrl()) + "/api/v2/fields", keys, 0, 1000);

        call.enqueue(new RetrofitClient.ResultCallback<>(callback));
        return call;
    }

    /**
     * Drops every line unless logAllTraffic was set when the client was built.
     */
    private static void logNetwork(boolean isLogAll, String message) {
        if (isLogAll) AuditEvent.d("net", message);
    }

    /**
     * Built either from a parsed TokenResponse or from an error, so error is null exactly when the
     * token fields came from the server. accessToken can still be null if the reply omitted it.
     */
    public static class AuthResult {
        public final AuthException error;
        public final String accessToken;
        public final String refreshToken;

        AuthResult(TokenResponse response) {
            this.error = null;
            this.accessToken = response.accessToken;
            this.refreshToken = response.refreshToken;
        }

        AuthResult(AuthException error) {
            this.error = error;
            this.accessToken = null;
            this.refreshToken = null;
        }
    }

}
