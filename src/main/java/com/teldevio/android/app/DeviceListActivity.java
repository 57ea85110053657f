/*
 * Shows the user's list of remote devices and routes every action on them: open, rename, remove,
 * add, search, refresh, login and logout. On a fresh start it shows the list cached by
 * DeviceListModel, then asks the model for a fresh one. updateDeviceList copies the model's
 * devices into DeviceListAdapter and sets the offline banner and menu items from the model's mode.
 * Rename and remove call the API client on worker threads, then return to the UI thread to
 * refresh. Results from the login, device, account and pairing screens come back through
 * onActivityResult, keyed by request code.
 */
package com.teldevio.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.teldevio.android.app.activities.AccountActivity;
import com.teldevio.android.app.activities.ToolbarActivity;
import com.teldevio.android.app.api.DeviceListModel;
import com.teldevio.android.app.api.Privilege;
import com.teldevio.android.app.api.RemoteDevice;
import com.teldevio.android.app.devicelist.DeviceListAdapter;
import com.teldevio.android.app.dialogs2.TextInputDialog;
import com.teldevio.android.app.gcm.GCMActivity;
import com.teldevio.android.app.gcm.GcmRegistrar;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.CacheDatabaseHelper;
import com.teldevio.android.app.helpers.RemoteLogger;
import com.teldevio.android.app.helpers.ResponseListener;
import com.teldevio.android.app.location.ReportLocationService;

import java.net.URLDecoder;

import javax.net.ssl.SSLContext;

import pl.esterownik.android.ecoal.R;

public class DeviceListActivity extends ToolbarActivity implements ResponseListener
{
	/**
	 * Default shared preferences; runStartupTasks reads and writes the stored version marker
	 * "CFG_LAST_VERSION" here.
	 */
	private SharedPreferences preferences;

	// UI
	private MenuItem searchMenuItem;
	/**
	 * The menu item fields stay null until onCreateOptionsMenu runs, so every method that toggles
	 * them checks for null first.
	 */
	private MenuItem addDeviceMenuItem;
	private MenuItem accountEditMenuItem;
	private MenuItem logoutMenuItem;
	private Dialog welcomeDialog;
	private Button updateButton;
	private AppUpdateManager appUpdateManager;
	/**
	 * Set only by onAppUpdateInfo when an immediate update is allowed; onUpdateClicked passes it
	 * to the update flow.
	 */
	private AppUpdateInfo appUpdateInfo = null;
	private View offlineModeLayout;
	private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView recyclerView;
	private DeviceListAdapter deviceAdapter;
	/**
	 * Holds the device list and the current mode (0, 1 or 2); updateDeviceList reads both to
	 * rebuild the UI.
	 */
	private DeviceListModel deviceManager;
	private DrawerLayout drawerLayout;
	private LinearLayout mainMenuLayout;
	private GoogleApiClient googleClient;
	/**
	 * Cleared by openDevice and set again in onResume, so repeated taps start DeviceActivity only
	 * once until this screen resumes.
	 */
	private boolean canOpenDevice = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		RemoteLogger.logTrace("DeviceListActivity", "onCreate Start");

		setContentView(R.layout.activity_device_list);
		setupToolbar((androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar));
		setActionBarTitle(getString(R.string.my_systems));
		if (getSupportActionBar() != null)
			getSupportActionBar().setSubtitle(MyApp.isTestEnvironment() ? "!!!! TEST USER !!!!" : "");

		// Sprawdz czy mamy aktualizaje
		this.updateButton = (Button) this.findViewById(R.id.btn_Update);
		// Hidden until onAppUpdateInfo reports an update that allows the immediate type.
		this.updateButton.setVisibility(View.GONE);
		this.updateButton.setOnClickListener(this::onUpdateClicked);

		drawerLayout = findViewById(R.id.drawer_layout);
		mainMenuLayout = findViewById(R.id.mainMenuList);

		appUpdateManager = AppUpdateManagerFactory.create(this.getApplicationContext());

