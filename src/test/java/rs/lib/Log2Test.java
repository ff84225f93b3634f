/*
 * Checks two things about Log2: its errors reach the error signal as ValueEvents and also reach
 * the log buffer, and throwOnError turns an error into a RuntimeException. The error signal,
 * throwOnError and logBufferEnabled are all static, so tearDown puts them back after each test.
 * Without that, the listener and the flags would carry over into later tests.
 */
package rs.lib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Log2Test {
    /**
     * Holds the value of each ValueEvent from the error signal, in the order the errors were
     * raised.
     */
    private final List<Object> errors = new ArrayList<>();
    private final EventListener listener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            errors.add(((ValueEvent) event).value);
        }
    };

    @After
    public void tearDown() {
        Log2.getErrorSignal().remove(listener);
        Log2.throwOnError = false;
        Log2.logBufferEnabled = false;
    }

    @Test
    public void errorsReachTheErrorSignalAndTheLogBuffer() {
        Log2.getErrorSignal().add(listener);
        Log2.logBufferEnabled = true;
        Log2.log("plain line");
        Log2.error("first failure");
        // Expected on the signal as the message and the details joined by a newline, "second
        // failure\ndetails".
        Log.severe("second failure", "details");
        Log2.logException(new IllegalStateException("broken"));

        // Three values: log adds a line to the buffer only, while error, severe and logException
        // each add one error.
        assertEquals(3, errors.size());
        assertEquals("first failure", errors.get(0));
        assertEquals("second failure\ndetails", errors.get(1));
        assertTrue(((String) errors.get(2)).startsWith("java.lang.IllegalStateException: broken"));
        // Needs logBufferEnabled set before the calls; each entry in logText ends with a newline.
        assertTrue(Log2.logText.contains("plain line\nfirst failure\n"));
    }

    @Test
    public void throwOnErrorTurnsAnErrorIntoAnException() {
        Log2.throwOnError = true;
        try {
            Log2.error("fatal");
            // Reached only if error returns instead of throwing; the catch then expects the error
            // text as the exception's message.
            fail();
        } catch (RuntimeException e) {
            assertEquals("fatal", e.getMessage());
        }
    }
}
