/*
 * Checks the tracking service and its settings under Robolectric, with fake GPS fixes pushed
 * through the shadowed LocationManager. Starting the service should deliver the current fix to a
 * callback, switch tracking on and launch TrackingService. With location disabled, a position
 * request should fail with an error code. In tracking mode 1 the distance between fixes should add
 * to the odometer, and in mode 0 it should not. Settings written through the app context should be
 * read back through a different context.
 */
package com.dorbefen.locationmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbefen.locationmanager.Await;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.location.TSLocationManager;

import org.json.JSONObject;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a GPS fix at the given latitude and a fixed longitude of 9.19, stamped with the
     * current wall-clock time and elapsed-realtime nanos.
     */
    private static Location location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(9.19);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void startEnablesTrackingAndHandsOnTheCurrentPosition() {
        shadowOf(locationManager).simulateLocation(location(45.46));

        Await.Result result = new Await.Result();
        TrackingService.start(app, result);

        assertEquals(45.46, result.await().location.getLocation().getLatitude(), 1e-9);
        assertTrue(TSConfig.getInstance(app).getEnabled());
        // getNextStartedService takes the first intent that was started through app, so this
        // proves start launched TrackingService itself.
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutProviderTheCallbackGetsAnError() {
        // With location turned off in the shadow, the request has no provider to use, and the
        // callback must receive the unavailable error instead of a location.
        shadowOf(locationManager).setLocationEnabled(false);

        Await.Result result = new Await.Result();
        TSLocationManager.getInstance(app).getCurrentPosition(result);

        assertEquals(Integer.valueOf(TSLocationManager.LOCATION_ERROR_UNAVAILABLE), result.await().error);
    }

    @Test
    public void trackingModeOneAddsEachMoveToTheOdometerAndModeZeroRequestsNoUpdates() {
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class).create();
        shadowOf(locationManager).simulateLocation(location(45.46));
        // Advances the main looper's clock by two seconds, so the second fix arrives later in time
        // than the first and pending tasks run in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(locationManager).simulateLocation(location(45.47));
        shadowOf(Looper.getMainLooper()).idle();
        float odometer = TSConfig.getInstance(app).getOdometer();
        // The fixes differ by 0.01 degrees of latitude, which is about 1112 metres (one degree is
        // about 111.2 km); the tolerance of 10 metres covers the distance formula used.
        assertEquals(1112, odometer, 10);
        // Stops the first instance so that only the mode-0 instance is running when the 45.48 fix
        // arrives.
        service.destroy();

        TSConfig.getInstance(app).setTrackingMode(0);
        Robolectric.buildService(TrackingService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(locationManager).simulateLocation(location(45.48));
        shadowOf(Looper.getMainLooper()).idle();
        // The odometer must still equal the mode-1 reading, so the 45.48 fix added no distance.
        assertEquals(odometer, TSConfig.getInstance(app).getOdometer(), 0.01);
    }

    @Test
    public void configIsKeptForANewInstance() throws Exception {
        TSConfig.getInstance(app).updateWithJSONObject(new JSONObject("{\"url\": \"http://localhost/x\", \"trackingMode\": 0}"));

        // The wrapper returns itself as its application context, so TSConfig.getInstance gets an
        // object other than app's context.
        ContextWrapper restarted = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        TSConfig config = TSConfig.getInstance(restarted);

        assertEquals("http://localhost/x", config.getUrl());
        assertEquals(0, config.getTrackingMode());
        // autoSync was not in the JSON, so it must come out true by default.
        assertTrue(config.getAutoSync());
    }
}
