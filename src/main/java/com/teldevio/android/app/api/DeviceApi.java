/*
 * Manages one device reached either directly over local HTTP with Basic auth (`localIp` set) or
 * through the shared `ApiClient`'s remote URL, with demo mode (`deviceId` -2) reading bundled raw
 * resources instead. `connectAuto` must run first: it reads the type, versions and access level,
 * then `loadConfig` builds the `DeviceCollection` of devices and registers from an XML hardware
 * description, cached per type and version. `parseSyncValues` then fills register values from
 * semicolon-separated text. Later calls read and write registers, drive radio binding and slot
 * commands, and fetch archives of two-minute samples. Every network read funnels through
 * `requestWithRetry`, which falls back from local to remote and retries some errors.
 */
package com.teldevio.android.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.helpers.CacheDatabaseHelper;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.RemoteLogger;
import org.apache.maven.artifact.versioning.ComparableVersion;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.esterownik.android.ecoal.R;

public class DeviceApi {

    /**
     * URL-decoded text of the single params_cfg element from the configuration, or null when the
     * configuration has none; reset on every loadConfig.
     */
    public String paramsConfig;
	/**
	 * Devices keyed by vid; emptied and rebuilt by loadConfig, values refreshed by parseSyncValues
	 * and by successful register writes.
	 */
	private DeviceCollection devices = new DeviceCollection();
	/**
	 * Used as the suffix of the "AUTH" preferences key; while empty, parseSyncValues keeps new
	 * credentials in memory but never persists them.
	 */
	private String textId = "";

	/**
	 * Derived from the accesslevel register; a root level is raised to owner when isOwner is set.
	 */
	Privilege accessLevel = Privilege.none;
	/**
	 * Room tree; clearCache and getRoom touch it under lock.
	 */
	private DeviceTree rooms = new DeviceTree(this);
	String deviceName = "";

	private String deviceType = "";
	private ComparableVersion softVersion = null;
	private ComparableVersion hardVersion = null;

	/**
	 * Address for direct HTTP requests; null means remote mode. requestWithRetry clears it when a
	 * local request fails, so later requests go remote until switchToLocal is called again.
	 */
	private String localIp = null;
	/**
	 * Plain credentials sent Base64-encoded in the Authorization header of local requests; loaded
	 * from preferences and replaced by the auth registers during parseSyncValues.
	 */
	private String localAuth = "";
	/**
	 * Default vid layout, overridden by device_config attributes in loadConfig. With these
	 * defaults, heads occupy vids 21 to 70, relays 71 to 78 and wirecentres 80 to 83.
	 */
	private int roomStartVid = 100;
	private int roomsSize = 20;
	private int headStartVid = 21;
	private int headsSize = 50;
	private int relayStartVid = 71;
	private int relaysSize = 8;
	private int relayHwVid = 79;
	private int wirecentreStartVid = 80;
	private int wirecentresSize = 4;
	private int extSensorVid = 84;

	boolean isOwner = false;

	/**
	 * Guards only clearCache and getRoom; getRooms hands out the tree without it.
	 */
	private Object lock = new Object();
	private ApiClient connection;
	private Context context;
	private int deviceId;
	
	private SharedPreferences preferences;
	
	final static private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
	/**
	 * Its time zone is set to UTC by each constructor; the formatter is static, so all instances
	 * share it.
	 */
	final static private SimpleDateFormat utcDayFormat = new SimpleDateFormat("yyyy/MM/dd");
	final static private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
	final static private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	final static private DecimalFormat dayFormatter = new DecimalFormat("00");

