/*
 * Tests that JsonLoadTask fetches JSON over HTTP and that JsonUtil reads the result by
 * slash-separated path. setUp starts an in-process server on a free loopback port with two
 * contexts: one records the request query and answers a fixed JSON body, the other answers 404
 * with no body. tearDown stops the server. Each test starts a task, then calls runUntil, which
 * pumps the Robolectric main looper until the task reports finished or ten seconds pass.
 */
package rs.lib.json;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import rs.lib.AppContext;
import rs.lib.task.Task2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonLoadTaskTest {
    private HttpServer server;
    /**
     * Raw query string of the last request to /json. The server's handler thread writes it, and
     * the test reads it once the task has finished.
     */
    private String query;

    @Before
    public void setUp() throws Exception {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, and url() reads the real port back from
        // getAddress(). Backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] body = "{\"weather\":{\"temperature\":{\"value\":\"21.5\"}}}".getBytes(StandardCharsets.UTF_8);
            // The content length must equal the body's byte count. Closing the stream in
            // try-with-resources completes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 means no response body, so the exchange is closed straight away.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Each round advances the main looper by 10 ms, running whatever is due, then sleeps 5 ms so
     * the network thread can progress. After ten seconds it returns without failing, and the
     * assertions report the outcome.
     */
    private static void runUntil(Task2 task) {
        long end = System.currentTimeMillis() + 10000;
        while (!task.isFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void loadsJsonOverHttpAndReadsItByPath() {
        JsonLoadTask task = new JsonLoadTask(url("/json?request=current"));
        task.start();
        runUntil(task);

        assertTrue(task.isSuccess());
        // The task kept the given query and appended output=json&format=2 to it.
        assertEquals("request=current&output=json&format=2", query);
        JSONObject json = (JSONObject) task.getJson();
        // getObject walks "weather/temperature", and getFloat parses the stored string "21.5" into
        // the float 21.5.
        assertEquals(21.5f, JsonUtil.getFloat(JsonUtil.getObject(json, "weather/temperature"), "value"), 0);
        assertEquals("21.5", JsonUtil.getStringByPath(json, "weather/temperature", "value"));
        // "temperature" holds an object, not a string, so reading it as a string by path yields
        // null.
        assertNull(JsonUtil.getStringByPath(json, "weather", "temperature"));
    }

    @Test
    public void anHttpErrorFinishesTheTaskWithAnError() {
        JsonLoadTask task = new JsonLoadTask(url("/missing?request=current"));
        task.start();
        runUntil(task);

        assertTrue(task.isFinished());
        assertNotNull(task.getError());
        // After a 404 the task still finishes, with an error set and no JSON.
        assertNull(task.getJson());
    }
}
