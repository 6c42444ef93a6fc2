/* Stand-in for the app's backend ("haulerhub"), which can't be had: a small HTTP/1.1 server that keeps
 * users, sessions, spots, reviews, deliveries and sent mails in memory, seeded from seed.json beside
 * it, and answers every request JsonClient makes by doing the work (look-ups, filters, sorting,
 * averages, counts, session checks). In seed.json a number given for a date (plannedDate, sysCreated,
 * signedIn, signedOut, acceptedByDriverDate) means hours from the server's start. Seeded accounts:
 * driver@haulerhub.example / driver123 (confirmed driver with deliveries), rita@haulerhub.example /
 * rita123, pending@haulerhub.example / pending123 (unconfirmed). Plain ServerSocket, because
 * com.sun.net.httpserver rewrites the `set-cookie` header name that JsonClient looks for.
 * Run: java -cp <classes>:<gson.jar> com.haulerhub.HaulerHub PORT */
package com.haulerhub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HaulerHub {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter EXPIRES =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private static final List<String> DATE_KEYS =
            List.of("plannedDate", "sysCreated", "signedIn", "signedOut", "acceptedByDriverDate");

    private final ServerSocket server;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final long started = System.currentTimeMillis();
    private final JsonArray states;
    private final JsonArray zips;
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> spots = new ArrayList<>();
    private final List<JsonObject> reviews = new ArrayList<>();
    private final List<JsonObject> deliveries = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<JsonObject> mails = new CopyOnWriteArrayList<>();
    private int nextId = 1000;

    private HaulerHub(int port) throws IOException {
        JsonObject seed;
        try (InputStream in = HaulerHub.class.getResourceAsStream("seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        datesFromHours(seed);
        states = seed.getAsJsonArray("states");
        zips = seed.getAsJsonArray("zips");
        addAll(users, seed.getAsJsonArray("users"));
        addAll(spots, seed.getAsJsonArray("spots"));
        addAll(reviews, seed.getAsJsonArray("reviews"));
        addAll(deliveries, seed.getAsJsonArray("deliveries"));
        server = new ServerSocket(port);
        Thread acceptor = new Thread(this::acceptLoop, "haulerhub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static HaulerHub start(int port) throws IOException {
        return new HaulerHub(port);
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        workers.shutdownNow();
    }

    /** The mails the server was asked to send (sendmail) or sent itself (confirmation, password reset). */
    public List<JsonObject> mails() {
        return Collections.unmodifiableList(mails);
    }

    public static void main(String[] args) throws Exception {
        HaulerHub hub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("haulerhub listening on http://localhost:" + hub.port());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                workers.execute(() -> serve(socket));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] request = line.split(" ");
            Map<String, String> headers = new HashMap<>();
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Res res;
            try {
                res = handle(request[0], request[1], headers, text(body));
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = error(500, e.toString());
            }
            byte[] bytes = res.body.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + res.status + " " + reason(res.status) + "\r\n")
                    .append("Content-Type: ").append(res.type).append("; charset=utf-8\r\n")
                    .append("Content-Length: ").append(bytes.length).append("\r\n")
                    .append("Connection: close\r\n");
            if (res.cookie != null) {
                head.append("set-cookie: ").append(res.cookie).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            System.out.println("[haulerhub] " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    /** UTF-8 when the bytes are valid UTF-8, else ISO-8859-1 (HttpClient's StringEntity default). */
    private static String text(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /** Decodes a query or form; the escapes may be UTF-8 (curl) or ISO-8859-1 (UrlEncodedFormEntity). */
    private static Map<String, String> params(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String escaped) {
        return text(URLDecoder.decode(escaped, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            default: return "Internal Server Error";
        }
    }

    private static class Res {
        final int status;
        final String body;
        final String type;
        String cookie;

        Res(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static Res json(JsonElement body) {
        return new Res(200, GSON.toJson(body), "application/json");
    }

    private static Res plain(String body) {
        return new Res(200, body, "text/plain");
    }

    private static Res error(int status, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", e);
        return new Res(status, GSON.toJson(body), "application/json");
    }

    // ---- routes ----

    private synchronized Res handle(String method, String target, Map<String, String> headers, String body) {
        int question = target.indexOf('?');
        String path = question < 0 ? target : target.substring(0, question);
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Map<String, String> query = params(question < 0 ? null : target.substring(question + 1));
        String type = headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
        Map<String, String> form = new HashMap<>();
        JsonObject json = null;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form = params(body);
        } else if (body.trim().startsWith("{")) {
            json = JsonParser.parseString(body).getAsJsonObject();
        }
        String token = sessionToken(headers.get("cookie"));
        JsonObject me = token == null ? null : byId(users, sessions.get(token));
        if (headers.containsKey("cookie") && me == null && !path.equals("/api/logout")) {
            return error(401, "Session expired, please log in again");
        }
        String route = method + " " + path;

        if (route.equals("POST /api/login")) {
            JsonObject user = userByEmail(form.get("email"));
            if (user == null) {
                return error(401, "Unknown user");
            }
            if (!user.get("password").getAsString().equals(form.get("password"))) {
                return error(401, "Invalid password");
            }
            return signedIn(user);
        }
        if (route.equals("POST /api/signup")) {
            String email = form.getOrDefault("email", "").trim();
            if (email.isEmpty() || form.getOrDefault("password", "").isEmpty()) {
                return error(400, "Email and password are required");
            }
            if (userByEmail(email) != null) {
                return error(409, "This email is already registered");
            }
            JsonObject user = new JsonObject();
            user.addProperty("_id", newId("usr"));
            user.addProperty("fName", form.getOrDefault("fName", ""));
            user.addProperty("lName", form.getOrDefault("lName", ""));
            user.addProperty("active", 0);
            user.addProperty("assetId", "");
            JsonObject local = new JsonObject();
            local.addProperty("email", email);
            user.add("local", local);
            user.addProperty("password", form.get("password"));
            String confirm = UUID.randomUUID().toString().replace("-", "");
            user.addProperty("confirmToken", confirm);
            users.add(user);
            String link = "http://localhost:" + port() + "/api/confirm/" + confirm;
            System.out.println("[haulerhub] confirmation link for " + email + ": " + link);
            sent("Confirm Email", email, "link", link);
            return signedIn(user);
        }
        if (route.equals("GET /api/logout")) {
            if (token != null) {
                sessions.remove(token);
            }
            return plain("OK");
        }
        if (route.startsWith("GET /api/confirm/")) {
            for (JsonObject user : users) {
                if (user.has("confirmToken") && user.get("confirmToken").getAsString().equals(last(path))) {
                    user.remove("confirmToken");
                    user.addProperty("active", 1);
                    return plain("Your email " + email(user) + " is confirmed.");
                }
            }
            return error(404, "Unknown or used confirmation link");
        }
        if (route.startsWith("POST /api/user/resetpassword/")) {
            JsonObject user = userByEmail(last(path));
            if (user == null) {
                return error(404, "No account with this email");
            }
            sent("Reset Password", email(user), "name", user.get("fName").getAsString());
            return plain("OK");
        }
        if (route.startsWith("POST /api/user/update/")) {
            if (me == null || !id(me).equals(last(path))) {
                return error(me == null ? 401 : 403, "Not allowed");
            }
            if (json != null && json.has("local")) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("local").entrySet()) {
                    me.getAsJsonObject("local").add(e.getKey(), e.getValue());
                }
            } else {
                if (form.getOrDefault("fName", "").trim().isEmpty() || form.getOrDefault("lName", "").trim().isEmpty()) {
                    return error(400, "First and last name are required");
                }
                me.addProperty("fName", form.get("fName").trim());
                me.addProperty("lName", form.get("lName").trim());
            }
            return json(userOut(me));
        }
        if (route.startsWith("GET /api/user/")) {
            JsonObject user = byId(users, last(path));
            return user == null ? error(404, "No such user") : json(pick(user, "_id", "fName", "lName"));
        }
        if (route.equals("GET /api/spot/random")) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject spot : spots) {
                if (!query.containsKey("active") || str(spot, "active").equals(query.get("active"))) {
                    found.add(spot);
                }
            }
            return json(spotsOut(sortLimit(found, query.get("sort"), query.get("limit"))));
        }
        if (route.equals("GET /api/v2/spot")) {
            String name = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            String near = query.getOrDefault("near", "").trim();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject spot : spots) {
                if (str(spot, "name").toLowerCase(Locale.ROOT).contains(name)
                        && (near.isEmpty() || near.equalsIgnoreCase(str(spot.getAsJsonObject("address"), "city")))) {
                    found.add(spot);
                }
            }
            return json(spotsOut(sortLimit(found, query.getOrDefault("sort", "name"), query.get("limit"))));
        }
        if (route.equals("GET /api/spot")) {
            JsonObject q = JsonParser.parseString(query.getOrDefault("q", "{}")).getAsJsonObject();
            List<JsonObject> found = find(spots, q);
            if (q.has("locationGeo")) {
                JsonArray at = q.getAsJsonArray("locationGeo");
                double lng = at.get(0).getAsDouble();
                double lat = at.get(1).getAsDouble();
                found.removeIf(spot -> !spot.has("locationGeo"));
                found.sort(Comparator.comparingDouble(spot -> distanceKm(spot.getAsJsonArray("locationGeo"), lng, lat)));
            }
            return json(spotsOut(sortLimit(found, query.get("sort"), query.get("limit"))));
        }
        if (route.equals("POST /api/spot/create")) {
            if (me == null) {
                return error(401, "Not signed in");
            }
            if (json == null || str(json, "name").trim().isEmpty() || !json.has("address")) {
                return error(400, "Name and address are required");
            }
            JsonObject spot = new JsonObject();
            spot.addProperty("_id", newId("spt"));
            spot.addProperty("name", str(json, "name").trim());
            spot.addProperty("web", "");
            spot.addProperty("phone", "");
            spot.add("address", json.getAsJsonObject("address"));
            // The app sends no country; a spot carries the country of its state, as the state list has it.
            for (JsonObject state : asList(states)) {
                if (!json.getAsJsonObject("address").has("country")
                        && str(state.getAsJsonObject("name"), "short").equals(str(json.getAsJsonObject("address"), "state"))) {
                    json.getAsJsonObject("address").addProperty("country", str(state, "country"));
                }
            }
            JsonObject zip = byKey(zips, "zip", str(json.getAsJsonObject("address"), "zip"));
            if (zip != null) {
                spot.add("locationGeo", zip.get("locationGeo"));
            }
            spot.addProperty("active", 1);
            spot.addProperty("sysCreated", DATE.format(Instant.now()));
            spot.addProperty("_createdBy", id(me));
            spots.add(spot);
            return json(spotOut(spot));
        }
        if (route.equals("POST /api/spot/checkDuplicate")) {
            if (me == null) {
                return error(401, "Not signed in");
            }
            String name = str(json, "name").trim();
            String zip = str(json.getAsJsonObject("address"), "zip");
            for (JsonObject spot : spots) {
                if (str(spot, "name").trim().equalsIgnoreCase(name) && str(spot.getAsJsonObject("address"), "zip").equals(zip)) {
                    return json(pick(spot, "_id", "name"));
                }
            }
            return error(404, "No duplicate");
        }
        if (route.startsWith("GET /api/spot/")) {
            JsonObject spot = byId(spots, last(path));
            return spot == null ? error(404, "No such spot") : json(spotOut(spot));
        }
        if (route.equals("GET /api/items/zip")) {
            JsonArray out = new JsonArray();
            for (JsonObject zip : find(asList(zips), JsonParser.parseString(query.getOrDefault("q", "{}")).getAsJsonObject())) {
                out.add(pick(zip, "zip", "city", "state"));
            }
            return json(out);
        }
        if (route.equals("GET /api/items/state")) {
            JsonArray out = new JsonArray();
            sortLimit(asList(states), query.get("sort"), null).forEach(out::add);
            return json(out);
        }
        if (route.equals("GET /api/review")) {
            List<JsonObject> found = find(reviews, JsonParser.parseString(query.getOrDefault("q", "{}")).getAsJsonObject());
            if ("count".equals(query.get("mode"))) {
                return plain(String.valueOf(found.size()));
            }
            JsonArray out = new JsonArray();
            sortLimit(found, query.getOrDefault("sort", "-sysCreated"), query.get("limit")).forEach(r -> out.add(reviewOut(r)));
            return json(out);
        }
        if (route.equals("POST /api/review/create")) {
            if (me == null) {
                return error(401, "Not signed in");
            }
            if (me.get("active").getAsInt() != 1) {
                return error(403, "Please confirm your email first");
            }
            JsonObject spot = byId(spots, form.get("_spot"));
            if (spot == null) {
                return error(404, "No such spot");
            }
            if (!form.containsKey("rateRecommend") || !form.containsKey("rateStaff") || !form.containsKey("rateDelay")) {
                return error(400, "All three ratings are required");
            }
            JsonObject review = new JsonObject();
            review.addProperty("_id", newId("rev"));
            readReview(review, form);
            review.addProperty("_user", id(me));
            review.addProperty("sysCreated", DATE.format(Instant.now()));
            reviews.add(review);
            JsonObject delivery = byId(deliveries, form.get("_delivery"));
            if (delivery != null) {
                for (JsonObject stop : stops(delivery)) {
                    if (str(stop, "id").equals(id(spot))) {
                        stop.addProperty("review", id(review));
                    }
                }
            }
            return json(reviewOut(review));
        }
        if (route.startsWith("POST /api/review/update/")) {
            JsonObject review = byId(reviews, last(path));
            if (review == null) {
                return error(404, "No such review");
            }
            if (me == null || !str(review, "_user").equals(id(me))) {
                return error(me == null ? 401 : 403, "Not your review");
            }
            readReview(review, form);
            review.addProperty("_user", id(me));
            return json(reviewOut(review));
        }
        if (route.startsWith("GET /api/review/")) {
            JsonObject review = byId(reviews, last(path));
            return review == null ? error(404, "No such review") : json(reviewOut(review));
        }
        if (route.equals("GET /api/delivery")) {
            JsonObject q = JsonParser.parseString(query.getOrDefault("q", "{}")).getAsJsonObject();
            if (me == null || !str(q, "driver").equals(id(me))) {
                return error(me == null ? 401 : 403, "Only the driver can list these deliveries");
            }
            JsonArray out = new JsonArray();
            sortLimit(find(deliveries, q), query.get("sort"), query.get("limit")).forEach(d -> out.add(deliveryOut(d)));
            return json(out);
        }
        if (route.startsWith("POST /api/delivery/update/")) {
            JsonObject delivery = byId(deliveries, last(path));
            if (delivery == null) {
                return error(404, "No such delivery");
            }
            if (me == null || !str(delivery, "driver").equals(id(me))) {
                return error(me == null ? 401 : 403, "Not your delivery");
            }
            delivery.addProperty("acceptedByDriverDate", str(json, "acceptedByDriverDate"));
            return json(deliveryOut(delivery));
        }
        if (route.equals("POST /api/sendmail")) {
            if (me == null) {
                return error(401, "Not signed in");
            }
            if (json == null || !json.has("template")) {
                return error(400, "A template is required");
            }
            mails.add(json);
            System.out.println("[haulerhub] mail received: " + GSON.toJson(json));
            JsonObject ok = new JsonObject();
            ok.addProperty("status", "sent");
            return json(ok);
        }
        return error(404, "No route for " + route);
    }

    // ---- data ----

    private Res signedIn(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, id(user));
        Res res = json(userOut(user));
        res.cookie = "connect.sid=" + token + "; Path=/; Expires="
                + EXPIRES.format(Instant.now().plusSeconds(14 * 24 * 3600)) + "; HttpOnly";
        return res;
    }

    private void sent(String template, String email, String name, String content) {
        JsonObject variable = new JsonObject();
        variable.addProperty("name", name);
        variable.addProperty("content", content);
        JsonArray variables = new JsonArray();
        variables.add(variable);
        JsonObject mail = new JsonObject();
        mail.addProperty("template", template);
        mail.addProperty("email", email);
        mail.add("variables", variables);
        mails.add(mail);
        System.out.println("[haulerhub] mail sent: " + GSON.toJson(mail));
    }

    private static String sessionToken(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("connect.sid=")) {
                    return part.trim().substring("connect.sid=".length());
                }
            }
        }
        return null;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : users) {
            if (email(user).equalsIgnoreCase(email == null ? "" : email.trim())) {
                return user;
            }
        }
        return null;
    }

    private static String email(JsonObject user) {
        return user.getAsJsonObject("local").get("email").getAsString();
    }

    private JsonObject userOut(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.remove("password");
        out.remove("confirmToken");
        return out;
    }

    private JsonArray spotsOut(List<JsonObject> list) {
        JsonArray out = new JsonArray();
        list.forEach(spot -> out.add(spotOut(spot)));
        return out;
    }

    /** The spot with its rating averages and review count computed from its reviews. */
    private JsonObject spotOut(JsonObject spot) {
        JsonObject out = spot.deepCopy();
        out.remove("_createdBy");
        double recommend = 0;
        double staff = 0;
        double delay = 0;
        int count = 0;
        for (JsonObject review : reviews) {
            if (str(review, "_spot").equals(id(spot))) {
                recommend += review.get("rateRecommend").getAsDouble();
                staff += review.get("rateStaff").getAsDouble();
                delay += review.get("rateDelay").getAsDouble();
                count++;
            }
        }
        out.add("_avRateRecommend", num(count == 0 ? 0 : recommend / count));
        out.add("_avRateStaff", num(count == 0 ? 0 : staff / count));
        out.add("_avRateDelay", num(count == 0 ? 0 : delay / count));
        out.addProperty("_reviews", count);
        return out;
    }

    private JsonObject reviewOut(JsonObject review) {
        JsonObject out = review.deepCopy();
        JsonObject user = byId(users, str(review, "_user"));
        if (user != null) {
            out.add("_user", pick(user, "_id", "fName", "lName"));
        }
        JsonObject spot = byId(spots, str(review, "_spot"));
        if (spot != null) {
            JsonObject s = pick(spot, "_id", "name");
            s.add("address", pick(spot.getAsJsonObject("address"), "street", "city", "state", "zip"));
            out.add("_spot", s);
        }
        return out;
    }

    private JsonObject deliveryOut(JsonObject delivery) {
        JsonObject out = delivery.deepCopy();
        for (JsonObject stop : stops(out)) {
            JsonObject spot = byId(spots, str(stop, "id"));
            if (spot != null) {
                JsonObject s = pick(spot, "_id", "name", "locationGeo");
                s.add("address", pick(spot.getAsJsonObject("address"), "street", "city", "state", "zip", "country"));
                stop.add("id", s);
            }
        }
        return out;
    }

    private static List<JsonObject> stops(JsonObject delivery) {
        List<JsonObject> stops = new ArrayList<>();
        stops.add(delivery.getAsJsonObject("shipper"));
        stops.addAll(asList(delivery.getAsJsonArray("receiver")));
        return stops;
    }

    /** Copies the review form into the review: ratings as numbers, switches as booleans. */
    private static void readReview(JsonObject review, Map<String, String> form) {
        for (Map.Entry<String, String> field : form.entrySet()) {
            String name = field.getKey();
            String value = field.getValue();
            if (name.equals("_user") || value.equals("null") || (name.equals("_delivery") && value.isEmpty())) {
                continue;
            }
            if (name.startsWith("rate")) {
                review.add(name, num(Double.parseDouble(value)));
            } else if (name.equals("waitingTime")) {
                review.addProperty(name, Integer.parseInt(value));
            } else if (name.endsWith("Available")) {
                review.addProperty(name, Boolean.parseBoolean(value));
            } else {
                review.addProperty(name, value);
            }
        }
    }

    /** Keeps the entries whose fields equal every field of q (locationGeo is a place, not a filter). */
    private static List<JsonObject> find(List<JsonObject> list, JsonObject q) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject doc : list) {
            boolean match = true;
            for (Map.Entry<String, JsonElement> e : q.entrySet()) {
                if (!e.getKey().equals("locationGeo") && !str(doc, e.getKey()).equals(e.getValue().getAsString())) {
                    match = false;
                }
            }
            if (match) {
                found.add(doc);
            }
        }
        return found;
    }

    /** sort is a field path such as "name.long", "-" first for descending; limit caps the count. */
    private static List<JsonObject> sortLimit(List<JsonObject> list, String sort, String limit) {
        List<JsonObject> out = new ArrayList<>(list);
        if (sort != null && !sort.isEmpty()) {
            String field = sort.startsWith("-") ? sort.substring(1) : sort;
            Comparator<JsonObject> order = Comparator.comparing(doc -> {
                JsonElement value = doc;
                for (String key : field.split("\\.")) {
                    value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(key) : null;
                }
                return value == null ? "" : value.getAsString().toLowerCase(Locale.ROOT);
            });
            out.sort(sort.startsWith("-") ? order.reversed() : order);
        }
        if (limit != null && Integer.parseInt(limit) < out.size()) {
            return out.subList(0, Integer.parseInt(limit));
        }
        return out;
    }

    private static double distanceKm(JsonArray geo, double lng, double lat) {
        double dLat = Math.toRadians(geo.get(1).getAsDouble() - lat);
        double dLng = Math.toRadians(geo.get(0).getAsDouble() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(geo.get(1).getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** A whole number is written without ".0" (ReviewActivity parses ratings with Integer.parseInt). */
    private static JsonPrimitive num(double value) {
        return value == Math.rint(value) ? new JsonPrimitive((long) value) : new JsonPrimitive(value);
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) {
                out.add(key, from.get(key).deepCopy());
            }
        }
        return out;
    }

    private static String str(JsonObject doc, String key) {
        JsonElement value = doc == null ? null : doc.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static String id(JsonObject doc) {
        return str(doc, "_id");
    }

    private static JsonObject byId(List<JsonObject> list, String id) {
        for (JsonObject doc : list) {
            if (id(doc).equals(id)) {
                return doc;
            }
        }
        return null;
    }

    private static JsonObject byKey(JsonArray array, String key, String value) {
        for (JsonObject doc : asList(array)) {
            if (str(doc, key).equals(value)) {
                return doc;
            }
        }
        return null;
    }

    private static List<JsonObject> asList(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        array.forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    private static void addAll(List<JsonObject> list, JsonArray array) {
        list.addAll(asList(array));
    }

    private static String last(String path) {
        return decode(path.substring(path.lastIndexOf('/') + 1).replace("+", "%2B"));
    }

    private String newId(String prefix) {
        return prefix + (nextId++);
    }

    /** Turns the seed's hour offsets (see DATE_KEYS) into dates. */
    private void datesFromHours(JsonElement element) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(this::datesFromHours);
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                String key = e.getKey();
                if (DATE_KEYS.contains(key) && e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber()) {
                    e.setValue(new JsonPrimitive(DATE.format(Instant.ofEpochMilli(
                            started + (long) (e.getValue().getAsDouble() * 3600 * 1000)))));
                } else {
                    datesFromHours(e.getValue());
                }
            }
        }
    }
}
