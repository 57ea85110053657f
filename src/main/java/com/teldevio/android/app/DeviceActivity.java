/*
 * Hosts the screens for one remote device. It starts a DeviceService for the device given in the
 * launching intent, binds to it between onResume and onPause, and reacts to its connect, update,
 * disconnect and connect-error broadcasts. A successful connect unlocks the drawer, shows the base
 * fragment and may offer a firmware update. A connect error either asks for a login (negative
 * deviceId) or finishes with result code 100 and error extras. The service field is non-null only
 * while bound, so getDeviceApi returns null before onServiceConnected and after
 * onServiceDisconnected.
 */
package com.teldevio.android.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.teldevio.android.app.activities.ToolbarActivity;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.api.RemoteDevice;
import com.teldevio.android.app.dialogs2.ParamConfigFragment;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.RemoteLogger;
import com.teldevio.android.app.location.LocationFragment;
import com.teldevio.android.app.share.NotificationShareFragment;
import com.teldevio.android.app.rooms.ExtensionsFragment;
import com.teldevio.android.app.rooms.HomeFragment;
import com.teldevio.android.app.service.RfDevicesFragment;
import com.teldevio.android.app.service.ServiceCommandFragment;
import com.teldevio.android.app.service.SettingsFragment;
import com.teldevio.android.app.share.ZoneFragment;
import com.teldevio.android.app.update.FirmwareUpdateFragment;

import java.util.HashMap;
import java.util.Map;

import org.apache.maven.artifact.versioning.ComparableVersion;

import pl.esterownik.android.ecoal.R;

public class DeviceActivity extends ToolbarActivity {

	private NavigationView navigationView;
	private DrawerLayout drawerLayout;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; any use outside that window
	 * sees null.
	 */
	private DeviceService service;
	private Animation rotateAnimation;
	/**
	 * The one dialog tracked by showErrorDialog and createProgressDialog, each dismissing the
	 * previous one before replacing it; the login dialog is kept in a local variable instead.
	 */
	private AlertDialog dialog;
	/**
	 * Cloud id from the launching intent; a negative value makes a connect error open the login
	 * dialog instead of finishing the activity.
	 */
	private int deviceId;
	private String user = "";
	private String deviceName = "";
	private String password = "";
	/**
	 * Version reported for the device in the launching intent, compared by showUpdateBox against
	 * the version register read from the device.
	 */
	private String softwareVersion = "";
	/**
	 * True after showFragment opens anything other than the base screen, so the back key returns
	 * to the base screen before leaving the activity.
	 */
	private boolean inSubScreen = false;

	private Map<Integer, View> btnActionMenuMap = new HashMap<Integer, View>();

	public DeviceActivity() {

	}

