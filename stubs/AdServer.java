// Stand-in for the real ad server, for tests; it is not a rebuild of it. It answers ad requests
// from stubs/inventory.json, accepts pings and reports, answers parameter look-ups, serves files
// and records every request it gets.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET /ad?adtype=N&vid=V -> inventory[V][N] with "code":0, the vid, and "{server}" replaced by url();
 * {"code":120,"msg":"no ad"} when there is none; an entry's "delay" (ms) holds the answer back. /ping, /report -> 200 "ok".
 * /param?keys=a|b&.. -> {"params":[{"key":"a","values":[..]}]}: a key's value is the request's
 * query parameter of that name, "ip" the caller's address, "time" the server time (ms), a vid of the inventory
 * the URL of that vid's video, url()/file/VID.mp4; unknown keys are left out.
 * /file/NAME -> stubs/files/NAME, else generated: .html page, .png image, .apk zip, other bytes.
 */
public class AdServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JSONObject inventory;
    private final File files;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private AdServer(File dir) throws Exception {
        inventory = new JSONObject(new String(Files.readAllBytes(new File(dir, "inventory.json").toPath()),
                StandardCharsets.UTF_8));
        files = new File(dir, "files");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Serves the inventory of ./stubs (the project directory when run by Maven). */
    public static AdServer start() throws Exception {
        return start(new File("stubs"));
    }

    public static AdServer start(File dir) throws Exception {
        return new AdServer(dir);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Path and raw query of every request so far, in arrival order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String raw = ex.getRequestURI().getRawQuery();
        requests.add(path + (raw == null ? "" : "?" + raw));
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            if (path.equals("/ad")) {
                body = ad(q).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/param")) {
                body = param(q, ex).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/ping") || path.equals("/report")) {
                type = "text/plain";
                body = "ok".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/file/") && !path.contains("..")) {
                String name = path.substring(6);
                type = name.endsWith(".html") ? "text/html" : name.endsWith(".png") ? "image/png"
                        : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
                body = file(name);
            } else {
                status = 404;
                type = "text/plain";
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            type = "text/plain";
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String ad(Map<String, String> q) throws Exception {
        String vid = q.get("vid");
        JSONObject byType = vid == null ? null : inventory.optJSONObject(vid);
        JSONObject ad = byType == null || q.get("adtype") == null ? null : byType.optJSONObject(q.get("adtype"));
        if (ad == null) {
            return "{\"code\":120,\"msg\":\"no ad\"}";
        }
        Thread.sleep(ad.optLong("delay"));
        JSONObject out = new JSONObject(ad.toString());
        out.put("code", 0);
        out.put("vid", vid);
        return out.toString().replace("{server}", url());
    }

    private String param(Map<String, String> q, HttpExchange ex) throws Exception {
        JSONArray params = new JSONArray();
        String keys = q.get("keys");
        for (String key : keys == null ? new String[0] : keys.split("\\|")) {
            String value = key.equals("ip") ? ex.getRemoteAddress().getAddress().getHostAddress()
                    : key.equals("time") ? String.valueOf(System.currentTimeMillis())
                    : inventory.has(key) ? url() + "/file/" + key + ".mp4" : q.get(key);
            if (value != null) {
                params.put(new JSONObject().put("key", key).put("values", new JSONArray().put(value)));
            }
        }
        return new JSONObject().put("params", params).toString();
    }

    private byte[] file(String name) throws IOException {
        File f = new File(files, name);
        if (f.isFile()) {
            return Files.readAllBytes(f.toPath());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (name.endsWith(".html")) {
            out.write(("<!DOCTYPE html><html><head><title>" + name + "</title></head><body><div id=\"ad\">" + name
                    + "</div><script>document.title='ready';</script></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".png")) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, name.hashCode() & 0xffffff);
            ImageIO.write(image, "png", out);
        } else if (name.endsWith(".apk")) {
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(("<manifest package=\"" + name + "\"/>").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } else {
            byte[] bytes = new byte[4096];
            new Random(name.hashCode()).nextBytes(bytes);
            out.write(bytes);
        }
        return out.toByteArray();
    }
}
