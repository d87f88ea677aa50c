/*
 * Runs the library end to end on a JSON file and prints what happens. The file path comes from the
 * system property "input" and defaults to example.json. A loopback BackendServer receives location
 * sync, and the config's url is always pointed at it. The run then adds the listed geofences,
 * subscribes a printer to the default EventBus and queues the commands. Each listed transition is
 * sent as a broadcast to GeofenceBroadcastReceiver. At the end the run prints the requests the
 * server got, whether tracking is enabled and the text of the latest toast.
 */
package it.webapp.foodelivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.settings.SettingsStore;
import com.dorbefen.xms.g.location.GeofencingEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import backend.BackendServer;

/**
 * Runs the library on a JSON input: mvn -B test -Dtest=Example -Dinput=example.json
 * The input holds "config", "geofences", "commands" and geofencing "events".
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * EventBus subscribers that print each location, geofence transition and persisted location.
     * They only receive events while registered, between the register and unregister calls in run.
     */
    public static class Printer {
        @Subscribe
        public void onLocation(TSLocation location) {
            System.out.println("location: " + location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            System.out.println("geofence transition " + event.getTransition() + ": " + event.getGeofence().getIdentifier());
        }

        @Subscribe
        public void onPersist(PersistEvent event) {
            System.out.println("persist: " + event.getLocation());
        }
    }

    @Test
    public void run() throws Exception {
        String input = System.getProperty("input", "example.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(input)), StandardCharsets.UTF_8));
        Application app = RuntimeEnvironment.getApplication();

        SettingsStore.initHelper(app);
        System.out.println("settings available: " + SettingsStore.isAvailable(app));

        // Port 0 lets the system choose a free port, and url() reports the port actually bound.
        BackendServer server = new BackendServer(0);
        // A missing config becomes an empty object. Any url it holds is overwritten, so sync
        // always goes to the local server at /locations.
        JSONObject config = json.optJSONObject("config") != null ? json.getJSONObject("config") : new JSONObject();
        config.put("url", server.url("/locations"));
        TSConfig.getInstance(app).updateWithJSONObject(config);

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app);
        JSONArray geofences = json.optJSONArray("geofences") != null ? json.getJSONArray("geofences") : new JSONArray();
        for (int i = 0; i < geofences.length(); i++) {
            JSONObject geofence = geofences.getJSONObject(i);
            // identifier, latitude, longitude and radius are required, and getString or getDouble
            // throw if one is missing. Entry notification defaults to on, exit to off, and extras
            // to null.
            bgGeo.addGeofence(new TSGeofence.Builder()
                    .setIdentifier(geofence.getString("identifier"))
                    .setLatitude(geofence.getDouble("latitude"))
                    .setLongitude(geofence.getDouble("longitude"))
                    .setRadius((float) geofence.getDouble("radius"))
                    .setNotifyOnEntry(geofence.optBoolean("notifyOnEntry", true))
                    .setNotifyOnExit(geofence.optBoolean("notifyOnExit", false))
                    .setExtras(geofence.optJSONObject("extras"))
                    .build());
            System.out.println("added geofence " + geofence.getString("identifier"));
        }

        Printer printer = new Printer();
        EventBus.getDefault().register(printer);
        if (json.has("commands")) {
            CommandTask.enqueue(app, json.getJSONArray("commands"));
        }
        // Waits one second of real time for work running outside the main looper, then idle runs
        // whatever has been posted to the main looper by then.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        JSONArray events = json.optJSONArray("events") != null ? json.getJSONArray("events") : new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // Each event becomes the extras that GeofencingEvent.fromIntent reads. For example,
            // {"transition": 1, "identifiers": ["home"], ...} is an enter for "home", since the
            // stub Geofence maps enter, exit and dwell to 1, 2 and 4.
            Location location = new Location("fused");
            location.setLatitude(event.getDouble("latitude"));
            location.setLongitude(event.getDouble("longitude"));
            location.setTime(System.currentTimeMillis());
            JSONArray identifiers = event.getJSONArray("identifiers");
            String[] ids = new String[identifiers.length()];
            for (int j = 0; j < ids.length; j++) {
                ids[j] = identifiers.getString(j);
            }
            app.sendBroadcast(new Intent(app, GeofenceBroadcastReceiver.class)
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, event.getInt("transition"))
                    .putExtra(GeofencingEvent.EXTRA_IDENTIFIERS, ids)
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
            // Idling after each broadcast delivers it, and what it posts, before the next event is
            // sent, so transitions are handled in file order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Moves the looper clock two seconds ahead, so delayed tasks such as sync can run before
        // the results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        EventBus.getDefault().unregister(printer);

        // getRequests returns a snapshot copy, so requests that arrive later don't change this
        // list.
        System.out.println("server requests: " + server.getRequests().size());
        for (BackendServer.Request request : server.getRequests()) {
            System.out.println("server received: " + request);
        }
        server.stop();
        System.out.println("tracking enabled: " + TSConfig.getInstance(app).getEnabled());
        // Quoting makes an empty or whitespace-only toast text visible in the output.
        System.out.println("last toast: " + JSONObject.quote(ShadowToast.getTextOfLatestToast()));
    }
}
