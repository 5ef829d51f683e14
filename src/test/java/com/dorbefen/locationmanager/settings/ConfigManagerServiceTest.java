/*
 * Checks, under Robolectric, that ConfigManager reports the geofencing service as running only
 * between its creation and destruction, and that ensureServiceRunning asks to start it only while
 * it is not running.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dorbefen.locationmanager.service.GeofencingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerServiceTest {

    @Test
    public void reportsAndEnsuresTheGeofencingService() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(ConfigManager.isServiceRunning(app));

        // Under Robolectric this start request is recorded on the application shadow instead of
        // creating the service, so the next check reads it back from there.
        ConfigManager.ensureServiceRunning(app);
        assertEquals(GeofencingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Creating the service through the controller is what makes it count as running for the
        // checks below.
        ServiceController<GeofencingService> service = Robolectric.buildService(GeofencingService.class).create();
        assertTrue(ConfigManager.isServiceRunning(app));
        ConfigManager.ensureServiceRunning(app);
        // Null means no new start was requested, because the earlier request was already taken off
        // the queue by getNextStartedService.
        assertNull(shadowOf(app).getNextStartedService());

        // Destroying the service must make it count as stopped again.
        service.destroy();
        assertFalse(ConfigManager.isServiceRunning(app));
    }
}