	/**
	 * Walks vids wirecentreStartVid to wirecentreStartVid + wirecentresSize - 1 (80 to 83 by
	 * default), skipping vids with no device, and returns true at the first enabled one.
	 */
	public boolean hasActiveWirecentre() {
		for (int vid = wirecentreStartVid; vid < wirecentreStartVid + wirecentresSize; vid++) {
			if (this.getDevice(vid) != null) {
				if (this.getDevice(vid).isEnabled()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same scan over relay vids, 71 to 78 by default; false when none exist or none are enabled.
	 */
	public boolean hasActiveRelay() {
		for (int vid = relayStartVid; vid < relayStartVid + relaysSize; vid++) {
			if (this.getDevice(vid) != null) {
				if (this.getDevice(vid).isEnabled()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Outcome of a radio binding poll built by getBindingResult; status starts at Init and stays
	 * there when the response has no single status element.
	 */
	public static class BindingResult {
		public enum BindingStatus {
			Init, Success, Wait, Error, ErrorSlotId, ErrorTimeOut, ErrorWrongType
		};

		public String time;
		public BindingStatus status = BindingStatus.Init;

		/**
		 * Any text that is not a plain integer, including null, yields 0 instead of an exception.
		 */
		public int getTimeSeconds() {
			try {
				return Integer.parseInt(time);
			} catch (Exception ex) {
				return 0;
			}
		}
	}

    /**
     * No text id is known here, so localAuth stays empty and parseSyncValues will not save
     * credentials to preferences.
     */
    public DeviceApi(Context context, ApiClient connection, int deviceId) {
		this.connection = connection;
		this.context = context;
		this.deviceId = deviceId;
		utcDayFormat.setTimeZone(TimeZone.getTimeZone("utc"));
		
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

		RemoteLogger.logTrace("DeviceClass", "Nowe urządzenie. ID = "+this.deviceId);
	}

	/**
	 * Restores the credentials saved under "AUTH" plus the text id, so a local connection can
	 * authenticate before the first sync; owner privilege sets isOwner.
	 */
	public DeviceApi(Context context, ApiClient connection, RemoteDevice device) {
		this.connection = connection;
		this.context = context;
		this.deviceId = device.cloudId;
		this.textId = device.tid;
		this.isOwner = device.privileges == Privilege.owner;
		this.deviceName = device.name;
		
		utcDayFormat.setTimeZone(TimeZone.getTimeZone("utc"));
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.localAuth = preferences.getString("AUTH"+device.tid, "");

		RemoteLogger.logTrace("DeviceClass", "Nowe urządzenie. ID = "+this.deviceId+", Nazwa: "+device.name+", TextID: "+device.tid+", zapamiętana autoryzacja: "+(this.localAuth.isEmpty() ? "" : "***"));
	}

	/**
	 * Reapplies labels to the room tree under lock; onConnected calls this after connecting.
	 */
	public void clearCache(Context context) {
		synchronized (lock) {
			rooms.applyLabels(context);
		}
	}


	/**
	 * Layout: three little-endian 32-bit ints (start seconds, end seconds, syncTime), then samples
	 * that HistoryLog.Sample reads from the buffer until fewer than 8 bytes remain. Sample times
	 * start at the header start and step two minutes each, so a header start of 1000 s gives
	 * samples at 1,000,000 ms, 1,120,000 ms and so on.
	 */
	private HistoryLog parseArchive(byte[] data) {
		Calendar calendar = Calendar.getInstance();
		HistoryLog record = new HistoryLog();
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		// Cast to long before multiplying so seconds beyond about 2.1 million do not overflow int
		// when turned into milliseconds.
		record.startTime = (long) bb.getInt() * 1000L;
		record.endTime = (long) bb.getInt() * 1000L;
		record.syncTime = bb.getInt();

		calendar.setTimeInMillis(record.startTime);

		while (true) {
			if (bb.remaining() < 8)
				break;
			HistoryLog.Sample sample = new HistoryLog.Sample(calendar
					.getTimeInMillis(), bb);
			if (!sample.isInvalid())
				record.samples.add(sample);
			// The clock advances even for invalid samples, so each later sample keeps the time
			// slot of its position in the data.
			calendar.add(Calendar.MINUTE, 2);


		}

		return record;
	}

	/**
	 * Same parsing, but the header times are replaced: samples start at date, and endTime becomes
	 * the slot after the last sample. Example: date at midnight and 720 samples give an endTime
	 * 1440 minutes later, the next midnight.
	 */
	private HistoryLog parseArchiveAt(byte[] data, long date) {
		Calendar calendar = Calendar.getInstance();
		HistoryLog record = new HistoryLog();
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		// The header is still read so the buffer is positioned at the first sample.
		record.startTime = (long) bb.getInt() * 1000L;
		record.endTime = (long) bb.getInt() * 1000L;
		record.syncTime = bb.getInt();

		record.startTime = date;
		calendar.setTimeInMillis(date);

		while (true) {
			if (bb.remaining() < 8)
				break;
			HistoryLog.Sample sample = new HistoryLog.Sample(calendar
					.getTimeInMillis(), bb);
			if (!sample.isInvalid())
				record.samples.add(sample);
			calendar.add(Calendar.MINUTE, 2);


		}

		record.endTime = calendar.getTimeInMillis();

		return record;
	}

	/**
	 * Text is lines of the form "vid;tid:value;tid:value". Unknown vids, unknown tids and tokens
	 * without a colon are skipped, and only the text between the first and second colon is used.
	 * So "5;temp:215;x" sets temp of vid 5 to "215". A non-numeric vid throws
	 * NumberFormatException out of this method.
	 */
	private void parseSyncValues(String values) {
		long cTime = System.currentTimeMillis();

		StringTokenizer syncLines = new StringTokenizer(values, "\n");

		while (syncLines.hasMoreTokens()) {
			StringTokenizer tokens = new StringTokenizer(syncLines.nextToken(),
					";");
			int vid = Integer.parseInt(tokens.nextToken());
			Device d = devices.getDeviceById(vid);
			if (d != null) {
				while (tokens.hasMoreTokens()) {
					String ps = tokens.nextToken();
					if (ps.contains(":")) {
						String[] p = ps.split(":");
						String tid = p[0];
						String data = "";
						if (p.length > 1)
							data = p[1];
						DeviceParam param = d.findValue(tid);
						if (param != null) {
							param.setValue(this, data);
						}
					}
				}
			}
		}
		// Access and credentials come from device 0 once the values are applied. Any failure here,
		// such as a missing device 0 or register, is only logged and leaves the previous level and
		// credentials in place.
		try {
			int idLevel = getDevice(0).findValue("accesslevel").getRawInt(0);
			accessLevel = Privilege.fromCode(idLevel);

			if (accessLevel == Privilege.root && isOwner)
				accessLevel = Privilege.owner;
			String authTid = "auth_user";
			// Access code 0 reads auth_root, 1 reads auth_admin, and any other code reads
			// auth_user.
			switch (idLevel) {
			case 0:
				authTid = "auth_root";
				break;
			case 1:
				authTid = "auth_admin";
				break;
			}
			// The register holds URL-encoded, URL-safe Base64 text; decoding both layers gives the
			// plain credentials used by requestLocal.
			String newAuth = new String(Base64.decode(URLDecoder.decode(getDevice(0).findValue(authTid).getRawValue(), "utf-8"), Base64.URL_SAFE|Base64.NO_WRAP));
			
			
			// Preferences are written only when the text id is known and the credentials differ
			// from the current ones; the RemoteDevice constructor reads them back.
			if (!this.textId.isEmpty()) {
				if (!newAuth.equals(localAuth)) {
					localAuth = newAuth;

					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("AUTH" + this.textId, URLDecoder.decode(localAuth));
					editor.apply();

					RemoteLogger.logTrace("DeviceClass", "Zmieniły się lokalne dane autoryzacyjne. Zapisujemy nowe do pliku: "+ this.textId + " = " + (localAuth.isEmpty() ? "" : "***"));
					
				}
			}

			
		} catch (Exception ex) {
			ex.printStackTrace();
			RemoteLogger.logDebug("DeviceClass", "Błąd parsowania danych: "+ex.getMessage());
		}

		RemoteLogger.logTrace("DeviceClass", "Parsowanie syncvalues zakończone. Czas: "+ (System.currentTimeMillis() - cTime)+ " ms");
	}

	/**
	 * Builds the remote URL from ApiClient.apiUrl plus the current time in seconds, the cloud id
	 * and zip=1, with the device query URL-encoded as a single parameter.
	 */
	private InputStream requestRemote(String query) throws ApiException {
		long sTime = System.currentTimeMillis() / 1000L;
		String url = ApiClient.apiUrl + "t=" + sTime + "&id=" + getDeviceId()+ "&zip=1&query=" + URLEncoder.encode(query);
		InputStream response = connection.request(url, null, null);

		return response;
	}

	/**
	 * Every read passes through here. reLogin forces connection.autoLogin(true) first. Local mode
	 * is used while isLocal holds; otherwise a positive cloud id is required. Failures are retried
	 * by recursion, and numRetry counts the attempts already made for the retryable codes.
	 */
	private InputStream requestWithRetry(String query, int numRetry, boolean reLogin) throws ApiException {
		if (reLogin) {
			connection.autoLogin(true);
		}

		try {
			InputStream response;
			if (isLocal()) {
				response = requestLocal(query);

				return response;
			} else {
				// Without a local address or a cloud id there is nowhere to send the query.
				if (getDeviceId() <= 0)
					throw new ApiException(ApiException.ERROR_UNKNOWN, "Brak połączenia lokalnego oraz zdalnego.");

				response = requestRemote(query);
			}
			return response;
		} catch (ApiException ex) {
			// Depending on the error code: fall back from local to remote, log in again or retry
			switch ((int) ex.errorCode) {
			// A local 401 means the stored credentials failed; dropping localIp makes the repeat
			// go through the remote API. In remote mode this case falls through to the rethrow.
			case (int) ApiException.ERROR_ACCESS_DENIED:
				if (isLocal()) {
					RemoteLogger.logWarning("DeviceClass", "Brak połączenia lokalnego przechodzimy na API.");
					localIp = null;
					return requestWithRetry(query, numRetry, reLogin);
				}
				break;
			// One repeat with a forced login; a second not-logged-in error is rethrown.
			case (int) ApiException.ERROR_NOT_LOGGED_IN:
				if (reLogin == false) {
					return requestWithRetry(query, numRetry, true);
				}
				break;
			case (int) ApiException.ERROR_NOT_CONNECTED:
				// numRetry 0 and 1 retry after 5 s, and 2 rethrows, so there are at most three
				// attempts and about 10 s of waiting.
				if (numRetry < 2) {
					RemoteLogger.logDebug("DeviceClass", "Wyjątek not connected, jeszcze jedna próba. Próba: "+numRetry);
					sleepMs(5000);

					return requestWithRetry(query, numRetry + 1, reLogin);
				}
				break;
			// Socket failures from requestLocal arrive here and also switch to remote.
			case (int) ApiException.ERROR_LOCAL_CONNECTION:
				if (isLocal()) {
					RemoteLogger.logWarning("DeviceClass", "Brak połączenia lokalnego przechodzimy na API.");
					localIp = null;
					return requestWithRetry(query, numRetry, reLogin);
				}
				break;
			case (int) ApiException.ERROR_UNKNOWN:
				// Only one extra attempt after 1 s; all other codes are rethrown unchanged.
				if (numRetry < 1) {
					RemoteLogger.logDebug("DeviceClass", "Wyjątek unknow, jeszcze jedna próba. Próba: "+numRetry);
					sleepMs(1000);
					return requestWithRetry(query, numRetry + 1, reLogin);
				}
			}
			ex.printStackTrace();
			throw ex;
		}
	}

	private InputStream requestLocal(String query) throws ApiException {
		HttpURLConnection connection = null;
		String url = "http://" + localIp + "/" + query;
		try {
			RemoteLogger.logTrace("DeviceClass", "REQUEST LOCAL: "+ url+ " - Auth: "+(localAuth.isEmpty() ? "" : "***"));
			int numRetry = 0;
			while (true) {
				numRetry++;
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(6000);
				connection.setReadTimeout(10000);
				connection.setRequestProperty("Connection", "close");
				
				connection.setRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString(localAuth.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP));
				
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();
	
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return connection.getInputStream();
				} else if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ApiException(ApiException.ERROR_NOT_FOUND);
				} else if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					throw new ApiException(ApiException.ERROR_FORBIDDEN);
				} else if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					throw new ApiException(ApiException.ERROR_ACCESS_DENIED, "Brak autoryzacji z hasłem: " + (localAuth.isEmpty() ? "" : "***"));
				} else if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
					// The device is busy: wait 500 ms and reconnect. numRetry is counted before
					// the check, so attempts 1 to 5 sleep and the sixth 503 throws
					// ERROR_DEVICE_BUSY.
					RemoteLogger.logWarning("DeviceClass", "Sterownik zajęty. Próba: "+numRetry);
					
					if (numRetry > 5)
						throw new ApiException(ApiException.ERROR_DEVICE_BUSY);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					RemoteLogger.logDebug("DeviceClass", "Error status code: "+ connection.getResponseCode());
					throw new ApiException("Error status code: "+ connection.getResponseCode());
				}
			}
		} catch (SocketException | SocketTimeoutException ex) {
			RemoteLogger.logDebug("DeviceClass", "Brak połaczenia z "+ localIp + "/" + query + ", błąd: "+ ex.getMessage());
			throw new ApiException(ApiException.ERROR_LOCAL_CONNECTION);
		} catch (ApiException ex) {
			RemoteLogger.logDebug("DeviceClass", "Local ApiException: "+ localIp + "/" + query + ", błąd: "+ ex.getMessage());
			throw ex;
		} catch (Exception ex) {
			RemoteLogger.logDebug("DeviceClass", "Local ApiException: "+ localIp + "/" + query + ", błąd: "+ ex.getMessage());

			ex.printStackTrace();
			throw new ApiException();
		}
	}

	/**
	 * An interruption ends the wait early and is only printed.
	 */
	private void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public boolean isDemo() {
		// -2 is the demo marker: requests are replaced by bundled resources or local model
		// changes.
		return deviceId == -2;
	}

	/**
	 * Demo counts as local. Otherwise an address of 4 characters or fewer is treated as absent.
	 */
	public boolean isLocal() {
		if (isDemo())
			return true;
		return localIp != null && localIp.length() > 4;
	}

	/**
	 * Compares numeric levels, so any level at or above owner passes.
	 */
	public boolean hasOwnerAccess() {
		return accessLevel.getLevel() >= Privilege.owner.getLevel();
	}

	public boolean hasRootAccess() {
		return accessLevel.getLevel() >= Privilege.root.getLevel();
	}

	/**
	 * Reads the whole response into memory in 16 KiB chunks and closes the stream. Read errors
	 * propagate as IOException.
	 */
	public byte[] downloadBytes(String query) throws ApiException, IOException {
		InputStream requestResult = requestWithRetry(query, 0, false);

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int readCount = 0;
		int bufferSize = 16384;
		byte[] data = new byte[bufferSize];
		while ((readCount = requestResult.read(data, 0, bufferSize)) != -1) {
			buffer.write(data, 0, readCount);
		}
		buffer.flush();
		requestResult.close();
		return buffer.toByteArray();
	}

	/**
	 * Joins lines with the platform line separator, so non-empty results end with a separator
	 * whatever line endings the resource used; IO errors become an ApiException.
	 */
	public String readRawResource(int id) throws ApiException {
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(id)));

			StringBuffer fileContent = new StringBuffer("");
			String line;
			String ls = System.getProperty("line.separator");

			while ((line = br.readLine()) != null) {
				fileContent.append(line + ls);
			}

			br.close();

			return fileContent.toString();
		} catch (IOException e) {
			throw new ApiException("IOExcpetion");
		}
	}

	/**
	 * Any parse or resource failure is rethrown as an ApiException carrying the original message.
	 */
	public Document parseRawXml(int id) throws ApiException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(context.getResources().openRawResource(id));
			return doc;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ApiException(ex.getMessage());
		}
	}


	/**
	 * Same line handling as readRawResource, applied to a device response fetched through
	 * requestWithRetry.
	 */
	public String fetchText(String query) throws ApiException {
		BufferedReader br;
		try {

			br = new BufferedReader(new InputStreamReader(requestWithRetry(query, 0, false)));


			StringBuffer fileContent = new StringBuffer("");
			String line;
			String ls = System.getProperty("line.separator");

			while ((line = br.readLine()) != null) {
				fileContent.append(line + ls);
			}

			br.close();

			return fileContent.toString();
		} catch (IOException e) {
			throw new ApiException("IOExcpetion");
		}
	}

	/**
	 * Parses the response stream directly, logs at most the first 512 characters of the serialized
	 * document, and wraps non-API failures as ApiException. Everything is rethrown through
	 * sneakyThrow, so ApiException reaches callers even though this method and several callers
	 * declare no throws clause.
	 */
	public Document fetchXml(String query) {
		try {
			try {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document result = dBuilder.parse(requestWithRetry(query, 0, false));

				String answer = AppUtils.documentToString(result);
				int answerSize = answer.length();
				RemoteLogger.logTrace("DeviceClass", "Answer XML: "+ answer.substring(0, Math.min(512, answerSize)));
				return result;
			} catch (ApiException ex) {
				throw ex;
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new ApiException(ex.getMessage());
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows a checked exception without declaring it in the method signature
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Room ids are 1-based: id 3 maps to vid roomStartVid + 2, which is 102 by default. On an ok
	 * status the room's enable register is set to 255 in the local model only; any other reply
	 * returns false.
	 */
	public boolean deleteRoom(int id) throws ApiException {
		if (isDemo())
			throw new ApiException(ApiException.ERROR_NOT_AVAILABLE_IN_DEMO_MODE);
		Document xml = fetchXml("delroom.cgi?id=" + id);
		NodeList note = xml.getElementsByTagName("room");

		if (note.getLength() == 1) {
			Element el = (Element) note.item(0);

			if (el.getAttribute("status").equals("ok")) {
				DeviceParam p = getRegister(roomStartVid + id - 1, "enable");
				p.setValue(this, "255");
				return true;
			}
		}

		return false;
	}

	/**
	 * Demo mode changes only the local register. Otherwise the rename goes through the cloud
	 * connection, and the cached name and register change only when it succeeds.
	 */
	public boolean setDeviceName(String name) throws ApiException {
		if (isDemo()) {
			this.getRegister(0, "device_name").setValue(this, name);
			return true;
		} else {
			boolean ok = connection.renameDevice(getDeviceId(), name);
			if (ok)
            {
                deviceName = name;
                getRegister(0, "device_name").setValue(this, name);
            }
			return ok;
		}
	}

	/**
	 * Demo values are loaded by loadConfig, so nothing is fetched here. A full sync applies the
	 * extended list after the regular one, so its values win on overlap.
	 */
	public void syncValues(boolean full) throws ApiException {

		if (isDemo())
			return;
		else {
			String result = fetchText("syncvalues.cgi?v=2");

			parseSyncValues(result);

			if (full)
				parseSyncValues(fetchText("syncvalues.cgi?extended"));

		}
	}
	
	public boolean startBinding(int slotid) throws ApiException {
		return startBindingWith(slotid, -1, -1);
	}

	/**
	 * Optional parameters are added only when set: duration only when positive, room only when
	 * non-negative. slotid 4, duration 60 and room 2 give
	 * "rfbonding.cgi?slotid=4&time=60&roomid=2". Success means the first status element reports
	 * "init".
	 */
	public boolean startBindingWith(int slotid, int duration, int roomId) throws ApiException {
		if (isDemo()) {
			throw new ApiException(ApiException.ERROR_NOT_AVAILABLE_IN_DEMO_MODE);
		} else {
			Document doc = fetchXml("rfbonding.cgi?slotid=" + slotid +
					(duration > 0 ? "&time="+duration : "") +
					(roomId >= 0 ? "&roomid="+roomId : "") );

			NodeList response = doc.getDocumentElement()
					.getElementsByTagName("status");
			Element ne = (Element) response.item(0);

			return ne.getAttribute("status").equals("init");
		}
	}
	
	/**
	 * Polls the binding state and maps the status attribute to an enum value: wait and init mean
	 * Wait, and the remaining unnamed errors map to Error. There is no demo check here, so fetch
	 * errors escape unchecked through fetchXml.
	 */
	public BindingResult getBindingResult(Context context) {
		BindingResult result = new BindingResult();

		Document doc = fetchXml("rfbonding.cgi?status");
		NodeList response = doc.getDocumentElement()
				.getElementsByTagName("status");
		if (response.getLength() == 1) {
			Element el = (Element) response.item(0);

			String status = el.getAttribute("status");
			if (status.equals("wait") || status.equals("init")) {
				result.status = BindingResult.BindingStatus.Wait;
				result.time = context.getString(R.string.api_bound_init);
			} else if (status.equals("ok")) {
				result.status = BindingResult.BindingStatus.Success;
				result.time = context.getString(R.string.api_bound_ok);
			} else if (status.equals("error_wrong_slotid")) {
				result.status = BindingResult.BindingStatus.ErrorSlotId;
				result.time = context.getString(R.string.api_bound_error_wrong_slotid);
			} else if (status.equals("error_wrong_type")) {
				result.status = BindingResult.BindingStatus.ErrorWrongType;
				result.time = context.getString(R.string.api_bound_error_wrong_type);
			} else if (status.equals("error_timeout")) {
				result.status = BindingResult.BindingStatus.ErrorTimeOut;
				result.time = context.getString(R.string.api_bound_error_time_out);
			} else if (status.equals("error_wrong_roomid")) {
                result.status = BindingResult.BindingStatus.Error;
			} else if (status.equals("error_no_free_slots")) {
                result.status = BindingResult.BindingStatus.Error;
			} else if (status.equals("error_inactive_room")) {
                result.status = BindingResult.BindingStatus.Error;
			} else {
				result.status = BindingResult.BindingStatus.Error;
			}
			// In every mapped case the time field ends with the element's time attribute, which
			// getTimeSeconds parses.
			result.time = el.getAttribute("time");
		}
		return result;
	}
	
	/**
	 * true only when the first status element reports "ok".
	 */
	public boolean unbindSlot(int slotid) throws ApiException {
		if (isDemo()) {
			throw new ApiException(ApiException.ERROR_NOT_AVAILABLE_IN_DEMO_MODE);
		} else {
			Document doc = fetchXml("rfunbonding.cgi?slotid=" + slotid);

			Element sl = (Element) doc.getDocumentElement()
					.getElementsByTagName("status").item(0);
			return sl.getAttribute("status").equals("ok");
		}
	}

	public boolean requestFirmwareUpdate(String app_name, String hardwareVersion, int win_size, String cryptKey, boolean now, int band) {
		if (isDemo()) {
			return true;
		} else {
			Document doc = fetchXml("updatefirmware.cgi?app_name=" + app_name
					+ "&hardwarever=" + hardwareVersion + "&softwarever=1.0.0.0"
					+ "&update" + (win_size > 0 ? "="+win_size : "=0") + 
					(now ? "&now" : "") +
					(cryptKey!=null ? "&type="+cryptKey : "") +
					"&band="+band);

			return doc.getDocumentElement().getAttribute("status").equals("ok");
		}
	}

	/**
	 * Lists radio devices from getdevices.cgi?extended. Each message takes its index from id, its
	 * title from type and its body from sn, with "<no sn>" for an empty serial. Only positive ids
	 * are added, so the vid 0 entry never appears. A non-numeric numeric attribute throws
	 * NumberFormatException.
	 */
	public MessageList fetchDevices() throws ApiException {
		if (isDemo()) {
			throw new ApiException(ApiException.ERROR_NOT_AVAILABLE_IN_DEMO_MODE);

		} else {
			int devBat, devRs;

			MessageList deviceList = new MessageList();
			Document xml = fetchXml("getdevices.cgi?extended");
			NodeList note = xml.getDocumentElement().getElementsByTagName("dev");

			for (int i = 0; i < note.getLength(); i++) {
				Element el = (Element) note.item(i);

				MessageList.Message msg = new MessageList.Message();
				msg.index = Integer.parseInt(el.getAttribute("id"));
				int unixTime;

				if (msg.index == 0)
					unixTime = Integer.parseInt(el.getAttribute("unixtime"));
				msg.title = el.getAttribute("type");
				if (el.hasAttribute("sn"))
					msg.body = el.getAttribute("sn").isEmpty() ? "<no sn>" : el
							.getAttribute("sn");
				if (el.hasAttribute("bat"))
					devBat = Integer.parseInt(el.getAttribute("bat"));
				int devSig = 100;
				if (el.hasAttribute("sig"))
					devSig = Integer.parseInt(el.getAttribute("sig"));
				int devUpdate = 255;
				if (el.hasAttribute("update"))
					devUpdate = Integer.parseInt(el.getAttribute("update"));
				if (el.hasAttribute("rs"))
					devRs = Integer.parseInt(el.getAttribute("rs"));
				int devSnr = -1;
				if (el.hasAttribute("snr"))
					devSnr = Integer.parseInt(el.getAttribute("snr"));
				int relayPowerSave = -1;
				if (el.hasAttribute("p"))
					relayPowerSave = Integer.parseInt(el.getAttribute("p"));
				int relayConfig = -1;
				if (el.hasAttribute("c"))
					relayConfig = Integer.parseInt(el.getAttribute("c"));
				int devBoot = 0;
				if (el.hasAttribute("boot"))
					devBoot = Integer.parseInt(el.getAttribute("boot"));


				Device dev = this.getDevice(msg.index);
				if (msg.index > 0)
					deviceList.addMessage(msg);

			}
			return deviceList;
		}
	}

	public int addRoom(String name) throws ApiException {
		return addRoomWithPic(name, -1);
	}

	/**
	 * The trimmed name goes through AppUtils.urlEncodeTruncated with a limit of 31, and pic is
	 * sent only when non-negative. Returns the new room id from an ok reply, otherwise -1.
	 */
	public int addRoomWithPic(String name, int pic) throws ApiException {
		if (isDemo()) {
			throw new ApiException(ApiException.ERROR_NOT_AVAILABLE_IN_DEMO_MODE);
		} else {
			Document doc = fetchXml("addroom.cgi?name="
					+ AppUtils.urlEncodeTruncated(name.trim(), 31)
					+ (pic >= 0 ? "&pic=" + pic : ""));

			NodeList note = doc.getElementsByTagName("room");
			if (note.getLength() == 1) {
				if (((Element) note.item(0)).getAttribute("status").equals(
						"ok"))
					return Integer.parseInt(((Element) note.item(0))
							.getAttribute("id"));
			}
			return -1;
		}
	}
	
	/**
	 * Fetches samples newer than onTimeStamp (ms), but never more than the last 24 hours. Parsing
	 * matches parseArchive. Any failure, including a reply shorter than its header, is only
	 * printed, and whatever was parsed so far is returned, possibly an empty log.
	 */
	private HistoryLog loadChart(int roomId, long onTimeStamp) {
		long cTime = System.currentTimeMillis();

		RemoteLogger.logTrace("DeviceClass", "Start = "+ dateTimeFormat.format(onTimeStamp));
		HistoryLog chart = new HistoryLog();

		Calendar stop = Calendar.getInstance();
		Calendar start = Calendar.getInstance();
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		start.add(Calendar.DATE, -1);

		// With an empty cache, onTimeStamp is 0, so the request starts at the current time minus
		// one day, rounded down to the minute.
		long startFix = Math.max(onTimeStamp, start.getTimeInMillis());

		String url = "getarch.cgi?room="+ roomId+ "&begin="+ (startFix / 1000L)+ "&end="+ (stop.getTimeInMillis() / 1000L);

		RemoteLogger.logTrace("DeviceClass", "Pytanie o dane Start: "+ dateTimeFormat.format(startFix)+ ", Stop: "+ dateTimeFormat.format(stop.getTime())+ ", url: "+ url);

		try {
			byte[] data = downloadBytes(url);

			ByteBuffer bb = ByteBuffer.wrap(data);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			chart.startTime = (long) bb.getInt() * 1000L;
			chart.endTime = (long) bb.getInt() * 1000L;
			chart.syncTime = bb.getInt();

			RemoteLogger.logTrace("DeviceClass", "File start: "+ dateTimeFormat.format(chart.startTime)+ ", File stop: "+ dateTimeFormat.format(chart.endTime)+ ", Records: "+ chart.syncTime);

			start.setTimeInMillis(chart.startTime);

			while (bb.remaining() >= 8) {
				HistoryLog.Sample h = new HistoryLog.Sample(start
						.getTimeInMillis(), bb);
				if (!h.isInvalid())
					chart.samples.add(h);
				start.add(Calendar.MINUTE, 2);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		RemoteLogger.logTrace("DeviceClass", "Pobieranie wykresów. Czas: "+ (System.currentTimeMillis() - cTime)+ " ms");

		return chart;
	}

	/**
	 * Loads the local calendar day containing atTime. Demo builds synthetic data; a past day is
	 * read from or saved to a file under cacheDir/deviceId; the current day is served from the
	 * SQLite Cache table, which is topped up from the device when needed. expired is in seconds.
	 */
	public HistoryLog getArchive(Context context, int roomId, long atTime, long expired) throws ApiException, IOException {
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(atTime);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);

		Calendar stop = (Calendar) start.clone();
		stop.add(Calendar.DATE, 1);
		boolean cacheAllowed = true;
		// An unfinished day is cut off at now and never written to a file, since a file is reused
		// without further requests.
		if (stop.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
			stop = Calendar.getInstance();
			cacheAllowed = false;
		}
		String url = "getarch.cgi?room=" + roomId + "&begin="
				+ (start.getTimeInMillis() / 1000L) + "&end="
				+ (stop.getTimeInMillis() / 1000L);

		RemoteLogger.logTrace("DeviceClass", "Pytanie o archiuwm od: "+dateFormat.format(start.getTime()));
		if (isDemo()) {
			RemoteLogger.logTrace("DeviceClass", "Dzień tygodnia: "+start.get(Calendar.DAY_OF_WEEK));
			return parseArchiveAt(MyApp.navigation.buildEmptyPayload(context, start), start.getTimeInMillis());
		} else {

			File cacheDir = new File(context.getCacheDir(), Integer.toString(this.deviceId));
			cacheDir.mkdir();
			// File name is roomId, an underscore and the day's start in epoch seconds, so each
			// room and day maps to one file.
			File cacheFile = new File(cacheDir.getAbsolutePath(), roomId + "_"+ start.getTimeInMillis() / 1000L);

			if (cacheFile.exists()) {
				RemoteLogger.logTrace("DeviceClass", "Pobranie danych z pliku: "+cacheFile.toString());

				FileInputStream in = new FileInputStream(cacheFile);
				byte[] data = new byte[(int)cacheFile.length()];
				in.read(data);
				in.close();

				return parseArchive(data);
			} else if (cacheAllowed) {
				RemoteLogger.logTrace("DeviceClass", "Pytamy o cały dzień: "+url+", więc można zapisać te dane do pliku: "+cacheFile.toString());
				byte[] data = downloadBytes(url);
				RemoteLogger.logTrace("DeviceClass", "Dane ściągnięte. Rozmiar: "+data.length);
				
				FileOutputStream out = new FileOutputStream(cacheFile);
				out.write(data);
				out.close();

				return parseArchive(data);
			}
			RemoteLogger.logTrace("DeviceClass", "Aktualny dzień");
			
			HistoryLog record = new HistoryLog();

			CacheDatabaseHelper databaseHelper = new CacheDatabaseHelper(context);

			// The device clock (datetime register, seconds) minus the newest cached sample (ms
			// scaled to seconds). Example: deviceTime 5000 and lastRecord 4,400,000 give a delta
			// of 600, so a refresh happens when expired is below 600.
			long deviceTime = getRegister(0, "datetime").getRawLong(0);
			long lastRecord = databaseHelper.getLatestDate(deviceId, roomId);
			long delta = (deviceTime - lastRecord/1000);

			// Local connections always refresh, because local requests cost little.
			if ((this.isLocal()) || (delta > expired)) {
				RemoteLogger.logTrace("DeviceClass", "Dane są stare trzeba uzupełnić lub jest połączenie lokalne. Ostatni wpis "+delta+" ["+expired+"] sekund temu.");
				SQLiteDatabase db = databaseHelper.getWritableDatabase();
				// Inserts run in one transaction. CONFLICT_REPLACE overwrites any row that
				// collides on a table constraint instead of failing the batch.
				db.beginTransaction();
				
				ContentValues val = new ContentValues();
				HistoryLog chart = loadChart(roomId, lastRecord);
				
				RemoteLogger.logTrace("DeviceClass", "Pobrano z urządzenia "+chart.samples.size()+" rekordów.");
				
				for (int i = 0; i < chart.samples.size(); i++) {
					HistoryLog.Sample s = chart.samples.get(i);
					val.clear();
					val.put("DevId", deviceId);
					val.put("RoomId", roomId);
					val.put("Date", s.getTimestamp());
					val.put("ValueTemp", s.getTemperature());
					val.put("ValueTSP", s.getSetpoint());
					val.put("ValueRh", s.getHumidity());
					val.put("ValueHeadPos", s.getPercent());
					val.put("Status", s.getStatus());
					db.insertWithOnConflict("Cache",
							null, val, SQLiteDatabase.CONFLICT_REPLACE);
				}

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}

			databaseHelper.close();
			databaseHelper = new CacheDatabaseHelper(context);
			SQLiteDatabase db = databaseHelper.getReadableDatabase();

			// Only numbers are concatenated into the SQL. The upper bound is stop plus 24 hours,
			// so a request at noon reads up to noon the next day, ordered by time.
			String bodySql = "DevId = "+ deviceId+ " AND RoomId = "+ roomId+ " AND Date >= "+ start.getTimeInMillis()
					+ " AND Date < "+ (stop.getTimeInMillis() + 86400000L) + " ORDER BY Date;";

			Cursor rows = db.rawQuery(
					"SELECT Date, ValueTemp, ValueTSP, ValueRh, ValueHeadPos, Status  FROM Cache WHERE "+ bodySql,
					null);

			while (rows.moveToNext()) {
				// Rows with a null Date are skipped.
				if (!rows.isNull(0))
					record.samples.add(new HistoryLog.Sample(rows));
			}

			rows.close();
			db.close();
			databaseHelper.close();

			RemoteLogger.logTrace("DeviceClass", "Pobranie danych z bazy. Rekordów: "+record.samples.size());

			return record;
		}
	}


	/**
	 * Demo mode updates only the local model. Otherwise the value goes into the query as given, so
	 * callers must pass text that is safe in a URL. An ok reply stores the value locally, and the
	 * known error statuses map to specific ApiException codes.
	 */
	public boolean setRegisterValue(int vid, String register, String value)
			throws ApiException {
		
		if (isDemo()) {
			DeviceParam p = getDevice(vid).findValue(register);
			if (p != null) {
				p.rawValue = value;
				p.setValue(this, value);
			}
			return true;
		} else {
			RemoteLogger.logTrace("DeviceClass", "requestSetRegisterValue: setregister.cgi?device=" + vid + "&" + register + "=" + value);
			Document doc = fetchXml("setregister.cgi?device=" + vid + "&"
					+ register + "=" + value);
			NodeList list = doc.getElementsByTagName("reg");
			if (list.getLength() == 1) {
				String status = ((Element) list.item(0)).getAttribute("status");
				if (status.equals("ok")) {
						DeviceParam p = getDevice(vid).findValue(register);
						if (p != null) {
							p.rawValue = value;
							p.setValue(this, value);
							RemoteLogger.logTrace("DeviceClass", "Zapis rejestru "+p.label+" = "+p.getDisplayValue()+" ("+value+")");
						} else {
							RemoteLogger.logTrace("DeviceClass", "Zapis rejestru ok. Ale nie ma go na liście. "+vid+"/"+register+" = "+value);
						}
					return true;
				} else if (status.equals("access_denied")) {
					throw new ApiException(ApiException.ERROR_ACCESS_DENIED);
				} else if (status.equals("not_found")) {
					throw new ApiException(ApiException.ERROR_REGISTER_NOT_FOUND);
				} else if (status.equals("is_disabled")) {
					throw new ApiException(ApiException.ERROR_REGISTER_DISABLED);
				} else if (status.equals("out_of_range")) {
					throw new ApiException(ApiException.ERROR_OUT_OF_RANGE);
				}
			}
		}
		// Also reached when the reply has no single reg element or an unrecognized status.
		throw new ApiException(ApiException.ERROR_UNKNOWN);
	}

	/**
	 * Sends the whole batch in one request. Each returned reg is matched to its entry by vid and
	 * tid, gets its status recorded, and on ok applies the device-confirmed v attribute rather
	 * than the requested value. Returns false when any reply is not ok or unmatched; entries the
	 * device omits keep a null status and do not change the result.
	 */
	public boolean setRegisterValues(RegisterUpdateBatch registers) {
		boolean status = true;
		if (isDemo()) {
			for (RegisterUpdateBatch.RegisterUpdate ur : registers.entries) {
				DeviceParam p = getDevice(ur.vid).findValue(ur.tid);
				if (p != null) {
					p.rawValue = ur.value;
					p.setValue(this, ur.value);
				}
			}
			return true;
		} else {
			Document doc = fetchXml("setregister.cgi" + registers.toQuery());
			NodeList list = doc.getElementsByTagName("reg");
			for (int i = 0; i < list.getLength(); i++) {
				Element el = (Element) list.item(i);
				int vid = Integer.parseInt(el.getAttribute("vid"));
				String tid = el.getAttribute("tid");
				RegisterUpdateBatch.RegisterUpdate ur = registers.find(vid, tid);
				if (ur != null) {
					ur.status = el.getAttribute("status");
					RemoteLogger.logTrace("DeviceClass", "Zapis rejestru "+vid+" / "+tid+" = "+ur.value+" : "+ur.status);
					if (ur.status.equals("ok")) {
						String newValue = el.getAttribute("v");
						DeviceParam p = getDevice(vid)
								.findValue(tid);
						
						if (p != null) {
							p.rawValue = newValue;
							p.setValue(this, newValue);
						} else {
							RemoteLogger.logTrace("DeviceClass", "Zapis rejestru ok. Ale nie ma go na liście. "+vid+"/"+tid+" = "+newValue);
						}
					} else {
						status = false;
					}
				} else {
					status = false;
				}
			}
		}
		return status;
	}

	/**
	 * Must precede register access, since devices stay empty until loadConfig runs. This first
	 * pass reads only the type, the versions and the access level, which name the configuration
	 * cache file. loadConfig then builds the devices, and parseSyncValues applies the same text to
	 * them. A non-numeric vid becomes ERROR_INVALID_DATA.
	 */
	public void connectAuto(Context context) throws ApiException {
		long cTime = System.currentTimeMillis();
		RemoteLogger.logTrace("DeviceClass", "connectAuto() - start, LocalAuth: "+(this.localAuth.isEmpty() ? "" : "***"));

		// Cleared first so an earlier connection's identity cannot select a stale configuration
		// file.
		this.deviceType = "";
		this.softVersion = null;
		this.hardVersion = null;

		this.accessLevel = Privilege.none;
		
		String result;
		if (isDemo()) {
			result = readRawResource(R.raw.vd_synvalues);
		} else
			result = fetchText("syncvalues.cgi?v=2");

		
		try {
			StringTokenizer syncLines = new StringTokenizer(result, "\n");
			
			while (syncLines.hasMoreTokens()) {
				StringTokenizer tokens = new StringTokenizer(syncLines.nextToken(), ";");
				
				int vid = Integer.parseInt(tokens.nextToken());
				// Scanning stops at the first line with a positive vid, so only vid 0 lines before
				// it are read.
				if (vid > 0)
					break;

				while (tokens.hasMoreTokens()) {
					String ps = tokens.nextToken();
					if (ps.contains(":")) {
						String[] p = ps.split(":");
						String tid = p[0];
						String data = "";
						if (p.length > 1)
							data = p[1];

						if (tid.equals("device_type")) {
							this.deviceType = data;
						} else if (tid.equals("device_soft_version")) {
							this.softVersion = new ComparableVersion(data);
						} else if (tid.equals("device_hard_version")) {
							this.hardVersion = new ComparableVersion(data);
						} else if (tid.equals("accesslevel")) {
							// Only the first accesslevel token counts here, parsed by name;
							// parseSyncValues later recomputes the level from the numeric code.
							if (accessLevel == Privilege.none) {
								accessLevel = Privilege.fromName(data);
								
								if (accessLevel == Privilege.root && isOwner)
									accessLevel = Privilege.owner;
							}
						}
					}
				}
			}
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new ApiException(ApiException.ERROR_INVALID_DATA);
		}

		RemoteLogger.logTrace("DeviceClass", "connectAuto() - Local IP: "+this.localIp+" Local Auth:"
			+(this.localAuth.isEmpty() ? "" : "***")+", Typ urządzenia: "+this.deviceType+", Wersja softu: "+this.softVersion+", Uprawnienia: "+this.accessLevel.name());

		loadConfig(context);
		parseSyncValues(result);

		RemoteLogger.logTrace("DeviceClass", "connectAuto() - Koniec funkcji łączenia. Czas: "+(System.currentTimeMillis() - cTime)+" ms");
	}

	/**
	 * Builds the device model from the hardware XML. Source order: the cache file for type,
	 * hardware and software version; then the bundled demo resource, the device's
	 * config/hardware.xml when local, or the cloud config. A fetched document is saved to the
	 * cache when all three identifiers are known and demo is off. Write failures are only logged.
	 */
	private void loadConfig(Context context) throws ApiException {
		RemoteLogger.logTrace("DeviceClass", "requestConfig() - start");

		long cTime = System.currentTimeMillis();

		devices.clear();

		Document doc = null;

		// All three identifiers are required; if any is missing the cache is bypassed and nothing
		// is saved.
		if ((!deviceType.isEmpty()) && (softVersion != null)
				&& (hardVersion != null)) {
			try {
				File f = new File(context.getCacheDir(), deviceType + "-"
						+ hardVersion + "-" + softVersion + ".xml");

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();

				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

				doc = dBuilder.parse(new FileInputStream(f));

				RemoteLogger.logTrace("DeviceClass", "requestConfig() - Plik config został wczytany z pamięci podręcznej. Czas: "+ (System.currentTimeMillis() - cTime) + " ms");
			} catch (Exception e2) {
				RemoteLogger.logTrace("DeviceClass", "requestConfig() - Brak pliku w pamięci podręcznej. Czas: "+ (System.currentTimeMillis() - cTime) + " ms");
			}
		}

		if (doc == null) {

			if (isDemo()) {
				doc = parseRawXml(R.raw.vd_hardware);
			} else if (isLocal()) {
				doc = fetchXml("config/hardware.xml");
			} else {
				doc = connection.getConfig(getDeviceId());
				RemoteLogger.logTrace("DeviceClass", "requestConfig() - Pobrano plik bezpośrednio z serwera. Czas: "+ (System.currentTimeMillis() - cTime) + " ms");
			}

			if ((!isDemo()) && (!deviceType.isEmpty()) && (softVersion != null)
					&& (hardVersion != null)) {
				try {
					File f = new File(context.getCacheDir(), deviceType + "-"
							+ hardVersion + "-" + softVersion + ".xml");
					DOMSource xmlSource = new DOMSource(doc);
					TransformerFactory.newInstance().newTransformer()
							.transform(xmlSource, new StreamResult(new FileOutputStream(f)));
				} catch (Exception e2) {
					RemoteLogger.logDebug("DeviceClass", "requestConfig() - Zapis do pliku z błędem: "+e2.getMessage());
					e2.printStackTrace();
				}
			}
		}

		HashMap<String, NodeList> devicesIdt = null;

		RemoteLogger.logTrace("DeviceClass", "requestConfig() - Rozpoczęcie parsowania pliku konfiguracji. Czas: "+ (System.currentTimeMillis() - cTime) + " ms");

		NodeList note;

		Element root = doc.getDocumentElement();

		note = root.getElementsByTagName("device_config");
		if (note.getLength() == 1) {
			Element el = (Element) note.item(0);

			// parseIntOrDefault falls back to the current field, and these fields are not reset
			// between connections, so the previous configuration's layout acts as the default.
			headStartVid = AppUtils.parseIntOrDefault(el.getAttribute("rh_startvid"), headStartVid);
			headsSize = AppUtils.parseIntOrDefault(el.getAttribute("rh_size"), headsSize);
			relayStartVid = AppUtils.parseIntOrDefault(el.getAttribute("relay_startvid"), relayStartVid);
			relaysSize = AppUtils.parseIntOrDefault(el.getAttribute("relay_size"), relaysSize);
			relayHwVid = AppUtils.parseIntOrDefault(el.getAttribute("hwrelayvid"), relayHwVid);
			wirecentreStartVid = AppUtils.parseIntOrDefault(el.getAttribute("wirecentre_startvid"),wirecentreStartVid);
			wirecentresSize = AppUtils.parseIntOrDefault(el.getAttribute("wirecentre_size"), wirecentresSize);
			roomStartVid = AppUtils.parseIntOrDefault(el.getAttribute("room_startvid"), roomStartVid);
			roomsSize = AppUtils.parseIntOrDefault(el.getAttribute("room_size"), roomsSize);
			extSensorVid = AppUtils.parseIntOrDefault(el.getAttribute("ext_sensor_vid"), extSensorVid);
		}
	

	
		RemoteLogger.logTrace("DeviceClass",
				"***************************************** Konfiguracja **********************************************");
		RemoteLogger.logTrace("DeviceClass",
				"* CFG_HEAD_START_VID = " + headStartVid);
		RemoteLogger.logTrace("DeviceClass", "* CFG_HEADS_SIZE = "
				+ headsSize);

		RemoteLogger.logTrace("DeviceClass",
				"* CFG_RELAY_START_VID = " + relayStartVid);
		RemoteLogger.logTrace("DeviceClass", "* CFG_RELAYS_SIZE = "
				+ relaysSize);
		RemoteLogger.logTrace("DeviceClass", "* CFG_RELAY_HW_VID = "
				+ relayHwVid);

		RemoteLogger.logTrace("DeviceClass",
				"* CFG_WIRECENTRE_START_VID = " + wirecentreStartVid);
		RemoteLogger.logTrace("DeviceClass", "* CFG_WIRECENTRES_SIZE = "
				+ wirecentresSize);

		RemoteLogger.logTrace("DeviceClass", "* CFG_ROOM_START_VID = "
				+ roomStartVid);
		RemoteLogger.logTrace("DeviceClass", "* CFG_ROOMS_SIZE = "
				+ roomsSize);
		RemoteLogger.logTrace("DeviceClass",
				"****************************************************************************************************");

		// Maps each device template's idt to its register nodes; with a duplicate idt the last one
		// wins.
		devicesIdt = new HashMap<String, NodeList>();
		note = root.getElementsByTagName("device");

		for (int i = 0; i < note.getLength(); i++) {
			Element el = (Element) note.item(i);
			devicesIdt.put(el.getAttribute("idt"), el.getElementsByTagName("register"));
		}

		note = root.getElementsByTagName("vdev");
		for (int i = 0; i < note.getLength(); i++) {
			Element el = (Element) note.item(i);
			int vid = Integer.parseInt(el.getAttribute("vid"));
			// A vid that appears twice reuses its Device and adds the second template's registers
			// to it.
			Device dev = devices.getDeviceById(vid);
			if (dev == null) {
				dev = new Device();
				dev.deviceId = vid;
				devices.addDevice(dev);
			}
			dev.model = el.getAttribute("type");

			String idt = el.getAttribute("idt");

			NodeList l = devicesIdt.get(idt);
			
			if (l != null) {
				for (int j = 0; j < l.getLength(); j++) {
					Element attr = (Element) l.item(j);
					DeviceParam p = new DeviceParam();
					p.node = dev;

					p.tid = attr.getAttribute("tid");
					p.type = attr.getAttribute("type");
					p.key = attr.getAttribute("api");
					p.privilege = attr.getAttribute("priv");

					// Localized texts come from the attribute named by the api_lang string
					// resource, so the app language picks the attribute.
					if (attr.getElementsByTagName("name").getLength() == 1)
						p.label = ((Element) attr.getElementsByTagName("name").item(0))
										.getAttribute(this.context.getString(R.string.api_lang));
					if (attr.getElementsByTagName("unit").getLength() == 1)
						p.unit = ((Element) attr.getElementsByTagName("unit").item(0))
										.getAttribute(this.context.getString(R.string.api_lang));

					// jformat is used as is. Otherwise format codes are converted: "FM990.00"
					// becomes "0.00", "FM999999990.0" becomes "0.0" and "FM999990" becomes "0".
					// Listed date and decimal patterns are kept, and unknown ones are logged and
					// kept.
					if (attr.getElementsByTagName("jformat").getLength() == 1) {
						p.format = ((Element) attr.getElementsByTagName("jformat").item(0))
										.getAttribute(this.context.getString(R.string.api_lang));
					} else if (attr.getElementsByTagName("format").getLength() == 1) {
						String format = ((Element) attr.getElementsByTagName("format").item(0))
								.getAttribute(this.context.getString(R.string.api_lang));
						if (format.isEmpty()) {
							p.format = "";
						} else if (format.equals("FM990.00")) {
							p.format = "0.00";
						} else if ((format.equals("FM990.0")) || (format.equals("FM999999990.0"))) {
							p.format = "0.0";
						} else if ((format.equals("FM990")) || (format.equals("FM999990")) || (format.equals("FM9999990")) || (format.equals("FM999999990"))) {
							p.format = "0";
						} else if ((format.equals("MM/dd/yyyy")) || (format.equals("yyyy-MM-dd")) || (format.equals("yyyy-MM-dd HH:mm:ss")) || (format.equals("yyyy-MM-dd HH:mm")) || (format.equals("MM/dd/yyyy HH:mm:ss")) || (format.equals("0.000")) || (format.equals("0.00")) || (format.equals("0.0")) || (format.equals("0"))) {
							p.format = format;
						} else {
							RemoteLogger.logDebug("DeviceClass", "Nierozpoznany format: "+ format);
							p.format = format;
						}
					}

					// A values element carries the min, max, step and default texts, the
					// enumerated choices, and bit flags whose set and clear labels come from the
					// first set and clear children.
					if (attr.getElementsByTagName("values").getLength() == 1) {
						Element v = (Element) attr.getElementsByTagName("values").item(0);
						p.valueMin = v.getAttribute("min");
						p.valueMax = v.getAttribute("max");
						p.valueExtra = v.getAttribute("step");
						p.extraText = v.getAttribute("default");

						NodeList vals = v.getElementsByTagName("val");
						for (int k = 0; k < vals.getLength(); k++) {
							p.addChoice(((Element) vals.item(k))
											.getAttribute("id"),
									((Element) vals.item(k))
											.getAttribute("level"),
									((Element) vals.item(k)).getAttribute(this.context.getString(R.string.api_lang)),
									((Element) vals.item(k)).getAttribute("dv"));
						}

						NodeList flags = v.getElementsByTagName("flag");
						for (int k = 0; k < flags.getLength(); k++) {
							Element f = (Element) flags.item(k);
							int bit = Integer.parseInt(f.getAttribute("bit"));
							String parlabel = f.getAttribute(this.context.getString(R.string.api_lang));

							Element fset = (Element) f.getElementsByTagName("set").item(0);
							Element fclr = (Element) f.getElementsByTagName("clear").item(0);

							p.addFlag(bit, parlabel,
									fset.getAttribute(this.context.getString(R.string.api_lang)),
									fclr.getAttribute(this.context.getString(R.string.api_lang)));
						}
					}

					dev.addValue(p);
				}
			} else {
				RemoteLogger.logDebug("DeviceClass", "Brak informacji o urządzeniu IDT = "
						+ idt);
			}
		}
		RemoteLogger.logTrace("DeviceClass", "requestConfig() - Rozpoczęcie parsowania pliku konfiguracji (koniec pętli). Czas: "+ (System.currentTimeMillis()-cTime)+" ms");
		
		paramsConfig = null;
		note = root.getElementsByTagName("params_cfg");
		
		// The text is URL-decoded once before it is stored.
		if ((note.getLength() == 1) && (note.item(0) != null)) {
			paramsConfig = URLDecoder.decode(note.item(0).getTextContent());
		}
		RemoteLogger.logTrace("DeviceClass", "requestConfig() - Czas: "+ (System.currentTimeMillis()-cTime)+" ms");

		// Demo values are applied here, so callers that only run loadConfig still see data.
		if (isDemo()) {
			parseSyncValues(readRawResource(R.raw.vd_synvalues));
		}
	}



	/**
	 * Sends one radio command to a range of slots; success is the root element's status attribute
	 * being "ok".
	 */
	private boolean sendSlotCommand(int slotFrom, int slotTo, int comId,
			int comTime, String params) {
		String query = "radiocmd.cgi?time=" + comTime + "&slot_begin="
				+ slotFrom + "&slot_end=" + slotTo + "&cmd=" + comId + params;

		Document doc = fetchXml(query);
		return doc.getDocumentElement().getAttribute("status")
				.equals("ok");
	}

	/**
	 * Single-slot form of the same radio command.
	 */
	private boolean sendRadioCommand(int slotid, int comId, int comTime,
			String params) {
		String query = "radiocmd.cgi?time=" + comTime + "&slotid=" + slotid
				+ "&cmd=" + comId + params;

		Document doc = fetchXml(query);
		return doc.getDocumentElement().getAttribute("status")
				.equals("ok");
	}

	/**
	 * Mutates the caller's Calendar to the next local midnight, then sends command 1 with time
	 * 1200 and data_0 set to epoch seconds shifted right by 16 bits, in units of 65,536 s.
	 * Example: 1,703,936 s sends 26.
	 */
	public boolean setDayTime(int slotid, Calendar day) {
		day.set(Calendar.MILLISECOND, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.add(Calendar.DATE, 1);
		return sendRadioCommand(slotid, 1, 1200, "&data_0="+(int)((day.getTimeInMillis()/1000L)>>16));
	}
	
	
	/**
	 * Same day value as setDayTime, sent to every slot from slotFrom to slotTo; the caller's
	 * Calendar is mutated too.
	 */
	public boolean setSlotDay(int slotFrom, int slotTo, Calendar day) {
		day.set(Calendar.MILLISECOND, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.add(Calendar.DATE, 1);
		return sendSlotCommand(slotFrom, slotTo, 1, 1200, "&data_0="+(int)((day.getTimeInMillis()/1000L)>>16));
	}

	/**
	 * Sends command 1 with data_0 of 0 instead of a day value.
	 */
	public boolean resetDayTime(int slotid) {
		return sendRadioCommand(slotid, 1, 1200, "&data_0=0");
	}

	public String getLoginName() {
		if (isDemo()) {
			return "login";
		} else
			return connection.getClientLogin();
	}

	/**
	 * Positional lookup, unlike getDevice, which looks up by vid.
	 */
	public Device getDeviceAt(int index) {
        return devices.getDevice(index);
	}

	/**
	 * No validation: an address of 4 characters or fewer still leaves isLocal false, and a local
	 * failure clears it again.
	 */
	public void switchToLocal(String localIP) {
		localIp = localIP;
		
		RemoteLogger.logTrace("DeviceClass", "Przechodzimy na połączenie lokalne IP: "+ localIp + ", auth: " + (localAuth.isEmpty() ? "" : "***"));
	}

	public Device getDevice(int vid) {
		return devices.getDeviceById(vid);
	}

	public DeviceCollection getDevices() {
		return devices;
	}

	/**
	 * Command 4 with time 240 and data 1 and 0; demo mode reports success without sending.
	 */
	public boolean disableAlarm(int slotid) {
		if (isDemo())
			return true;
		return sendRadioCommand(slotid, 4, 240, "&data_0=1&data_1=0");
	}

	public int getDeviceId() {
		return deviceId;
	}	
	
	/**
	 * Prefers demo, then the stored name, then the device_name register's display text; returns ""
	 * when neither exists.
	 */
	public String getName() {
		if (isDemo())
			return "Demo";
		if (!deviceName.isEmpty()) {
			return deviceName;
		} else {
			DeviceParam p = this.getRegister(0, "device_name");
			if (p != null) {
				return p.getDisplayValue();
			}
		}
		return "";
	}

	public Privilege getAccessLevel() {
		return accessLevel;
	}




	/**
	 * null when the vid has no device; otherwise whatever findValue returns for the key.
	 */
	public DeviceParam getRegister(int vid, String key) {
		Device d = devices.getDeviceById(vid);
		if (d == null)
			return null;
		return d.findValue(key);
	}

	public Room getRoom(int roomId) {
		synchronized (lock) {

			return rooms.findRoomById(roomId);
		}
	}

	/**
	 * Builds the room tree and the node labels from the values read while connecting.
	 */
	public void onConnected() {
		clearCache(context);
	}

	/**
	 * Returns the live tree without taking lock.
	 */
	public DeviceTree getRooms() {
		return rooms;
	}

	public int getHeadsSize() {
		return headsSize;
	}

	public int getHeadStartVid() {
		return headStartVid;
	}

	public int getRelayHwVid() {
		return relayHwVid;
	}

	public int getRelaysSize() {
		return relaysSize;
	}

	public int getRelayStartVid() {
		return relayStartVid;
	}

	public int getRoomsSize() {
		return roomsSize;
	}

	public int getRoomStartVid() {
		return roomStartVid;
	}

	public int getWirecentresSize() {
		return wirecentresSize;
	}

	public int getWirecentreStartVid() {
		return wirecentreStartVid;
	}

	
	/**
	 * Bitmask test on the opt register of device 0. Mask 4 with opt 6 gives true, and a missing
	 * register gives false.
	 */
	public boolean hasOption(int optionMask) {
		DeviceParam p = this.getRegister(0, "opt");
		return (p != null) && ((optionMask&p.getRawInt(0))!=0);
	}

	/**
	 * Collects register writes for one setregister request; setRegisterValues fills each entry's
	 * status from the reply.
	 */
	public static class RegisterUpdateBatch {
		public static class RegisterUpdate {
			public int vid;
			public String tid;
			public String value;
			public String status;

			public RegisterUpdate(int vid, String tid, String value) {
				this.vid = vid;
				this.tid = tid;
				this.value = value;
			}
		}

		private ArrayList<RegisterUpdate> entries = new ArrayList<>();

		public RegisterUpdateBatch() {
		}
		
		public void add(int vid, String tid, String value) {
			RegisterUpdate r = new RegisterUpdate(vid,tid,value);
			entries.add(r);
		}

		/**
		 * Returns the first matching entry, so a duplicate pair never receives a status.
		 */
		public RegisterUpdate find(int vid, String tid) {
			for (RegisterUpdate r : entries) {
				if (r.vid == vid && r.tid.equals(tid)) {
					return r;
				}
			}
			return null;
		}

		/**
		 * add(101,"temp","215") then add(102,"enable","1") give "?101@temp=215&102@enable=1".
		 * Values are not encoded, and an empty batch yields "".
		 */
		public String toQuery() {
			String query = "";
			for (RegisterUpdate r : entries) {
				query += (query.isEmpty() ? "?" : "&") + r.vid + "@" + r.tid
						+ "=" + r.value;
			}
			return query;
		}
	}
}
