/*
 * Stand-in for the cloud server that the app's ApiClient talks to: a small HTTP server on a free
 * loopback port answering POST /1.0/api_mobile.php?<command>&k=v... as the client's parsers expect.
 * Accounts and sessions live in memory: login checks the e-mail and the SHA-1 of e-mail+password
 * that the client sends, sets a PHPSESSID cookie, and later commands need that session. Every
 * answer carries the api-status header ("ok", or "error" with api-status-code and -msg).
 * The codes it sends for confirming an account or resetting a password are kept in outbox(),
 * where a mail would have carried them. Pairing (deviceadd) checks the serial number with the key
 * (hash) or UTID of a controller stand-in added by addController and makes the account its owner.
 * Device queries (t=..&id=..&query=...) and the config command go to the controller whose tid the
 * device has, while the device is online; otherwise they are refused as not connected.
 * Per device it keeps a float archive, daily statistics and chart schemas (Device.sample, day,
 * schema), from which getfloatarchive, getstat, getuserdatalist and getuserdataxml are answered.
 * The owner shares a device (share: Device.shares, which devicelist reads) and keeps its
 * notification recipients (notification: Device.recipients).
 * It keeps an alarm and an event archive per device (Device.alarm, event) and a SCADA screen
 * (Device.screen) for getalarmsarchive, geteventsarchive and getschema, and serves that screen's
 * placeholder images (image) under scadaUrl().
 * Pictures the app uploads for a device (resource_upload, an image body) are kept in Device.resources.
 * Run on its own: java standins.CloudServer [port]  (knows anna@example.com / secret)
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServer {
    /** Codes the client knows (ApiException). */
    public static final long NOT_LOGGED_IN = 32772L;
    public static final long FAILED = 32768L;
    public static final long NOT_CONNECTED = 32771L;
    public static final long NOT_FOUND = 32773L;

    public static class Account {
        public final long id;
        public final String email;
        public String password;
        public String name;
        public String lang;
        public String attrs = "";
        public boolean confirmed;
        /** the push token the app sent at its last login */
        public String gcmToken;

        Account(long id, String email, String password, String name, String lang, boolean confirmed) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.name = name;
            this.lang = lang;
            this.confirmed = confirmed;
        }
    }

    public static class Device {
        public final int id;
        public String name;
        public final String owner;
        public final String tid;
        public String type = "eCoal";
        public String hardware = "4.0";
        public String softwareVersion = "1.0.0.0";
        /** paired as a Wi-Fi hub (deviceadd's iothub=1) */
        public boolean iotHub;
        public boolean online = true;
        public String lastOnline = "2026-12-01 12:00:00";
        /** e-mail -> privilege (1 user, 2 admin, 3 root) of the accounts the device is shared with */
        public final Map<String, Integer> shares = new ConcurrentHashMap<>();
        /** float archive (getfloatarchive): time (ms) -> "vid_tid" -> value */
        public final java.util.NavigableMap<Long, Map<String, Float>> archive = new java.util.concurrent.ConcurrentSkipListMap<>();
        /** daily statistics (getstat): day start (ms) -> {hours, fuel, average power, costs} */
        public final java.util.NavigableMap<Long, double[]> days = new java.util.concurrent.ConcurrentSkipListMap<>();
        /** chart schemas (getuserdatalist, getuserdataxml): id -> {label, XML} */
        public final Map<Integer, String[]> schemas = new ConcurrentHashMap<>();
        /** pictures uploaded for the device (resource_upload): name -> image bytes */
        public final Map<String, byte[]> resources = new ConcurrentHashMap<>();
        /** notification recipients (notification): each {type, address, lang, timezone} */
        public final java.util.List<java.util.List<String>> recipients = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** alarm archive (getalarmsarchive) and event archive (geteventsarchive): each {time (ms), vid, tid, new value, old value} */
        public final java.util.List<Object[]> alarms = new java.util.concurrent.CopyOnWriteArrayList<>();
        public final java.util.List<Object[]> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** the SCADA screen (getschema): its {@code <screen>} element with its {@code <reg>}s, or null */
        public String screen;

        /** Archives register vid/tid of an alarm (a bit mask) taking {@code value} at {@code time} (ms); the old value is the one it took before. */
        public void alarm(long time, int vid, String tid, long value) {
            alarms.add(new Object[]{time, vid, tid, Long.toString(value), before(alarms, time, vid, tid, "0")});
        }

        /** Archives register vid/tid taking {@code value} at {@code time} (ms). */
        public void event(long time, int vid, String tid, String value) {
            events.add(new Object[]{time, vid, tid, value, before(events, time, vid, tid, "")});
        }

        /** The value register vid/tid last took in {@code rows} before {@code time}, or {@code none}. */
        private static String before(java.util.List<Object[]> rows, long time, int vid, String tid, String none) {
            long latest = Long.MIN_VALUE;
            String value = none;
            for (Object[] row : rows)
                if ((long) row[0] < time && (long) row[0] >= latest && (int) row[1] == vid && row[2].equals(tid)) {
                    latest = (long) row[0];
                    value = (String) row[3];
                }
            return value;
        }

        /** Records one archived value of register vid/tid at {@code time} (ms). */
        public void sample(long time, int vid, String tid, float value) {
            archive.computeIfAbsent(time, t -> new ConcurrentHashMap<>()).put(vid + "_" + tid, value);
        }

        /** Keeps the statistics of the day that starts at {@code day} (ms): hours recorded, fuel burnt, average power, costs. */
        public void day(long day, double hours, double fuel, double power, double costs) {
            days.put(day, new double[]{hours, fuel, power, costs});
        }

        /** Keeps a chart schema (its XML as ChartSchema writes it) under a new id, which it returns. */
        public int schema(String label, String xml) {
            int id = schemas.size() + 1;
            schemas.put(id, new String[]{label, xml});
            return id;
        }

        Device(int id, String name, String owner, String tid) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            this.tid = tid;
        }
    }

    private final HttpServer server;
    private final Map<Integer, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> confirmCodes = new ConcurrentHashMap<>();
    private final Map<String, String> resetCodes = new ConcurrentHashMap<>();
    private final Map<String, String> outbox = new ConcurrentHashMap<>();
    private final Map<String, ControllerServer> controllers = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** the SCADA screens' images (under scadaUrl()): path -> {width, height, ARGB colour, 1 for an oval} */
    private final Map<String, int[]> images = new ConcurrentHashMap<>();
    private long nextId = 1000;

    public CloudServer(int port) throws IOException {
        addAccount("anna@example.com", "secret", "Anna");
        addDevice("Boiler room", "anna@example.com", "5a1f0c3e9b7d4e21a8c6f0d2b4e6a8c0");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/1.0/api_mobile.php", this::handle);
        server.createContext("/scada/", this::image);
        server.start();
    }

    /** The base URL the client appends its commands to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/1.0/api_mobile.php?";
    }

    /** The host of the SCADA screens' images (the app's setting scada.url). */
    public String scadaUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/scada";
    }

    /** Keeps a placeholder image at {@code path} (e.g. /screens/default/boiler.png): a solid rectangle, or oval, of that size and colour. */
    public void image(String path, int width, int height, int argb, boolean oval) {
        images.put(path, new int[]{width, height, argb, oval ? 1 : 0});
    }

    /** Draws the image kept at the asked path as PNG; sent as octet-stream so that URL.getContent() gives the stream. */
    private void image(HttpExchange exchange) throws IOException {
        int[] image = images.get(exchange.getRequestURI().getPath().substring("/scada".length()));
        byte[] out = new byte[0];
        if (image != null) {
            java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(image[0], image[1], java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = picture.createGraphics();
            g.setColor(new java.awt.Color(image[2], true));
            if (image[3] == 1)
                g.fillOval(0, 0, image[0], image[1]);
            else
                g.fillRect(0, 0, image[0], image[1]);
            g.dispose();
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(picture, "png", png);
            out = png.toByteArray();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account addAccount(String email, String password, String name) {
        Account account = new Account(nextId++, email, password, name, "en", true);
        accounts.put(email, account);
        return account;
    }

    public synchronized Device addDevice(String name, String owner, String tid) {
        Device device = new Device((int) nextId++, name, owner, tid);
        devices.put(device.id, device);
        return device;
    }

    public Device device(int id) {
        return devices.get(id);
    }

    /** The device named {@code name} that {@code owner} owns, or null. */
    public Device device(String owner, String name) {
        for (Device d : devices.values())
            if (d.owner.equals(owner) && d.name.equals(name))
                return d;
        return null;
    }

    /** A controller that accounts can pair with its serial number and its key or UTID. */
    public void addController(ControllerServer controller) {
        controllers.put(controller.serialNumber, controller);
    }

    public Account account(String email) {
        return accounts.get(email);
    }

    /** The last code sent to an address (account confirmation or password reset). */
    public String outbox(String email) {
        return outbox.get(email);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String command = parse(exchange.getRequestURI().getRawQuery(), params);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String bodyType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (bodyType != null && bodyType.startsWith("image/"))
            exchange.setAttribute("upload", body);
        else
            parse(new String(body, StandardCharsets.UTF_8), params);
        Account session = sessions.get(cookie(exchange, "PHPSESSID"));
        byte[] out;
        try {
            if (command.isEmpty() && params.containsKey("query"))
                out = proxy(params, session);
            else
                out = answer(exchange, command, params, session).getBytes(StandardCharsets.UTF_8);
        } catch (Failure failure) {
            exchange.getResponseHeaders().set("api-status", "error");
            exchange.getResponseHeaders().set("api-status-code", Long.toString(failure.code));
            exchange.getResponseHeaders().set("api-status-msg", failure.getMessage());
            out = ("<response status=\"error\"><message>" + failure.getMessage() + "</message></response>").getBytes(StandardCharsets.UTF_8);
        }
        if (!exchange.getResponseHeaders().containsKey("api-status"))
            exchange.getResponseHeaders().set("api-status", "ok");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The answer to one command; a refused command is a Failure (api-status error), a refused login status="error". */
    protected String answer(HttpExchange exchange, String command, Map<String, String> p, Account session) throws Failure {
        switch (command) {
            case "login": {
                Account account = accounts.get(p.getOrDefault("user", ""));
                if (account == null || !account.confirmed || !sha1(account.email + account.password).equals(p.get("hash")))
                    return status("error");
                String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                sessions.put(id, account);
                account.gcmToken = p.getOrDefault("gcmtoken", account.gcmToken);
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; path=/");
                return "<response status=\"ok\"><client id=\"" + account.id + "\" name=\"" + enc(account.name)
                        + "\" login=\"" + enc(account.email) + "\" attrs=\"" + enc(account.attrs) + "\"/></response>";
            }
            case "createaccount": {
                String email = p.getOrDefault("user", "");
                if (email.isEmpty() || p.getOrDefault("pass", "").isEmpty() || accounts.containsKey(email))
                    throw new Failure(FAILED, "Refused");
                Account account = addAccount(email, p.get("pass"), p.getOrDefault("name", ""));
                account.lang = p.getOrDefault("lang", "en");
                account.confirmed = false;
                issue(confirmCodes, email);
                return status("ok");
            }
            case "confirmaccount": {
                String email = p.getOrDefault("user", "");
                if (!consume(confirmCodes, email, p.get("hash")))
                    throw new Failure(FAILED, "Refused");
                accounts.get(email).confirmed = true;
                return status("ok");
            }
            case "passwordreset": {
                String email = p.getOrDefault("mail", "");
                if (!accounts.containsKey(email))
                    throw new Failure(FAILED, "Refused");
                issue(resetCodes, email);
                return status("ok");
            }
            case "passwordresetconfirm": {
                String email = p.getOrDefault("mail", "");
                if (p.getOrDefault("pass", "").isEmpty() || !consume(resetCodes, email, p.get("hash")))
                    throw new Failure(FAILED, "Refused");
                accounts.get(email).password = p.get("pass");
                accounts.get(email).confirmed = true;
                return status("ok");
            }
            case "modify_account": {
                Account account = loggedIn(session);
                if (p.containsKey("pass")) {
                    if (!account.password.equals(p.get("oldpass")) || p.get("pass").isEmpty())
                        throw new Failure(FAILED, "Refused");
                    account.password = p.get("pass");
                }
                account.name = p.getOrDefault("name", account.name);
                account.lang = p.getOrDefault("lang", account.lang);
                return status("ok");
            }
            case "remove_account": {
                Account account = loggedIn(session);
                if (!account.password.equals(p.get("pass")))
                    throw new Failure(FAILED, "Refused");
                accounts.remove(account.email);
                sessions.values().removeIf(a -> a == account);
                return status("ok");
            }
            case "rename": {
                Device device = visible(loggedIn(session), p.get("id"));
                if (!device.owner.equals(session.email) || p.getOrDefault("name", "").isEmpty())
                    throw new Failure(FAILED, "Refused");
                device.name = p.get("name");
                return status("ok");
            }
            case "deviceremove": {
                Device device = visible(loggedIn(session), p.get("id"));
                if (device.owner.equals(session.email))
                    devices.remove(device.id);
                else
                    device.shares.remove(session.email);
                return status("ok");
            }
            case "deviceadd": {
                Account account = loggedIn(session);
                ControllerServer controller = controllers.get(p.getOrDefault("sn", ""));
                if (controller == null || p.getOrDefault("name", "").isEmpty()
                        || !(p.containsKey("hash") ? controller.randomHash.equals(p.get("hash")) : controller.uid.equals(p.get("uid"))))
                    throw new Failure(FAILED, "Refused");
                devices.values().removeIf(d -> d.tid.equals(controller.tid()));
                Device device = addDevice(p.get("name"), account.email, controller.tid());
                device.type = controller.type;
                device.hardware = controller.hardwareVersion;
                device.softwareVersion = controller.softwareVersion;
                device.iotHub = "1".equals(p.get("iothub"));
                return "<response status=\"ok\"><device devid=\"" + device.id + "\" update_required=\"false\" min_soft_version=\""
                        + device.softwareVersion + "\"/></response>";
            }
            case "config":
                return connected(visible(loggedIn(session), p.get("id"))).config;
            case "getstat": {
                // the days in [start, stop): hours recorded, fuel and costs summed, power averaged over the hours
                Device device = visible(loggedIn(session), p.get("id"));
                double hours = 0, fuel = 0, energy = 0, costs = 0;
                StringBuilder rows = new StringBuilder();
                for (Map.Entry<Long, double[]> day : device.days.subMap(utc(p.get("start")), true, utc(p.get("stop")), false).entrySet()) {
                    double[] d = day.getValue();
                    hours += d[0];
                    fuel += d[1];
                    energy += d[2] * d[0];
                    costs += d[3];
                    rows.append("<row rdate=\"").append(utc(day.getKey())).append("\" avgpower=\"").append(d[2])
                            .append("\" avgcosts=\"").append(d[3] / d[0] * 24).append("\" avgconsumption=\"").append(d[1] / d[0] * 24).append("\"/>");
                }
                return "<response status=\"ok\"><stat hdiff=\"" + hours + "\" sumconsumption=\"" + fuel + "\" avgpower=\""
                        + (hours > 0 ? energy / hours : 0) + "\" sumcosts=\"" + costs + "\"/>" + rows + "</response>";
            }
            case "getfloatarchive": {
                // records the online controller's current values of the listed registers, then answers the samples in [start, stop)
                Device device = visible(loggedIn(session), p.get("id"));
                String[] list = p.getOrDefault("list", "").split(",");
                long start = utc(p.get("start")), stop = utc(p.get("stop")), now = System.currentTimeMillis();
                for (ControllerServer controller : controllers.values()) {
                    if (!device.online || !controller.tid().equals(device.tid))
                        continue;
                    for (String id : list) {
                        String[] vt = id.split("_", 2);
                        String value = vt.length == 2 && vt[0].matches("\\d+") ? controller.register(Integer.parseInt(vt[0]), vt[1]) : null;
                        if (value != null && value.matches("-?\\d+(\\.\\d+)?"))
                            device.sample(now, Integer.parseInt(vt[0]), vt[1], Float.parseFloat(value));
                    }
                }
                StringBuilder xml = new StringBuilder("<response status=\"ok\">");
                for (Map.Entry<Long, Map<String, Float>> sample : device.archive.subMap(start, true, stop, false).entrySet()) {
                    StringBuilder row = new StringBuilder();
                    for (String id : list)
                        if (sample.getValue().containsKey(id))
                            row.append(" c_").append(id).append("=\"").append(sample.getValue().get(id)).append('"');
                    if (row.length() > 0)
                        xml.append("<row date=\"").append(utc(sample.getKey())).append('"').append(row).append("/>");
                }
                return xml.append("</response>").toString();
            }
            case "getuserdatalist": {
                Device device = visible(loggedIn(session), p.get("id"));
                StringBuilder xml = new StringBuilder("<response status=\"ok\">");
                if ("chart_schema".equals(p.get("type")))
                    for (Map.Entry<Integer, String[]> schema : device.schemas.entrySet())
                        xml.append("<row id=\"").append(schema.getKey()).append("\" label=\"").append(attr(schema.getValue()[0])).append("\"/>");
                return xml.append("</response>").toString();
            }
            case "getuserdataxml": {
                Device device = visible(loggedIn(session), p.get("id"));
                String[] schema = p.getOrDefault("udid", "").matches("\\d+") ? device.schemas.get(Integer.parseInt(p.get("udid"))) : null;
                if (schema == null)
                    throw new Failure(NOT_FOUND, "No such chart schema");
                return schema[1];
            }
            case "share": {
                // the owner lists the accounts the device is shared with; login=&priv= shares it (1 user, 2 admin, 3 root) or, with 0, stops sharing
                Device device = visible(loggedIn(session), p.get("id"));
                if (!device.owner.equals(session.email))
                    return refusal("Only the owner of the device can share it");
                if (p.containsKey("login")) {
                    String login = p.get("login"), priv = p.getOrDefault("priv", "");
                    if (!priv.matches("[0-3]"))
                        return refusal("Unknown privilege: " + priv);
                    if (priv.equals("0"))
                        device.shares.remove(login);
                    else if (!accounts.containsKey(login) || login.equals(device.owner))
                        return refusal("No account " + login);
                    else
                        device.shares.put(login, Integer.parseInt(priv));
                }
                StringBuilder xml = new StringBuilder("<response status=\"ok\">");
                for (Map.Entry<String, Integer> share : new java.util.TreeMap<>(device.shares).entrySet())
                    xml.append("<share mail=\"").append(attr(share.getKey())).append("\" privileges=\"").append(share.getValue()).append("\"/>");
                return xml.append("</response>").toString();
            }
            case "notification": {
                // the owner's recipients; a=add (nt, na, nl, nz), a=edit (at, aa, al, az -> nt, na, nl, nz), a=del (at, aa, al, az)
                Device device = visible(loggedIn(session), p.get("id"));
                if (!device.owner.equals(session.email))
                    throw new Failure(FAILED, "Only the owner of the device can change its notifications");
                String action = p.getOrDefault("a", "");
                java.util.List<String> old = java.util.Arrays.asList(p.get("at"), p.get("aa"), p.get("al"), p.get("az"));
                java.util.List<String> recipient = java.util.Arrays.asList(p.get("nt"), p.get("na"), p.get("nl"), p.get("nz"));
                int at = device.recipients.indexOf(old);
                if (!action.matches("|add|edit|del") || (action.equals("edit") || action.equals("del")) && at < 0
                        || (action.equals("add") || action.equals("edit")) && (recipient.contains(null) || recipient.get(1).isEmpty()))
                    throw new Failure(FAILED, "Refused");
                if (action.equals("add"))
                    device.recipients.add(recipient);
                else if (action.equals("edit"))
                    device.recipients.set(at, recipient);
                else if (action.equals("del"))
                    device.recipients.remove(at);
                StringBuilder xml = new StringBuilder("<response status=\"ok\">");
                for (java.util.List<String> r : device.recipients)
                    xml.append("<item type=\"").append(attr(r.get(0))).append("\" address=\"").append(enc(r.get(1)))
                            .append("\" lang=\"").append(attr(r.get(2))).append("\" timezone=\"").append(attr(r.get(3))).append("\"/>");
                return xml.append("</response>").toString();
            }
            case "getalarmsarchive":
            case "geteventsarchive": {
                // the archived rows in [start, stop), oldest first
                Device device = visible(loggedIn(session), p.get("id"));
                long start = utc(p.get("start")), stop = utc(p.get("stop"));
                StringBuilder xml = new StringBuilder("<response status=\"ok\">");
                (command.equals("getalarmsarchive") ? device.alarms : device.events).stream()
                        .filter(r -> (long) r[0] >= start && (long) r[0] < stop)
                        .sorted(java.util.Comparator.comparingLong(r -> (long) r[0]))
                        .forEach(r -> xml.append("<row date=\"").append(utc((long) r[0])).append("\" vid=\"").append(r[1])
                                .append("\" tid=\"").append(attr((String) r[2])).append("\" nvalue=\"").append(attr((String) r[3]))
                                .append("\" ovalue=\"").append(attr((String) r[4])).append("\"/>"));
                return xml.append("</response>").toString();
            }
            case "getschema": {
                Device device = visible(loggedIn(session), p.get("id"));
                if (device.screen == null)
                    throw new Failure(NOT_FOUND, "No screen");
                return "<response status=\"ok\">" + device.screen + "</response>";
            }
            case "resource_upload": {
                // a picture kept for the device (the rooms screen's background), sent as the request's image body
                Device device = visible(loggedIn(session), p.get("id"));
                byte[] upload = (byte[]) exchange.getAttribute("upload");
                if (upload == null || upload.length == 0 || p.getOrDefault("name", "").isEmpty())
                    throw new Failure(FAILED, "No picture");
                device.resources.put(p.get("name"), upload);
                return status("ok");
            }
            case "devicelist": {
                Account account = loggedIn(session);
                StringBuilder xml = new StringBuilder("<response status=\"ok\" date=\"" + now() + "\">");
                for (Device d : devices.values()) {
                    int privileges = d.owner.equals(account.email) ? 4 : d.shares.getOrDefault(account.email, 0);
                    if (privileges == 0)
                        continue;
                    xml.append("<device id=\"").append(d.id).append("\" name=\"").append(enc(d.name))
                            .append("\" owner=\"").append(enc(d.owner)).append("\" type=\"").append(enc(d.type))
                            .append("\" hw=\"").append(d.hardware).append("\" tid=\"").append(d.tid)
                            .append("\" soft_ver=\"").append(d.softwareVersion).append("\" privileges=\"").append(privileges)
                            .append("\" online=\"").append(d.online ? "t" : "f").append("\" last_online=\"").append(d.lastOnline)
                            .append("\"/>");
                }
                return xml.append("</response>").toString();
            }
            default:
                throw new Failure(FAILED, "Unknown command: " + command);
        }
    }

    /**
     * Hands a device query (t=..&id=..&query=...) to the device's controller with the level the
     * account has on it (owner or root 0, admin 1, user 2) and answers with what the controller
     * answers.
     */
    private byte[] proxy(Map<String, String> p, Account session) throws Failure {
        Account account = loggedIn(session);
        Device device = visible(account, p.get("id"));
        int privileges = device.owner.equals(account.email) ? 4 : device.shares.get(account.email);
        byte[] answer = connected(device).query(p.get("query"), privileges >= 3 ? 0 : privileges == 2 ? 1 : 2);
        if (answer == null)
            throw new Failure(NOT_FOUND, "Not found on the device");
        return answer;
    }

    /** The controller of a device that is online. */
    private ControllerServer connected(Device device) throws Failure {
        for (ControllerServer controller : controllers.values()) {
            if (device.online && controller.tid().equals(device.tid))
                return controller;
        }
        throw new Failure(NOT_CONNECTED, "The device is not connected");
    }

    /** The device with that id if the account owns it or it is shared with the account. */
    protected Device visible(Account account, String id) throws Failure {
        Device device = id == null || !id.matches("\\d+") ? null : devices.get(Integer.parseInt(id));
        if (device == null || !(device.owner.equals(account.email) || device.shares.containsKey(account.email)))
            throw new Failure(FAILED, "No such device");
        return device;
    }

    protected Account loggedIn(Account session) throws Failure {
        if (session == null || !accounts.containsKey(session.email))
            throw new Failure(NOT_LOGGED_IN, "Not logged in");
        return session;
    }

    private void issue(Map<String, String> codes, String email) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(email, code);
        outbox.put(email, code);
    }

    private static boolean consume(Map<String, String> codes, String email, String code) {
        return code != null && code.equals(codes.get(email)) && codes.remove(email) != null;
    }

    private static String now() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date());
    }

    /** The time (ms) of a "yyyy-MM-dd HH:mm:ss" UTC date, as the archive commands send their ranges. */
    private static long utc(String date) throws Failure {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date == null ? "" : date).getTime();
        } catch (java.text.ParseException e) {
            throw new Failure(FAILED, "Bad date: " + date);
        }
    }

    private static String utc(long time) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(time));
    }

    /** Text for an XML attribute value. */
    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    protected static String status(String status) {
        return "<response status=\"" + status + "\"/>";
    }

    /** A refused command answered in the document (status="error" and its message), as the share parser reads it. */
    protected static String refusal(String message) {
        return "<response status=\"error\"><message>" + attr(message) + "</message></response>";
    }

    protected static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name))
                    return kv[1].replace("\"", ""); // a restored (version 1) cookie comes quoted
            }
        }
        return "";
    }

    /** Adds the k=v pairs of a query or form to params; returns the bare first token (the command). */
    private static String parse(String query, Map<String, String> params) {
        String command = "";
        if (query == null)
            return command;
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            if (eq < 0) {
                if (command.isEmpty())
                    command = pair;
                else
                    params.put(pair, "");
            } else {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return command;
    }

    protected static class Failure extends Exception {
        final long code;

        Failure(long code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Cloud stand-in: " + server.url());
    }
}
