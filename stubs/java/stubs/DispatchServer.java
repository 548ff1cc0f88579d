// A stand-in for the taxi dispatch server that the driver app talks to, not that server.
// It serves http://<host>:<port>/mc/driver/<method>.php (the methods in ../shared/API.md) and the
// plain GETs the app makes, from its own state in memory, seeded from stubs/seed.json. Each answer
// is computed from that state and the request. The payment page is a billing stand-in: it answers
// unpaid, and only a test's own call (setPaid) may set a payment paid.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DispatchServer {

    /** Ride states; the app sees 0 for a ride not yet accepted, 1 accepted, 2 aboard. */
    static final int WAITING = 0, ACCEPTED = 1, ABOARD = 2, DONE = 3, CANCELLED = 4;

    /** The switches that login hands the app; a test may change them before logging in. */
    public final JSONObject settings;
    final JSONArray zones, carTypes;
    /** The fixed fares that destreport lists; a test may add one. */
    public final JSONArray fares;
    final Map<Integer, JSONObject> drivers = new LinkedHashMap<>();
    final List<JSONObject> rides = new ArrayList<>();
    /** Top-ups, commissions, withdrawals and emergency credit, each with its DriverID and Date. */
    public final List<JSONObject> payments = new ArrayList<>();
    final List<JSONObject> chats = new ArrayList<>();
    final List<JSONObject> supports = new ArrayList<>();
    final List<JSONObject> notices = new ArrayList<>();
    final List<JSONObject> gifts = new ArrayList<>();
    final List<JSONObject> violations = new ArrayList<>();
    /** What drivers sent the centre: texts, voices, customer blocks and debts. */
    public final List<JSONObject> inbox = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Boolean> paid = new HashMap<>();
    private HttpServer http;

    public DispatchServer(JSONObject seed) throws JSONException {
        settings = seed.getJSONObject("settings");
        zones = seed.getJSONArray("zones");
        carTypes = seed.getJSONArray("carTyp");
        fares = seed.getJSONArray("fares");
        JSONArray d = seed.getJSONArray("drivers");
        for (int i = 0; i < d.length(); i++) {
            JSONObject driver = d.getJSONObject(i);
            driver.put("status", driver.optInt("status", 0)).put("zone", 0).put("fails", 0);
            drivers.put(driver.getInt("id"), driver);
        }
        addAll(rides, seed.getJSONArray("rides"));
        addAll(payments, seed.getJSONArray("payments"));
        addAll(chats, seed.getJSONArray("chat"));
        addAll(supports, seed.getJSONArray("supports"));
        addAll(notices, seed.getJSONArray("notices"));
        addAll(gifts, seed.getJSONArray("gifts"));
        addAll(violations, seed.getJSONArray("violations"));
        for (JSONObject ride : rides) {
            if (!ride.has("State")) ride.put("State", WAITING);
            if (!ride.has("DriverID")) ride.put("DriverID", 0);
        }
        // the seed dates its records "today", so that the day's reports have them
        for (List<JSONObject> all : List.of(rides, payments, chats, supports, notices, gifts, violations))
            for (JSONObject o : all) {
                if ("today".equals(o.optString("Date"))) o.put("Date", today());
                if ("today".equals(o.optString("date"))) o.put("date", today());
            }
    }

    public static DispatchServer fromFile(Path seed) throws IOException, JSONException {
        return new DispatchServer(new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
    }

    public DispatchServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/mc/", this::handle);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address the app's "server" setting takes. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        DispatchServer server = fromFile(Paths.get(args.length > 1 ? args[1] : "stubs/seed.json")).start(port);
        System.out.println("dispatch stand-in on http://" + server.address() + "/mc/driver/");
    }

    // ------------------------------------------------------------------ what a test may do

    public synchronized JSONObject driver(int id) {
        return drivers.get(id);
    }

    public synchronized JSONObject ride(int id) {
        for (JSONObject r : rides) if (r.optInt("ID") == id) return r;
        return null;
    }

    /** A new ride from a caller, offered to the next ready driver that polls. */
    public synchronized JSONObject addRide(JSONObject ride) throws JSONException {
        ride.put("ID", nextId(rides)).put("State", WAITING).put("DriverID", 0).put("Date", today()).put("Time", now());
        rides.add(ride);
        return ride;
    }

    /** The passenger (typ 1) or the centre (typ 2) cancels a ride; the driver hears it once. */
    public synchronized void cancelRide(int rideId, int typ) throws JSONException {
        JSONObject ride = ride(rideId);
        ride.put("State", CANCELLED).put("CancelStatus", typ == 1 ? 4 : 6);
        JSONObject driver = drivers.get(ride.getInt("DriverID"));
        if (driver != null) {
            driver.put("news_cancel", typ == 1 ? "svrcancel" : "svrcancelag");
            if (driver.getInt("status") > 1) driver.put("status", 1);
        }
    }

    /** A message from the centre, carried once by the next pos of that driver. */
    public synchronized void message(int driverId, String body) throws JSONException {
        drivers.get(driverId).append("news_msgs", new JSONObject().put("Body", body));
    }

    /** The centre shares a waiting ride with a driver: a message that carries the ride. */
    public synchronized void share(int driverId, int rideId) throws JSONException {
        JSONObject ride = ride(rideId).put("Shared", true);
        drivers.get(driverId).append("news_msgs", new JSONObject().put("Body", view(ride).toString()));
    }

    /** A chat line from the centre. */
    public synchronized void centerChat(String text) throws JSONException {
        chats.add(new JSONObject().put("id", nextChatId()).put("drivername", "مرکز").put("date", today()).put("time", now()).put("msg", text));
    }

    /** Blocks a driver for the given seconds; pos and checkdept carry it. */
    public synchronized void block(int driverId, long seconds, String reason) throws JSONException {
        drivers.get(driverId).put("blockUntil", System.currentTimeMillis() / 1000 + seconds).put("blockDes", reason);
    }

    /** A file the app may GET under /mc/uploads/ (voice messages, call recordings). */
    public synchronized void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    /** Only a test's own call marks a top-up paid; the page answers unpaid otherwise. */
    public synchronized void setPaid(int driverId) {
        paid.put(String.valueOf(driverId), true);
    }

    // ------------------------------------------------------------------ HTTP

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        String type = "text/html; charset=utf-8";
        try {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            synchronized (this) {
                if (path.startsWith("/mc/driver/") && path.endsWith(".php")) {
                    String method = path.substring("/mc/driver/".length(), path.length() - 4);
                    JSONObject me = method.equals("login") ? null : who(q);
                    if (!method.equals("login") && me == null) {
                        body = null;
                        code = 403;
                    } else {
                        body = answer(method, me, q).getBytes(StandardCharsets.UTF_8);
                    }
                } else if (path.equals("/mc/call.php")) {
                    // the call centre's line: it joins the driver (dr) and the passenger (cu)
                    inbox.add(new JSONObject().put("kind", "call").put("dr", q.get("dr")).put("cu", q.get("cu")).put("Date", today()));
                    body = "ok".getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/mc/pay/start.php")) {
                    body = payPage(q).getBytes(StandardCharsets.UTF_8);
                } else {
                    body = file(path);
                    type = "application/octet-stream";
                    if (body == null) code = 404;
                }
            }
        } catch (Exception e) {
            body = ("error " + e).getBytes(StandardCharsets.UTF_8);
            code = 500;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        ex.close();
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Every call but login carries the driver's mobile and password as uu and pp. */
    JSONObject who(Map<String, String> q) {
        for (JSONObject d : drivers.values()) {
            if (d.optString("mobile").equals(q.get("uu")) && d.optString("password").equals(q.get("pp"))) return d;
        }
        return null;
    }

    String answer(String method, JSONObject me, Map<String, String> q) throws JSONException {
        switch (method) {
            case "login": return login(q);
            case "reportstart": return reportStart(me, q);
            case "pass": return pass(me, q);
            case "token": me.put("token", q.get("t")); return "true";
            case "checkdept": return debt(me).put("res", true).toString();
            case "reportTSH": return new JSONObject().put("res", 1).put("TSH", tsh(me)).toString();
            case "enter": return enter(me, q);
            case "ownsvr": return ownService(me);
            case "pos": return pos(me, q);
            case "other": return other(me, q);
            case "grab": return grab(me, q);
            case "svr_data": return svrData(me, q);
            case "doreserve": return reserve(me, num(q, "id"));
            case "endsvr": return endRide(me, q);
            case "getpayment": return new JSONObject().put("res", 1).put("payment", ride(num(q, "id")).optDouble("Payment", 0)).toString();
            case "savePrice": return setRide(me, num(q, "svrid"), "FinalPrice", num(q, "p"));
            case "edit_price": return setRide(me, num(q, "svrid"), "BPrice", num(q, "p"));
            case "destreport": return list("List", fares);
            case "edit_dest": return editDest(me, q);
            case "cudebt": return paidDebt(me, q);
            case "block": return blockCustomer(me, q);
            case "prepairCallFile": return files.containsKey("/mc/uploads/" + q.get("id") + ".mp3") ? "true" : "false";
            case "reportreserve": return list("r", views(freeRides()));
            case "turn": return turn(me);
            case "zone": return zone(me, q);
            case "turnlist": return turnList(me);
            case "report": return report(me, num(q, "typ"), num(q, "zone"));
            case "chat": return chat(me, q);
            case "payreport": return payReport(me, num(q, "s"));
            case "setpayment": return withdraw(me, q);
            case "emergency": return emergency(me);
            case "reportincome": return income(me);
            case "report_gift": return list("r", mine(gifts, me));
            case "report_support": return list("r", mine(supports, me));
            case "report_violation": return list("r", mine(violations, me));
            case "report_notify": return list("r", mine(notices, me));
            case "support": return support(me, q);
            case "sendmsg": record("msg", me, q); return ok();
            case "sendvoice": return voice(me, q);
            default: return "";
        }
    }

    // ------------------------------------------------------------------ session

    String login(Map<String, String> q) throws JSONException {
        String mobile = q.getOrDefault("m", ""), device = q.getOrDefault("d", "");
        JSONObject me = null;
        for (JSONObject d : drivers.values()) if (d.optString("mobile").equals(mobile)) me = d;
        JSONObject out = new JSONObject();
        if (me == null) return out.put("res", -1).toString();
        if (me.optLong("loginBlockUntil") > System.currentTimeMillis() / 1000) return out.put("res", -3).toString();
        if (!me.getString("password").equals(q.get("p"))) {
            me.put("fails", me.getInt("fails") + 1);
            if (me.getInt("fails") >= settings.optInt("maxLoginFails", 5))
                me.put("loginBlockUntil", System.currentTimeMillis() / 1000 + 7200).put("fails", 0);
            return out.put("res", -1).toString();
        }
        me.put("fails", 0);
        JSONObject offer = offered(me);
        if (offer != null) offer.put("OfferedTo", 0);
        if (parse(q.get("v")) < settings.optDouble("minVersion", 0)) return out.put("res", -14).toString();
        if (me.optString("device").isEmpty()) me.put("device", device);
        else if (!me.getString("device").equals(device)) return out.put("res", -15).toString();

        for (java.util.Iterator<String> k = settings.keys(); k.hasNext(); ) {
            String key = k.next();
            out.put(key, settings.get(key));
        }
        out.put("res", 1).put("id", me.getInt("id")).put("typ", me.getInt("typ")).put("showturn", 1)
                .put("zones", zones).put("carTyp", carTypes).put("Name", me.getString("name")).put("Code", me.getInt("code"))
                .put("Mobile", "0" + me.getString("mobile")).put("Pic", me.optString("pic"))
                .put("lowcredit", credit(me) < settings.optDouble("mincredit", 0));
        if (me.optBoolean("blocked")) out.put("Status", -1).put("des", me.optString("blockDes"));
        else {
            JSONObject current = current(me);
            out.put("Status", current == null ? me.getInt("status") : current.getInt("State") + 2);
            if (current != null) out.put("svr", view(current));
        }
        return out.toString();
    }

    String reportStart(JSONObject me, Map<String, String> q) throws JSONException {
        if ("1".equals(q.get("out"))) leaveZone(me);
        int done = 0, cancelled = 0;
        double day = 0;
        for (JSONObject r : rides) {
            if (r.getInt("DriverID") != me.getInt("id") || !today().equals(r.optString("Date"))) continue;
            if (r.getInt("State") == DONE) {
                done++;
                day += r.optDouble("FinalPrice", 0);
            } else if (r.getInt("State") == CANCELLED) cancelled++;
        }
        return new JSONObject().put("res", 1).put("credit", credit(me)).put("driver_name", me.getString("name"))
                .put("driver_code", me.getInt("code")).put("driver_typ", me.getString("car")).put("driver_color", me.getString("color"))
                .put("driver_pelak", me.getString("plate")).put("day_cnt", done).put("day", day).put("cancel_cnt", cancelled)
                .put("driver_pic", me.optString("pic")).toString();
    }

    String pass(JSONObject me, Map<String, String> q) throws JSONException {
        if (!me.getString("password").equals(q.get("prvpass")) || q.getOrDefault("pass", "").length() < 6) return "false";
        me.put("password", q.get("pass"));
        return "true";
    }

    /** The debt object of checkdept and of pos: negative debt is credit. */
    JSONObject debt(JSONObject me) throws JSONException {
        long until = me.optLong("blockUntil");
        boolean blocked = until > System.currentTimeMillis() / 1000;
        double credit = credit(me);
        return new JSONObject().put("name", me.getString("name")).put("type", 1).put("days", 0).put("debt", -credit)
                .put("expire", credit < settings.optDouble("mincredit", 0)).put("statusch", false)
                .put("msg", credit < settings.optDouble("mincredit", 0) ? "اعتبار شما کم است" : "آماده سرویس دهی")
                .put("Status", blocked ? 0 : 1).put("Block_Time", blocked ? until : 0)
                .put("Block_Des", blocked ? me.optString("blockDes") : "").put("err_Des", "");
    }

    /** One incentive: a lower commission after TSHprCount rides today. */
    JSONObject tsh(JSONObject me) throws JSONException {
        int done = 0, rejected = 0;
        for (JSONObject r : rides) {
            if (!today().equals(r.optString("Date"))) continue;
            if (r.getInt("DriverID") == me.getInt("id") && r.getInt("State") == DONE) done++;
            if (r.optJSONArray("Rejected") != null && r.getJSONArray("Rejected").toString().contains(String.valueOf(me.getInt("id")))) rejected++;
        }
        return new JSONObject().put("TSHprActive", true).put("TSHprCount", settings.optInt("TSHprCount", 10)).put("cnt", done)
                .put("TSHprRow", new JSONObject().put("NoSvrCNT", rejected)).put("TSHprNosvr_cnt", 3).put("TSHprTyp", 0)
                .put("TSHprPR", settings.optInt("TSHprPR", 5));
    }

    // ------------------------------------------------------------------ work state and polling

    String enter(JSONObject me, Map<String, String> q) throws JSONException {
        position(me, q.get("lat"), q.get("lng"));
        if ("0".equals(q.get("enter"))) {
            leaveZone(me);
            me.put("status", 0);
            return "true";
        }
        if (me.optBoolean("outOfService")) return "outofservice";
        if (credit(me) < settings.optDouble("mincredit", 0)) return me.optBoolean("staticExpired") ? "lowcreditdate" : "lowcredit";
        if (current(me) == null) me.put("status", 1);
        return "true";
    }

    String ownService(JSONObject me) throws JSONException {
        if (me.getInt("status") == 0) return "outofservice";
        JSONObject ride = new JSONObject().put("Name", "سرویس حضوری").put("FromAddress", "").put("Fromlat", me.optDouble("lat", 0))
                .put("Fromlng", me.optDouble("lng", 0)).put("Typ", 2).put("BPrice", 0);
        addRide(ride).put("State", ACCEPTED).put("DriverID", me.getInt("id"));
        me.put("status", 3).put("news_svr", ride.getInt("ID"));
        return "true";
    }

    String pos(JSONObject me, Map<String, String> q) throws JSONException {
        position(me, q.get("x"), q.get("y"));
        JSONObject out = new JSONObject().put("res", 1);
        JSONObject current = current(me);
        if (current != null) out.put("Payment", current.optDouble("Payment", 0));
        if (me.has("news_svr")) {
            out.put("svr", view(ride((Integer) me.remove("news_svr"))));
        } else if (current == null && me.getInt("status") == 1 && !"0".equals(q.get("w")) && !me.has("news_cancel")) {
            // a cancel comes alone: the next offer waits for the next pos
            JSONObject offer = offered(me);
            if (offer == null) offer = nextWaiting(me);
            if (offer != null && offer.optInt("OfferedTo") != me.getInt("id")) {
                offer.put("OfferedTo", me.getInt("id"));
                out.put("svr", view(offer));
            }
        }
        JSONArray active = new JSONArray();
        for (JSONObject r : rides)
            if (r.getInt("DriverID") == me.getInt("id") && (r.getInt("State") == ACCEPTED || r.getInt("State") == ABOARD)) active.put(view(r));
        if (!active.toString().equals(me.optString("sent_list", "[]"))) {
            me.put("sent_list", active.toString());
            out.put("svr_list", active.length() == 0 ? JSONObject.NULL : active);
        }
        if ("1".equals(q.get("tu"))) out.put("turn", new JSONObject().put("ID", me.getInt("zone")).put("no", queue(me.getInt("zone")).indexOf(me.getInt("id")) + 1));
        String debt = debt(me).toString();
        if (!debt.equals(me.optString("sent_debt"))) {
            me.put("sent_debt", debt);
            out.put("debt", new JSONObject(debt));
        }
        if (me.has("news_msgs")) out.put("msgs", me.remove("news_msgs"));
        int chatId = chats.isEmpty() ? 0 : chats.get(chats.size() - 1).getInt("id");
        if (chatId != me.optInt("sent_chat")) {
            me.put("sent_chat", chatId);
            out.put("chatid", chatId);
        }
        if (me.has("news_cancel")) out.put((String) me.remove("news_cancel"), 1);
        if ("1".equals(q.get("pub"))) {
            JSONArray pub = new JSONArray();
            for (JSONObject r : freeRides())
                pub.put(new JSONObject().put("ID", r.getInt("ID")).put("Fromlat", r.optDouble("Fromlat", 0)).put("Fromlng", r.optDouble("Fromlng", 0)).put("Status", view(r).getInt("Status")));
            if (!pub.toString().equals(me.optString("sent_pub"))) {
                me.put("sent_pub", pub.toString());
                out.put("svr_pub", pub.length() == 0 ? JSONObject.NULL : pub);
            }
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ a ride

    String other(JSONObject me, Map<String, String> q) throws JSONException {
        int op = num(q, "ok");
        JSONObject ride = ride(num(q, "d"));
        if (ride == null) return "false";
        int id = me.getInt("id");
        switch (op) {
            case 1:
            case 5:
                if (ride.getInt("State") != WAITING || (ride.getInt("DriverID") != 0 && ride.getInt("DriverID") != id)) return "false_other";
                if (current(me) != null) return "more_svr";
                if (credit(me) < settings.optDouble("mincredit", 0)) return "nocredit";
                ride.put("State", ACCEPTED).put("DriverID", id).put("Accepted", System.currentTimeMillis() / 1000);
                leaveZone(me);
                me.put("status", 3);
                return "true";
            case 0:
                if (ride.optInt("OfferedTo") == id) ride.put("OfferedTo", 0);
                ride.append("Rejected", id);
                return "true";
            case 2:
                if (ride.getInt("DriverID") != id) return "false_other";
                int cancelsToday = 0;
                for (JSONObject r : rides)
                    if (r.getInt("DriverID") == id && r.getInt("State") == CANCELLED && r.has("CancelCode") && today().equals(r.optString("Date"))) cancelsToday++;
                if (cancelsToday >= settings.optInt("maxCancel", 3)) return "false_cancel_cnt";
                ride.put("State", CANCELLED).put("CancelCode", num(q, "code"));
                me.put("status", 1);
                return "true";
            default:
                return "false";
        }
    }

    String grab(JSONObject me, Map<String, String> q) throws JSONException {
        JSONObject ride = ride(num(q, "d"));
        if (ride == null || ride.getInt("DriverID") != me.getInt("id")) return "false";
        ride.put("State", ABOARD).put("Grab", now()).put("Start", now());
        me.put("status", 4);
        return "true";
    }

    String svrData(JSONObject me, Map<String, String> q) throws JSONException {
        JSONObject ride = ride(num(q, "svrid"));
        if (ride == null) return new JSONObject().put("res", 0).toString();
        if (ride.getInt("State") != WAITING || ride.getInt("DriverID") != 0) return new JSONObject().put("res", -1).toString();
        return new JSONObject().put("res", 1).put("svr", view(ride)).toString();
    }

    String reserve(JSONObject me, int rideId) throws JSONException {
        JSONObject ride = ride(rideId);
        if (ride == null || !ride.optBoolean("Public")) return "nofree";
        if (ride.getInt("State") != WAITING || ride.getInt("DriverID") != 0) return "other";
        ride.put("DriverID", me.getInt("id")).put("Reserved", true);
        return "true";
    }

    String endRide(JSONObject me, Map<String, String> q) throws JSONException {
        JSONObject ride = ride(num(q, "d"));
        if (ride == null || ride.getInt("DriverID") != me.getInt("id") || ride.getInt("State") >= DONE) return "nosvr";
        double price = parse(q.get("v"));
        if (ride.optDouble("Payment", 0) > 0 && price > 0 && num(q, "typ") == 0 && !ride.optBoolean("PaymentWarned")) {
            ride.put("PaymentWarned", true);
            return "hasPayment";
        }
        double commission = Math.round(price * settings.optDouble("commission", 0.1));
        ride.put("State", DONE).put("FinalPrice", price).put("Commission", commission).put("KM", parse(q.get("km")))
                .put("MinReal", parse(q.get("min"))).put("End", now()).put("PayTyp", num(q, "typ")).put("Des", q.getOrDefault("des", ""));
        payments.add(new JSONObject().put("DriverID", me.getInt("id")).put("PayPrice", -commission).put("Status", 1).put("Date", today())
                .put("Time", now()).put("Ref", "").put("Typ", 2).put("PrvDebt", String.valueOf(-credit(me))));
        if (num(q, "typ") == 1)
            payments.add(new JSONObject().put("DriverID", me.getInt("id")).put("PayPrice", price).put("Status", 1).put("Date", today())
                    .put("Time", now()).put("Ref", "").put("Typ", 3).put("PrvDebt", String.valueOf(-credit(me))));
        me.put("status", 1);
        return credit(me) < settings.optDouble("mincredit", 0) ? "true lowcreadit" : "true";
    }

    String setRide(JSONObject me, int rideId, String key, double value) throws JSONException {
        JSONObject ride = ride(rideId);
        if (ride == null || ride.getInt("DriverID") != me.getInt("id")) return fail("سرویس پیدا نشد");
        ride.put(key, value);
        return ok();
    }

    String editDest(JSONObject me, Map<String, String> q) throws JSONException {
        for (int i = 0; i < fares.length(); i++) {
            JSONObject f = fares.getJSONObject(i);
            if (f.getInt("ID") == num(q, "dest_id")) {
                String r = setRide(me, num(q, "svrid"), "BPrice", f.getDouble("BasePrice"));
                ride(num(q, "svrid")).put("DestID", f.getInt("ID")).put("DestName", f.getString("Name"));
                return r;
            }
        }
        return fail("مقصد پیدا نشد");
    }

    /** The driver took the passenger's earlier debt: it is recorded and the passenger owes that much less. */
    String paidDebt(JSONObject me, Map<String, String> q) throws JSONException {
        record("cudebt", me, q);
        for (JSONObject r : rides)
            if (r.optInt("CuID") == num(q, "cuid") && r.has("Debt")) r.put("Debt", Math.max(0, r.getDouble("Debt") - parse(q.get("p"))));
        return ok();
    }

    String blockCustomer(JSONObject me, Map<String, String> q) throws JSONException {
        int today = 0;
        for (JSONObject m : inbox) if (m.getString("kind").equals("block") && m.getInt("DriverID") == me.getInt("id") && today().equals(m.getString("Date"))) today++;
        if (today >= settings.optInt("maxBlocks", 3)) return "more";
        record("block", me, q);
        return "blocked";
    }

    // ------------------------------------------------------------------ zones and chat

    List<Integer> queue(int zone) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        if (zone == 0) return ids;
        List<JSONObject> in = new ArrayList<>();
        for (JSONObject d : drivers.values()) if (d.getInt("zone") == zone) in.add(d);
        in.sort((a, b) -> Long.compare(a.optLong("zoneSince"), b.optLong("zoneSince")));
        for (JSONObject d : in) ids.add(d.getInt("id"));
        return ids;
    }

    String turn(JSONObject me) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < zones.length(); i++)
            list.put(new JSONObject().put("ID", zones.getJSONObject(i).getInt("ID")).put("Name", zones.getJSONObject(i).getString("Name"))
                    .put("cnt", queue(zones.getJSONObject(i).getInt("ID")).size()));
        JSONObject out = new JSONObject().put("List", list);
        int zone = me.getInt("zone");
        if (zone == 0) return out.put("res", -1).toString();
        List<Integer> q = queue(zone);
        int at = q.indexOf(me.getInt("id"));
        return out.put("res", at + 1).put("name", zoneOf(zone).getString("Name"))
                .put("pre", at > 0 ? drivers.get(q.get(at - 1)).getString("name") : "")
                .put("next", at + 1 < q.size() ? drivers.get(q.get(at + 1)).getString("name") : "").toString();
    }

    String zone(JSONObject me, Map<String, String> q) throws JSONException {
        int z = num(q, "z");
        if (z == 0) {
            leaveZone(me);
            return "true";
        }
        if (current(me) != null) return "inservice";
        if (me.getInt("status") == 0) return "outofservice";
        if (credit(me) < settings.optDouble("mincredit", 0)) return "nocredit";
        long wait = me.optLong("noZoneUntil") - System.currentTimeMillis() / 1000;
        if (wait > 0) return "nosvr:" + (wait + 59) / 60;
        JSONObject zone = zoneOf(z);
        double x = parse(q.get("x")), y = parse(q.get("y"));
        if (zone == null || x < Math.min(zone.getDouble("Lat1"), zone.getDouble("Lat2")) || x > Math.max(zone.getDouble("Lat1"), zone.getDouble("Lat2"))
                || y < Math.min(zone.getDouble("Long1"), zone.getDouble("Long2")) || y > Math.max(zone.getDouble("Long1"), zone.getDouble("Long2")))
            return "norenge";
        me.put("zone", z).put("zoneSince", System.nanoTime());
        return "true";
    }

    String turnList(JSONObject me) throws JSONException {
        JSONArray list = new JSONArray();
        for (int id : queue(me.getInt("zone")))
            list.put(new JSONObject().put("ID", drivers.get(id).getInt("code")).put("Name", drivers.get(id).getString("name")).put("Time", now()));
        return new JSONObject().put("res", list.length() == 0 ? -1 : 1).put("List", list).toString();
    }

    String chat(JSONObject me, Map<String, String> q) throws JSONException {
        JSONObject out = new JSONObject();
        if ("2".equals(q.get("typ"))) {
            String msg = q.getOrDefault("msg", "").trim();
            if (msg.isEmpty()) return out.put("res", false).toString();
            chats.add(new JSONObject().put("id", nextChatId()).put("drivername", me.getString("name")).put("date", today()).put("time", now()).put("msg", msg));
            me.put("sent_chat", nextChatId() - 1);
            out.put("res", true);
        }
        return out.put("chat", new JSONArray(chats)).toString();
    }

    // ------------------------------------------------------------------ reports and account

    String report(JSONObject me, int typ, int zone) throws JSONException {
        JSONArray r = new JSONArray();
        for (JSONObject ride : rides) {
            boolean mine = ride.getInt("DriverID") == me.getInt("id");
            boolean take = typ == 0 ? mine && ride.getInt("State") == DONE
                    : typ == 1 ? mine && ride.getInt("State") == CANCELLED
                    : typ == 2 ? ride.optJSONArray("Rejected") != null && ride.getJSONArray("Rejected").toString().matches(".*\\b" + me.getInt("id") + "\\b.*")
                    : typ == 4 && ride.optInt("Zone") == zone && ride.getInt("State") <= ABOARD;
            if (!take) continue;
            JSONObject v = view(ride);
            JSONObject d = drivers.get(ride.getInt("DriverID"));
            v.put("DriverName", d == null ? "" : d.getString("name")).put("DriverCode", d == null ? 0 : d.getInt("code"))
                    .put("FinalPrice", ride.optDouble("FinalPrice", 0));
            if (ride.optString("Des").trim().isEmpty()) v.remove("Des");
            r.put(v);
        }
        return new JSONObject().put("res", r.length() == 0 ? -1 : 1).put("r", r).toString();
    }

    String payReport(JSONObject me, int s) throws JSONException {
        JSONArray r = new JSONArray();
        for (JSONObject p : mine(payments, me)) {
            boolean ok = p.optInt("Status", 1) == 1;
            if (s == 1 && !ok || s == 2 && (!ok || p.getDouble("PayPrice") <= 0)) continue;
            r.put(p);
        }
        double credit = credit(me);
        return new JSONObject().put("res", r.length() == 0 ? -1 : 1).put("b", credit).put("bstatic", false)
                .put("p", Math.max(0, Math.round(credit - settings.optDouble("mincredit", 0)))).put("r", r).toString();
    }

    String withdraw(JSONObject me, Map<String, String> q) throws JSONException {
        double v = parse(q.get("v"));
        if (v <= 0) return new JSONObject().put("res", -1).put("msg", "مبلغ نادرست است").toString();
        if (v > credit(me) - settings.optDouble("mincredit", 0)) return new JSONObject().put("res", -2).toString();
        payments.add(new JSONObject().put("DriverID", me.getInt("id")).put("PayPrice", -v).put("Status", 20).put("Date", today())
                .put("Time", now()).put("Ref", q.getOrDefault("c", "")).put("Typ", 16).put("PrvDebt", String.valueOf(-credit(me))));
        return ok();
    }

    String emergency(JSONObject me) throws JSONException {
        if (settings.optInt("emergency_day") == 0) return "notactive";
        for (JSONObject p : mine(payments, me))
            if (p.optInt("Typ") == 17 && daysSince(p.optString("Date")) < settings.getInt("emergency_day")) return "notfree";
        payments.add(new JSONObject().put("DriverID", me.getInt("id")).put("PayPrice", settings.getInt("emergency_value")).put("Status", 1)
                .put("Date", today()).put("Time", now()).put("Ref", "").put("Typ", 17).put("PrvDebt", String.valueOf(-credit(me))));
        return "true";
    }

    String income(JSONObject me) throws JSONException {
        String day = today(), month = day.substring(0, 7);
        double[] m = new double[4], d = new double[4];
        int mc = 0, dc = 0;
        for (JSONObject r : rides) {
            if (r.getInt("DriverID") != me.getInt("id") || r.getInt("State") != DONE || !r.optString("Date").startsWith(month)) continue;
            mc++;
            m[0] += r.optDouble("FinalPrice", 0);
            m[1] += r.optDouble("Commission", 0);
            m[2] += r.optDouble("Payment", 0);
            if (r.optString("Date").equals(day)) {
                dc++;
                d[0] += r.optDouble("FinalPrice", 0);
                d[1] += r.optDouble("Commission", 0);
                d[2] += r.optDouble("Payment", 0);
            }
        }
        for (JSONObject g : mine(gifts, me)) {
            double money = g.optInt("Typ") == 1 ? 0 : g.optDouble("P2", 0);
            if (g.optString("Date").startsWith(month)) m[3] += money;
            if (g.optString("Date").equals(day)) d[3] += money;
        }
        return new JSONObject().put("res", 1).put("month", m[0]).put("month_com", m[1]).put("month_cnt", mc).put("month_Payment", m[2])
                .put("month_Gift", m[3]).put("day", d[0]).put("day_com", d[1]).put("day_cnt", dc).put("day_Payment", d[2]).put("day_Gift", d[3]).toString();
    }

    String support(JSONObject me, Map<String, String> q) throws JSONException {
        String des = q.getOrDefault("des", "").trim();
        if (des.isEmpty()) return fail("متن درخواست خالی است");
        supports.add(new JSONObject().put("DriverID", me.getInt("id")).put("SvrID", num(q, "svrid")).put("Date", today()).put("Time", now())
                .put("Des", des).put("Res", JSONObject.NULL).put("Checked", 0));
        return ok();
    }

    String voice(JSONObject me, Map<String, String> q) throws JSONException {
        byte[] data = Base64.getDecoder().decode(q.getOrDefault("file", ""));
        if (data.length == 0) return fail("فایل خالی است");
        String name = "driver" + me.getInt("id") + "-" + q.get("name");
        files.put("/mc/uploads/" + name, data);
        inbox.add(new JSONObject().put("kind", "voice").put("DriverID", me.getInt("id")).put("file", name).put("Date", today()));
        return ok();
    }

    String payPage(Map<String, String> q) {
        String id = q.getOrDefault("id", "");
        boolean ok = paid.getOrDefault(id, false);
        if (ok) {
            try {
                JSONObject me = drivers.get(Integer.parseInt(id));
                payments.add(new JSONObject().put("DriverID", me.getInt("id")).put("PayPrice", parse(q.get("p")) / (rial() ? 1 : 10)).put("Status", 1).put("Date", today())
                        .put("Time", now()).put("Ref", String.valueOf(System.nanoTime() % 1000000)).put("Typ", 1).put("PrvDebt", String.valueOf(-credit(me))));
                paid.remove(id);
            } catch (JSONException | RuntimeException ignored) {
                ok = false;
            }
        }
        return "<html><body><p>endpayment</p><p>" + (ok ? "success" : "failed") + "</p></body></html>";
    }

    byte[] file(String path) throws IOException {
        if (files.containsKey(path)) return files.get(path);
        if (path.startsWith("/mc/pi/") || path.startsWith("/mc/uploads/def/")) {
            Path p = Paths.get("stubs", path.startsWith("/mc/pi/") ? "photo.png" : "voice.wav");
            return Files.exists(p) ? Files.readAllBytes(p) : null;
        }
        if (path.equals("/mc/download/appDriver.apk")) return "apk".getBytes(StandardCharsets.UTF_8);
        return null;
    }

    // ------------------------------------------------------------------ helpers

    JSONObject current(JSONObject me) throws JSONException {
        for (JSONObject r : rides)
            if (r.getInt("DriverID") == me.getInt("id") && (r.getInt("State") == ACCEPTED || r.getInt("State") == ABOARD)) return r;
        return null;
    }

    JSONObject offered(JSONObject me) throws JSONException {
        for (JSONObject r : rides) if (r.getInt("State") == WAITING && r.optInt("OfferedTo") == me.getInt("id")) return r;
        return null;
    }

    JSONObject nextWaiting(JSONObject me) throws JSONException {
        for (JSONObject r : rides) {
            if (r.getInt("State") != WAITING || r.getInt("DriverID") != 0 || r.optBoolean("Public") || r.optBoolean("Shared") || r.optInt("OfferedTo") != 0) continue;
            if (r.optJSONArray("Rejected") != null && r.getJSONArray("Rejected").toString().matches(".*\\b" + me.getInt("id") + "\\b.*")) continue;
            return r;
        }
        return null;
    }

    /** Free rides (to reserve) and shared ones (to take), while nobody has them. */
    List<JSONObject> freeRides() throws JSONException {
        List<JSONObject> free = new ArrayList<>();
        for (JSONObject r : rides)
            if ((r.optBoolean("Public") || r.optBoolean("Shared")) && r.getInt("State") == WAITING && r.getInt("DriverID") == 0) free.add(r);
        return free;
    }

    /**
     * The ride as the app reads it. Status: 0 new, 1 accepted, 2 aboard, 5 done, 4 cancelled by the
     * passenger, 6 by the centre; a free ride waits as -5, a shared one as -6.
     */
    public JSONObject view(JSONObject ride) throws JSONException {
        JSONObject v = new JSONObject(ride.toString());
        int state = ride.getInt("State");
        boolean open = state == WAITING && ride.getInt("DriverID") == 0;
        v.put("Status", open && ride.optBoolean("Public") ? -5 : open && ride.optBoolean("Shared") ? -6
                : state == DONE ? 5 : state == CANCELLED ? ride.optInt("CancelStatus", 4) : state);
        v.put("CallID", ride.optInt("CallID", ride.getInt("ID")));
        v.put("CuAddress", ride.optString("FromAddress"));
        return v;
    }

    List<JSONObject> views(List<JSONObject> rides) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rides) out.add(view(r));
        return out;
    }

    double credit(JSONObject me) throws JSONException {
        double c = me.getDouble("credit");
        for (JSONObject p : mine(payments, me)) if (p.optInt("Status", 1) == 1 || p.optInt("Typ") == 16) c += p.getDouble("PayPrice");
        return c;
    }

    void leaveZone(JSONObject me) throws JSONException {
        me.put("zone", 0);
    }

    void position(JSONObject me, String lat, String lng) throws JSONException {
        if (parse(lat) != 0) me.put("lat", parse(lat)).put("lng", parse(lng));
    }

    JSONObject zoneOf(int id) throws JSONException {
        for (int i = 0; i < zones.length(); i++) if (zones.getJSONObject(i).getInt("ID") == id) return zones.getJSONObject(i);
        return null;
    }

    void record(String kind, JSONObject me, Map<String, String> q) throws JSONException {
        JSONObject m = new JSONObject().put("kind", kind).put("DriverID", me.getInt("id")).put("Date", today());
        for (Map.Entry<String, String> e : q.entrySet()) if (!e.getKey().equals("uu") && !e.getKey().equals("pp")) m.put(e.getKey(), e.getValue());
        inbox.add(m);
    }

    List<JSONObject> mine(List<JSONObject> all, JSONObject me) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all) if (o.optInt("DriverID") == me.getInt("id")) out.add(o);
        return out;
    }

    /** A report: res 1 with its rows, or -1 when there are none. */
    static String list(String key, Object items) throws JSONException {
        JSONArray a = items instanceof JSONArray ? (JSONArray) items : new JSONArray((List<?>) items);
        return new JSONObject().put("res", a.length() == 0 ? -1 : 1).put(key, a).toString();
    }

    static String ok() throws JSONException {
        return new JSONObject().put("res", 1).toString();
    }

    static String fail(String msg) throws JSONException {
        return new JSONObject().put("res", 0).put("msg", msg).toString();
    }

    static void addAll(List<JSONObject> to, JSONArray from) throws JSONException {
        for (int i = 0; i < from.length(); i++) to.add(from.getJSONObject(i));
    }

    static int nextId(List<JSONObject> all) {
        int max = 0;
        for (JSONObject o : all) max = Math.max(max, o.optInt("ID"));
        return max + 1;
    }

    int nextChatId() {
        return chats.isEmpty() ? 1 : chats.get(chats.size() - 1).optInt("id") + 1;
    }

    static int num(Map<String, String> q, String key) {
        return (int) parse(q.get(key));
    }

    static double parse(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Whether the app counts money in rials (login's isrial; rials when it is not given). */
    boolean rial() {
        return settings.isNull("isrial") || settings.optBoolean("isrial");
    }

    /** Whole days from a yyyy/MM/dd date to today. */
    static long daysSince(String date) {
        try {
            return ChronoUnit.DAYS.between(LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy/MM/dd")), LocalDate.now());
        } catch (DateTimeParseException e) {
            return Long.MAX_VALUE;
        }
    }

    static String today() {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
    }

    static String now() {
        return new SimpleDateFormat("HH:mm").format(new Date());
    }
}
