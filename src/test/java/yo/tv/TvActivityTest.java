package yo.tv;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV app as the launcher starts it: the landscape's GL view fills the content, and the
 * navigation opens with the selected location in its list.
 */
@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    @Test
    public void startShowsTheLandscapeAndTheNavigation() {
        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        TvRootFragment root = (TvRootFragment) activity.getFragmentManager().findFragmentById(R.id.tv_root_fragment);

        ViewGroup content = root.getContentFragment().getView().findViewById(R.id.main_content);
        assertTrue(content.getChildCount() > 0 && content.getChildAt(0) instanceof GLSurfaceView);

        root.showNavigation();
        shadowOf(Looper.getMainLooper()).idle();
        NavigationFragment navigation = (NavigationFragment) root.getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
        assertEquals(View.VISIBLE, navigation.getView().getVisibility());
        LocationManager locations = Host.getInstance().getHostModel().getLocationManager();
        LocationListAdapter list = (LocationListAdapter) navigation.getLocationList().getAdapter();
        assertNotEquals(-1, list.indexOfLocation(locations.resolveId(locations.getSelectedId())));
    }
}
