/*
 * Guides the device's Wi-Fi setup through WifiConnector. Once the connector reports the link is up
 * (onBound), it loads the networks the device sees, lets the user pick one, and writes the SSID
 * and password to the device. onCreate turns Wi-Fi on and asks for location permission, and the
 * connect button starts WifiConnector.connect. onBound starts a one-second poll of info.cgi and
 * loads wifi.cgi on a worker thread, which fills radio buttons on the UI thread. Apply runs
 * applyNetworkSettings on another thread: it reads device info, syncs the clock, posts the
 * credentials and disconnects. onUnbound then returns the serial and hash as the result if
 * deviceSerial is still non-empty. Worker and UI threads share the device fields, and the log
 * helpers marshal text onto the UI thread.
 */
package com.teldevio.android.app.adddevice;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.RemoteLogger;
import com.teldevio.android.app.helpers.WifiConnector;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.esterownik.android.ecoal.R;

/**
 *
 * Konfiguracja sieci WiFi w urządzeniu
 *
 */
public class WiFiSetupActivity extends AppCompatActivity implements WifiConnector.ConnectionListener,CompoundButton.OnCheckedChangeListener {
    /**
     * Default value, overwritten from the "ar" attribute in applyNetworkSettings.
     */
    private String devicePassword = "root:root";

    private String deviceUid = "";
    /**
     * deviceHash and deviceSerial are filled from info.cgi. deviceSerial doubles as the success
     * flag that onUnbound checks, and it is reset to "" on any failure.
     */
    private String deviceHash = "";
    private String deviceSerial = "";

    /**
     * Recreated on each bind and cancelled in onPause.
     */
    private Timer pollTimer = null;

    private WifiManager wifiManager;
    private WifiConnector wifiConnector;
    /**
     * Default value, replaced by the tag of whichever radio button is checked.
     */
    private String selectedSsid = "ES2.4";
    private Button connectButton;
    private Button applyButton;

    private RadioGroup networkGroup;
    private EditText passwordField;
    private LinearLayout networkLayout;

