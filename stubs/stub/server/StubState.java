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

    JsonObject userForToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String username = accessTokens.get(authorization.substring(7));
        return username == null ? null : user(username);
    }
}
