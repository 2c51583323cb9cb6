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

import bg.f_2;
import bg.i_2;
import bg.y_2;

import ce.a0_2;
import ce.b0_2;
import ce.c0_2;
import ce.d0_2;
import ce.e0_2;
import ce.k_2;
import ce.w_2;
import ce.x_2;
import ce.z_2;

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

import config.Prefs;

import r9.e_2;

import we.c_2;

import zf.b_2;
import zf.d_2;
import zf.t_2;
import zf.u_2;

public class UserApiClient {

    /**
     * REST adapter built once in the constructor; each API interface is created from it at the
     * point of use.
     */
    private final u_2 retrofit;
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
        @s9.a_2
        @s9.c_2("access_token")
        String accessToken;

        @s9.a_2
        @s9.c_2("refresh_token")
        String refreshToken;

        @s9.a_2
        @s9.c_2("error")
        String error;
    }

    /**
     * Paths are relative to baseUrl. getFields instead takes a full URL, so it can target either
     * the plain host or the effective host.
     */
    private interface UserApi {
        @bg.o("api/user/registration/confirm")
        b_2<AuthResponse> confirmRegistration(@bg.a_2 c0_2 body);

        @bg.o("api/user/changePassword/confirm")
        b_2<AuthResponse> confirmPasswordChange(@bg.a_2 c0_2 body);

        @f_2("api/user/registration/check")
        b_2<AuthResponse> checkUser(@bg.t_2("username") String username, @bg.t_2("cityId") Long cityId, @bg.t_2("appId") String appId
        );

        @f_2("api/user/changePassword/check")
        b_2<AuthResponse> checkPasswordChange(@bg.t_2("username") String username, @bg.t_2("appId") String appId, @bg.t_2("notificationType") String notificationType);

        @f_2
        b_2<Paged<FieldDto>> getFields(@y_2 String safeUrl, @bg.t_2("key") List<String> keys, @bg.t_2("pageNumber") int page, @bg.t_2("pageSize") int pageSize);
    }

    /**
     * Both token methods post to the same oauth/token path with a body, so the grant type is
     * decided by the form body, not by which method is called.
     */
    private interface OAuthApi {
        @bg.o("oauth/token")
        b_2<e0_2> requestToken(@bg.a_2 c0_2 body);

        @bg.o("logout")
        b_2<Void> logout(@i_2("Authorization") String authToken);

        @bg.o("oauth/token")
        b_2<e0_2> requestRefreshToken(@bg.a_2 c0_2 body);
    }

    /**
     * Reply of the user endpoints. When handleResponse builds one from an error body, it fills
     * only message and status and leaves both tokens null.
     */
    public static class AuthResponse {
        @s9.a_2
        @s9.c_2("status")
        public String status;

        @s9.a_2
        @s9.c_2("message")
        public String message;

        @s9.a_2
        @s9.c_2("access_token")
        public String accessToken;

        @s9.a_2
        @s9.c_2("refresh_token")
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
    private class TokenCallback implements d_2<e0_2> {
        private final AuthCallback listener;

        private TokenCallback(AuthCallback listener) {
            this.listener = listener;
        }

        @Override
        public void a(b_2<e0_2> call, t_2<e0_2> response) {
            // When call.q() is true the listener is never invoked, so a caller waiting on it gets
            // no result.
            if (call.q()) return;
            // The success path needs response.e() to be true and a non-null body from
            // response.a(). A body that parses to null, such as an empty one, is reported as
            // "Empty response received".
            if (response.e() && response.a() != null) {
                try {
                    TokenResponse tokenResponse = parseTokenResponse(response.a().a());
                    if (tokenResponse != null) {
                        listener.onResult(new AuthResult(tokenResponse));
                    } else {
                        listener.onResult(new AuthResult(AuthException.unexpectedResponse(response.b(), 0, "Empty response received", null)));
                    }
                } catch (Exception e) {
                    // Any failure while reading or parsing the success body becomes an
                    // unexpected-response error. It carries the exception message and the code
                    // from response.b().
                    listener.onResult(new AuthResult(AuthException.unexpectedResponse(response.b(), 0, e.getMessage(), "Error reading response")));
                }
            } else {
                int responseCode = response.b();
                // On the error path, response.d() supplies the error body; when it is absent only
                // the code from response.b() is reported.
                if (response.d() == null) {
                    AuthException error = AuthException.unexpectedResponse(responseCode, 0, "Empty response", null);
                    listener.onResult(new AuthResult(error));
                } else {
                    AuthException error;
                    try {
                        String json = response.d().q();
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
        public void b(b_2 call, Throwable t) {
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

        w_2 interceptorNet = chain -> addHeaders(chain);

        // logAllTraffic raises the logger to full bodies and is also the only condition under
        // which logNetwork forwards lines to AuditEvent. Otherwise lines are formatted but
        // dropped.
        boolean isLogAll = Prefs.getBoolean("logAllTraffic");
        pe.a_2.a_3 logLevel = (isLogAll) ? pe.a_2.a_3.BODY : pe.a_2.a_3.BASIC;
        pe.a_2 logInterceptor = new pe.a_2(s -> logNetwork(isLogAll, s));
        logInterceptor.d(logLevel);

        // The preference "b23" raises the same value, used for three timeouts, from 15 to 240
        // seconds.
        int networkTimeout = Prefs.getBoolean("b23") ? 240 : 15;
        // The protocol list is limited to HTTP_1_1, and the header interceptor is added before the
        // logging interceptor.
        final z_2 client = new z_2.a_2().d(null)
                .e(networkTimeout, TimeUnit.SECONDS)
                .Y(networkTimeout, TimeUnit.SECONDS)
                .M(networkTimeout, TimeUnit.SECONDS)
                .L(Collections.singletonList(a0_2.HTTP_1_1))
                .f(new k_2(0, 5, TimeUnit.MINUTES))
                .N(true)
                .a(interceptorNet)
                .a(logInterceptor)
                .c();

        client.u().m(1);

        retrofit = new u_2.b_2()
                .c(baseUrl + "/")
                .a(ag.a_2.f())
                .f(client)
                .d();
    }

    private d0_2 addHeaders(w_2.a_2 chain) throws IOException {

        b0_2 request;

        // When ViewUtils.isFridaPortOpen() reports true, the request goes out unchanged, with no
        // authorization or other added headers, and a ParcelableInt is posted through c_2.c().l.
        if (ViewUtils.isFridaPortOpen()) {
            request = chain.m();
            c_2.c().l(new ParcelableInt());
        } else {
            b0_2.a_2 builder = chain.m().h();
            // The logout request carries its own Authorization header
            if (!chain.m().j().toString().contains("/logout")) {
                builder.a("Authorization", "Basic " + authHeader);
            }
            builder.a("Accept-Language", locale)
                    .a("Accept", "*/*")
                    .a("User-agent", "com.example.android.client")
                    .a("Host", baseUrl.replace("https://", ""));
            request = builder.b();
        }

        return chain.b(request);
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

            z9.a_2 jsonReader = new z9.a_2(reader);

            try {
                message = (TokenResponse) new e_2().k(jsonReader, TokenResponse.class);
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

        c0_2 requestBody = new c0_2() {

            @Override
            public x_2 b() {
                return x_2.g("application/x-www-form-urlencoded");
            }

            @Override
            public void h(qe.c_2 sink) throws IOException {
                sink.write(body);
            }
        };
        b_2<e0_2> call = retrofit.b(OAuthApi.class).requestRefreshToken(requestBody);
        call.a0(new TokenCallback(listener));
    }

    /**
     * Same login, run on the calling thread; IOException from the call propagates. Error bodies
     * are never read, so when response.a() is null the result is null, and the caller sees neither
     * a token nor an error code.
     */
    TokenResponse loginBlocking(String username, byte[] password) throws IOException {
        final byte[] body = buildLoginBody(username, password);

        c0_2 requestBody = new c0_2() {

            @Override
            public x_2 b() {
                return x_2.g("application/x-www-form-urlencoded");
            }

            @Override
            public void h(qe.c_2 sink) throws IOException {
                sink.write(body);
            }
        };
        b_2<e0_2> call = retrofit.b(OAuthApi.class).requestRefreshToken(requestBody);
        t_2<e0_2> response = call.l();
        return response.a() != null ? parseTokenResponse(response.a().a()) : parseTokenResponse(null);
    }

    /**
     * Sends the bearer token in its own Authorization header, because addHeaders skips the Basic
     * header for URLs containing "/logout". The result is never reported; both outcomes are
     * ignored.
     */
    public void logout(String authToken) {
        retrofit.b(OAuthApi.class)
                .logout("Bearer " + authToken)
                .a0(new d_2<Void>() {
                    @Override
                    public void a(b_2<Void> call, t_2<Void> response) {
                        // No actions needed
                    }

                    @Override
                    public void b(b_2<Void> call, Throwable t) {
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

        c0_2 requestBody = new c0_2() {

            @Override
            public x_2 b() {
                return x_2.g("application/x-www-form-urlencoded");
            }

            @Override
            public void h(qe.c_2 sink) throws IOException {
                sink.write(body);
            }
        };
        b_2<e0_2> call = retrofit.b(OAuthApi.class).requestToken(requestBody);
        call.a0(new TokenCallback(listener));
    }

    /**
     * Blocking refresh on the calling thread, with the same null result as loginBlocking when
     * response.a() is null.
     */
    TokenResponse refreshTokenBlocking(String token) throws IOException {
        final byte[] body = buildRefreshBody(token);

        c0_2 requestBody = new c0_2() {

            @Override
            public x_2 b() {
                return x_2.g("application/x-www-form-urlencoded");
            }

            @Override
            public void h(qe.c_2 sink) throws IOException {
                sink.write(body);
            }
        };
        b_2<e0_2> call = retrofit.b(OAuthApi.class).requestToken(requestBody);
        t_2<e0_2> response = call.l();
        return response.a() != null ? parseTokenResponse(response.a().a()) : parseTokenResponse(null);
    }

    /**
     * Exactly one of response and t is non-null. A failed response with a readable body is
     * delivered as a normal result with a null error, so callers must inspect status. Only a
     * missing body, a missing message or status key, or non-JSON text becomes an
     * unexpected-response error.
     */
    private void handleResponse(
            RetrofitClient.ApiCallback<AuthResponse> listener,
            b_2<AuthResponse> call,
            t_2<AuthResponse> response,
            Throwable t
    ) {
        if (listener == null || call.q())
            return;

        if (t != null) {
            listener.onResult(null, AuthException.network(t.getMessage()));
            return;
        }

        if (response.e()) {
            listener.onResult(response.a(), null);
            return;
        }

        if (response.d() == null) {
            listener.onResult(null, AuthException.unexpectedResponse(response.b(), 0, "Empty response", null));
            return;
        }

        try {
            JSONObject object = new JSONObject(response.d().q());
            AuthResponse authResponse = new AuthResponse();
            authResponse.message = object.getString("message");
            authResponse.status = object.getString("status");
            listener.onResult(authResponse, null);
        } catch (Exception e) {
            listener.onResult(null, AuthException.unexpectedResponse(response.b(), 0, "Unexpected response", null));
        }
    }

    /**
     * Form fields are code, username and password. cityId is added only when positive, and
     * passenger fields only when trainPerson is given. The call is returned so the caller can keep
     * hold of it.
     */
    public b_2<AuthResponse> confirmRegistration(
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

        c0_2 requestBody = new c0_2() {
            @Override
            public x_2 b() {
                return x_2.g("application/x-www-form-urlencoded");
            }

            @Override
            public void h(qe.c_2 sink) throws IOException {
                sink.write(body);
            }
        };

        b_2<AuthResponse> call = retrofit.b(UserApi.class).confirmRegistration(requestBody);
        call.a0(new d_2<AuthResponse>() {
            @Override
            public void a(b_2<AuthResponse> call, t_2<AuthResponse> response) {
                handleResponse(callback, call, response, null);
            }

            @Override
            public void b(b_2<AuthResponse> call, Throwable t) {
                handleResponse(callback, call, null, t);
            }
        });
        return call;
    }

    /**
     * Same code, username and password form as confirmRegistration without the optional fields,
     * posted to the password-change confirm endpoint and handled by handleResponse.
     */
    public b_2<AuthResponse> confirmPasswordOrLogin(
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

        c0_2 requestBody = new c0_2() {
            @Override
            public x_2 b() {
                return x_2.g("application/x-www-form-urlencoded");
            }

            @Override
            public void h(qe.c_2 sink) throws IOException {
                sink.write(body);
            }
        };

        b_2<AuthResponse> call = retrofit.b(UserApi.class).confirmPasswordChange(requestBody);
        call.a0(new d_2<AuthResponse>() {
            @Override
            public void a(b_2<AuthResponse> call, t_2<AuthResponse> response) {
                handleResponse(callback, call, response, null);
            }

            @Override
            public void b(b_2<AuthResponse> call, Throwable t) {
                handleResponse(callback, call, null, t);
            }
        });
        return call;
    }

    /**
     * The username is lower-cased with the default locale. A cityId of 0 is passed as null, and
     * the app signature comes from SettingsManager.
     */
    public b_2<AuthResponse> checkRegistration(String username, long cityId, final RetrofitClient.ApiCallback<AuthResponse> callback) {
        b_2<AuthResponse> call = retrofit.b(UserApi.class).checkUser(
                username.toLowerCase(),
                (cityId != 0) ? cityId : null,
                SettingsManager.getInstance().getAppSignature());

        call.a0(new d_2<AuthResponse>() {
            @Override
            public void a(b_2<AuthResponse> call, t_2<AuthResponse> response) {
                handleResponse(callback, call, response, null);
            }

            @Override
            public void b(b_2<AuthResponse> call, Throwable t) {
                handleResponse(callback, call, null, t);
            }
        });
        return call;
    }

    /**
     * notificationType is "EMAIL" or null. Unlike the other user calls, the call object is not
     * returned to the caller.
     */
    public void requestPasswordReset(String username, boolean notifyByEmail, final RetrofitClient.ApiCallback<AuthResponse> callback) {
        retrofit.b(UserApi.class).checkPasswordChange(
                username.toLowerCase(),
                SettingsManager.getInstance().getAppSignature(),
                notifyByEmail ? "EMAIL" : null
        ).a0(new d_2<AuthResponse>() {
            @Override
            public void a(b_2<AuthResponse> call, t_2<AuthResponse> response) {
                handleResponse(callback, call, response, null);
            }

            @Override
            public void b(b_2<AuthResponse> call, Throwable t) {
                handleResponse(callback, call, null, t);
            }
        });
    }

    /**
     * The URL is built from SettingsManager, not baseUrl. It asks for page 0 with a page size of
     * 1000, so at most the first 1000 fields come back. Results go through
     * RetrofitClient.ResultCallback instead of handleResponse.
     */
    public b_2<Paged<FieldDto>> getFields(boolean isEffective, List<String> keys, final RetrofitClient.ApiCallback<Paged<FieldDto>> callback) {
        UserApi api = retrofit.b(UserApi.class);
        b_2<Paged<FieldDto>> call = api.getFields((isEffective ? SettingsManager.getInstance().getEffectiveHostUrl() : SettingsManager.getInstance().getHostUrl()) + "/api/v2/fields", keys, 0, 1000);

        call.a0(new RetrofitClient.ResultCallback<>(callback));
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
