/*
 * Stand-in endpoints for the home tiles: the payment token behind the QR and NFC pay
 * tiles. POST api/v2/qr takes {"idtagId": ...}, checks that the card is the user's and active, and
 * answers {"qr": token} with a fresh token, which it keeps in the state list "qrTokens" (token,
 * idtag, owner) so the issued token can be checked.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.UUID;

final class TileRoutes {
    private TileRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;

        server.on("POST", "api/v2/qr", true, call -> {
            JsonObject body = call.json();
            if (!body.has("idtagId") || body.get("idtagId").isJsonNull()) {
                return StubServer.Reply.error(400, "Card not given");
            }
            JsonObject ref = new JsonObject();
            ref.addProperty("id", body.get("idtagId").getAsString());
            JsonObject tag = SyncRoutes.byId(state, "idtags", ref);
            String username = call.user.get("username").getAsString();
            if (tag == null || !tag.has("owner") || !tag.get("owner").getAsString().equals(username)) {
                return StubServer.Reply.error(404, "Card not found");
            }
            if (tag.get("status").getAsInt() != 1) {
                return StubServer.Reply.error(403, "Card is blocked");
            }
            String token = "QR1." + tag.get("id").getAsString() + "." + UUID.randomUUID().toString().replace("-", "");
            JsonObject issued = new JsonObject();
            issued.addProperty("token", token);
            issued.addProperty("idtag", tag.get("id").getAsString());
            issued.addProperty("owner", username);
            synchronized (state) {
                state.list("qrTokens").add(issued);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("qr", token);
            return StubServer.Reply.json(reply);
        });
    }
}
