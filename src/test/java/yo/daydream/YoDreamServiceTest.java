package yo.daydream;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import yo.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The screen saver as the system attaches it to its window: the scene's GL view fills its content.
 */
@RunWith(RobolectricTestRunner.class)
public class YoDreamServiceTest {
    @Test
    public void attachedDreamShowsTheStage() {
        YoDreamService service = Robolectric.buildService(YoDreamService.class).create().get();
        // The system gives a dream a window of its own before attaching it; an activity's window
        // stands for it here.
        Activity windowOwner = Robolectric.buildActivity(Activity.class).setup().get();
        ReflectionHelpers.setField(service, "mWindow", windowOwner.getWindow());

        service.onAttachedToWindow();

        ViewGroup content = service.findViewById(R.id.main_content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
        service.onDetachedFromWindow();
    }
}
