/*
 * Part of the server stand-in (see StubServer), not the real server: transport and bank cards
 * (idtags), their block list (acl) and debts, accounts and transfers between them, and the
 * payment steps the card screens start (3-D Secure check and confirm, card-form top-up,
 * Victoria top-up, card top-up from the account).
 *
 * State kept besides SyncRoutes' collections: "debts" (open authorizations on a tag: id, idtag,
 * amount, status OPEN or PAID), "orders" (payment orders by ordernumber), "transfers" (started
 * transfers by orderNumber) and "phoneTopups" (top-ups of a phone paid from an account). A debt
 * blocks its tag (status 0) until it is paid through acl/reauth;
 * a user block is status -1. Amounts are in minor units.
 *
 * The 3-D Secure page is served here too (3ds/acs): the code from seed "threeDsCode" passes it and
 * the page then goes on to the return URL the app gave, Cancel goes to the fail URL. The outside
 * payment providers (the card acquirer of the card-form top-up, the Victoria page) can't be had:
 * their stand-ins answer unpaid/cancelled and no money moves.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;

final class CardsRoutes {

    private CardsRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;

        // ---- cards (idtags) ----
        server.on("POST", "api/v2/idtags", true, call -> createTag(state, call));
        server.on("PUT", "api/v2/idtags/(\\d+)", true, call -> editTag(state, call));
        server.on("POST", "api/v2/idtags/edit/(\\d+)", true, call -> editTag(state, call));
        server.on("DELETE", "api/v2/idtags/(\\d+)", true, call -> deleteTag(state, call));
        server.on("POST", "api/v2/idtags/delete/(\\d+)", true, call -> deleteTag(state, call));

        server.on("GET", "api/v2/saptco/balance", true, call -> {
            String alias = call.param("alias");
            JsonObject tag = alias == null ? null : findTag(state, null, alias);
            if (tag == null) {
                return StubServer.Reply.error(404, "Card not found");
            }
            JsonObject account = account(state, tag);
            JsonObject reply = new JsonObject();
            reply.addProperty("balance", account == null ? "0" : String.valueOf(account.get("balance").getAsLong()));
            reply.addProperty("currency", account == null ? "SAR" : account.get("currency").getAsString());
            return StubServer.Reply.json(reply);
        });

        // ---- block list ----
        server.on("POST", "api/v2/acl", true, call -> {
            JsonObject body = call.json();
            JsonObject tag = findTag(state, call.user, str(body, "sn"));
            if (tag == null) {
                return StubServer.Reply.error(404, "Card not found");
            }
            if (!body.has("code") && "bank_card".equals(str(tag, "type"))) {
                // A bank card put on the white list after its 3-D Secure check.
                tag.addProperty("acl", true);
                return StubServer.Reply.status(200, null);
            }
            if (tag.get("status").getAsInt() == 1) {
                tag.addProperty("status", -1);
            }
            if (body.has("code") && !body.get("code").isJsonNull()) {
                tag.addProperty("blockReason", body.get("code").getAsString());
            }
            return StubServer.Reply.status(200, null);
        });
        StubServer.Handler unblock = call -> {
            JsonObject tag = findTag(state, call.user, str(call.json(), "sn"));
            if (tag == null) {
                return StubServer.Reply.error(404, "Card not found");
            }
            if (!openDebts(state, tag).isEmpty()) {
                return StubServer.Reply.error(409, "The card has an unpaid debt");
            }
            tag.addProperty("status", 1);
            tag.remove("blockReason");
            return StubServer.Reply.status(200, null);
        };
        server.on("DELETE", "api/v2/acl", true, unblock);
        server.on("POST", "api/v2/acl/delete", true, unblock);

        server.on("POST", "api/v2/acl/reauth", true, call -> {
            String debtId = str(call.json(), "debtId");
            JsonObject debt = null;
            for (JsonElement e : state.list("debts")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(debtId)) {
                    debt = e.getAsJsonObject();
                }
            }
            JsonObject tag = debt == null ? null : SyncRoutes.byId(state, "idtags", debt.getAsJsonObject("idtag"));
            if (tag == null || !owns(call.user, tag)) {
                return StubServer.Reply.error(404, "Debt not found");
            }
            if (!"OPEN".equals(str(debt, "status"))) {
                return StubServer.Reply.error(409, "The debt is already paid");
            }
            JsonObject account = account(state, tag);
            long amount = debt.get("amount").getAsLong();
            if (account == null || account.get("balance").getAsLong() < amount) {
                return StubServer.Reply.error(402, "Insufficient funds");
            }
            account.addProperty("balance", account.get("balance").getAsLong() - amount);
            debt.addProperty("status", "PAID");
            if (openDebts(state, tag).isEmpty() && tag.get("status").getAsInt() == 0) {
                tag.addProperty("status", 1);
            }
            return StubServer.Reply.status(200, null);
        });

        // ---- accounts ----
        server.on("GET", "api/v2/accounts/(\\d+)", true, call -> {
            JsonObject account = ownedRow(state, "accounts", call.user, call.match.group(1));
            return account == null ? StubServer.Reply.error(404, "Account not found")
                    : StubServer.Reply.json(SyncRoutes.withoutOwner(account));
        });
        server.on("POST", "api/v2/accounts", true, call -> {
            JsonObject body = call.json();
            String name = str(body, "name");
            if (name == null || name.trim().isEmpty()) {
                return StubServer.Reply.error(400, "The account needs a name");
            }
            JsonObject account = new JsonObject();
            String id = String.valueOf(state.nextId());
            account.addProperty("owner", call.user.get("username").getAsString());
            account.addProperty("id", id);
            account.addProperty("name", name.trim());
            account.addProperty("number", "40000" + id);
            account.addProperty("type", str(body, "type") == null ? "main" : str(body, "type"));
            account.addProperty("balance", 0L);
            account.addProperty("currency", str(body, "currency") == null ? "SAR" : str(body, "currency"));
            account.addProperty("status", 1);
            account.add("limit", null);
            account.addProperty("active", true);
            state.list("accounts").add(account);
            return StubServer.Reply.json(SyncRoutes.withoutOwner(account));
        });
        StubServer.Handler editAccount = call -> {
            JsonObject account = ownedRow(state, "accounts", call.user, call.match.group(1));
            if (account == null) {
                return StubServer.Reply.error(404, "Account not found");
            }
            JsonObject body = call.json();
            String name = str(body, "name");
            if (name != null) {
                if (name.trim().isEmpty()) {
                    return StubServer.Reply.error(400, "The account needs a name");
                }
                account.addProperty("name", name.trim());
            }
            if (body.has("active") && !body.get("active").isJsonNull()) {
                account.addProperty("active", body.get("active").getAsBoolean());
            }
            return StubServer.Reply.json(SyncRoutes.withoutOwner(account));
        };
        server.on("PUT", "api/v2/accounts/(\\d+)", true, editAccount);
        server.on("POST", "api/v2/accounts/edit/(\\d+)", true, editAccount);
        StubServer.Handler deleteAccount = call -> {
            JsonObject account = ownedRow(state, "accounts", call.user, call.match.group(1));
            if (account == null) {
                return StubServer.Reply.error(404, "Account not found");
            }
            if (SyncRoutes.owned(state, "accounts", call.user).size() <= 1) {
                return StubServer.Reply.error(409, "The last account cannot be deleted");
            }
            if (account.get("balance").getAsLong() != 0) {
                return StubServer.Reply.error(409, "An account with money cannot be deleted");
            }
            for (JsonObject tag : SyncRoutes.owned(state, "idtags", call.user)) {
                JsonObject linked = account(state, tag);
                if (linked == account) {
                    return StubServer.Reply.error(409, "The account is used by a card");
                }
            }
            state.list("accounts").remove(account);
            return StubServer.Reply.json(SyncRoutes.withoutOwner(account));
        };
        server.on("DELETE", "api/v2/accounts/(\\d+)", true, deleteAccount);
        server.on("POST", "api/v2/accounts/delete/(\\d+)", true, deleteAccount);

        // ---- transfers ----
        server.on("POST", "api/v2/accounts/transfer", true, call -> {
            JsonObject body = call.json();
            JsonObject from = ownedRow(state, "accounts", call.user, str(body, "accountIdFrom"));
            JsonObject to = ownedRow(state, "accounts", call.user, str(body, "accountIdTo"));
            long amount = body.has("amount") ? body.get("amount").getAsLong() : 0;
            if (from == null || to == null) {
                return StubServer.Reply.error(404, "Account not found");
            }
            StubServer.Reply refused = checkTransfer(from, to, amount);
            if (refused != null) {
                return refused;
            }
            JsonObject transfer = new JsonObject();
            String orderNumber = "TR" + state.nextId();
            transfer.addProperty("owner", call.user.get("username").getAsString());
            transfer.addProperty("orderNumber", orderNumber);
            transfer.addProperty("from", from.get("id").getAsString());
            transfer.addProperty("to", to.get("id").getAsString());
            transfer.addProperty("amount", amount);
            transfer.addProperty("status", "STARTED");
            state.list("transfers").add(transfer);
            JsonObject reply = new JsonObject();
            reply.addProperty("orderNumber", orderNumber);
            return StubServer.Reply.json(reply);
        });
        server.on("POST", "api/v2/accounts/transfer/complete", true, call -> {
            JsonObject body = call.json();
            String key = str(body, "transferUid");
            if (key == null || key.isEmpty()) {
                key = str(body, "code");
            }
            JsonObject transfer = null;
            for (JsonObject t : SyncRoutes.owned(state, "transfers", call.user)) {
                if (t.get("orderNumber").getAsString().equals(key)) {
                    transfer = t;
                }
            }
            if (transfer == null) {
                return StubServer.Reply.error(404, "Transfer not found");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("orderNumber", key);
            if (!"STARTED".equals(str(transfer, "status"))) {
                reply.addProperty("responseCode", 1);
                reply.addProperty("errorCode", 2);
                return StubServer.Reply.json(reply);
            }
            JsonObject from = ownedRow(state, "accounts", call.user, str(transfer, "from"));
            JsonObject to = ownedRow(state, "accounts", call.user, str(transfer, "to"));
            long amount = transfer.get("amount").getAsLong();
            if (from == null || to == null || checkTransfer(from, to, amount) != null) {
                transfer.addProperty("status", "FAILED");
                reply.addProperty("responseCode", 1);
                reply.addProperty("errorCode", 3);
                return StubServer.Reply.json(reply);
            }
            from.addProperty("balance", from.get("balance").getAsLong() - amount);
            to.addProperty("balance", to.get("balance").getAsLong() + amount);
            transfer.addProperty("status", "DONE");
            reply.addProperty("responseCode", 0);
            reply.addProperty("errorCode", 0);
            return StubServer.Reply.json(reply);
        });

        // ---- payments ----
        server.on("POST", "api/v2/payments/3ds/check", true, call -> {
            JsonObject body = call.json();
            if (body.has("tickets")) {
                // Train purchase (TrainRoutes): same check path, its own order kind.
                return TrainRoutes.check3ds(server, state, call, body);
            }
            if ("THREEDS_CHECK".equals(str(body, "actionType")) && body.has("idtag")) {
                return startCardCheck(server, state, call, body);
            }
            if (body.has("accountId") && body.has("amount") && body.size() == 2) {
                // Victoria top-up: the order is made here, the payment page is the provider's. The app sends the
                // chosen card's id (TopUpHelper's "s1") in accountId: the card's account is topped up.
                JsonObject account = ownedRow(state, "accounts", call.user, str(body, "accountId"));
                JsonObject card = ownedRow(state, "idtags", call.user, str(body, "accountId"));
                if (account == null && card != null) {
                    account = account(state, card);
                }
                if (account == null) {
                    return StubServer.Reply.error(404, "Account not found");
                }
                if (body.get("amount").getAsDouble() <= 0) {
                    return StubServer.Reply.error(400, "Wrong amount");
                }
                JsonObject order = newOrder(state, call, "victoria");
                order.addProperty("account", account.get("id").getAsString());
                order.addProperty("amount", body.get("amount").getAsDouble());
                JsonObject reply = new JsonObject();
                reply.addProperty("ordernumber", str(order, "ordernumber"));
                reply.addProperty("url", server.getUrl() + "/victoria/pay?order=" + str(order, "ordernumber"));
                // The form the app posts to the provider's page (VictoriaWebDialog).
                JsonObject params = new JsonObject();
                params.addProperty("ORDER", str(order, "ordernumber"));
                params.addProperty("AMOUNT", String.valueOf(body.get("amount").getAsDouble()));
                reply.add("paymentParams", params);
                return StubServer.Reply.json(reply);
            }
            if (body.has("account_id_in") && body.has("amount")) {
                // HyperPay top-up (TopUpHelper.startOnlineTopUp): the order and the checkout id are
                // made here; the checkout itself is the provider's (its stand-in answers unpaid), so
                // confirming such an order answers cancelled.
                if (ownedRow(state, "accounts", call.user, str(body, "account_id_in")) == null) {
                    return StubServer.Reply.error(404, "Account not found");
                }
                if (body.get("amount").getAsLong() <= 0) {
                    return StubServer.Reply.error(400, "Wrong amount");
                }
                JsonObject order = newOrder(state, call, "hyperpay");
                order.addProperty("account", str(body, "account_id_in"));
                order.addProperty("amount", body.get("amount").getAsLong());
                order.addProperty("checkoutId", "CHK" + str(order, "ordernumber"));
                JsonObject reply = new JsonObject();
                reply.addProperty("ordernumber", str(order, "ordernumber"));
                reply.addProperty("checkoutId", str(order, "checkoutId"));
                return StubServer.Reply.json(reply);
            }
            if (body.has("accountId") && body.has("amount") && body.has("text")) {
                // Moja card top-up (topup.TopupDialog): the provider can't be had, it answers unpaid.
                if (ownedRow(state, "accounts", call.user, str(body, "accountId")) == null) {
                    return StubServer.Reply.error(404, "Account not found");
                }
                return StubServer.Reply.error(402, "Payment not completed");
            }
            if (body.has("mode") && body.has("accountId")) {
                // M-Pesa top-up (TopUpHelper.startMpesaTopUp): the provider can't be had, it answers unpaid.
                return StubServer.Reply.error(402, "M-Pesa payment not completed");
            }
            if (body.has("eventId") && body.has("step") && body.has("amount") && !body.has("tagId")) {
                // Top-up of a phone from an account (app.stats.TopUpDialogFragment through
                // RetrofitClient.topupYemenAccount). Its body (RequestTopupYemenAccount) carries the
                // dialog's values under these names: eventId = the amount in minor units, step = the
                // phone number's digits, amount = the id of the account paying.
                JsonObject account = ownedRow(state, "accounts", call.user, str(body, "amount"));
                if (account == null) {
                    return StubServer.Reply.error(404, "Account not found");
                }
                long sum = body.get("eventId").getAsLong();
                String msisdn = str(body, "step");
                if (sum <= 0) {
                    return StubServer.Reply.error(400, "Wrong amount");
                }
                if (msisdn == null || !msisdn.matches("\\d{6,15}")) {
                    return StubServer.Reply.error(400, "Wrong phone number");
                }
                if (account.get("balance").getAsLong() < sum) {
                    return StubServer.Reply.error(402, "Insufficient funds");
                }
                account.addProperty("balance", account.get("balance").getAsLong() - sum);
                JsonObject topup = new JsonObject();
                topup.addProperty("owner", call.user.get("username").getAsString());
                topup.addProperty("account", account.get("id").getAsString());
                topup.addProperty("msisdn", msisdn);
                topup.addProperty("amount", sum);
                state.list("phoneTopups").add(topup);
                // The app's response type is Void: an empty body.
                return StubServer.Reply.json(new JsonObject());
            }
            return StubServer.Reply.error(400, "Unknown payment request");
        });
        server.on("POST", "api/v2/payments/3ds/confirm", true, call -> {
            String number = call.param("ordernumber");
            if (number == null) {
                number = str(call.json(), "ordernumber");
            }
            JsonObject order = order(state, call.user, number);
            if (order == null) {
                return StubServer.Reply.error(404, "Order not found");
            }
            if ("train".equals(str(order, "kind"))) {
                return TrainRoutes.confirm3ds(state, call, order);
            }
            if (!"card".equals(str(order, "kind"))) {
                return StubServer.Reply.error(402, "Payment cancelled");
            }
            if (!"AUTHENTICATED".equals(str(order, "status"))) {
                return StubServer.Reply.error(402, "3-D Secure check not passed");
            }
            JsonObject tag = SyncRoutes.byId(state, "idtags", order.getAsJsonObject("idtag"));
            if (tag == null) {
                JsonObject card = order.getAsJsonObject("card");
                String pan = str(card, "key");
                tag = new JsonObject();
                tag.addProperty("owner", call.user.get("username").getAsString());
                tag.addProperty("id", String.valueOf(state.nextId()));
                tag.addProperty("key", pan);
                tag.addProperty("name", str(card, "description") == null || str(card, "description").isEmpty()
                        ? "Bank card " + pan.substring(pan.length() - 4) : str(card, "description"));
                tag.addProperty("type", "bank_card");
                tag.addProperty("alias", pan.substring(0, 4) + " **** **** " + pan.substring(pan.length() - 4));
                tag.addProperty("code", "");
                tag.addProperty("keyHash", sha256(pan));
                tag.addProperty("data", "");
                tag.addProperty("expiry", str(card, "expiry"));
                tag.addProperty("status", 1);
                state.list("idtags").add(tag);
                JsonObject ref = new JsonObject();
                ref.addProperty("id", tag.get("id").getAsString());
                order.add("idtag", ref);
                order.addProperty("status", "CONFIRMED");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("url", str(order, "url"));
            reply.add("idtag", SyncRoutes.tagView(state, tag));
            return StubServer.Reply.json(reply);
        });

        // Card top-up paid from the user's account (TopUpHelper.startCardTopUp): the user's first
        // account other than the card's own is debited and the card's account credited.
        server.on("POST", "api/v2/payments/account/topup", true, call -> {
            JsonObject body = call.json();
            if (!call.user.get("username").getAsString().equals(str(body, "userId"))) {
                return StubServer.Reply.error(403, "Wrong user");
            }
            JsonObject tag = ownedRow(state, "idtags", call.user, str(body, "tagId"));
            if (tag == null) {
                return StubServer.Reply.error(404, "Card not found");
            }
            JsonObject to = account(state, tag);
            if (to == null) {
                return StubServer.Reply.error(409, "Card has no account");
            }
            JsonObject from = null;
            for (JsonObject row : SyncRoutes.owned(state, "accounts", call.user)) {
                if (from == null && row != to) {
                    from = row;
                }
            }
            if (from == null) {
                return StubServer.Reply.error(409, "No account to pay from");
            }
            long amount = body.has("amount") ? body.get("amount").getAsLong() : 0;
            StubServer.Reply refused = checkTransfer(from, to, amount);
            if (refused != null) {
                return refused;
            }
            from.addProperty("balance", from.get("balance").getAsLong() - amount);
            to.addProperty("balance", to.get("balance").getAsLong() + amount);
            return StubServer.Reply.json(new JsonObject());
        });

        // The 3-D Secure page (the card issuer's part, played here).
        server.on("GET", "3ds/acs", false, call -> acsPage(state, call.param("order"), null));
        server.on("POST", "3ds/acs", false, call -> acsPage(state, call.param("order") != null ? call.param("order") : call.form.get("MD"), null));
        server.on("POST", "3ds/acs/submit", false, call -> {
            JsonObject order = orderAny(state, call.form.get("order"));
            if (order == null || !"PENDING".equals(str(order, "status"))) {
                return StubServer.Reply.error(404, "Order not found");
            }
            String expected = state.data.has("threeDsCode") ? state.data.get("threeDsCode").getAsString() : "123456";
            if (!expected.equals(call.form.get("code"))) {
                int tries = order.has("tries") ? order.get("tries").getAsInt() + 1 : 1;
                order.addProperty("tries", tries);
                if (tries < 3) {
                    return acsPage(state, str(order, "ordernumber"), "Wrong code");
                }
                order.addProperty("status", "FAILED");
                return goTo(str(order, "failUrl"), str(order, "ordernumber"));
            }
            order.addProperty("status", "AUTHENTICATED");
            return goTo(str(order, "url"), str(order, "ordernumber"));
        });
        server.on("GET", "3ds/acs/cancel", false, call -> {
            JsonObject order = orderAny(state, call.param("order"));
            if (order == null) {
                return StubServer.Reply.error(404, "Order not found");
            }
            order.addProperty("status", "FAILED");
            return goTo(str(order, "failUrl"), str(order, "ordernumber"));
        });
        // Stand-in for the Victoria payment page: it can't be had, so the payment is cancelled.
        StubServer.Handler victoriaPage = call -> {
            JsonObject order = orderAny(state, call.param("order"));
            if (order == null) {
                return StubServer.Reply.error(404, "Order not found");
            }
            order.addProperty("status", "CANCELLED");
            return goTo(server.getUrl() + "/payment/fail", str(order, "ordernumber"));
        };
        server.on("GET", "victoria/pay", false, victoriaPage);
        // The app posts its form to the page.
        server.on("POST", "victoria/pay", false, victoriaPage);
        // The return pages the app's success and fail URLs name (see AppUtils.getSuccessUrl).
        server.on("GET", "payment/success", false, call -> html("<p>OK</p>"));
        server.on("GET", "payment/fail", false, call -> html("<p>Failed</p>"));

        // Card-form top-up. The acquirer can't be had: register works, complete answers unpaid.
        server.on("POST", "api/v3/payments/register", true, call -> {
            JsonObject body = call.json();
            String refused = checkCardForm(body);
            if (refused != null) {
                return StubServer.Reply.error(400, refused);
            }
            JsonObject order = newOrder(state, call, "topup");
            order.addProperty("amount", Long.parseLong(str(body, "amount")));
            order.addProperty("status", "REGISTERED");
            JsonObject attributes = new JsonObject();
            attributes.addProperty("id", str(order, "ordernumber"));
            attributes.addProperty("status", "REGISTERED");
            JsonObject data = new JsonObject();
            data.addProperty("type", "payment");
            data.add("attributes", attributes);
            JsonObject reply = new JsonObject();
            reply.add("data", data);
            return StubServer.Reply.json(reply);
        });
        server.on("POST", "api/v3/payments/complete", true, call -> {
            JsonObject body = call.json();
            JsonObject order = order(state, call.user, str(body, "id"));
            if (order == null || !"topup".equals(str(order, "kind"))) {
                return StubServer.Reply.error(404, "Payment not found");
            }
            order.addProperty("status", "UNPAID");
            JsonObject reply = new JsonObject();
            reply.addProperty("id", str(order, "ordernumber"));
            reply.addProperty("status", "UNPAID");
            return StubServer.Reply.json(reply);
        });
    }

    private static StubServer.Reply createTag(StubState state, StubServer.Call call) {
        JsonObject body = call.json();
        String key = str(body, "key");
        String alias = str(body, "alias");
        if ((key == null || key.isEmpty()) && (alias == null || alias.isEmpty())) {
            return StubServer.Reply.error(400, "The card needs a number");
        }
        String name = str(body, "name");
        if (name == null || name.trim().isEmpty()) {
            return StubServer.Reply.error(400, "The card needs a name");
        }
        for (JsonObject other : SyncRoutes.owned(state, "idtags", call.user)) {
            if (key != null && !key.isEmpty() && key.equals(str(other, "key"))
                    || alias != null && !alias.isEmpty() && alias.equals(str(other, "alias"))) {
                return StubServer.Reply.error(409, "The card is already added");
            }
            if (name.trim().equals(str(other, "name"))) {
                return StubServer.Reply.error(409, "A card with this name exists");
            }
        }
        JsonObject tag = new JsonObject();
        tag.addProperty("owner", call.user.get("username").getAsString());
        tag.addProperty("id", String.valueOf(state.nextId()));
        tag.addProperty("key", key == null || key.isEmpty() ? alias : key);
        tag.addProperty("name", name.trim());
        tag.addProperty("type", str(body, "type") == null || str(body, "type").isEmpty() ? "transport_card" : str(body, "type"));
        tag.addProperty("alias", alias == null ? key : alias);
        tag.addProperty("code", str(body, "code") == null ? "" : str(body, "code"));
        // The server names every card by a hash of its number (the sn of block and unblock).
        tag.addProperty("keyHash", str(body, "keyHash") == null || str(body, "keyHash").isEmpty()
                ? sha256(str(tag, "key")) : str(body, "keyHash"));
        tag.addProperty("data", str(body, "data") == null ? "" : str(body, "data"));
        tag.addProperty("status", 1);
        StubServer.Reply refused = linkAccount(state, call, tag, body);
        if (refused != null) {
            return refused;
        }
        state.list("idtags").add(tag);
        return StubServer.Reply.json(SyncRoutes.tagView(state, tag));
    }

    private static StubServer.Reply editTag(StubState state, StubServer.Call call) {
        JsonObject tag = ownedRow(state, "idtags", call.user, call.match.group(1));
        if (tag == null) {
            return StubServer.Reply.error(404, "Card not found");
        }
        JsonObject body = call.json();
        String name = str(body, "name");
        if (name != null) {
            if (name.trim().isEmpty()) {
                return StubServer.Reply.error(400, "The card needs a name");
            }
            for (JsonObject other : SyncRoutes.owned(state, "idtags", call.user)) {
                if (other != tag && name.trim().equals(str(other, "name"))) {
                    return StubServer.Reply.error(409, "A card with this name exists");
                }
            }
        }
        StubServer.Reply refused = linkAccount(state, call, tag, body);
        if (refused != null) {
            return refused;
        }
        if (name != null) {
            tag.addProperty("name", name.trim());
        }
        for (String field : new String[]{"code", "data"}) {
            if (str(body, field) != null) {
                tag.addProperty(field, str(body, field));
            }
        }
        return StubServer.Reply.json(SyncRoutes.tagView(state, tag));
    }

    private static StubServer.Reply deleteTag(StubState state, StubServer.Call call) {
        JsonObject tag = ownedRow(state, "idtags", call.user, call.match.group(1));
        if (tag == null) {
            return StubServer.Reply.error(404, "Card not found");
        }
        if (!openDebts(state, tag).isEmpty()) {
            return StubServer.Reply.error(409, "The card has an unpaid debt");
        }
        state.list("idtags").remove(tag);
        return StubServer.Reply.status(200, null);
    }

    /** Links the tag to the account the body names (it must be the user's); none leaves it as it is. */
    private static StubServer.Reply linkAccount(StubState state, StubServer.Call call, JsonObject tag, JsonObject body) {
        if (!body.has("account") || !body.get("account").isJsonObject()) {
            return null;
        }
        JsonObject account = ownedRow(state, "accounts", call.user, str(body.getAsJsonObject("account"), "id"));
        if (account == null) {
            return StubServer.Reply.error(404, "Account not found");
        }
        JsonObject ref = new JsonObject();
        ref.addProperty("id", account.get("id").getAsString());
        tag.add("account", ref);
        return null;
    }

    private static StubServer.Reply checkTransfer(JsonObject from, JsonObject to, long amount) {
        if (from == to) {
            return StubServer.Reply.error(400, "Source and target are the same account");
        }
        if (!from.get("currency").getAsString().equals(to.get("currency").getAsString())) {
            return StubServer.Reply.error(400, "Accounts have different currencies");
        }
        if (amount <= 0) {
            return StubServer.Reply.error(400, "Wrong amount");
        }
        if (from.get("balance").getAsLong() < amount) {
            return StubServer.Reply.error(402, "Insufficient funds");
        }
        return null;
    }

    private static StubServer.Reply startCardCheck(StubServer server, StubState state, StubServer.Call call, JsonObject body) {
        JsonObject card = body.getAsJsonObject("idtag");
        String pan = str(card, "key");
        if (pan == null || !pan.matches("\\d{12,19}") || !luhn(pan)) {
            return StubServer.Reply.error(400, "Wrong card number");
        }
        String expiry = str(card, "expiry");
        if (expiry == null || !expiry.matches("\\d{4}-\\d{2}-.*") || expired(Integer.parseInt(expiry.substring(0, 4)), Integer.parseInt(expiry.substring(5, 7)))) {
            return StubServer.Reply.error(400, "Wrong expiry date");
        }
        JsonObject order = newOrder(state, call, "card");
        order.add("card", card.deepCopy());
        order.addProperty("url", str(body, "url"));
        order.addProperty("failUrl", str(body, "failUrl"));
        order.addProperty("status", "PENDING");
        JsonObject params = new JsonObject();
        params.addProperty("MD", str(order, "ordernumber"));
        params.addProperty("PaReq", sha256(pan + str(order, "ordernumber")));
        params.addProperty("TermUrl", str(body, "url"));
        JsonObject reply = new JsonObject();
        reply.addProperty("url", server.getUrl() + "/3ds/acs?order=" + str(order, "ordernumber"));
        reply.addProperty("ordernumber", str(order, "ordernumber"));
        reply.add("paymentParams", params);
        return StubServer.Reply.json(reply);
    }

    private static String checkCardForm(JsonObject body) {
        String amount = str(body, "amount");
        if (amount == null || !amount.matches("\\d+") || Long.parseLong(amount) <= 0) {
            return "Wrong amount";
        }
        String pan = str(body, "pan");
        if (pan == null || !pan.matches("\\d{12,19}") || !luhn(pan)) {
            return "Wrong card number";
        }
        String expiry = str(body, "expiry");
        if (expiry == null || !expiry.matches("\\d{4}") || expired(2000 + Integer.parseInt(expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2)))) {
            return "Wrong expiry date";
        }
        String cvc = str(body, "cvc");
        if (cvc == null || !cvc.matches("\\d{3,4}")) {
            return "Wrong CVC";
        }
        return null;
    }

    private static JsonObject newOrder(StubState state, StubServer.Call call, String kind) {
        JsonObject order = new JsonObject();
        order.addProperty("owner", call.user.get("username").getAsString());
        order.addProperty("ordernumber", "ORD" + state.nextId());
        order.addProperty("kind", kind);
        order.addProperty("status", "PENDING");
        state.list("orders").add(order);
        return order;
    }

    private static JsonObject order(StubState state, JsonObject user, String number) {
        JsonObject order = orderAny(state, number);
        return order != null && owns(user, order) ? order : null;
    }

    private static JsonObject orderAny(StubState state, String number) {
        for (JsonElement e : state.list("orders")) {
            if (e.getAsJsonObject().get("ordernumber").getAsString().equals(number)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static StubServer.Reply acsPage(StubState state, String number, String error) {
        JsonObject order = orderAny(state, number);
        if (order == null || !"PENDING".equals(str(order, "status"))) {
            return StubServer.Reply.error(404, "Order not found");
        }
        return html("<h3>3-D Secure</h3>" + (error == null ? "" : "<p id=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"/3ds/acs/submit\">"
                + "<input type=\"hidden\" name=\"order\" value=\"" + number + "\"/>"
                + "<input type=\"text\" name=\"code\"/><button type=\"submit\">OK</button></form>"
                + "<a href=\"/3ds/acs/cancel?order=" + number + "\">Cancel</a>");
    }

    /** A page that goes on at once to the app's return URL (the stand-in has no redirect reply). */
    private static StubServer.Reply goTo(String url, String number) {
        String target = url + (url.contains("?") ? "&" : "?") + "ordernumber=" + number;
        return html("<meta http-equiv=\"refresh\" content=\"0;url=" + target + "\"/><a href=\"" + target + "\">Continue</a>");
    }

    private static StubServer.Reply html(String body) {
        return StubServer.Reply.bytes(("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** The user's tag whose alias, key, keyHash or id is sn; any user's when user is null. */
    private static JsonObject findTag(StubState state, JsonObject user, String sn) {
        if (sn == null || sn.isEmpty()) {
            return null;
        }
        for (JsonElement e : state.list("idtags")) {
            JsonObject tag = e.getAsJsonObject();
            if (user != null && !owns(user, tag)) {
                continue;
            }
            if (sn.equals(str(tag, "alias")) || sn.equals(str(tag, "key")) || sn.equals(str(tag, "keyHash")) || sn.equals(str(tag, "id"))) {
                return tag;
            }
        }
        return null;
    }

    private static List<JsonObject> openDebts(StubState state, JsonObject tag) {
        List<JsonObject> debts = new java.util.ArrayList<>();
        for (JsonElement e : state.list("debts")) {
            JsonObject debt = e.getAsJsonObject();
            if ("OPEN".equals(str(debt, "status")) && tag.get("id").getAsString().equals(str(debt.getAsJsonObject("idtag"), "id"))) {
                debts.add(debt);
            }
        }
        return debts;
    }

    private static JsonObject account(StubState state, JsonObject tag) {
        return tag.has("account") && tag.get("account").isJsonObject() ? SyncRoutes.byId(state, "accounts", tag.getAsJsonObject("account")) : null;
    }

    private static JsonObject ownedRow(StubState state, String collection, JsonObject user, String id) {
        if (id == null) {
            return null;
        }
        for (JsonObject row : SyncRoutes.owned(state, collection, user)) {
            if (row.get("id").getAsString().equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static boolean owns(JsonObject user, JsonObject row) {
        return row.has("owner") && row.get("owner").getAsString().equals(user.get("username").getAsString());
    }

    private static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static boolean expired(int year, int month) {
        Calendar now = Calendar.getInstance();
        int current = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        return month < 1 || month > 12 || year * 12 + month < current;
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        boolean second = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (second) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            second = !second;
        }
        return sum % 10 == 0;
    }

    private static String sha256(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
