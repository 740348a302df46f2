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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import push.sdk.PushMessaging;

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
            case "feedbacks": {
                boolean mine = "FEEDBACK_USER".equals(string(request, "filter"));
                String userId = mine && string(request, "session_id") != null ? string(client(request).getAsJsonObject("client"), "userId") : null;
                String lastId = string(request, "last_id");
                JsonArray page = new JsonArray();
                boolean after = lastId == null;
                for (JsonElement item : chain(request).getAsJsonArray("reviews")) {
                    JsonObject review = item.getAsJsonObject();
                    boolean listed = mine ? review.get("userId").getAsString().equals(userId) : review.get("isPublished").getAsBoolean();
                    if (listed && after && page.size() < number(request, "count")) page.add(review);
                    after |= review.get("id").getAsString().equals(lastId);
                }
                return page;
            }
            case "feedbacks/orders": {
                JsonArray reviewable = new JsonArray();
                for (JsonElement order : client(request).getAsJsonArray("orders")) {
                    if (reviewable(order.getAsJsonObject())) reviewable.add(order);
                }
                return reviewable;
            }
            case "feedbacks/send": {
                String comment = string(request, "comment"), image = string(request, "image");
                if (comment == null || comment.isBlank()) throw new ApiError(150, "Please write a few words about the order.");
                JsonObject client = client(request), order = find(client.getAsJsonArray("orders"), string(request, "order_id"));
                if (!reviewable(order)) throw new ApiError(124, "The order can't be reviewed");
                JsonObject chain = chain(request), review = new JsonObject();
                review.addProperty("id", "r" + (chain.getAsJsonArray("reviews").size() + 1));
                review.add("userId", client.getAsJsonObject("client").get("userId"));
                review.add("name", client.getAsJsonObject("client").get("name"));
                review.addProperty("text", comment.trim());
                review.add("status", request.get("rate"));
                review.addProperty("date", now());
                review.addProperty("isPublished", false);
                if (image != null) review.addProperty("imageUrl", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(Base64.getDecoder().decode(image)));
                JsonArray reviews = new JsonArray();
                reviews.add(review);
                reviews.addAll(chain.getAsJsonArray("reviews"));
                chain.add("reviews", reviews);
                order.addProperty("haveFeedback", true);
                return review;
            }
            case "chat": {
                JsonObject client = client(request);
                if (!client.has("chat")) client.add("chat", new JsonArray());
                String text = string(request, "text");
                if (text != null) client.getAsJsonArray("chat").add(message(text, "CLIENT"));
                return client.get("chat");
            }
            case "notifications": {
                JsonElement notifications = client(request).get("notifications");
                return notifications == null ? new JsonArray() : notifications;
            }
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

    /** The shop answers the chat of the client with this session: the answer is kept, and a chat push tells the app. */
    public synchronized Thread answerChat(String session, String text) {
        JsonObject request = new JsonObject();
        request.addProperty("session_id", session);
        ((JsonArray) answer("chat", request)).add(message(text, "OPERATOR"));
        return PushMessaging.INSTANCE.deliver(Map.of("type", "CHAT", "message", text));
    }

    /** An order its client may still review, by the app's rule: taken, not canceled, not waiting for payment, not reviewed. */
    private static boolean reviewable(JsonObject order) {
        String status = order.get("status").getAsString();
        JsonObject payment = order.getAsJsonObject("payment");
        return !order.get("haveFeedback").getAsBoolean() && !status.equals("not_processed") && !status.equals("canceled")
                && (payment == null || !"WAITING_FOR_PAYMENT".equals(string(payment, "status")));
    }

    private static JsonObject message(String text, String from) {
        JsonObject message = new JsonObject();
        message.addProperty("text", text);
        message.addProperty("from", from);
        message.addProperty("date", now());
        return message;
    }

    private static String now() {
        return java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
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
