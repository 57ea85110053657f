/*
 * A background service reports this phone's presence changes (entering or leaving a hub's region)
 * to each hub. These changes are stored as unsent rows of the Location table. Each start command
 * is queued to a single worker thread, which reads every unsaved row and sends it through
 * reportLocation. Depending on the hub's reply, each row is marked saved, deleted, or has its
 * attempt count raised. After the pass the reminder alarm is cancelled if every row needs no more
 * work, or scheduled again otherwise. onCreate must run first, because it sets up the database,
 * deviceUid, wake lock and handler that later calls use; onDestroy stops the worker thread and
 * releases the wake lock.
 */
package com.teldevio.android.app.location;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.RemoteLogger;
import com.teldevio.android.app.receivers.Alarm;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.esterownik.android.ecoal.R;

public class ReportLocationService extends Service {

    /**
     * Opened in onCreate and closed in onDestroy; between those calls it is used from the worker
     * thread.
     */
    private LocationDatabase database;
    private ServiceHandler handler;
    private Looper looper;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set once in onCreate; used in every location.cgi request and in the XPath filter that finds
     * this phone's entry.
     */
    private String deviceUid;
    /**
     * Used only inside reportLocation, which runs on the single worker thread, so the
     * non-thread-safe SimpleDateFormat is never shared across threads.
     */
    private SimpleDateFormat dateFormat;

    public ReportLocationService() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Requests the device registers and returns the URL-decoded "v" attribute of the second "reg"
     * element (index 1). If fewer than two elements come back, item(1) is null and the cast
     * element throws. That exception, like any API failure, reaches the caller's general catch.
     */
    private String fetchDeviceName(DeviceApi api) throws Exception {
        String uri = "getregister.cgi?device=0&device_location&device_name";

        Document document = api.fetchXml(uri);
        NodeList registers = document.getElementsByTagName("reg");

        Element element = (Element) registers.item(1);
        String name = element.getAttribute("v");

        // The one-argument URLDecoder.decode uses the platform default charset.
        name = URLDecoder.decode(name);

        return name;
    }

    /**
     * Próbuje wysłać do centrali nieprzesłane informacje o zmianie pozycji.
     *
     * Jeśli wszystko uda się wysłać, wtedy zwróci wartość true, co implikuje wyłączenie alarmu przypominającego.
     * Jeśli nie uda się wysłać wszystkich, wtedy zwroci false, co implikuje dalsze przypominanie.
     */
    private boolean reportUnsentLocations() throws Exception {
        // Starts true and is only cleared when a row's reportLocation returns false. With no
        // unsaved rows the method returns true, and the caller cancels the alarm.
        boolean allSent = true;

        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Location WHERE saved = 0;", null);

        while(cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("ID"));
            int attempt = cursor.getInt(cursor.getColumnIndex("attempt"));
            float radius = cursor.getFloat(cursor.getColumnIndex("radius"));

            // The date column holds epoch milliseconds; it is rebuilt as a Date only so it can be
            // formatted into the remote log text.
            Date date = new Date();
            date.setTime(cursor.getLong(cursor.getColumnIndex("date")));


            // A failed row does not stop the loop, so every unsaved row is tried once per pass.
            // Longitude is passed before latitude, matching the parameter order of reportLocation.
            if (!reportLocation(
                    id,
                    cursor.getInt(cursor.getColumnIndex("state")) == 1,
                    radius,
                    cursor.getDouble(cursor.getColumnIndex("longitude")),
                    cursor.getDouble(cursor.getColumnIndex("latitude")),
                    attempt,
                    date)) {

                allSent = false;
            }
        }

        cursor.close();
        db.close();

