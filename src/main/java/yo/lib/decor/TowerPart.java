/*
 * Tints a distant tower by the stage model at distance 1500. The "body" gets the default transform
 * and the optional "snow" child the "snow" transform. The "lights" child is shown only when it is
 * dark for humans and then takes the "light" transform. The stage's view, projection and world
 * matrix arrays serve as the buffers handed to findColorTransform.
 */
package yo.lib.decor;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.Stage;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class TowerPart extends LandscapePart {

    public TowerPart (String name) {
        super(name);
        setDistance(1500);
    }

    @Override
    protected void doAttach () {
        updateColors();
    }

    @Override
    protected void doDetach () {
    }

    @Override
    protected void doStageModelChange (YoStageModelDelta delta) {
        if (delta.all || delta.light) {
            updateColors();
        }
    }

    private void updateColors () {
        boolean isNight = stageModel.light.isDarkForHuman();
        float[] cf = Stage.getCurrent().viewMatrix;
        // The body transform is applied before cf is reassigned to the world matrix for the snow.
        stageModel.findColorTransform(cf, 1500);
        float[] nightCf = Stage.getCurrent().projectionMatrix;
        stageModel.findColorTransform(nightCf, 1500, "light");
        DisplayObject lights = getContentContainer().getChildByName("lights");
        DisplayObject body = getContentContainer().getChildByName("body");
        ColorTransform.apply(body, cf);
        DisplayObject snow = getContentContainer().getChildByName("snow");
        if (snow != null) {
            cf = Stage.getCurrent().worldMatrix;
            stageModel.findColorTransform(cf, 1500, "snow");
            ColorTransform.apply(snow, cf);
        }
        // The night transform is computed even in daylight, but is applied only when the lights
        // are visible.
        lights.setVisible(isNight);
        if (isNight) {
            ColorTransform.apply(lights, nightCf);
        }
    }
}
