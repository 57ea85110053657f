/*
 * Shows how far the phone is from a stored hub position, lets a user with root access set or clear
 * that position, and manages the list of phones registered with the hub. onResume connects the
 * location client and binds DeviceService. Once the service is bound, room names are built, the UI
 * is refreshed and the phone list is loaded. Requests to location.cgi run on worker threads. Their
 * XML replies are turned into PhoneEntry rows by updatePhoneList and posted back to the UI thread.
 * deviceApi, hubLocation, currentLocation and roomNames are shared between these callbacks, and
 * most methods expect deviceApi to be set by the service binding first.
 */
package com.teldevio.android.app.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.esterownik.android.ecoal.R;

public class LocationFragment extends Fragment
		implements 
		GoogleApiClient.ConnectionCallbacks, 
		GoogleApiClient.OnConnectionFailedListener, 
		LocationListener {
	/**
	 * Holds one name per room slot, indexed from 0, so a room bit mask can be mapped to names.
	 * Rooms that fail the enable check hold an empty string rather than null.
	 */
	private String[] roomNames;
	/**
	 * Static, so every instance shares the value last written by onCreateView; it is sent as the
	 * uid in register, unregister and list requests.
	 */
	private static String phoneUid;
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private TextView positionText;
	/**
	 * Latest fix from the fused location updates; it stays null until the first onLocationChanged
	 * call.
	 */
	private Location currentLocation = null;
	private DecimalFormat distanceFormat = new DecimalFormat("0.0");
	private TextView restrictText;
	private RecyclerView recyclerView;
	private LocationAdapter adapter;
	private Button registerButton;
	private Button batteryButton;
	private DeviceApi deviceApi=null;
	private GoogleApiClient apiClient;
	/**
	 * Parsed from the hub's device_location register on each refreshUi; null means unset or
	 * unparsable.
	 */
	private Location hubLocation = null;
	
	/**
	 * Starts empty so refreshUi can loop over it before the options menu has been created.
	 */
	private MenuItem[] menuItems = new MenuItem[0];
	
	private DeviceService deviceService = null;
	
	/**
	 * The binding is made in onResume and released in onPause, so this callback runs again on
	 * every resume.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			DeviceService.ServiceBinder serviceBinder = (DeviceService.ServiceBinder) binder;
			deviceService = serviceBinder.getService();
			deviceApi = serviceBinder.getService().getDeviceApi();
			if (deviceApi != null) {
				// The array is sized from getRoomsSize, so slot i matches the room device at
				// getRoomStartVid() + i.
				roomNames = new String[deviceApi.getRoomsSize()];
				for (int i = 0; i < deviceApi.getRoomsSize(); i++) {
					// only rooms whose "enable" value is below 255 get their name shown
					if (deviceApi.getDevice(deviceApi.getRoomStartVid() + i).findValue("enable").getRawInt(255) < 255) {
						roomNames[i] = deviceApi.getDevice(deviceApi.getRoomStartVid() + i).findValue("name").getDisplayValue();
					} else {
						roomNames[i] = "";
					}
				}
			}
			// refreshUi runs here because hubLocation can only be read once deviceApi exists.
			refreshUi();
			RemoteLogger.logToRemote(getActivity(), "Location:FragmentLoc", "Pozycja centralki: " + String.valueOf(hubLocation));
			// loadPhoneList returns at once if the service gave no DeviceApi.
			loadPhoneList();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Later refreshUi calls then leave hubLocation null and hide the root-only menu items.
			deviceApi = null;
		}
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreateView, so rows can show room names before the service binding
		// rebuilds them.
		outState.putStringArray("mRoomsNames", roomNames);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Sixteen '0' characters are put before the secure Android ID to form the uid this phone
		// uses with the hub.
		final String device_id = "0000000000000000"+Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		phoneUid = device_id;

		
		View v = inflater.inflate(R.layout.fragment_location, container, false);
		
		{
			Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);
			DeviceActivity devactivity = (DeviceActivity)getActivity();
			devactivity.setupActionBar(toolbar, getString(R.string.devmenu_location));
		}
		// get a reference to the RecyclerView
		recyclerView = (RecyclerView) v.findViewById(R.id.rv_location_list);

		// since no changes will be made to the list of reminders that could
		// change the size of the layout, we should set this setting to true
		recyclerView.setHasFixedSize(true);

		// a LinearLayoutManager is responsible for measuring and positioning
		// item views within a recyclerView into a linear list
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		// create an adapter and supply the data to be adapted
		adapter = new LocationAdapter();
		// set the adapter on the recyclerView
		recyclerView.setAdapter(adapter);
		
		registerButton = (Button)v.findViewById(R.id.btn_registerphone);
		positionText = (TextView)v.findViewById(R.id.txt_location_position);
		restrictText = (TextView)v.findViewById(R.id.txt_location_restrict);
		batteryButton = (Button)v.findViewById(R.id.btn_battery_optimization);
		
		registerButton.setEnabled(false);
	
        	// The client is built once per fragment instance, so a recreated view reuses the
        	// existing client.
        	if (apiClient == null) { 
	    	    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
	    	    builder.addConnectionCallbacks(this);
	    	    builder.addOnConnectionFailedListener(this);
	            builder.addApi(LocationServices.API);
	            builder.addApi(Places.GEO_DATA_API);
	            builder.addApi(Places.PLACE_DETECTION_API);
	            apiClient = builder.build();
        	}
	    	
				
			// The request is made only when neither fine nor coarse permission is held; holding
			// either one is enough for requestLocationUpdates.
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED 
					&& ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
					) {		
			    requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
			    		Manifest.permission.ACCESS_COARSE_LOCATION
				}, 0);
			}		
		
		
		// Adds the location menu whose items refreshUi shows only for root access.
		setHasOptionsMenu(true);
		
		// A restored array is replaced as soon as onServiceConnected rebuilds it from the device.
		if(savedInstanceState != null) {
			roomNames = savedInstanceState.getStringArray("mRoomsNames");
		}
				
		return v;
	}

	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			// Request code 3 comes from openPlacePicker; the picked coordinates are formatted by
			// GeoPosition and written to the hub.
			if (requestCode == 3) {
    			saveHubLocation(GeoPosition.format(
    					data.getExtras().getDouble("EXTRA_PARAM_LOCATION_Latitude"),
    					data.getExtras().getDouble("EXTRA_PARAM_LOCATION_Longitude")
    					));
			} else if (requestCode == 1 || requestCode == 2) {
				final boolean current = data.getBooleanExtra("ARG_THISPHONE",false);
				final String uid = data.getStringExtra("ARG_UID");
				final String name = data.getStringExtra("ARG_NAME");
				final long rooms = data.getLongExtra("ARG_ROOMS", 0);
				final float distance = data.getFloatExtra("ARG_DISTANCE", 0);
				RemoteLogger.logToRemote(getActivity(), "Location:FragmentLoc","UID: "+uid+", name: "+name+", room: "+rooms+", dist: "+distance);

				// registerPhone makes a network request, so it runs off the UI thread.
				new Thread(()->registerPhone(uid, name, rooms, distance, current)).start();
			}			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void openPlacePicker() {
		Intent intent = new Intent(getActivity(), 
				PlacePickerActivity.class);
		// When a hub position exists the picker opens at it; otherwise no start coordinates are
		// sent.
		if (hubLocation != null) {
			intent.putExtra("EXTRA_PARAM_LOCATION_Latitude", hubLocation.getLatitude());
			intent.putExtra("EXTRA_PARAM_LOCATION_Longitude", hubLocation.getLongitude());
		}
		startActivityForResult(intent, 3);
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_location, menu);
    	AppUtils.tintMenuIcons(menu, 
    			getResources().getColor(R.color.action_bar_color));
    	// Kept so refreshUi can toggle these three items without the Menu object.
    	this.menuItems = new MenuItem[] {
    		menu.findItem(R.id.action_set_current_location_as_device_location),
    		menu.findItem(R.id.action_remove_location),
    		menu.findItem(R.id.action_show_on_map)
    	};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.action_set_current_location_as_device_location) {
			openPlacePicker();
			return true;
		} else if (id == R.id.action_remove_location) {
        	showRemoveLocationDialog();
        	return true;
		} else if (id == R.id.action_show_on_map) {
			// Without a hub position the item does nothing but is still reported as handled.
			if (hubLocation != null) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				        Uri.parse("geo:0,0?q="+hubLocation.getLatitude()+","+hubLocation.getLongitude()+"(Lokalizacja)"));
				startActivity(intent);
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}


	public void showRemoveLocationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(R.string.device_location);
        builder.setMessage(getString(R.string.remove_device_location));
        builder.setPositiveButton(android.R.string.ok, (di,which)->removeHubLocationConfirmed(di,which));
        builder.setNegativeButton(android.R.string.cancel, (di, which)-> { 
        		di.dismiss();
        	});
       
        builder.create().show();		
	}

	private void removeHubLocationConfirmed(DialogInterface di, int which) {
		di.dismiss();
		// Writing "0" to device_location is how the stored hub position is cleared.
		saveHubLocation("0");
	}

	private void unregisterThisPhone() {
		// The local geofence is dropped first, and then the hub is asked on a worker thread to
		// forget this phone's uid.
		GeofenceTransitionsIntentService.removeLocation(getActivity(), deviceApi.getDeviceId());
		new Thread(()->unregisterPhoneRequest()).start();
	}

	@Override	
	public void onPause() {
		super.onPause();
		if (deviceService != null) {
			// Cleared so DeviceService does not keep a task from this fragment while it is paused.
			deviceService.pendingTask = null;
		}
		
		// Updates are removed before disconnecting because removeLocationUpdates needs a connected
		// client.
		if (apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			apiClient.disconnect(); 
		}
		
		getActivity().unbindService(serviceConnection);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // Retried whatever the result; requestLocationUpdates checks the permissions again and
	    // shows a toast if both are still missing.
	    requestLocationUpdates();    
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The connection is asynchronous; location updates start in onConnected.
		apiClient.connect();
		
		Intent intent = new Intent(getActivity(), DeviceService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		
		// This runs before the service is bound, so it usually finds no deviceApi and shows the
		// hub position as unknown until the binding calls refreshUi again.
		refreshUi();
	}
	
	private void onRegisterResponse(Document doc) {
		updatePhoneList(doc);
	}
	
	/**
	 * alreadyRegistered is captured when updateRegisterButton sets the listener, so the click acts
	 * on the state of the last list response.
	 */
	private void onRegisterClick(boolean alreadyRegistered, View view) {
		if (alreadyRegistered) {
			unregisterThisPhone();
		} else {
			openRegisterDialog();
		}
	}

	/**
	 * Recomputes all derived UI state from deviceApi and the current fix; it is called from
	 * resume, service binding, location updates and after saves.
	 */
	private void refreshUi() {
		try {
			// Any failure, such as no deviceApi yet or text that does not parse, makes the hub
			// position unknown.
			this.hubLocation = GeoPosition.parse(deviceApi.getDevice(0).findValue("device_location").getDisplayValue()).toLocation();
		} catch (Exception e) {
			this.hubLocation = null;
		}
		
        // On API 24 and later the background-data status text is filled in, but the view is hidden
        // on every version.
        if ( Build.VERSION.SDK_INT >= 24) {

            restrictText.setVisibility(View.GONE);
                final ConnectivityManager connManager =
                        (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                // The method call is guarded by a runtime test against the required API level
                final int target = connManager.getRestrictBackgroundStatus();

                switch (target) {
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                        restrictText.setText("RESTRICT_BACKGROUND_STATUS_DISABLED");
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                        restrictText.setText("RESTRICT_BACKGROUND_STATUS_ENABLED");
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                    	restrictText.setText("RESTRICT_BACKGROUND_STATUS_WHITELISTED");
                    	break;
                }
        } else {
            restrictText.setVisibility(View.GONE);

        }
		
        // The battery button is shown only on API 23 and later, and only while the app is still
        // under battery optimization.
        if ( Build.VERSION.SDK_INT >= 23) {
	        final PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
	        String packageName = getActivity().getPackageName();
	        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
	        	batteryButton.setVisibility(View.VISIBLE);
		        batteryButton.setOnClickListener((v)->requestIgnoreBatteryOptimization(v));
	        } else {
	        	batteryButton.setVisibility(View.GONE);
	        }

		} else {
        	batteryButton.setVisibility(View.GONE);
		}

		DecimalFormat df = new DecimalFormat("0.000");
		// distanceTo gives metres, and dividing by 1000 gives kilometres with three decimals; for
		// example, 2500 m becomes "2.500".
		String text = hubLocation == null
				? getString(R.string.position_hub_has_not_been_determibed) 
						: (this.currentLocation==null ? getString(R.string.waiting_for_gps_signal) 
								: getString(R.string.distance_from_hub, df.format(hubLocation.distanceTo(currentLocation)/1000.0))
								);

		positionText.setText(Html.fromHtml(text)); 
		
		for(MenuItem menuItem: menuItems) {
			// These menu items stay hidden without a bound deviceApi that reports root access.
			menuItem.setVisible(deviceApi != null && deviceApi.hasRootAccess());
		}
		
	}
	
	/**
	 * Shows a dialog the user cannot cancel while the register write runs on a worker thread; the
	 * worker dismisses it when done.
	 */
	private void saveHubLocation(String param) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.device_location);
		builder.setMessage(getString(R.string.PleaseWait));
		builder.setCancelable(false);
		
		AlertDialog progress = builder.create();
		progress.show();
		
		new Thread(()->saveHubLocationInBackground(param,progress)).start();
	}
	
	private void refreshAfterLocationSave() {
		refreshUi();
		// Registration needs a hub position, so the button is enabled only when one was read back.
		registerButton.setEnabled(hubLocation != null);
	}
	
	private void saveHubLocationInBackground(String param,AlertDialog progress) {
		
		try {
			// The write goes to device 0, the same register refreshUi reads hubLocation from.
			deviceApi.setRegisterValue(0, "device_location", param);
			
			// refreshAfterLocationSave touches views, so it is posted to the UI thread.
			getActivity().runOnUiThread(()->refreshAfterLocationSave());
		} catch (Exception e) {
			e.printStackTrace();
		}
		progress.dismiss();
		
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Each new fix recomputes the distance text straight away.
		this.currentLocation = location;
		refreshUi();
	}

	
	@Override
	public void onConnected(Bundle connectionHint) {
		requestLocationUpdates();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}


	@Override
	public void onConnectionSuspended(int cause) {
	}
	
	/**
	 * Asks for high-accuracy fixes about every 10 s and accepts them as often as every 5 s.
	 * Nothing is requested unless the client is connected and at least one location permission is
	 * held.
	 */
	private void requestLocationUpdates() {
		if (apiClient.isConnected()) {
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setInterval(10000);
			locationRequest.setFastestInterval(5000);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
		    		&& ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
		    		) {
		    	Toast.makeText(getActivity(), "Location error", Toast.LENGTH_SHORT).show();
		        return;
		    }
	        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
		} else {
			Toast.makeText(getActivity(), "Google Api Client not connected", Toast.LENGTH_SHORT).show();	
		}
		
	}
	
	/**
	 * One row of the phone list, built from one item element of a location.cgi reply.
	 */
	class PhoneEntry implements Comparable<PhoneEntry> {
		String uid = "";
		long rooms = 0;
		String name = "";
		int time = 0;
		int presence = 0;
		/**
		 * NaN means the reply gave no distance; such rows show no distance text.
		 */
		float distance = Float.NaN;
		boolean current = false;
		/**
		 * Defaults to true when the reply has no valid attribute; invalid rows get a grey dot
		 * instead of green or red.
		 */
		boolean valid = true;

		public boolean hasUid() {
			return uid != null && !uid.isEmpty();  
		}
		
		@Override
		public int compareTo(PhoneEntry other) {
			if (other.current && !this.current) {
				return 1;
			} else if (!other.current && this.current) {
				return -1;
			}
			return this.name.compareTo(other.name);
		}		
	}
	class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
		
		private ArrayList<PhoneEntry> items = new ArrayList<PhoneEntry>();
		
		/**
		 * The age is taken in whole seconds from the epoch milliseconds; the UTC calendar does not
		 * change getTimeInMillis.
		 */
		private String formatLastUpdate(Date lastUpdate) {
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("utc"));
		    long diff = (now.getTimeInMillis() - lastUpdate.getTime()) / 1000;
		
			// A time of 0 means the hub has no update for this phone.
			if (lastUpdate.getTime()==0) return getString(R.string.LocationUpdateNever);
			// Checks run from days down to minutes using strict greater-than, so 90000 s gives 1
			// day, 86400 s gives 24 hours and 60 s gives "a moment ago".
			if (diff > 86400) return getResources().getQuantityString(R.plurals.LocationUpdateDays, (int) (diff/86400), (int) (diff/86400));
		    if (diff > 3600) return getResources().getQuantityString(R.plurals.LocationUpdateHours, (int) (diff/3600), (int) (diff/3600));
		    if (diff > 60) return getResources().getQuantityString(R.plurals.LocationUpdateMinutes, (int) (diff/60), (int) (diff/60));
		    return getString(R.string.LocationUpdateMomentAgo);
		}

		
		@Override
		public void onBindViewHolder(LocationViewHolder holder, int position) {
			PhoneEntry entry = items.get(position); 
			// The current phone's name is wrapped in bold tags, which Html.fromHtml renders.
			String name = entry.current ? "<b>" : "";
			name += entry.name;
			name += entry.current ? "</b>" : "";
			// Distance is stored in metres and shown in kilometres with one decimal, so 2000
			// becomes "2.0 km"; zero and NaN distances are left out.
			if (!Float.isNaN(entry.distance) && entry.distance > 0) {
				name += " - "+distanceFormat.format(entry.distance/1000f) + " km";
			}
			
			holder.nameView.setText(Html.fromHtml(name));
			
			String rooms = formatLastUpdate(new Date((long)entry.time*1000)) + ",  " +  getString(R.string.rooms) + ":  ";
			// entry.rooms is a bit mask of room indexes
			for (int i = 0; i < roomNames.length; i++) {
				if ((entry.rooms & (1<<i)) != 0) {
					rooms += roomNames[i] + ", ";
				}
			}
			
			if (entry.valid) {
				holder.stateView.setImageResource(entry.presence == 1 ? R.drawable.wt_circle_green : R.drawable.wt_circle_red);
			} else {
				holder.stateView.setImageResource(R.drawable.wt_circle_grey);
			}
			
			// The entry is stored as the tag so the click handlers can get it back without a
			// position lookup.
			holder.itemView.setTag(entry);
			holder.itemView.setOnClickListener(v->onPhoneClick(v));
			holder.itemView.setOnLongClickListener(v->onPhoneLongClick(v));
		}
		
		private void onPhoneClick(View itemView) {
			PhoneEntry phoneEntry = (PhoneEntry)itemView.getTag();
			editPhone(phoneEntry);	
		}
	
		private boolean onPhoneLongClick(View itemView) {
			PhoneEntry phoneEntry = (PhoneEntry)itemView.getTag();
			confirmRemovePhone(phoneEntry);
			return true;
		}
		
		@Override
		public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.location_item, parent, false);
			
			return new LocationViewHolder(itemView);
		} 
		
		/**
		 * The given list is sorted in place and used directly. Callers must call
		 * notifyDataSetChanged afterwards, as updateRegisterButton does.
		 */
		public void setItems(ArrayList<PhoneEntry> items) {
			this.items=items;
			Collections.sort(items);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}		
		
		public class LocationViewHolder extends RecyclerView.ViewHolder {
			
			public TextView nameView;
			public ImageView stateView;
			public View itemView;
			
			public LocationViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
				nameView = (TextView)itemView.findViewById(R.id.txt_locationitem_name);
				stateView = (ImageView)itemView.findViewById(R.id.iv_location_state);
			}
		}	        

		
	}
	
	/**
	 * Must run on the UI thread. It redraws the list and shows the register button only while the
	 * hub lists no current entry for this phone.
	 */
	private void updateRegisterButton(boolean alreadyRegistered) {
		refreshUi();
		adapter.notifyDataSetChanged();
		registerButton.setEnabled(hubLocation != null);
		registerButton.setVisibility(alreadyRegistered ? View.GONE: View.VISIBLE);
		registerButton.setText(alreadyRegistered ? "" : getString(R.string.register_this_phone));
		registerButton.setOnClickListener((view)->this.onRegisterClick(alreadyRegistered,view));
		
	}
	
	private void registerPhone(String uid, String deviceName, long rooms, float dist, boolean current) {
		try {
			// The distance is truncated to whole units when sent, so 2000.7 is sent as 2000; the
			// name is passed with a limit of 16.
			Document doc = deviceApi.fetchXml(
					"location.cgi?register&uid="+uid+"&name="
					+AppUtils.urlEncodeTruncated(deviceName, 16)+"&rooms="+rooms+"&dist="+((int)dist));
			
			RemoteLogger.logTrace("Location:FragmentLoc","Rejestrowanie telefonu. distance: "+dist+", thisphone: "+current);
			
			// The local geofence is updated only for this phone and only when a distance is known.
			if (!Float.isNaN(dist) && current ) {
				NodeList items = doc.getElementsByTagName("item");
				for (int i = 0; i < items.getLength(); i++) {
					Element item = (Element)items.item(i);
						// An item matches if the hub marks it current or if its uid equals the one
						// just registered.
						if ( (item.hasAttribute("current") && item.getAttribute("current").equals("1"))
							|| (item.hasAttribute("uid") && item.getAttribute("uid").equals(uid)) ) {
								GeoPosition position = GeoPosition.parse(deviceApi.getDevice(0).findValue("device_location").getDisplayValue());
								// With a valid hub position, a geofence of radius dist is stored
								// for this device; otherwise any stored geofence is removed.
								if (position.isValid()) {
									GeofenceTransitionsIntentService.setLocation(getActivity(), 
										deviceApi.getDeviceId(),
										position.getLatitude(), position.getLongitude(), dist, false);
								} else {
									GeofenceTransitionsIntentService.removeLocation(getActivity(),deviceApi.getDeviceId());
								}
						}
					}
				}
				// The reply is parsed again on the UI thread through onRegisterResponse.
				getActivity().runOnUiThread(()->onRegisterResponse(doc));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Runs on a worker thread. If the local database has no radius for this device, its negative
	 * result triggers unregistering; otherwise the hub list is fetched.
	 */
	private void checkRegistration() {
		try {
			LocationDatabase database = new LocationDatabase(getActivity());
			float radius = database.getRadius(deviceApi.getDeviceId()); 
			if (radius < 0) {
				RemoteLogger.logTrace("Location:FragmentLoc","Brak w bazie danych ????, ID: "+deviceApi.getDeviceId());
				unregisterThisPhone();
			} else {
				Document doc = deviceApi.fetchXml("location.cgi?uid="+phoneUid);
				updatePhoneList(doc);
			}
			// The database is closed only when no ApiException is thrown.
			database.close();
		} catch (ApiException e) {
			e.printStackTrace();
		}

	}
	
	private void loadPhoneList() {
		if (deviceApi == null) {
			return;
		}
		new Thread(()->checkRegistration()).start();
	}
	
	/**
	 * Unregisters this phone by its static uid and shows the list the hub sends back.
	 */
	private void unregisterPhoneRequest() {
		try {
			updatePhoneList(deviceApi.fetchXml("location.cgi?unregister&uid="+phoneUid));
		} catch (ApiException e) {
			RemoteLogger.logDebug("Location:FragmentLoc","Błąd podczas wyrejestrowania telefonu: "+e.getMessage());
			e.printStackTrace();
		}
	}	
	
    private void requestIgnoreBatteryOptimization(View view) {
    	Intent intent = new Intent();
       	intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The settings request is scoped to this app's own package.
        intent.setData(Uri.parse("package:"+getActivity().getPackageName()));
        startActivity(intent);
    }
    
    
	private void openRegisterDialog() {
        // Opens the register dialog for this phone with no rooms selected, a starting distance of
        // 2000 and the current flag set; the result comes back in onActivityResult.
        LocationDialogFragment dialog = LocationDialogFragment.newInstance(this, 
        		2, roomNames, phoneUid, MyApp.getApiClient().getPhoneName(), 0l, 2000f, true);
    	dialog.show(getParentFragmentManager(), "tag");		
	}	
    
	private void confirmRemovePhone(PhoneEntry contact) {
		// Rows without a uid cannot be removed, so a long press on them does nothing.
		if (!contact.hasUid()) {
			return;
		}
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.remove_phone);
        builder.setMessage(getString(R.string.remove_this_phone, contact.name));
        builder.setPositiveButton(android.R.string.ok, (di,which)->removePhoneConfirmed(contact, di, which));
        builder.setNegativeButton(android.R.string.cancel, (di, which)-> { 
        						di.dismiss();
        					});
       
        builder.create().show();
	}
	
	private void removePhoneConfirmed(PhoneEntry contact, DialogInterface dialog, int which) {
    	dialog.dismiss();
    
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.app_name);
		builder.setMessage(getString(R.string.PleaseWait));
		builder.setCancelable(false);
		
		AlertDialog progress = builder.create();
		progress.show();
		
    	new Thread(()->removePhoneRequest(contact,progress)).start();	
	}
	
	
	private void removePhoneRequest(PhoneEntry contact, AlertDialog progressDialog) {
			final String uid = contact.uid;
			try {
				RemoteLogger.logTrace("Location:FragmentLoc", "Usunięcie telefonu z listy: "+uid+", this phone: "+contact.current);
				// For this phone, the local geofence is removed before the hub request is made.
				if (contact.current) {
					GeofenceTransitionsIntentService.removeLocation(getActivity(), deviceApi.getDeviceId());
				}
				Document doc = deviceApi.fetchXml("location.cgi?unregister&uid="+uid); 
				updatePhoneList(doc);
			} catch (ApiException e) {
				RemoteLogger.logTrace("Location:FragmentLoc", "Błąd podczas usuwania pozycji z listy: "+e.getMessage());
				e.printStackTrace();
			}
			// Dismissed whether or not the request failed.
			progressDialog.dismiss();
	}	
	
	
	
	/**
	 * Can be called on any thread; it parses the reply there and posts only the adapter and button
	 * updates to the UI thread.
	 */
	private void updatePhoneList(Document doc) {
		if (deviceApi == null) return;	
		long curtime = System.currentTimeMillis();
		LocationDatabase database =  new LocationDatabase(getActivity()); 
				
		ArrayList<PhoneEntry> phones = new ArrayList<PhoneEntry>();
		
		boolean alreadyRegistered = false;
		NodeList items = doc.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element)items.item(i);

			PhoneEntry entry = new PhoneEntry();

			entry.uid = item.getAttribute("uid");
			entry.name = URLDecoder.decode(item.getAttribute("name"));
			entry.rooms = Integer.parseInt(item.getAttribute("rooms"));
			
			entry.time = Integer.parseInt(item.getAttribute("time"));
			entry.presence = Integer.parseInt(item.getAttribute("presence"));	
			
			if (item.hasAttribute("valid"))
				entry.valid = item.getAttribute("valid").equals("1");
			
			entry.current = item.hasAttribute("current") && item.getAttribute("current").equals("1");
			// the hub marks this phone's own entry as "current"
			if (entry.current) {
				// The hub's current entry is given this phone's uid, and its distance comes from
				// the local geofence radius.
				entry.uid = phoneUid;
				entry.distance = database.getRadius(deviceApi.getDeviceId());
				alreadyRegistered = true;
			} else if (item.hasAttribute("dist")) {
				// Other phones use the distance the hub sent, if it sent one.
				entry.distance = Integer.parseInt(item.getAttribute("dist"));
			} else {
				entry.distance = Float.NaN; 
			}
				
			phones.add(entry);
		}
		database.close();
		
		Activity act =getActivity(); 
		// If the fragment has been detached by the time a background reply arrives, the result is
		// dropped.
		if (act != null) {
			final boolean registered = alreadyRegistered;
			act.runOnUiThread(()-> { adapter.setItems(phones); updateRegisterButton(registered); });
		}
	}
	
	private void editPhone(PhoneEntry contact) {
		LocationDialogFragment dialog;		
		
		// Only rows with a uid open the edit dialog, and they use mode 1 with the row's saved
		// rooms, distance and current flag.
		if (contact.hasUid()) {
			dialog = LocationDialogFragment.newInstance(this, 
					1, roomNames, 
					contact.uid, contact.name, contact.rooms, contact.distance, contact.current);
		} else {
			return;
		}
    	dialog.show(getParentFragmentManager(), "tag");		
		
	}	
}
