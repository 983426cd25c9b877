// Stands in for the app's server (mobile API, alert and roaming feeds, area shapes, CAP documents,
// criteria lists, receipt/poll URLs): answers from a data folder and records every request.
package com.zalvovo.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlertServer {

    public static class Request {
        public final String method, path, query, body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final String OK = "{\"status\":\"ok\"}";
    private static final String AREAS = "mobile/v2/areas";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(now|base)(?:([+-]\\d+)([smhd]))?\\}");
    private static final ChronoUnit[] UNITS = {ChronoUnit.SECONDS, ChronoUnit.MINUTES, ChronoUnit.HOURS, ChronoUnit.DAYS};
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private volatile boolean print;

    private AlertServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "alert-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static AlertServer start(int port, File dataDir) {
        try {
            AlertServer s = new AlertServer(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0), dataDir);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    /** What the server keeps for a registration id: type, prefs, areas, location, geocodes, welcome, receipts. */
    public synchronized JsonObject device(String regId) {
        JsonObject d = devices.get(regId);
        return d == null ? null : d.deepCopy();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        AlertServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        s.print = true;
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), query == null ? "" : query,
                new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        synchronized (this) {
            requests.add(r);
        }
        if (print) System.out.println(r);
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object answer = answer(r);
            if (answer == null) {
                status = 404;
                out = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            } else if (answer instanceof File) {
                File f = (File) answer;
                out = Files.readAllBytes(f.toPath());
                if (f.getName().endsWith(".json")) out = fill(new String(out, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                else type = contentType(f.getName());
            } else {
                out = (answer instanceof String ? (String) answer : GSON.toJson((JsonElement) answer)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = ("{\"error\":" + GSON.toJson(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(Request r) throws IOException {
        Map<String, String> q = params(r.query);
        if (r.method.equals("POST")) {
            Map<String, String> form = params(r.body);
            if (r.path.endsWith("/register/")) return register(form.get("id"), form.get("old_id"), form.get("type"));
            if (r.path.endsWith("/pref/")) return put(first(json(r.body), "regid"), "prefs", json(r.body));
            if (r.path.endsWith("/device_areas/")) return put(q.get("reg_id"), "areas", json(r.body).get("areas"));
            if (r.path.endsWith("/welcome/")) return put(form.get("id"), "welcome", GSON.toJsonTree(true));
            if (r.path.endsWith("/receipt/")) return receipt(form.get("id"), form.get("alert_id"));
            if (r.path.endsWith("/location/")) return location(json(r.body));
            return null;
        }
        if (r.path.endsWith("/geocode_lookup/")) return lookup(q);
        File f = new File(dataDir, r.path);
        if (f.isFile()) return f;
        if (q.containsKey("reg_id")) return receipt(q.get("reg_id"), r.path + (q.containsKey("option") ? "?option=" + q.get("option") : ""));
        return null;
    }

    private synchronized JsonObject dev(String regId) {
        return devices.computeIfAbsent(String.valueOf(regId), k -> new JsonObject());
    }

    private synchronized String put(String regId, String key, JsonElement value) {
        dev(regId).add(key, value);
        return OK;
    }

    private synchronized String register(String id, String oldId, String type) {
        if (oldId != null && !oldId.isEmpty() && !oldId.equals(id) && devices.containsKey(oldId)) {
            devices.put(id, devices.remove(oldId));
        }
        dev(id).addProperty("type", type);
        return OK;
    }

    private synchronized String receipt(String regId, String what) {
        JsonObject d = dev(regId);
        if (!d.has("receipts")) d.add("receipts", new JsonArray());
        d.getAsJsonArray("receipts").add(what);
        return OK;
    }

    private JsonObject location(JsonObject body) throws IOException {
        String lat = first(body, "latitude", "lat"), lng = first(body, "longitude", "lng", "lon");
        JsonArray codes = new JsonArray();
        if (lat != null && !lat.isEmpty() && lng != null && !lng.isEmpty()) {
            double[] p = {Double.parseDouble(lat), Double.parseDouble(lng)};
            for (Area a : areas()) if (a.contains(p)) codes.add(a.code);
        }
        String regId = first(body, "regid", "reg_id", "id");
        put(regId, "location", GSON.toJsonTree(lat == null || lat.isEmpty() ? "" : lat + "," + lng));
        put(regId, "geocodes", codes);
        JsonObject data = new JsonObject();
        data.add("geocodes", codes);
        JsonObject res = new JsonObject();
        res.add("data", data);
        return res;
    }

    /** Areas containing the centre, or (with no centre) touching the bounds box, at one level: provinces
     *  for result-level AdministrativeArea or when no finer area is hit, else the finer areas. */
    private JsonArray lookup(Map<String, String> q) throws IOException {
        String center = q.get("center"), bounds = q.get("bounds"), name = q.get("name");
        List<Area> hits = new ArrayList<>();
        for (Area a : areas()) {
            if (center != null && !center.isEmpty() ? a.contains(point(center)) : bounds != null && !bounds.isEmpty() && a.intersects(bounds)) {
                hits.add(a);
            }
        }
        boolean provinces = "AdministrativeArea".equalsIgnoreCase(q.get("result-level")) || hits.stream().allMatch(a -> a.code.length() <= 2);
        hits.removeIf(a -> (a.code.length() <= 2) != provinces);
        hits.sort(Comparator.comparing((Area a) -> !a.name.equalsIgnoreCase(name)));
        JsonArray res = new JsonArray();
        for (Area a : hits) {
            JsonObject item = new JsonObject();
            item.addProperty("name", a.name);
            JsonArray codes = new JsonArray();
            codes.add(a.code);
            item.add("geocodes", codes);
            item.add("polygons", GSON.toJsonTree(a.texts));
            item.addProperty("confidence", 1);
            res.add(item);
        }
        return res;
    }

    private List<Area> areas() throws IOException {
        File dir = new File(dataDir, AREAS);
        List<Area> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : json(read(new File(dir, "index.json"))).entrySet()) {
            List<String> texts = new ArrayList<>();
            for (JsonElement p : json(read(new File(dir, e.getKey() + ".json"))).getAsJsonArray("polygon")) texts.add(p.getAsString());
            list.add(new Area(e.getKey(), e.getValue().getAsString(), texts));
        }
        return list;
    }

    private static class Area {
        final String code, name;
        final List<String> texts;
        final List<double[][]> rings = new ArrayList<>();

        Area(String code, String name, List<String> texts) {
            this.code = code;
            this.name = name;
            this.texts = texts;
            for (String t : texts) {
                String[] pts = t.trim().split("\\s+");
                double[][] ring = new double[pts.length][];
                for (int i = 0; i < pts.length; i++) ring[i] = point(pts[i]);
                rings.add(ring);
            }
        }

        boolean contains(double[] p) {
            for (double[][] ring : rings) if (inside(ring, p)) return true;
            return false;
        }

        /** bounds = "swLat,swLng neLat,neLng". */
        boolean intersects(String bounds) {
            String[] b = bounds.trim().split("\\s+");
            double[] sw = point(b[0]), ne = point(b[1]);
            double[][] box = {sw, {sw[0], ne[1]}, ne, {ne[0], sw[1]}, sw};
            for (double[][] ring : rings) {
                for (double[] v : ring) if (v[0] >= sw[0] && v[0] <= ne[0] && v[1] >= sw[1] && v[1] <= ne[1]) return true;
                for (double[] c : box) if (inside(ring, c)) return true;
                for (int i = 0; i + 1 < ring.length; i++)
                    for (int j = 0; j + 1 < box.length; j++) if (cross(ring[i], ring[i + 1], box[j], box[j + 1])) return true;
            }
            return false;
        }
    }

    /** Ray casting; points are {lat, lng}. */
    private static boolean inside(double[][] ring, double[] p) {
        boolean in = false;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            double[] a = ring[i], b = ring[j];
            if ((a[0] > p[0]) != (b[0] > p[0]) && p[1] < (b[1] - a[1]) * (p[0] - a[0]) / (b[0] - a[0]) + a[1]) in = !in;
        }
        return in;
    }

    private static boolean cross(double[] a, double[] b, double[] c, double[] d) {
        return side(a, b, c) * side(a, b, d) <= 0 && side(c, d, a) * side(c, d, b) <= 0;
    }

    private static double side(double[] a, double[] b, double[] c) {
        return Math.signum((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]));
    }

    private static double[] point(String s) {
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    /** ${now}, ${now-2h}, ${now+30m} (units s, m, h, d) become ISO zoned date-times; ${base} the server URL. */
    private String fill(String text) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = url();
            if (m.group(1).equals("now")) {
                v = (m.group(2) == null ? now : now.plus(Long.parseLong(m.group(2)), UNITS["smhd".indexOf(m.group(3))]))
                        .format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            case "html": return "text/html; charset=utf-8";
            case "txt": case "md": return "text/plain; charset=utf-8";
            case "pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }

    private static Map<String, String> params(String s) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty() || s.trim().startsWith("{")) return map;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            map.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static JsonObject json(String s) {
        JsonElement e = JsonParser.parseString(s);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String first(JsonObject o, String... keys) {
        for (String k : keys) {
            if (o.has(k) && !o.get(k).isJsonNull()) return o.get(k).getAsString();
        }
        return null;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
