/*
 * Stand-in for the radio firmware update server: a small HTTP server on a free loopback port that keeps
 * the firmware and bootloader versions published for each device type and hardware version, and
 * answers get.php?device_type=<type>&hardwarever=<version>&info[&type=boot] (the app POSTs it, the
 * controller GETs it) with <update version="..."/>, the highest version it keeps for them; 404 when
 * it keeps none. The app's setting is the system property update.url (its url()).
 * Run on its own: java standins.UpdateServer [port]
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer {
    private final HttpServer server;
    /** "type/hardware version/firmware" or ".../boot" -> the versions published. */
    private final Map<String, List<String>> versions = new ConcurrentHashMap<>();

    public UpdateServer(int port) throws IOException {
        publish("BT1", "1.2", false, "1.2.3");
        publish("BT1", "1.2", false, "1.2.10");
        publish("BT1", "1.2", true, "1.0.1");
        publish("TH1", "1.1", false, "1.1.4");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/get.php", this::handle);
        server.start();
    }

    /** The base URL, without the trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Publishes a firmware (or, with {@code boot}, bootloader) version for a device type and hardware version. */
    public void publish(String deviceType, String hardwareVersion, boolean boot, String version) {
        versions.computeIfAbsent(deviceType + "/" + hardwareVersion + (boot ? "/boot" : "/firmware"), k -> new CopyOnWriteArrayList<>()).add(version);
    }

    /** The highest of the versions published for them, compared number by number, or null. */
    public String latest(String deviceType, String hardwareVersion, boolean boot) {
        String best = null;
        for (String v : versions.getOrDefault(deviceType + "/" + hardwareVersion + (boot ? "/boot" : "/firmware"), List.of()))
            if (best == null || compare(v, best) > 0)
                best = v;
        return best;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0)
                return d;
        }
        return 0;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            p.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String version = p.containsKey("info") ? latest(p.getOrDefault("device_type", ""), p.getOrDefault("hardwarever", ""), "boot".equals(p.get("type"))) : null;
        byte[] out = version == null ? new byte[0] : ("<update version=\"" + version + "\"/>").getBytes(StandardCharsets.UTF_8);
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(version == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }
}