		// Sprawdź dostępność TLSv1.2
		try
		{
			// Only probes for TLSv1.2; a failure is printed and startup continues.
			SSLContext.getInstance("TLSv1.2");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Zainicjuj google play
		try
		{
			// installIfNeeded can throw when Play services are missing or out of date; the
			// exception is printed so the list still opens.
			ProviderInstaller.installIfNeeded(this.getApplicationContext());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Kanały
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = getSystemService(NotificationManager.class);

			// Usuń kanały inne niż nasze
			for (NotificationChannel ch : manager.getNotificationChannels())
			{
				// Deletes every channel except the two this screen registers. Creating a channel
				// with an existing id keeps the user's settings for it, so running this on each
				// create does no harm.
				if (!ch.getId().equals("CHANNEL_MAIN") && !ch.getId().equals("CHANNEL_BACKGROUND"))
					manager.deleteNotificationChannel(ch.getId());
			}

			// Zarejestruj nasze kanały
			manager.createNotificationChannel(new NotificationChannel("CHANNEL_MAIN", "eCoal", NotificationManager.IMPORTANCE_DEFAULT));
			manager.createNotificationChannel(new NotificationChannel("CHANNEL_BACKGROUND", "Background", NotificationManager.IMPORTANCE_LOW));
		}

		offlineModeLayout = findViewById(R.id.ll_offline_mode);
		findViewById(R.id.btn_login).setOnClickListener(this::onLoginClicked);

		swipeRefreshLayout = findViewById(R.id.swiperefresh);
		swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

		preferences = PreferenceManager.getDefaultSharedPreferences(DeviceListActivity.this);

		// Stwórz nasz adapter
		recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		deviceAdapter = new DeviceListAdapter(this);
		recyclerView.setAdapter(deviceAdapter);

		deviceManager = new DeviceListModel(this);

		// Kiedy obracamy ekran przywracamy zapisane dane
		if (savedInstanceState != null)
		{
			// After a rotation the list saved by onSaveInstanceState is restored without a network
			// call; filter("") resets the visible subset to all items.
			deviceAdapter.allItems = savedInstanceState.getParcelableArrayList("DEVICELIST");
			deviceAdapter.filter("");
			deviceAdapter.notifyDataSetChanged();
		}
		else
		{
			// Pokaż powitalny ekran jeśli nie jesteśmy w trybie demo
			if (MyApp.getApiClient().isDemo() == false)
			{
				// The welcome dialog is dismissed in onPause or through dismissWelcomeDialog.
				welcomeDialog = new Dialog(this, R.style.WelcomeScreen);
				welcomeDialog.setContentView(R.layout.welcome_screen);
				welcomeDialog.show();
			}

			// Uruchom serwis do wysyłania lokalizacji
			ReportLocationService.startReportService(this);

			// Wyczyśc wszystkie itemy z listy urządzeń
			deviceAdapter.clearItems();
			// The cached list from loadDevicesFromFile is shown at once, before
			// refreshDeviceList(false) asks the model for current data.
			deviceAdapter.filter("");
			
			// Pobierz listę urządzeń z repozytorium
			deviceAdapter.setDevices(deviceManager.loadDevicesFromFile());

			deviceAdapter.notifyDataSetChanged();

			// Zleć pobranie danych
			refreshDeviceList(false);

			// Wykonaj zadania startowe
			startBackgroundTasks();

			// Sprawdz czy jest aktualizacja aplikacji
			this.checkForAppUpdate();
		}
		
		RemoteLogger.logTrace("DeviceListActivity", "onCreate: done");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_devicelist, menu);

		// Kept so that refreshDeviceList can disable these items while a refresh runs and
		// updateDeviceList can enable them again.
		this.addDeviceMenuItem = menu.findItem(R.id.action_add_new_device);
		this.accountEditMenuItem = menu.findItem(R.id.action_account_edit);
		this.logoutMenuItem = menu.findItem(R.id.action_logout);

		menu.findItem(R.id.action_account_edit).setVisible(false);

		this.searchMenuItem = menu.findItem(R.id.action_search);
		searchMenuItem.setVisible(true);

