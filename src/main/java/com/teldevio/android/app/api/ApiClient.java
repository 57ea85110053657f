/*
 * Talks to a server API over HTTP and parses each reply as an XML Document. Each call appends an
 * action name and its parameters to apiUrl and goes through request, which sends a POST and checks
 * the HTTP status and the api-status header; parseXml or fetchXml then builds the Document. The
 * login session is the PHPSESSID cookie held in a static CookieManager, which the constructor
 * installs as the default cookie handler. After a successful login, saveSession writes that cookie
 * and the client identity to SharedPreferences, and the next constructor call reads them back
 * through restoreSession. The login methods also store the credentials and an api_autologin mode,
 * and autoLogin later uses that mode to sign in again without user input.
 */
package com.teldevio.android.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import pl.esterownik.android.ecoal.R;

/**
 * Połączenie z API serwera.
 */
public class ApiClient {

    private static final String TAG = "ApiMobile";
    private SharedPreferences prefs;

    /**
     * The default base URL ends with '?', so each method appends the action name directly and then
     * "&key=value" pairs; the system property api.url replaces it, and because the field is public
     * static every instance shares one value.
     */
    public static String apiUrl = System.getProperty("api.url", "https://api.vendor.example/1.0/api_mobile.php?");

    /**
     * Static, so all instances share one cookie store; once it is the default CookieHandler, every
     * HttpURLConnection stores the PHPSESSID cookie from replies and sends it back. logout swaps
     * in a new, empty manager.
     */
    private static CookieManager cookieManager = new CookieManager();
    /**
     * 0 when no session has been loaded, -1 after the local demo login (see isDemo), otherwise the
     * id from the login reply's client element.
     */
    private long clientId = 0;
    private String clientName = "";
    private String clientLogin = "";
    /**
     * Checked with contains: "demo" makes the account read-only and "log" turns on remote logging
     * at login.
     */
    private String clientAttrs = "";
    private boolean backgroundMode = false;

    /**
     * Held weakly so the client does not keep the Context alive; autoLogin does nothing once it
     * has been collected.
     */
    protected WeakReference<Context> contextRef;

    /**
     * Reprezentuje rodzaj parowania urządzenia z kontem
     */
    public enum PairMode {
        /**
         * pairByMode throws for Unknow and accepts only Hash and UTID.
         */
        Unknow, Hash, UTID
    }

    /**
     * Tworzy nową instancję klienta API i przywraca sesję.
     */
    public ApiClient(Context context) {
        contextRef = new WeakReference<>(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Each new instance sets the same static manager as the default again, so cookies restored
        // below are the ones later requests send.
        CookieHandler.setDefault(cookieManager);

        // Runs before the log line, so getSessionId shows either the restored cookie value or
        // "<EMPTY>".
        boolean restore = restoreSession();
        RemoteLogger.logTrace(TAG, "New API. Session z pliku: " + restore + " : " + getSessionId());

        if (restore) {
            try {
                // Crash reports get tagged only when a stored session exists; any failure is
                // swallowed so that construction still succeeds.
                FirebaseCrashlytics.getInstance().setUserId(Long.toString(clientId));
            } catch (Exception ex) {
                // ignorowane
            }
        }
    }

    /* --- Private --- */

    /**
     * Wysyła żądanie, parsuje XML z odpowiedzi i zwraca Document.
     */
    private org.w3c.dom.Document parseXml(String url, byte[] post) throws ApiException {
        org.w3c.dom.Document document;

        try {
            // Parses the response stream directly; no Content-Type is set for the body. HTTP and
            // API errors come from request as ApiException and pass through unchanged. Only parser
            // setup, XML syntax or read failures become ERROR_INVALID_RESPONSE.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(request(url, post, null));
            // The whole reply is serialised again for the trace log.
            RemoteLogger.logTrace(TAG, "XML: " + AppUtils.documentToString(document));
            return document;

        } catch (ParserConfigurationException | SAXException | IOException ex) {
            ex.printStackTrace();
            RemoteLogger.logDebug(TAG, "Nie poprawny XML: " + ex.getMessage());
            throw new ApiException(ApiException.ERROR_INVALID_RESPONSE);
        }
    }

    /**
     * Zapisuje ciasteczko sesji PHPSESSID do SharedPreferences.
     */
    private void saveSession() {
        String value, domain, path;

        // Every PHPSESSID cookie in the store is written under the same keys, so if several exist
        // (for example for different domains), the last one in iteration order is kept. The client
        // fields are stored next to the cookie so restoreSession can rebuild the identity without
        // logging in again.
        for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
            if (cookie.getName().equals("PHPSESSID")) {
                value = cookie.getValue();
                domain = cookie.getDomain();
                path = cookie.getPath();

                prefs.edit()
                        .putString("CFG_SESSION", value)
                        .putString("CFG_SESSION_DOMAIN", domain)
                        .putString("CFG_SESSION_PATH", path)
                        .putLong("CFG_SESSION_CLIENT_ID", clientId)
                        .putString("CFG_SESSION_CLIENT_NAME", clientName)
                        .putString("CFG_SESSION_CLIENT_LOGIN", clientLogin)
                        .putString("CFG_SESSION_CLIENT_ATTRS", clientAttrs)
                        .apply();

                RemoteLogger.logTrace(TAG, "Sesja zapisana do pliku: " + cookie.getValue());
            }
        }
    }

