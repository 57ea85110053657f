/*
 * Stand-in for one heating controller (type eCoal) on the local network, on loopback. It answers
 * the app's search datagram "#getdevices.cgi?port=N", sent to its UDP port, with its <hardware>
 * description, to the sender's address and port N; the description's ip is its HTTP address. Over
 * HTTP it serves info.cgi (serial number, key, UTID, MAC, versions, credentials, clock), wifi.cgi
 * (the networks it sees, and ?ssid=&psk= to store the one it joins) and
 * setregister.cgi?device=0&datetime= (sets its clock, which starts unset). Basic credentials, when
 * a request carries them (base64 with the URL-safe alphabet), must be its own, or it answers 401.
 * Its cloud id (tid) is made as the app makes it, AppUtils.saltedMd5 of its serial number; the
 * cloud stand-in it is connected to checks pairing requests against it.
 * Run on its own: java standins.ControllerServer  (prints its UDP port and HTTP address)
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teldevio.android.app.helpers.AppUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class ControllerServer {
    public final String serialNumber;
    public final String mac;
    public final String type = "eCoal";
    public final String softwareVersion = "1.0.0.0";
    public final String hardwareVersion = "4.0";
    public String name = "eCoal controller";
    /** The key the cloud accepts with the serial number from the local network (info.cgi's randomhash). */
    public final String randomHash;
    /** The key printed in the controller's pairing QR code. */
    public final String uid;
    public String user = "root";
    public String password = "root";
    /** SSID -> signal strength of the networks the controller sees. */
    public final Map<String, Integer> networks = new LinkedHashMap<>();
    public String ssid = "";
    public String psk = "";
    private long clockOffset;

    private final DatagramSocket udp;
    private final HttpServer http;

    public ControllerServer() throws IOException {
        SecureRandom random = new SecureRandom();
        serialNumber = hex(random, 16);
        mac = hex(random, 6);
        randomHash = hex(random, 16);
        uid = hex(random, 8).toUpperCase();
        networks.put("Home network", -58);
        networks.put("Neighbours", -81);
        clockOffset = -System.currentTimeMillis() / 1000;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(this::answerSearches, "controller-udp");
        listener.setDaemon(true);
        listener.start();
    }

    /** The id the cloud and the app know the controller by. */
    public String tid() {
        return AppUtils.saltedMd5(serialNumber);
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** host:port of its HTTP API. */
    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** The controller's clock, unix seconds. */
    public long unixTime() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    public void stop() {
        udp.close();
        http.stop(0);
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String message = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!message.startsWith("#getdevices.cgi?port="))
                    continue;
                int port = Integer.parseInt(message.substring("#getdevices.cgi?port=".length()).trim());
                byte[] reply = ("<hardware sn=\"" + serialNumber + "\" mac=\"" + mac + "\" ip=\"" + address()
                        + "\" mask=\"255.0.0.0\" gate=\"127.0.0.1\" dhcp=\"1\" type=\"" + type + "\" softwareversion=\""
                        + softwareVersion + "\" hardwareversion=\"" + hardwareVersion + "\" name=\"" + enc(name) + "\"/>")
                        .getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, packet.getAddress(), port));
            } catch (IOException | NumberFormatException e) {
                // a closed socket ends the loop; a malformed request is not answered
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty())
                    p.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String xml = null;
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "");
            return;
        }
        switch (path) {
            case "/info.cgi":
                xml = "<info><hardware randomhash=\"" + randomHash + "\" sn=\"" + serialNumber + "\" type=\"" + type
                        + "\" softwareversion=\"" + softwareVersion + "\" hardwareversion=\"" + hardwareVersion
                        + "\" mac=\"" + mac + "\" uid=\"" + uid + "\" ar=\""
                        + enc(Base64.getUrlEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
                        + "\" unixtime=\"" + unixTime() + "\"/></info>";
                break;
            case "/wifi.cgi":
                if (p.containsKey("ssid")) {
                    ssid = p.get("ssid");
                    psk = p.getOrDefault("psk", "");
                    xml = "<wifi status=\"ok\"/>";
                } else {
                    StringBuilder list = new StringBuilder("<wifi ssid=\"" + enc(ssid) + "\">");
                    networks.forEach((s, rssi) -> list.append("<item ssid=\"").append(enc(s)).append("\" rssi=\"").append(rssi).append("\"/>"));
                    xml = list.append("</wifi>").toString();
                }
                break;
            case "/setregister.cgi":
                if ("0".equals(p.get("device")) && p.containsKey("datetime") && p.get("datetime").matches("\\d+")) {
                    clockOffset = Long.parseLong(p.get("datetime")) - System.currentTimeMillis() / 1000;
                    xml = "<response><reg vid=\"0\" tid=\"datetime\" status=\"ok\" v=\"" + p.get("datetime") + "\"/></response>";
                } else {
                    xml = "<response><reg status=\"not_found\"/></response>";
                }
                break;
        }
        if (xml == null)
            reply(exchange, 404, "");
        else
            reply(exchange, 200, xml);
    }

    /** No credentials, or its own user and password. */
    private boolean authorized(String header) {
        if (header == null)
            return true;
        try {
            String given = new String(Base64.getUrlDecoder().decode(header.replaceFirst("^Basic ", "").trim()), StandardCharsets.UTF_8);
            return given.equals(user + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String hex(SecureRandom random, int bytes) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes; i++)
            out.append(String.format("%02x", random.nextInt(256)));
        return out.toString();
    }

    public static void main(String[] args) throws IOException {
        ControllerServer controller = new ControllerServer();
        System.out.println("Controller stand-in: UDP 127.0.0.1:" + controller.udpPort() + ", HTTP " + controller.address()
                + ", sn " + controller.serialNumber);
    }
}
