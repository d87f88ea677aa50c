/*
 * Test helper that polls a condition for up to 10 seconds. Between polls it drains the Robolectric
 * main looper, so posted callbacks run while background work finishes. Result implements the three
 * callback interfaces, stores what it was handed and sets done after that value, so await returns
 * once any callback has fired.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Waits for work on the thread pool while running the main looper. */
public final class Await {
    private Await() {
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Idling the main looper runs main-thread callbacks that the condition may depend on;
            // the 20 ms sleep gives pool threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records what a callback was handed. */
    public static class Result implements TSCallback, TSSyncCallback, TSLocationCallback {
        /**
         * The fields are volatile because callbacks run on pool or main threads while the test
         * thread reads them.
         */
        public volatile boolean done;
        public volatile String failure;
        public volatile Integer error;
        public volatile TSLocation location;
        public volatile List<LocationModel> records;

        public Result await() {
            until(() -> done);
            return this;
        }

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onSuccess(List<LocationModel> records) {
            this.records = records;
            done = true;
        }

        @Override
        public void onFailure(String error) {
            failure = error;
            done = true;
        }

        @Override
        public void onLocation(TSLocation location) {
            this.location = location;
            done = true;
        }

        @Override
        public void onError(Integer error) {
            this.error = error;
            done = true;
        }
    }
}
