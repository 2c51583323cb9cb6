/*
 * Part of the server stand-in (see StubServer): the user's profile edits, the contact-change code,
 * account deletion with a code, the news (assets) and support appeals. GET api/v2/user stays in
 * CoreRoutes; the profile it answers is the one edited here.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class ProfileRoutes {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+");

    private ProfileRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;

        StubServer.Handler editProfile = call -> editProfile(state, call);
        server.on("POST", "api/v2/user/edit", true, editProfile);
        server.on("PUT", "api/v2/user", true, editProfile);

        // A six-digit code for a new e-mail and/or phone; it is "sent" to the new contact and kept
        // under contactCodes until the profile edit that uses it.
        server.on("POST", "api/v2/user/changeContactDetailsCode/send", true, call -> {
            JsonObject body = call.json();
            String email = text(body, "email");
            String phone = text(body, "phone");
            if (email == null && phone == null) {
                return StubServer.Reply.error(400, "Email or phone required");
            }
            if (email != null && !EMAIL.matcher(email).matches()) {
                return StubServer.Reply.error(400, "Invalid email");
            }
            String username = call.user.get("username").getAsString();
            if (email != null && emailTaken(state, email, username)) {
                return StubServer.Reply.error(409, "Email already in use");
            }
            JsonObject pending = new JsonObject();
            pending.addProperty("email", email);
            pending.addProperty("phone", phone);
            pending.addProperty("code", String.format(Locale.ROOT, "%06d", (int) (Math.random() * 1_000_000)));
            contactCodes(state).add(username, pending);
            return StubServer.Reply.status(200, null);
        });

        // The account deletion code goes to the user by SMS (StubState.lastSmsCode reads it).
        server.on("GET", "api/v2/user/remove/code", true, call -> {
            state.sendSmsCode(call.user.get("username").getAsString(), null);
            return StubServer.Reply.status(200, null);
        });

        StubServer.Handler deleteUser = call -> {
            String username = call.user.get("username").getAsString();
            String code = call.param("code");
            if (code == null || code.isEmpty()) {
                return StubServer.Reply.error(400, "Code required");
            }
            if (!state.redeemSmsCode(username, code)) {
                return codeError();
            }
            JsonArray users = state.list("users");
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).getAsJsonObject().get("username").getAsString().equals(username)) {
                    users.remove(i);
                    break;
                }
            }
            state.revokeAll(username);
            return StubServer.Reply.status(200, null);
        };
        server.on("DELETE", "api/v2/user", true, deleteUser);
        server.on("POST", "api/v2/user/delete", true, deleteUser);

        // News, newest first, for the given city (fieldIds holds city server ids; items without it
        // are for every city), one page of page_size (default 20).
        server.on("GET", "api/v2/assets/all", true, call -> {
            String field = call.param("fieldIds");
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : state.list("news")) {
                JsonObject item = e.getAsJsonObject();
                if (field == null || !item.has("fieldIds") || item.getAsJsonArray("fieldIds").contains(new com.google.gson.JsonPrimitive(field))) {
                    items.add(item);
                }
            }
            items.sort((a, b) -> b.get("publishDate").getAsString().compareTo(a.get("publishDate").getAsString()));
            int page = intParam(call, "page", 0);
            int size = Math.max(1, intParam(call, "page_size", 20));
            JsonArray content = new JsonArray();
            for (int i = page * size; i < Math.min(items.size(), (page + 1) * size); i++) {
                content.add(items.get(i));
            }
            JsonObject reply = new JsonObject();
            reply.add("content", content);
            reply.addProperty("totalElements", items.size());
            reply.addProperty("totalPages", (items.size() + size - 1) / size);
            reply.addProperty("number", page);
            reply.addProperty("size", size);
            return StubServer.Reply.json(reply);
        });

        server.on("GET", "api/v2/assets/(\\d+)", true, call -> {
            long id = Long.parseLong(call.match.group(1));
            for (JsonElement e : state.list("news")) {
                if (e.getAsJsonObject().get("id").getAsLong() == id) {
                    return StubServer.Reply.json(e);
                }
            }
            return StubServer.Reply.error(404, "Not found");
        });

        // A support appeal; every value travels in the query string. It is kept in "appeals".
        server.on("POST", "api/v2/appeals/send", true, call -> {
            String text = call.param("text");
            if (text == null || text.trim().isEmpty()) {
                return StubServer.Reply.error(400, "Text required");
            }
            String email = call.param("email");
            if (email != null && !email.isEmpty() && !EMAIL.matcher(email).matches()) {
                return StubServer.Reply.error(400, "Invalid email");
            }
            JsonObject appeal = new JsonObject();
            appeal.addProperty("id", state.nextId());
            appeal.addProperty("username", call.user.get("username").getAsString());
            appeal.addProperty("name", call.param("name"));
            appeal.addProperty("phone", call.param("phone"));
            appeal.addProperty("email", email);
            appeal.addProperty("text", text);
            appeal.addProperty("additionalInfo", call.param("additionalInfo"));
            appeal.addProperty("merchantEmail", call.param("merchantEmail"));
            appeal.addProperty("skipDefault", Boolean.parseBoolean(call.param("skipDefault")));
            appeal.addProperty("date", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            state.list("appeals").add(appeal);
            return StubServer.Reply.status(200, null);
        });
    }

    /**
     * First and last name are required. A new e-mail must be well formed and free; it needs the
     * code sent for it when the server asks for codes (seed key contactChangeNeedsCode), and a
     * code that is given must match.
     */
    private static StubServer.Reply editProfile(StubState state, StubServer.Call call) {
        JsonObject body = call.json();
        String firstName = text(body, "firstName");
        String lastName = text(body, "lastName");
        if (firstName == null || lastName == null) {
            return StubServer.Reply.error(400, "First and last name required");
        }
        String username = call.user.get("username").getAsString();
        JsonObject profile = call.user.getAsJsonObject("profile");
        String email = text(body, "email");
        String oldEmail = text(profile, "email");
        if (email != null && !email.equals(oldEmail)) {
            if (!EMAIL.matcher(email).matches()) {
                return StubServer.Reply.error(400, "Invalid email");
            }
            if (emailTaken(state, email, username)) {
                return StubServer.Reply.error(409, "Email already in use");
            }
            JsonObject params = body.has("params") && body.get("params").isJsonObject() ? body.getAsJsonObject("params") : null;
            String code = params == null ? null : text(params, "emailCode");
            JsonObject pending = contactCodes(state).has(username) ? contactCodes(state).getAsJsonObject(username) : null;
            boolean needsCode = state.data.has("contactChangeNeedsCode")
                    && state.data.get("contactChangeNeedsCode").getAsBoolean();
            if (code != null || needsCode) {
                if (code == null || pending == null || !email.equals(text(pending, "email")) || !code.equals(text(pending, "code"))) {
                    return codeError();
                }
                contactCodes(state).remove(username);
            }
        }
        profile.addProperty("firstName", firstName);
        profile.addProperty("lastName", lastName);
        if (body.has("patronymicName")) {
            profile.add("patronymicName", body.get("patronymicName"));
        }
        if (body.has("gender")) {
            profile.addProperty("gender", body.get("gender").getAsInt());
        }
        if (email != null) {
            profile.addProperty("email", email);
        }
        return StubServer.Reply.status(200, null);
    }

    /** The error body the app reads as sub-code 4, a wrong verification code. */
    private static StubServer.Reply codeError() {
        JsonObject error = new JsonObject();
        error.addProperty("error", "invalid_code");
        error.addProperty("message", "Invalid verification code");
        error.addProperty("code", 4);
        return StubServer.Reply.status(400, error);
    }

    private static boolean emailTaken(StubState state, String email, String username) {
        for (JsonElement e : state.list("users")) {
            JsonObject user = e.getAsJsonObject();
            if (!user.get("username").getAsString().equals(username)
                    && email.equalsIgnoreCase(text(user.getAsJsonObject("profile"), "email"))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject contactCodes(StubState state) {
        if (!state.data.has("contactCodes")) {
            state.data.add("contactCodes", new JsonObject());
        }
        return state.data.getAsJsonObject("contactCodes");
    }

    private static int intParam(StubServer.Call call, String name, int fallback) {
        try {
            return call.param(name) == null ? fallback : Integer.parseInt(call.param(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The trimmed string value, or null when absent, null or blank. */
    private static String text(JsonObject object, String name) {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) {
            return null;
        }
        String value = object.get(name).getAsString().trim();
        return value.isEmpty() ? null : value;
    }
}
