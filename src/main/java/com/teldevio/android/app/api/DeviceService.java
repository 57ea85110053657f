/*
 * All connection and sync work runs on one HandlerThread, so connect, sync and the bodies posted
 * by startThread, stopThread and storeAuthAndRestart never overlap, and syncing is only touched
 * there. The current DeviceApi is published through volatile fields and MyApp.deviceApi for
 * screens that read it from their own threads via the binder. A successful connect schedules
 * periodic syncs when syncing is on. Each sync reschedules itself until it fails, stopThread
 * clears the flag, or a new connect replaces the chain.
 */
package com.teldevio.android.app.api;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.helpers.RemoteLogger;

/**
 * Owns the DeviceApi of the controller chosen with start: connects to it on a worker thread
 * (locally when the device was found in the local network, otherwise through the cloud), tells the
 * screens about the result by broadcast, and while startThread is in force keeps its values in
 * sync on a timer (or runs the pendingTask a screen installed instead).
 */
public class DeviceService extends Service {
    private static final String TAG = "DeviceService";

    public static final String INTENT_CONNECT = "pl.esterownik.android.ecoal.INTENT_CONNECT";
    public static final String INTENT_CONNECT_ERROR = "pl.esterownik.android.ecoal.INTENT_CONNECT_ERROR";
    public static final String INTENT_UPDATE = "pl.esterownik.android.ecoal.INTENT_UPDATE";
    public static final String INTENT_DISCONNECTED = "pl.esterownik.android.ecoal.INTENT_DISCONNECTED";
    public static final String EXTRA_UPDATE_REQUIRED = "pl.esterownik.android.ecoal.EXTRA_UPDATE_REQUIRED";
    public static final String EXTRA_CONNECT_ERROR_CODE_ID = "pl.esterownik.android.ecoal.EXTRA_CONNECT_ERROR_CODE_ID";
    private static final String EXTRA_DEVICE = "pl.esterownik.android.ecoal.EXTRA_DEVICE";

    /**
     * Delay between syncs, and before the first sync after a connect.
     */
    private static final int SYNC_INTERVAL_MS = 5000;

    public interface PendingTask {
        void execute();

        int getInterval();
    }

    public class ServiceBinder extends Binder {
        public DeviceService getService() {
            return DeviceService.this;
        }
    }

    public class LocalBinder extends ServiceBinder {
    }

    /**
     * Read once per sync cycle on the worker; setting it back to null returns to plain value syncs
     * on the next cycle.
     */
    public volatile PendingTask pendingTask = null;

    private final IBinder binder = new LocalBinder();
    private HandlerThread workerThread;
    private Handler worker;
    private RemoteDevice remoteDevice;
    private volatile DeviceApi deviceApi;
    /**
     * Written only on the worker; while false, sync does no work and posts nothing.
     */
    private volatile boolean connected = false;
    /**
     * Not volatile because it is read and written only on the worker thread.
     */
    private boolean syncing = false;

    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            sync();
        }
    };

    public static void start(Context context, RemoteDevice device) {
        Intent intent = new Intent(context, DeviceService.class);
        intent.putExtra(EXTRA_DEVICE, device);
        context.startService(intent);
    }

    public static void sendUpdateBroadcast(Context context) {
        sendBroadcast(context, new Intent(INTENT_UPDATE));
    }

    /**
     * Limiting the broadcast to this package means only this app's receivers get these intents.
     */
    private static void sendBroadcast(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread(TAG);
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without the device extra is ignored; START_NOT_STICKY means the
        // system does not recreate the service after it is killed.
        if (intent != null && intent.hasExtra(EXTRA_DEVICE)) {
            RemoteDevice device = intent.getParcelableExtra(EXTRA_DEVICE);
            worker.post(() -> connect(device));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Drops queued connects and syncs, then ends the worker thread.
        worker.removeCallbacksAndMessages(null);
        workerThread.quit();
        super.onDestroy();
    }

    public DeviceApi getDevice() {
        return deviceApi;
    }

    public DeviceApi getDeviceApi() {
        return getDevice();
    }

    /**
     * Keeps the values in sync until stopThread; the first sync runs at once.
     */
    public void startThread() {
        // Removing the callback before posting keeps exactly one sync chain alive when startThread
        // is called twice.
        worker.post(() -> {
            syncing = true;
            worker.removeCallbacks(syncRunnable);
            worker.post(syncRunnable);
        });
    }

    public void stopThread() {
        worker.post(() -> {
            syncing = false;
            worker.removeCallbacks(syncRunnable);
        });
    }

    /**
     * Stores the local "login:password" of the current device and connects to it again.
     */
    public void storeAuthAndRestart(String auth) {
        worker.post(() -> {
            if (remoteDevice == null) {
                return;
            }
            // Saved under AUTH plus the device tid, e.g. AUTH12 for tid 12; the same device is
            // then connected again with a new DeviceApi.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("AUTH" + remoteDevice.tid, auth)
                    .apply();
            connect(remoteDevice);
        });
    }

    private void connect(RemoteDevice device) {
        // Stops the previous device's sync chain and marks it offline before the new api is
        // published.
        worker.removeCallbacks(syncRunnable);
        connected = false;
        remoteDevice = device;

        DeviceApi api = new DeviceApi(this, MyApp.getApiClient(), device);
        // Connection state 1 with a non-empty local address switches the api to that address
        // before connecting; otherwise the api keeps its default route.
        if (device.connectionState == 1 && device.localIp != null && !device.localIp.isEmpty()) {
            api.switchToLocal(device.localIp);
        }
        // Published before connecting, so getDevice returns the new api while the connect is still
        // running, and also after it fails.
        deviceApi = api;
        MyApp.deviceApi = api;

        try {
            api.connectAuto(this);
            connected = true;
            RemoteLogger.logTrace(TAG, "Connected: " + device.cloudId);
            sendBroadcast(this, new Intent(INTENT_CONNECT));
            // Only resumes syncing that startThread turned on; the first sync after a connect
            // waits one interval.
            if (syncing) {
                worker.postDelayed(syncRunnable, SYNC_INTERVAL_MS);
            }
        } catch (ApiException e) {
            RemoteLogger.logDebug(TAG, "Connect error: " + e.errorCode + " " + e.getMessage());
            // The error code reaches screens as a long extra. No sync is scheduled, so the service
            // stays idle until another connect.
            Intent intent = new Intent(INTENT_CONNECT_ERROR);
            intent.putExtra(EXTRA_CONNECT_ERROR_CODE_ID, e.errorCode);
            sendBroadcast(this, intent);
        }
    }

    private void sync() {
        // Returning here posts nothing, which also ends a chain that outlived stopThread or a
        // failed connect.
        if (!syncing || !connected || deviceApi == null) {
            return;
        }

        PendingTask task = pendingTask;
        // A screen's pending task replaces the value sync for this cycle and sets its own delay;
        // no update broadcast is sent for it.
        if (task != null) {
            task.execute();
            worker.postDelayed(syncRunnable, task.getInterval());
            return;
        }

        try {
            // On success screens get INTENT_UPDATE and the next sync is scheduled; on failure the
            // chain ends, and only a new connect restarts it.
            deviceApi.syncValues(false);
            sendBroadcast(this, new Intent(INTENT_UPDATE));
            worker.postDelayed(syncRunnable, SYNC_INTERVAL_MS);
        } catch (ApiException e) {
            RemoteLogger.logDebug(TAG, "Sync error: " + e.errorCode + " " + e.getMessage());
            connected = false;
            sendBroadcast(this, new Intent(INTENT_DISCONNECTED));
        }
    }
}
