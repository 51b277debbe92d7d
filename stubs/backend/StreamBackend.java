/*
 * Stand-in for the streaming backend that PlayerActivity calls (the real one can't be had here).
 * A plain JDK HTTP/HTTPS server on 127.0.0.1:80 and :443 that answers only the calls the player makes,
 * computed from stubs/catalog.json; it keeps each POSTed progress save and admin request and prints one
 * line for each. The build maps the player's host names to 127.0.0.1 (jdk.net.hosts.file) and makes the
 * self-signed certificate that the test and start JVMs trust (javax.net.ssl.trustStore).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamBackend {

    private static StreamBackend running;

    private final JSONObject catalog;
    private final List<JSONObject> received = new ArrayList<>();

    private StreamBackend(JSONObject catalog) {
        this.catalog = catalog;
    }

    /** Starts the stand-in once per class loader; later calls return the running one. */
    public static synchronized StreamBackend start() throws Exception {
        if (running != null) return running;
        String catalogPath = System.getProperty("stub.catalog", "stubs/catalog.json");
        StreamBackend backend = new StreamBackend(new JSONObject(
                new String(Files.readAllBytes(Paths.get(catalogPath)), StandardCharsets.UTF_8)));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", backend::handle);
        http.start();

        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", backend::handle);
        https.start();

        running = backend;
        return backend;
    }

    /** The POSTs kept so far whose path ends with the given suffix: {path, secure, device, auth, body}. */
    public synchronized List<JSONObject> received(String pathSuffix) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : received) {
            if (r.optString("path").endsWith(pathSuffix)) out.add(r);
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JSONObject vtt = catalog.getJSONObject("vtt");
            if ("POST".equals(ex.getRequestMethod())) {
                keep(ex, path);
            } else if (path.startsWith("/api/streams/")) {
                String[] parts = path.split("/");
                JSONObject title = findById(Integer.parseInt(parts[4]), parts[3]);
                if (title != null && !title.optBoolean("fallback_only")) {
                    streams(ex, title, q.get("season"), q.get("episode"));
                } else {
                    send(ex, 404, "application/json", "{\"error\":\"not found\"}");
                }
            } else if (path.equals("/app/api.php") && "play".equals(q.get("action"))) {
                int id = parseInt(q.get("tmdb"));
                JSONObject title = id > 0 ? findById(id, q.get("type")) : findByTitle(q.get("title"), q.get("type"));
                streams(ex, title, q.get("s"), q.get("e"));
            } else if (path.equals("/app/subtitles.php")) {
                subtitles(ex, findById(parseInt(q.get("tmdb")), q.get("type")), q.get("season"), q.get("episode"));
            } else if (path.equals("/app/tmdb.php") && "search".equals(q.get("action"))) {
                search(ex, q.getOrDefault("q", ""));
            } else if (path.equals("/app/tmdb.php") && "season".equals(q.get("action"))) {
                season(ex, findById(parseInt(q.get("id")), "tv"), q.get("season"));
            } else if (path.startsWith("/app/subs/") && vtt.has(path.substring("/app/subs/".length()))) {
                send(ex, 200, "text/vtt", vtt.getString(path.substring("/app/subs/".length())));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void keep(HttpExchange ex, String path) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject record = new JSONObject();
        record.put("path", path);
        record.put("secure", ex instanceof HttpsExchange);
        record.put("device", ex.getRequestHeaders().getFirst("X-Device-Id"));
        record.put("auth", ex.getRequestHeaders().getFirst("Authorization"));
        record.put("body", new JSONObject(body));
        synchronized (this) {
            received.add(record);
        }
        System.out.println("[stand-in] POST " + path + " " + record);
        send(ex, 200, "application/json", "{\"success\":true}");
    }

    private void streams(HttpExchange ex, JSONObject title, String season, String episode) throws Exception {
        JSONObject holder = entry(title, season, episode);
        JSONArray streams = holder != null ? holder.optJSONArray("streams") : null;
        if (streams == null) streams = new JSONArray();
        JSONObject out = new JSONObject();
        if (title != null) out.put("tmdb", title.getInt("id"));
        out.put("streams", streams);
        send(ex, 200, "application/json", out.toString());
    }

    private void subtitles(HttpExchange ex, JSONObject title, String season, String episode) throws Exception {
        JSONObject holder = entry(title, season, episode);
        JSONArray subs = holder != null ? holder.optJSONArray("subtitles") : null;
        send(ex, 200, "application/json", new JSONObject().put("subtitles", subs != null ? subs : new JSONArray()).toString());
    }

    private void search(HttpExchange ex, String text) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray titles = catalog.getJSONArray("titles");
        for (int i = 0; i < titles.length(); i++) {
            JSONObject t = titles.getJSONObject(i);
            if (!text.isEmpty() && t.getString("title").toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                items.put(new JSONObject().put("id", t.getInt("id")).put("type", t.getString("type")).put("title", t.getString("title")));
            }
        }
        send(ex, 200, "application/json", new JSONObject().put("items", items).toString());
    }

    private void season(HttpExchange ex, JSONObject title, String season) throws Exception {
        JSONArray episodes = new JSONArray();
        JSONArray source = title != null ? title.getJSONObject("seasons").optJSONArray(String.valueOf(season)) : null;
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject e = source.getJSONObject(i);
            episodes.put(new JSONObject().put("episode_number", e.getInt("episode_number")).put("name", e.getString("name"))
                    .put("still", e.optString("still")).put("runtime", e.optInt("runtime")));
        }
        send(ex, 200, "application/json", new JSONObject().put("episodes", episodes).toString());
    }

    /** What holds a title's streams and subtitles: the title itself, or for a series the given episode. */
    private JSONObject entry(JSONObject title, String season, String episode) throws Exception {
        return title != null && "tv".equals(title.optString("type")) ? episode(title, season, episode) : title;
    }

    private JSONObject episode(JSONObject title, String season, String episode) throws Exception {
        JSONArray episodes = title.getJSONObject("seasons").optJSONArray(String.valueOf(parseInt(season)));
        for (int i = 0; episodes != null && i < episodes.length(); i++) {
            if (episodes.getJSONObject(i).getInt("episode_number") == parseInt(episode)) return episodes.getJSONObject(i);
        }
        return null;
    }

    /** The title with this id, of the given type where one is given ("series" is a tv title). */
    private JSONObject findById(int id, String type) throws Exception {
        if ("series".equals(type)) type = "tv";
        JSONArray titles = catalog.getJSONArray("titles");
        for (int i = 0; i < titles.length(); i++) {
            JSONObject t = titles.getJSONObject(i);
            if (t.getInt("id") == id && (type == null || type.equalsIgnoreCase(t.getString("type")))) return t;
        }
        return null;
    }

    private JSONObject findByTitle(String name, String type) throws Exception {
        JSONArray titles = catalog.getJSONArray("titles");
        for (int i = 0; name != null && i < titles.length(); i++) {
            JSONObject t = titles.getJSONObject(i);
            if (t.getString("title").equalsIgnoreCase(name) && (type == null || type.equalsIgnoreCase(t.getString("type")))) return t;
        }
        return null;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
