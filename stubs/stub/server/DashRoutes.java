/*
 * Stand-in endpoints of the market-variant screens: the driver wallet's withdrawal to a phone
 * (api/v2/accounts/withdrawal) and the M-Pesa commission quote (api/v2/kenya/charge). A
 * withdrawal takes the amount (minor units, as the balances) from the user's accounts, first account first, and
 * records it in "withdrawals"; more than the accounts hold, a bad amount or a bad phone number is
 * refused with an error text, as the server does. The commission follows seed.json's
 * "mpesaCommission" (percent of the amount, with a minimum, in cents). The event statistics of the
 * counts dashboard (api/v2/uevents/counts?date_from=) are counted from the user's events ("uevents")
 * since that date: paid (status OK) and unpaid counts and the paid sum in cents per payment type
 * (the card type of the event), broken down by fare and, below each fare, by card.
 */
package stub.server;

import com.google.gson.JsonObject;

import com.google.gson.JsonArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DashRoutes {
    private DashRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;

        server.on("POST", "api/v2/accounts/withdrawal", true, call -> {
            JsonObject body = call.json();
            long amount = body.has("amount") ? body.get("amount").getAsLong() : 0;
            String msisdn = body.has("step") && !body.get("step").isJsonNull() ? body.get("step").getAsString() : "";
            JsonObject reply = new JsonObject();
            if (amount <= 0) {
                return withdrawRefused(reply, "Wrong amount");
            }
            if (!msisdn.matches("\\d{6,15}")) {
                return withdrawRefused(reply, "Wrong phone number");
            }
            synchronized (state) {
                List<JsonObject> accounts = SyncRoutes.owned(state, "accounts", call.user);
                // Balances are kept in minor units, as the request's amount.
                long total = 0;
                for (JsonObject account : accounts) {
                    total += account.get("balance").getAsLong();
                }
                if (amount > total) {
                    return withdrawRefused(reply, "Insufficient funds");
                }
                long left = amount;
                for (JsonObject account : accounts) {
                    long balance = account.get("balance").getAsLong();
                    long take = Math.min(balance, left);
                    if (take > 0) {
                        account.addProperty("balance", balance - take);
                        left -= take;
                    }
                }
                JsonObject withdrawal = new JsonObject();
                withdrawal.addProperty("owner", call.user.get("username").getAsString());
                withdrawal.addProperty("msisdn", msisdn);
                withdrawal.addProperty("amount", amount);
                state.list("withdrawals").add(withdrawal);
            }
            reply.addProperty("success", true);
            return StubServer.Reply.json(reply);
        });

        server.on("GET", "api/v2/uevents/counts", true, call -> {
            String from = call.param("date_from");
            Date since = from == null ? null : parseDate(from);
            if (from != null && since == null) {
                return StubServer.Reply.error(400, "Wrong date_from");
            }
            List<JsonObject> events = new ArrayList<>();
            synchronized (state) {
                for (JsonObject e : SyncRoutes.owned(state, "uevents", call.user)) {
                    Date date = e.has("eventDate") ? parseDate(e.get("eventDate").getAsString()) : null;
                    if (since == null || (date != null && !date.before(since))) {
                        events.add(e);
                    }
                }
            }
            return StubServer.Reply.json(counts(events));
        });

        server.on("POST", "api/v2/kenya/charge", true, call -> {
            JsonObject body = call.json();
            long amount = body.has("amount") ? body.get("amount").getAsLong() : 0;
            if (amount <= 0) {
                return StubServer.Reply.error(400, "Wrong amount");
            }
            JsonObject rule = state.data.has("mpesaCommission") ? state.data.getAsJsonObject("mpesaCommission") : new JsonObject();
            double percent = rule.has("percent") ? rule.get("percent").getAsDouble() : 1.0;
            long min = rule.has("minCents") ? rule.get("minCents").getAsLong() : 100;
            JsonObject reply = new JsonObject();
            reply.addProperty("chargeCents", Math.max(min, Math.round(amount * percent / 100.0)));
            return StubServer.Reply.json(reply);
        });
    }

    /** The statistics of the events as the counts dashboard reads them (uzdash.Root). */
    private static JsonObject counts(List<JsonObject> events) {
        JsonObject root = totals(events);
        root.add("eventCountSet", breakdown(events, "Fare", "fareName", "Card", "idTagName"));
        return root;
    }

    /** One set per value of the field, in the order met; below each, a breakdown by the next field. */
    private static JsonArray breakdown(List<JsonObject> events, String type, String field, String nextType, String nextField) {
        Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
        for (JsonObject e : events) {
            String key = e.has(field) && !e.get(field).isJsonNull() ? e.get(field).getAsString() : "-";
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(e);
        }
        JsonArray sets = new JsonArray();
        for (Map.Entry<String, List<JsonObject>> group : groups.entrySet()) {
            JsonObject set = totals(group.getValue());
            set.addProperty("objectType", type);
            set.addProperty("objectName", group.getKey());
            set.addProperty("passCount", group.getValue().size());
            set.add("eventCountSet", nextField == null ? new JsonArray()
                    : breakdown(group.getValue(), nextType, nextField, null, null));
            sets.add(set);
        }
        return sets;
    }

    private static JsonObject totals(List<JsonObject> events) {
        JsonObject totals = new JsonObject();
        for (String bucket : new String[]{"bankCard", "byCash", "transportCard", "undefined"}) {
            JsonObject counts = new JsonObject();
            counts.addProperty("paidCount", 0L);
            counts.addProperty("notPaidCount", 0L);
            counts.addProperty("paidSum", 0L);
            totals.add(bucket, counts);
        }
        for (JsonObject e : events) {
            JsonObject counts = totals.getAsJsonObject(bucket(e));
            if ("OK".equalsIgnoreCase(e.has("status") ? e.get("status").getAsString() : "")) {
                counts.addProperty("paidCount", counts.get("paidCount").getAsLong() + 1);
                // Event amounts are in minor units already.
                long cents = e.has("amount") ? e.get("amount").getAsLong() : 0;
                counts.addProperty("paidSum", counts.get("paidSum").getAsLong() + cents);
            } else {
                counts.addProperty("notPaidCount", counts.get("notPaidCount").getAsLong() + 1);
            }
        }
        return totals;
    }

    private static String bucket(JsonObject event) {
        String type = event.has("idtagType") && !event.get("idtagType").isJsonNull() ? event.get("idtagType").getAsString() : "";
        switch (type) {
            case "bank_card":
                return "bankCard";
            case "cash":
                return "byCash";
            case "transport_card":
            case "virtual_card":
                return "transportCard";
            default:
                return "undefined";
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static StubServer.Reply withdrawRefused(JsonObject reply, String error) {
        reply.addProperty("success", false);
        reply.addProperty("error", error);
        return StubServer.Reply.json(reply);
    }
}
