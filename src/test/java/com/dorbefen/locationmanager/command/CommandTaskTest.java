/*
 * Checks CommandTask.enqueue with tracking enabled and a command list holding an unknown name and
 * an empty name. Afterwards the test expects three things: TrackingService stopped, an ERROR log
 * row mentioning "nope", and the enabled flag turned off.
 */
package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.dorbefen.locationmanager.Await;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    @Test
    public void queuedCommandsRunInTurnAndAnUnknownOneIsLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        TSConfig config = TSConfig.getInstance(app);
        config.setEnabled(true);

        CommandTask.enqueue(app, new JSONArray("[[\"nope\"], [\"\"]]"));

        Intent[] stopped = new Intent[1];
        // The assignment inside the lambda keeps the stopped-service intent for the assertion.
        // Polling is needed because the commands run off the test thread.
        Await.until(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(TrackingService.class.getName(), stopped[0].getComponent().getClassName());
        // Matches on the level and message columns that TSLog.record writes.
        assertTrue(DatabaseUtils.queryNumEntries(db.getReadableDatabase(), DatabaseHelper.TABLE_LOG,
                "level = 'ERROR' AND message LIKE ?", new String[]{"%nope%"}) > 0);
        assertFalse(config.getEnabled());
    }
}