    private TextView logView;
    private ScrollView logScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setup);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        logView = findViewById(R.id.txt_wifi_log);
        logScroll = findViewById(R.id.sv_wifi);


        // Setup Wi-Fi manager
        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Turn on WiFi
        wifiManager.setWifiEnabled(true);

        // This activity is registered as the ConnectionListener, so onBound and onUnbound below
        // are driven by this connector.
        wifiConnector = new WifiConnector(this,"\"###_NOEL_###\"",this);

        applyButton = findViewById(R.id.btn_wifi_setup);
        // The apply button and the network area stay hidden until showNetworkList gets a non-empty
        // list.
        applyButton.setVisibility(View.GONE);
        applyButton.setOnClickListener(view -> onApplyClick(view));

        connectButton = findViewById(R.id.btn_wifi_connect);
        connectButton.setOnClickListener(view -> onConnectClick(view));

        passwordField = findViewById(R.id.et_wifi_passwd);

        networkLayout = findViewById(R.id.ll_wifi_setup);
        networkLayout.setVisibility(View.GONE);

        networkGroup = findViewById(R.id.rg_wifi);

        requestLocationPermission();
    }

    private void requestLocationPermission() {

        // The request happens only when neither permission is granted. If either is already held,
        // the checks run straight away. Otherwise they run from onRequestPermissionsResult,
        // whatever the user chose.
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED
        )
        {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},0);
            return;
        }


        checkWifiState();
    }

    /**
     * Sprawdzamy stan sprzetu czy w ogole mamy jakies sieci i takie
     */
    private void checkWifiState() {


        // Each check only writes a log line when its call returns true. None of them stops the
        // flow.
        if(wifiConnector.isLocationEnabled())
        {
            logMessage("Lokalizacja wyłączona");
        }
        if(wifiConnector.hasLocationPermission())
        {
            logMessage("Uprawnienia do lokalizacji");

        }
        if(wifiConnector.forgetNetwork())
        {
            logMessage("Sieć \"###_NOEL_###\" jest na liście");
        }
        if(wifiConnector.isOffline())
        {
            logMessage("WiFi jest off");
        }
        if(wifiConnector.hasNetworkAccess())
        {
            logMessage("WiFi właczona inteligetne przłączanie siec");
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Runs without looking at grantResults or requestCode.
        checkWifiState();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Monitoring starts here and stops in onPause. Because the checks also run on every
        // resume, a first launch with permission already granted logs them twice.
        wifiConnector.startMonitoring();
        checkWifiState();
    }

    private void scrollLogDown() {
        logScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Lets the posted lambda re-enter appendLog, this time on the main thread.
     */
    private void appendLogOnUi(Spanned text) {
        appendLog(text);
    }

    private void appendLog(Spanned text) {
        if (text == null)
            return;

        // On the main thread the text is appended and the scroll to the bottom is posted so it
        // runs after layout. From any other thread the call is re-posted, so the remote trace is
        // written once per message.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            logView.setText(logView.getText() + "\n" + text);
            logScroll.post(() -> scrollLogDown());
            RemoteLogger.logTrace("WiFiSetupActivity", text.toString());
        } else {
            runOnUiThread(() -> appendLogOnUi(text));
        }
    }

    private void logMessage(String message) {
        // The message is parsed as HTML, so markup such as <b> renders, and a literal '<' would
        // need escaping.
        appendLog(Html.fromHtml(message));
    }

    /**
     * Wyswietlanie listy dostepnych sieci
     *
     */
    private void showNetworkList(NodeList list) {
        // Runs on the UI thread. Clearing first keeps a reload from duplicating buttons. Each SSID
        // is URL-decoded and kept as the button tag for onCheckedChanged: ssid="My%20Net",
        // rssi="-60" becomes the label "My Net : -60".
        networkGroup.removeAllViews();
        for (int i=0; i<list.getLength(); i++) {
            Element networkNode = (Element)list.item(i);
            String ssid = URLDecoder.decode(networkNode.getAttribute("ssid"));
            int rssi = Integer.parseInt(networkNode.getAttribute("rssi"));
            RadioButton button = new RadioButton(this);
            button.setText(ssid + " : " + rssi);
            button.setTag(ssid);
            button.setOnCheckedChangeListener(this);
            networkGroup.addView(button);
        }
        // A non-empty list swaps connect for apply, which stays disabled until a network is
        // checked. An empty list logs a message and drops the link.
        if (list.getLength() > 0) {
            connectButton.setVisibility(View.GONE);
            applyButton.setVisibility(View.VISIBLE);
            applyButton.setEnabled(false);
            networkLayout.setVisibility(View.VISIBLE);
        } else {
            logMessage("Twoje urządzenie nie znalazło żadnych sieci WiFi");
            wifiConnector.disconnect2();
        }
    }

    /**
     * Runs on a worker thread started from onBound. On any failure it logs, disconnects and
     * re-enables the connect button on the UI thread so the user can retry.
     */
    private void loadNetworkList() {
        try {
            Document document = wifiConnector.fetchXml("wifi.cgi");
            RemoteLogger.logTrace("WiFiSetupActivity","XML: " + AppUtils.documentToString(document));
            Element responseNode = document.getDocumentElement();
            final NodeList networkList = responseNode.getElementsByTagName("item");
            runOnUiThread(() -> showNetworkList(networkList));
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("Błąd: " + e.getMessage());
            wifiConnector.disconnect2();
            runOnUiThread(() -> connectButton.setEnabled(true));
        }
    }

    private void onApplyClick(View view) {
        startApply();
    }

    private void onConnectClick(View view) {
        // The button stays disabled until loadNetworkList fails, so repeated taps cannot start
        // several connects.
        logMessage("łączenie z urządzeniem...");
        view.setEnabled(false);
        wifiConnector.connect();
    }

    /**
     * Blocking sequence on a worker thread. It re-reads wifi.cgi for the chosen network's RSSI,
     * reads info.cgi, syncs the clock if needed, writes wifi.cgi, waits one second, then
     * disconnects.
     */
    private void applyNetworkSettings() {

        try {
            Document document = wifiConnector.fetchXml("wifi.cgi");
            Element responseNode = document.getDocumentElement();
            final NodeList networkList = responseNode.getElementsByTagName("item");

            // Zero means the SSID was not found. If several entries share the SSID, the last one's
            // RSSI wins.
            int networkRssi = 0;
            for (int i=0; i<networkList.getLength(); i++) {
                Element networkNode = (Element)networkList.item(i);
                String ssid = URLDecoder.decode(networkNode.getAttribute("ssid"));

                if (ssid.equals(selectedSsid)) {
                    networkRssi = Integer.parseInt(networkNode.getAttribute("rssi"));
                }
            }

            if (networkRssi == 0) {
                logMessage("Hub nie widzi sieci, którą chcemy ustawić");
            } else {
                logMessage("RSSI sieci, którą próbujemy ustawić jest: " + networkRssi);
            }

            document = wifiConnector.fetchXml("info.cgi");
            responseNode = document.getDocumentElement();

            //rob synchronixacje czasu
            Element hardwareNode = (Element)responseNode.getElementsByTagName("hardware").item(0);
            deviceSerial = hardwareNode.getAttribute("sn");
            String deviceType = hardwareNode.getAttribute("type");
            String fwVersion = hardwareNode.getAttribute("softwareversion");
            String hwVersion = hardwareNode.getAttribute("hardwareversion");
            String deviceMac = hardwareNode.getAttribute("mac");
            deviceUid = hardwareNode.getAttribute("uid");
            deviceHash = hardwareNode.getAttribute("randomhash");
            // The "ar" attribute is URL-decoded, then Base64-decoded with the URL-safe alphabet.
            // The bytes become a String in the platform's default charset.
            devicePassword = new String(Base64.decode(URLDecoder.decode(hardwareNode.getAttribute("ar"),"utf-8"),Base64.URL_SAFE | Base64.NO_WRAP));

            // Both times are Unix seconds. With local 1,000,000 and device 999,600 the gap is 400
            // > 300, so the device clock is set to the local time. A gap of 300 or less is left
            // alone.
            long localTime = (Calendar.getInstance().getTimeInMillis() / 1000);
            long deviceTime =  Long.parseLong(hardwareNode.getAttribute("unixtime"));
            long TimeDelta = localTime -  deviceTime;
            if(Math.abs(TimeDelta) > 300L)
            {
                document = wifiConnector.fetchXml("setregister.cgi?device=0&datetime="+ localTime);
                logMessage("Synchronizacja czasu, Różnica: " + Math.abs(TimeDelta) +", Odpowiedź: " + AppUtils.documentToString(document));
            }


            showDeviceInfo(deviceSerial, deviceType, fwVersion, hwVersion, deviceMac, networkRssi);

            logMessage("Device sn: " + deviceSerial);
            // The auth value is masked in the log.
            logMessage("Device auth: ***");
            logMessage("Device uid: " + deviceUid);
            logMessage("Device hash: " + deviceHash);

            // The SSID and the trimmed password are URL-encoded into the query, so "My Net"
            // becomes "My+Net". Only the masked loggedQs is logged.
            String qs = "wifi.cgi?ssid=" + URLEncoder.encode(selectedSsid) + "&psk=" + URLEncoder.encode(passwordField.getEditableText().toString().trim());
            // Haslo sieci nie trafia do logu
            String loggedQs = "wifi.cgi?ssid=" + URLEncoder.encode(selectedSsid) + "&psk=***";
            document = wifiConnector.fetchXml(qs);
            responseNode = document.getDocumentElement();
            String status = responseNode.getAttribute("status");
            logMessage("Zapis parametrów sieci. URL: " + loggedQs + " Sukces: " + (status.equals("ok") ? true : false));
            // A status other than "ok" clears the serial, so onUnbound will not return a result.
            if (!status.equals("ok"))
                deviceSerial = "";
            Thread.sleep(1000);

            wifiConnector.disconnect2();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception also clears the serial, which keeps the activity open with the error
            // logged.
            deviceSerial = "";
            logMessage("Błąd: " + e.getMessage());
            wifiConnector.disconnect2();
        }
    }

    /**
     * Disables input so the settings can't be submitted twice, and runs the blocking fetches off
     * the main thread.
     */
    private void startApply() {
        networkLayout.setEnabled(false);
        applyButton.setEnabled(false);
        new Thread(() -> applyNetworkSettings()).start();
    }

    private void showDeviceInfo(String deviceSerial, String deviceType, String fwVersion, String hwVersion, String deviceMac, int rssi) {

        appendLog(Html.fromHtml("Serial number: <b>" + AppUtils.formatUuid(deviceSerial) + "</b><br/>Type: <b>" + deviceType + "</b><br/>Mac address: <b>" + AppUtils.formatMacAddress(deviceMac) + "</b>" + "<br/>Software version: <b>" + fwVersion+ "</b><br/>Hardware version: <b>" + hwVersion + "</b><br/>WiFi RSSI: <b>" + rssi + "</b>"));
    }

    @Override
    public void onUnbound() {
        // An empty serial means no successful apply yet, so the screen stays open. The extra keys
        // match those SearchLocalDevicesActivity returns, but there is no Wi-Fi flag here.
        if (deviceSerial != null && !deviceSerial.isEmpty()) {
            Intent ret = new Intent();
            ret.putExtra("pl.esterownik.android.ecoal.pairdevice.DATA_SERIAL_NUMBER",deviceSerial);
            ret.putExtra("pl.esterownik.android.ecoal.pairdevice.DATA_DEVICE_HASH",deviceHash);
            setResult(RESULT_OK, ret);
            finish();
        }
    }

    @Override
    public void onBound() {
        // Cancelling the previous timer keeps repeated binds from stacking pollers.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        pollTimer = new Timer();

        // Fetches info.cgi every second, starting after one second. Results and errors are
        // ignored.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    wifiConnector.fetchXml("info.cgi");
                } catch (Exception e) {
                }
            }
        };
        pollTimer.schedule(task, 1000, 1000);

        logMessage("połączono.");
        new Thread(() -> loadNetworkList()).start();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
    {
        // Only the newly checked button acts. The uncheck event from the previously selected
        // button is ignored.
        if (isChecked) {
            selectedSsid = (String)buttonView.getTag();
            applyButton.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops the device link and stops both monitoring and polling. onResume
        // restarts only the monitoring.
        wifiConnector.disconnect2();
        wifiConnector.stopMonitoring();
        if (pollTimer != null)
            pollTimer.cancel();
    }
}
