/*
 * Stand-in for one heating controller (type eCoal) on the local network, on loopback. It answers
 * the app's search datagram "#getdevices.cgi?port=N", sent to its UDP port, with its <hardware>
 * description, to the sender's address and port N; the description's ip is its HTTP address. Over
 * HTTP it serves info.cgi (serial number, key, UTID, MAC, versions, credentials, clock), wifi.cgi
 * (the networks it sees, and ?ssid=&psk= to store the one it joins; a passphrase of 1 to 7 or over
 * 63 characters is refused), its configuration document
 * config/hardware.xml (controller-hardware.xml beside this file), and its registers: syncvalues.cgi
 * (one line of tid:value pairs a virtual device, vid 0 first; its store starts from
 * controller-values.txt), setregister.cgi?device=<vid>&<tid>=<value> and the batch form
 * setregister.cgi?<vid>@<tid>=<value>&..., each write checked against the register's privilege
 * for the caller's level, its range and its choices; datetime sets its clock, device_name its
 * name, cmd_update=1 records an update request (it runs no firmware to replace).
 * Radio: getdevices.cgi lists its slots with the devices bound in them (s=1), rfbonding.cgi opens a
 * slot and, polled with ?status, binds a device there after a few polls; rfunbonding.cgi frees it;
 * delroom.cgi removes a room (enable 255).
 * Service: radiocmd.cgi keeps the radio commands (cmd 1 sets a device's day, cvd); updatefirmware.cgi
 * downloads a radio firmware's latest version from its updateServer into the files it serves under
 * firmware/<board>/<hardware version>/, runs an update (its ?status advances at each poll) and keeps
 * the requests; memory.cgi, tasklist.cgi and noisefloor.cgi describe its state; the other bare
 * setregister.cgi?cmd_...=1 commands are counted.
 * Callers log in with Basic credentials (base64 with the URL-safe alphabet): root's are user and
 * password, admin's and user's are the registers auth_admin and auth_user; wrong ones get 401,
 * no header counts as root. syncvalues tells the caller its level (accesslevel 0 root, 1 admin,
 * 2 user) and its own credentials register. The cloud stand-in forwards device queries to query().
 * Its cloud id (tid) is made as the app makes it, AppUtils.saltedMd5 of its serial number; the
 * cloud stand-in it is connected to checks pairing requests against it.
 * addroom.cgi takes the first free room slot (enable 255). getarch.cgi answers a room's archive built
 * from the samples it keeps: one at each syncvalues by its clock, or any given to sample().
 * Presence: location.cgi registers, lists, updates and unregisters the phones it keeps (uid, name,
 * rooms, presence, distance); getregister.cgi?device=N&<tid>... answers one <reg v> per register.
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
    /** The configuration document it serves; a test may serve another before the app connects (its registers stay those of the first). */
    public volatile String config;
    /** vid -> tid -> value (decoded) of the registers it keeps. */
    private final Map<Integer, Map<String, String>> registers = new TreeMap<>();
    /** vid -> tid -> the register's definition in the configuration. */
    private final Map<Integer, Map<String, Element>> definitions = new TreeMap<>();
    /** How many times the app asked it to update its firmware (cmd_update=1). */
    public volatile int updateRequests = 0;
    /** How many times the app sent each other bare command (setregister.cgi?cmd_...=1). */
    public final Map<String, Integer> commands = new java.util.concurrent.ConcurrentHashMap<>();
    /** The radio commands it was sent (radiocmd.cgi's queries), oldest first. */
    public final java.util.List<String> radioCommands = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The firmware downloads and updates it was asked for (updatefirmware.cgi's queries), oldest first. */
    public final java.util.List<String> firmwareRequests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The radio firmware files it holds: "board/hardware version/firmware.xml" or ".../boot.xml" -> version. */
    public final Map<String, String> firmwareFiles = new java.util.concurrent.ConcurrentHashMap<>();
    /** The radio firmware update it runs: its slot (0 all), status and progress (%), which each status poll advances. */
    private int updateSlot = 0, updateProgress = 0;
    private String updateStatus = "idle";
    /** uid -> the phones registered for presence (location.cgi). */
    public final Map<String, Phone> phones = new LinkedHashMap<>();

    /** A phone registered for presence: its name, room mask, radius (m), last change (controller clock) and presence. */
    public static class Phone {
        public String uid, name = "";
        public long rooms, time;
        public int presence, dist;
    }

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
        if (path.startsWith("firmware/") && firmwareFiles.containsKey(path.substring("firmware/".length())))
            return ("<firmware><file version=\"" + firmwareFiles.get(path.substring("firmware/".length())) + "\"/></firmware>").getBytes(StandardCharsets.UTF_8);
        switch (path) {
            case "location.cgi":
                xml = location(p);
                break;
            case "getregister.cgi":
                xml = getRegisters(p);
                break;
            case "info.cgi":
                xml = "<info><hardware randomhash=\"" + randomHash + "\" sn=\"" + serialNumber + "\" type=\"" + type
                        + "\" softwareversion=\"" + softwareVersion + "\" hardwareversion=\"" + hardwareVersion
                        + "\" mac=\"" + mac + "\" uid=\"" + uid + "\" ar=\""
                        + enc(Base64.getUrlEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
                        + "\" unixtime=\"" + unixTime() + "\"/></info>";
                break;
            case "wifi.cgi":
                if (p.containsKey("ssid") && !p.getOrDefault("psk", "").matches(".{8,63}|")) {
                    // a WPA passphrase has 8 to 63 characters; an empty one joins an open network
                    xml = "<wifi status=\"error\"/>";
                } else if (p.containsKey("ssid")) {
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
            case "addroom.cgi":
                xml = addRoom(p.getOrDefault("name", ""));
                break;
            case "getarch.cgi":
                return archive(p);
            case "syncvalues.cgi":
                recordSamples();
                return syncValues(level).getBytes(StandardCharsets.UTF_8);
            case "setregister.cgi":
                xml = setRegisters(p, level);
                break;
            case "getdevices.cgi":
                xml = radioDevices();
                break;
            case "rfbonding.cgi":
                xml = p.containsKey("status") ? bondingStatus() : startBonding(p);
                break;
            case "radiocmd.cgi":
                xml = radioCommand(request.substring(mark + 1), p);
                break;
            case "updatefirmware.cgi":
                xml = firmwareUpdate(request.substring(mark + 1), p);
                break;
            case "memory.cgi":
                xml = "<memory total=\"" + Runtime.getRuntime().totalMemory() + "\" free=\"" + Runtime.getRuntime().freeMemory() + "\"/>";
                break;
            case "tasklist.cgi":
                xml = tasks();
                break;
            case "noisefloor.cgi":
                xml = noiseFloor();
                break;
            case "rfunbonding.cgi":
                xml = unbond(p.getOrDefault("slotid", ""));
                break;
            case "delroom.cgi":
                xml = deleteRoom(p.getOrDefault("id", ""));
                break;
        }
        return xml == null ? null : xml.getBytes(StandardCharsets.UTF_8);
    }

    /** addroom.cgi?name=: enables the first free room slot (enable 255) under that name, last in the order; its id is 1-based. */
    private String addRoom(String roomName) {
        int start = layout("room_startvid", 100), free = -1, last = 0;
        for (int vid = start; vid < start + layout("room_size", 20); vid++) {
            if (!definitions.containsKey(vid))
                continue;
            if ("255".equals(register(vid, "enable")))
                free = free < 0 ? vid : free;
            else if (register(vid, "enable") != null && register(vid, "enable").matches("\\d+"))
                last = Math.max(last, Integer.parseInt(register(vid, "enable")));
        }
        if (roomName.trim().isEmpty())
            return "<room status=\"error_wrong_name\"/>";
        if (free < 0)
            return "<room status=\"error_no_free_slots\"/>";
        setRegister(free, "enable", Integer.toString(last + 1));
        setRegister(free, "name", roomName.trim());
        return "<room status=\"ok\" id=\"" + (free - start + 1) + "\"/>";
    }

    /** Room archive (getarch.cgi): room index -> unix s of a 2-minute slot -> {status, percent, setpoint, temperature, humidity (x100)}. */
    private final Map<Integer, TreeMap<Long, int[]>> archive = new TreeMap<>();

    /**
     * Keeps one archive sample of room {@code room} (0-based) in the 2-minute slot of {@code time} (unix s):
     * status bits (0x20 heating), valve opening in % (255 none), and the values, NaN for none.
     */
    public synchronized void sample(int room, long time, int status, int percent, float setpoint, float temperature, float humidity) {
        archive.computeIfAbsent(room, r -> new TreeMap<>()).put(time - time % 120,
                new int[]{status, percent, scaled(setpoint), scaled(temperature), scaled(humidity)});
    }

    private static int scaled(float value) {
        return Float.isNaN(value) ? 0x8888 : Math.round(value * 100);
    }

    private float number(int vid, String tid) {
        String value = register(vid, tid);
        return value == null || !value.matches("-?\\d+(\\.\\d+)?") ? Float.NaN : Float.parseFloat(value);
    }

    /** Samples each room in use at the controller's clock: its setpoint by mode, its sensor's readings and its heads' average opening. */
    private void recordSamples() {
        int start = layout("room_startvid", 100), heads = layout("rh_startvid", 21);
        for (int room = 0; room < layout("room_size", 20); room++) {
            int vid = start + room;
            if (!definitions.containsKey(vid) || register(vid, "enable") == null || "255".equals(register(vid, "enable")))
                continue;
            int mode = (int) number(vid, "temp_pre") & 3;
            float setpoint = number(mode == 0 ? 0 : vid, new String[]{"temp_no_frost", "t_lo", "t_norm", "t_hi"}[mode]);
            boolean sensor = "1".equals(register(room + 1, "s"));
            int opening = 0, count = 0;
            for (int head = heads; head < heads + layout("rh_size", 50); head++) {
                if ("1".equals(register(head, "s")) && Integer.toString(room).equals(register(head, "room_id"))) {
                    opening += Math.round(100 * number(head, "vpos") / (number(head, "vpos_min") + number(head, "vpos_range")));
                    count++;
                }
            }
            sample(room, unixTime(), "1".equals(register(vid, "heat")) ? 0x20 : 0, count == 0 ? 255 : opening / count, setpoint,
                    sensor ? number(room + 1, "temp") : Float.NaN, sensor ? number(room + 1, "rh") : Float.NaN);
        }
    }

    /**
     * getarch.cgi?room=<1-based>&begin=&end= (unix s): little-endian start, end and record count, then an 8-byte record
     * for every 2 minutes from start until end (status, percent, int16 setpoint, temperature, humidity x100; status 0xFF no sample).
     */
    private synchronized byte[] archive(Map<String, String> p) {
        String room = p.getOrDefault("room", ""), begin = p.getOrDefault("begin", ""), end = p.getOrDefault("end", "");
        if (!room.matches("\\d+") || !begin.matches("\\d+") || !end.matches("\\d+") || Long.parseLong(end) < Long.parseLong(begin))
            return null;
        long from = Long.parseLong(begin) - Long.parseLong(begin) % 120, to = Long.parseLong(end);
        TreeMap<Long, int[]> samples = archive.getOrDefault(Integer.parseInt(room) - 1, new TreeMap<>());
        java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(12 + (int) ((to - from + 119) / 120) * 8).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        out.putInt((int) from).putInt((int) to).putInt(samples.subMap(from, true, to, false).size());
        for (long t = from; t < to; t += 120) {
            int[] s = samples.getOrDefault(t, new int[]{0xFF, 0xFF, 0x8888, 0x8888, 0x8888});
            out.put((byte) s[0]).put((byte) s[1]).putShort((short) s[2]).putShort((short) s[3]).putShort((short) s[4]);
        }
        return out.array();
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

    /** An attribute of the configuration's device_config (the register layout), or the given default. */
    private int layout(String attribute, int otherwise) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<device_config[^>]*\\s" + attribute + "=\"(\\d+)\"").matcher(config);
        return m.find() ? Integer.parseInt(m.group(1)) : otherwise;
    }

    /** Whether vid is a radio slot: a sensor (below the heads) or a head. */
    private boolean radioSlot(int vid) {
        return vid > 0 && vid < layout("rh_startvid", 21) + layout("rh_size", 50) && definitions.containsKey(vid);
    }

    /** The serial number of the radio device bound in the slot (s=1), or null when the slot is free. */
    private String boundSerial(int vid) {
        if (!"1".equals(register(vid, "s")))
            return null;
        String sn = register(vid, "sn");
        return sn != null ? sn : serialNumber.substring(0, 8) + String.format("%04X", vid);
    }

    /** getdevices.cgi: the hub (with its clock) and every radio slot and module, with the device bound in it: its battery, signal and last report (hub clock). */
    private String radioDevices() {
        StringBuilder out = new StringBuilder("<devices><dev id=\"0\" type=\"" + type + "\" unixtime=\"" + unixTime() + "\"/>");
        for (int vid : definitions.keySet()) {
            if (vid <= 0 || vid >= layout("room_startvid", 100))
                continue;
            String t = register(vid, "t");
            if (t == null || t.isEmpty())
                t = vid < layout("rh_startvid", 21) ? "BT1" : vid < layout("rh_startvid", 21) + layout("rh_size", 50) ? "TH1"
                        : vid < layout("wirecentre_startvid", 80) ? "BP1" : "HB1";
            out.append("<dev id=\"").append(vid).append("\" type=\"").append(t).append('"');
            String sn = boundSerial(vid);
            if (sn != null) {
                out.append(" sn=\"").append(sn).append('"');
                for (String tid : new String[]{"bat", "sig", "update"})
                    if (register(vid, tid) != null && !register(vid, tid).isEmpty())
                        out.append(' ').append(tid).append("=\"").append(register(vid, tid)).append('"');
            }
            out.append("/>");
        }
        return out.append("</devices>").toString();
    }

    /** The radio bonding started last: its slot, room (-1 none), status polls until the device answers, end (unix s) and status. */
    private int bondSlot = -1;
    private int bondRoom = -1;
    private int bondPolls;
    private long bondEnd;
    private String bondStatus = "error";
    /** How many status polls a bonding takes before the device answers. */
    public volatile int bondingPolls = 3;
    /** Whether a device that has just bound reports in at once (s=1); if not, its s stays 0 until set. */
    public volatile boolean boundDeviceReports = true;

    /** rfbonding.cgi?slotid=n[&time=d][&roomid=r]: opens the slot for a device to bind for d seconds (60 when not given). */
    private String startBonding(Map<String, String> p) {
        String slot = p.getOrDefault("slotid", "");
        bondSlot = slot.matches("\\d+") ? Integer.parseInt(slot) : -1;
        bondRoom = p.getOrDefault("roomid", "").matches("\\d+") ? Integer.parseInt(p.get("roomid")) : -1;
        int roomVid = layout("room_startvid", 100) + bondRoom;
        if (!radioSlot(bondSlot) || boundSerial(bondSlot) != null)
            bondStatus = "error_wrong_slotid";
        else if (bondRoom >= 0 && !definitions.containsKey(roomVid))
            bondStatus = "error_wrong_roomid";
        else if (bondRoom >= 0 && "255".equals(register(roomVid, "enable")))
            bondStatus = "error_inactive_room";
        else
            bondStatus = "init";
        bondPolls = bondingPolls;
        bondEnd = unixTime() + (p.getOrDefault("time", "").matches("\\d+") ? Long.parseLong(p.get("time")) : 60);
        return "<bonding><status status=\"" + bondStatus + "\" time=\"" + Math.max(0, bondEnd - unixTime()) + "\"/></bonding>";
    }

    /** rfbonding.cgi?status: waits, until after a few polls the device is bound in the slot (and its room), or the time ends. */
    private String bondingStatus() {
        if (bondStatus.equals("init") || bondStatus.equals("wait")) {
            if (unixTime() >= bondEnd) {
                bondStatus = "error_timeout";
            } else if (--bondPolls > 0) {
                bondStatus = "wait";
            } else {
                bondStatus = "ok";
                setRegister(bondSlot, "s", boundDeviceReports ? "1" : "0");
                setRegister(bondSlot, "sn", hex(new SecureRandom(), 4).toUpperCase());
                setRegister(bondSlot, "bat", "100");
                if (bondRoom >= 0 && bondSlot >= layout("rh_startvid", 21))
                    setRegister(bondSlot, "room_id", Integer.toString(bondRoom));
            }
        }
        return "<bonding><status status=\"" + bondStatus + "\" time=\"" + Math.max(0, bondEnd - unixTime()) + "\"/></bonding>";
    }

    /** rfunbonding.cgi?slotid=n: forgets the device bound in the slot. */
    private String unbond(String slot) {
        int vid = slot.matches("\\d+") ? Integer.parseInt(slot) : -1;
        if (!radioSlot(vid) || boundSerial(vid) == null)
            return "<bonding><status status=\"error_wrong_slotid\"/></bonding>";
        setRegister(vid, "s", "0");
        registers.get(vid).remove("sn");
        return "<bonding><status status=\"ok\"/></bonding>";
    }

    /** delroom.cgi?id=n (1-based): the room's enable becomes 255 (no room). */
    private String deleteRoom(String id) {
        int vid = id.matches("\\d+") ? layout("room_startvid", 100) + Integer.parseInt(id) - 1 : -1;
        if (id.equals("0") || !definitions.containsKey(vid) || vid >= layout("room_startvid", 100) + layout("room_size", 20)
                || "255".equals(register(vid, "enable")))
            return "<room status=\"error_wrong_roomid\"/>";
        setRegister(vid, "enable", "255");
        return "<room status=\"ok\"/>";
    }

    private String setRegisters(Map<String, String> p, int level) {
        StringBuilder out = new StringBuilder("<response>");
        if (p.containsKey("cmd_update")) {
            updateRequests++;
            out.append("<reg vid=\"0\" tid=\"cmd_update\" status=\"ok\" v=\"1\"/>");
        } else if (p.size() == 1 && p.keySet().iterator().next().startsWith("cmd_") && "1".equals(p.values().iterator().next())) {
            commands.merge(p.keySet().iterator().next(), 1, Integer::sum);
            out.append("<reg vid=\"0\" tid=\"").append(p.keySet().iterator().next()).append("\" status=\"ok\" v=\"1\"/>");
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

    /**
     * radiocmd.cgi?time=&(slotid=n|slot_begin=a&slot_end=b)&cmd=c&data_0=..: keeps the command; cmd 1 sets the day
     * (cvd, unix s; data_0 is it >> 16, 0 clears it) of the bound devices it names that keep one.
     */
    private String radioCommand(String query, Map<String, String> p) {
        int from, to;
        if (p.getOrDefault("slotid", "").matches("\\d+")) {
            from = to = Integer.parseInt(p.get("slotid"));
            if (!definitions.containsKey(from) || boundSerial(from) == null)
                return "<radio status=\"error_wrong_slotid\"/>";
        } else if (p.getOrDefault("slot_begin", "").matches("\\d+") && p.getOrDefault("slot_end", "").matches("\\d+")) {
            from = Integer.parseInt(p.get("slot_begin"));
            to = Integer.parseInt(p.get("slot_end"));
        } else {
            return "<radio status=\"error\"/>";
        }
        radioCommands.add(query);
        if ("1".equals(p.get("cmd")) && p.getOrDefault("data_0", "").matches("\\d+"))
            for (int vid = from; vid <= to; vid++)
                if (definitions.containsKey(vid) && definitions.get(vid).containsKey("cvd") && boundSerial(vid) != null)
                    setRegister(vid, "cvd", Long.toString(Long.parseLong(p.get("data_0")) << 16));
        return "<radio status=\"ok\"/>";
    }

    /** The update server the controller downloads radio firmware from (get.php), or null when it has none. */
    public volatile String updateServer;

    /**
     * updatefirmware.cgi: ?status tells the update under way (its progress advances at each poll until done);
     * ?app_name=&hardwarever=&...&download[&type=boot] fetches the file's latest version from the update server;
     * ...&update=<slot, 0 all>[&now][&type=boot]&band= starts an update with a file it holds. Both are kept.
     */
    private String firmwareUpdate(String query, Map<String, String> p) {
        if (p.containsKey("status")) {
            if (updateStatus.equals("updating") && (updateProgress = Math.min(100, updateProgress + 25)) == 100)
                updateStatus = "done";
            return "<firmware><update slotid=\"" + updateSlot + "\" status=\"" + updateStatus + "\" progress=\"" + updateProgress + "\"/></firmware>";
        }
        String app = p.getOrDefault("app_name", ""), hw = p.getOrDefault("hardwarever", ""), boot = "boot".equals(p.get("type")) ? "&type=boot" : "";
        String file = app + "/" + hw + "/" + (boot.isEmpty() ? "firmware.xml" : "boot.xml");
        if (app.isEmpty() || hw.isEmpty() || !(p.containsKey("download") || p.getOrDefault("update", "").matches("\\d+")))
            return "<firmware status=\"error\"/>";
        firmwareRequests.add(query);
        if (p.containsKey("download")) {
            try (InputStream in = new java.net.URL(updateServer + "/get.php?device_type=" + enc(app) + "&hardwarever=" + enc(hw) + "&info" + boot).openStream()) {
                Element latest = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("update").item(0);
                firmwareFiles.put(file, latest.getAttribute("version"));
            } catch (Exception e) {
                return "<firmware status=\"error_download\"/>";
            }
        } else {
            updateSlot = Integer.parseInt(p.get("update"));
            updateStatus = firmwareFiles.containsKey(file) ? "updating" : "error_no_file";
            updateProgress = 0;
        }
        return "<firmware status=\"ok\"/>";
    }

    /** tasklist.cgi: the work it is doing: serving, answering searches, and a bonding or firmware update under way. */
    private String tasks() {
        StringBuilder out = new StringBuilder("<tasks><task name=\"http\"/><task name=\"udp\" port=\"" + udpPort() + "\"/>");
        if (bondStatus.equals("init") || bondStatus.equals("wait"))
            out.append("<task name=\"rfbonding\" slotid=\"").append(bondSlot).append("\"/>");
        if (updateStatus.equals("updating"))
            out.append("<task name=\"updatefirmware\" slotid=\"").append(updateSlot).append("\" progress=\"").append(updateProgress).append("\"/>");
        return out.append("</tasks>").toString();
    }

    /** The radio band's noise floor it measures, dBm. */
    public volatile int noiseFloor = -112;

    /** noisefloor.cgi: the band's noise floor and, for each bound radio device, its signal (sig, %). */
    private String noiseFloor() {
        StringBuilder out = new StringBuilder("<noisefloor value=\"" + noiseFloor + "\">");
        for (int vid : definitions.keySet())
            if (vid > 0 && boundSerial(vid) != null && register(vid, "sig") != null)
                out.append("<dev id=\"").append(vid).append("\" sig=\"").append(register(vid, "sig")).append("\"/>");
        return out.append("</noisefloor>").toString();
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

    /**
     * location.cgi: register&uid=&name=&rooms=&dist= adds or changes a phone, unregister&uid= removes
     * it, update&uid=&presence= records its presence; each answers, as uid= alone does, with the hub's
     * name and location and the registered phones, the one of the uid asked marked current.
     */
    private String location(Map<String, String> p) {
        String uid = p.getOrDefault("uid", "");
        Phone phone = phones.get(uid);
        String status = "ok";
        if (p.containsKey("register")) {
            if (phone == null)
                phones.put(uid, phone = new Phone());
            phone.uid = uid;
            phone.name = p.getOrDefault("name", "");
            phone.rooms = Long.parseLong(p.getOrDefault("rooms", "0"));
            phone.dist = Integer.parseInt(p.getOrDefault("dist", "0"));
            phone.time = unixTime();
        } else if ((p.containsKey("unregister") || p.containsKey("update")) && phone == null) {
            status = "error_uid_not_found";
        } else if (p.containsKey("unregister")) {
            phones.remove(uid);
        } else if (p.containsKey("update")) {
            phone.presence = "1".equals(p.get("presence")) ? 1 : 0;
            phone.time = unixTime();
        }
        String location = register(0, "device_location");
        StringBuilder out = new StringBuilder("<location status=\"" + status + "\" device_name=\"" + enc(name)
                + "\" device_location=\"" + enc(location == null ? "" : location) + "\">");
        for (Phone ph : phones.values())
            out.append("<item uid=\"").append(ph.uid).append("\" name=\"").append(enc(ph.name)).append("\" rooms=\"").append(ph.rooms)
                    .append("\" time=\"").append(ph.time).append("\" presence=\"").append(ph.presence).append("\" dist=\"").append(ph.dist)
                    .append(ph.uid.equals(uid) ? "\" current=\"1\"/>" : "\"/>");
        return out.append("</location>").toString();
    }

    /** getregister.cgi?device=<vid>&<tid>&...: one <reg v> a register asked, in the order asked. */
    private String getRegisters(Map<String, String> p) {
        int vid = p.getOrDefault("device", "").matches("\\d+") ? Integer.parseInt(p.get("device")) : -1;
        StringBuilder out = new StringBuilder("<response>");
        for (String tid : p.keySet()) {
            String value = register(vid, tid);
            if (!tid.equals("device"))
                out.append("<reg vid=\"").append(vid).append("\" tid=\"").append(tid).append("\" v=\"").append(enc(value == null ? "" : value)).append("\"/>");
        }
        return out.append("</response>").toString();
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