	/**
	 * Shows the update box only with root access and when softwareVersion is strictly newer than
	 * the device_soft_version register. Maven ComparableVersion compares numerically per segment,
	 * so "1.10" beats "1.9". Any exception is printed and the box stays hidden.
	 */
	private void showUpdateBox() {
		try {
			if(getDeviceApi().hasRootAccess()) {
				if(softwareVersion != null && !softwareVersion.isEmpty()) {
					ComparableVersion version = new ComparableVersion(softwareVersion);
					ComparableVersion currentVersion = new ComparableVersion(getDeviceApi().getRegister(0, "device_soft_version").getRawValue());
					if(version.compareTo(currentVersion)>0) {
						findViewById(R.id.ll_update_box).setVisibility(View.VISIBLE);
						TextView txt = ((TextView)findViewById(R.id.txt_update_info));
						txt.setText(getString(R.string.new_version_available, version.toString()));
						findViewById(R.id.btn_update_firmware).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The update request is a device call, so it runs on a new thread;
								// failures reach the UI through showError, which posts to the UI
								// thread.
								new Thread( () -> updateFirmware()).start();
							}
							private void updateFirmware() {

								try {
									getDeviceApi().fetchXml("setregister.cgi?cmd_update=1");
									// Close the activity once the update has been requested
									finish();
								} catch (Exception e) {
									e.printStackTrace();
									showError(e.getLocalizedMessage());
								}

							}
						});
						findViewById(R.id.btn_cancel_udpate).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								findViewById(R.id.ll_update_box).setVisibility(View.GONE);
							}
						});
					}
				}

			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a login prompt with empty fields that cannot be cancelled, so only its buttons close
	 * it: Cancel leaves the activity and OK hands the credentials to the service.
	 */
	private void showLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.enter_login_and_password);
		View view = getLayoutInflater().inflate(R.layout.dialog_login, null, false);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				finish();
			}
		});
		final EditText etLogin = (EditText)view.findViewById(R.id.et_login);
		final EditText etPass = (EditText)view.findViewById(R.id.et_password);
		etLogin.setText("");
		etPass.setText("");
		builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> cancelLogin(dialogInterface, i));
		builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> submitLogin(etLogin, etPass, dialogInterface, i));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void cancelLogin(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		finish();
	}

	private void submitLogin(EditText etLogin, EditText etPass, DialogInterface dialogInterface, int i) {
		// Credentials are joined as "login:password", e.g. "admin" and "1234" give "admin:1234";
		// the service stores them and restarts its connection, whose result arrives again as a
		// broadcast.
		String auth = etLogin.getText().toString() + ":" + etPass.getText().toString();
		service.storeAuthAndRestart(auth);
		dialogInterface.dismiss();
	}

	/**
	 * Item 10000 is the exit entry added in onCreate and closes the activity; every other id goes
	 * to showFragment. Returning true in both cases marks the item as selected.
	 */
	private boolean onDrawerItemSelected(MenuItem menuItem) {
		drawerLayout.closeDrawers();

		if(menuItem.getItemId() == 10000) {
			finish();
			return true;
		} else {
			this.showFragment(menuItem.getItemId());
			return true;
		}
	}

	/**
	 * Must run on the UI thread; other threads go through showError. The second setTitle overrides
	 * the first, so the device name is the title, and the OK button only closes the dialog.
	 */
	private void showErrorDialog(String msg) {
		if(this.dialog != null) {
			dialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setTitle(service.getDevice().getName())
				.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		this.dialog = builder.create();
		this.dialog.show();
	}

	/**
	 * Passes the device's access level to the navigation so the menu matches the role; does
	 * nothing while the service is unbound.
	 */
	private void refreshUi() {
		RemoteLogger.logTrace("DeviceActivity", "Update UI: " + ( this.getDeviceApi() != null));
		if (this.getDeviceApi() != null) {
			MyApp.navigation.onDeviceRole(this, this.getDeviceApi().getAccessLevel());
		}
	}

	/**
	 * Replaces the tracked dialog with a fresh progress dialog; the caller configures and shows
	 * it.
	 */
	public AlertDialog createProgressDialog() {
		if(this.dialog != null) {
			this.dialog.dismiss();
		}
		this.dialog = new ProgressDialog(this);
		return this.dialog;
	}

	public DeviceApi getDeviceApi() {
		if(service != null) {
			return service.getDevice();
		}
		return null;
	}

	public int getDeviceId() {
		return deviceId;
	}

	/**
	 * Back is handled in order: close the open drawer, pop a back-stack entry, return from a sub
	 * screen to the base screen, and only then leave the activity.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if(drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
		} else if(this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
			this.getSupportFragmentManager().popBackStack();
		} else {
			if(inSubScreen) {
				this.showFragment(MyApp.navigation.getBaseId());
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device);

		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);

		drawerLayout = findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// Without extras there is no device to connect to, so the activity finishes.
		if (getIntent().getExtras() != null) {
			RemoteDevice remoteDevice = getIntent().getParcelableExtra("com.teldevio.android.app.api.DeviceListItem");
			deviceId = remoteDevice.cloudId;
			deviceName = remoteDevice.name;
			user = remoteDevice.login;
			password = remoteDevice.pass;
			softwareVersion = remoteDevice.softwareVersion;
			// The service is started and the busy ring spun only on first creation; on recreation
			// the connecting overlay is hidden at once.
			if(savedInstanceState == null) {
				DeviceService.start(this, remoteDevice);
				View imgVBusy = findViewById(R.id.img_ring_busy);
				imgVBusy.setAnimation(rotateAnimation);
				rotateAnimation.startNow();
			} else {
				findViewById(R.id.ll_connecting).setVisibility(View.GONE);
			}
		} else {
			finish();
		}

		navigationView = findViewById(R.id.navigation);

		if (navigationView != null) {
			navigationView.setNavigationItemSelectedListener((item) -> onDrawerItemSelected(item));
			MyApp.navigation.populateMenu(this, navigationView.getMenu(), user, password, MyApp.getApiClient().getClientAttrs());
			// The exit entry uses id and order 10000, the id matched in onDrawerItemSelected.
			navigationView.getMenu().add(1, 10000, 10000, R.string.my_systems)
					.setIcon(R.drawable.ic_exit_to_app_black_24dp)
					.setCheckable(true);
		}

		MyApp.navigation.setupActivity(this, user, password, MyApp.getApiClient().getClientAttrs());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button acts as back while fragments are stacked; otherwise it opens the drawer.
		if(item.getItemId() == android.R.id.home) {

			if(this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
				this.getSupportFragmentManager().popBackStack();
			} else {

				drawerLayout.openDrawer(Gravity.START);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Undoes what onResume set up: stops the service's thread, then drops the receiver and the
	 * binding, so no broadcasts arrive while paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(service != null) {
			service.stopThread();
		}
		unregisterReceiver(connectionReceiver);
		unbindService(serviceConnection);
	}

	@Override
	protected void onResume() {
		// The receiver is registered as not exported, so only broadcasts from inside the app reach
		// it.
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("pl.esterownik.android.ecoal.INTENT_UPDATE");
		intentFilter.addAction("pl.esterownik.android.ecoal.INTENT_CONNECT");
		intentFilter.addAction("pl.esterownik.android.ecoal.INTENT_DISCONNECTED");
		intentFilter.addAction("pl.esterownik.android.ecoal.INTENT_CONNECT_ERROR");
		ContextCompat.registerReceiver(this, connectionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		Intent intent = new Intent(this, DeviceService.class);
		// Binding is asynchronous; the service field is filled later in onServiceConnected, which
		// also starts the service's thread.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Each known id builds its fragment only when the container does not already hold that type.
	 * Otherwise, including when the same type is already shown, the id goes to
	 * navigation.createFragment, which may return null to keep the current screen. For example, id
	 * 7 with HomeFragment already shown goes to createFragment. Replacements are not added to the
	 * back stack.
	 */
	public void showFragment(int menuItemId) {

		// Set before any fragment is chosen, so even an id that changes nothing updates the
		// back-key behaviour.
		this.inSubScreen = (menuItemId != MyApp.navigation.getBaseId());

		FragmentManager fragmentManager = this.getSupportFragmentManager();
		Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);

		Fragment newFragment = null;

		if (menuItemId == 7 && (currentFragment == null || !(currentFragment instanceof HomeFragment)))
			newFragment = new HomeFragment();
		else if (menuItemId == 1 && (currentFragment == null || !(currentFragment instanceof ExtensionsFragment)))
			newFragment = new ExtensionsFragment();
		else if (menuItemId == 2 && (currentFragment == null || !(currentFragment instanceof ParamConfigFragment)))
			newFragment = new ParamConfigFragment();
		else if (menuItemId == 3 && (currentFragment == null || !(currentFragment instanceof ZoneFragment)))
			newFragment = new ZoneFragment();
		else if (menuItemId == 4 && (currentFragment == null || !(currentFragment instanceof NotificationShareFragment)))
			newFragment = new NotificationShareFragment();
		else if (menuItemId == 5 && (currentFragment == null || !(currentFragment instanceof LocationFragment)))
			newFragment = new LocationFragment();
		else if (menuItemId == 6 && (currentFragment == null || !(currentFragment instanceof RfDevicesFragment)))
			newFragment = new RfDevicesFragment();
		else if (menuItemId == 12 && (currentFragment == null || !(currentFragment instanceof SettingsFragment)))
			newFragment = new SettingsFragment();
		else if(menuItemId == 11 && (currentFragment == null || !(currentFragment instanceof ServiceCommandFragment)))
			newFragment = new ServiceCommandFragment();
		else {
			newFragment = MyApp.navigation.createFragment(menuItemId, currentFragment);
		}

		if(newFragment != null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.container, newFragment, "TAG_FRAGMENT");

			fragmentTransaction.commit();
		}
	}

	/**
	 * Sets the toolbar as the action bar with a menu icon as the home indicator, so a tap on it
	 * reaches onOptionsItemSelected as android.R.id.home. The title is passed through
	 * AppUtils.toSpannable.
	 */
	public androidx.appcompat.app.ActionBar setupActionBar(Toolbar toolbar, String title) {

		RemoteLogger.logTrace("DeviceActivity", "setupActionBar");

		Drawable drawable = getResources().getDrawable(R.drawable.ic_menu_white_24dp);

		setSupportActionBar(toolbar);
		androidx.appcompat.app.ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setHomeAsUpIndicator(drawable);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(AppUtils.toSpannable(title));
		}

		RemoteLogger.logTrace("DeviceActivity", "setupActionBar ab != null: " + (ab != null));

		return ab;
	}

	/**
	 * Runs on every bind from onResume; startThread here pairs with stopThread in onPause.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
									   IBinder service) {

			RemoteLogger.logTrace("DeviceActivity", "onServiceConnected()");

			DeviceService.ServiceBinder binder = (DeviceService.ServiceBinder) service;
			DeviceActivity.this.service = binder.getService();

			DeviceActivity.this.service.startThread();
		}

		public void onServiceDisconnected(ComponentName className) {

			RemoteLogger.logTrace("DeviceActivity", "onServiceDisconnected()");

			DeviceActivity.this.service = null;
		}
	};

	/**
	 * Converts the API error into a localized message and shows it through showError.
	 */
	public void onApiError(ApiException e) {
		showError(e.localize(this));
	}

	/**
	 * Safe to call from worker threads, because the dialog is built on the UI thread.
	 */
	public void showError(String message) {
		runOnUiThread(() -> {
			showErrorDialog(message);
		});
	}

	/**
	 * Dispatches the service's broadcasts by action; these arrive only while the activity is
	 * resumed.
	 */
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			RemoteLogger.logTrace("DeviceActivity", "Receiver: " + intent.getAction());
			if (intent.getAction().equals("pl.esterownik.android.ecoal.INTENT_CONNECT")) {
				findViewById(R.id.ll_connecting).setVisibility(View.GONE);
				DeviceActivity.this.findViewById(R.id.img_ring_busy).clearAnimation();

				// Missing extras count as no update. A required update replaces the container with
				// FirmwareUpdateFragment and skips the connected setup, so the drawer stays
				// locked.
				Boolean hasUpdate = (intent.getExtras() == null) ? false : intent.getExtras().getBoolean("pl.esterownik.android.ecoal.EXTRA_UPDATE_REQUIRED", false);
				if(hasUpdate) {
					FragmentManager fm = getSupportFragmentManager();
					Fragment updateFragment = new FirmwareUpdateFragment();
					FragmentTransaction trans = fm.beginTransaction();
					trans.replace(R.id.container, updateFragment, "TAG_FRAGMENT");
					trans.commit();

				} else {
					// The navigation gets the device API before onConnected and before the base
					// fragment is shown; the drawer is unlocked only here.
					MyApp.navigation.setDeviceApi(DeviceActivity.this.getDeviceApi());
					DeviceActivity.this.getDeviceApi().onConnected();
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					DeviceActivity.this.showFragment(MyApp.navigation.getBaseId());
					DeviceActivity.this.showUpdateBox();
					DeviceActivity.this.refreshUi();
				}

			} else if (intent.getAction().equals("pl.esterownik.android.ecoal.INTENT_CONNECT_ERROR")) {
				// The error code defaults to 0 when absent and is only logged.
				long errCode = intent.getExtras() == null ? 0 : intent.getExtras().getLong("pl.esterownik.android.ecoal.EXTRA_CONNECT_ERROR_CODE_ID", 0);
				RemoteLogger.logTrace("DeviceActivity", "Brak połączenia, kod błędu: " + errCode);
				// A negative deviceId gets a login prompt, whose OK restarts the connection; any
				// other device ends the activity with an error for the caller.
				if(deviceId < 0) {
					showLoginDialog();
				} else {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("pl.esterownik.android.ecoal.EXTRA_ERROR_TITLE", getString( R.string.unable_to_connect_to_device_title));
					returnIntent.putExtra("pl.esterownik.android.ecoal.EXTRA_ERROR_MSG", getString(R.string.unable_to_connect_to_device_msg, deviceName));
					// Result code 100 tells the caller to show the title and message extras set
					// above.
					DeviceActivity.this.setResult(100, returnIntent);
					finish();
				}

			} else if(intent.getAction().equals("pl.esterownik.android.ecoal.INTENT_UPDATE")) {
				DeviceActivity.this.refreshUi();
			} else if (intent.getAction().equals("pl.esterownik.android.ecoal.INTENT_DISCONNECTED")) {
				// A lost connection also returns code 100 with its own title and message, then
				// finishes.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("pl.esterownik.android.ecoal.EXTRA_ERROR_TITLE", getString(R.string.lost_connection_to_device));
				returnIntent.putExtra("pl.esterownik.android.ecoal.EXTRA_ERROR_MSG", getString( R.string.lost_connection_to_device_msg, deviceName));
				DeviceActivity.this.setResult(100, returnIntent);
				finish();
			}
		}
	};

}