    /**
     * Przywraca ciasteczko sesji PHPSESSID z SharedPreferences do CookieManager.
     */
    private boolean restoreSession() {
        HttpCookie cookie;

        // A missing CFG_SESSION gives an empty value, and then nothing is added and the method
        // returns false.
        cookie = new HttpCookie("PHPSESSID", prefs.getString("CFG_SESSION", ""));
        cookie.setDomain(prefs.getString("CFG_SESSION_DOMAIN", ""));
        cookie.setPath(prefs.getString("CFG_SESSION_PATH", ""));

        if (!cookie.getValue().isEmpty()) {
            // Dodanie ciasteczka do CookieStore (bez URI)
            cookieManager.getCookieStore().add(null, cookie);
            // The client fields are read back only together with a non-empty cookie, so without a
            // stored session they keep their defaults.
            clientId = prefs.getLong("CFG_SESSION_CLIENT_ID", 0);
            clientName = prefs.getString("CFG_SESSION_CLIENT_NAME", "");
            clientLogin = prefs.getString("CFG_SESSION_CLIENT_LOGIN", "");
            clientAttrs = prefs.getString("CFG_SESSION_CLIENT_ATTRS", "");

            return true;
        }

        return false;
    }

    /**
     * Ukrywa hasła i kody w adresie żądania przed zapisem do logu.
     */
    private static String hideSecrets(String url) {
        // Masks the value of every parameter whose name ends in pass or hash. For example,
        // "x&oldpass=a1&pass=b2&hash=9" becomes "x&oldpass=***&pass=***&hash=***"; all other
        // parameters stay readable.
        return url == null ? null : url.replaceAll("((?:pass|hash)=)[^&]*", "$1***");
    }

