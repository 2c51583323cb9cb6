/*
 * Part of the server stand-in (see StubServer): sign-in tokens, the user's own profile and the
 * device's push token, which the app's core clients call.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class CoreRoutes {

    private CoreRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;

        // OAuth2 token endpoint: password and refresh_token grants, with the client's Basic credentials.
        server.on("POST", "oauth/token", false, call -> {
            if (!clientAllowed(state, call.authorization)) {
                return StubServer.Reply.error(401, "invalid_client");
            }
            String username;
            if ("password".equals(call.form.get("grant_type"))) {
                JsonObject user = state.user(call.form.get("username"));
                if (user == null || !user.get("password").getAsString().equals(call.form.get("password"))) {
                    return StubServer.Reply.error(400, "invalid_grant");
                }
                username = user.get("username").getAsString();
            } else if ("refresh_token".equals(call.form.get("grant_type"))) {
                // The refresh token is redeemed by the token alone, with no check that it was
                // issued to the client just authenticated, a check the OAuth2 standard asks of a
                // real token endpoint.
                username = state.redeemRefreshToken(call.form.get("refresh_token"));
                if (username == null) {
                    return StubServer.Reply.error(400, "invalid_grant");
                }
            } else {
                return StubServer.Reply.error(400, "unsupported_grant_type");
            }
            String[] tokens = state.issueTokens(username);
            JsonObject reply = new JsonObject();
            reply.addProperty("access_token", tokens[0]);
            reply.addProperty("refresh_token", tokens[1]);
            reply.addProperty("token_type", "bearer");
            reply.addProperty("expires_in", 3600);
            return StubServer.Reply.json(reply);
        });

        server.on("GET", "api/v2/user", true, call -> StubServer.Reply.json(call.user.getAsJsonObject("profile")));

        // The device's push token (MainFragment uploads it on every resume): kept with the user.
        server.on("POST", "api/v2/user/token", true, call -> {
            JsonObject body = call.json();
            if (!body.has("fcm") || body.get("fcm").isJsonNull() || body.get("fcm").getAsString().isEmpty()) {
                return StubServer.Reply.error(400, "No token");
            }
            call.user.add("deviceToken", body.deepCopy());
            return StubServer.Reply.json(body);
        });
    }

    static boolean clientAllowed(StubState state, String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        // The id and secret are compared as decoded here, without the form-URL decoding that
        // OAuth2 applies to client credentials sent in Basic authorization.
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        JsonObject clients = state.data.getAsJsonObject("clients");
        return colon > 0 && clients.has(pair.substring(0, colon))
                && clients.get(pair.substring(0, colon)).getAsString().equals(pair.substring(colon + 1));
    }
}
