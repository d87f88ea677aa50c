/*
 * Checks that with no licence key set up, SettingsStore.initHelper leaves the settings unavailable
 * and shows the user a toast.
 */
package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorbefen.locationmanager.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseVerifierTest {
    @Test
    public void withoutLicenceKeyTheSettingsAreUnavailableAndTheUserIsTold() {
        Application app = RuntimeEnvironment.getApplication();

        SettingsStore.initHelper(app);
        // The toast is posted to the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(SettingsStore.isAvailable(app));
        assertNotNull(ShadowToast.getLatestToast());
    }
}
