/*
 * Part of the server stand-in (see StubServer): the signed-in user's tags, accounts and bought
 * tickets, the three lists the background sync (AccountSyncAdapter) and the card screens load.
 *
 * In the state each row names its user under "owner" (the username), which the replies leave out.
 * A tag names its account by id and a ticket its tag and fare by id; the replies carry the whole
 * rows in their place, as the app's TagRaw / TicketRaw read them. Amounts are in minor units.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class SyncRoutes {

    private SyncRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;

        server.on("GET", "api/v2/idtags", true, call -> {
            JsonArray reply = new JsonArray();
            for (JsonObject tag : owned(state, "idtags", call.user)) {
                reply.add(tagView(state, tag));
            }
            return StubServer.Reply.json(reply);
        });

        server.on("GET", "api/v2/accounts", true, call -> {
            JsonArray reply = new JsonArray();
            for (JsonObject account : owned(state, "accounts", call.user)) {
                reply.add(withoutOwner(account));
            }
            return StubServer.Reply.json(reply);
        });

        server.on("GET", "api/v2/tickets", true, call -> {
            List<JsonObject> tickets = owned(state, "tickets", call.user);
            int page = AuthRoutes.intParam(call, "page", 0);
            int size = AuthRoutes.intParam(call, "page_size", 20);
            JsonArray reply = new JsonArray();
            for (int i = page * size; i < Math.min(tickets.size(), (page + 1) * size); i++) {
                JsonObject ticket = withoutOwner(tickets.get(i));
                JsonObject tag = byId(state, "idtags", ticket.getAsJsonObject("idtag"));
                if (tag != null) {
                    ticket.add("idtag", tagView(state, tag));
                }
                JsonObject fare = byId(state, "fares", ticket.getAsJsonObject("fare"));
                if (fare != null) {
                    ticket.add("fare", withoutOwner(fare));
                }
                reply.add(ticket);
            }
            return StubServer.Reply.json(reply);
        });
    }

    /** The rows of a collection that belong to the user, in their stored order. */
    static List<JsonObject> owned(StubState state, String collection, JsonObject user) {
        String username = user.get("username").getAsString();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : state.list(collection)) {
            JsonObject row = e.getAsJsonObject();
            if (row.has("owner") && row.get("owner").getAsString().equals(username)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** A tag as the server sends it: its account in full, and that account's balance and currency. */
    static JsonObject tagView(StubState state, JsonObject tag) {
        JsonObject view = withoutOwner(tag);
        JsonObject account = tag.has("account") && tag.get("account").isJsonObject()
                ? byId(state, "accounts", tag.getAsJsonObject("account")) : null;
        if (account != null) {
            view.add("account", withoutOwner(account));
            view.addProperty("balance", String.valueOf(account.get("balance").getAsLong()));
            view.addProperty("currency", account.get("currency").getAsString());
        }
        return view;
    }

    /** The row of a collection whose id is the id of ref ({"id": ...}), or null. */
    static JsonObject byId(StubState state, String collection, JsonObject ref) {
        if (ref == null || !ref.has("id")) {
            return null;
        }
        String id = ref.get("id").getAsString();
        for (JsonElement e : state.list(collection)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject withoutOwner(JsonObject row) {
        JsonObject copy = row.deepCopy();
        copy.remove("owner");
        return copy;
    }
}
