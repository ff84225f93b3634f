/*
 * Derives a fluctuating wind speed from a stage model's weather and republishes it. It listens to
 * the model's change signal, and on a full or weather delta feeds the 2D wind speed and gust speed
 * into a DynamicWindSpeedGenerator as a base value, a swing radius and an interpolation functor.
 * The generator runs at 5 fps while play is on, and each of its value changes is re-dispatched
 * through onChange for callers of getSpeed. Only one stage model is attached at a time, and
 * dispose detaches both listeners.
 */
package yo.lib.stage.util;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;

import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class DynamicWindModel {
    private YoStageModel myStageModel;
    private DynamicWindSpeedGenerator myGenerator;

    /**
     * Recomputes the generator only when the delta covers everything or the weather; other deltas
     * leave the wind untouched.
     */
    private EventListener onStageModelChange = new EventListener() {
        public void onEvent(Event event) {

            ValueEvent e = (ValueEvent)event;
            if (myStageModel == null)
                return;

            YoStageModelDelta delta = (YoStageModelDelta)e.value;

            if (delta.all || delta.weather) {
                update();
            }
        }
    };

    private EventListener onWindGeneratorChange = new EventListener() {
        public void onEvent(Event event) {
            onChange.dispatch(null);
        }
    };

    public Signal onChange = new Signal();

    public DynamicWindModel() {
        myGenerator = new DynamicWindSpeedGenerator();
        myGenerator.setFps(5);
        myGenerator.onChange.add(onWindGeneratorChange);
    }

    public void dispose() {

        if (myGenerator == null) {
            Log2.warn("DynamicWindModel.dispose(), myGenerator instanceof null, skipped");
            return;
        }

        myGenerator.onChange.remove(onWindGeneratorChange);
        myGenerator.dispose();
        myGenerator = null;

        if (myStageModel != null) {
            myStageModel.onChange.remove(onStageModelChange);
            myStageModel = null;
        }

    }



    /**
     * A second non-null model is rejected with a warning, so swapping models means passing null
     * first and then the new model.
     */
    public void setStageModel(YoStageModel value) {

        if (myStageModel != null && value != null) {
            Log2.warn("DynamicWindModel, stageModel is already set");
            return;
        }

        if (myStageModel == value) return;

        if (myStageModel != null) {
            myStageModel.onChange.remove(onStageModelChange);
        }

        myStageModel = value;

        if (myStageModel != null) {
            myStageModel.onChange.add(onStageModelChange);
        }

        if (myStageModel != null) {
            update();
        }

    }

    private void update() {
        if (myStageModel == null) return;

        float baseValue = myStageModel.getWindSpeed2d();
        if (Float.isNaN(baseValue)) baseValue = 0;

        float lowerBound = myStageModel.momentModel.weather.wind.gustsSpeed.getValue();
        if (Float.isNaN(lowerBound)) lowerBound = 0;

        // The upward swing is 20% of the base unless gusts exceed it: base 10 with gusts 0 gives
        // radius 2, while base 10 with gusts 15 gives radius 5, so peaks can reach the gust speed.
        float hiRadius = Math.abs(0.2f * baseValue);
        if (Math.abs(lowerBound) > Math.abs(baseValue)) {
            hiRadius = Math.abs(lowerBound) - Math.abs(baseValue);
        }

        // Zero starting velocity and acceleration equal to the base speed make stronger winds move
        // between random targets faster.
        float alpha = Math.abs(baseValue / 1f);
        DynamicWindSpeedGenerator.InterpolationFunctor fn = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(0f * alpha, alpha);

        // setRadius sets both radii, so the downward swing equals the upward one.
        myGenerator.setRadius(hiRadius);
        myGenerator.setInterpolationFunctor(fn);
        myGenerator.setBaseValue(baseValue);
    }

    /**
     * Stays at the base value set by update until play ticks start moving it.
     */
    public float getSpeed() {
        return myGenerator.getValue();
    }

    public void setPlay(boolean value) {
        myGenerator.setPlay(value);
    }

    public boolean getPlay() {
        return myGenerator.isPlay();
    }

}
