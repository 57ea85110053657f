package pl.dorbezo.android.remotelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import com.teldevio.android.app.AppHarness;
import com.teldevio.android.app.AppTestBase;

import standins.RemoteLogServer;

public class RemoteLogSyncTest extends AppTestBase {
    private RemoteLogServer server;
    private Application app;
    /**
     * nanoTime makes a new address for each test, so lines other tests sent to the shared server
     * do not mix in.
     */
    private final String login = "log" + System.nanoTime() + "@example.com";

    @Before
    public void setUp() {
        server = AppHarness.remoteLog();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_email", login).apply();
    }

    @After
    public void tearDown() {
        RemoteLogger.setEnabled(false);
        // The server is shared, so a test that made it refuse must not leave it refusing.
        server.setStatus(200);
    }

    private void runSync() {
        RemoteLogger.synchronize(app);
        // synchronize only queues a service start; the intent is taken here and its service is run
        // synchronously.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(RemoteLogSynchronizeIntentService.class, started).create().handleIntent();
    }

    @Test
    public void linesLoggedWhileEnabledAreSentAndThenDeleted() {
        RemoteLogger.setEnabled(true);
        com.teldevio.android.app.helpers.RemoteLogger.logInfo("Login", "user logged in");
        com.teldevio.android.app.helpers.RemoteLogger.logWarning("Device", "no answer");

        runSync();

        List<String> lines = server.lines(login);
        assertEquals(2, lines.size());
        // Each sent line is number|date|tag|message, numbered from 1 in logging order.
        assertTrue(lines.get(0), lines.get(0).matches("1\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|Login\\|user logged in"));
        assertTrue(lines.get(1), lines.get(1).matches("2\\|.*\\|Device\\|no answer"));
        // Lines the server accepted are removed from the local database.
        assertEquals(0, LogDatabase.getLogCount(app));
    }

    @Test
    public void nothingIsStoredWhileDisabled() {
        RemoteLogger.setEnabled(false);
        com.teldevio.android.app.helpers.RemoteLogger.logInfo("Login", "user logged in");
        assertEquals(0, LogDatabase.getLogCount(app));
    }

    @Test
    public void linesStayWhenTheServerRefusesThem() {
        server.setStatus(500);
        RemoteLogger.setEnabled(true);
        com.teldevio.android.app.helpers.RemoteLogger.logDebug("Sync", "first");

        runSync();

        assertTrue(server.lines(login).isEmpty());
        // After the 500 answer the line is kept for a later sync.
        assertEquals(1, LogDatabase.getLogCount(app));
    }
}
