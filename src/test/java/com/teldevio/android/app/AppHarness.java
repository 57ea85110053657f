package com.teldevio.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import com.teldevio.android.app.api.DeviceService;

import standins.CloudServer;
import standins.ControllerServer;
import standins.RemoteLogServer;

/**
 * Runs the app as the system does: Robolectric creates MyApp from the manifest, the launcher
 * activity is found by its intent filter and started, and an activity that another one starts is
 * started in its turn. The stand-ins answer on loopback, and the app's settings point at them.
 */
public final class AppHarness {
    private static RemoteLogServer remoteLog;
    private static CloudServer cloud;
    private static ControllerServer controller;

    private AppHarness() {
    }

    /**
     * Starts the stand-ins once and points the app's settings at them; call before the app starts.
     * Each Robolectric sandbox (e.g. another graphics mode) has its own harness and stand-ins, so the
     * settings, which the whole JVM shares, are pointed at this sandbox's each time.
     */
    public static synchronized void startStandins() throws IOException {
        if (remoteLog == null) {
            remoteLog = new RemoteLogServer(0);
            cloud = new CloudServer(0);
            controller = new ControllerServer();
            cloud.addController(controller);
        }
        System.setProperty("remotelog.url", remoteLog.url());
        System.setProperty("api.url", cloud.url());
        System.setProperty("finder.host", "127.0.0.1");
        System.setProperty("finder.port", Integer.toString(controller.udpPort()));
        System.setProperty("wifi.setup.host", controller.address());
    }

    public static RemoteLogServer remoteLog() {
        return remoteLog;
    }

    public static CloudServer cloud() {
        return cloud;
    }

    /** The controller on the local network, which the cloud lets accounts pair. */
    public static ControllerServer controller() {
        return controller;
    }

    /** A new controller that the cloud knows; with {@code onThePhonesNetwork} the phone's search finds it (until the next test). */
    public static ControllerServer newController(boolean onThePhonesNetwork) throws IOException {
        ControllerServer created = new ControllerServer();
        cloud.addController(created);
        if (onThePhonesNetwork)
            System.setProperty("finder.port", Integer.toString(created.udpPort()));
        return created;
    }

    /** Points the phone's search at the shared controller again. */
    public static void resetNetwork() {
        System.setProperty("finder.port", Integer.toString(controller.udpPort()));
    }

    /** A new account, password "secret", owning {@code controller} as the device "Boiler room" on the cloud. */
    public static synchronized CloudServer.Account newOwner(ControllerServer controller) {
        String email = "user" + (++accounts) + "@example.com";
        CloudServer.Account account = cloud.addAccount(email, "secret", "User " + accounts);
        cloud.addDevice("Boiler room", email, controller.tid());
        return account;
    }

    /** Taps the device list's row of the device named {@code name} and returns the device screen, connected. */
    public static DeviceActivity openDevice(Activity list, String name) throws Exception {
        waitUntil(() -> screenText(list).contains(name + "\n"));
        androidx.recyclerview.widget.RecyclerView rows = list.findViewById(pl.esterownik.android.ecoal.R.id.my_recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = rows.getChildAt(i).findViewById(pl.esterownik.android.ecoal.R.id.device_list_row_Name);
            if (row != null && row.getVisibility() == View.VISIBLE && name.contentEquals(row.getText())) {
                rows.getChildAt(i).performClick();
                DeviceActivity device = (DeviceActivity) follow(list);
                waitUntil(() -> device.isFinishing() || device.findViewById(pl.esterownik.android.ecoal.R.id.ll_connecting).getVisibility() != View.VISIBLE, 30000);
                return device;
            }
        }
        throw new AssertionError("no device " + name + " in the list");
    }