		// Filters on each keystroke and on submit; returning false leaves the SearchView's default
		// handling in place.
		final SearchView searchviewtext = ((SearchView) this.searchMenuItem.getActionView());

		searchviewtext.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{

			@Override
			public boolean onQueryTextChange(String query)
			{
				deviceAdapter.filter(query);
				deviceAdapter.notifyDataSetChanged();
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				deviceAdapter.filter(query);
				deviceAdapter.notifyDataSetChanged();
				return false;
			}

		});

		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		RemoteLogger.logTrace("DeviceListActivity", "onDestroy()");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Obsługujemy kliknięcia w przyciski różnych opcji
		int id = item.getItemId();

		// Add device returns true at once; the other handled items fall through to
		// super.onOptionsItemSelected, except home, which opens the drawer.
		if (id == R.id.action_add_new_device)
		{
			addDevice();
			return true;
		}
		if (id == R.id.action_show_notification_list)
		{
			startActivity(new Intent(this, GCMActivity.class));
		}
		else if (id == R.id.action_help)
		{
			AppUtils.openHelpUrl(this);
		}
		else if (id == R.id.action_whatsnew)
		{
			AppUtils.openWhatsNewLink(this);
		}

		else if (id == R.id.action_account_edit)
		{
			startActivityForResult(new Intent(this, AccountActivity.class), 0);
		}

		else if (id == R.id.action_logout)
		{
			// Google sign-out and revoke run only when a connected client is held; the API logout
			// and the login screen follow in every case.
			if (this.googleClient != null)
			{
				if (this.googleClient.isConnected())
				{
					GoogleSignInApi client = Auth.GoogleSignInApi;
					client.signOut(googleClient).setResultCallback(task -> RemoteLogger.logTrace("DeviceListActivity", "signOut:onResult:" + task));
					client.revokeAccess(googleClient).setResultCallback(task -> RemoteLogger.logTrace("DeviceListActivity", "revokeAccess:onResult:" + task));
				}
			}

			MyApp.getApiClient().logout(false);
			openLoginScreen();
		}
		else if (id == R.id.action_about)
		{
			MyApp.navigation.showAboutDialog(this);
		}
		else if (id == R.id.action_testport)
		{
		}
		else if (id == R.id.action_firmware_upgrade)
		{
		}
		else if (id == android.R.id.home)
		{
			this.drawerLayout.openDrawer(Gravity.START);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stops the model's device search while the screen is hidden; onResume lets the model
		// resume.
		deviceManager.stopSearch();

		if (welcomeDialog != null && welcomeDialog.isShowing())
			welcomeDialog.dismiss();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		RemoteLogger.logTrace("DeviceListActivity", "onResume()");

		// Wznów model listy
		if (this.deviceManager != null)
			this.deviceManager.onResume();

		// Re-enables openDevice after returning from DeviceActivity or any other pause.
		canOpenDevice = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Zapisz liste urzadzen na stosie, aby mozna je bylo przywrocic po obruceniu ekranu
		outState.putParcelableArrayList("DEVICELIST", deviceAdapter.allItems);
	}

	@Override
	protected void onStart()
	{
		RemoteLogger.logTrace("DeviceListActivity", "onStart()");
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		RemoteLogger.logTrace("DeviceListActivity", "onStop()");
		super.onStop();
	}

	void onDeviceChanged(RemoteDevice device)
	{
	}

	/**
	 * Rebuilds the adapter from the model's current devices and sets the UI for the mode. Mode 0
	 * hides the offline banner and enables add and account edit. Mode 1 shows the banner with the
	 * offline text and the login button. Mode 2 shows the no-internet text and hides login. Logout
	 * is always re-enabled, and the pull-to-refresh spinner stops.
	 */
	public void updateDeviceList()
	{
		// Logs the mode and list size; getDevices() must not return null here or in setDevices
		// below.
		RemoteLogger.logTrace("DeviceListActivity", "List update: " + deviceManager.getMode() + ", rozmiar: " + deviceManager.getDevices().size());

		deviceAdapter.clearItems();
		deviceAdapter.setDevices(deviceManager.getDevices());
		deviceAdapter.notifyDataSetChanged();

		// Dostosujmy ui
		switch (deviceManager.getMode())
		{
			case 0:
				this.offlineModeLayout.setVisibility(View.GONE);
				this.findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
				break;
			case 1:
				this.offlineModeLayout.setVisibility(View.VISIBLE);
				this.findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
				((TextView) this.findViewById(R.id.txt_offline_info)).setText(R.string.offline_mode);
				break;
			case 2:
				this.offlineModeLayout.setVisibility(View.VISIBLE);
				this.findViewById(R.id.btn_login).setVisibility(View.GONE);
				((TextView) this.findViewById(R.id.txt_offline_info)).setText(R.string.offline_mode_no_internet);
				break;
		}

		// Dosotwajmy gorny pasek akcji
		if (logoutMenuItem != null)
			logoutMenuItem.setEnabled(true);

		// Adding devices and editing the account are allowed only in mode 0.
		if (addDeviceMenuItem != null)
			addDeviceMenuItem.setEnabled(deviceManager.getMode() == 0);

		if (accountEditMenuItem != null)
			accountEditMenuItem.setEnabled(deviceManager.getMode() == 0);

		// Turn off pull to refresh ui
		this.swipeRefreshLayout.setRefreshing(false);
	}

	public void showErrorAndLogin(String error)
	{
		// The toast appears only for a non-empty message; the login screen opens either way.
		if (error != null && !error.isEmpty())
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();

		openLoginScreen();
	}

	public void dismissWelcomeDialog()
	{
		if (welcomeDialog != null && welcomeDialog.isShowing())
			welcomeDialog.dismiss();
	}

	/**
	 * overwrite is passed straight to DeviceListModel.refreshList. Pull-to-refresh and successful
	 * pairing pass true. Startup, login, rename and remove pass false. The three menu items stay
	 * disabled until updateDeviceList enables logout and, in mode 0, the other two.
	 */
	void refreshDeviceList(boolean overwrite)
	{
		if (logoutMenuItem != null)
			logoutMenuItem.setEnabled(false);

		if (addDeviceMenuItem != null)
			addDeviceMenuItem.setEnabled(false);

		if (accountEditMenuItem != null)
			accountEditMenuItem.setEnabled(false);

		this.deviceManager.refreshList(overwrite);
		// Posted to the UI thread because this runs from worker-thread callbacks too, through
		// removeDevice and renameDevice.
		this.runOnUiThread(this::showRefreshing);
	}

	void confirmRemoveDevice(final RemoteDevice device)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.remove_device);

		// Owners and shared users see different confirmation texts, each filled with the device
		// name.
		if (device.privileges == Privilege.owner)
			builder.setMessage(getString(R.string.remove_device_owner, device.name));
		else
			builder.setMessage(getString(R.string.remove_device_shared, device.name));

		builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
		builder.setPositiveButton(R.string.yes, (dialog, which) -> onRemoveConfirmed(device, dialog, which));
		builder.create().show();
	}


	void showRenameDialog(RemoteDevice device)
	{
		// The dialog gets the tag "rename" and the device's cloudId; onResult acts on the "rename"
		// tag.
		TextInputDialog alert = TextInputDialog.newInstanceWithText(getString(R.string.action_rename_device), device.name, "rename", device.cloudId);
		alert.show(getSupportFragmentManager(), "dialog");
	}

	void onDeviceItemSelected(RemoteDevice device)
	{
		// A roomId of -1 is passed when the device is opened from the list rather than from a
		// room.
		openDevice(device, -1);
	}

	public void showDeviceDetails(RemoteDevice device)
	{
		MyApp.navigation.showDeviceMenu(this, device);
	}

	/**
	 * Only in mode 0 and outside demo mode does the add-device screen open; demo mode and any
	 * other mode show their own toasts instead.
	 */
	public void addDevice()
	{
		// W trybie ofline po prostu wyślij info o wymaganiu połączenia z internetem
		if (this.deviceManager.getMode() == 0)
		{
			if (!MyApp.getApiClient().isDemo())
				MyApp.navigation.openAddDevice(this);
			else
				Toast.makeText(this, R.string.api_ERROR_NOT_AVAILABLE_IN_DEMO_MODE, Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this, R.string.api_ERROR_NOT_AVAILABLE_IN_OFFLINE_MODE, Toast.LENGTH_SHORT).show();
		}
	}

	public void openDevice(final RemoteDevice device, final int roomId)
	{
		// A second call before onResume resets the flag is ignored, so a double tap starts one
		// DeviceActivity.
		if (this.canOpenDevice)
		{
			this.canOpenDevice = false;

			RemoteLogger.logTrace("DeviceListActivity", "Connect to device " + device.cloudId + "/" + device.tid + " - LatestVersion: " + device.latestSoftwareVersion);

			Intent intent = new Intent(this, DeviceActivity.class);
			intent.putExtra("com.teldevio.android.app.api.DeviceListItem", device);
			intent.putExtra("pl.esterownik.android.ecoal.EXTRA_ROOMID", roomId);
			// Request code 2: onActivityResult handles result 101 as a forced logout and result
			// 100 as an error to show.
			DeviceListActivity.this.startActivityForResult(intent, 2);
		}
	}

	@Override
	public void onResult(int id, String result, String data)
	{
		// Only the "rename" result is handled; an empty name shows a toast and makes no API call.
		if (result.equals("rename"))
		{
			if (data.isEmpty())
			{
				Toast.makeText(DeviceListActivity.this, R.string.this_field_can_not_be_empty, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The API call runs on a new thread; renameDevice comes back to the UI thread for
				// the refresh.
				new Thread(() -> renameDevice(id, data)).start();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		RemoteLogger.logTrace("DeviceListActivity", "onActivityResult: " + requestCode);

		// Request code 1 shows the paired device's name from the returned intent and refreshes the
		// list with overwrite.
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				Toast.makeText(this, getString(R.string.device_has_been_successfully_paired, data.getStringExtra("pl.esterownik.android.ecoal.DATA_DEVICE_NAME")), Toast.LENGTH_LONG).show();

				refreshDeviceList(true);
			}
		}
		else if (requestCode == 2)
		{
			if (resultCode == 101)
			{
				MyApp.getApiClient().logout(false);
				openLoginScreen();
			}
			else if (resultCode == 100)
			{
				// Title and message come from extras that DeviceActivity puts in its result
				// intent; either may be null if absent.
				final String title = data.getStringExtra("pl.esterownik.android.ecoal.EXTRA_ERROR_TITLE");
				final String msg = data.getStringExtra("pl.esterownik.android.ecoal.EXTRA_ERROR_MSG");
				MyApp.navigation.showError(this, title, msg);
			}
		}
		else if (requestCode == 3)
		{
			// Request code 3 comes from openLoginScreen. On OK the model's offline mode is set if
			// the result carries an "OFFLINE" extra, then the list is refreshed. Any other result
			// closes this activity.
			if (resultCode == RESULT_OK)
			{
				deviceManager.setOfflineMode(data != null && data.hasExtra("OFFLINE"));
				refreshDeviceList(false);
			}
			else
			{
				finish();
			}
		}
		else if (requestCode == 0)
		{
			// Request code 0 from AccountActivity acts only on an OK result with an action set: an
			// edited account shows a toast, and a removed account opens the login screen.
			if (data != null && data.getAction() != null)
				if (resultCode == RESULT_OK)
				{
					if (data.getAction().equals("ACTION_EDIT_ACCOUNT"))
						Toast.makeText(DeviceListActivity.this, R.string.txt_account_successfully_edited, Toast.LENGTH_SHORT).show();
					else if (data.getAction().equals("ACTION_REMOVE_ACCOUNT"))
						openLoginScreen();
				}
		}
		else if (requestCode == 6)
		{
			// Request code 6 with an OK result refreshes the list with overwrite.
			if (resultCode == RESULT_OK)
			{
				refreshDeviceList(true);
			}
		}
	}

	private void checkForAppUpdate()
	{
		try
		{
			// Runs asynchronously; success goes to onAppUpdateInfo and failure is only printed.
			Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
			appUpdateInfoTask.addOnSuccessListener(this::onAppUpdateInfo);
			appUpdateInfoTask.addOnFailureListener(Throwable::printStackTrace);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void startBackgroundTasks()
	{
		// Runs the startup tasks on a new thread because they touch the cache database and files.
		new Thread(this::runStartupTasks).start();
	}

	private void onAppUpdateInfo(AppUpdateInfo info)
	{
		RemoteLogger.logTrace("DeviceListActivity", "UPDATE: " + info.updateAvailability());

		// Both an available update and permission for the immediate type are needed before the
		// info is stored and the button shown.
		if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
		{
			this.appUpdateInfo = info;

			if (this.updateButton != null)
				this.updateButton.setVisibility(View.VISIBLE);
		}
	}

	private void runStartupTasks()
	{
		// Sprawdzajmy czy pomocnicze pliki i ustawienia sa w poprawnym stanie...
		int lastVersion = preferences.getInt("CFG_LAST_VERSION", 0);

		// The stored value defaults to 0, so a fresh install clears the cache too. For example, a
		// stored 0 is below 248, so the cache files and database entries are cleared and 248 is
		// saved; on the next start 248 is not below 248 and nothing is cleared.
		if (lastVersion < 248)
		{
			RemoteLogger.logTrace("DeviceListActivity", "Zmiana numeru wersji. czyszczenie cache.");
			AppUtils.clearCache(this);
			new CacheDatabaseHelper(this).clearEntries();

			preferences.edit().putInt("CFG_LAST_VERSION", 248).apply();
		}
		else
		{
			RemoteLogger.logTrace("DeviceListActivity", "Wersja się nie zmieniła.");
		}

		// Old cache entries and expired GcmRegistrar entries are pruned on every start, whatever
		// the version.
		new CacheDatabaseHelper(this).deleteOldEntries();

		final GcmRegistrar gcmDatabase = new GcmRegistrar(this);
		gcmDatabase.deleteExpired();
	}

	private void onUpdateClicked(View view)
	{
		try
		{
			// The button is hidden before the flow starts, so a failed start leaves it hidden
			// until a new update check.
			this.updateButton.setVisibility(View.GONE);
			appUpdateManager.startUpdateFlowForResult(this.appUpdateInfo, AppUpdateType.IMMEDIATE, this, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void removeDevice(RemoteDevice device)
	{
		try
		{
			// Runs on a worker thread started by onRemoveConfirmed. A failure is only printed and
			// the list is not refreshed.
			MyApp.getApiClient().removeDevice(device.cloudId);
			runOnUiThread(() -> refreshDeviceList(false));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void onRemoveConfirmed(RemoteDevice device, DialogInterface dialog, int which)
	{
		// The dialog closes before the removal starts, so the network call runs off the UI thread
		// and the dialog does not wait.
		dialog.dismiss();
		new Thread(() -> removeDevice(device)).start();
	}

	private void onLoginClicked(View view)
	{
		openLoginScreen();
	}

	private void onRefresh()
	{
		refreshDeviceList(true);
	}

	private void openLoginScreen()
	{
		Intent loginIntent = new Intent(this, LoginActivity.class);
		// Request code 3 routes the login result back to onActivityResult.
		this.startActivityForResult(loginIntent, 3);
	}

	private void renameDevice(int id, String data)
	{
		try
		{
			// The new name is URL-decoded first, so for example "My%20Boiler" is sent as "My
			// Boiler" and a "+" becomes a space. The id is whatever onResult received.
			MyApp.getApiClient().renameDevice(id, URLDecoder.decode(data));
			runOnUiThread(() -> refreshDeviceList(false));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void showRefreshing()
	{
		this.swipeRefreshLayout.setRefreshing(true);
	}

}
