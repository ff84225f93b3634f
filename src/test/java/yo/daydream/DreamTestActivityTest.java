package yo.daydream;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import yo.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The screen saver's scene started in its test activity: the stage's GL view fills the content.
 */
@RunWith(RobolectricTestRunner.class)
public class DreamTestActivityTest {
    @Test
    public void startPutsTheStageViewIntoTheContent() {
        ActivityController<DreamTestActivity> controller = Robolectric.buildActivity(DreamTestActivity.class).setup();
        ViewGroup content = controller.get().findViewById(R.id.main_content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
        controller.pause().stop().destroy();
    }
}