    /** Logs in as {@code owner}, opens its device "Boiler room" and the drawer item {@code item}, and waits for its screen. */
    public static DeviceActivity openScreen(CloudServer.Account owner, int item, Class<? extends androidx.fragment.app.Fragment> screen) throws Exception {
        DeviceActivity device = openDevice(loggedInList(owner.email, "secret"), "Boiler room");
        ((com.google.android.material.navigation.NavigationView) device.findViewById(pl.esterownik.android.ecoal.R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        waitUntil(() -> {
            androidx.fragment.app.Fragment shown = device.getSupportFragmentManager().findFragmentById(pl.esterownik.android.ecoal.R.id.container);
            return screen.isInstance(shown) && shown.isResumed();
        });
        return device;
    }

    private static int accounts = 0;

    /** A new account on the cloud stand-in, password "secret", owning one device named "Boiler room". */
    public static synchronized CloudServer.Account newAccount() {
        String email = "user" + (++accounts) + "@example.com";
        CloudServer.Account account = cloud.addAccount(email, "secret", "User " + accounts);
        cloud.addDevice("Boiler room", email, String.format("%032x", accounts));
        return account;
    }

    /** Forgets the cookies that a former test's ApiClient kept in the JVM, as a new process would. */
    public static void clearCookies() {
        ((java.net.CookieManager) java.net.CookieHandler.getDefault()).getCookieStore().removeAll();
    }

    /** Starts the app again as after its process ended: what it saved stays, what it held in memory goes. */
    public static void restart() {
        clearCookies();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Starts the launcher activity of the manifest, on a phone with a working Wi-Fi connection. */
    public static Activity launch() throws ClassNotFoundException {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        main.setClassName(pkg, info.activityInfo.name);
        return start(main);
    }

    /** Starts the activity that {@code from} asks to start within the given time, or returns null when it starts none. */
    public static Activity follow(Activity from, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return next == null ? null : start(next);
    }

    /** Starts the activity that {@code from} asks to start; fails when it starts none within 10 s. */
    public static Activity follow(Activity from) throws Exception {
        Activity next = follow(from, 10000);
        if (next == null)
            throw new AssertionError(from.getClass().getSimpleName() + " opened no other screen");
        return next;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        service(new Intent().setClassName(RuntimeEnvironment.getApplication(), DeviceService.class.getName()));
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Plays the system's part for the app's own services: the first bind or start creates the
     * service, a bind gets its binder, and each start is handed to its onStartCommand.
     */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null || controller.get().getApplication() != RuntimeEnvironment.getApplication()) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    intent.getComponent(), controller.get().onBind(intent));
        }
        return controller;
    }

    /** Ends the app's services, as the system does when the process ends: a former test's device stops syncing. */
    public static void stopServices() {
        for (ServiceController<? extends Service> running : services.values())
            running.destroy();
        services.clear();
    }

    /** Hands the services that the app started since the last call to them. */
    public static void runServices() throws ClassNotFoundException {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(DeviceService.class.getName()))
                service(started).withIntent(started).startCommand(0, 1);
        }
    }

    /** The dialog of the DialogFragment that {@code activity} shows under {@code tag}, once it has one. */
    public static Dialog dialog(FragmentActivity activity, String tag) throws Exception {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Sets the date picker that was opened last to the day of {@code time} and confirms it. */
    public static void pickDate(long time) throws Exception {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !picker.isShowing());
    }

    /** Idles the main looper until the condition holds (work on other threads included), at most 10 s. */
    public static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
        waitUntil(condition, 10000);
    }

    /** Idles the main looper until the condition holds (work on other threads included), at most {@code millis}. */
    public static void waitUntil(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            runServices();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Types the e-mail and password on the login screen and taps "Log in". */
    public static void submitLogin(Activity login, String email, String password) {
        ((android.widget.EditText) login.findViewById(pl.esterownik.android.ecoal.R.id.et_email)).setText(email);
        ((android.widget.EditText) login.findViewById(pl.esterownik.android.ecoal.R.id.et_password)).setText(password);
        login.findViewById(pl.esterownik.android.ecoal.R.id.btn_login).performClick();
    }

    /** Starts the app, logs in on the login screen it opens and returns to the device list. */
    public static Activity loggedInList(String email, String password) throws Exception {
        Activity list = launch();
        Activity login = follow(list);
        submitLogin(login, email, password);
        waitUntil(login::isFinishing);
        returnResult(login, list);
        return list;
    }

    /** Hands the result that {@code finished} set back to the activity that started it for a result. */
    public static void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the visible views on the activity's screen, one a line. */
    public static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /** The texts of the visible views under {@code root}, one a line. */
    public static String screenText(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0)
                out.append(text).append('\n');
            else if (hint != null && hint.length() > 0)
                out.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Keeps the cloud stand-in from answering until the returned socket is closed, as a slow
     * network would: a request that has begun to arrive holds it.
     */
    public static java.net.Socket holdCloud() throws Exception {
        java.net.URL url = new java.net.URL(cloud.url());
        java.net.Socket held = new java.net.Socket(url.getHost(), url.getPort());
        held.getOutputStream().write("POST /1.0/api_mobile.php? HTTP/1.1\r\nHost: ".getBytes());
        held.getOutputStream().flush();
        waitUntil(() -> Thread.getAllStackTraces().values().stream().anyMatch(frames -> java.util.Arrays.stream(frames)
                .anyMatch(frame -> frame.getClassName().startsWith("sun.net.httpserver.Request"))));
        return held;
    }

    /** The app's thread that runs code of {@code screen} and waits for a server's answer, once there is one. */
    public static Thread waitingThread(Class<?> screen) throws Exception {
        Thread[] found = new Thread[1];
        waitUntil(() -> {
            Thread.getAllStackTraces().forEach((thread, frames) -> {
                if (java.util.Arrays.stream(frames).anyMatch(frame -> frame.getClassName().startsWith(screen.getName()))
                        && java.util.Arrays.stream(frames).anyMatch(frame -> frame.getClassName().startsWith("sun.net.www.")))
                    found[0] = thread;
            });
            return found[0] != null;
        });
        return found[0];
    }
}