    /**
     * Takes the credential part of the body as "&key=value" text, adds the push token and a device
     * description, and sends it as a UTF-8 POST body. The URL carries only the action and the
     * device fields. It returns true on success and signals every failure by throwing.
     */
    private boolean loginWithUrl(String post) throws ApiException {
        org.w3c.dom.Element elm;
        String url;
        long timeStart = System.currentTimeMillis();
        String gcmToken;

        gcmToken = prefs.getString("gcmToken", "");
        // The token saved by setGcmToken is sent only when one exists.
        if (!gcmToken.equals("")) {
            post += "&gcmtoken=" + gcmToken;
        }

        // The single-argument URLEncoder.encode uses the platform default charset.
        url = apiUrl +
                "login" +
                "&app=android" +
                "&ver=" + "1.1.0.10" +
                "&build=" + 1619699539525L +
                "&device=" + URLEncoder.encode(Build.BRAND) +
                "&model=" + URLEncoder.encode(Build.MODEL) +
                "&product=" + URLEncoder.encode(Build.PRODUCT) +
                "&sdk=" + Build.VERSION.SDK_INT;

        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // UTC keeps the formatted build time the same on phones in any time zone.
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));

        post += "&info=" + URLEncoder.encode("Android: " + Build.MODEL + ", SDK: " + Build.VERSION.SDK_INT + ", Build: 248" +
                " (" + fmt.format(new Date(1619699539525L)) + ")");

        // Only the length is logged because the body contains the credentials.
        RemoteLogger.logTrace(TAG, "Login: post length = " + post.length());

        // Usunięcie wszystkich ciasteczek przed logowaniem
        cookieManager.getCookieStore().removeAll();

        // The cookie store was emptied just before this call, so the PHPSESSID that saveSession
        // stores afterwards is the one set by this reply.
        org.w3c.dom.Document xml = parseXml(url, post.getBytes(StandardCharsets.UTF_8));

        // Login succeeds only when the root element has status="ok" and exactly one client element
        // is present; any other reply throws ERROR_NOT_LOGGED_IN.
        if (!xml.getDocumentElement().getAttribute("status").equals("ok"))
            throw new ApiException(ApiException.ERROR_NOT_LOGGED_IN);

        if (xml.getElementsByTagName("client").getLength() != 1)
            throw new ApiException(ApiException.ERROR_NOT_LOGGED_IN);

        elm = (org.w3c.dom.Element) xml.getElementsByTagName("client").item(0);
        // Names are URL-decoded. A missing or non-numeric id makes Long.parseLong throw
        // NumberFormatException rather than ApiException.
        clientName = URLDecoder.decode(elm.getAttribute("name"));
        clientLogin = URLDecoder.decode(elm.getAttribute("login"));
        clientAttrs = URLDecoder.decode(elm.getAttribute("attrs"));
        clientId = Long.parseLong(elm.getAttribute("id"));

        if (elm.hasAttribute("sms_method"))
            Integer.parseInt(elm.getAttribute("sms_method"));

        if (elm.hasAttribute("sms_balance"))
            Float.parseFloat(elm.getAttribute("sms_balance"));

        RemoteLogger.logTrace(TAG, "Zalogowano: " + clientName + " Czas: " + (System.currentTimeMillis() - timeStart) + " ms");

        // Informuj firebase o użytkowniku
        try {
            FirebaseCrashlytics.getInstance().setUserId(Long.toString(clientId));
        } catch (Exception ex) {
            // ignorowane
        }

        // Włączenie zdalnych logów zależnie od atrybutów klienta
        pl.dorbezo.android.remotelog.RemoteLogger.setEnabled(clientAttrs.contains("log"));

        // Called after the client fields are set, so the stored identity matches the new cookie.
        saveSession();

        return true;
    }

    /* --- parowanie --- */

    /**
     * Paruje nowe urządzenie z kontem przy użyciu hasha lub UTID.
     *
     * @param sn    Numer seryjny kontrolera
     * @param hash  Hash lub null
     * @param uid   UTID lub null
     * @param name  Nazwa urządzenia
     * @param isHub Wartość parametru iothub
     */
    private EmptyPlaceholder pairDevice(String sn, String hash, String uid, String name, boolean isHub) throws ApiException {
        Document xml;
        EmptyPlaceholder m = new EmptyPlaceholder();

        // Exactly one of hash and uid is non-null when called from pairByMode, and only that one
        // is added. sn goes into the URL unencoded, and the name is trimmed and passed through
        // urlEncodeTruncated with a limit of 64.
        xml = fetchXml(apiUrl +
                "deviceadd" +
                "&sn=" + sn +
                (hash != null ? "&hash=" + URLEncoder.encode(hash.trim()) : "") +
                (uid != null ? "&uid=" + URLEncoder.encode(uid.trim()) : "") +
                "&iothub=" + (isHub ? "1" : "0") +
                "&name=" + AppUtils.urlEncodeTruncated(name.trim(), 64)
        );

        if (xml.getDocumentElement().getAttribute("status").equals("ok")) {
            try {
                // The device element is read inside a try block, so a missing or malformed element
                // is only printed and the pairing still counts as successful.
                Element elm = (Element) xml.getDocumentElement().getElementsByTagName("device").item(0);

                // Device ID po sparowaniu
                Integer.parseInt(elm.getAttribute("devid"));

                // Dostępność aktualizacji
                elm.getAttribute("update_required").equals("true");

                // Minimalna wymagana wersja
                elm.getAttribute("min_soft_version");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return m;
        }

        // Any status other than "ok" throws ERROR_UNKNOWN.
        throw new ApiException(ApiException.ERROR_UNKNOWN);
    }

    public Document getConfig(int id) throws ApiException {
        return fetchXml(apiUrl + "config&id=" + id);
    }

    public Document getNotification(int deviceId, String filter) throws ApiException {
        // filter is appended after "&" without encoding, so it must already be query text; an
        // empty filter adds nothing, and a null filter throws on isEmpty.
        String url = apiUrl + "notification&id=" + deviceId;

        if (!filter.isEmpty())
            url += "&" + filter;

        return fetchXml(url);
    }

    public Document getShare(int deviceId, String filter) throws ApiException {
        // Same URL building as getNotification, with the share action instead.
        String url = apiUrl + "share&id=" + deviceId;

        if (!filter.isEmpty())
            url += "&" + filter;

        return fetchXml(url);
    }

    public boolean setDeviceParams(int deviceId, String newName, int newIcon) throws ApiException {
        // The name is passed through urlEncodeTruncated with a limit of 32; the result is true
        // only for status="ok".
        Document xml = fetchXml(apiUrl + "setdeviceparams" + "&id=" + deviceId + "&name=" + AppUtils.urlEncodeTruncated(newName, 32) + "&icon=" + newIcon);
        return xml.getDocumentElement().getAttribute("status").equals("ok");
    }

    public void setGcmToken(String refreshedToken) {
        // Only stores the token; it is sent with the next login body.
        prefs.edit().putString("gcmToken", refreshedToken).apply();
    }

    public void saveCredentials(String email, String password) {
        // A null password stores "" and autologin 0, so autoLogin skips login; otherwise the mode
        // is 1 (standard login).
        prefs.edit()
                .putString("api_email", email)
                .putString("api_password", password != null ? password : "")
                .putInt("api_autologin", password != null ? 1 : 0)
                .apply();
    }

    /* --- Public --- */

    public boolean confirmAccount(String username, String hash) throws ApiException {
        Document doc = fetchXml(apiUrl + "confirmaccount" + "&user=" + URLEncoder.encode(username) + "&hash=" + URLEncoder.encode(hash));
        return doc.getDocumentElement().getAttribute("status").equals("ok");
    }

    public boolean createAccount(String newEmail, String newPassword, String newName, String language) throws ApiException {
        // The password goes into the query string; hideSecrets masks it in the request logs.
        Document doc = fetchXml(apiUrl + "createaccount&user=" + URLEncoder.encode(newEmail.trim()) + "&pass=" + URLEncoder.encode(newPassword) + "&name=" + URLEncoder.encode(newName.trim()) + "&lang=" + URLEncoder.encode(language));
        return doc.getDocumentElement().getAttribute("status").equals("ok");
    }

    /**
     * Zmienia dane konta uzytkownika
     *
     * @param email       adres konta (nieużywany)
     * @param oldPassword historyczna dla sprawdzenia
     * @param newPassword nowe haslo
     * @param userName    wysylany jako user i name, zapisywany jako nazwa klienta
     * @param language    jezyk
     * @return - czy sie udalo
     */
    public boolean modifyAccount(String email, String oldPassword, String newPassword, String userName, String language) throws ApiException {
        // user gets the untrimmed userName while name gets the trimmed one. oldpass and pass are
        // added only when newPassword is non-null. The email argument is not sent.
        Document doc = fetchXml(apiUrl + "modify_account&user=" + URLEncoder.encode(userName)
                + (newPassword == null ? ""
                : "&oldpass=" + URLEncoder.encode(oldPassword) + "&pass=" + URLEncoder.encode(newPassword))
                + "&name=" + URLEncoder.encode(userName.trim()) + "&lang=" + URLEncoder.encode(language));

        if (doc.getDocumentElement().getAttribute("status").equals("ok")) {
            // Changes only the in-memory name; CFG_SESSION_CLIENT_NAME in preferences changes at
            // the next saveSession.
            clientName = userName;

            if (newPassword != null)
                prefs.edit().putString("api_password", newPassword).apply();

            return true;
        }

        return false;
    }

    /**
     * Zwraca Atrybuty klienta
     */
    public String getClientAttrs() {
        return clientAttrs;
    }

    /**
     * Zwraca login klienta
     */
    public String getClientLogin() {
        return clientLogin;
    }

    /**
     * Zwraca nazwę zalogowanego klienta.
     */
    public String getClientName() {
        return clientName;
    }

    /**
     * Pobiera listę urządzeń dostępnych dla użytkownika.
     */
    public Document getDeviceList(boolean refresh) throws ApiException {
        long timeStart = System.currentTimeMillis();
        // refresh adds a bare "&refresh_list" flag; the filter value is fixed.
        Document xml = fetchXml(apiUrl +
                "devicelist" +
                (refresh ? "&refresh_list" : "") +
                "&filter=" + "eCoal"
        );
        RemoteLogger.logTrace(TAG, "Pobrano listę urządzeń. Czas: " + (System.currentTimeMillis() - timeStart) + " ms");
        return xml;
    }

    /**
     * Zwraca bieżące ID sesji.
     */
    public String getSessionId() {
        // Returns the first PHPSESSID found, or the "<EMPTY>" marker that the logs show when there
        // is no session.
        for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
            if (cookie.getName().equals("PHPSESSID")) {
                return cookie.getValue();
            }
        }

        return "<EMPTY>";
    }

    /**
     * The demo account (local or a server account marked "demo") cannot be edited.
     */
    public boolean isReadOnlyAccount() {
        // True for the local demo login (clientId -1) or when the server attributes contain
        // "demo".
        return isDemo() || clientAttrs.contains("demo");
    }

    /**
     * Tryb demo.
     */
    /**
     * The name this phone is shown under in a hub's list of phones, by default its model.
     */
    public String getPhoneName() {
        return Build.MODEL;
    }

    /**
     * Marks the requests that follow as made by a background job, which no screen waits for.
     */
    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public boolean isDemo() {
        // loginStandard sets -1 in its demo branch, without any network call.
        return clientId == -1;
    }

    /**
     * Logowanie standardowe loginem i hasłem.
     *
     * @param useSkipLogin Dodaje parametr skiplogin do żądania
     * @param username     Nazwa użytkownika
     * @param pass         Hasło
     */
    public void loginStandard(boolean useSkipLogin, String username, String pass) throws ApiException {
        // The credentials are saved with autologin 1 before any check, so autoLogin retries them
        // even if this attempt fails. "demo"/"demo" in any letter case sets a local demo identity
        // with no request and no cookie. Any other non-empty username goes to loginWithUrl; an
        // empty one throws ERROR_NOT_LOGGED_IN.
        String post;

        RemoteLogger.logTrace(TAG, "Login standard. Login: '" + username + "'");
        prefs.edit()
                .putString("api_email", username)
                .putString("api_password", pass)
                .putInt("api_autologin", 1)
                .apply();

        if (username.toLowerCase().equals("demo") && pass.toLowerCase().equals("demo")) {
            clientName = "Demo";
            clientLogin = "Demo";
            clientAttrs = "demo";
            clientId = -1;
            return;
        }

        if (username != null && !username.isEmpty()) { // login
            // skiplogin, when requested, comes first, followed by the auth query built for these
            // credentials.
            post = (useSkipLogin ? "&skiplogin=t" : "") + MyApp.navigation.buildAuthQuery(username, pass);
            loginWithUrl(post);
            return;
        }

        throw new ApiException(ApiException.ERROR_NOT_LOGGED_IN);
    }

    /**
     * Stores mode 2 and an empty password, so autoLogin goes through silent Google sign-in again.
     * The ID token is appended to the body as it is.
     */
    public void loginGoogle(boolean useSkipLogin, String email, String token) throws ApiException {

        RemoteLogger.logTrace(TAG, "Login google.");

        prefs.edit()
                .putString("api_email", email)
                .putString("api_password", "")
                .putInt("api_autologin", 2)
                .apply();

        loginWithUrl((useSkipLogin ? "&skiplogin=t" : "") + "&token=" + token);
    }

    /**
     * Mode 1 repeats loginStandard with the stored credentials and mode 2 repeats silent Google
     * sign-in. Any other value, including 0 from logout and 3 from clearSession, only logs.
     * Failures in the Google steps end the method without an exception.
     */
    public void autoLogin(boolean useSkipLogin) throws ApiException {

        RemoteLogger.logTrace(TAG, "Login silent type: " + prefs.getInt("api_autologin", 0));

        if (contextRef.get() == null)
            return;

        // Shadows the field but reads the same default preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
        int autologin = prefs.getInt("api_autologin", 0);

        switch (autologin) {
            case 1:
                loginStandard(useSkipLogin, prefs.getString("api_email", ""), prefs.getString("api_password", ""));
                break;

            case 2:
                // Requests an ID token for the server client id from resources, which loginGoogle
                // then sends to the server.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(contextRef.get().getString(R.string.server_client_id))
                        .requestEmail()
                        .build();

                GoogleApiClient.Builder gsoe = new GoogleApiClient.Builder(contextRef.get());
                gsoe.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
                GoogleApiClient client = gsoe.build();

                // blockingConnect blocks the calling thread, so autoLogin must run off the main
                // thread. If the connection fails, the method returns without changing the
                // session.
                if (!client.blockingConnect().isSuccess()) {
                    break;
                }

                OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(client);

                // get() also blocks until silent sign-in finishes.
                GoogleSignInResult result = opr.get();

                if (!result.isSuccess()) {
                    break;
                }

                String token = result.getSignInAccount().getIdToken();
                GoogleSignInAccount acct = result.getSignInAccount();
                String email = acct.getEmail();

                loginGoogle(useSkipLogin, email, token);
                break;

            default:
                RemoteLogger.logTrace(TAG, "Logowanie ciche wyłączone.");
        }
    }

    /**
     * Wylogowuje użytkownika, czyści dane sesji i cookie.
     */
    public void logout(boolean removeSession) {
        RemoteLogger.logTrace(TAG, "Logout");

        // A new empty manager drops all in-memory cookies, and removing CFG_SESSION makes the next
        // restoreSession return false. Only clientName is reset in memory.
        cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        clientName = "";

        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("api_autologin", 0);
        edit.remove("CFG_SESSION");

        // With true, the stored email and password are also forgotten; with false they stay for a
        // later manual login.
        if (removeSession) {
            edit.remove("api_email");
            edit.remove("api_password");
        }

        edit.apply();
    }

    public void clearSession() {
        clientName = "";
        // Mode 3 is not matched by the switch in autoLogin, so silent login stops while the
        // credentials and the cookie are kept.
        prefs.edit().putInt("api_autologin", 3).apply();
    }

    /**
     * Paruje nowe urządzenie z kontem w zadanym trybie.
     *
     * @param mode      Tryb parowania (Hash lub UTID)
     * @param sn        Numer seryjny kontrolera
     * @param hashOrUid Hash lub UTID
     * @param name      Nazwa urządzenia
     * @param isHub     Wartość parametru iothub
     */
    public EmptyPlaceholder pairByMode(PairMode mode, String sn, String hashOrUid, String name, boolean isHub) throws ApiException {
        // The single hashOrUid value is sent as hash or as uid, depending on mode.
        switch (mode) {
            case Hash:
                return pairDevice(sn, hashOrUid, null, name, isHub);
            case UTID:
                return pairDevice(sn, null, hashOrUid, name, isHub);
            default:
                throw new ApiException("Unknow pair mode");
        }
    }

    public boolean requestPasswordReset(String mail) throws ApiException {
        Document doc = fetchXml(apiUrl + "passwordreset&mail=" + URLEncoder.encode(mail));
        return doc.getDocumentElement().getAttribute("status").equals("ok");

    }

    public boolean confirmPasswordReset(String mail, String numberCode, String newPassword) throws ApiException {
        // The code is sent as the hash parameter and the new password as pass, so hideSecrets
        // masks both in the logs.
        Document xml = fetchXml(apiUrl + "passwordresetconfirm&mail=" + URLEncoder.encode(mail) + "&hash=" + URLEncoder.encode(numberCode) + "&pass=" + URLEncoder.encode(newPassword));
        return xml.getDocumentElement().getAttribute("status").equals("ok");
    }

    public boolean removeAccount(String password) throws ApiException {
        // On success the account's local credentials and session are cleared through logout(true).
        Document doc = fetchXml(apiUrl + "remove_account&pass=" + URLEncoder.encode(password));

        if (doc.getDocumentElement().getAttribute("status").equals("ok")) {
            logout(true);
            return true;
        }

        return false;
    }

    public boolean removeDevice(int deviceId) throws ApiException {
        Document xml = fetchXml(apiUrl + "deviceremove&id=" + deviceId);
        return xml.getDocumentElement().getAttribute("status").equals("ok");
    }

    public boolean renameDevice(int deviceId, String text) throws ApiException {
        // The new name is passed through urlEncodeTruncated with a limit of 32.
        Document xml = fetchXml(apiUrl + "rename&id=" + deviceId + "&name=" + AppUtils.urlEncodeTruncated(text, 32));
        return xml.getDocumentElement().getAttribute("status").equals("ok");
    }

    /**
     * Wysyła żądanie do serwera i zwraca odpowiedź jako strumień wejściowy.
     *
     * @param url URL
     * @return strumień wejściowy
     * @throws ApiException przy błędzie połączenia lub błędzie API
     */
    public InputStream openStream(String url) throws ApiException {
        // request still uses the POST method even though no body is sent.
        return request(url, null, null);
    }

    /**
     * Wysyła żądanie do serwera i zwraca odpowiedź jako strumień wejściowy.
     *
     * @param urlAddress  ciąg zapytania
     * @param postBuffer  dane POST lub null
     * @param postHeaders wartość nagłówka Content-Type lub null
     * @return strumień wejściowy
     * @throws ApiException przy błędzie połączenia lub błędzie API
     */
    public InputStream request(String urlAddress, byte[] postBuffer, String postHeaders) throws ApiException {
        // Uses 5 s connect and 20 s read timeouts and always the POST method. 200 and 201 pass,
        // 403 throws ERROR_FORBIDDEN, 426 ERROR_UPGRADE_REQUIRED, and 404 or any other status
        // ERROR_CONNECTION. After that, the api-status header must be "ok". The open stream is
        // returned for the caller to read.
        HttpURLConnection connection;
        OutputStream os;
        DataOutputStream writer;
        InputStream is;
        long err;
        String msg;

        RemoteLogger.logTrace(TAG, "REQUEST API: " + hideSecrets(urlAddress) + ", Post: " + (postBuffer != null ? postBuffer.length : "NULL") + ", Session: " + getSessionId());

        try {
            connection = (HttpURLConnection) new URL(urlAddress).openConnection();
            // limity czasu w ms
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(20000);
            // Sends an empty User-Agent header.
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setUseCaches(false);

            if (postBuffer != null) {
                connection.setDoOutput(true);
                // Fixed-length mode streams the body without buffering; the length must match the
                // bytes written below.
                connection.setFixedLengthStreamingMode(postBuffer.length);

                if (postHeaders != null) {
                    connection.setRequestProperty("Content-Type", postHeaders);
                }

                connection.setRequestProperty("Content-Length", String.valueOf(postBuffer.length));
                os = connection.getOutputStream();
                writer = new DataOutputStream(os);
                writer.write(postBuffer);
                writer.flush();
                writer.close();
                os.close();
            }

            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    RemoteLogger.logDebug(TAG, "API Serwer return StatusCode 403");
                    throw new ApiException(ApiException.ERROR_FORBIDDEN);
                } else if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    RemoteLogger.logDebug(TAG, "API Serwer return StatusCode 404");
                    throw new ApiException(ApiException.ERROR_CONNECTION, "HTTP Status Code: " + connection.getResponseCode());

                } else if (connection.getResponseCode() == 426) {
                    RemoteLogger.logDebug(TAG, "API Serwer return StatusCode 426");
                    throw new ApiException(ApiException.ERROR_UPGRADE_REQUIRED);

                } else {
                    RemoteLogger.logDebug(TAG, "HTTP Status Code: " + connection.getResponseCode() + " BODY: " + AppUtils.readStream(connection.getInputStream(), "<empty>"));
                    throw new ApiException(ApiException.ERROR_CONNECTION, "HTTP Status Code: " + connection.getResponseCode());
                }
            }

            // The API's own result is carried in headers, apart from the HTTP status.
            String status = connection.getHeaderField("api-status");

            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                RemoteLogger.logTrace(TAG, "Header: " + entry.getKey() + " = " + entry.getValue());
            }

            if (!status.equals("ok")) {
                // The code is parsed as a decimal long and logged in hex; for example, header
                // "4097" is logged as "1001" and thrown as err 4097 with the api-status-msg text.
                err = Long.parseLong(connection.getHeaderField("api-status-code"));
                msg = connection.getHeaderField("api-status-msg");
                RemoteLogger.logDebug(TAG, "API Error code: " + Long.toHexString(err) + ", Msg: " + msg + ", Body: " + AppUtils.readStream(connection.getInputStream(), "<empty>") + ", Request: " + hideSecrets(urlAddress));

                throw new ApiException(err, msg);
            }

            is = connection.getInputStream();

            return is;
        } catch (ProtocolException e) {
            e.printStackTrace();
            RemoteLogger.logDebug(TAG, "ProtocolException: " + e.getMessage() + ", Request: " + hideSecrets(urlAddress));
            throw new ApiException(ApiException.ERROR_CONNECTION, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            RemoteLogger.logDebug(TAG, "IOException: " + e.getMessage() + ", Request: " + hideSecrets(urlAddress));
            throw new ApiException(ApiException.ERROR_CONNECTION, e.getMessage());
        }
    }

    /**
     * Wysyła żądanie i zwraca dokument XML.
     *
     * @param url Żądanie do pobrania
     * @return Dokument XML
     * @throws ApiException przy błędzie połączenia, błędzie API lub niepoprawnym XML
     */
    public Document fetchXml(String url) throws ApiException {
        // GET-style helper: sends no body and returns the parsed reply.
        return parseXml(url, null);
    }
}
