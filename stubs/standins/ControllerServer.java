/*
 * Stand-in for one heating controller (type eCoal) on the local network, on loopback. It answers
 * the app's search datagram "#getdevices.cgi?port=N", sent to its UDP port, with its <hardware>
 * description, to the sender's address and port N; the description's ip is its HTTP address. Over
 * HTTP it serves info.cgi (serial number, key, UTID, MAC, versions, credentials, clock), wifi.cgi
 * (the networks it sees, and ?ssid=&psk= to store the one it joins), its configuration document
 * config/hardware.xml (controller-hardware.xml beside this file), and its registers: syncvalues.cgi
 * (one line of tid:value pairs a virtual device, vid 0 first; its store starts from
 * controller-values.txt), setregister.cgi?device=<vid>&<tid>=<value> and the batch form
 * setregister.cgi?<vid>@<tid>=<value>&..., each write checked against the register's privilege
 * for the caller's level, its range and its choices; datetime sets its clock, device_name its
 * name, cmd_update=1 records an update request (it runs no firmware to replace).
 * Callers log in with Basic credentials (base64 with the URL-safe alphabet): root's are user and
 * password, admin's and user's are the registers auth_admin and auth_user; wrong ones get 401,
 * no header counts as root. syncvalues tells the caller its level (accesslevel 0 root, 1 admin,
 * 2 user) and its own credentials register. The cloud stand-in forwards device queries to query().
 * Its cloud id (tid) is made as the app makes it, AppUtils.saltedMd5 of its serial number; the
 * cloud stand-in it is connected to checks pairing requests against it.
 * Run on its own: java standins.ControllerServer  (prints its UDP port and HTTP address)
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teldevio.android.app.helpers.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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
    public volatile String user = "root";
    public volatile String password = "root";
    /** SSID -> signal strength of the networks the controller sees. */
    public final Map<String, Integer> networks = new LinkedHashMap<>();
    public String ssid = "";
    public String psk = "";
    private long clockOffset;
    /** The configuration document it serves. */
    public final String config;
    /** vid -> tid -> value (decoded) of the registers it keeps. */
    private final Map<Integer, Map<String, String>> registers = new TreeMap<>();
    /** vid -> tid -> the register's definition in the configuration. */
    private final Map<Integer, Map<String, Element>> definitions = new TreeMap<>();
    /** How many times the app asked it to update its firmware (cmd_update=1). */
    public volatile int updateRequests = 0;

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
        config = new String(resource("controller-hardware.xml"), StandardCharsets.UTF_8);
        loadConfig();
        for (String line : new String(resource("controller-values.txt"), StandardCharsets.UTF_8).split("\n")) {
            String[] fields = line.trim().split(";");
            for (int i = 1; i < fields.length; i++) {
                int colon = fields[i].indexOf(':');
                registers.computeIfAbsent(Integer.parseInt(fields[0]), v -> new LinkedHashMap<>())
                        .put(fields[i].substring(0, colon), URLDecoder.decode(fields[i].substring(colon + 1), StandardCharsets.UTF_8));
            }
        }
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
        String query = exchange.getRequestURI().getRawPath().substring(1);
        if (exchange.getRequestURI().getRawQuery() != null)
            query += "?" + exchange.getRequestURI().getRawQuery();
        int level = level(exchange.getRequestHeaders().getFirst("Authorization"));
        if (level < 0) {
            reply(exchange, 401, new byte[0]);
            return;
        }
        byte[] answer = query(query, level);
        reply(exchange, answer == null ? 404 : 200, answer == null ? new byte[0] : answer);
    }

    /**
     * The answer to one request "path?query" from a caller of the given level (0 root, 1 admin,
     * 2 user), or null when there is no such page.
     */
    public synchronized byte[] query(String request, int level) {
        int mark = request.indexOf('?');
        String path = mark < 0 ? request : request.substring(0, mark);
        Map<String, String> p = new LinkedHashMap<>();
        if (mark >= 0) {
            for (String pair : request.substring(mark + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty())
                    p.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String xml = null;
        switch (path) {
            case "info.cgi":
                xml = "<info><hardware randomhash=\"" + randomHash + "\" sn=\"" + serialNumber + "\" type=\"" + type
                        + "\" softwareversion=\"" + softwareVersion + "\" hardwareversion=\"" + hardwareVersion
                        + "\" mac=\"" + mac + "\" uid=\"" + uid + "\" ar=\""
                        + enc(Base64.getUrlEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
                        + "\" unixtime=\"" + unixTime() + "\"/></info>";
                break;
            case "wifi.cgi":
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
            case "config/hardware.xml":
                xml = config;
                break;
            case "syncvalues.cgi":
                return syncValues(level).getBytes(StandardCharsets.UTF_8);
            case "setregister.cgi":
                xml = setRegisters(p, level);
                break;
        }
        return xml == null ? null : xml.getBytes(StandardCharsets.UTF_8);
    }

    /** The current value of a register, or null when it has none. */
    public synchronized String register(int vid, String tid) {
        if (vid == 0) {
            switch (tid) {
                case "datetime": return Long.toString(unixTime());
                case "device_name": return name;
                case "device_type": return type;
                case "device_soft_version": return softwareVersion;
                case "device_hard_version": return hardwareVersion;
                case "auth_root": return Base64.getUrlEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            }
        }
        Map<String, String> values = registers.get(vid);
        return values == null ? null : values.get(tid);
    }

    /** Changes a register in its store, as the controller's own work or its panel would. */
    public synchronized void setRegister(int vid, String tid, String value) {
        registers.computeIfAbsent(vid, v -> new LinkedHashMap<>()).put(tid, value);
    }

    private String syncValues(int level) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<Integer, Map<String, Element>> device : definitions.entrySet()) {
            int vid = device.getKey();
            out.append(vid);
            if (vid == 0) {
                out.append(";accesslevel:").append(level);
                String auth = level == 0 ? "auth_root" : level == 1 ? "auth_admin" : "auth_user";
                out.append(';').append(auth).append(':').append(enc(register(0, auth)));
            }
            for (String tid : device.getValue().keySet()) {
                String value = register(vid, tid);
                if (value != null && !(vid == 0 && tid.startsWith("auth_")))
                    out.append(';').append(tid).append(':').append(enc(value));
            }
            out.append('\n');
        }
        return out.toString();
    }

    private String setRegisters(Map<String, String> p, int level) {
        StringBuilder out = new StringBuilder("<response>");
        if (p.containsKey("cmd_update")) {
            updateRequests++;
            out.append("<reg vid=\"0\" tid=\"cmd_update\" status=\"ok\" v=\"1\"/>");
        } else if (p.containsKey("device")) {
            int vid = p.get("device").matches("\\d+") ? Integer.parseInt(p.get("device")) : -1;
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (!e.getKey().equals("device"))
                    out.append(write(vid, e.getKey(), e.getValue(), level));
            }
        } else {
            for (Map.Entry<String, String> e : p.entrySet()) {
                String[] key = e.getKey().split("@", 2);
                out.append(write(key.length == 2 && key[0].matches("\\d+") ? Integer.parseInt(key[0]) : -1,
                        key[key.length - 1], e.getValue(), level));
            }
        }
        return out.append("</response>").toString();
    }

    /** Writes one register if the configuration lets the caller, and answers with its <reg> status. */
    private String write(int vid, String tid, String value, int level) {
        Element definition = definitions.getOrDefault(vid, Map.of()).get(tid);
        String status = "ok";
        if (definition == null) {
            status = "not_found";
        } else if ("wx".indexOf(definition.getAttribute("priv").charAt(level)) < 0) {
            status = "access_denied";
        } else if (!allowed(definition, value)) {
            status = "out_of_range";
        } else if (vid == 0 && tid.equals("datetime")) {
            clockOffset = Long.parseLong(value) - System.currentTimeMillis() / 1000;
        } else if (vid == 0 && tid.equals("device_name")) {
            name = value;
        } else if (vid == 0 && tid.equals("auth_root")) {
            String[] login = new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8).split(":", 2);
            user = login[0];
            password = login.length > 1 ? login[1] : "";
        } else {
            registers.computeIfAbsent(vid, v -> new LinkedHashMap<>()).put(tid, value);
        }
        return "<reg vid=\"" + vid + "\" tid=\"" + tid + "\" status=\"" + status + "\" v=\""
                + enc(status.equals("ok") ? value : String.valueOf(register(vid, tid))) + "\"/>";
    }

    /** Whether a value fits the register's type, range and choices. */
    private static boolean allowed(Element definition, String value) {
        String type = definition.getAttribute("type");
        NodeList ranges = definition.getElementsByTagName("values");
        Element range = ranges.getLength() == 0 ? null : (Element) ranges.item(0);
        try {
            if (type.equals("float") || type.equals("int") || type.equals("unixtime")) {
                double number = Double.parseDouble(value);
                return range == null || ((range.getAttribute("min").isEmpty() || number >= Double.parseDouble(range.getAttribute("min")))
                        && (range.getAttribute("max").isEmpty() || number <= Double.parseDouble(range.getAttribute("max"))));
            }
        } catch (NumberFormatException e) {
            return false;
        }
        if (type.equals("enum") && range != null) {
            NodeList choices = range.getElementsByTagName("val");
            for (int i = 0; i < choices.getLength(); i++)
                if (((Element) choices.item(i)).getAttribute("id").equals(value))
                    return true;
            return false;
        }
        if (type.equals("weeklytable"))
            return value.matches("[0-9A-Fa-f]{168}");
        return true;
    }

    /** Reads which registers each virtual device has from the configuration document. */
    private void loadConfig() throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
            Map<String, Map<String, Element>> sets = new LinkedHashMap<>();
            NodeList devices = doc.getElementsByTagName("device");
            for (int i = 0; i < devices.getLength(); i++) {
                Element device = (Element) devices.item(i);
                Map<String, Element> set = new LinkedHashMap<>();
                NodeList regs = device.getElementsByTagName("register");
                for (int r = 0; r < regs.getLength(); r++)
                    set.put(((Element) regs.item(r)).getAttribute("tid"), (Element) regs.item(r));
                sets.put(device.getAttribute("idt"), set);
            }
            NodeList vdevs = doc.getElementsByTagName("vdev");
            for (int i = 0; i < vdevs.getLength(); i++) {
                Element vdev = (Element) vdevs.item(i);
                definitions.put(Integer.parseInt(vdev.getAttribute("vid")), sets.get(vdev.getAttribute("idt")));
            }
        } catch (Exception e) {
            throw new IOException("Bad configuration document", e);
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ControllerServer.class.getResourceAsStream(name)) {
            if (in == null)
                throw new IOException("Missing " + name);
            return in.readAllBytes();
        }
    }

    /** The level of the credentials (0 root, 1 admin, 2 user); no header counts as root, wrong ones are -1. */
    private synchronized int level(String header) {
        if (header == null)
            return 0;
        try {
            String given = Base64.getUrlEncoder().encodeToString(Base64.getUrlDecoder().decode(header.replaceFirst("^Basic ", "").trim()));
            if (given.equals(register(0, "auth_root")))
                return 0;
            if (given.equals(register(0, "auth_admin")))
                return 1;
            if (given.equals(register(0, "auth_user")))
                return 2;
        } catch (IllegalArgumentException e) {
            // not base64: refused
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int code, byte[] out) throws IOException {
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
