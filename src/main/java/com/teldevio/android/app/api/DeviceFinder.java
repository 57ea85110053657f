/*
 * Discovers controllers on the local network over UDP and keeps a shared list of them. A search
 * opens a reply socket on a free port and, where possible, a listener bound to port 15001, each
 * read by its own thread. It then broadcasts a request that names the reply port. Each XML reply
 * is parsed into a LocalDevice and merged by serial number into the list; a device that is new and
 * of a supported type is reported to the listener if one is set. Searches run either blocking on
 * the caller or on a background thread, and close both sockets when done, which ends the listener
 * threads.
 */
package com.teldevio.android.app.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.esterownik.android.ecoal.R;

public class DeviceFinder {

    /**
     * Fired from parseDeviceXml on a listener thread, once for each device when it is first added
     * to the list; later replies that update a known device do not fire it.
     */
    public interface OnDeviceFoundListener
    {
        void onDeviceFound(LocalDevice localDevice);
    }

    /**
     * Called after every broadcast attempt of a background search, not only once at the end, on
     * the search thread while listLock is held.
     */
    public interface OnSearchFinishedListener
    {
        void onSearchFinished();
    }

    /**
     * Read by the listener threads; while it is null, new devices are only added to the list.
     */
    private OnDeviceFoundListener listener = null;

    private final Object sendLock = new Object();
    /**
     * Guards devices, which the two receive threads write while callers read it.
     */
    private final Object listLock = new Object();


    public DeviceFinder()
    {
        // Replies whose type attribute matches none of these are dropped; a null array would
        // accept any type.
        deviceTypes = new String[]{
                "eCoal", "eCoal_B"
        };
    }

    private DatagramSocket sendSocket;
    private DatagramSocket listenSocket;
    /**
     * Port of sendSocket, advertised in every request as "port=" so devices reply there; it is
     * static, so all instances share it.
     */
    private static int localPort;

    private ArrayList<LocalDevice> devices = new ArrayList<>();

    private int searchAttempts = 0;

    private String[] deviceTypes = null;

    /**
     * One device as described by the attributes of the hardware element in its reply.
     */
    public static class LocalDevice implements Parcelable, Cloneable
    {
        public String serialNumber = "";
        public boolean dhcp = false;
        public String macAddress;
        public String ipAddress = null;
        public String senderAddress;
        public String netmask, gateway;
        public String hardwareType = null;
        public String softwareVersion, hardwareVersion, deviceName = "no name";

        /**
         * Set only by fetchRandomHash; clone and the Parcel methods do not carry it.
         */
        public String randomHash = "";
        public boolean rfpEnabled = false;

        protected LocalDevice()
        {
        }

        @Override
        protected LocalDevice clone()
        {
            // Copies every field except randomHash, so getDevices callers get separate objects
            // they can change without touching the shared list.
            LocalDevice localDevice = new LocalDevice();

            localDevice.serialNumber = this.serialNumber;
            localDevice.dhcp = this.dhcp;
            localDevice.macAddress = this.macAddress;
            localDevice.ipAddress = this.ipAddress;
            localDevice.senderAddress = this.senderAddress;
            localDevice.netmask = this.netmask;
            localDevice.gateway = this.gateway;
            localDevice.hardwareType = this.hardwareType;
            localDevice.softwareVersion = this.softwareVersion;
            localDevice.hardwareVersion = this.hardwareVersion;
            localDevice.deviceName = this.deviceName;
            localDevice.rfpEnabled = this.rfpEnabled;

            return localDevice;
        }


        public String getTid()
        {
            // findByTid compares against this same salted hash, so a tid taken from here finds
            // this device again.
            return AppUtils.saltedMd5(this.serialNumber);
        }

