/*
 * Shows a monument and its sweeper figure, adapting both to holidays. The whole display hides
 * while new-year garlands are shown. On Valentine's Day an AngelPart child is added, and the
 * sweeper hides whenever garlands or the angel are present. Day changes and garland visibility
 * changes rerun refreshDecor, while light changes only recolour the sweeper and base at distance
 * 225.
 */
package yo.lib.decor;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.moment.MomentDay;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class MonumentPart extends LandscapePart {
    private DisplayObject sweeper;
    private LandscapePart angelPart;

    private EventListener garlandsListener = new EventListener() {

        @Override
        public void onEvent (Event event) {
            refreshDecor();
        }
    };
    /**
     * Last holiday decor applied, "angel" or null. Comparing against it makes the angel part be
     * created or disposed only when the holiday changes.
     */
    private String holidayName = null;

    public MonumentPart (String name) {
        super(name);
    }

    @Override
    protected void doInit () {
        setDistance(270);
    }

    @Override
    protected void doAttach () {
        refreshDecor();
        stageModel.newYearMonitor.onGarlandsVisibleChange.add(garlandsListener);
    }

    @Override
    protected void doDetach () {
        stageModel.newYearMonitor.onGarlandsVisibleChange.remove(garlandsListener);
    }

    @Override
    protected void doStageModelChange (YoStageModelDelta delta) {
        if (delta.all || delta.day) {
            refreshDecor();
        }
        else if (delta.light) {
            updateColors();
        }
    }

    private void refreshDecor () {
        getDob().setVisible(!stageModel.newYearMonitor.toShowGarlands());
        String holiday = stageModel.getDay().isNotableDate(MomentDay.VALENTINE) ? "angel" : null;
        LandscapePart angel = null;
        // Skipped when the holiday is unchanged. Going from "angel" to null leaves angel null, so
        // the old part is disposed and angelPart cleared; going from null to "angel" adds a fresh
        // AngelPart.
        if (!CoreUtil.equalsNullSafe(holidayName, holiday)) {
            holidayName = holiday;
            if (CoreUtil.equalsNullSafe(holiday, "angel")) {
                angel = new AngelPart("angel");
            }
            if (angelPart != angel) {
                if (angelPart != null) {
                    angelPart.dispose();
                }
                angelPart = angel;
                if (angel != null) {
                    add(angel);
                }
            }
        }
        DisplayObjectContainer c = getContentContainer();
        DisplayObject childByName = c.getChildByName("sweeper");
        // The sweeper shows only when neither garlands nor the angel are present. It is stored in
        // sweeper here, so refreshDecor must run before updateColors reads it, as doAttach does.
        childByName.setVisible(!stageModel.newYearMonitor.toShowGarlands() && angelPart == null);
        sweeper = childByName;
        updateColors();
    }

    private void updateColors () {
        // A hidden sweeper is not recoloured. Because refreshDecor recolours after changing
        // visibility, it is up to date once it shows again.
        if (sweeper.isVisible()) {
            recolor(sweeper);
        }
        DisplayObjectContainer c = getContentContainer();
        DisplayObject base = c.getChildByName("base");
        recolor(base);
    }

    private void recolor (DisplayObject base) {
        DisplayObject snow = null;
        if (base instanceof DisplayObjectContainer) {
            snow = ((DisplayObjectContainer)base).getChildByName("snow");
        }
        DisplayObject body;
        // A container base with a "snow" child gets the snow tinted with the "snow" key, and its
        // "body" child tinted as ground. Otherwise the whole base takes the ground tint.
        if (snow != null) {
            float[] cf = snow.requestColorTransform();
            stageModel.findColorTransform(cf, 225, "snow");
            snow.applyColorTransform();
            body = ((DisplayObjectContainer)base).getChildByName("body");
        }
        else {
            body = base;
        }
        float[] cf = body.requestColorTransform();
        stageModel.findColorTransform(cf, 225, "ground");
        body.applyColorTransform();
    }
}
