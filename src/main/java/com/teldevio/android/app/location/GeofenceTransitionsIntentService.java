/*
 * Keeps a local record of circular places and mirrors each one as a geofence registered with the
 * Play services geofencing client, then turns the enter and exit events that client delivers back
 * into stored in/out states. setLocation and removeLocation write the LocationDatabase first and
 * then change the registration, both keyed by the place id written as a decimal string.
 * onHandleIntent parses that string back, so the two must stay in step. Every geofence points at
 * the same PendingIntent, so all events arrive here, on the IntentService worker thread.
 */
package com.teldevio.android.app.location;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Collections;

public class GeofenceTransitionsIntentService extends IntentService {

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    /**
     * Request code 0 and an unchanged target intent give every call the same PendingIntent, which
     * FLAG_UPDATE_CURRENT refreshes rather than duplicates; it is mutable because the location
     * service writes the event data into it when it fires.
     */
    private static PendingIntent createPendingIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, GeofenceTransitionsIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public static void setLocation(Context context, int id, double latitude, double longitude, float radius, boolean state) {
        LocationDatabase database = new LocationDatabase(context);
        database.saveLocation(id, latitude, longitude, radius, state);
        database.close();

        Geofence geofence = new Geofence.Builder()
                .setRequestId(String.valueOf(id))
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();

        // A stored state of true means inside, since onHandleIntent saves true for ENTER. Starting
        // with an exit trigger then reports at once if the device is already outside, and the
        // reverse for false, so a stale state is corrected on registration.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(state ? GeofencingRequest.INITIAL_TRIGGER_EXIT : GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence)
                .build();

        LocationServices.getGeofencingClient(context).addGeofences(request, createPendingIntent(context));
    }

    public static void removeLocation(Context context, int id) {
        LocationDatabase database = new LocationDatabase(context);
        database.removeLocation(id);
        database.close();

        // Uses the same decimal id string as the request id set in setLocation.
        LocationServices.getGeofencingClient(context).removeGeofences(Collections.singletonList(String.valueOf(id)));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            return;
        }

        int transition = event.getGeofenceTransition();
        // Other transition codes, such as dwell, are dropped before anything is written.
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return;
        }

        LocationDatabase database = new LocationDatabase(this);
        for (Geofence geofence : event.getTriggeringGeofences()) {
            database.updateState(Integer.parseInt(geofence.getRequestId()), transition == Geofence.GEOFENCE_TRANSITION_ENTER);
        }
        database.close();

        // Runs once per event, after every triggering geofence's state is written and the database
        // is closed.
        ReportLocationService.startReportService(this);
    }
}
