/*
 * Tests that UnitManager formats server values in the chosen unit system. With "us", temperature
 * is converted to Fahrenheit, wind speed uses "mph", and the unit is shown on request. With "cwf",
 * values stay metric and no degree sign is used.
 */
package rs.lib.unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.AppContext;
import rs.lib.units.UnitManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnitSystemsTest {
    @Before
    public void setUp() {
        AppContext.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void formatsServerValuesInTheChosenSystem() {
        UnitSystems units = UnitManager.getInstance();
        units.setSystem("us");
        assertTrue(units.getSystem().isImperial());
        assertEquals("mph", units.getSystem().getPostfix("wind_speed"));
        // 20 × 9 / 5 + 32 = 68, and true appends the unit "°F".
        assertEquals("68°F", units.formatValue("temperature", 20, true));
        // -20 × 9 / 5 + 32 = -4, and false leaves out the unit.
        assertEquals("-4", units.formatValue("temperature", -20, false));

        units.setSystem("cwf");
        assertTrue(units.getSystem().isMetric());
        assertFalse(units.getSystem().hasDegreeSign());
        // -0.4 rounds to 0 and prints as "0", not "-0".
        assertEquals("0", units.formatValue("temperature", -0.4f, false));
    }
}
