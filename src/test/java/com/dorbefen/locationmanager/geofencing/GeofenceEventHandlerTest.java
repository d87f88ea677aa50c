/*
 * Robolectric tests of geofence handling from end to end. A broadcast to GeofenceBroadcastReceiver
 * carries an entry transition, identifiers and a location. The tests then check the EventBus
 * posts, the wake lock, the HTTP sync to a local BackendServer and the location store. Other tests
 * cover the TSGeofence builder's required fields, removing geofences, and sync without a url.
 * tearDown stops each test's server and unregisters any subscriber left in the shared field, so
 * the default EventBus carries no subscriber into the next test.
 */
package com.dorbefen.locationmanager.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserManager;

import com.dorbefen.locationmanager.Await;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationSqliteStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.xms.g.location.GeofencingEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEventHandlerTest {
    private Application app;
    private BackendServer server;
    private Object subscriber;

    /**
     * The lists are copy-on-write because EventBus may deliver on a thread other than the test's.
     */
    public static class Recorder {
        public final List<TSLocation> locations = new CopyOnWriteArrayList<>();
        public final List<GeofenceEvent> geofenceEvents = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onLocation(TSLocation location) {
            locations.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            geofenceEvents.add(event);
        }
    }

    public static class Persister {
        public final List<PersistEvent> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new BackendServer(0);
    }

    @After
    public void tearDown() {
        if (subscriber != null) {
            EventBus.getDefault().unregister(subscriber);
        }
        server.stop();
    }

    private static TSGeofence geofence(String identifier) throws Exception {
        // The location in sendEnter lies about 136 m from this centre, inside the 200 m radius.
        // The extras {shop: 7} are checked again after another geofence is removed.
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(45.46).setLongitude(9.19)
                .setRadius(200f).setNotifyOnEntry(true).setExtras(new JSONObject("{\"shop\": 7}")).build();
    }

    private void sendEnter(String... identifiers) {
        Location location = new Location("fused");
        location.setLatitude(45.461);
        location.setLongitude(9.191);
        location.setTime(System.currentTimeMillis());
        // Transition 1 is what these tests treat as entry, matching setNotifyOnEntry. The
        // identifiers may include ones that were never added.
        Intent intent = new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, 1)
                .putExtra(GeofencingEvent.EXTRA_IDENTIFIERS, identifiers)
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast, so the receiver's work has started before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enterEventIsPostedStoredSyncedAndReleasesItsWakeLock() throws Exception {
        TSConfig.getInstance(app).updateWithJSONObject(new JSONObject()
                .put("url", server.url("/locations")).put("params", new JSONObject("{\"device\": \"d1\"}")));
        BackgroundGeolocation.getInstance(app).addGeofence(geofence("a"));
        Recorder recorder = new Recorder();
        subscriber = recorder;
        EventBus.getDefault().register(recorder);

        // "b" was never added, so only one GeofenceEvent is expected, for "a".
        sendEnter("a", "b");

        // The handler holds a wake lock while the event is processed; the test takes the latest
        // one created.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(1, recorder.geofenceEvents.size());
        assertEquals("a", recorder.geofenceEvents.get(0).getGeofence().getIdentifier());
        assertFalse(recorder.locations.isEmpty());

        // The config params appear at the top level of the body, and each record sits under
        // "location" with its geofence identifier and transition.
        JSONObject body = new JSONObject(server.awaitRequests(1, 10000).get(0).body);
        assertEquals("d1", body.getString("device"));
        JSONObject geofence = body.getJSONArray("location").getJSONObject(0).getJSONObject("geofence");
        assertEquals("a", geofence.getString("identifier"));
        assertEquals(1, geofence.getInt("transition"));
        // Time on the main looper is advanced in 1100 ms steps until the lock is released, so a
        // release that waits on a delay there can fire.
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            return !wakeLock.isHeld();
        });
        // After a successful sync, no records remain in the store.
        assertTrue(LocationSqliteStore.getInstance(app).all().isEmpty());
    }

    @Test
    public void eventWithOnlyUnknownGeofencesReleasesItsWakeLock() {
        sendEnter("unknown");

        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Even when no identifier is known, advancing 1100 ms must release the lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void persistenceFollowsSubscriberLockAndPersistSetting() throws Exception {
        BackgroundGeolocation.getInstance(app).addGeofence(geofence("a"));
        LocationSqliteStore store = LocationSqliteStore.getInstance(app);
        Persister persister = new Persister();
        subscriber = persister;
        EventBus.getDefault().register(persister);

        sendEnter("a");
        // With a PersistEvent subscriber registered, the event goes to it and the store stays
        // empty.
        assertEquals(1, persister.events.size());
        assertTrue(store.all().isEmpty());

        // With the user locked, a second entry must post no further PersistEvent and store
        // nothing.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setUserUnlocked(false);
        sendEnter("a");
        assertEquals(1, persister.events.size());
        assertTrue(store.all().isEmpty());

        EventBus.getDefault().unregister(persister);
        subscriber = null;
        // With no subscriber and persist set to false, the store must still stay empty.
        TSConfig.getInstance(app).updateWithJSONObject(new JSONObject("{\"persist\": false}"));
        sendEnter("a");
        assertTrue(store.all().isEmpty());
    }

    @Test
    public void builderRefusesAGeofenceWithoutIdentifierOrRadius() {
        // One builder lacks an identifier and the other lacks a radius; each must throw
        // TSGeofence.Exception with a message.
        for (TSGeofence.Builder builder : Arrays.asList(
                new TSGeofence.Builder().setLatitude(1).setLongitude(2).setRadius(100f),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(2))) {
            try {
                builder.build();
                fail("built without identifier or radius");
            } catch (TSGeofence.Exception expected) {
                assertNotNull(expected.getMessage());
            }
        }
    }

    @Test
    public void geofencesAreRemovedOneByOneOrAllAtOnce() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app);
        GeofenceDAO dao = GeofenceDAO.getInstance(app);
        bgGeo.addGeofences(Arrays.asList(geofence("a"), geofence("b")), new Await.Result());

        assertNull(awaitRemove(bgGeo, "a").failure);
        assertNull(dao.find("a"));
        // Removing an identifier that is already gone reports a failure, while "b" keeps its
        // extras.
        assertNotNull(awaitRemove(bgGeo, "a").failure);
        assertEquals(7, dao.find("b").getExtras().getInt("shop"));

        // An empty identifier list removes every remaining geofence.
        bgGeo.removeGeofences(Arrays.<String>asList(), new Await.Result());
        assertNull(dao.find("b"));
    }

    private static Await.Result awaitRemove(BackgroundGeolocation bgGeo, String identifier) {
        Await.Result result = new Await.Result();
        bgGeo.removeGeofence(identifier, result);
        return result.await();
    }

    @Test
    public void syncWithoutUrlFailsAndKeepsTheRecords() {
        LocationSqliteStore store = LocationSqliteStore.getInstance(app);
        // One record is stored first. With no url configured, sync must fail without sending a
        // request or deleting the record.
        store.persist(new TSLocation(app, new Location("gps"), null));

        Await.Result result = new Await.Result();
        BackgroundGeolocation.getInstance(app).sync(result);

        assertNotNull(result.await().failure);
        assertEquals(1, store.all().size());
        assertTrue(server.getRequests().isEmpty());
    }
}
