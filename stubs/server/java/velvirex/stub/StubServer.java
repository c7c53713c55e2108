package velvirex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend, the web service that Operations.Domain points at. A small HTTP
 * server on loopback that answers the calls the app makes (/webservice/auth/token,
 * /webservice/api/v1/..., /webservice/api/v2/search/biz, /mag/detail/{id}) and serves the pages and
 * pictures it links to itself: the terms page, FAQ answers, a bank-gateway stand-in and solid-colour
 * placeholder PNGs. State is kept in memory; the catalogue comes from the data file named by the
 * system property velvirex.stub.data (default stubs/server/data.json). Phone codes are "sent" by
 * printing "SMS to <phone>: <code>". Tests start it with {@link #start(int)}; run alone, {@link #main}
 * serves on the port given (8080 by default).
 */
public class StubServer {
    static final String V1 = "/webservice/api/v1", V2 = "/webservice/api/v2";
    static final int ANON = 0, AUTH = 1;
    static final int PAGE = 10;
    static final Gson GSON = new Gson();

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static class Route {
        String method;
        Pattern pattern;
        int auth;
        Handler handler;
    }

    /** A status with a JSON {message} (or any Res) that any handler code may throw. */
    static class Fail extends RuntimeException {
        final Res res;

        Fail(int code, String message) {
            this(Res.msg(code, message));
        }

        Fail(Res res) {
            super(null, null, false, false);
            this.res = res;
        }
    }

    static class Res {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;

        static Res json(int code, Object o) {
            Res r = new Res();
            r.code = code;
            r.body = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Res msg(int code, String message) {
            return json(code, map("message", message));
        }

        /** 400 with the field-validation shape the forms read. */
        static Res errors(String field, String message) {
            return json(400, map("errors", List.of(map("field", field, "message", message))));
        }

        static Res bytes(String type, byte[] body) {
            Res r = new Res();
            r.type = type;
            r.body = body;
            return r;
        }

        static Res html(String title, String body) {
            return bytes("text/html; charset=utf-8", ("<!DOCTYPE html><html dir=\"rtl\" lang=\"fa\"><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                    + "<style>body{font-family:sans-serif;margin:16px;line-height:1.8}img{max-width:100%}</style></head><body>"
                    + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: the route's groups, the query, the body and the caller (null when anonymous). */
    static class Req {
        String method, path;
        Matcher m;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body;
        String contentType;
        Store.User user;

        String p(int i) {
            return m.group(i);
        }

        int pi(int i) {
            try {
                return Integer.parseInt(m.group(i));
            } catch (NumberFormatException e) {
                throw new Fail(404, "پیدا نشد");
            }
        }

        /** A query value, "" when absent. */
        String q(String k) {
            String v = query.get(k.toLowerCase());
            return v == null ? "" : v.trim();
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object whatever the content type says; {} when it is not one. */
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(text());
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }
    }

    final Store store;
    final HttpServer http;
    final ExecutorService pool;
    final String base;
    final List<Route> routes = new ArrayList<>();
    final BookingApi booking;
    final PaymentApi payments;

    private StubServer(int port) throws IOException {
        store = new Store(System.getProperty("velvirex.stub.data", "stubs/server/data.json"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        new AccountApi(this);
        new SearchApi(this);
        new SalonApi(this);
        booking = new BookingApi(this);
        payments = new PaymentApi(this);
        new ContentApi(this);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts on the port (0 = any free one) of the loopback address. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for Operations.Domain, e.g. http://127.0.0.1:8080 (no trailing slash). */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server listening at " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- hooks for tests and the launcher: the sides of the system the app never plays ----

    /** The last code "sent" by SMS to that phone (registration, phone change or password reset), or null. */
    public String lastCode(String phone) {
        synchronized (store) {
            return store.codes.get(phone.trim());
        }
    }

    /** Support staff answer the user's chat: the user's messages count as read, the answer arrives unread. */
    public void supportReply(String phone, String text) {
        synchronized (store) {
            Store.User u = store.user(phone);
            for (Store.Msg m : u.chat)
                m.read |= m.fromUser;
            Store.Msg m = new Store.Msg();
            m.id = store.next();
            m.text = text;
            m.name = store.data.supportName;
            m.at = System.currentTimeMillis();
            u.chat.add(m);
        }
    }

    /** The bank reports the payment (id, or its gateway URL) as paid; settles it. False if unknown or already paid. */
    public boolean markPaid(String paymentUrlOrId) {
        return markPaid(Integer.parseInt(paymentUrlOrId.replaceAll(".*?(\\d+)\\D*$", "$1")));
    }

    public boolean markPaid(int paymentId) {
        synchronized (store) {
            return payments.settlePayment(paymentId);
        }
    }

    /** Forgets every token of that user, so the next call answers 401 and the app logs in again. */
    public void expireTokens(String phone) {
        synchronized (store) {
            store.tokens.values().removeIf(u -> u.phone.equals(phone));
        }
    }

    /** Support approves (true) or rejects (false) a review. */
    public void moderateComment(int commentId, boolean approve) {
        synchronized (store) {
            for (Store.Comment c : store.comments)
                if (c.id == commentId)
                    c.status = approve ? 2 : 3;
        }
    }

    /** The salon checks the booking out: final prices set (null = list prices) and a discount. */
    public void checkout(int appointmentId, long[] finalPrices, long bonus) {
        synchronized (store) {
            booking.checkout(store.appt(appointmentId), finalPrices, bonus);
        }
    }

    /** The salon sets a status (e.g. 4 cancelled by the salon, 5 client did not come). */
    public void setStatus(int appointmentId, int status) {
        synchronized (store) {
            store.appt(appointmentId).status = status;
        }
    }

    /** Ids of the user's bookings in the order they were made (data ones first). */
    public List<Integer> appointmentIds(String phone) {
        synchronized (store) {
            List<Integer> r = new ArrayList<>();
            Store.User u = store.user(phone);
            for (Store.Appt a : store.appts)
                if (a.userId == u.id)
                    r.add(a.id);
            return r;
        }
    }

    /** The user's wallet (source 1) or gift (source 2) balance. */
    public long balance(String phone, int source) {
        synchronized (store) {
            return store.user(phone).balance(source);
        }
    }

    /** The FCM tokens registered for the user. */
    public List<String> playerIds(String phone) {
        synchronized (store) {
            return new ArrayList<>(store.user(phone).playerIds);
        }
    }

    /** Ids of the user's notifications not seen yet (the ids a push carries). */
    public List<Integer> unseenNotifications(String phone) {
        synchronized (store) {
            List<Integer> r = new ArrayList<>();
            for (Store.Note n : store.user(phone).notifications)
                if (!n.isVisited)
                    r.add(n.id);
            return r;
        }
    }

    // ---- routing ----

    void route(String method, String path, int auth, Handler h) {
        Route r = new Route();
        r.method = method;
        r.pattern = Pattern.compile(path.replaceAll("\\{\\w+\\}", "([^/]+)"), Pattern.CASE_INSENSITIVE);
        r.auth = auth;
        r.handler = h;
        routes.add(r);
    }

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase();
            r.path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            try (InputStream in = ex.getRequestBody()) {
                r.body = in.readAllBytes();
            }
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null)
                r.query.putAll(form(raw, true));
            res = dispatch(r, ex.getRequestHeaders().getFirst("Authorization"));
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.msg(500, "خطای سرور");
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    private Res dispatch(Req r, String authorization) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            r.m = route.pattern.matcher(r.path);
            if (!r.m.matches())
                continue;
            pathKnown = true;
            if (!route.method.equals("*") && !route.method.equals(r.method))
                continue;
            synchronized (store) {
                if (authorization != null && authorization.startsWith("Bearer "))
                    r.user = store.tokens.get(authorization.substring(7).trim());
                if (route.auth == AUTH && r.user == null)
                    return Res.msg(401, "نشست شما منقضی شده است");
                try {
                    Object o = route.handler.handle(r);
                    return o instanceof Res ? (Res) o : Res.json(200, o == null ? map() : o);
                } catch (Fail f) {
                    return f.res;
                }
            }
        }
        return Res.msg(pathKnown ? 405 : 404, "پیدا نشد");
    }

    // ---- small helpers shared by the API classes ----

    /** key=value&… pairs; values are URL-decoded when they can be (the app's re-login sends them raw). */
    static Map<String, String> form(String s, boolean lowerKeys) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(lowerKeys ? decode(k).toLowerCase() : decode(k), decode(v));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2)
            if (kv[i + 1] != null)
                m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> page(List<?> items, boolean hasMore) {
        return map("hasMore", hasMore, "items", items);
    }

    /** Up to PAGE entries after the one whose cursor equals startId (from the start when it is empty or unknown). */
    static <T> List<T> after(List<T> all, String startId, java.util.function.Function<T, String> cursor) {
        int from = 0;
        if (!startId.isEmpty())
            for (int i = 0; i < all.size(); i++)
                if (cursor.apply(all.get(i)).equals(startId))
                    from = i + 1;
        return all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size()));
    }

    static boolean hasMore(List<?> all, List<?> page) {
        return !page.isEmpty() && all.indexOf(page.get(page.size() - 1)) < all.size() - 1;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long num(JsonObject o, String k, long def) {
        String s = str(o, k);
        return s == null || s.isBlank() ? def : (long) dbl(o, k);
    }

    static double dbl(JsonObject o, String k) {
        try {
            return Double.parseDouble(str(o, k).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String k) {
        String s = str(o, k);
        return s != null && s.equalsIgnoreCase("true");
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String money(long v) {
        return String.format(java.util.Locale.US, "%,d", v);
    }

    String image(String kind, Object name) {
        return base + "/images/" + kind + "/" + name + ".png";
    }
}