        /**
         * Needs ipAddress, which parseDeviceXml fills; authorization is the raw credential string
         * that is Base64-encoded into a Basic header.
         */
        public String fetchRandomHash(Context appContext, String authorization) throws Exception {

            RemoteLogger.logTrace("DeviceFinder", "Get hash: http://" + this.ipAddress + "/info.cgi");

            URL url = new URL("http://" + this.ipAddress + "/info.cgi");

            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestProperty("Connection", "close");
            // Encoded without line breaks and with the URL-safe Base64 alphabet.
            httpConn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
            httpConn.setRequestMethod("GET");
            httpConn.setDoInput(true);

            httpConn.connect();

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                DocumentBuilder dBuilder;
                Document doc;
                dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputStream rstStream = httpConn.getInputStream();
                doc = dBuilder.parse(rstStream);

                RemoteLogger.logTrace("DeviceFinder", "Request hash: " + url);

                NodeList hardwareInfo = doc.getDocumentElement().getElementsByTagName("hardware");

                // Needs exactly one hardware element under the root that carries randomhash; none,
                // several, or a missing attribute all end in the unable-to-get-key exception.
                if (hardwareInfo.getLength() == 1 && ((Element) hardwareInfo.item(0)).hasAttribute("randomhash")) {

                    // Kept on this instance as well as returned, so later reads of randomHash see
                    // it without another request.
                    randomHash = ((Element) hardwareInfo.item(0)).getAttribute("randomhash");

                    RemoteLogger.logTrace("DeviceFinder", "Hash received");

                    return randomHash;
                } else {
                    throw new Exception(appContext.getString(R.string.unable_to_get_device_key));
                }
            }
            else if (httpConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                // A 401 status means the device rejected the credentials.
                throw new Exception(appContext.getString(R.string.access_denied_to_local_device));
            }
            else
            {
                // Any other status is reported with its raw numeric code.
                throw new Exception("Błąd: " + httpConn.getResponseCode());
            }
        }

        public String fetchRandomHashForUser(Context appContext, String username, String password) throws Exception
        {
            // Joins the two parts with a colon, the user:password form that Basic authentication
            // encodes.
            return fetchRandomHash(appContext, username + ":" + password);
        }

