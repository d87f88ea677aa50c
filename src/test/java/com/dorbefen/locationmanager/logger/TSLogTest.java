/*
 * Tests TSLog against a local BackendServer. An upload sends the stored entries as text,
 * destroyLog empties the table, the log level filters what is stored, and an unreachable url
 * reports a failure. The upload helper waits on an Await.Result until the callback fires.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorbefen.locationmanager.Await;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.SQLQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new BackendServer(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadSendsTheLogUntilItIsDestroyed() throws Exception {
        // The instance is created before logging, since record stores nothing while no
        // DatabaseHelper is current.
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app);
        TSLog.logger.info("marker-line");

        assertNull(upload(server.url("/log")).failure);
        String first = server.getRequests().get(0).body;
        // uploadLog writes each line as "timestamp level message", so "INFO marker-line" follows
        // the timestamp.
        assertTrue(first.contains("INFO marker-line"));

        bgGeo.destroyLog(new Await.Result());
        assertNull(upload(server.url("/log")).failure);
        assertFalse(server.getRequests().get(1).body.contains("marker-line"));
    }

    @Test
    public void levelAboveTheLogLevelIsNotStored() throws Exception {
        BackgroundGeolocation.getInstance(app);
        TSLog.setLogLevel(TSLog.LOG_LEVEL_WARNING);
        try {
            TSLog.logger.info("quiet-line");
            TSLog.logger.warn("loud-line");
        } finally {
            // The level is static, so it is restored even if logging throws, which keeps other
            // tests at VERBOSE.
            TSLog.setLogLevel(TSLog.LOG_LEVEL_VERBOSE);
        }
        upload(server.url("/log"));
        String body = server.getRequests().get(0).body;
        assertFalse(body.contains("quiet-line"));
        assertTrue(body.contains("loud-line"));
    }

    @Test
    public void uploadToAServerThatIsDownFails() {
        String url = server.url("/log");
        // Stopping the server first makes the post fail, which uploadLog turns into a failure.
        server.stop();

        assertNotNull(upload(url).failure);
    }

    private Await.Result upload(String url) {
        Await.Result result = new Await.Result();
        TSLog.uploadLog(app, url, SQLQuery.create(), result);
        return result.await();
    }
}
