/*
 * Stand-in for the remote log server: a small HTTP server on a free loopback port that takes the
 * app's POST /remotelog.php?login=..&id=.. with a body "text=" + URL-encoded lines
 * "type|date|tag|text\n", and keeps every line it was sent, per login.
 * Run on its own: java standins.RemoteLogServer [port]
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteLogServer {
    private final HttpServer server;
    private final Map<String, List<String>> lines = new ConcurrentHashMap<>();
    private volatile int status = 200;

    public RemoteLogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/remotelog.php", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/remotelog.php";
    }

    /** The lines received from a login, in the order they came. */
    public List<String> lines(String login) {
        return lines.getOrDefault(login, new ArrayList<>());
    }

    /** The status the server answers with; anything but 200 means the lines were not taken. */
    public void setStatus(int status) {
        this.status = status;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String login = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("login="))
                login = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        int code = "POST".equals(exchange.getRequestMethod()) ? status : 405;
        String form = new String(body, StandardCharsets.UTF_8);
        if (code == 200 && form.startsWith("text=")) {
            String text = URLDecoder.decode(form.substring(5), StandardCharsets.UTF_8);
            List<String> received = lines.computeIfAbsent(login, k -> new ArrayList<>());
            synchronized (received) {
                for (String line : text.split("\n")) {
                    if (!line.isEmpty())
                        received.add(line);
                }
            }
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        RemoteLogServer server = new RemoteLogServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Remote log stand-in: " + server.url());
    }
}
