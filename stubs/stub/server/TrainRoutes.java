/*
 * Part of the server stand-in (see StubServer), not the real server: train and bus ticket sales.
 * Stations, trips (a train with its coaches and seat maps, running every day at a fixed time) and
 * bus trips come from seed.json ("trainStations", "trainTrips", "busTrips", "trainConfig",
 * "extParams", "supportFields").
 *
 * State kept besides the seed: "trainPersons" (the user's passenger profiles), "trainSeats" (seat
 * key workOrderId|coachId|seat -> lock id and status LOCKED or SOLD), "trainLocks" (locked
 * tickets, each with its lock expiry), "trainTickets" (bought tickets), "trainPayments" (money
 * paid for an order, and refunds as negative amounts, in minor units), "busLocks" and "busTickets". A locked seat
 * is free again once its lock expires; a seat locked by one lock or sold can't be locked again.
 *
 * The 3-D Secure steps share the paths api/v2/payments/3ds/check and /confirm with the card
 * screens (CardsRoutes answers those paths): a check whose body has "tickets" and a confirm of an
 * order of kind "train" are meant for check3ds and confirm3ds below. The train order is kept in
 * the same "orders" collection, so the card issuer's page (3ds/acs) serves it too.
 *
 * Card payments are billing: the card acquirer can't be had, so a bus card payment (authorizations/do)
 * and the confirm of a train order answer unpaid unless a test has set state.cardPaymentsPaid.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class TrainRoutes {

    /** A lock holds its seats this long. */
    static final long LOCK_MILLIS = 15 * 60 * 1000L;
    /** Booking fee, in percent of the ticket price. */
    static final double COMMISSION_PERCENT = 5.0;

    private TrainRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;

        server.on("GET", "api/v2/fields/client_configuration/([^/]+)", false, call -> {
            JsonObject config = state.data.has("trainConfig") ? state.data.getAsJsonObject("trainConfig").deepCopy() : new JsonObject();
            config.addProperty("key", call.match.group(1));
            return StubServer.Reply.json(config);
        });
        server.on("GET", "api/v2/extparams", false, call -> StubServer.Reply.json(state.list("extParams")));
        server.on("GET", "api/v2/fields/support", false, call -> StubServer.Reply.json(state.list("supportFields")));
        server.on("GET", "api/v2/serviceTripPoints/stations", false, call -> StubServer.Reply.json(state.list("trainStations")));
        server.on("GET", "api/v1/serviceTripPoints/obsStations", false, call -> StubServer.Reply.json(state.list("trainStations")));
        server.on("GET", "api/v2/servicePoints/coaches", false, call -> {
            JsonArray coaches = new JsonArray();
            for (JsonElement t : state.list("trainTrips")) {
                for (JsonElement c : t.getAsJsonObject().getAsJsonArray("coaches")) {
                    JsonObject coach = c.getAsJsonObject();
                    JsonObject raw = new JsonObject();
                    raw.addProperty("id", Long.parseLong(str(coach, "id")));
                    raw.addProperty("name", str(coach, "name"));
                    JsonArray places = new JsonArray();
                    for (JsonElement p : arr(coach, "places")) {
                        JsonObject place = p.getAsJsonObject();
                        JsonObject rp = new JsonObject();
                        rp.addProperty("id", Long.parseLong(str(place, "id")));
                        rp.addProperty("coachId", Long.parseLong(str(coach, "id")));
                        rp.addProperty("number", str(place, "number"));
                        rp.addProperty("type", "SEAT");
                        rp.addProperty("x", place.get("x").getAsInt());
                        rp.addProperty("y", place.get("y").getAsInt());
                        places.add(rp);
                    }
                    raw.add("places", places);
                    coaches.add(raw);
                }
            }
            return StubServer.Reply.json(coaches);
        });

        // ---- passenger profiles ----
        server.on("GET", "api/v2/persons", true, call -> {
            JsonArray content = new JsonArray();
            for (JsonElement e : state.list("trainPersons")) {
                if (owned(e.getAsJsonObject(), call.user)) {
                    content.add(withoutOwner(e.getAsJsonObject()));
                }
            }
            return StubServer.Reply.json(paged(content));
        });
        server.on("POST", "api/v2/persons", true, call -> {
            JsonObject person = call.json();
            String problem = checkPerson(state, call.user, person, null);
            if (problem != null) {
                return StubServer.Reply.error(400, problem);
            }
            person.addProperty("id", String.valueOf(state.nextId()));
            person.addProperty("owner", call.user.get("username").getAsString());
            state.list("trainPersons").add(person);
            return StubServer.Reply.json(withoutOwner(person));
        });
        StubServer.Handler updatePerson = call -> {
            JsonObject stored = person(state, call.user, call.match.group(1));
            if (stored == null) {
                return StubServer.Reply.error(404, "Person not found");
            }
            JsonObject person = call.json();
            String problem = checkPerson(state, call.user, person, str(stored, "id"));
            if (problem != null) {
                return StubServer.Reply.error(400, problem);
            }
            for (String key : person.keySet()) {
                if (!key.equals("id") && !key.equals("owner")) {
                    stored.add(key, person.get(key));
                }
            }
            return StubServer.Reply.json(withoutOwner(stored));
        };
        server.on("PUT", "api/v2/persons/([^/]+)", true, updatePerson);
        server.on("POST", "api/v2/persons/edit/([^/]+)", true, updatePerson);
        StubServer.Handler deletePerson = call -> {
            JsonObject stored = person(state, call.user, call.match.group(1));
            if (stored == null) {
                return StubServer.Reply.error(404, "Person not found");
            }
            state.list("trainPersons").remove(stored);
            return StubServer.Reply.json(withoutOwner(stored));
        };
        server.on("DELETE", "api/v2/persons/([^/]+)", true, deletePerson);
        server.on("POST", "api/v2/persons/delete/([^/]+)", true, deletePerson);

        // ---- search ----
        server.on("GET", "api/v2/tickets/search", false, call -> {
            String from = call.param("from");
            String to = call.param("to");
            String date = call.param("departureDate");
            if (call.param("fareKind") != null) {
                return searchBus(state, from, to, date);
            }
            if (from == null || to == null || date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return StubServer.Reply.error(400, "from, to and departureDate (yyyy-MM-dd) are required");
            }
            if (from.equals(to)) {
                return StubServer.Reply.error(400, "Departure equals destination");
            }
            JsonArray results = new JsonArray();
            for (JsonElement t : state.list("trainTrips")) {
                JsonObject trip = t.getAsJsonObject();
                int a = indexOf(trip, from);
                int b = indexOf(trip, to);
                if (a >= 0 && b > a) {
                    results.add(trainResult(state, trip, date, from, to));
                }
            }
            return StubServer.Reply.json(results);
        });

        // ---- locking (train and bus share the path) ----
        server.on("POST", "api/v2/tickets/lock_ticket", true, call -> {
            JsonObject body = call.json();
            if (body.has("tripId")) {
                return lockBus(state, call, body);
            }
            return lockTrain(state, call, body);
        });

        // ---- bought tickets ----
        server.on("GET", "api/v2/tickets/all", true, call -> {
            JsonArray content = new JsonArray();
            JsonArray all = state.list("trainTickets");
            for (int i = all.size() - 1; i >= 0; i--) {
                if (owned(all.get(i).getAsJsonObject(), call.user)) {
                    content.add(withoutOwner(all.get(i).getAsJsonObject()));
                }
            }
            return StubServer.Reply.json(paged(content));
        });
        server.on("GET", "api/v2/tickets/([^/]+)/en/pdf", true, call -> {
            JsonObject ticket = ticket(state, call.user, call.match.group(1));
            if (ticket == null) {
                return StubServer.Reply.error(404, "Ticket not found");
            }
            return StubServer.Reply.bytes(pdf(ticket), "application/pdf");
        });
        server.on("POST", "api/v2/tickets/([^/]+)/return", true, call -> {
            JsonObject ticket = ticket(state, call.user, call.match.group(1));
            if (ticket == null) {
                return StubServer.Reply.error(404, "Ticket not found");
            }
            if (ticket.get("act_status").getAsInt() != 2) {
                return StubServer.Reply.error(409, "Ticket cannot be returned");
            }
            double refund = ticket.get("amount").getAsDouble();
            JsonObject reply = new JsonObject();
            reply.addProperty("refundValue", String.valueOf(refund));
            boolean apply = call.json().has("apply") && call.json().get("apply").getAsBoolean();
            if (apply) {
                ticket.addProperty("act_status", 5);
                state.data.getAsJsonObject("trainSeats").remove(str(ticket, "seatKey"));
                JsonObject payment = new JsonObject();
                payment.addProperty("owner", call.user.get("username").getAsString());
                payment.addProperty("ordernumber", str(ticket, "ordernumber"));
                payment.addProperty("ticket", str(ticket, "id"));
                payment.addProperty("amount", -refund);
                state.list("trainPayments").add(payment);
            }
            return StubServer.Reply.json(reply);
        });

        // ---- bus ("Moja") payment ----
        server.on("POST", "api/v3/authorizations/do", true, call -> {
            JsonObject body = call.json();
            String pan = str(body, "pan");
            JsonObject reply = new JsonObject();
            if (pan == null || !pan.matches("\\d{12,19}") || !luhn(pan)) {
                return StubServer.Reply.error(402, "Wrong card number");
            }
            if (!state.cardPaymentsPaid) {
                return StubServer.Reply.error(402, "Card payment not completed");
            }
            double total = 0;
            for (JsonElement e : arr(body, "tickets")) {
                JsonObject lock = busLock(state, call.user, str(e.getAsJsonObject(), "id"));
                if (lock == null || !"LOCKED".equals(str(lock, "status"))) {
                    return StubServer.Reply.error(409, "Ticket not locked");
                }
                total += lock.get("amount").getAsDouble();
            }
            for (JsonElement e : arr(body, "tickets")) {
                busLock(state, call.user, str(e.getAsJsonObject(), "id")).addProperty("status", "PAID");
            }
            JsonObject payment = new JsonObject();
            payment.addProperty("owner", call.user.get("username").getAsString());
            payment.addProperty("kind", "bus");
            payment.addProperty("amount", Math.round(total * 100));
            state.list("trainPayments").add(payment);
            reply.addProperty("status", "PAID");
            reply.addProperty("description", "Payment accepted");
            return StubServer.Reply.json(reply);
        });
        server.on("POST", "api/v2/tickets/buy_ticket_ext", true, call -> {
            JsonArray reply = new JsonArray();
            JsonArray tickets = arr(call.json(), "tickets");
            if (tickets.size() == 0) {
                return StubServer.Reply.error(400, "No tickets");
            }
            for (JsonElement e : tickets) {
                JsonObject lock = busLock(state, call.user, str(e.getAsJsonObject(), "id"));
                if (lock == null || !"PAID".equals(str(lock, "status"))) {
                    return StubServer.Reply.error(402, "Ticket not paid");
                }
            }
            for (JsonElement e : tickets) {
                JsonObject lock = busLock(state, call.user, str(e.getAsJsonObject(), "id"));
                lock.addProperty("status", "SOLD");
                JsonObject sold = new JsonObject();
                sold.addProperty("id", str(lock, "id"));
                sold.addProperty("status", "SOLD");
                sold.addProperty("qr", "BUS:" + str(lock, "id"));
                JsonObject kept = sold.deepCopy();
                kept.addProperty("owner", call.user.get("username").getAsString());
                kept.addProperty("tripId", str(lock, "tripId"));
                state.list("busTickets").add(kept);
                reply.add(sold);
            }
            return StubServer.Reply.json(reply);
        });
    }

    // ---- 3-D Secure steps of a train purchase (see the file comment) ----

    /** Check step: the locked tickets must be the user's and still locked; makes an order of kind "train". */
    static StubServer.Reply check3ds(StubServer server, StubState state, StubServer.Call call, JsonObject body) {
        JsonArray tickets = arr(body, "tickets");
        if (tickets.size() == 0) {
            return StubServer.Reply.error(400, "No tickets");
        }
        JsonArray locks = new JsonArray();
        double total = 0;
        for (JsonElement e : tickets) {
            JsonObject lock = lock(state, call.user, str(e.getAsJsonObject(), "id"));
            if (lock == null || !"LOCKED".equals(str(lock, "status")) || lock.get("expires").getAsLong() < System.currentTimeMillis()) {
                return StubServer.Reply.error(409, "Ticket lock expired");
            }
            locks.add(str(lock, "id"));
            total += lock.getAsJsonObject("ticket").get("price").getAsDouble() + lock.getAsJsonObject("ticket").get("commission").getAsDouble();
        }
        JsonObject order = new JsonObject();
        order.addProperty("owner", call.user.get("username").getAsString());
        order.addProperty("ordernumber", "ORD" + state.nextId());
        order.addProperty("kind", "train");
        order.addProperty("status", "PENDING");
        order.addProperty("amount", total);
        order.add("locks", locks);
        order.addProperty("url", server.getUrl() + "/payment/success");
        order.addProperty("failUrl", server.getUrl() + "/payment/fail");
        state.list("orders").add(order);
        JsonObject reply = new JsonObject();
        reply.addProperty("url", server.getUrl() + "/3ds/acs?order=" + str(order, "ordernumber"));
        reply.addProperty("ordernumber", str(order, "ordernumber"));
        // The form the app posts to the issuer's page (the app reads the reply only with it).
        JsonObject params = new JsonObject();
        params.addProperty("MD", str(order, "ordernumber"));
        params.addProperty("TermUrl", str(order, "url"));
        reply.add("paymentParams", params);
        return StubServer.Reply.json(reply);
    }

    /** Confirm step: a train order that passed 3-D Secure turns its locks into bought tickets. */
    static StubServer.Reply confirm3ds(StubState state, StubServer.Call call, JsonObject order) {
        if ("CONFIRMED".equals(str(order, "status"))) {
            return StubServer.Reply.error(409, "Order already confirmed");
        }
        if (!"AUTHENTICATED".equals(str(order, "status"))) {
            return StubServer.Reply.error(402, "3-D Secure check not passed");
        }
        if (!state.cardPaymentsPaid) {
            order.addProperty("status", "UNPAID");
            return StubServer.Reply.error(402, "Card payment not completed");
        }
        String owner = call.user.get("username").getAsString();
        for (JsonElement id : order.getAsJsonArray("locks")) {
            JsonObject lock = lock(state, call.user, id.getAsString());
            if (lock == null || !"LOCKED".equals(str(lock, "status"))) {
                return StubServer.Reply.error(409, "Ticket lock expired");
            }
        }
        double paid = 0;
        for (JsonElement id : order.getAsJsonArray("locks")) {
            JsonObject lock = lock(state, call.user, id.getAsString());
            lock.addProperty("status", "SOLD");
            state.data.getAsJsonObject("trainSeats").getAsJsonObject(str(lock, "seatKey")).addProperty("status", "SOLD");
            JsonObject locked = lock.getAsJsonObject("ticket");
            JsonObject ticket = new JsonObject();
            ticket.addProperty("owner", owner);
            ticket.addProperty("id", "T" + state.nextId());
            ticket.addProperty("createdDate", iso(new Date()));
            ticket.addProperty("act_status", 2);
            ticket.add("from", locked.get("from"));
            ticket.add("to", locked.get("to"));
            ticket.add("timeStart", locked.get("timeStart"));
            ticket.add("timeFinish", locked.get("timeFinish"));
            ticket.add("train", locked.get("train"));
            ticket.add("coach", locked.get("coach"));
            ticket.add("seat", locked.get("seat"));
            ticket.add("person", locked.get("person"));
            double minor = Math.round(locked.get("price").getAsDouble() * 100);
            ticket.addProperty("amount", minor);
            JsonObject params = new JsonObject();
            params.addProperty("cost", String.valueOf(minor));
            params.addProperty("qr", "TRAIN:" + str(ticket, "id"));
            ticket.add("params", params);
            ticket.addProperty("ordernumber", str(order, "ordernumber"));
            ticket.addProperty("seatKey", str(lock, "seatKey"));
            state.list("trainTickets").add(ticket);
            paid += locked.get("price").getAsDouble() + locked.get("commission").getAsDouble();
        }
        order.addProperty("status", "CONFIRMED");
        JsonObject payment = new JsonObject();
        payment.addProperty("owner", owner);
        payment.addProperty("ordernumber", str(order, "ordernumber"));
        payment.addProperty("amount", Math.round(paid * 100));
        state.list("trainPayments").add(payment);
        JsonObject reply = new JsonObject();
        reply.addProperty("ordernumber", str(order, "ordernumber"));
        reply.addProperty("url", str(order, "url"));
        return StubServer.Reply.json(reply);
    }

    // ---- locking ----

    private static StubServer.Reply lockTrain(StubState state, StubServer.Call call, JsonObject body) throws ParseException {
        JsonArray items = arr(body, "tickets");
        if (items.size() == 0) {
            return StubServer.Reply.error(400, "No tickets");
        }
        boolean auto = body.has("auto") && body.get("auto").getAsBoolean();
        if (!state.data.has("trainSeats")) {
            state.data.add("trainSeats", new JsonObject());
        }
        JsonObject seats = state.data.getAsJsonObject("trainSeats");
        long now = System.currentTimeMillis();
        // Free the seats of expired locks first.
        for (JsonElement e : state.list("trainLocks")) {
            JsonObject lock = e.getAsJsonObject();
            if ("LOCKED".equals(str(lock, "status")) && lock.get("expires").getAsLong() < now) {
                lock.addProperty("status", "EXPIRED");
                seats.remove(str(lock, "seatKey"));
            }
        }
        JsonArray made = new JsonArray();
        java.util.List<JsonObject> newLocks = new java.util.ArrayList<>();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            String[] wo = parseWorkOrder(str(item, "workOrderId"));
            JsonObject trip = wo == null ? null : trip(state, wo[0]);
            if (trip == null) {
                return undo(seats, newLocks, StubServer.Reply.error(404, "Trip not found"));
            }
            JsonObject person = person(state, call.user, str(item, "personId"));
            if (person == null) {
                return undo(seats, newLocks, StubServer.Reply.error(400, "Unknown passenger"));
            }
            String from = str(item, "from") != null ? str(item, "from") : stationsOf(trip).get(0).getAsString();
            String to = str(item, "to") != null ? str(item, "to") : stationsOf(trip).get(stationsOf(trip).size() - 1).getAsString();
            JsonObject coach = null;
            JsonObject place = null;
            for (JsonElement c : trip.getAsJsonArray("coaches")) {
                JsonObject cc = c.getAsJsonObject();
                if (str(item, "coachId") != null && !str(item, "coachId").equals(str(cc, "id"))) {
                    continue;
                }
                for (JsonElement p : arr(cc, "places")) {
                    JsonObject pp = p.getAsJsonObject();
                    boolean wanted = auto || str(pp, "number").equals(str(item, "seat"));
                    if (wanted && !seats.has(seatKey(str(item, "workOrderId"), str(cc, "id"), str(pp, "number")))) {
                        coach = cc;
                        place = pp;
                        break;
                    }
                    if (wanted && !auto) {
                        return undo(seats, newLocks, StubServer.Reply.error(409, "Seat " + str(pp, "number") + " is already taken"));
                    }
                }
                if (place != null) {
                    break;
                }
            }
            if (place == null) {
                return undo(seats, newLocks, StubServer.Reply.error(409, auto ? "No free seats" : "Seat not found"));
            }
            String key = seatKey(str(item, "workOrderId"), str(coach, "id"), str(place, "number"));
            JsonObject seatState = new JsonObject();
            String lockId = "L" + state.nextId();
            seatState.addProperty("lock", lockId);
            seatState.addProperty("status", "LOCKED");
            seats.add(key, seatState);

            double price = coach.get("price").getAsLong() / 100.0;
            JsonObject ticket = new JsonObject();
            ticket.addProperty("id", lockId);
            JsonObject train = new JsonObject();
            train.addProperty("id", str(trip, "trainId"));
            train.addProperty("name", str(trip, "trainName"));
            ticket.add("train", train);
            JsonObject coachRef = new JsonObject();
            coachRef.addProperty("id", str(coach, "id"));
            coachRef.addProperty("name", str(coach, "name"));
            coachRef.addProperty("coachClass", str(coach, "coachClass"));
            ticket.add("coach", coachRef);
            JsonObject seatRef = new JsonObject();
            seatRef.addProperty("id", str(place, "id"));
            seatRef.addProperty("number", str(place, "number"));
            ticket.add("seat", seatRef);
            ticket.add("from", station(state, from));
            ticket.add("to", station(state, to));
            ticket.addProperty("timeStart", iso(stopTime(trip, wo[1], indexOf(trip, from))));
            ticket.addProperty("timeFinish", iso(stopTime(trip, wo[1], indexOf(trip, to))));
            ticket.add("person", withoutOwner(person));
            ticket.addProperty("price", price);
            ticket.addProperty("commission", Math.round(price * COMMISSION_PERCENT) / 100.0);
            ticket.addProperty("expireDate", iso(new Date(now + LOCK_MILLIS)));

            JsonObject lock = new JsonObject();
            lock.addProperty("owner", call.user.get("username").getAsString());
            lock.addProperty("id", lockId);
            lock.addProperty("status", "LOCKED");
            lock.addProperty("expires", now + LOCK_MILLIS);
            lock.addProperty("seatKey", key);
            lock.add("ticket", ticket);
            newLocks.add(lock);
            made.add(ticket);
        }
        for (JsonObject lock : newLocks) {
            state.list("trainLocks").add(lock);
        }
        return StubServer.Reply.json(made);
    }

    /** Frees the seats taken so far by a request that then failed; nothing of it is kept. */
    private static StubServer.Reply undo(JsonObject seats, java.util.List<JsonObject> newLocks, StubServer.Reply reply) {
        for (JsonObject lock : newLocks) {
            seats.remove(str(lock, "seatKey"));
        }
        return reply;
    }

    private static StubServer.Reply lockBus(StubState state, StubServer.Call call, JsonObject body) {
        JsonObject trip = null;
        for (JsonElement e : state.list("busTrips")) {
            if (str(e.getAsJsonObject(), "id").equals(str(body, "tripId"))) {
                trip = e.getAsJsonObject();
            }
        }
        if (trip == null) {
            return StubServer.Reply.error(404, "Trip not found");
        }
        int count = body.has("count") ? body.get("count").getAsInt() : 0;
        if (count < 1) {
            return StubServer.Reply.error(400, "Wrong count");
        }
        int taken = 0;
        for (JsonElement e : state.list("busLocks")) {
            JsonObject lock = e.getAsJsonObject();
            if (str(lock, "tripId").equals(str(trip, "id")) && !"EXPIRED".equals(str(lock, "status"))) {
                taken++;
            }
        }
        if (taken + count > trip.get("seats").getAsInt()) {
            return StubServer.Reply.error(409, "Not enough free seats");
        }
        JsonArray reply = new JsonArray();
        for (int i = 0; i < count; i++) {
            JsonObject lock = new JsonObject();
            lock.addProperty("owner", call.user.get("username").getAsString());
            lock.addProperty("id", "B" + state.nextId());
            lock.addProperty("tripId", str(trip, "id"));
            lock.addProperty("status", "LOCKED");
            lock.addProperty("amount", trip.get("amount").getAsDouble());
            lock.addProperty("currency", str(trip, "currency"));
            state.list("busLocks").add(lock);
            JsonObject view = new JsonObject();
            view.addProperty("id", str(lock, "id"));
            view.addProperty("amount", trip.get("amount").getAsDouble());
            view.addProperty("currency", str(trip, "currency"));
            reply.add(view);
        }
        return StubServer.Reply.json(reply);
    }

    // ---- search results ----

    /**
     * Bus trips between the places named (case ignored) on the day: each seeded bus trip runs
     * daily at its seeded time of day.
     */
    private static StubServer.Reply searchBus(StubState state, String from, String to, String date) {
        if (from == null || to == null || date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return StubServer.Reply.error(400, "from, to and departureDate (yyyy-MM-dd) are required");
        }
        JsonArray results = new JsonArray();
        for (JsonElement e : state.list("busTrips")) {
            JsonObject trip = e.getAsJsonObject();
            if (str(trip, "from").equalsIgnoreCase(from.trim()) && str(trip, "to").equalsIgnoreCase(to.trim())) {
                JsonObject found = new JsonObject();
                found.addProperty("id", str(trip, "id"));
                found.addProperty("from", str(trip, "from"));
                found.addProperty("to", str(trip, "to"));
                found.addProperty("departureDate", date + str(trip, "departureDate").substring(10));
                found.addProperty("arrivalDate", date + str(trip, "arrivalDate").substring(10));
                found.addProperty("amount", trip.get("amount").getAsDouble());
                found.addProperty("currency", str(trip, "currency"));
                results.add(found);
            }
        }
        return StubServer.Reply.json(results);
    }

    private static JsonObject trainResult(StubState state, JsonObject trip, String date, String from, String to) throws ParseException {
        int a = indexOf(trip, from);
        int b = indexOf(trip, to);
        String workOrder = str(trip, "id") + "-" + date.replace("-", "");
        Date start = stopTime(trip, date.replace("-", ""), a);
        Date finish = stopTime(trip, date.replace("-", ""), b);
        JsonObject seats = state.data.has("trainSeats") ? state.data.getAsJsonObject("trainSeats") : new JsonObject();

        JsonArray servicePoints = new JsonArray();
        long cheapest = Long.MAX_VALUE;
        int free = 0;
        for (JsonElement c : trip.getAsJsonArray("coaches")) {
            JsonObject coach = c.getAsJsonObject();
            JsonObject sp = new JsonObject();
            sp.addProperty("id", str(coach, "id"));
            sp.addProperty("name", str(coach, "name"));
            sp.addProperty("number", str(coach, "number"));
            sp.addProperty("type", str(coach, "type"));
            sp.addProperty("coachClass", str(coach, "coachClass"));
            sp.addProperty("className", str(coach, "className"));
            sp.addProperty("price", coach.get("price").getAsLong());
            JsonArray places = new JsonArray();
            int coachFree = 0;
            for (JsonElement p : arr(coach, "places")) {
                JsonObject place = p.getAsJsonObject().deepCopy();
                boolean isFree = !seats.has(seatKey(workOrder, str(coach, "id"), str(place, "number")));
                place.addProperty("free", isFree);
                coachFree += isFree ? 1 : 0;
                places.add(place);
            }
            sp.add("places", places);
            sp.addProperty("freePlaces", coachFree);
            servicePoints.add(sp);
            free += coachFree;
            cheapest = Math.min(cheapest, coach.get("price").getAsLong());
        }
        JsonObject train = new JsonObject();
        train.addProperty("id", str(trip, "trainId"));
        train.addProperty("name", str(trip, "trainName"));
        train.add("servicePoints", servicePoints);

        JsonObject step = new JsonObject();
        step.addProperty("sequenceNumber", 0);
        step.add("train", train);
        step.addProperty("extReserve", false);
        step.addProperty("from", from);
        step.addProperty("to", to);
        step.addProperty("fromDate", iso(start));
        step.addProperty("finishDate", iso(finish));
        step.addProperty("workOrderId", workOrder);
        step.addProperty("availableSeats", free);
        JsonArray names = new JsonArray();
        for (int i = a; i <= b; i++) {
            names.add(str(station(state, stationsOf(trip).get(i).getAsString()), "name"));
        }
        step.add("stations", names);

        JsonObject result = new JsonObject();
        result.addProperty("timeStart", iso(start));
        result.addProperty("timeFinish", iso(finish));
        result.addProperty("duration", (int) ((finish.getTime() - start.getTime()) / 60000));
        result.addProperty("currency", str(trip, "currency"));
        result.addProperty("startingPrice", cheapest);
        JsonArray steps = new JsonArray();
        steps.add(step);
        result.add("steps", steps);
        return result;
    }

    /** Departure from the stop at index i on the day yyyyMMdd: the trip's departure plus the stop's offset. */
    private static Date stopTime(JsonObject trip, String day, int i) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(str(trip, "timeZone")));
        Date start = f.parse(day + " " + str(trip, "departure"));
        int minutes = trip.getAsJsonArray("minutes").get(i).getAsInt();
        return new Date(start.getTime() + minutes * 60000L);
    }

    private static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Riyadh"));
        return f.format(d);
    }

    // ---- lookups ----

    /** [trip id, yyyyMMdd] of a work order id "trip-yyyyMMdd", or null. */
    private static String[] parseWorkOrder(String workOrderId) {
        if (workOrderId == null || !workOrderId.matches(".+-\\d{8}")) {
            return null;
        }
        int dash = workOrderId.lastIndexOf('-');
        return new String[] { workOrderId.substring(0, dash), workOrderId.substring(dash + 1) };
    }

    private static String seatKey(String workOrderId, String coachId, String seat) {
        return workOrderId + "|" + coachId + "|" + seat;
    }

    private static JsonObject trip(StubState state, String id) {
        for (JsonElement e : state.list("trainTrips")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray stationsOf(JsonObject trip) {
        return trip.getAsJsonArray("stations");
    }

    private static int indexOf(JsonObject trip, String station) {
        JsonArray stations = stationsOf(trip);
        for (int i = 0; i < stations.size(); i++) {
            if (stations.get(i).getAsString().equals(station)) {
                return i;
            }
        }
        return -1;
    }

    private static JsonObject station(StubState state, String id) {
        for (JsonElement e : state.list("trainStations")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject().deepCopy();
            }
        }
        JsonObject unknown = new JsonObject();
        unknown.addProperty("id", id);
        unknown.addProperty("name", id);
        return unknown;
    }

    private static JsonObject person(StubState state, JsonObject user, String id) {
        for (JsonElement e : state.list("trainPersons")) {
            if (owned(e.getAsJsonObject(), user) && str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Names are required; an identity document's number may be used by one of the user's passengers only. */
    private static String checkPerson(StubState state, JsonObject user, JsonObject person, String selfId) {
        if (isBlank(str(person, "firstName")) || isBlank(str(person, "lastName"))) {
            return "First and last name are required";
        }
        for (JsonElement d : arr(person, "personDatas")) {
            String number = identityNumber(d.getAsJsonObject());
            for (JsonElement e : state.list("trainPersons")) {
                JsonObject other = e.getAsJsonObject();
                if (!owned(other, user) || str(other, "id").equals(selfId)) {
                    continue;
                }
                for (JsonElement od : arr(other, "personDatas")) {
                    if (number != null && number.equals(identityNumber(od.getAsJsonObject()))) {
                        return "A passenger with this document exists";
                    }
                }
            }
        }
        return null;
    }

    /** The number of a passport or national id entry; null for the nationality and other entries. */
    private static String identityNumber(JsonObject data) {
        return "PASSPORT".equals(str(data, "type")) || "NATIONAL_ID".equals(str(data, "type")) ? str(data, "number") : null;
    }

    private static JsonObject lock(StubState state, JsonObject user, String id) {
        for (JsonElement e : state.list("trainLocks")) {
            if (owned(e.getAsJsonObject(), user) && str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject busLock(StubState state, JsonObject user, String id) {
        for (JsonElement e : state.list("busLocks")) {
            if (owned(e.getAsJsonObject(), user) && str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject ticket(StubState state, JsonObject user, String id) {
        for (JsonElement e : state.list("trainTickets")) {
            if (owned(e.getAsJsonObject(), user) && str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A one-page PDF naming the ticket, passenger, train, coach and seat. */
    private static byte[] pdf(JsonObject ticket) {
        String text = "Ticket " + str(ticket, "id") + " " + str(ticket.getAsJsonObject("person"), "firstName") + " "
                + str(ticket.getAsJsonObject("person"), "lastName") + " train " + str(ticket.getAsJsonObject("train"), "name")
                + " coach " + str(ticket.getAsJsonObject("coach"), "name") + " seat " + str(ticket.getAsJsonObject("seat"), "number");
        return FareRoutes.pdf(text);
    }

    // ---- JSON helpers ----

    private static JsonObject paged(JsonArray content) {
        JsonObject page = new JsonObject();
        page.add("content", content);
        page.addProperty("totalElements", content.size());
        page.addProperty("totalPages", 1);
        page.addProperty("number", 0);
        page.addProperty("size", Math.max(20, content.size()));
        page.addProperty("last", true);
        return page;
    }

    private static boolean owned(JsonObject row, JsonObject user) {
        return row.has("owner") && row.get("owner").getAsString().equals(user.get("username").getAsString());
    }

    private static JsonObject withoutOwner(JsonObject row) {
        JsonObject copy = row.deepCopy();
        copy.remove("owner");
        copy.remove("ordernumber");
        copy.remove("seatKey");
        return copy;
    }

    private static JsonArray arr(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }

    static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }
}
