/*
 * Builds four EggLanternPart children, "lantern1" to "lantern4", each created with 225. While
 * attached, it follows the holiday landscape's wind model: each change recomputes a clamped,
 * shaped wind force and then calls onWindChange on every EggLanternPart child. The cached force is
 * exposed through getWindForce.
 */
package yo.lib.decor;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.physics.MathUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.util.DynamicWindModel;

public class KioskPart extends LandscapePart {

    private float windForce;

    public KioskPart () {
        for (int i = 0; i < 4; i++) {
            String name = "lantern" + (i + 1);
            LandscapePart lanternPart = new EggLanternPart(225, name);
            add(lanternPart);
        }
    }

    @Override
    protected void doAttach () {
        windForce = computeWind();
        getWindModel().onChange.add(windChangeListener);
    }

    @Override
    protected void doDetach () {
        // The same listener instance added in doAttach must be removed here.
        getWindModel().onChange.remove(windChangeListener);
    }

    private EventListener windChangeListener = new EventListener() {

        @Override
        public void onEvent (Event event) {
            // Updated before the loop, so a child that reads getWindForce during onWindChange sees
            // the new value.
            windForce  = computeWind();
            int size = myChildren.size();
            for (int i = 0; i < size; i++) {
                LandscapePart child = myChildren.get(i);
                if (child instanceof EggLanternPart) {
                    EggLanternPart lantern = (EggLanternPart)child;
                    lantern.onWindChange();
                }
            }
        }
    };

    private float computeWind () {
        DynamicWindModel windModel = getWindModel();
        float windForce = windModel.getSpeed();
        // Clamp the wind speed to the limit, keeping its sign
        float windForceLimit = 8;
        // Keeps the speed within -8..8 before shaping. For example, -12 becomes -8 and 5 stays 5.
        if (Math.abs(windForce) > windForceLimit) {
            windForce = windForce > 0 ?  windForceLimit : -windForceLimit;
        }
        windForce = MathUtil.scaleBySignedSquare(windForce, 3);
        return windForce;
    }

    private DynamicWindModel getWindModel () {
        // The cast requires this part to sit in a HolidayLandscape.
        HolidayLandscape landscape = (HolidayLandscape)getLandscape();
        return landscape.getWindModel();
    }

    public float getWindForce () {
        return windForce;
    }
}
