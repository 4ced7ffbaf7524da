/*
 * Stub server (stubs/, not the real trading-ideas server, which can't be had here): a small
 * working replacement built on the JDK's com.sun.net.httpserver, bound to 127.0.0.1. It holds the
 * seed data of stubs/server/seed.txt in memory, answers every path that the app calls in the shape
 * that the app reads, keeps what the app changes (ideas, images, notification switches, devices)
 * and checks the token of every call but the two logins.
 *
 * Run on its own: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=stubserver.StubServer -Dexec.args="8080 [token lifetime in seconds]"
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubServer {
    static final int PAGE_SIZE = 20;

    /** How long a token lives before calls with it are answered "Update Token". */
    public volatile long tokenLifetimeMillis = 30L * 24 * 3600 * 1000;
    /** Ideas by id. */
    public final Map<String, Map<String, String>> ideas = new ConcurrentHashMap<>();
    /** Device tokens registered for notifications, each with its user's login. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Every call so far: its parameters, and "call" with its method and path. */
    public final List<Map<String, String>> calls = new CopyOnWriteArrayList<>();
    /** Notification switches: "login|mails|master" or "login|notifications|master" to "true"/"false". */
    public final Map<String, String> switches = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final File dir;
    private final List<String[]> seed = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    private static class Session {
        String login, deviceToken, token;
        long issued;
    }

    public StubServer(int port) throws IOException {
        dir = new File("stubs/server");
        for (String line : Files.readAllLines(new File(dir, "seed.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                seed.add(line.split("\\|", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        long now = System.currentTimeMillis() / 1000;
        for (String[] r : rows("idea")) {
            Map<String, String> idea = new LinkedHashMap<>();
            String[] keys = {"id", "page", "master_name", "pair", "timeframe", "trade_type", "entry", "stoploss",
                    "takeprofit", "takeprofit2", "takeprofit3", "status", "comment"};
            for (int i = 0; i < keys.length; i++) {
                idea.put(keys[i], r[i + 1]);
            }
            String image = r.length > 15 ? r[15] : "";
            if (!image.isEmpty()) {
                uploads.put(image, Files.readAllBytes(new File(dir, "uploads/" + image).toPath()));
                image = url() + "/img/uploads/" + image;
            }
            idea.put("image", image);
            idea.put("timestamp", Long.toString(now - Long.parseLong(r[14]) * 3600));
            ideas.put(idea.get("id"), idea);
        }
        for (String[] master : rows("master")) {
            for (String[] user : rows("user")) {
                switches.put(user[1] + "|mails|" + master[1], master[2]);
                switches.put(user[1] + "|notifications|" + master[1], master[3]);
            }
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]));
        if (args.length > 1) {
            stub.tokenLifetimeMillis = Long.parseLong(args[1]) * 1000;
        }
        System.out.println("stub server at " + stub.url());
    }

    private List<String[]> rows(String kind) {
        List<String[]> found = new ArrayList<>();
        for (String[] r : seed) {
            if (r[0].equals(kind)) {
                found.add(r);
            }
        }
        return found;
    }

    private String[] row(String kind, int field, String value) {
        for (String[] r : rows(kind)) {
            if (r[field].equalsIgnoreCase(value)) {
                return r;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String call = ex.getRequestMethod() + " " + path;
            Map<String, String> record = new HashMap<>(p);
            record.put("call", call);
            calls.add(record);
            if (path.startsWith("/img/symbols/")) {
                File icon = new File(dir, "symbols/" + new File(path).getName());
                send(ex, icon.isFile() ? 200 : 404, "image/png", icon.isFile() ? Files.readAllBytes(icon.toPath()) : new byte[0]);
            } else if (path.startsWith("/img/uploads/")) {
                byte[] image = uploads.get(new File(path).getName());
                send(ex, image != null ? 200 : 404, path.endsWith(".png") ? "image/png" : "image/jpeg", image != null ? image : new byte[0]);
            } else if (path.startsWith("/videos/")) {
                String[] video = rows("video").get(Integer.parseInt(new File(path).getName().replace(".html", "")));
                send(ex, 200, "text/html", ("<html><body><h3>" + video[1] + "</h3><p>" + video[2] + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (call.equals("POST /mobile/login") || call.equals("POST /mobile/login_by_token")) {
                json(ex, login(p));
            } else {
                String token = p.getOrDefault("token", "");
                Session session = sessions.get(token);
                if (session == null) {
                    json(ex, tokenAnswer("Token Error", null));
                } else if (!token.equals(session.token) || System.currentTimeMillis() - session.issued > tokenLifetimeMillis) {
                    // An old token gets the session's live one, made anew once that one has expired too.
                    json(ex, tokenAnswer("Update Token", renew(session)));
                } else {
                    Map<String, Object> data = answer(call, p, session, "http://" + ex.getRequestHeaders().getFirst("Host"));
                    if (data == null) {
                        json(ex, obj("error", "1", "message", "Not found"));
                    } else {
                        json(ex, data);
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> login(Map<String, String> p) {
        String login;
        Session old = sessions.get(p.getOrDefault("token", ""));
        if (p.containsKey("token")) {
            if (old == null) {
                Map<String, Object> answer = tokenAnswer("Token Error", null);
                answer.put("logged", "2");
                return answer;
            }
            login = old.login;
        } else {
            String[] user = row("user", 1, p.getOrDefault("login", ""));
            if (user == null || !user[2].equals(p.get("password"))) {
                return obj("error", "0", "logged", "2", "message", "Wrong login or password");
            }
            login = user[1];
        }
        Session session = old != null ? old : new Session();
        session.login = login;
        session.deviceToken = p.get("deviceToken");
        devices.put(session.deviceToken, login);
        String token = renew(session);
        List<Object> pages = new ArrayList<>();
        for (String[] page : rows("page")) {
            if (page[1].equals(login)) {
                pages.add(obj("name", page[2], "url", page[3], "enabled", page[4], "master", page[5]));
            }
        }
        return obj("error", "0", "logged", "1", "data", obj("token", token, "pages", pages));
    }

    private String renew(Session session) {
        if (session.token == null || System.currentTimeMillis() - session.issued > tokenLifetimeMillis) {
            session.token = UUID.randomUUID().toString();
            session.issued = System.currentTimeMillis();
            sessions.put(session.token, session);
        }
        return session.token;
    }

    // Every caller reads "error" and "message"; the notification switches read data.message.
    private static Map<String, Object> tokenAnswer(String message, String token) {
        Map<String, Object> answer = obj("error", "1", "message", message, "data", obj("message", message));
        if (token != null) {
            answer.put("token", token);
        }
        return answer;
    }

    private Map<String, Object> answer(String call, Map<String, String> p, Session session, String base) {
        switch (call) {
            case "GET /mobile/get_search_fields": {
                Map<String, Object> symbols = new LinkedHashMap<>(), masters = new LinkedHashMap<>(),
                        periods = new LinkedHashMap<>(), statuses = new LinkedHashMap<>(), pages = new LinkedHashMap<>();
                List<Object> types = new ArrayList<>(), timeframes = new ArrayList<>();
                rows("symbol").forEach(r -> symbols.put(r[1], r[2]));
                rows("master").forEach(r -> masters.put(row("user", 1, r[1])[3], r[1]));
                rows("period").forEach(r -> periods.put(r[1], r[2]));
                rows("status").forEach(r -> statuses.put(r[1], r[2]));
                rows("page").forEach(r -> pages.put(r[2], r[3]));
                rows("ideatype").forEach(r -> types.add(r[1]));
                rows("timeframe").forEach(r -> timeframes.add(r[1]));
                return obj("error", "0", "data", obj("fields", obj("symbol", symbols, "master", masters, "timePeriod", periods,
                        "tradeStatus", statuses, "pages", pages, "idea_types", types, "timeframes", timeframes)));
            }
            case "GET /mobile/master_ideas": {
                long from = Long.parseLong(p.getOrDefault("from", "0")), to = Long.parseLong(p.getOrDefault("to", "999999999999"));
                List<Object> found = new ArrayList<>();
                for (Map<String, String> idea : newestFirst()) {
                    long time = Long.parseLong(idea.get("timestamp"));
                    if (idea.get("page").equals(p.get("page")) && time >= from && time <= to) {
                        found.add(card(idea));
                    }
                }
                return obj("error", "0", "data", found);
            }
            case "POST /mobile/search": {
                String[] symbol = row("symbol", 2, p.getOrDefault("symbol", ""));
                String[] status = row("status", 2, p.getOrDefault("tradeStatus", ""));
                String days = p.getOrDefault("timePeriod", "");
                long since = days.isEmpty() ? 0 : System.currentTimeMillis() / 1000 - Long.parseLong(days) * 86400;
                List<Object> found = new ArrayList<>();
                for (Map<String, String> idea : newestFirst()) {
                    if ((symbol == null || idea.get("pair").equals(symbol[1]))
                            && (status == null || idea.get("status").equals(status[1]))
                            && (p.getOrDefault("master", "").isEmpty() || idea.get("master_name").equals(p.get("master")))
                            && Long.parseLong(idea.get("timestamp")) >= since) {
                        found.add(card(idea));
                    }
                }
                int page = Integer.parseInt(p.getOrDefault("page", "1"));
                int first = Math.min((page - 1) * PAGE_SIZE, found.size());
                return obj("error", "0", "data", found.subList(first, Math.min(first + PAGE_SIZE, found.size())));
            }
            case "GET /mt4/master_idea": {
                Map<String, String> idea = ideas.computeIfAbsent(p.get("id"), id -> new LinkedHashMap<>(Map.of(
                        "id", id, "status", "Open", "timestamp", Long.toString(System.currentTimeMillis() / 1000))));
                for (String key : new String[]{"page", "master_name", "pair", "timeframe", "trade_type", "entry", "stoploss",
                        "takeprofit", "takeprofit2", "takeprofit3", "comment", "image"}) {
                    idea.put(key, p.getOrDefault(key, ""));
                }
                return obj("error", "0", "message", "saved");
            }
            case "DELETE /mt4/master_idea":
                return obj("error", "0", "message", ideas.remove(p.getOrDefault("id", "")) != null ? "deleted" : "no such idea");
            case "POST /mobile/image": {
                String name = (uploads.size() + 1) + ".jpg";
                uploads.put(name, Base64.getMimeDecoder().decode(p.getOrDefault("image", "")));
                return obj("error", "0", "url", base + "/img/uploads/" + name);
            }
            case "GET /mt4/current_price": {
                String[] symbol = row("symbol", 1, p.getOrDefault("pair", ""));
                return symbol == null ? obj("error", "1", "message", "Unknown symbol") : obj("error", "0", "price", symbol[4]);
            }
            case "GET /mt4/get_calculator_data": {
                String[] symbol = row("symbol", 1, p.getOrDefault("pair", ""));
                double distance = Math.abs(Double.parseDouble(p.get("entry")) - Double.parseDouble(p.get("stoploss")));
                Object lot = symbol == null || distance == 0 ? null
                        : Double.toString(Double.parseDouble(p.get("risk")) / (distance * Double.parseDouble(symbol[5])));
                return obj("error", "0", "result", lot);
            }
            case "GET /mobile/settings": {
                String login = p.getOrDefault("name", "").toLowerCase();
                List<Object> products = new ArrayList<>();
                for (String[] product : rows("product")) {
                    List<Object> settings = new ArrayList<>();
                    for (String[] master : rows("productmaster")) {
                        if (master[1].equals(product[1])) {
                            settings.add(obj("masterName", master[2], "displayName", row("user", 1, master[2])[3],
                                    "emailNotificationEnabled", switches.get(login + "|mails|" + master[2]),
                                    "phoneNotificationEnabled", switches.get(login + "|notifications|" + master[2])));
                        }
                    }
                    boolean access = List.of(product[2].split(",")).contains(login);
                    products.add(obj("productName", product[1], "has_access", Boolean.toString(access), "notificationSettings", settings));
                }
                return obj("error", "0", "data", products);
            }
            case "POST /mobile/settings": {
                String login = p.getOrDefault("name", "").toLowerCase();
                for (Map.Entry<String, String> e : p.entrySet()) {
                    String[] key = e.getKey().split("_", 3);
                    if (key.length == 3 && key[0].equals("immediate") && (key[1].equals("mails") || key[1].equals("notifications"))) {
                        switches.put(login + "|" + key[1] + "|" + key[2], Boolean.toString(e.getValue().equals("1")));
                    }
                }
                return obj("error", "0", "data", obj("message", "ok"));
            }
            case "GET /mobile/faqs": {
                List<Object> faqs = new ArrayList<>();
                rows("faq").forEach(r -> faqs.add(obj("text", r[1], "answer", r[2])));
                return obj("error", "0", "data", faqs);
            }
            case "GET /mobile/videos": {
                List<Object> videos = new ArrayList<>();
                List<String[]> rows = rows("video");
                for (int i = 0; i < rows.size(); i++) {
                    videos.add(obj("title", rows.get(i)[1], "url", base + "/videos/" + i + ".html"));
                }
                return obj("error", "0", "data", videos);
            }
            case "DELETE /mt4/unsubscribe_device":
                devices.remove(session.deviceToken);
                return obj("error", "0", "message", "unsubscribed");
        }
        return null;
    }

    private List<Map<String, String>> newestFirst() {
        List<Map<String, String>> list = new ArrayList<>(ideas.values());
        list.sort((a, b) -> Long.compare(Long.parseLong(b.get("timestamp")), Long.parseLong(a.get("timestamp"))));
        return list;
    }

    // An idea with the fields that the cards, the details and the search read.
    private Map<String, Object> card(Map<String, String> idea) {
        Map<String, Object> card = new LinkedHashMap<>(idea);
        String[] symbol = row("symbol", 1, idea.get("pair"));
        card.put("symbol_name", symbol != null ? symbol[3] : idea.get("pair"));
        card.put("type", idea.get("trade_type").contains(" ") ? "Pending order" : "Market order");
        String[] master = row("user", 1, idea.get("master_name"));
        card.put("master_display_name", master != null ? master[3] : idea.get("master_name"));
        return card;
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void json(HttpExchange ex, Map<String, Object> answer) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
