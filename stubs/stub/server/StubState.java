/*
 * Part of the server stand-in (see StubServer): the in-memory state, seeded from seed.json.
 * Every collection of the seed is kept as JSON, and ids for new rows come from one counter.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StubState {

    public final JsonObject data;
    /** access token -> username */
    private final Map<String, String> accessTokens = new HashMap<>();
    /** refresh token -> username */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** access tokens the test let run out -> username (the server then answers "token expired") */
    private final Map<String, String> expiredTokens = new HashMap<>();
    /** username -> the last one-time code "sent" by SMS (see AuthRoutes) */
    private final Map<String, String> smsCodes = new HashMap<>();
    /** username -> the text of the last SMS, as the SMS Retriever would hand it to the app */
    private final Map<String, String> smsTexts = new HashMap<>();
    /**
     * Whether card payments (bus card payment, train order confirm) come back paid. Billing: the
     * stand-in answers unpaid; only a test sets this.
     */
    public boolean cardPaymentsPaid;
    private final java.util.Random random = new java.security.SecureRandom();
    private long nextId = 1000;

    private StubState(JsonObject data) {
        this.data = data;
    }

    static StubState load() {
        try (InputStream in = StubState.class.getResourceAsStream("seed.json")) {
            return new StubState(StubServer.readJson(in));
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in seed missing", e);
        }
    }

    public synchronized long nextId() {
        return nextId++;
    }

    public JsonArray list(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    public JsonObject user(String username) {
        for (JsonElement e : list("users")) {
            if (e.getAsJsonObject().get("username").getAsString().equals(username)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Gives a signed-in user a new pair of tokens: [access, refresh]. */
    public String[] issueTokens(String username) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, username);
        refreshTokens.put(refresh, username);
        return new String[] { access, refresh };
    }

    /** Uses up a refresh token: the user it was issued to, or null. */
    public String redeemRefreshToken(String refresh) {
        return refreshTokens.remove(refresh);
    }

    public void revokeAccess(String authorization) {
        if (authorization != null && authorization.startsWith("Bearer ")) {
            accessTokens.remove(authorization.substring(7));
        }
    }

    /** Lets every access token of the user run out: the next call with one answers 401. */
    public synchronized void expireAccessTokens(String username) {
        accessTokens.entrySet().removeIf(e -> {
            if (e.getValue().equals(username)) {
                expiredTokens.put(e.getKey(), username);
                return true;
            }
            return false;
        });
    }

    /** Lets every refresh token of the user run out: a refresh grant with one is refused. */
    public synchronized void expireRefreshTokens(String username) {
        refreshTokens.values().removeIf(username::equals);
    }

    /** Ends the user's sessions: all tokens run out, and the server says so ("Session expired"). */
    public synchronized void endSessions(String username) {
        expireAccessTokens(username);
        expireRefreshTokens(username);
        for (Map.Entry<String, String> e : expiredTokens.entrySet()) {
            if (e.getValue().equals(username)) {
                e.setValue("!" + username);
            }
        }
    }

    /** Ends all the user's tokens, as a password change does. */
    synchronized void revokeAll(String username) {
        accessTokens.values().removeIf(username::equals);
        refreshTokens.values().removeIf(username::equals);
    }

    /** The 401 answer for a request without a valid token, telling an expired or ended one apart. */
    StubServer.Reply unauthorized(String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        String expired = token == null ? null : expiredTokens.get(token);
        JsonObject error = new JsonObject();
        if (expired == null) {
            error.addProperty("error", "unauthorized");
            error.addProperty("error_description", "Full authentication is required to access this resource");
        } else if (expired.startsWith("!")) {
            error.addProperty("error", "invalid_token");
            error.addProperty("error_description", "Session expired");
        } else {
            error.addProperty("error", "invalid_token");
            error.addProperty("error_description", "Access token expired: " + token);
        }
        return StubServer.Reply.status(401, error);
    }

    /** "Sends" a new six-digit code to the user by SMS and returns it; it replaces any earlier one. */
    public synchronized String sendSmsCode(String username, String appHash) {
        String code = String.format(java.util.Locale.ROOT, "%06d", random.nextInt(1_000_000));
        smsCodes.put(username, code);
        smsTexts.put(username, "<#> Your code: " + code + "\n" + (appHash == null ? "" : appHash));
        return code;
    }

    /** The code of the last SMS sent to the user, or null: what the test reads in place of the SMS. */
    public synchronized String lastSmsCode(String username) {
        return smsCodes.get(username);
    }

    /** The whole text of the last SMS sent to the user, or null. */
    public synchronized String lastSmsText(String username) {
        return smsTexts.get(username);
    }

    /** Uses up the user's code when it matches; a wrong code leaves it in place. */
    synchronized boolean redeemSmsCode(String username, String code) {
        String sent = smsCodes.get(username);
        if (sent == null || !sent.equals(code)) {
            return false;
        }
        smsCodes.remove(username);
        return true;
    }

    public JsonObject userForToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String username = accessTokens.get(authorization.substring(7));
        return username == null ? null : user(username);
    }
}
