/*
 * Drives GeofencingService under Robolectric with intents shaped like geofence transitions, then
 * checks what follows. It checks the TSLocation and GeofenceEvent posted on the default EventBus,
 * the rows in LocationStore, PersistEvent delivery, uploads to a local HTTP server, and when each
 * start ends. Each test first writes settings through configure, then calls start for one
 * transition. Where a start ends off the main thread, the test waits in awaitStopped. setUp stores
 * a "home" geofence and registers the Recorder; tearDown unregisters subscribers and destroys
 * every service built.
 */
package com.dorbefen.locationmanager.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.service.GeofencingService;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {

    /**
     * Collects events in arrival order. The default posting mode delivers on the posting thread,
     * so anything posted during startCommand is recorded when start returns.
     */
    public static class Recorder {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onGeofence(GeofenceEvent event) { events.add(event); }

        @Subscribe
        public void onLocation(TSLocation location) { events.add(location); }
    }

    /**
     * Registering it makes the app a PersistEvent subscriber, the case in which locations are
     * posted instead of stored.
     */
    public static class PersistRecorder {
        final List<PersistEvent> events = new ArrayList<>();

        @Subscribe
        public void onPersist(PersistEvent event) { events.add(event); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    /**
     * tearDown unregisters these from the process-wide default bus; a subscriber left there would
     * record later tests' events.
     */
    private final List<Object> subscribers = new ArrayList<>();
    /**
     * Destroyed in tearDown, which runs onDestroy and puts GeofencingService.running back to
     * false.
     */
    private final List<ServiceController<GeofencingService>> services = new ArrayList<>();
    /**
     * Incremented on each start, so the last id can be compared with getStopSelfId.
     */
    private int startId = 0;

    @Before
    public void setUp() {
        // Matches the identifier and region that start puts in the intent; no geofence is stored
        // under any other identifier.
        GeofenceDAO.getInstance(app).add(new TSGeofence("home", 45.5, -73.6, 200));
        register(recorder);
    }

    @After
    public void tearDown() {
        for (Object subscriber : subscribers) {
            EventBus.getDefault().unregister(subscriber);
        }
        for (ServiceController<GeofencingService> service : services) {
            service.destroy();
        }
    }

    private void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
        subscribers.add(subscriber);
    }

    private void configure(String json) throws Exception {
        TSConfig.getInstance(app).update(new JSONObject(json));
    }

    /** Starts GeofencingService as Play Services does for a transition of the given geofence. */
    private GeofencingService start(String identifier, int transition) {
        // The reported transition comes from the intent extra below, not from these transition
        // types, so one builder serves enter, exit and dwell.
        Geofence geofence = new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(45.5, -73.6, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build();
        // The geofence list extra holds marshalled parcel bytes, so the geofence is written to a
        // parcel and its bytes taken before the parcel is recycled.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();

        // A fix about 14 m from the centre, well inside the 200 m circle, with a fixed time.
        Location location = new Location("fused");
        location.setLatitude(45.5001);
        location.setLongitude(-73.6001);
        location.setAccuracy(12);
        location.setTime(1700000000000L);

        // The extra keys that GeofencingEvent.fromIntent reads, so the service sees a real
        // transition.
        Intent intent = new Intent(app, GeofencingService.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        ServiceController<GeofencingService> controller = Robolectric.buildService(GeofencingService.class, intent);
        services.add(controller);
        // onCreate and onStartCommand run synchronously on the test thread, with flags 0 and the
        // next startId.
        return controller.create().startCommand(0, ++startId).get();
    }

    private List<LocationModel> stored() {
        return LocationStore.getInstance(app).all();
    }

    /** Runs the main looper until the service has ended its start, waiting for the sync thread. */
    private void awaitStopped(GeofencingService service) throws InterruptedException {
        // Up to 200 rounds of 25 ms real sleep, about 5 s, give the sync thread time. Each round
        // advances the main looper one virtual second, so delayed work posted there runs.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue("the start was not ended", shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void transitionIsPostedAndStoredAndItsStartEndsOneSecondLater() throws Exception {
        // autoSync off, so the transition is only posted and stored.
        configure("{\"autoSync\": false}");
        // Delivered first, under the extra that extractResult reads, so the stored record's
        // activity type must be WALKING.
        Intent activity = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, 90), 1L, 1L));
        Robolectric.buildService(ActivityRecognitionService.class, activity).create().startCommand(0, 1);

        GeofencingService service = start("home", Geofence.GEOFENCE_TRANSITION_ENTER);

        // Exactly two events: the location, then the GeofenceEvent.
        assertEquals(2, recorder.events.size());
        assertTrue(recorder.events.get(0) instanceof TSLocation);
        GeofenceEvent event = (GeofenceEvent) recorder.events.get(1);
        assertEquals("home", event.getGeofence().getIdentifier());
        assertEquals(GeofenceEvent.ACTION_ENTER, event.getAction());

        // The one row carries the geofence mark set by GeofenceEvent, the fix's latitude, and the
        // activity from the earlier result.
        List<LocationModel> records = stored();
        assertEquals(1, records.size());
        JSONObject json = records.get(0).getJson();
        assertEquals("home", json.getJSONObject("geofence").getString("identifier"));
        assertEquals(GeofenceEvent.ACTION_ENTER, json.getJSONObject("geofence").getString("action"));
        assertEquals(45.5001, json.getJSONObject("coords").getDouble("latitude"), 1e-9);
        assertEquals(DetectedActivity.WALKING, json.getJSONObject("activity").getInt("type"));

        // The start must still be open at 999 ms of main-looper time and ended at 1000 ms, with
        // this start's id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(startId, shadowOf(service).getStopSelfId());
    }

    @Test
    public void startWithoutAnEventOrWithAnErrorIsLoggedAndEnded() {
        // One intent has no event and the other carries an error code; each must be ended with its
        // own id 7 and post nothing.
        for (Intent intent : new Intent[] {new Intent(), new Intent().putExtra("gms_error_code", 1000)}) {
            ServiceController<GeofencingService> controller = Robolectric.buildService(GeofencingService.class, intent);
            services.add(controller);
            GeofencingService service = controller.create().startCommand(0, 7).get();
            assertEquals(7, shadowOf(service).getStopSelfId());
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TSLog.TAG);
        // Expects a warning for the missing event and an error naming the status string for the
        // error code.
        assertTrue(logs.stream().anyMatch(log -> log.type == Log.WARN));
        assertTrue(logs.stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("GEOFENCE_NOT_AVAILABLE")));
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void unknownGeofenceOrNoRecordsToPersistIsSkippedAndItsStartEnded() throws Exception {
        // No geofence is stored under "nowhere": an error naming it is logged, and the start still
        // ends.
        awaitStopped(start("nowhere", Geofence.GEOFENCE_TRANSITION_ENTER));
        assertTrue(ShadowLog.getLogsForTag(TSLog.TAG).stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.contains("nowhere")));

        // A limit of 0 skips the transition: no GeofenceEvent and no row, yet the start ends.
        configure("{\"maxRecordsToPersist\": 0}");
        awaitStopped(start("home", Geofence.GEOFENCE_TRANSITION_ENTER));
        assertFalse(recorder.events.stream().anyMatch(e -> e instanceof GeofenceEvent));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void persistSubscriberGetsTheLocationOnlyWhileStorageIsUnlocked() throws Exception {
        configure("{\"params\": {\"device\": \"test-1\"}}");
        PersistRecorder persisted = new PersistRecorder();
        register(persisted);

        // With a PersistEvent subscriber, the location is posted with its geofence mark and the
        // config's params, and nothing is stored.
        start("home", Geofence.GEOFENCE_TRANSITION_EXIT);
        assertEquals(1, persisted.events.size());
        PersistEvent event = persisted.events.get(0);
        assertEquals("home", event.getJson().getJSONObject("geofence").getString("identifier"));
        assertEquals("test-1", event.getParams().getString("device"));
        assertTrue(stored().isEmpty());

        // With storage locked, no further PersistEvent is posted and still nothing is stored.
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        start("home", Geofence.GEOFENCE_TRANSITION_EXIT);
        assertEquals(1, persisted.events.size());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void persistOffOrAModeWithoutGeofencesStoresNothing() throws Exception {
        configure("{\"persist\": false}");
        start("home", Geofence.GEOFENCE_TRANSITION_ENTER);
        assertTrue(stored().isEmpty());

        // persist is set back to true explicitly because update merges. PERSIST_MODE_LOCATION then
        // rejects geofence-marked locations.
        configure("{\"persist\": true, \"persistMode\": " + TSConfig.PERSIST_MODE_LOCATION + "}");
        start("home", Geofence.GEOFENCE_TRANSITION_ENTER);
        assertTrue(stored().isEmpty());
    }

    @Test
    public void autoSyncPostsStoredLocationsAndDeletesThemOnlyAfterA2xx() throws Exception {
        // The server's reply; 500 for the first transition, 200 for the second.
        AtomicInteger status = new AtomicInteger(500);
        List<JSONObject> bodies = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back for the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                bodies.add(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        try {
            configure("{\"url\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/locations\","
                    + " \"params\": {\"device\": \"test-1\"}}");

            // autoSync defaults to true, so the transition uploads. The body has the params at top
            // level and one record under "location", and the 500 keeps that record stored.
            awaitStopped(start("home", Geofence.GEOFENCE_TRANSITION_ENTER));
            assertEquals(1, bodies.size());
            assertEquals(1, bodies.get(0).getJSONArray("location").length());
            assertEquals("test-1", bodies.get(0).getString("device"));
            assertEquals(1, stored().size());

            // After switching to 200, the upload carries the kept record plus the new one, and
            // both are deleted.
            status.set(200);
            awaitStopped(start("home", Geofence.GEOFENCE_TRANSITION_EXIT));
            assertEquals(2, bodies.size());
            assertEquals(2, bodies.get(1).getJSONArray("location").length());
            assertTrue(stored().isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void maxRecordsToPersistPrunesTheOldest() throws Exception {
        // With a limit of 2, the third insert prunes the oldest row, leaving EXIT then DWELL,
        // oldest first.
        configure("{\"autoSync\": false, \"maxRecordsToPersist\": 2}");
        start("home", Geofence.GEOFENCE_TRANSITION_ENTER);
        start("home", Geofence.GEOFENCE_TRANSITION_EXIT);
        start("home", Geofence.GEOFENCE_TRANSITION_DWELL);

        List<LocationModel> records = stored();
        assertEquals(2, records.size());
        assertEquals(GeofenceEvent.ACTION_EXIT, records.get(0).getJson().getJSONObject("geofence").getString("action"));
        assertEquals(GeofenceEvent.ACTION_DWELL, records.get(1).getJson().getJSONObject("geofence").getString("action"));
    }
}
