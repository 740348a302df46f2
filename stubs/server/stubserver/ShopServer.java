/*
 * Stand-in for the shop backend that the app calls under LocationPref.getUrl() (the shop platform's
 * API), which can't be had here. JSON over HTTP on 127.0.0.1 (com.sun.net.httpserver + Gson); its state
 * lives in memory, seeded from one data file (stubs/server/shop.json). Every request is a POST of a
 * JSON object to BASE + method; every reply is the envelope the app reads (BaseResponse), {"data": ...}
 * or {"error": {"code", "message", "variables"}} with the error codes that NorneNoServerFactory maps.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public final class ShopServer {

    /** The path of the API under the server, as in LocationPref.getUrl(). */
    public static final String BASE = "/api/shop/v30/";
    public static final Path DATA = Path.of("stubs/server/shop.json");

    private static final Logger LOG = Logger.getLogger("ShopServer");
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final JsonObject data;
    /** Device (app UUID) -> the time (ms) until which its requests are refused with code 18. */
    private final Map<String, Long> limits = new ConcurrentHashMap<>();
    /** Device -> its basket reminder: push token and items. */
    public final Map<String, JsonObject> reminders = new ConcurrentHashMap<>();
    /** The locations that devices reported, in order. */
    public final List<JsonObject> geoProtocol = new ArrayList<>();
    /** The methods asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The app starts that devices reported (branch, version), in order. */
    public final List<JsonObject> statistics = new ArrayList<>();
    /** The orders placed, in order. */
    public final List<JsonObject> placed = new ArrayList<>();

    private ShopServer(int port, JsonObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(BASE, this::handle);
        http.start();
    }

    /** Serves the data file on 127.0.0.1:port (0 = any free port). */
    public static ShopServer start(int port, Path dataFile) throws IOException {
        return new ShopServer(port, JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Refuses the device's requests for the given seconds from now (the server's access limit). */
    public void limitAccess(String uuid, long seconds) {
        limits.put(uuid, System.currentTimeMillis() + seconds * 1000);
    }

    /** Serves on the port of the app's server setting (BuildConfig.SERVER_URL), or on args[0]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : URI.create((String) Class.forName("com.NorneNo.Spb1000Obedov.BuildConfig").getField("SERVER_URL").get(null)).getPort();
        start(port, DATA);
        LOG.info("shop server on http://127.0.0.1:" + port + BASE);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement request = JsonParser.parseReader(body);
            String method = exchange.getRequestURI().getPath().substring(BASE.length());
            requests.add(method);
            synchronized (this) {
                reply.add("data", answer(method, request.isJsonObject() ? request.getAsJsonObject() : new JsonObject()));
            }
        } catch (ApiError e) {
            reply = e.toJson();
        } catch (RuntimeException e) {
            reply = new ApiError(1, "Bad request: " + e).toJson();
        }
        LOG.info(exchange.getRequestURI().getPath() + " -> " + reply);
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonElement answer(String method, JsonObject request) {
        String uuid = string(request, "uuid");
        Long until = uuid == null ? null : limits.get(uuid);
        long now = System.currentTimeMillis();
        if (until != null && until > now) {
            throw new ApiError(18, "Access is limited", "seconds", String.valueOf((until - now + 999) / 1000));
        }
        switch (method) {
            case "settings":
                return chain(request).get("settings");
            case "version": {
                JsonObject latest = data.getAsJsonObject("version");
                JsonObject version = new JsonObject();
                version.addProperty("version", latest.get("name").getAsString());
                version.addProperty("isExistNewVersion", number(request, "version_code") < latest.get("code").getAsInt());
                return version;
            }
            case "client":
                return client(request).get("client");
            case "orders/history": {
                JsonArray orders = orders(request);
                JsonArray page = new JsonArray();
                String lastId = string(request, "last_id");
                boolean after = lastId == null;
                for (JsonElement order : orders) {
                    if (after && page.size() < number(request, "count")) page.add(order);
                    after |= order.getAsJsonObject().get("id").getAsString().equals(lastId);
                }
                return page;
            }
            case "translates": {
                JsonObject texts = data.getAsJsonObject("translations").getAsJsonObject(string(request, "language"));
                return texts == null ? new JsonObject() : texts;
            }
            case "reminder/init": {
                device(uuid);
                if (string(request, "push_token") == null) throw new ApiError(40, "Reminders need a push token");
                JsonArray menu = chain(request).getAsJsonArray("menu");
                for (JsonElement item : request.getAsJsonArray("items")) {
                    JsonObject food = find(menu, item.getAsJsonObject().get("food_id").getAsLong());
                    if (food == null) throw new ApiError(108, "No such food", "name", item.getAsJsonObject().get("food_id").getAsString());
                    int need = item.getAsJsonObject().get("count").getAsInt(), stock = food.get("stock").getAsInt();
                    if (need > stock) {
                        throw new ApiError(107, "Not enough in stock", "name", food.get("name").getAsString(),
                                "stockCount", stock, "needCount", need);
                    }
                }
                reminders.put(uuid, request);
                return JsonNull.INSTANCE;
            }
            case "reminder/delete":
                reminders.remove(device(uuid));
                return JsonNull.INSTANCE;
            case "geo":
                device(uuid);
                branch(request);
                geoProtocol.add(request);
                return JsonNull.INSTANCE;
            case "statistic":
                device(uuid);
                branch(request);
                statistics.add(request);
                return JsonNull.INSTANCE;
            case "branch": {
                JsonObject chain = branch(request), branch = new JsonObject();
                branch.add("foods", chain.get("menu"));
                branch.add("freeFoods", chain.get("freeFoods"));
                branch.add("categories", chain.get("categories"));
                branch.add("specialOffers", chain.get("offers"));
                branch.add("regionalSettings", chain.getAsJsonObject("settings").get("regionalSettings"));
                return branch;
            }
            case "orders/cancel": {
                JsonObject order = find(orders(request), string(request, "order_id"));
                if (!order.get("status").getAsString().equals("not_processed")) {
                    throw new ApiError(41, "The order is being prepared and can no longer be canceled");
                }
                order.addProperty("status", "canceled");
                JsonObject action = new JsonObject();
                action.addProperty("status", "canceled");
                action.addProperty("date", java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
                if (!order.has("actions")) order.add("actions", new JsonArray());
                order.getAsJsonArray("actions").add(action);
                return order;
            }
            case "locations":
                return chain(request).get("locations");
            case "address/search":
                return addresses(number(request, "city_id"), string(request, "query"));
            case "promo/check":
                return promo(branch(request), string(request, "promo_code"));
            case "orders/create":
                return placeOrder(branch(request), request);
            default:
                throw new ApiError(2, "No such method: " + method);
        }
    }

    private JsonObject chain(JsonObject request) {
        JsonObject chain = data.getAsJsonObject("chains").getAsJsonObject(String.valueOf(number(request, "chain_id")));
        if (chain == null) throw new ApiError(14, "No such chain");
        return chain;
    }

    /** The chain of the request's branch, which must be one of the chain's. */
    private JsonObject branch(JsonObject request) {
        JsonObject chain = chain(request);
        if (find(chain.getAsJsonArray("branches"), number(request, "branch_id")) == null) {
            throw new ApiError(14, "No such branch");
        }
        return chain;
    }

    private JsonObject client(JsonObject request) {
        String session = string(request, "session_id");
        for (JsonElement client : data.getAsJsonArray("clients")) {
            if (client.getAsJsonObject().get("session").getAsString().equals(session)) return client.getAsJsonObject();
        }
        throw new ApiError(106, "Session not found");
    }

    /** The app's UUID, which must be one of the apps the data knows. */
    private String device(String uuid) {
        if (uuid == null) throw new ApiError(1, "No device uuid");
        if (!data.getAsJsonArray("apps").contains(new JsonPrimitive(uuid))) throw new ApiError(1, "Unknown app");
        return uuid;
    }

    private static JsonObject find(JsonArray items, long id) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("id").getAsLong() == id) return item.getAsJsonObject();
        }
        return null;
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static long number(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsLong();
    }

    /**
     * The session's orders, newest first. An order at work with minutesToDone has its kitchen countdown
     * started (timestampCountdown, ms) the first time it is served.
     */
    private JsonArray orders(JsonObject request) {
        JsonArray orders = client(request).getAsJsonArray("orders");
        for (JsonElement order : orders) {
            JsonObject o = order.getAsJsonObject();
            if (o.has("minutesToDone") && !o.has("timestampCountdown")) o.addProperty("timestampCountdown", System.currentTimeMillis());
        }
        return orders;
    }

    /** The session's order {@code id}; error 124 (no such order in the last days) when there is none. */
    private static JsonObject find(JsonArray orders, String id) {
        for (JsonElement order : orders) {
            if (order.getAsJsonObject().get("id").getAsString().equals(id)) return order.getAsJsonObject();
        }
        throw new ApiError(124, "No such order");
    }

    /** The city's addresses whose text holds the query, in any case. */
    private JsonArray addresses(long cityId, String query) {
        JsonArray found = new JsonArray();
        for (JsonElement address : data.getAsJsonArray("addresses")) {
            JsonObject item = address.getAsJsonObject();
            if (item.get("cityId").getAsLong() == cityId && query != null
                    && item.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                found.add(item);
            }
        }
        return found;
    }

    /** The chain's promo-code offer of {@code code}, in any case; error 172 when there is none. */
    private static JsonObject promo(JsonObject chain, String code) {
        for (JsonElement offer : chain.getAsJsonArray("promoCodes")) {
            if (offer.getAsJsonObject().get("promoCode").getAsString().equalsIgnoreCase(code)) return offer.getAsJsonObject();
        }
        throw new ApiError(172, "Promo code " + code + " is not valid");
    }

    /**
     * Checks an order (the district or pickup point and its hours, a pre-order's lead time, the required
     * fields, the payment type, the promo codes, the stock), then keeps it: the stock goes down, the order
     * goes first in the session's client's orders (a guest's only into {@link #placed}).
     */
    private JsonObject placeOrder(JsonObject chain, JsonObject request) {
        JsonObject client = string(request, "session_id") == null ? null : client(request);
        boolean pickup = request.get("pickup").getAsBoolean();
        JsonObject place = place(chain, pickup, number(request, "place_id"));
        String name = pickup ? "pickup point" : "district";
        if (place == null || place.has("stopped")) throw new ApiError(pickup ? 182 : 183, "This " + name + " takes no orders now");
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS), at = now;
        JsonObject settings = chain.getAsJsonObject("settings").getAsJsonObject("regionalSettings");
        if (request.has("time")) {
            at = Instant.ofEpochMilli(number(request, "time"));
            long least = settings.getAsJsonObject("preOrderSettings").get("minimumTime").getAsLong();
            if (at.isBefore(now.plus(least, ChronoUnit.MINUTES))) throw new ApiError(104, "Too soon for a pre-order");
        }
        if (!open(place, LocalDateTime.ofInstant(at, ZoneId.systemDefault()))) throw new ApiError(104, "The " + name + " is closed then");
        JsonObject fields = request.getAsJsonObject("fields");
        for (Map.Entry<String, JsonElement> group : settings.getAsJsonObject("fields").entrySet()) {
            if (pickup && group.getKey().equals("ADDRESS")) continue;
            for (JsonElement field : group.getValue().getAsJsonArray()) {
                String key = field.getAsJsonObject().get("name").getAsString().toUpperCase(Locale.ROOT);
                if (group.getKey().equals("SENDER") || group.getKey().equals("RECIPIENT")) key = group.getKey() + "_" + key;
                JsonElement required = field.getAsJsonObject().get("required");
                if (required != null && required.getAsBoolean() && (string(fields, key) == null || string(fields, key).isBlank())) {
                    throw new ApiError(42, "Please fill in " + key);
                }
            }
        }
        if (!settings.getAsJsonArray("paymentTypes").contains(request.get("payment_type"))) throw new ApiError(42, "No such payment type");
        for (JsonElement code : request.getAsJsonArray("promo_codes")) promo(chain, code.getAsString());
        JsonArray lines = new JsonArray();
        Map<JsonObject, Integer> counts = new java.util.LinkedHashMap<>();
        for (JsonElement element : request.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            boolean gift = item.has("offer_id");
            JsonObject food = find(chain.getAsJsonArray(gift ? "freeFoods" : "menu"), number(item, "food_id"));
            if (food == null) throw new ApiError(108, "No such food", "name", item.get("food_id").getAsString());
            JsonObject parameter = find(food.getAsJsonArray("parameters"), "parameterId", number(item, "parameter_id"));
            double price = parameter.get("price").getAsDouble();
            for (JsonElement modifier : item.getAsJsonArray("modifiers")) {
                JsonObject chosen = modifier.getAsJsonObject();
                for (JsonElement group : parameter.has("categoryModifiers") ? parameter.getAsJsonArray("categoryModifiers") : new JsonArray()) {
                    JsonObject found = find(group.getAsJsonObject().getAsJsonArray("modifiers"), number(chosen, "id"));
                    if (found != null && found.has("price")) price += found.get("price").getAsDouble() * number(chosen, "count");
                }
            }
            int count = item.get("count").getAsInt();
            if (!gift) counts.merge(food, count, Integer::sum);
            JsonObject line = new JsonObject();
            line.addProperty("parameterId", number(item, "parameter_id"));
            line.add("name", food.get("name"));
            line.addProperty("price", gift ? 0 : price);
            line.addProperty("count", count);
            if (gift) line.add("offers", GSON.toJsonTree(List.of(Map.of("id", number(item, "offer_id"), "type", "FREE_ITEM"))));
            lines.add(line);
        }
        counts.forEach((food, need) -> {
            int stock = food.get("stock").getAsInt();
            if (need > stock) throw new ApiError(107, "Not enough in stock", "name", food.get("name").getAsString(), "stockCount", stock, "needCount", need);
        });
        counts.forEach((food, need) -> food.addProperty("stock", food.get("stock").getAsInt() - need));
        long id = 1;
        List<JsonElement> known = new ArrayList<>(placed);
        for (JsonElement each : data.getAsJsonArray("clients")) each.getAsJsonObject().getAsJsonArray("orders").forEach(known::add);
        for (JsonElement order : known) id = Math.max(id, order.getAsJsonObject().get("id").getAsLong() + 1);
        String payment = request.get("payment_type").getAsString();
        JsonObject order = GSON.toJsonTree(Map.of("id", String.valueOf(id), "number", "A-" + id, "status", "not_processed",
                "date", now.toString(), "total", request.get("total").getAsDouble(), "haveFeedback", false,
                "payment", payment.equals("online") ? Map.of("type", payment, "status", "WAITING_FOR_PAYMENT") : Map.of("type", payment),
                "actions", List.of(Map.of("status", "not_processed", "date", now.toString())))).getAsJsonObject();
        JsonObject cart = new JsonObject();
        cart.add("items", lines);
        order.add("cartOrder", cart);
        if (pickup) order.add("pickupAddress", place);
        if (request.has("time")) order.addProperty("preOrderTime", at.toString());
        if (client != null) {
            JsonArray orders = new JsonArray();
            orders.add(order);
            orders.addAll(client.getAsJsonArray("orders"));
            client.add("orders", orders);
        }
        placed.add(order);
        return order;
    }

    /** The district or pickup point {@code id} of the chain's cities. */
    private static JsonObject place(JsonObject chain, boolean pickup, long id) {
        for (JsonElement country : chain.getAsJsonObject("locations").getAsJsonArray("countries")) {
            for (JsonElement city : country.getAsJsonObject().getAsJsonArray("cityList")) {
                JsonArray places = city.getAsJsonObject().getAsJsonArray(pickup ? "pickupAddresses" : "districts");
                JsonObject found = places == null ? null : find(places, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether {@code at} is within the place's hours (workTime.daysGlued, Monday first); no hours: always. */
    private static boolean open(JsonObject place, LocalDateTime at) {
        if (!place.has("workTime")) return true;
        JsonObject day = place.getAsJsonObject("workTime").getAsJsonArray("daysGlued").get(at.getDayOfWeek().getValue() - 1).getAsJsonObject();
        if (!day.has("from") || !day.has("to")) return false;
        String time = at.toLocalTime().toString().substring(0, 5), from = day.get("from").getAsString(), to = day.get("to").getAsString();
        return from.compareTo(to) <= 0 ? time.compareTo(from) >= 0 && time.compareTo(to) < 0 : time.compareTo(from) >= 0 || time.compareTo(to) < 0;
    }

    private static JsonObject find(JsonArray items, String key, long id) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get(key).getAsLong() == id) return item.getAsJsonObject();
        }
        throw new ApiError(108, "No such item", "name", String.valueOf(id));
    }

    /** An error reply: the code the app maps, a message for people and the variables of the code. */
    private static final class ApiError extends RuntimeException {
        final int code;
        final Object[] variables;

        ApiError(int code, String message, Object... variables) {
            super(message);
            this.code = code;
            this.variables = variables;
        }

        JsonObject toJson() {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", getMessage());
            JsonObject vars = new JsonObject();
            for (int i = 0; i < variables.length; i += 2) vars.add((String) variables[i], GSON.toJsonTree(variables[i + 1]));
            error.add("variables", vars);
            JsonObject reply = new JsonObject();
            reply.add("error", error);
            return reply;
        }
    }
}
