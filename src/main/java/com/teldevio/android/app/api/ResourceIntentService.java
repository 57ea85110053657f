/*
 * startUpload packs the device id, source path and resource name into an intent. IntentService
 * hands each such intent, one at a time, to onHandleIntent on its own worker thread. There the
 * file is read whole into memory and posted as PNG data through the shared ApiClient. The update
 * broadcast goes out whether or not the upload worked, so listeners must reload rather than assume
 * success.
 */
package com.teldevio.android.app.api;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

/**
 * Uploads a picture kept for one device (such as the rooms screen background) to the server on a
 * worker thread, then tells the screens with the resource.update broadcast.
 */
public class ResourceIntentService extends IntentService {
    private static final String TAG = "ResourceIntentService";
    private static final String ACTION_UPLOAD = "pl.esterownik.android.ecoal.resource.UPLOAD";
    private static final String ACTION_RESOURCE_UPDATE = "pl.esterownik.android.ecoal.resource.update";
    private static final String EXTRA_DEVICE_ID = "pl.esterownik.android.ecoal.resource.DEVICE_ID";
    private static final String EXTRA_PATH = "pl.esterownik.android.ecoal.resource.PATH";
    private static final String EXTRA_NAME = "pl.esterownik.android.ecoal.resource.NAME";

    public ResourceIntentService() {
        super(TAG);
    }

    public static void startUpload(Context context, int deviceId, String path, String name) {
        Intent intent = new Intent(context, ResourceIntentService.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_NAME, name);
        context.startService(intent);
    }

    /**
     * The local copy of a device's resource, e.g. 12_bero_bgd_room.png in the app's files.
     */
    public static File getResourceFile(Context context, int deviceId, String name) {
        return new File(context.getFilesDir(), deviceId + "_" + name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored.
        if (intent == null || !ACTION_UPLOAD.equals(intent.getAction())) {
            return;
        }
        // A missing id becomes -1 and is sent as is.
        int deviceId = intent.getIntExtra(EXTRA_DEVICE_ID, -1);
        String path = intent.getStringExtra(EXTRA_PATH);
        String name = intent.getStringExtra(EXTRA_NAME);

        try {
            byte[] data = readFile(new File(path));
            // The name is URL-encoded, so "bg room.png" is sent as name=bg+room.png; the query is
            // appended directly to ApiClient.apiUrl.
            InputStream reply = MyApp.getApiClient().request(ApiClient.apiUrl + "resource_upload&id=" + deviceId
                    + "&name=" + URLEncoder.encode(name), data, "image/png");
            // The reply body is not read; closing it only releases the stream.
            reply.close();
            RemoteLogger.logTrace(TAG, "Uploaded " + name + " for device " + deviceId);
        } catch (ApiException | IOException e) {
            RemoteLogger.logDebug(TAG, "Upload of " + name + " failed: " + e.getMessage());
        }

        // Limited to this package's receivers.
        Intent update = new Intent(ACTION_RESOURCE_UPDATE);
        update.setPackage(getPackageName());
        sendBroadcast(update);
    }

    private static byte[] readFile(File file) throws IOException {
        // The buffer is sized from the file length at the time of the call. read may return fewer
        // bytes than asked, so the loop keeps reading at the offset until the buffer is full. If
        // the file ends early, the rest of the buffer stays zero.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        return data;
    }
}
