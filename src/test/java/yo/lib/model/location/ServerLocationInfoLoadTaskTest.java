/*
 * Runs ServerLocationInfoLoadTask and LocationManager against the local WeatherServer that
 * ModelTestSupport.setUp starts and points the server URL property at. The load helper starts a
 * task and pumps the main looper through ModelTestSupport.runUntil, which fails after 15 seconds,
 * until the task finishes. Tests cover lookup by id and by coordinates, the errors for an unknown
 * place or an empty request, and home detection from the address. tearDown calls settle so
 * background database writes report back before the next test.
 */
package yo.lib.model.location;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import rs.lib.event.ValueEvent;
import yo.lib.model.ModelTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerLocationInfoLoadTaskTest {
    private LocationManager myManager;

    @Before
    public void setUp() throws Exception {
        ModelTestSupport.setUp();
        // A new LocationManager per test, built after setUp has initialized AppContext, the
        // weather database and YoServer.
        myManager = new LocationManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ModelTestSupport.settle();
    }

    /**
     * Starts the task and blocks until it finishes; the caller reads the error or the info.
     */
    private ServerLocationInfoLoadTask load(ServerLocationInfoRequest request) {
        ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(request, myManager);
        task.start();
        ModelTestSupport.runUntil(task::isFinished);
        return task;
    }

    @Test
    public void locationInfoIsLoadedByIdAndByCoordinates() {
        // The request passes the bare number, and the info comes back with the "gn:" prefix.
        ServerLocationInfoLoadTask task = load(new ServerLocationInfoRequest("2988507"));
        assertNull(task.getError());
        LocationInfo paris = task.getInfo();
        assertEquals("gn:2988507", paris.getId());
        assertEquals("Paris", paris.getName());
        assertEquals(48.85341, paris.getEarthPosition().getLatitude(), 1e-4);
        // The expected zone is Paris's current UTC offset in hours, so the test holds across
        // daylight saving time: 3600 seconds gives 1.0 and 7200 gives 2.0. The tolerance is zero.
        float offset = ZoneId.of("Europe/Paris").getRules().getOffset(Instant.now()).getTotalSeconds() / 3600f;
        assertEquals(offset, paris.getTimeZone(), 0);
        assertTrue(paris.getServerInfo().isComplete());
        assertEquals("3017382", paris.getCountryId());
        // A loaded info is also kept in LocationInfoCollection under its prefixed id.
        assertEquals(paris, LocationInfoCollection.geti().get("gn:2988507"));

        // A request with no id but with coordinates resolves to the nearest known place, expected
        // here to have a 9-hour zone.
        ServerLocationInfoRequest near = new ServerLocationInfoRequest(null);
        near.setCoordinates(35.6f, 139.8f);
        task = load(near);
        assertEquals("gn:1850147", task.getInfo().getId());
        assertEquals(9f, task.getInfo().getTimeZone(), 0);
    }

    @Test
    public void unknownLocationOrNoLocationEndsWithAnError() {
        ServerLocationInfoLoadTask task = load(new ServerLocationInfoRequest("1"));
        assertNotNull(task.getError());
        assertNull(task.getInfo());
        // A failed load leaves nothing in the collection under the prefixed id.
        assertNull(LocationInfoCollection.geti().get("gn:1"));

        // neither an id nor coordinates: nothing to ask for, and no place comes back
        task = load(new ServerLocationInfoRequest(null));
        assertNotNull(task.getError());
        assertNull(task.getInfo());
    }

    @Test
    public void homeIsTheLocationDetectedFromTheAddress() {
        // with no home yet, the built-in default stands for it
        assertEquals("2640729", myManager.resolveHomeId());
        List<LocationManagerDelta> deltas = new ArrayList<>();
        // Records the delta carried by each change event, so the test can wait for the apply below
        // to report.
        myManager.onChange.add(e -> deltas.add((LocationManagerDelta)((ValueEvent)e).value));

        ServerLocationInfoLoadTask task = myManager.startIpLocationDetectTask();
        ModelTestSupport.runUntil(task::isFinished);
        assertEquals("gn:2640729", myManager.getIpLocationInfo().getLocationId());

        // The detected info becomes the first auto-detected location, and apply publishes it.
        myManager.addFirstAutoDetectedLocation(task.getInfo());
        myManager.apply();
        ModelTestSupport.runUntil(() -> !deltas.isEmpty());
        // The last delta must mark the home as changed.
        assertTrue(deltas.get(deltas.size() - 1).home);
        assertEquals("gn:2640729", myManager.getHomeId());
        // Selection holds the ID_HOME alias rather than the place id, and resolveId maps that
        // alias back to the place.
        assertEquals(Location.ID_HOME, myManager.getSelectedId());
        assertEquals("gn:2640729", myManager.resolveId(myManager.getSelectedId()));
        // A second apply with nothing changed in between returns false.
        assertFalse(myManager.apply());
    }
}
