/*
 * The hub's ssid is expected in the quoted form that WifiConfiguration.SSID and getSSID use. On
 * Android 10 and later, connect requests that network without internet capability and binds from
 * its callback. Before that, it saves an open configuration and switches to it, and
 * startMonitoring notices the join. bind and unbind keep one bound Network, route the whole
 * process's traffic through it or back, and tell the listener, so fetchXml reaches the hub only
 * while bound.
 */
package com.teldevio.android.app.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.format.Formatter;

import org.w3c.dom.Document;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Joins the phone to the access point that a hub opens for its set-up, and talks to the hub over
 * it. The hub is the gateway of its own network; the setting "wifi.setup.host" (host[:port])
 * names another address.
 */
public class WifiConnector {

    public interface ConnectionListener {
        void onBound();

        void onUnbound();
    }

    private final Context context;
    private final String ssid;
    private final ConnectionListener listener;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback requestCallback;
    private ConnectivityManager.NetworkCallback monitorCallback;
    /**
     * The network the process is bound to, or null; changed only inside the synchronized bind and
     * unbind.
     */
    private Network network;

    public WifiConnector(Context context, String ssid, ConnectionListener listener) {
        // The application context, so the connector does not keep the caller's context.
        this.context = context.getApplicationContext();
        this.ssid = ssid;
        this.listener = listener;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }

    public boolean hasLocationPermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Removes the hub's network from the phone's saved networks; true when it was there.
     */
    public boolean forgetNetwork() {
        boolean found = false;
        // Every saved entry with this SSID is removed, not only the first.
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        if (configured != null) {
            for (WifiConfiguration config : configured) {
                if (ssid.equals(config.SSID)) {
                    wifiManager.removeNetwork(config.networkId);
                    found = true;
                }
            }
        }
        return found;
    }

    public boolean isOffline() {
        return !wifiManager.isWifiEnabled();
    }

    /**
     * True when the phone may leave a Wi-Fi network that has no internet access.
     */
    public boolean hasNetworkAccess() {
        return AppUtils.isPoorNetworkTestEnabled(context);
    }

    /**
     * Follows the Wi-Fi networks the phone joins: joining the hub's one binds to it.
     */
    public void startMonitoring() {
        if (monitorCallback != null)
            return;
        monitorCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network available) {
                // The callback fires for any Wi-Fi network, so the SSID of the current connection
                // picks out the hub's.
                String current = wifiManager.getConnectionInfo() != null ? wifiManager.getConnectionInfo().getSSID() : null;
                if (ssid.equals(current))
                    bind(available);
            }

            @Override
            public void onLost(Network lost) {
                // Only losing the bound network unbinds; other Wi-Fi networks going away are
                // ignored.
                if (lost.equals(network))
                    unbind();
            }
        };
        // A second startMonitoring call while registered returns early above.
        connectivityManager.registerNetworkCallback(
                new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), monitorCallback);
    }

    public void stopMonitoring() {
        if (monitorCallback != null) {
            connectivityManager.unregisterNetworkCallback(monitorCallback);
            monitorCallback = null;
        }
    }

    public void connect() {
        // The specifier takes the bare name, so the quotes are removed here.
        String name = ssid.replace("\"", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network available) {
                    bind(available);
                }

                @Override
                public void onLost(Network lost) {
                    unbind();
                }
            };
            // Dropping the internet capability lets the request match an access point that offers
            // no internet.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(name).build())
                    .build();
            // The system asks the user to approve the network; onAvailable binds once it is up.
            connectivityManager.requestNetwork(request, requestCallback);
        } else {
            // An open network, with no key management, under the quoted ssid. Disconnecting,
            // enabling it with the others disabled and reconnecting moves the phone onto it, and
            // the monitoring callback then binds.
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            int id = wifiManager.addNetwork(config);
            wifiManager.disconnect();
            wifiManager.enableNetwork(id, true);
            wifiManager.reconnect();
        }
    }

    /**
     * Leaves the hub's network.
     */
    public void disconnect2() {
        // Releasing the request also drops the network it brought up. forgetNetwork covers the
        // saved entry of the older path, and unbind does nothing when not bound.
        if (requestCallback != null) {
            connectivityManager.unregisterNetworkCallback(requestCallback);
            requestCallback = null;
        }
        forgetNetwork();
        unbind();
    }

    private synchronized void bind(Network available) {
        // Another available network while bound is ignored, so the listener hears onBound once per
        // binding.
        if (network != null)
            return;
        network = available;
        connectivityManager.bindProcessToNetwork(available);
        listener.onBound();
    }

    private synchronized void unbind() {
        if (network == null)
            return;
        network = null;
        // Passing null returns the process to the default network.
        connectivityManager.bindProcessToNetwork(null);
        listener.onUnbound();
    }

    private String hubAddress() {
        // A JVM system property overrides the address; otherwise the DHCP gateway, held as an int,
        // is formatted as a dotted IPv4 string.
        String host = System.getProperty("wifi.setup.host");
        if (host != null)
            return host;
        return Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
    }

    public Document fetchXml(String query) throws Exception {
        URL url = new URL("http://" + hubAddress() + "/" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Five seconds each for connecting and for reading. Network and parse errors propagate to
        // the caller, and the connection is closed in every case.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            connection.disconnect();
        }
    }
}