        return allSent;
    }

    /**
     * Zgłasza do centralki zmianę obecności telefonu dla wpisu o podanym ID.
     * Zwraca true, jeśli wpis nie wymaga dalszego zgłaszania.
     */
    private boolean reportLocation(int id, boolean state, float radius, double longitude, double latitude, int attempt, Date date) {
        // true means the row needs no further reporting: it was sent, already matched the hub, was
        // removed, or was given up after too many attempts.
        boolean result = false;

        XPath xPath = XPathFactory.newInstance().newXPath();

        // An ApiException is kept rather than handled in the catch, so that access-denied can be
        // told apart from other API errors after the try block.
        ApiException apiException = null;
        boolean failed = false;
        String uri;

        try {
            // The row id is passed to DeviceApi, so each row is reported to its own hub.
            DeviceApi api = new DeviceApi(this, MyApp.getApiClient(), id);

            // Wygenerowanie adresu do wykonania
            uri = "location.cgi?uid=" + deviceUid;

            // Pobranie dokumentu XML ze stroną
            Document document = api.fetchXml(uri);

            // Wyszukanie węzłów z informacją o lokalizacji urządzenia
            Element firstNode = (Element)document.getElementsByTagName("location").item(0);

            // Used only in the trace log below; the notification name is resolved separately as
            // hubName.
            String deviceName = "";
            if (firstNode.hasAttribute("device_name")) {
                deviceName = URLDecoder.decode(firstNode.getAttribute("device_name"));
            }

            GeoPosition hubLocation = GeoPosition.parse(URLDecoder.decode(firstNode.getAttribute("device_location")));

            // Odfiltrowanie wpisów z danymi dotyczącymi aktualnego urządzenia
            String xPathExpression =
                    "/location/item[@uid='" + deviceUid + "' or @current='1']";
            // Selects item entries whose uid equals this phone's or that are marked current="1".
            NodeList nodes =
                    (NodeList)xPath.evaluate(xPathExpression, document, XPathConstants.NODESET);


            // Jeśli nie znaleziono wpisu z informacją o lokalizacji, usunąć ten wpis z bazy danych
            if (nodes.getLength() != 1) {
                database.removeLocation(id);
            } else {
                // Pobranie pierwszego wpisu na temat lokalizacji
                Node firstItem = nodes.item(0);
                Element locationElement = (Element)firstItem;

                RemoteLogger.logTrace("Location:RepLocSrv", "* Nazwa centralki: " + deviceName);
                RemoteLogger.logTrace("Location:RepLocSrv", "* Aktualny stan: " + locationElement.getAttribute("presence").equals("1") + " a ma być: " + state);
                RemoteLogger.logTrace("Location:RepLocSrv", "* Odległość w bazie: " + locationElement.getAttribute("dist") + " w hubie: " + radius);

                // Upewnienie się że pozycja centralki jest poprawna
                if (!hubLocation.isValid()) {
                    RemoteLogger.logToRemote(this, "Location:RepLocSrv", "ID: " + id + " - Usuwam się. Wpis o lokalizacji centralki jest niepoprawny.");
                    database.removeLocation(id);
                } else {
                    // Upewnienie się, że centralka nie przemieściła się zbyt daleko
                    if (hubLocation.hasMoved(latitude, longitude)) {
                        RemoteLogger.logToRemote(this, "Location:RepLocSrv", "Pozycja centralki została zmieniona. Rejestrujemy jeszcze raz okręgi.");
                        GeofenceTransitionsIntentService.setLocation(this, id, hubLocation.getLatitude(), hubLocation.getLongitude(), radius, state);
                    } else {
                        // Jeśli stan w centralce nie odpowiada temu który powinien być
                        if (locationElement.getAttribute("presence").equals("1") != state) {
                            // Pobranie nazwy centralki
                            String hubName;

                            // Uses the name already in the reply when it is there; otherwise one
                            // more request fetches it through fetchDeviceName.
                            if (firstNode.hasAttribute("device_name")) {
                                hubName = URLDecoder.decode(firstNode.getAttribute("device_name"));
                            } else {
                                hubName = fetchDeviceName(api);
                            }

                            // Zgłaszam nowy stan
                            String logPassageText = "Próba zgłoszenia zmiany. ID: " + id + " " + " State: " + state + ", Próba: " + attempt + ", Promień: " + radius + ", Data zmiany: " + dateFormat.format(date);
                            RemoteLogger.logToRemote(this, "Location:RepLocSrv", logPassageText);

                            // Wykonanie zgłoszenia zmiany
                            uri = "location.cgi?update&uid=" + deviceUid + "&presence=" +
                                    (state ? "1" : "0") + "&log=" +
                                    URLEncoder.encode(deviceUid + " / " + MyApp.getApiClient().getClientLogin() + " / " + logPassageText);

                            document = api.fetchXml(uri);
                            Element rootElement = document.getDocumentElement();

                            // The root "status" attribute selects one of three outcomes: "ok"
                            // saves the row, "error_uid_not_found" deletes it, and anything else
                            // counts as a failure.
                            String status = rootElement.getAttribute("status");

                            if (status.equals("ok")) {
                                RemoteLogger.logToRemote(this, "Location:RepLocSrv", "ID: " + id + " - Zgłoszenie poprawne");

                                // Marks the row sent, so the next reportUnsentLocations query no
                                // longer returns it.
                                database.setSaved(id, state);

                                // Wygenerowanie powiadomienia o pomyślnym zgłoszeniu
                                String notificationTitle = getString(R.string.app_name);
                                String notificationMessage;

                                if (state) {
                                    // The hub name and the radius fill the placeholders of the
                                    // string resource.
                                    notificationMessage = getString(R.string.notification_entered_the_region,
                                            hubName, radius);
                                } else {
                                    notificationMessage = getString(R.string.notification_exited_the_region,
                                            hubName, radius);
                                }

                                // The row id is used as the notification id, so a later report for
                                // the same row replaces the earlier notification.
                                showNotification(id, notificationTitle, notificationMessage);
                            } else if (status.equals("error_uid_not_found")) {
                                // To jest błąd mówiący o tym, że nie istnieje uid
                                RemoteLogger.logToRemote(this, "Location:RepLocSrv", "ID: " + id + " - Urządzenie nie obsługuje tego telefonu. Usuwam się.");
                                database.removeLocation(id);
                            } else {
                                RemoteLogger.logToRemote(this, "Location:RepLocSrv", "ID: " + id + " - Inny błąd st = " + status);
                                // Leaves result false, so the attempt counter below is raised.
                                failed = true;
                            }
                        } else {
                            // Zaznaczenie poprawnego dodania
                            RemoteLogger.logToRemote(this, "Location:RepLocSrv", "Stan pokrywa się ze stanem w centralce, nie ma potrzeby aktualizować");
                            database.setSaved(id, state);
                        }
                    }
                }
            }
        }
        catch (ApiException e) {
            // Handled after the try, together with the result logic.
            apiException = e;
        }
        catch (Exception e) {
            RemoteLogger.logToRemote(this, "Location:RepLocSrv", "ID: " + id + " - Błąd ogólny: " + e.getMessage());
            e.printStackTrace();
            failed = true;
        }

        if (apiException != null) {
            // Losing access deletes the row and returns true without touching the attempt count.
            // Any other API error leaves result false, so the count goes up.
            if (apiException.errorCode == ApiException.ERROR_ACCESS_DENIED) {
                // Utracono uprawnienie geo, usuwam hub z bazy.
                RemoteLogger.logToRemote(this, "Location:RepLocSrv", "ID: " + id + " - Zmiana uprawnień usuwam się.");
                database.removeLocation(id);
                result = true;
            } else {
                RemoteLogger.logToRemote(this, "Location:RepLocSrv", "ID: " + id + " - Błąd api: " + apiException.localize(this));
            }
        } else if (!failed) {
            result = true;
        }

        if (!result) {
            // increaseAttempt returns the new count. For example, a row stored with attempt 9 that
            // fails again reaches 10, is marked saved and returns true, so it is never retried.
            int attemptCount = database.increaseAttempt(id);

            if (attemptCount >= 10) {
                database.setSaved(id, state);
                result = true;
                RemoteLogger.logToRemote(this, "Location:RepLocSrv", "Maksymalna ilość prób [10] została osiągnięta. Nie będzie więcej zgłaszania");
            } else {
                RemoteLogger.logToRemote(this, "Location:RepLocSrv", "Nie udało się zgłosić zmiany, próba: " + attemptCount + ", maksymalna ilość prób: 10");
            }
        }

        return result;
    }

    private void showNotification(int notificationId, String title, String message) {
        // Auto-cancel removes the notification when the user taps it; the big-text style shows the
        // full message.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "CHANNEL_MAIN")
                        .setColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setSmallIcon(R.drawable.main_icon_white)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setTicker(title + " " + message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The tag keeps a row's id apart from the foreground notification's id 1.
        mNotificationManager.notify("location", notificationId, mBuilder.build());
    }

    /**
     * Starts the service only when the database reports unsaved rows. On Android O and later it
     * starts as a foreground service, which is why onCreate calls startForeground there.
     */
    public static void startReportService(Context context) {
        RemoteLogger.logTrace("Location:RepLocSrv", "ReportLocationService.startReportService");

        // Report unsaved locations
        if (LocationDatabase.hasUnsavedLocations(context)) {
            Intent serviceIntent = new Intent(context, ReportLocationService.class);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
                RemoteLogger.logTrace("Location:RepLocSrv", "Aktualizacja wymagana, uruchamiam service w tle.");
            } else {
                context.startService(serviceIntent);
                RemoteLogger.logTrace("Location:RepLocSrv", "Aktualizacja wymagana, uruchamiam service.");
            }
        } else {
            RemoteLogger.logTrace("Location:RepLocSrv", "Aktualizacja nie wymagana. Serwis nie uruchomiony.");
        }
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages already run one at a time on the single looper thread; the lock on the
            // handler adds a second guard against overlapping passes.
            synchronized (this) {
                RemoteLogger.logTrace("Location:RepLocSrv", "handleMessage: " + msg.arg1);

                try {
                    // Without a connection no request is attempted; the alarm is scheduled with
                    // the value 2 so the pass runs again later.
                    if (AppUtils.hasInternetConnection(ReportLocationService.this)) {
                        // Switches the shared API client to background mode before any request in
                        // this pass.
                        MyApp.getApiClient().setBackgroundMode(true);

                        RemoteLogger.logToRemote(ReportLocationService.this, "Location:RepLocSrv", "Aktualizacja pozycji w centralce. Internet jest dostępny");

                        // true cancels the reminder alarm; false keeps reminding.
                        if (reportUnsentLocations()) {
                            // Wyłączenie alarmu jeśli została wykonana aktualizacja
                            Alarm.cancelAlarm(ReportLocationService.this);
                        } else {
                            Alarm.scheduleAlarm(ReportLocationService.this, 2);
                        }
                    } else {
                        RemoteLogger.logToRemote(ReportLocationService.this, "Location:RepLocSrv", "Wymagana aktualizacja pozycji w centralce ale brak internetu. Alarm na 2 minuty.");
                        Alarm.scheduleAlarm(ReportLocationService.this, 2);
                    }
                } catch (ApiException e) {
                    RemoteLogger.logToRemote(ReportLocationService.this, "Location:RepLocSrv", "Błąd: Code: " + e.errorCode + ", Text: " + e.localize(ReportLocationService.this) + ", Internet: " + AppUtils.hasInternetConnection(ReportLocationService.this));

                    // Only connection errors reschedule the alarm. Other API errors and general
                    // exceptions leave the alarm as it is.
                    if (e.errorCode == ApiException.ERROR_CONNECTION) {
                        Alarm.scheduleAlarm(ReportLocationService.this, 2);
                    }
                } catch (Exception e) {
                    RemoteLogger.logToRemote(ReportLocationService.this, "Location:RepLocSrv", "Błąd: " + e.getMessage());
                }

                // Stop the service using the startId, so that we don't stop
                // the service in the middle of handling another job
                ReportLocationService.this.stopSelfResult(msg.arg1);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On O and later, a service started with startForegroundService must call startForeground
        // soon. It uses notification id 1, which the tag in showNotification keeps apart from
        // per-row ids.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)) {
            startForeground(1, AppUtils.createNotification(this, "Report location"));
        }

        RemoteLogger.logTrace("Location:RepLocSrv", "onCreate()");

        database = new LocationDatabase(this);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Location:RepLocSrv");
        // The 10-second timeout releases the lock on its own if onDestroy is late; onDestroy
        // releases it earlier if it is still held.
        wakeLock.acquire(10 * 1000L /*10 seconds*/);

        // Sixteen zero characters are prefixed to the platform's ANDROID_ID to form the uid sent
        // to hubs.
        deviceUid = "0000000000000000" + Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A dedicated looper thread keeps the network and database work off the main thread and
        // processes start requests one after another.
        HandlerThread thread = new HandlerThread("MyThread");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);

        RemoteLogger.logTrace("Location:RepLocSrv", "Internet: " + AppUtils.hasInternetConnection(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        RemoteLogger.logTrace("Location:RepLocSrv", "onDestroy()");

        // Quitting the looper ends the worker thread; messages still queued are discarded.
        looper.quit();

        // Closed after the looper is told to quit, since the worker thread is the one that uses
        // it.
        database.close();

        // Clear wake lock
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignore) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RemoteLogger.logTrace("Location:RepLocSrv", "onStartCommand: " + startId);

        // The startId travels in arg1 so the handler can call stopSelfResult with it. The service
        // only stops when that id is the most recent start, so a newer start request is not cut
        // short.
        Message message = handler.obtainMessage();
        message.arg1 = startId;

        if (intent != null) {
            // The intent's extras are copied into the message.
            message.setData(intent.getExtras());
        }

        handler.sendMessage(message);

        // With START_STICKY the system may restart the service with a null intent, which the null
        // check above allows for.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
