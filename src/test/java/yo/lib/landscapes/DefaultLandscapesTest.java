/*
 * Checks the bundled landscape table in DefaultLandscapes against the app's assets, along with two
 * helpers: buildInfo, which gives null for a manifest that does not parse, and isCatalogId, which
 * matches ids by prefix. AppContext is set up before each test. The first test walks every entry,
 * builds its info from the landscape asset folder, then opens the files that info points to.
 */
package yo.lib.landscapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.AppContext;

import yo.lib.outdoor.ParkLandscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.SkyLandscape;

/**
 * Runs with the plain Application class in place of the app's own, so AppContext is handed the
 * application by hand before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DefaultLandscapesTest {

	@Before
	public void setUp() {
		AppContext.initialize(RuntimeEnvironment.getApplication());
	}

	@Test
	public void everyBundledManifestGivesAnInfoWithItsClassFolderSeasonArtAndThumbnail() throws Exception {
		for (DefaultLandscapes.LandscapeEntry entry : DefaultLandscapes.entries) {
			LandscapeInfo info = DefaultLandscapes.buildInfo("landscape", entry);
			assertNotNull(entry.manifestJson, info);
			String id = info.getId();
			assertTrue(id, Arrays.asList(DefaultLandscapes.packageIds).contains(id));
			assertEquals(entry.landscapeClass, info.getLandscapeClass());
			// The folder is the id without the catalog prefix, e.g. com.yowindow.town gives
			// landscape/town.
			String folder = "landscape/" + id.substring("com.yowindow.".length());
			assertEquals(folder, info.getLocalPath());
			assertTrue(id, info.getManifest().getHorizonLevel() > 0);
			// the organizer's grid shows the thumbnail that the id's last part names
			RuntimeEnvironment.getApplication().getAssets().open("landscape/thumb/landscape_thumb_" + id.substring(id.lastIndexOf('.') + 1) + ".jpg").close();
			// A sky landscape has no season art, so only its thumbnail is required.
			if (entry.landscapeClass == SkyLandscape.class) continue;
			for (String season : new String[] {"winter", "spring", "summer", "autumn", "naked"}) {
				// open throws when the asset is missing, so opening and closing each season's file
				// is the check itself.
				InputStream in = RuntimeEnvironment.getApplication().getAssets().open(folder + "/" + season + ".bin");
				in.close();
			}
		}
	}

	@Test
	public void manifestThatDoesNotParseGivesNull() {
		// The manifest breaks off after a comma, so it cannot parse, and buildInfo must return
		// null rather than throw.
		assertNull(DefaultLandscapes.buildInfo("landscape",
				new DefaultLandscapes.LandscapeEntry(ParkLandscape.class, "{name: \"Broken\", ")));
	}

	@Test
	public void catalogIdsAreThoseStartingWithTheCatalogPrefix() {
		assertTrue(DefaultLandscapes.isCatalogId("com.yowindow.town"));
		// The prefix must stand at the start, so containing it elsewhere is not enough, and null
		// gives false rather than an exception.
		assertFalse(DefaultLandscapes.isCatalogId("x.com.yowindow.town"));
		assertFalse(DefaultLandscapes.isCatalogId(null));
	}
}
