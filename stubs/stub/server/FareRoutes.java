/*
 * Part of the server stand-in (see StubServer), not the real server: fares on sale and their
 * purchase onto a card (tickets), and the user's events (the trip and payment history).
 *
 * A fare in the state names the accounts that pay for it by name ("accountName") and its price in
 * major units, as the app's SubscriptionRaw reads it; the fare list carries the user's cards it
 * can be put on (idtags); asked for a validator's code, it answers 404 (code 4) unless the
 * validator is one of the state's "validators". A purchase checks the card and the account are
 * the user's, debits the
 * account (minor units, as SyncRoutes keeps them) or refuses with 400 when the balance is short,
 * and adds a ticket and a purchase event ("uevents").
 *
 * A validator's ride is bought through qr/pay: the card named by idtagId pays the price of the fare
 * fareId from its account for the device (or typed code) it names, recorded as an AUTHORIZATION
 * event; the reply lists the new event. A Lipa payment from the account (type "mpesa") names the
 * card, the amount in minor units and the transport code in "phone": the card's account pays it,
 * recorded as a PAYMENT event. Event amounts are in minor units, as the app's EventEntryRaw reads them.
 * (The payment QR, api/v2/qr, is TileRoutes'.) Events are listed in
 * pages, newest first, filtered by status, action and card; an event carries its order number and
 * its QR parameter; its receipt is a small HTML text (api/v2/receipt) or PDF (receipt/download).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class FareRoutes {

    private FareRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;

        server.on("GET", "api/v2/fares", true, call -> {
            // A typed or scanned code ("<validator>[;<fare>]") must name a validator the server knows.
            String code = call.param("code");
            if (call.param("terminalId") == null && code != null
                    && !state.list("validators").contains(new JsonPrimitive(code.split(";")[0].trim()))) {
                JsonObject unknown = new JsonObject();
                unknown.addProperty("code", 4);
                unknown.addProperty("message", "Transport code not found");
                return StubServer.Reply.status(404, unknown);
            }
            JsonArray tags = new JsonArray();
            for (JsonObject tag : SyncRoutes.owned(state, "idtags", call.user)) {
                tags.add(SyncRoutes.tagView(state, tag));
            }
            JsonArray reply = new JsonArray();
            for (JsonElement e : state.list("fares")) {
                JsonObject fare = SyncRoutes.withoutOwner(e.getAsJsonObject());
                if (fare.has("active") && !fare.get("active").getAsBoolean()) {
                    continue;
                }
                fare.add("idtags", tags.deepCopy());
                reply.add(fare);
            }
            return StubServer.Reply.json(reply);
        });

        server.on("POST", "api/v2/tickets", true, call -> {
            JsonObject body = call.json();
            JsonObject fare = SyncRoutes.byId(state, "fares", obj(body, "fare"));
            JsonObject tag = owned(state, "idtags", call.user, obj(body, "idtag"));
            JsonObject account = owned(state, "accounts", call.user, obj(body, "account"));
            if (fare == null) {
                return StubServer.Reply.error(404, "Fare not found");
            }
            if (tag == null || account == null) {
                return StubServer.Reply.error(404, "Card or account not found");
            }
            long price = Math.round(fare.get("price").getAsDouble() * 100);
            synchronized (state) {
                long balance = account.get("balance").getAsLong();
                if (balance < price) {
                    return StubServer.Reply.error(400, "Not enough money on the account");
                }
                account.addProperty("balance", balance - price);
            }
            String now = date(new Date());
            JsonObject ticket = new JsonObject();
            ticket.addProperty("owner", call.user.get("username").getAsString());
            ticket.addProperty("id", state.nextId());
            ticket.add("fare", ref(fare));
            ticket.add("idtag", ref(tag));
            ticket.addProperty("units", 0); // none of the fare's units used yet
            ticket.addProperty("status", 1);
            ticket.addProperty("startDate", now);
            ticket.addProperty("expiryDate", fare.has("endDate") && !fare.get("endDate").isJsonNull()
                    ? fare.get("endDate").getAsString() : date(new Date(System.currentTimeMillis() + 30L * 86400000L)));
            ticket.addProperty("createdDate", now);
            state.list("tickets").add(ticket);

            event(state, call.user, account, tag, fare, "PURCHASE", "T" + ticket.get("id").getAsLong());

            JsonObject reply = SyncRoutes.withoutOwner(ticket);
            reply.add("fare", SyncRoutes.withoutOwner(fare));
            reply.add("idtag", SyncRoutes.tagView(state, tag));
            return StubServer.Reply.json(reply);
        });

        server.on("POST", "api/v2/qr/pay", true, call -> {
            JsonObject body = call.json();
            String type = body.has("type") ? body.get("type").getAsString() : "";
            if ("mpesa".equals(type) && body.has("idtagId")) {
                return lipaFromAccount(state, call.user, body);
            }
            if (body.has("phone") && !body.has("idtagId")) {
                // A ride paid through M-Pesa (RequestQrPayMpesa): the provider can't be had, it answers unpaid.
                return StubServer.Reply.error(402, "M-Pesa payment not completed");
            }
            JsonObject tag = body.has("idtagId") ? owned(state, "idtags", call.user, idRef(body.get("idtagId").getAsString())) : null;
            JsonObject fare = body.has("fareId") && !body.get("fareId").isJsonNull() ? SyncRoutes.byId(state, "fares", idRef(body.get("fareId").getAsString())) : null;
            String device = "device".equals(type) ? str(body, "device") : str(body, "code");
            if (tag == null) {
                return StubServer.Reply.error(404, "Card not found");
            }
            if (fare == null || device == null || device.isEmpty()) {
                return StubServer.Reply.error(400, "Unknown validator or fare");
            }
            JsonObject account = tag.has("account") && tag.get("account").isJsonObject() ? SyncRoutes.byId(state, "accounts", tag.getAsJsonObject("account")) : null;
            if (account == null) {
                return StubServer.Reply.error(400, "The card has no account");
            }
            long price = Math.round(fare.get("price").getAsDouble() * 100);
            synchronized (state) {
                long balance = account.get("balance").getAsLong();
                if (balance < price) {
                    return StubServer.Reply.error(400, "Not enough money on the account");
                }
                account.addProperty("balance", balance - price);
            }
            return paid(event(state, call.user, account, tag, fare, "AUTHORIZATION", "R" + state.nextId()), device);
        });

        server.on("GET", "api/v2/uevents", true, call -> {
            List<String> actions = call.query.getOrDefault("action", new ArrayList<>());
            List<String> tags = call.query.getOrDefault("idtagId", new ArrayList<>());
            String status = call.param("status");
            List<JsonElement> rows = new ArrayList<>();
            List<JsonObject> owned = SyncRoutes.owned(state, "uevents", call.user);
            for (int i = owned.size() - 1; i >= 0; i--) {
                JsonObject e = owned.get(i);
                if (status != null && !status.equalsIgnoreCase(str(e, "status"))) {
                    continue;
                }
                if (!actions.isEmpty() && !actions.contains(str(e, "action"))) {
                    continue;
                }
                if (!tags.isEmpty() && !tags.contains(str(e, "idTagId"))) {
                    continue;
                }
                rows.add(SyncRoutes.withoutOwner(e));
            }
            return StubServer.Reply.json(AuthRoutes.page(rows, AuthRoutes.intParam(call, "page", 0), AuthRoutes.intParam(call, "page_size", 20)));
        });

        server.on("GET", "api/v2/uevents/status", true, call -> {
            String order = call.param("orderNumber") != null ? call.param("orderNumber") : call.param("extOrderNumber");
            for (JsonObject e : SyncRoutes.owned(state, "uevents", call.user)) {
                if (order != null && order.equals(str(e, "orderNumber"))) {
                    return StubServer.Reply.json(SyncRoutes.withoutOwner(e));
                }
            }
            return StubServer.Reply.error(404, "Event not found");
        });

        server.on("GET", "api/v2/uevents/(\\d+)", true, call -> {
            JsonObject e = owned(state, "uevents", call.user, idRef(call.match.group(1)));
            return e == null ? StubServer.Reply.error(404, "Event not found") : StubServer.Reply.json(SyncRoutes.withoutOwner(e));
        });

        server.on("GET", "api/v2/receipt", true, call -> {
            JsonObject e = call.param("eventId") == null ? null : owned(state, "uevents", call.user, idRef(call.param("eventId")));
            if (e == null || "TAP".equals(str(e, "action"))) {
                return StubServer.Reply.error(400, "No receipt for this event");
            }
            String html = "<html><body><h3>Receipt " + str(e, "orderNumber") + "</h3><p>" + str(e, "fareName") + "</p><p>"
                    + major(e) + " " + str(e, "amountCurrency") + "</p><p>" + str(e, "eventDate") + "</p></body></html>";
            return StubServer.Reply.bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });

        server.on("GET", "api/v2/receipt/download", true, call -> {
            JsonObject e = call.param("eventId") == null ? null : owned(state, "uevents", call.user, idRef(call.param("eventId")));
            if (e == null) {
                return StubServer.Reply.error(404, "Event not found");
            }
            return StubServer.Reply.bytes(pdf("Receipt " + str(e, "orderNumber") + "  " + str(e, "fareName") + "  "
                    + major(e) + " " + str(e, "amountCurrency")), "application/pdf");
        });

        server.on("GET", "api/v2/services/stops", true, call -> {
            List<JsonElement> rows = new ArrayList<>();
            for (JsonElement e : state.list("serviceStops")) {
                rows.add(e);
            }
            return StubServer.Reply.json(AuthRoutes.page(rows, AuthRoutes.intParam(call, "page", 0), AuthRoutes.intParam(call, "page_size", 20)));
        });
    }

    /** A Lipa payment from the card's account to the transport code (LipaPaymentFragment.submitPayment). */
    private static StubServer.Reply lipaFromAccount(StubState state, JsonObject user, JsonObject body) {
        JsonObject tag = owned(state, "idtags", user, idRef(body.get("idtagId").getAsString()));
        String code = str(body, "phone");
        long amount = body.has("amount") ? body.get("amount").getAsLong() : 0;
        if (tag == null) {
            return StubServer.Reply.error(404, "Card not found");
        }
        if (code == null || code.isEmpty() || amount <= 0) {
            return StubServer.Reply.error(400, "Wrong transport code or amount");
        }
        JsonObject account = tag.has("account") && tag.get("account").isJsonObject() ? SyncRoutes.byId(state, "accounts", tag.getAsJsonObject("account")) : null;
        if (account == null) {
            return StubServer.Reply.error(400, "The card has no account");
        }
        long balance = account.get("balance").getAsLong();
        if (balance < amount) {
            return StubServer.Reply.error(400, "Not enough money on the account");
        }
        account.addProperty("balance", balance - amount);
        return paid(event(state, user, account, tag, amount, account.get("currency").getAsString(), "Lipa " + code, "", "PAYMENT", "P" + state.nextId()), code);
    }

    /** The answer to a payment: the event it recorded, marked with the device or code paid at. */
    private static StubServer.Reply paid(JsonObject event, String device) {
        event.addProperty("deviceNumber", device);
        JsonArray events = new JsonArray();
        events.add(SyncRoutes.withoutOwner(event));
        JsonObject reply = new JsonObject();
        reply.add("events", events);
        return StubServer.Reply.json(reply);
    }

    /** Adds an event of the user for the fare's price to the state and returns it. */
    static JsonObject event(StubState state, JsonObject user, JsonObject account, JsonObject tag, JsonObject fare, String action, String orderNumber) {
        return event(state, user, account, tag, Math.round(fare.get("price").getAsDouble() * 100),
                fare.has("priceCurrency") ? fare.get("priceCurrency").getAsString() : account.get("currency").getAsString(),
                fare.get("name").getAsString(), fare.has("shortName") ? fare.get("shortName").getAsString() : "", action, orderNumber);
    }

    /** Adds an event of the user (amount in minor units) to the state and returns it. */
    static JsonObject event(StubState state, JsonObject user, JsonObject account, JsonObject tag, long amount, String currency,
                            String fareName, String fareShortName, String action, String orderNumber) {
        String now = date(new Date());
        JsonObject event = new JsonObject();
        event.addProperty("owner", user.get("username").getAsString());
        event.addProperty("id", state.nextId());
        event.addProperty("accountId", account.get("id").getAsLong());
        event.addProperty("eventDate", now);
        event.addProperty("paymentDate", now);
        event.addProperty("amount", amount);
        event.addProperty("amountCurrency", currency);
        event.addProperty("action", action);
        event.addProperty("status", "OK");
        event.addProperty("fareName", fareName);
        event.addProperty("fareShortName", fareShortName);
        event.addProperty("idTagId", tag.get("id").getAsLong());
        event.addProperty("idTagName", tag.get("name").getAsString());
        event.addProperty("idtagType", tag.get("type").getAsString());
        event.addProperty("orderNumber", orderNumber);
        JsonObject parameters = new JsonObject();
        parameters.addProperty("qr", "RCPT:" + orderNumber);
        event.add("parameters", parameters);
        state.list("uevents").add(event);
        return event;
    }

    /** The event's amount (minor units) in major units, as the receipt shows it. */
    private static String major(JsonObject event) {
        return String.format(Locale.US, "%.2f", event.get("amount").getAsLong() / 100.0);
    }

    /** A one-page PDF showing the line of text. */
    static byte[] pdf(String line) {
        String text = line.replace("\\", "").replace("(", "").replace(")", "");
        String stream = "BT /F1 12 Tf 40 780 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static JsonObject idRef(String id) {
        JsonObject ref = new JsonObject();
        ref.addProperty("id", id);
        return ref;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static JsonObject owned(StubState state, String collection, JsonObject user, JsonObject ref) {
        JsonObject row = SyncRoutes.byId(state, collection, ref);
        return row != null && row.has("owner") && row.get("owner").getAsString().equals(user.get("username").getAsString()) ? row : null;
    }

    private static JsonObject obj(JsonObject body, String name) {
        return body.has(name) && body.get(name).isJsonObject() ? body.getAsJsonObject(name) : null;
    }

    private static JsonObject ref(JsonObject row) {
        JsonObject ref = new JsonObject();
        ref.add("id", row.get("id"));
        return ref;
    }

    static String date(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(date);
    }
}
