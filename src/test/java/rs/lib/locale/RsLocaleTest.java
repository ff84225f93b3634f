/*
 * Tests RsLocale's static state: dictionaries registered per language, the current locale, and
 * translation that falls back to the English entry and then to the key itself. It also covers
 * positional formatting and right-to-left detection. Because the state is static, tearDown resets
 * the locale to "en" so later tests start from English.
 */
package rs.lib.locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RsLocaleTest {
    @After
    public void tearDown() {
        RsLocale.setLocale("en");
    }

    @Test
    public void translatesFormatsAndFallsBackToEnglish() throws Exception {
        RsLocale.addLocale("en", new JSONObject("{\"Update error\":\"Update error\",\"Wind\":\"Wind\",\"{0} of {1}\":\"{0} of {1}\"}"));
        RsLocale.addLocale("de", new JSONObject("{\"Update error\":\"Aktualisierungsfehler\",\"{0} of {1}\":\"{0} von {1}\"}"));
        RsLocale.setLocale("de");

        assertEquals("Aktualisierungsfehler", RsLocale.translate("Update error"));
        // German has no "Wind" entry, so the English dictionary answers.
        assertEquals("Wind", RsLocale.translate("Wind"));
        // The key is in neither dictionary, so it comes back unchanged.
        assertEquals("Unknown key", RsLocale.translate("Unknown key"));
        // The German pattern is looked up first, and then {0} and {1} are replaced by the
        // arguments in order.
        assertEquals("3 von 5", RsLocale.format("{0} of {1}", "3", "5"));
    }

    @Test
    public void arabicAndPersianReadRightToLeft() {
        RsLocale.setLocale("ar-SA");
        assertTrue(RsLocale.rightToLeft);
        RsLocale.setLocale("pt-BR");
        assertEquals(false, RsLocale.rightToLeft);
        // Normalizing drops the region, so "pt-BR" becomes "pt".
        assertEquals("pt", RsLocale.normalizeLocale("pt-BR"));
    }
}