        public static final Creator<LocalDevice> CREATOR = new Creator<LocalDevice>() {
            @Override
            public LocalDevice createFromParcel(Parcel in) {
                return new LocalDevice(in);
            }

            @Override
            public LocalDevice[] newArray(int size) {
                return new LocalDevice[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            // Field order here must match the Parcel constructor exactly; booleans are written as
            // one byte each, 1 or 0.
            dest.writeString(this.serialNumber);
            dest.writeByte((byte) (this.dhcp ? 1 : 0));
            dest.writeString(this.macAddress);
            dest.writeString(this.ipAddress);
            dest.writeString(this.senderAddress);
            dest.writeString(this.netmask);
            dest.writeString(this.gateway);
            dest.writeString(this.hardwareType);
            dest.writeString(this.softwareVersion);
            dest.writeString(this.hardwareVersion);
            dest.writeString(this.deviceName);
            dest.writeByte((byte) (this.rfpEnabled ? 1 : 0));
        }

        protected LocalDevice(Parcel in) {

            this.serialNumber = in.readString();
            // Any nonzero byte reads back as true.
            this.dhcp = in.readByte() != 0;
            this.macAddress = in.readString();
            this.ipAddress = in.readString();
            this.senderAddress = in.readString();
            this.netmask = in.readString();
            this.gateway = in.readString();
            this.hardwareType = in.readString();
            this.softwareVersion = in.readString();
            this.hardwareVersion = in.readString();
            this.deviceName = in.readString();
            this.rfpEnabled = in.readByte() != 0;
        }
    }

    private InetAddress getBroadcastAddress() throws UnknownHostException
    {
        // The target comes from the system property finder.host and defaults to the limited
        // broadcast address 255.255.255.255.
        return InetAddress.getByName(System.getProperty("finder.host", "255.255.255.255"));
    }

    /**
     * Set by startBackgroundSearch and cleared by stopBackgroundSearch or when the run ends;
     * runBackgroundSearch checks it before each attempt.
     */
    private boolean searching = false;
    private Thread searchThread = null;

    /**
     * Wykonuje nasłuch na wszystkich interfejsach
     */
    private void listenLocal()
    {
        // One buffer is reused for every packet; DatagramSocket.receive cuts a reply longer than
        // 2048 bytes to the buffer size.
        byte[] receiveData = new byte[2048];

        // The loop ends only after closeSockets closes or nulls the socket; closing also makes a
        // blocked receive throw, which the empty catch absorbs before the condition is checked
        // again.
        while (sendSocket != null && !sendSocket.isClosed())
        {
            try {

                DatagramPacket dataPacket = new DatagramPacket(receiveData, receiveData.length);

                if (!sendSocket.isClosed())
                {
                    sendSocket.receive(dataPacket);

                    // Only the received length is decoded, so leftover bytes from a longer earlier
                    // packet are ignored; the port is passed only for the log line.
                    parseDeviceXml(new String(receiveData, 0, dataPacket.getLength()), dataPacket.getAddress().getHostAddress(), localPort);
                }

            }catch (Exception e) {
            }
        }
    }


    /**
     * Wykonuje nasłuch broadcastów
     */
    private void listenBroadcast()
    {
        byte[] receiveData = new byte[2048];

        // Runs only when the bind to port 15001 in openSockets succeeded; it stops the same way as
        // listenLocal.
        while (listenSocket != null && !listenSocket.isClosed())
        {
            try {

                DatagramPacket dataPacket = new DatagramPacket(receiveData, receiveData.length);

                if (!listenSocket.isClosed()) {

                    listenSocket.receive(dataPacket);

                    parseDeviceXml(new String(receiveData, 0, dataPacket.getLength()), dataPacket.getAddress().getHostAddress(), 15001);
                }
            }catch (Exception e) {
            }
        }
    }

    /**
     * Parses one reply, looks the device up by serial number, adds it if it is new and supported,
     * then overwrites its fields from the attributes.
     */
    private void parseDeviceXml(String xml, String sender, int receivePort)
    {
        DocumentBuilder dBuilder;
        try {

            dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputStream rstStream = new ByteArrayInputStream(xml.getBytes());
            Document doc = dBuilder.parse(rstStream);

            // A reply with no hardware element or with more than one is ignored.
            NodeList hardwareInfo = doc.getElementsByTagName("hardware");

            if (hardwareInfo.getLength() == 1) {

                Element parent = (Element) hardwareInfo.item(0);

                boolean newDevice = false;
                // A missing sn attribute reads as "" under DOM getAttribute, so all such replies
                // merge into one entry.
                LocalDevice device = findBySerial(parent.getAttribute("sn"));

                if (device == null)
                {
                    device = new LocalDevice();

                    // For an unsupported type the new object is never added and newDevice stays
                    // false, so the fields filled below are discarded and nothing is reported; for
                    // example, type "eCoal_B" matches the second entry and is added, while any
                    // other type is dropped.
                    if (deviceTypes != null)
                    {
                        for (String supportedDevice : deviceTypes)
                        {
                            if (supportedDevice.equals(parent.getAttribute("type")))
                            {
                                newDevice = true;
                                synchronized (listLock)
                                {
                                    devices.add(device);
                                }
                            }
                        }
                    }
                    else
                    {
                        synchronized (listLock)
                        {
                            newDevice = true;
                            devices.add(device);
                        }
                    }
                }

                // Known devices are rewritten too, so each reply refreshes the address, name and
                // versions of the existing entry in place, outside listLock.
                device.serialNumber = parent.getAttribute("sn");
                device.macAddress = parent.getAttribute("mac");
                device.ipAddress = parent.getAttribute("ip");
                device.senderAddress = sender;
                device.netmask = parent.getAttribute("mask");
                device.gateway = parent.getAttribute("gate");
                // Only the exact string "1" means DHCP is on.
                device.dhcp = parent.getAttribute("dhcp").equals("1");
                device.hardwareType = parent.getAttribute("type");
                device.softwareVersion = parent.getAttribute("softwareversion");
                device.hardwareVersion = parent.getAttribute("hardwareversion");
                device.deviceName = URLDecoder.decode(parent.getAttribute("name"));
                // A missing rfp attribute, or any value other than "1", gives false.
                device.rfpEnabled = parent.hasAttribute("rfp") && parent.getAttribute("rfp").equals("1");

                // An absent name decodes to "", which is replaced by the placeholder.
                if (device.deviceName == null || device.deviceName.equals(""))
                {
                    device.deviceName = "< brak nazwy >";
                }

                if (newDevice)
                {
                    RemoteLogger.logTrace("DeviceFinder", "Nowe urządzenie [" + receivePort + "]: " + device.deviceName + ", type: " + device.hardwareType + ", sn: " + device.serialNumber + ", ip: " + device.ipAddress + ", tid:" + AppUtils.saltedMd5(device.serialNumber));
                }

                if (newDevice && listener != null) listener.onDeviceFound(device);
            }

        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only if the reply socket cannot be created; a failed bind on 15001 is only
     * logged, and the search then goes on receiving replies on the reply port alone.
     */
    private boolean openSockets(){

        try {
            sendSocket = new DatagramSocket();
            localPort = sendSocket.getLocalPort();

            // The reply listener is started before any broadcast is sent, so early replies are not
            // missed.
            new Thread(this::listenLocal).start();

            try
            {
                listenSocket = new DatagramSocket(15001);
                new Thread(this::listenBroadcast).start();
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Each close has its own try, so a failure or a null on one socket still lets the other close;
     * closing wakes the listener threads so they exit.
     */
    private void closeSockets() {

        try {
            listenSocket.close();
        }
        catch (Exception e)
        {
        }

        try {
            sendSocket.close();
        }
        catch (Exception e)
        {
        }

        listenSocket = null;
        sendSocket = null;
    }


    public void clearDevices()
    {
        synchronized (listLock)
        {
            devices.clear();
        }
    }

    /**
     * Returns the shared object itself, not a copy; position must be below getDeviceCount(), or
     * get throws IndexOutOfBoundsException.
     */
    public LocalDevice getDevice(int position)
    {
        synchronized (listLock)
        {
            return devices.get(position);
        }
    }

    /**
     * Linear scan that returns the first match, or null when no device has this serial number.
     */
    public LocalDevice findBySerial(String serialNumber)
    {
        synchronized (listLock)
        {
            for (LocalDevice device : devices)
            {
                if (device.serialNumber.equals(serialNumber))
                {
                    return device;
                }
            }

            return null;
        }
    }

    /**
     * Hashes each stored serial number on every call, the same way getTid does.
     */
    public LocalDevice findByTid(String tid)
    {
        for (LocalDevice device : devices)
        {
            if (AppUtils.saltedMd5(device.serialNumber).equals(tid))
            {
                return device;
            }
        }

        return null;
    }

    /**
     * Copies are built under listLock, so the returned list is a snapshot that later replies do
     * not change.
     */
    public ArrayList<LocalDevice> getDevices()
    {
        synchronized (listLock)
        {
            ArrayList<LocalDevice> ret = new ArrayList<LocalDevice>();

            for (LocalDevice device : devices)
            {
                ret.add(device.clone());
            }

            return ret;
        }
    }

    public void searchDefault()
    {
        // Two broadcasts one second apart, blocking the caller for about two seconds.
        searchRepeatedly(2, 1000);
    }

    /**
     * Blocks the calling thread for about attemptsCount × sleepTime ms while listener threads
     * handle replies; an attemptsCount of zero or less sends nothing, and the sockets are closed
     * even when opening failed.
     */
    public void searchRepeatedly(int attemptsCount, int sleepTime){

        searchAttempts = 0;

        if (openSockets()) {

            while (searchAttempts < attemptsCount) {
                searchAttempts += 1;

                sendBroadcast("#getdevices.cgi?port=" + localPort);

                try {
                    // The wait after each send gives devices time to answer before the next
                    // attempt or before the sockets close.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        closeSockets();
    }

    /**
     * Errors are only logged, so callers cannot tell whether the message went out.
     */
    public void sendBroadcast(final String message)
    {
        RemoteLogger.logTrace("DeviceFinder", "sendBroadCast(" + message + ")");

        try {
            synchronized (sendLock) {
                final byte[] send_data = message.getBytes();

                // A new socket is used for each message with broadcast enabled; replies go to the
                // port named in the message, not to this socket.
                DatagramSocket clientSocket = new DatagramSocket();
                clientSocket.setBroadcast(true);
                // The destination port comes from the system property finder.port, defaulting to
                // 15000.
                DatagramPacket sendPacket = new DatagramPacket(send_data, send_data.length, getBroadcastAddress(), Integer.getInteger("finder.port", 15000));
                clientSocket.send(sendPacket);
                clientSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zwraca liczbę odnalezionych urządzeń
     */
    public int getDeviceCount() {

        synchronized (listLock)
        {
            return devices.size();
        }
    }

    /**
     * attempts counts down, and the loop also stops once searching is cleared, checked after each
     * 500 ms wait; for example, with attempts 4 and a stop during the second wait, two broadcasts
     * and two callbacks happen.
     */
    private void runBackgroundSearch(int attempts, OnSearchFinishedListener onSearchFinished)
    {
        boolean opened = openSockets();

        if (opened)
        {
            while (attempts > 0 && searching)
            {
                attempts--;

                sendBroadcast("#getdevices.cgi?port=" + localPort);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                synchronized (listLock) {
                    // Holding listLock keeps the listener threads from adding devices while the
                    // callback reads the list.
                    if (onSearchFinished != null) onSearchFinished.onSearchFinished();
                }
            }
        }

        closeSockets();

        // Cleared after the sockets are closed, which lets startBackgroundSearch run again.
        searching = false;
    }

    /**
     * Uruchomienie wyszukiwania w osobnym wątku
     */
    public void startBackgroundSearch(int attempts, OnSearchFinishedListener onSearchFinished)
    {
        RemoteLogger.logTrace("DeviceFinder", "startBackgroundSearch(): background_search = " + searching);

        // A call made while a search is running is ignored, along with its callback.
        if (searching) return;

        searching = true;

        searchThread = new Thread(() -> runBackgroundSearch(attempts, onSearchFinished));

        searchThread.start();
    }

    /**
     * Only asks the loop to stop; the search thread finishes its current wait, closes the sockets
     * and clears the flag itself.
     */
    public void stopBackgroundSearch()
    {
        searching = false;
    }
}
