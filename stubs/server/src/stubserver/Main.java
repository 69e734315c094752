/*
 * Stand-in for the app's backend server (the PHP endpoints the app posts to under
 * .../CitizensPatrol/prod/src/ and .../CitizensPatrol/dev/src/). It is NOT the real backend: a small
 * in-memory replacement written from the app's own requests (ServerUtilities) and from the way the
 * app reads the replies (handleServerResponse and the receivers). Plain JDK (com.sun.net.httpserver).
 *
 * Run:   java stubs/server/src/stubserver/Main.java PORT        (PORT 0 = any free port)
 * Embed: Main s = new Main(); int port = s.start(0); ... s.received(); s.stop();
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Main {

    /** One request the stand-in received, with the reply it gave. */
    public static final class Request {
        public final String path, endpoint, reply;
        public final Map<String, String> params;
        public final int status;
        Request(String path, String endpoint, Map<String, String> params, int status, String reply) {
            this.path = path; this.endpoint = endpoint; this.params = Collections.unmodifiableMap(params);
            this.status = status; this.reply = reply;
        }
        public String param(String key) { return params.get(key); }
        @Override public String toString() { return path + " " + params + " -> " + status + " " + reply; }
    }

    /** An organization set up by its admin (vehicleRegister.php as Admin), filled by adminFunctions.php. */
    static final class Org {
        String code, adminCode;
        final Map<String, Map<String, String>> routes = new LinkedHashMap<>();
        final Map<String, Map<String, String>> drivers = new LinkedHashMap<>();
        final Map<String, Map<String, String>> vehicles = new LinkedHashMap<>();
    }

    /** Stops of one org/route (routeWayPoint.php); the counter is never reused. */
    static final class Route {
        int counter;
        final Map<String, Map<String, String>> stops = new LinkedHashMap<>();
    }

    /** One help request (help_request.php) and its helpers' statuses (helper_status.php). */
    static final class Help {
        int id;
        String status = "open";
        Map<String, String> requester;
        final Map<String, String> helpers = new LinkedHashMap<>();
    }

    private HttpServer http;
    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, List<String>> groups = new LinkedHashMap<>();
    private final Map<Integer, Help> helps = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> trips = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> subscriptions = new LinkedHashMap<>();
    private final Map<String, Org> orgs = new LinkedHashMap<>();
    private final List<Map<String, String>> vehicleUsers = new ArrayList<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> contacts = new LinkedHashMap<>();
    private final Map<String, byte[]> backups = new LinkedHashMap<>();
    private int helpSeq, broadcastSeq, replyStatus;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Main server = new Main();
        port = server.start(port);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/");
        System.out.println("defaults: server/prodServer http://127.0.0.1:" + port + "/CitizensPatrol/prod/src/, devServer .../dev/src/, trackmeServer .../CP/");
    }

    /** Starts listening on 127.0.0.1 (port 0 = any free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        if (http != null) return http.getAddress().getPort();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdownNow();
        http = null;
    }

    public int port() { return http == null ? -1 : http.getAddress().getPort(); }

    /** Every request received so far, oldest first. */
    public List<Request> received() {
        synchronized (received) { return new ArrayList<>(received); }
    }

    /** The requests received at one endpoint file name (e.g. "register.php"). */
    public List<Request> received(String endpoint) {
        List<Request> out = new ArrayList<>();
        for (Request r : received()) if (r.endpoint.equals(endpoint)) out.add(r);
        return out;
    }

    /** The latest request at that endpoint, or null. */
    public Request last(String endpoint) {
        List<Request> list = received(endpoint);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The uploaded database file of that name (db_Backup.php), or null. */
    public synchronized byte[] backup(String name) { return backups.get(name); }

    /** Forgets all state and the request log. */
    public synchronized void reset() {
        received.clear();
        users.clear(); groups.clear(); helps.clear(); trips.clear();
        subscriptions.clear(); orgs.clear(); vehicleUsers.clear(); routes.clear();
        contacts.clear(); backups.clear();
        helpSeq = broadcastSeq = 0;
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = new LinkedHashMap<>();
        int status = 200;
        String reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> files = new LinkedHashMap<>();
            if (ctype.toLowerCase(Locale.ROOT).startsWith("multipart/")) parseMultipart(body, ctype, params, files);
            else parseForm(new String(body, StandardCharsets.UTF_8), params);
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                reply = json(result("Only POST is served here"));
            } else {
                synchronized (this) {
                    replyStatus = 200;
                    reply = dispatch(endpoint, params, files);
                    status = replyStatus;
                }
                if (reply == null) {
                    status = 404;
                    reply = json(result("Unknown endpoint " + endpoint));
                }
            }
        } catch (Exception e) {
            status = 500;
            reply = json(result("Failed: " + e));
        }
        received.add(new Request(path, endpoint, params, status, reply));
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts become params, file parts go to files (by file name). */
    private static void parseMultipart(byte[] body, String ctype, Map<String, String> params, Map<String, byte[]> files) {
        int b = ctype.indexOf("boundary=");
        if (b < 0) return;
        String boundary = "--" + ctype.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int pos = all.indexOf(boundary);
        while (pos >= 0) {
            int start = pos + boundary.length();
            if (all.startsWith("--", start)) break;
            int next = all.indexOf(boundary, start);
            if (next < 0) break;
            String part = all.substring(start, next);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String headers = part.substring(0, split);
                String data = part.substring(split + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                String name = attr(headers, "name");
                String file = attr(headers, "filename");
                if (file != null) files.put(file, data.getBytes(StandardCharsets.ISO_8859_1));
                if (name != null) params.put(name, file != null ? file : new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        for (String piece : headers.split("[;\r\n]")) {
            String t = piece.trim();
            if (t.startsWith(key + "=")) return t.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    // ---------------------------------------------------------------- endpoints

    private String dispatch(String endpoint, Map<String, String> p, Map<String, byte[]> files) {
        switch (endpoint) {
            case "register.php": return register(p);
            case "unregister.php": return unregister(p);
            case "groupregister.php": return groupRegister(p);
            case "groupbroadcast.php": return groupBroadcast(p);
            case "help_request.php": return helpRequest(p);
            case "helper_status.php": return helperStatus(p);
            case "trackme.php": return trackMe(p);
            case "update_location.php": return updateLocation(p);
            case "geoFenceEvent.php": return geoFenceEvent(p);
            case "subs_request.php": return subscription(p);
            case "vehicleRegister.php": return vehicleRegister(p);
            case "vehicleUpdate.php": return vehicleUpdate(p);
            case "adminFunctions.php": return adminFunctions(p);
            case "routeWayPoint.php": return routeWayPoint(p);
            case "contactTracker.php": return contactTracker(p);
            case "vehicle_get_details.php": return vehicleGetDetails(p);
            case "vehicleAdminRefresh.php": return vehicleAdminRefresh(p);
            case "db_Backup.php": return dbBackup(p, files);
            default: return null;
        }
    }

    private String register(Map<String, String> p) {
        String phone = v(p, "phone"), name = v(p, "name");
        if (phone.isEmpty() || name.isEmpty()) return json(result("Name and phone are required"));
        boolean known = users.containsKey(phone);
        Map<String, String> u = new LinkedHashMap<>(p);
        u.remove("flavor");
        u.remove("server");
        users.put(phone, u);
        return json(result("Success", "message", (known ? "Updated " : "Registered ") + name, "users", users.size()));
    }

    private String unregister(Map<String, String> p) {
        String phone = v(p, "phone");
        if (users.remove(phone) == null) return json(result("Not registered"));
        groups.remove(phone);
        return json(result("Success", "message", "Unregistered " + phone, "users", users.size()));
    }

    private String groupRegister(Map<String, String> p) {
        String phone = v(p, "phone");
        if (!users.containsKey(phone)) return json(result("Phone not registered"));
        List<String> list = new ArrayList<>();
        for (String g : new String[]{v(p, "group1"), v(p, "group2"), v(p, "group3")}) if (!g.trim().isEmpty()) list.add(g.trim());
        groups.put(phone, list);
        return json(result("Success", "groups", list));
    }

    private String groupBroadcast(Map<String, String> p) {
        String phone = v(p, "phone"), group = v(p, "broadcast_group").trim(), msg = v(p, "broadcast_msg");
        if (msg.trim().isEmpty() || group.isEmpty()) return json(result("Group and message are required"));
        List<String> to = new ArrayList<>();
        if ("Yes".equals(v(p, "msgVehicleUser"))) {
            String code = v(p, "vehicle_track_code");
            for (Map<String, String> r : vehicleUsers) {
                String parts = r.get("org") + r.get("route") + r.get("vehicle");
                if (!r.get("phone").equals(phone) && code.length() == parts.length() && code.contains(r.get("org"))
                        && code.contains(r.get("route")) && code.contains(r.get("vehicle")) && !to.contains(r.get("phone"))) to.add(r.get("phone"));
            }
        } else {
            for (Map.Entry<String, List<String>> e : groups.entrySet())
                if (!e.getKey().equals(phone) && e.getValue().contains(group)) to.add(e.getKey());
        }
        if (to.isEmpty()) return json(result("No members found for " + group, "delivered", 0));
        return json(result("Success", "id", ++broadcastSeq, "delivered", to.size()));
    }

    private String helpRequest(Map<String, String> p) {
        String phone = v(p, "phone"), type = v(p, "help_type");
        if (phone.isEmpty()) return json(result("Phone is required"));
        if (type.equals("i_need_help_cancel")) {
            int closed = 0;
            for (Help h : helps.values())
                if (h.status.equals("open") && h.requester.get("phone").equals(phone)) { h.status = "cancelled"; closed++; }
            return closed == 0 ? json(result("No open help request")) : json(result("Success", "cancelled", closed));
        }
        if (!type.equals("i_need_help")) return json(result("Unknown help_type " + type));
        for (Help h : helps.values()) if (h.status.equals("open") && h.requester.get("phone").equals(phone)) h.status = "replaced";
        Help h = new Help();
        h.id = ++helpSeq;
        h.requester = new LinkedHashMap<>(p);
        helps.put(h.id, h);
        return json(result("Success", "requestID", String.valueOf(h.id), "testmode", v(p, "testmode")));
    }

    private String helperStatus(Map<String, String> p) {
        Help h = helps.get((int) num(v(p, "requestID")));
        if (h == null) return json(result("Help request not found"));
        String type = v(p, "help_type");
        String status = type.equals("acceptHelp") ? "accepted" : type.equals("rejectHelp") ? "rejected"
                : type.equals("acceptRejectHelp") ? "withdrawn" : null;
        if (status == null) return json(result("Unknown help_type " + type));
        int n = 0;
        for (String ph : v(p, "helperPhone").split(",")) if (!ph.trim().isEmpty()) { h.helpers.put(ph.trim(), status); n++; }
        if (n == 0) return json(result("Helper phone is required"));
        return json(result("Success", "requestID", String.valueOf(h.id), "helpers", h.helpers));
    }

    private String trackMe(Map<String, String> p) {
        String phone = v(p, "phone"), status = v(p, "trackMeStatus");
        if (phone.isEmpty() || status.isEmpty()) return json(result("Phone and status are required"));
        if (status.equals("deleted")) {
            String[] dates = v(p, "start_date").split(","), times = v(p, "start_time").split(",");
            int n = 0;
            for (int i = 0; i < dates.length && i < times.length; i++)
                if (trips.remove(phone + "|" + dates[i].trim() + "|" + times[i].trim()) != null) n++;
            return n == 0 ? json(result("No matching trips")) : json(result("Success", "deleted", n));
        }
        String key = phone + "|" + v(p, "start_date") + "|" + v(p, "start_time");
        Map<String, Object> trip = trips.get(key);
        if (status.equals("new") || status.startsWith("help_new")) {
            trip = new LinkedHashMap<>();
            trips.put(key, trip);
        } else if (trip == null) {
            return json(result("Trip not found"));
        }
        trip.put("status", status.contains("closed") ? "closed" : "open");
        return json(result("Success", "trackMeStatus", trip.get("status")));
    }

    private String updateLocation(Map<String, String> p) {
        String phone = v(p, "phone");
        if (phone.isEmpty()) return json(result("Phone is required"));
        String moved = "";
        Org o = orgs.get(v(p, "org_code"));
        if (o != null && o.vehicles.containsKey(v(p, "vehicle_code"))) {
            Map<String, String> veh = o.vehicles.get(v(p, "vehicle_code"));
            veh.putAll(map("latitude", v(p, "my_latitude"), "longitude", v(p, "my_longitude"), "altitude", v(p, "my_altitude"),
                    "active_route", v(p, "route_code")));
            moved = veh.get("vehicle");
        }
        return json(result("Success", "vehicle", moved));
    }

    private String geoFenceEvent(Map<String, String> p) {
        if (v(p, "phone").isEmpty() || v(p, "eventType").isEmpty()) return json(result("Phone and event type are required"));
        return json(result("Success"));
    }

    private String subscription(Map<String, String> p) {
        String phone = v(p, "phone"), type = v(p, "request_type");
        if (phone.isEmpty()) return json(result("Phone is required"));
        if (type.equals("reset")) {
            return subscriptions.remove(phone) == null ? json(result("No subscription found"))
                    : json(result("Success", "status", "Reset"));
        }
        if (!type.equals("subscribe")) return json(result("Unknown request_type " + type));
        if (v(p, "group_id").trim().isEmpty() || !v(p, "email").contains("@"))
            return json(result("Group Id and a valid e-mail are required"));
        subscriptions.put(phone, map("group_id", v(p, "group_id"), "email", v(p, "email"), "name", v(p, "name"), "status", "Requested"));
        return json(result("Success", "status", "Requested", "group_id", v(p, "group_id")));
    }

    private String vehicleRegister(Map<String, String> p) {
        String role = v(p, "vehicleUserType"), code = v(p, "vehicleOrgCode");
        Org o = orgs.get(code);
        if (role.equals("Admin")) {
            if (o != null && !o.adminCode.equals(v(p, "vehicleAdmin")))
                return json(result("Organization already registered with another Admin Code"));
            boolean known = o != null;
            if (o == null) {
                if (code.isEmpty() || v(p, "vehicleAdmin").isEmpty()) return json(result("Organization and Admin Code are required"));
                o = new Org(); o.code = code; o.adminCode = v(p, "vehicleAdmin");
                orgs.put(code, o);
            }
            return json(result("Success", "message", known ? "Admin already registered" : "Admin registered"));
        }
        if (o == null) return json(result("Organization not found"));
        String[] rv = routeAndVehicle(o, v(p, "vehicleCode"), v(p, "vehicleRoute"));
        if (rv == null) return json(result("Route or Vehicle not found"));
        vehicleUsers.removeIf(r -> r.get("phone").equals(v(p, "phone")) && r.get("org").equals(code)
                && r.get("route").equals(rv[0]) && r.get("vehicle").equals(rv[1]));
        vehicleUsers.add(map("role", role, "org", code, "route", rv[0], "vehicle", rv[1], "phone", v(p, "phone"), "active", "No"));
        return json(result("Success", "message", role + " registered for " + rv[1] + " on " + rv[0]));
    }

    private String vehicleUpdate(Map<String, String> p) {
        String phone = v(p, "phone"), code = v(p, "vehicleOrgCode"), active = v(p, "vehicleActive");
        int n = 0;
        for (Map<String, String> r : vehicleUsers) {
            if (!r.get("phone").equals(phone)) continue;
            if (!code.equals("All")) {
                if (!r.get("org").equals(code)) continue;
                Org o = orgs.get(code);
                String[] rv = o == null ? null : routeAndVehicle(o, v(p, "vehicleCode"), v(p, "vehicleRoute"));
                if (rv == null || !r.get("route").equals(rv[0]) || !r.get("vehicle").equals(rv[1])) continue;
                Map<String, String> veh = o.vehicles.get(rv[1]);
                veh.putAll(map("latitude", v(p, "myLatitude"), "longitude", v(p, "myLongitude"), "altitude", v(p, "myAltitude")));
                if (r.get("role").equals("Driver")) {
                    boolean on = active.equals("Yes");
                    veh.putAll(map("active_route", on ? rv[0] : "", "active_driver_name", on ? v(p, "name") : "",
                            "active_driver_phone", on ? phone : "", "active_driver_email", on ? v(p, "email") : ""));
                }
            }
            r.put("active", active);
            n++;
        }
        return n == 0 ? json(result("Vehicle registration not found")) : json(result("Success", "updated", n));
    }

    private String adminFunctions(Map<String, String> p) {
        Org o = orgs.get(v(p, "adminOrgCode"));
        if (o == null) return json(result("Organization not found"));
        if (!o.adminCode.equals(v(p, "adminCode"))) return json(result("Invalid Admin Code"));
        String type = v(p, "vehicleAdminType"), op = v(p, "OperationType"), key;
        Map<String, Map<String, String>> table;
        Map<String, String> row;
        switch (type) {
            case "Route":
                table = o.routes; key = v(p, "adminRouteCode");
                row = map("route", key, "route_desc", v(p, "adminRouteDesc"), "track_active", "No");
                break;
            case "Driver":
                table = o.drivers; key = v(p, "adminDriverCode").isEmpty() ? v(p, "adminDriverLicense") : v(p, "adminDriverCode");
                row = map("code", key, "name", v(p, "adminDriverName"), "phone", v(p, "adminDriverPhone"),
                        "email", v(p, "adminDriverEmail"), "license", v(p, "adminDriverLicense"),
                        "validity", v(p, "adminDriverValidity"), "active_vehicle", "", "active_route", "");
                break;
            case "Vehicle":
                table = o.vehicles; key = v(p, "adminVehicleCode");
                row = map("vehicle", key, "vehicle_type", v(p, "adminVehicleType"), "capacity_max", v(p, "adminVehicleCapMax"),
                        "capacity_utilized", "0", "latitude", "", "longitude", "", "altitude", "", "active_route", "",
                        "active_driver_name", "", "active_driver_phone", "", "active_driver_email", "");
                break;
            default:
                return json(result("Unknown admin type " + type));
        }
        if (key.trim().isEmpty()) return json(result(type + " code is required"));
        Map<String, String> old = table.get(key);
        switch (op) {
            case "New":
                if (old != null) return json(result(type + " already exists"));
                table.put(key, row);
                break;
            case "Update":
                if (old == null) return json(result(type + " not found"));
                for (Map.Entry<String, String> e : row.entrySet())
                    if (!e.getValue().isEmpty() && !e.getKey().startsWith("active") && !e.getKey().equals("capacity_utilized")
                            && !e.getKey().equals("track_active")) old.put(e.getKey(), e.getValue());
                break;
            case "Delete":
                if (table.remove(key) == null) return json(result(type + " not found"));
                break;
            default:
                return json(result("Unknown OperationType " + op));
        }
        return json(result("Success", "OperationType", op, "count", table.size()));
    }

    private String routeWayPoint(Map<String, String> p) {
        String op = v(p, "opType"), org = v(p, "vehicleOrgCode"), route = v(p, "vehicleRoute");
        if (org.isEmpty() || route.isEmpty()) return json(result("Organization and route are required", "opType", op));
        Route r = routes.computeIfAbsent(org + "|" + route, k -> new Route());
        String counter = v(p, "waypt_counter");
        switch (op) {
            case "Get":
                List<Map<String, String>> list = new ArrayList<>(r.stops.values());
                return json(result("Success", "opType", op, "waypoints", list));
            case "Add":
                if (v(p, "routeStopName").trim().isEmpty() || !isNum(v(p, "vehicleLat")) || !isNum(v(p, "vehicleLong")))
                    return json(result("Stop name and position are required", "opType", op, "waypt_counter", ""));
                String c = String.valueOf(++r.counter);
                r.stops.put(c, map("org_code", org, "route_code", route, "waypt_counter", c, "waypt_name", v(p, "routeStopName"),
                        "loc_lat", v(p, "vehicleLat"), "loc_long", v(p, "vehicleLong")));
                return json(result("Success", "opType", op, "waypt_counter", c));
            case "Update":
                Map<String, String> stop = r.stops.get(counter);
                if (stop == null) return json(result("Route stop not found", "opType", op));
                if (!v(p, "routeStopName").trim().isEmpty()) stop.put("waypt_name", v(p, "routeStopName"));
                if (isNum(v(p, "vehicleLat")) && isNum(v(p, "vehicleLong"))) {
                    stop.putAll(map("loc_lat", v(p, "vehicleLat"), "loc_long", v(p, "vehicleLong")));
                }
                return json(result("Success", "opType", op, "waypt_counter", counter));
            case "Delete":
                if (r.stops.remove(counter) == null) return json(result("Route stop not found", "opType", op));
                return json(result("Success", "opType", op, "waypt_counter", counter));
            default:
                return json(result("Unknown opType " + op, "opType", op));
        }
    }

    private String contactTracker(Map<String, String> p) {
        String me = v(p, "phone"), other = v(p, "requesterPhone"), type = v(p, "requestType"), flag = v(p, "actionFlag");
        Map<String, String> out = map("reqType", type, "reqName", users.containsKey(other) ? users.get(other).get("name") : "",
                "reqPhone", other, "update_id", v(p, "update_id"));
        String key = me + "|" + other + "|" + type;
        String status, msg;
        if (other.isEmpty() || other.equals(me) || !(type.equals("Request") || type.equals("Share"))) {
            status = "Invalid"; msg = "Invalid contact request";
        } else if (flag.equals("Delete")) {
            status = "Deleted"; msg = contacts.remove(key) == null ? "Contact not found on server" : "Contact removed";
        } else if (flag.equals("Disabled") || v(p, "requesterStatus").equals("Disabled")) {
            Map<String, String> c = contacts.get(key);
            if (c != null) c.put("status", "Disabled");
            status = "Disabled"; msg = "Contact tracking disabled";
        } else if (!users.containsKey(other)) {
            status = "Invalid"; msg = other + " is not registered";
        } else if (expired(v(p, "validityDTM"))) {
            status = "Expired"; msg = "Contact tracking period has expired";
        } else {
            String name = users.get(other).get("name");
            if (type.equals("Share")) {
                status = "Active"; msg = "Location shared with " + name;
                Map<String, String> asked = contacts.get(other + "|" + me + "|Request");
                if (asked != null && asked.get("status").equals("InApproval")) asked.put("status", "Active");
            } else {
                Map<String, String> shared = contacts.get(other + "|" + me + "|Share");
                boolean approved = shared != null && shared.get("status").equals("Active");
                status = approved ? "Active" : "InApproval"; msg = approved ? "Request approved by " + name : "Request sent to " + name;
            }
            contacts.put(key, map("status", status));
        }
        out.put("reqStatus", status);
        out.put("reqResult", msg);
        return json(out);
    }

    private String vehicleGetDetails(Map<String, String> p) {
        String role = v(p, "vehicleUserType");
        Org o = orgs.get(v(p, "vehicleOrgCode"));
        String res, org = "", address = "", desc = "", validity = "";
        if (o == null) {
            res = role.equals("Admin") ? "Admin Details not found" : "Organization not found";
        } else if (role.equals("Admin")) {
            if (o.adminCode.equals(v(p, "vehicleAdmin"))) {
                res = "Admin Details found!";
                org = o.code;
                address = "Routes: " + o.routes.size() + ", Drivers: " + o.drivers.size() + ", Vehicles: " + o.vehicles.size();
            } else {
                res = "Admin Details not found";
            }
        } else {
            Map<String, String> driver = null;
            if (role.equals("Driver")) {
                for (Map<String, String> d : o.drivers.values())
                    if (!v(p, "driverCode").isEmpty() && (d.get("license").equals(v(p, "driverCode")) || d.get("code").equals(v(p, "driverCode")))) driver = d;
            }
            String[] rv = routeAndVehicle(o, v(p, "vehicleCode"), v(p, "vehicleRoute"));
            if (role.equals("Driver") && driver == null) {
                res = "License Details not found";
            } else if (driver != null && expired(driver.get("validity"))) {
                res = "License is expired";
                validity = driver.get("validity");
            } else if (rv == null) {
                res = "Vehicle details not found";
            } else {
                res = "Vehicle details found!";
                Map<String, String> veh = o.vehicles.get(rv[1]);
                org = o.code;
                address = veh.get("vehicle") + " (" + veh.get("vehicle_type") + ", capacity " + veh.get("capacity_max") + ")";
                desc = o.routes.get(rv[0]).get("route_desc");
                validity = driver == null ? "" : driver.get("validity");
            }
        }
        return json(map("vehicleOrg", org, "vehicleAddress", address, "route_desc", desc, "userType", role,
                "driverLicenseValidity", validity, "reqResult", res));
    }

    private String vehicleAdminRefresh(Map<String, String> p) {
        if (!v(p, "vehicleUserType").equals("Admin")) return json(result("Not an Admin"));
        Org o = orgs.get(v(p, "vehicleOrgCode"));
        if (o == null) return json(result("Organization not found"));
        if (!o.adminCode.equals(v(p, "vehicleAdmin"))) return json(result("Invalid Admin Code"));
        List<Map<String, String>> capacity = new ArrayList<>();
        for (Map<String, String> veh : o.vehicles.values()) {
            for (String route : o.routes.keySet()) {
                long users = vehicleUsers.stream().filter(r -> r.get("org").equals(o.code) && r.get("vehicle").equals(veh.get("vehicle"))
                        && r.get("route").equals(route) && r.get("role").equals("User") && r.get("active").equals("Yes")).count();
                if (users > 0 || route.equals(veh.get("active_route")))
                    capacity.add(map("vehicle_code", veh.get("vehicle"), "route_code", route, "vehicle_type", veh.get("vehicle_type"),
                            "cap_max", veh.get("capacity_max"), "cap_util", String.valueOf(users),
                            "active", route.equals(veh.get("active_route")) ? "Yes" : "No"));
            }
        }
        Map<String, Object> out = result("Refresh", "vehicleOrg", o.code);
        out.put("routes", new ArrayList<>(o.routes.values()));
        out.put("drivers", new ArrayList<>(o.drivers.values()));
        out.put("vehicles", new ArrayList<>(o.vehicles.values()));
        out.put("capacity", capacity);
        return json(out);
    }

    private String dbBackup(Map<String, String> p, Map<String, byte[]> files) {
        if (files.isEmpty()) {
            replyStatus = 400;   // the uploader judges by the HTTP status
            return json(result("No file received"));
        }
        Map.Entry<String, byte[]> f = files.entrySet().iterator().next();
        backups.put(f.getKey(), f.getValue());
        p.put("bytes", String.valueOf(f.getValue().length));
        return json(result("Success", "file", f.getKey(), "bytes", f.getValue().length, "mode", v(p, "mode")));
    }

    // ---------------------------------------------------------------- helpers

    /** [route code, vehicle code] of the org; the app sends them in either slot, so both orders are tried. */
    private static String[] routeAndVehicle(Org o, String a, String b) {
        if (o.routes.containsKey(a) && o.vehicles.containsKey(b)) return new String[]{a, b};
        if (o.routes.containsKey(b) && o.vehicles.containsKey(a)) return new String[]{b, a};
        return null;
    }

    /** True when the date/time text lies in the past (formats the app uses); false when empty or unreadable. */
    static boolean expired(String text) {
        if (text == null || text.trim().isEmpty()) return false;
        for (String f : new String[]{"yyyy-MMM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "dd-MMM-yy HH:mm:ss"}) {
            try { return LocalDateTime.parse(text.trim(), DateTimeFormatter.ofPattern(f, Locale.US)).isBefore(LocalDateTime.now()); }
            catch (Exception ignored) { }
        }
        for (String f : new String[]{"yyyy/MM/dd", "yyyy-MM-dd", "dd-MMM-yyyy", "MM/dd/yyyy"}) {
            try { return LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern(f, Locale.US)).isBefore(LocalDate.now()); }
            catch (Exception ignored) { }
        }
        return false;
    }

    private static boolean isNum(String s) {
        try { Double.parseDouble(s.trim()); return true; } catch (Exception e) { return false; }
    }

    private static double num(String s) { return isNum(s) ? Double.parseDouble(s.trim()) : -1; }

    private static String v(Map<String, String> p, String key) { String s = p.get(key); return s == null ? "" : s; }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    private static Map<String, Object> result(String reqResult, Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("reqResult", reqResult);
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    /** Minimal JSON writer: maps, lists, strings, numbers, booleans. */
    static String json(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(String.valueOf(e.getKey())) + ":" + json(e.getValue()));
            return j.toString();
        }
        if (o instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object x : (List<?>) o) j.add(json(x));
            return j.toString();
        }
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
