/*
 * Runs one check against both inspector types. It sets a debug weather of 18, builds the inspector
 * from the moment model with the given constructor, lays it out 400 wide, renders a frame and
 * reads the temperature text.
 */
package yo.lib.ui.inspector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.Function;

import rs.lib.render.StageTestSupport;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.UiTestSupport;
import yo.lib.ui.inspector.classic.ClassicInspector;
import yo.lib.ui.inspector.phone.PhoneInspector;

import static org.junit.Assert.assertEquals;

/** The inspectors show the temperature of the model's weather, in the user's units (18 °C is 64 °F here) */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InspectorTest {

    @Test
    public void phoneInspectorShowsTheWeatherOfTheModel() throws Throwable {
        assertShowsTemperature(PhoneInspector::new);
    }

    @Test
    public void classicInspectorShowsTheWeatherOfTheModel() throws Throwable {
        assertShowsTemperature(ClassicInspector::new);
    }

    private void assertShowsTemperature(Function<MomentModel, Inspector> create) throws Throwable {
        UiTestSupport model = new UiTestSupport();
        // The JSON sets only a temperature value, the string "18". Converted, 18 × 9/5 + 32 =
        // 64.4, and the inspector shows "64".
        model.setWeather("{\"temperature\":{\"value\":\"18\"}}");
        StageTestSupport.onRenderThread((renderer, stage) -> {
            UiTestSupport.startLibrary(renderer, stage);
            // PhoneInspector::new and ClassicInspector::new both fit Function<MomentModel,
            // Inspector>.
            Inspector inspector = create.apply(model.momentModel);
            stage.addChild(inspector);
            inspector.setWidth(400);
            inspector.validate();
            StageTestSupport.frame(renderer);
            assertEquals("64", inspector.getTemperatureTxt().getText());
        });
        model.dispose();
    }
}
