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
            case "captcha": {
                String text = random(5, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
                captchas.put(String.valueOf(uuid), text);
                return new com.google.gson.JsonPrimitive(captcha(text));
            }
            case "auth/code":
                return sendCode(request, String.valueOf(uuid));
            case "auth/sign_in":
                return signIn(request);
            case "client/update": {
                JsonObject client = client(request).getAsJsonObject("client");
                String birthday = string(request, "birthday"), old = string(client, "dateOfBirth");
                if (old != null && birthday != null && !old.equals(birthday)) throw new ApiError(138, "The birthday is set once");
                client.addProperty("dateOfBirth", birthday);
                client.add("name", request.get("name"));
                client.add("gender", request.get("gender"));
                return client;
            }
            case "client/data/send":
            case "client/data/delete": {
                JsonObject record = new JsonObject();
                record.addProperty("method", method);
                record.add("userId", client(request).getAsJsonObject("client").get("userId"));
                record.add("email", request.get("email"));
                dataRequests.add(record);
                return JsonNull.INSTANCE;
            }
            case "client/addresses":
                return list(client(request), "addresses");
            case "client/address": {
                JsonArray addresses = list(client(request), "addresses");
                JsonObject address = request.getAsJsonObject("address"), saved;
                if ("update".equals(string(address, "actionType"))) {
                    saved = find(addresses, number(address, "addressId"));
                    if (saved == null) throw new ApiError(1, "No such address");
                } else {
                    saved = new JsonObject();
                    saved.addProperty("id", addresses.size() + 1);
                    saved.add("cityId", address.get("cityId"));
                    addresses.add(saved);
                }
                saved.add("data", address.get("data"));
                return saved;
            }
            case "client/bonuses":
                return page(list(client(request), "bonuses"), string(request, "last_id"), number(request, "count"));
            case "about": {
                JsonObject about = branch(request).getAsJsonObject("about").deepCopy();
                about.add("pickupAddresses", city(request).get("pickupAddresses"));
                return about;
            }
            case "documents":
                return branch(request).get("documents");
            case "vacancies":
                return branch(request).get("vacancies");
            case "promo/check":
                return promo(branch(request), string(request, "promo_code"));
            case "orders/create":
                return placeOrder(branch(request), request);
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

    // The sign-in (codes it logs as an SMS or a call would bring them, captchas), the clients it
    // registers and their profile, addresses and bonus history.

    /** The number a client calls to sign in (CALL_TO_NUMBER). */
    private static final String CALL_NUMBER = "+70000000000";
    private static final java.util.Random RANDOM = new java.util.Random();
    /** Device -> the text of its captcha picture. */
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    /** Device -> how many sign-in codes it asked for. */
    private final Map<String, Integer> codeRequests = new ConcurrentHashMap<>();
    /** Phone (digits) -> the code sent: the request, "code", "method" and "sent" (ms). */
    private final Map<String, JsonObject> codes = new ConcurrentHashMap<>();
    /** The clients' data requests (sent to an e-mail, deleted), in order. */
    public final List<JsonObject> dataRequests = new CopyOnWriteArrayList<>();

    /**
     * Sends a sign-in code to the phone, by SMS (Telegram when asked) or, when sent again, by the
     * method the previous answer named as next, and logs it: the log is the SMS. A phone it doesn't
     * know needs the new client's fields first (7); a captcha after three requests from a device or
     * when the chain asks (8, 9).
     */
    private JsonObject sendCode(JsonObject request, String uuid) {
        String phone = phone(request);
        boolean captchaEnabled = chain(request).getAsJsonObject("settings").getAsJsonObject("optionsSettings").get("captchaEnabled").getAsBoolean();
        if (codeRequests.merge(uuid, 1, Integer::sum) > 3 || captchaEnabled) {
            String captcha = string(request, "captcha"), expected = captchas.remove(uuid);
            if (captcha == null) throw new ApiError(8, "Captcha needed");
            if (!captcha.equalsIgnoreCase(expected)) throw new ApiError(9, "Wrong captcha");
        }
        JsonObject entry = clientByPhone(phone);
        String referral = string(request, "referral_code");
        if (referral != null && entry != null) {
            throw entry.getAsJsonArray("orders").size() > 0 ? new ApiError(135, "The client has orders") : new ApiError(140, "Referral codes are for new clients");
        }
        if (referral != null && clients().stream().noneMatch(c -> referral.equalsIgnoreCase(string(c.getAsJsonObject("client"), "promoCode")))) {
            throw new ApiError(139, "No such referral code");
        }
        if (entry == null && string(request, "name") == null) {
            ApiError fields = new ApiError(7, "The new client's fields are needed");
            fields.fieldError = new JsonObject();
            throw fields;
        }
        JsonObject last = codes.get(phone);
        long wait = last == null ? 0 : last.get("sent").getAsLong() + 60_000 - System.currentTimeMillis();
        if (wait > 0) throw new ApiError(18, "Too early for another code", "seconds", String.valueOf((wait + 999) / 1000));
        // a resend goes by the method that the previous answer named as next
        List<String> order = java.util.Arrays.asList("TELEGRAM", "SMS_CODE", "CALL_CODE", "CALL_TO_NUMBER", null);
        String current = last != null && string(last, "next") != null ? string(last, "next")
                : Boolean.parseBoolean(string(request, "telegram")) ? "TELEGRAM" : "SMS_CODE";
        String[] methods = {current, order.get(order.indexOf(current) + 1)};
        JsonObject sent = request.deepCopy();
        sent.addProperty("code", random(6, "0123456789"));
        sent.addProperty("method", methods[0]);
        sent.addProperty("next", methods[1]);
        sent.addProperty("sent", System.currentTimeMillis());
        codes.put(phone, sent);
        LOG.info(methods[0] + " to " + phone + ": sign-in code " + sent.get("code").getAsString());
        JsonObject reply = new JsonObject(), ways = new JsonObject();
        ways.addProperty("current", methods[0]);
        ways.addProperty("next", methods[1]);
        reply.add("methods", ways);
        if (methods[0].equals("CALL_TO_NUMBER")) reply.addProperty("callPhone", CALL_NUMBER);
        return reply;
    }

    /**
     * The session of the phone's client, registered now if new, for the code sent to it; without a
     * code, the Telegram bot or the phone line confirms (a stand-in of those sign-in services).
     */
    private JsonElement signIn(JsonObject request) {
        String phone = phone(request), code = string(request, "code");
        JsonObject sent = codes.get(phone);
        String method = sent == null ? "" : sent.get("method").getAsString();
        boolean confirmed = code == null ? method.equals("TELEGRAM") || method.equals("CALL_TO_NUMBER")
                : sent != null && code.equals(sent.get("code").getAsString());
        if (!confirmed) throw new ApiError(105, "Wrong code");
        if (code == null) LOG.info(method + " confirms " + phone + " (stand-in of that sign-in service)");
        codes.remove(phone);
        JsonObject entry = clientByPhone(phone);
        return (entry == null ? register(sent, phone) : entry).get("session");
    }

    /**
     * A new client with the fields asked for (the phone as the seeded ones have it, without the country code
     * of its format), the chain's registration bonuses and a bar code card.
     */
    private JsonObject register(JsonObject asked, String phone) {
        JsonObject entry = new JsonObject(), client = new JsonObject(), number = new JsonObject(), bonus = new JsonObject();
        String id = String.valueOf(100 + clients().size());
        client.addProperty("userId", id);
        client.add("name", asked.get("name"));
        client.add("dateOfBirth", asked.get("birthday"));
        client.add("gender", asked.get("gender"));
        JsonObject format = find(chain(asked).getAsJsonObject("locations").getAsJsonArray("phoneFormats"), number(asked, "phone_format_id"));
        String country = format == null ? "" : string(format, "mask").split("#")[0].replaceAll("\\D", "");
        number.addProperty("number", phone.startsWith(country) ? phone.substring(country.length()) : phone);
        number.add("formatId", asked.get("phone_format_id"));
        client.add("phone", number);
        JsonElement balance = chain(asked).getAsJsonObject("settings").getAsJsonObject("regionalSettings").getAsJsonObject("bonusesSettings")
                .getAsJsonObject("ruleSettings").getAsJsonObject("accrual").get("registrationBalance");
        client.add("balance", balance);
        client.addProperty("promoCode", random(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"));
        client.addProperty("barCode", "20000" + id);
        bonus.addProperty("id", "r" + id);
        bonus.addProperty("type", "registration");
        bonus.addProperty("description", "Registration");
        bonus.add("sum", balance);
        bonus.addProperty("date", java.time.Instant.now().toString());
        entry.addProperty("session", "session-" + java.util.UUID.randomUUID());
        entry.add("client", client);
        entry.add("orders", new JsonArray());
        list(entry, "bonuses").add(bonus);
        data.getAsJsonArray("clients").add(entry);
        return entry;
    }

    private List<JsonObject> clients() {
        List<JsonObject> clients = new ArrayList<>();
        data.getAsJsonArray("clients").forEach(client -> clients.add(client.getAsJsonObject()));
        return clients;
    }

    /** The client whose number the phone ends with (the phone may carry the country's code). */
    private JsonObject clientByPhone(String phone) {
        return clients().stream().filter(c -> {
            String number = c.getAsJsonObject("client").has("phone") ? string(c.getAsJsonObject("client").getAsJsonObject("phone"), "number") : null;
            return number != null && phone.endsWith(number);
        }).findFirst().orElse(null);
    }

    /** The request's phone, its digits; 132 when too short to be one. */
    private static String phone(JsonObject request) {
        String phone = String.valueOf(string(request, "phone")).replaceAll("\\D", "");
        if (phone.length() < 10) throw new ApiError(132, "Incorrect phone");
        return phone;
    }

    private static JsonArray list(JsonObject entry, String key) {
        if (!entry.has(key)) entry.add(key, new JsonArray());
        return entry.getAsJsonArray(key);
    }

    /** Up to count items after the one with the id lastId (from the first when null). */
    private static JsonArray page(JsonArray items, String lastId, long count) {
        JsonArray page = new JsonArray();
        boolean after = lastId == null;
        for (JsonElement item : items) {
            if (after && page.size() < count) page.add(item);
            after |= item.getAsJsonObject().get("id").getAsString().equals(lastId);
        }
        return page;
    }

    private static String random(int length, String alphabet) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return text.toString();
    }

    /** The captcha picture of the text, letters askew in dark colours over lines: a PNG, in Base64. */
    private static String captcha(String text) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(160, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 160, 60);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 32));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new java.awt.Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
            g.drawString(text.substring(i, i + 1), 10 + i * 29, 36 + RANDOM.nextInt(14));
            g.drawLine(RANDOM.nextInt(160), RANDOM.nextInt(60), RANDOM.nextInt(160), RANDOM.nextInt(60));
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** The chain's city of the request's city_id, with its districts and pickup points; error 14 when there is none. */
    private JsonObject city(JsonObject request) {
        for (JsonElement country : chain(request).getAsJsonObject("locations").getAsJsonArray("countries")) {
            for (JsonElement city : country.getAsJsonObject().getAsJsonArray("cityList")) {
                if (city.getAsJsonObject().get("id").getAsLong() == number(request, "city_id")) return city.getAsJsonObject();
            }
        }
        throw new ApiError(14, "No such city");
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
     * fields, the payment type, the promo codes, the bonuses paid, the stock), then keeps it: the stock and the
     * client's bonuses go down, the order goes first in the session's client's orders (a guest's only into
     * {@link #placed}).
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
            // by the minute, as the app offers times, with a minute's grace for sending the form
            if (at.isBefore(now.truncatedTo(ChronoUnit.MINUTES).plus(least - 1, ChronoUnit.MINUTES))) throw new ApiError(104, "Too soon for a pre-order");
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
        JsonObject account = client == null ? null : client.getAsJsonObject("client");
        JsonElement paid = request.get("bonuses"), had = account == null ? null : account.get("balance");
        double bonuses = paid == null || paid.isJsonNull() ? 0 : paid.getAsDouble(), balance = had == null || had.isJsonNull() ? 0 : had.getAsDouble();
        if (bonuses > balance) throw new ApiError(42, "Not enough bonuses");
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
        if (bonuses > 0) account.addProperty("balance", balance - bonuses);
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
        /** For a refused form (7): the fields, with the values the server knows. */
        JsonObject fieldError;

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
            reply.add("fieldError", fieldError);
            return reply;
        }
    }
}
