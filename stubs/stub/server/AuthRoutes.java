/*
 * Part of the server stand-in (see StubServer): what UserApiClient calls besides oauth/token
 * (which CoreRoutes answers): logout, registration and password change by a one-time SMS code,
 * the server's field list and the user's own fields. The SMS is not sent anywhere: the code stays
 * in the state, where a test reads it (state.lastSmsCode(username)) as the user would read the SMS.
 *
 * The user endpoints answer {"status","message"} (plus tokens on a confirm), "OK" on success; a
 * refusal comes with an error status and the same two keys, which UserApiClient.handleResponse
 * reads into its AuthResponse ("User ... already exist", "User ... not found", a wrong code).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class AuthRoutes {

    private AuthRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;

        // The bearer token comes in its own header (no client credentials); it stops working.
        server.on("POST", "logout", false, call -> {
            if (state.userForToken(call.authorization) == null) {
                return state.unauthorized(call.authorization);
            }
            state.revokeAccess(call.authorization);
            return StubServer.Reply.status(200, null);
        });

        // Is the number free? If so, a code for the registration goes out by SMS.
        server.on("GET", "api/user/registration/check", false, call -> {
            if (!CoreRoutes.clientAllowed(state, call.authorization)) {
                return StubServer.Reply.error(401, "invalid_client");
            }
            String username = lower(call.param("username"));
            if (username == null || username.isEmpty()) {
                return answer(400, "ERROR", "Username is required");
            }
            if (state.user(username) != null) {
                return answer(409, "ERROR", "User " + username + " already exist");
            }
            String cityId = call.param("cityId");
            if (cityId != null && field(state, cityId, "city") == null) {
                return answer(400, "ERROR", "City " + cityId + " not found");
            }
            state.sendSmsCode(username, call.param("appId"));
            return answer(200, "OK", "Code sent");
        });

        // Registration with the code from the SMS: creates the user and signs it in.
        server.on("POST", "api/user/registration/confirm", false, call -> {
            if (!CoreRoutes.clientAllowed(state, call.authorization)) {
                return StubServer.Reply.error(401, "invalid_client");
            }
            String username = lower(call.form.get("username"));
            String password = call.form.get("password");
            if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                return answer(400, "ERROR", "Username and password are required");
            }
            if (state.user(username) != null) {
                return answer(409, "ERROR", "User " + username + " already exist");
            }
            String cityId = call.form.get("cityId");
            if (cityId != null && field(state, cityId, "city") == null) {
                return answer(400, "ERROR", "City " + cityId + " not found");
            }
            if (!state.redeemSmsCode(username, call.form.get("code"))) {
                return answer(400, "ERROR", "Invalid verification code");
            }
            JsonObject profile = new JsonObject();
            profile.addProperty("id", state.nextId());
            profile.addProperty("firstName", orEmpty(call.form.get("firstName")));
            profile.addProperty("lastName", orEmpty(call.form.get("lastName")));
            profile.addProperty("email", "");
            profile.addProperty("phoneNumber", username);
            JsonObject user = new JsonObject();
            user.addProperty("username", username);
            user.addProperty("password", password);
            user.add("profile", profile);
            JsonArray fields = new JsonArray();
            if (cityId != null) {
                fields.add(field(state, cityId, "city").deepCopy());
            }
            user.add("fields", fields);
            state.list("users").add(user);
            return signedIn(state, username, "User registered");
        });

        // Forgotten or changed password: a code goes out by SMS (or by e-mail when asked).
        server.on("GET", "api/user/changePassword/check", false, call -> {
            if (!CoreRoutes.clientAllowed(state, call.authorization)) {
                return StubServer.Reply.error(401, "invalid_client");
            }
            String username = lower(call.param("username"));
            JsonObject user = username == null ? null : state.user(username);
            if (user == null) {
                return answer(404, "ERROR", "User " + username + " not found");
            }
            state.sendSmsCode(username, call.param("appId"));
            // With notificationType EMAIL only the message changes: the code is kept in the state
            // like any SMS code, and no e-mail goes out.
            return answer(200, "OK", "EMAIL".equals(call.param("notificationType")) ? "Code sent by e-mail" : "Code sent");
        });

        // The code from the SMS sets the new password; earlier sessions end and a new one starts.
        server.on("POST", "api/user/changePassword/confirm", false, call -> {
            if (!CoreRoutes.clientAllowed(state, call.authorization)) {
                return StubServer.Reply.error(401, "invalid_client");
            }
            String username = lower(call.form.get("username"));
            String password = call.form.get("password");
            JsonObject user = username == null ? null : state.user(username);
            if (user == null) {
                return answer(404, "ERROR", "User " + username + " not found");
            }
            if (password == null || password.isEmpty()) {
                return answer(400, "ERROR", "Password is required");
            }
            if (!state.redeemSmsCode(username, call.form.get("code"))) {
                return answer(400, "ERROR", "Invalid verification code");
            }
            user.addProperty("password", password);
            state.revokeAll(username);
            return signedIn(state, username, "Password changed");
        });

        // The server's fields (countries, cities, ...), filtered by key, one page.
        server.on("GET", "api/v2/fields", false, call -> {
            List<String> keys = call.query.getOrDefault("key", new ArrayList<>());
            List<JsonElement> matching = new ArrayList<>();
            for (JsonElement e : state.list("fields")) {
                if (keys.isEmpty() || keys.contains(e.getAsJsonObject().get("key").getAsString())) {
                    matching.add(e);
                }
            }
            return StubServer.Reply.json(page(matching, intParam(call, "pageNumber", 0), intParam(call, "pageSize", 20)));
        });

        // The signed-in user's own fields: read, add (existing server fields only) and remove.
        server.on("GET", "api/v2/user/fields", true, call -> {
            JsonObject reply = new JsonObject();
            reply.add("fields", userFields(call.user));
            return StubServer.Reply.json(reply);
        });
        server.on("POST", "api/v2/user/fields", true, call -> {
            JsonArray posted = postedFields(call);
            if (posted == null) {
                return StubServer.Reply.error(400, "fields are required");
            }
            JsonArray own = userFields(call.user);
            for (JsonElement e : posted) {
                JsonObject known = field(state, id(e), null);
                if (known == null) {
                    return StubServer.Reply.error(400, "Field " + id(e) + " not found");
                }
                if (indexOf(own, id(e)) < 0) {
                    own.add(known.deepCopy());
                }
            }
            return StubServer.Reply.status(200, null);
        });
        StubServer.Handler removeFields = call -> {
            JsonArray posted = postedFields(call);
            if (posted == null) {
                return StubServer.Reply.error(400, "fields are required");
            }
            JsonArray own = userFields(call.user);
            for (JsonElement e : posted) {
                int index = indexOf(own, id(e));
                if (index >= 0) {
                    own.remove(index);
                }
            }
            return StubServer.Reply.status(200, null);
        };
        server.on("POST", "api/v2/user/fields/delete", true, removeFields);
        server.on("DELETE", "api/v2/user/fields", true, removeFields);
    }

    private static StubServer.Reply answer(int status, String result, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", result);
        reply.addProperty("message", message);
        return StubServer.Reply.status(status, reply);
    }

    private static StubServer.Reply signedIn(StubState state, String username, String message) {
        String[] tokens = state.issueTokens(username);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "OK");
        reply.addProperty("message", message);
        reply.addProperty("access_token", tokens[0]);
        reply.addProperty("refresh_token", tokens[1]);
        return StubServer.Reply.json(reply);
    }

    /** The server field with this id (and key, when given), or null. */
    private static JsonObject field(StubState state, String id, String key) {
        for (JsonElement e : state.list("fields")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("id").getAsString().equals(id) && (key == null || key.equals(f.get("key").getAsString()))) {
                return f;
            }
        }
        return null;
    }

    private static JsonArray userFields(JsonObject user) {
        if (!user.has("fields")) {
            user.add("fields", new JsonArray());
        }
        return user.getAsJsonArray("fields");
    }

    private static JsonArray postedFields(StubServer.Call call) {
        JsonObject body = call.json();
        return body.has("fields") && body.get("fields").isJsonArray() ? body.getAsJsonArray("fields") : null;
    }

    private static String id(JsonElement field) {
        JsonObject f = field.getAsJsonObject();
        return f.has("id") && !f.get("id").isJsonNull() ? f.get("id").getAsString() : "";
    }

    private static int indexOf(JsonArray fields, String id) {
        for (int i = 0; i < fields.size(); i++) {
            if (id(fields.get(i)).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    static JsonObject page(List<JsonElement> items, int page, int size) {
        JsonArray content = new JsonArray();
        for (int i = page * size; i < Math.min(items.size(), (page + 1) * size); i++) {
            content.add(items.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.add("content", content);
        reply.addProperty("totalElements", items.size());
        reply.addProperty("totalPages", size <= 0 ? 0 : (items.size() + size - 1) / size);
        return reply;
    }

    static int intParam(StubServer.Call call, String name, int fallback) {
        String value = call.param(name);
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String lower(String value) {
        return value == null ? null : value.trim().toLowerCase(java.util.Locale.ROOT);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
