/*
 * Lights the windows of a distant district layer. On attach it builds one BuildingLights display
 * and hangs it under the content container's "body" child, or under the container itself if there
 * is no such child. It then fills the lights' window sheet from twenty hand-placed grids, whose
 * vector coordinates are multiplied by the landscape's vector scale. Once the sheet is completed,
 * the moment, location info and colours are pushed to it. Later stage-model changes refresh either
 * everything tied to the moment or only the colours. Play state is forwarded to the lights, and
 * detaching removes and disposes them, so every attach rebuilds the whole set.
 */
package yo.lib.decor;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Stage;

import yo.lib.effects.building.lights.BlFactory;
import yo.lib.effects.building.lights.BuildingLights;
import yo.lib.effects.building.lights.BuildingWindowSheet;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class DistrictPart extends LandscapePart {
    private BuildingLights lights;
    private BuildingWindowSheet windows;
    /**
     * Vector-to-display multiplier, read once per attach. Every grid method multiplies all its
     * coordinates by it, so it must be set before the first grid runs.
     */
    private float scale;

    public DistrictPart (String name) {
        super(name);
        // Both distances are 1200, the same value updateColors passes when it asks for the
        // distance colour transforms.
        setParallaxDistance(1200);
        setDistance(1200);
    }

    @Override
    protected void doAttach () {
        // 467 equals the total number of windows the twenty grid methods add. For example, grid 6
        // alone adds 16 rows x 5 columns = 80, and grid 10 adds 18 + 20 = 38. Keep it equal to
        // that sum when changing any grid's rows or columns.
        lights = new BuildingLights(467);
        windows = lights.windowSheet;
        lights.name = "Ozerki";
        // Prefers the named "body" child as parent for the lights, falling back to the content
        // container. The cast expects "body", when present, to be a container.
        DisplayObjectContainer c = (DisplayObjectContainer)getContentContainer().getChildByName("body");
        if (c == null) {
            c = getContentContainer();
        }
        c.addChild(lights);
        scale = getVectorScale();
        addWindowGrid1();
        addWindowGrid2();
        addWindowGrid3();
        addWindowGrid4();
        addWindowGrid5();
        addWindowGrid6();
        addWindowGrid7();
        addWindowGrid8();
        addWindowGrid9();
        addWindowGrid10();
        addWindowGrid11();
        addWindowGrid12();
        addWindowGrid13();
        addWindowGrid14();
        addWindowGrid15();
        addWindowGrid16();
        addWindowGrid17();
        addWindowGrid18();
        addWindowGrid19();
        addWindowGrid20();
        // Runs only after all twenty grids have added their windows and before updateMoment, so
        // the sheet is finished before the lights get a moment and colours.
        windows.complete();
        updateMoment();
    }

    @Override
    protected void doDetach () {
        // The parent is read back from the lights because doAttach may have placed them under
        // either "body" or the content container.
        DisplayObjectContainer p = lights.parent;
        p.removeChild(lights);
        lights.dispose();
        lights = null;
    }

    @Override
    protected void doPlay (boolean value) {
        // The lights exist only between doAttach and doDetach, so play changes are expected while
        // attached.
        lights.setPlay(value);
    }

    @Override
    protected void doStageModelChange (YoStageModelDelta delta) {
        // A full or moment change goes through updateMoment, which already recolours. The
        // light-only branch is therefore an else, so colours are not computed twice.
        if (delta.all || (delta.momentModelDelta != null && delta.momentModelDelta.moment)) {
            updateMoment();
        }
        else if (delta.light) {
            updateColors();
        }
    }

    private void updateMoment () {
        lights.setMoment(stageModel.moment);
        lights.setLocationInfo(stageModel.getLocation().getInfo());
        // Recolouring here means every moment update also leaves the tints current.
        updateColors();
    }

    private void updateColors () {
        // When a "body_mc" child exists, it and an optional "snow_mc" child are tinted separately,
        // the snow with the "snow" key. Otherwise the whole content container gets the
        // distance-1200 tint.
        DisplayObjectContainer c = getContentContainer();
        DisplayObject body = c.getChildByName("body_mc");
        if (body == null) {
            body = c;
        }
        else {
            DisplayObject snow = c.getChildByName("snow_mc");
            if (snow != null) {
                setDistanceColorTransform(snow, 1200, "snow");
            }
        }
        setDistanceColorTransform(body, 1200);
        // The stage's viewMatrix array is handed to findColorTransform with the "light" key at
        // distance 1200, and then to the lights' air colour update.
        float[] cf = Stage.getCurrent().viewMatrix;
        stageModel.findColorTransform(cf, 1200, "light");
        lights.updateAirColorTransform(cf);
    }

    /**
     * Four rows of three windows; all numbers are vector units times scale. The gaps come from
     * where the next column and row start: dx = 31.2 - (16.35 + 10.55) = 4.3 and dy = 42.25 -
     * (26.25 + 6.45) = 9.55. So column 2 starts at 31.2 and row 2 at 42.25.
     */
    private void addWindowGrid1 () {
        float x0 = 16.35f * scale;
        float x = x0;
        float y = 26.25f * scale;
        float w = 10.55f * scale;
        float h = 6.45f * scale;
        float dx = 31.2f * scale - (x0 + w);
        float dy = 42.25f * scale - (y + h);
        for (int row = 0; row < 4; row++) {
            x = x0;
            for (int col = 0; col < 3; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                // Width and height are rounded up to whole units, while x and y stay fractional
                // and advance by the unrounded size. A window can therefore be up to one unit
                // wider than its step.
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Four rows of three windows with dx of 0, so each row is a strip of touching windows. Rows
     * are dy = 61.8 - (52.25 + 4.6) = 4.95 apart.
     */
    private void addWindowGrid2 () {
        float x0 = 62 * scale;
        float x = x0;
        float y = 52.25f * scale;
        float w = 8.766666f * scale;
        float h = 4.6f * scale;
        float dx = 0;
        float dy = 61.8f * scale - (y + h);
        for (int row = 0; row < 4; row++) {
            x = x0;
            for (int col = 0; col < 3; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Four rows of two touching windows, with a row pitch of h + dy = 71.55 - 64.3 = 7.25.
     */
    private void addWindowGrid3 () {
        float x0 = 94.25f * scale;
        float x = x0;
        float y = 64.3f * scale;
        float w = 7.4f * scale;
        float h = 3.95f * scale;
        float dx = 0;
        float dy = 71.55f * scale - (y + h);
        for (int row = 0; row < 4; row++) {
            x = x0;
            for (int col = 0; col < 2; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Six rows of three. The column pitch is 143.75 - 131.4 = 12.35 and the row pitch is 29.6 -
     * 15.25 = 14.35.
     */
    private void addWindowGrid4 () {
        float x0 = 131.4f * scale;
        float x = x0;
        float y = 15.25f * scale;
        float w = 8.75f * scale;
        float h = 5.8f * scale;
        float dx = 143.75f * scale - (x0 + w);
        float dy = 29.6f * scale - (y + h);
        for (int row = 0; row < 6; row++) {
            x = x0;
            for (int col = 0; col < 3; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Five rows of three touching windows, with a row pitch of 52.4 - 42.85 = 9.55.
     */
    private void addWindowGrid5 () {
        float x0 = 171.9f * scale;
        float x = x0;
        float y = 42.85f * scale;
        float w = 8.783334f * scale;
        float h = 4.6f * scale;
        float dx = 0;
        float dy = 52.4f * scale - (y + h);
        for (int row = 0; row < 5; row++) {
            x = x0;
            for (int col = 0; col < 3; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * The largest block: sixteen rows of five touching windows, 80 in all, with a row pitch of
     * 34.15 - 28.15 = 6.0.
     */
    private void addWindowGrid6 () {
        float x0 = 292.35f * scale;
        float x = x0;
        float y = 28.15f * scale;
        float w = 7.25f * scale;
        float h = 3.3f * scale;
        float dx = 0;
        float dy = 34.15f * scale - (y + h);
        for (int row = 0; row < 16; row++) {
            x = x0;
            for (int col = 0; col < 5; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Seven rows of three touching windows, with a row pitch of 37.6 - 28.5 = 9.1.
     */
    private void addWindowGrid7 () {
        float x0 = 432.9f * scale;
        float x = x0;
        float y = 28.5f * scale;
        float w = 8.766666f * scale;
        float h = 4.6f * scale;
        float dx = 0;
        float dy = 37.6f * scale - (y + h);
        for (int row = 0; row < 7; row++) {
            x = x0;
            for (int col = 0; col < 3; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Four rows of three touching windows, with a row pitch of 53.15 - 45.55 = 7.6.
     */
    private void addWindowGrid8 () {
        float x0 = 472.95f * scale;
        float x = x0;
        float y = 45.55f * scale;
        float w = 8.316667f * scale;
        float h = 5.58f * scale;
        float dx = 0;
        float dy = 53.15f * scale - (y + h);
        for (int row = 0; row < 4; row++) {
            x = x0;
            for (int col = 0; col < 3; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Three rows of windows in pairs. dx is subtracted from the start of the second pair, so dx =
     * 589.15 - (2 x 7.575 + 572.65) = 1.35.
     */
    private void addWindowGrid9 () {
        float x0 = 572.65f * scale;
        float x = x0;
        float y = 48.9f * scale;
        float w = 7.575f * scale;
        float h = 4.55f * scale;
        float dx = 589.15f * scale - (2 * w + x0);
        float dy = 58.4f * scale - (y + h);
        for (int row = 0; row < 3; row++) {
            x = x0;
            for (int col = 0; col < 4; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w;
                // The gap is added only after column 1, so columns 0-1 and 2-3 touch and column 2
                // lands at 589.15.
                if (col == 1) {
                    x += dx;
                }
            }
            y += h + dy;
        }
    }

    /**
     * Two blocks sharing w, h, dx and dy. The first block is three rows of six windows in pairs,
     * with dx = 621.7 - (2 x 7.575 + 605.2) = 1.35 added after every second column.
     */
    private void addWindowGrid10 () {
        float x0 = 605.2f * scale;
        float x = x0;
        float y = 53.35f * scale;
        float w = 7.575f * scale;
        float h = 4.6f * scale;
        float dx = 621.7f * scale - (2 * w + x0);
        float dy = 62.9f * scale - (y + h);
        for (int row = 0; row < 3; row++) {
            x = x0;
            for (int col = 0; col < 6; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w;
                if ((col + 1) % 2 == 0) {
                    x += dx;
                }
            }
            y += h + dy;
        }
        // The second block starts at x 621.7, the same x as column 2 of the first block. It also
        // keeps the y where the first loop stopped: 53.35 + 3 x 9.55 = 82.0.
        x0 = 621.7f * scale;
        x = x0;
        int cols = 4;
        for (int row = 0; row < 7; row++) {
            x = x0;
            for (int col = 0; col < cols; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w;
                if ((col + 1) % 2 == 0) {
                    x += dx;
                }
            }
            // Only row 0 of this block uses the carried-over y. Row 1 jumps to the authored 94.85,
            // and later rows step by h + dy.
            if (row == 0) {
                y = 94.85f * scale;
            }
            else {
                y += h + dy;
            }
            // From row 3 to row 6 only the right-hand pair remains: 638.2 = 621.7 + 2 x 7.575 +
            // 1.35 is where that pair starts. This works because x is reset from x0 at the top of
            // each row, giving 3 x 4 + 4 x 2 = 20 windows here.
            if (row == 2) {
                x0 = 638.2f * scale;
                cols = 2;
            }
        }
    }

    /**
     * Eight rows of five touching windows, with a row pitch of 77.05 - 69.45 = 7.6.
     */
    private void addWindowGrid11 () {
        float x0 = 665.05f * scale;
        float x = x0;
        float y = 69.45f * scale;
        float w = 9.74f * scale;
        float h = 5.58f * scale;
        float dx = 0;
        float dy = 77.05f * scale - (y + h);
        for (int row = 0; row < 8; row++) {
            x = x0;
            for (int col = 0; col < 5; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Six rows of three wide windows. The column pitch is 765.5 - 746.8 = 18.7 and the row pitch
     * is 40.95 - 29.5 = 11.45.
     */
    private void addWindowGrid12 () {
        float x0 = 746.8f * scale;
        float x = x0;
        float y = 29.5f * scale;
        float w = 13.3f * scale;
        float h = 4.6f * scale;
        float dx = 765.5f * scale - (x0 + w);
        float dy = 40.95f * scale - (y + h);
        for (int row = 0; row < 6; row++) {
            x = x0;
            for (int col = 0; col < 3; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Eight rows of five touching windows, with a row pitch of 56.1 - 48.5 = 7.6.
     */
    private void addWindowGrid13 () {
        float x0 = 811.45f * scale;
        float x = x0;
        float y = 48.5f * scale;
        float w = 11.96f * scale;
        float h = 5.58f * scale;
        float dx = 0;
        float dy = 56.1f * scale - (y + h);
        for (int row = 0; row < 8; row++) {
            x = x0;
            for (int col = 0; col < 5; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Eight rows of five touching windows, with a row pitch of 56.7 - 50.15 = 6.55.
     */
    private void addWindowGrid14 () {
        float x0 = 906.95f * scale;
        float x = x0;
        float y = 50.15f * scale;
        float w = 8.76f * scale;
        float h = 3.15f * scale;
        float dx = 0;
        float dy = 56.7f * scale - (y + h);
        for (int row = 0; row < 8; row++) {
            x = x0;
            for (int col = 0; col < 5; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Six rows of four touching windows, with a row pitch of 27.8 - 16.45 = 11.35.
     */
    private void addWindowGrid15 () {
        float x0 = 959.25f * scale;
        float x = x0;
        float y = 16.45f * scale;
        float w = 8.6375f * scale;
        float h = 5.45f * scale;
        float dx = 0;
        float dy = 27.8f * scale - (y + h);
        for (int row = 0; row < 6; row++) {
            x = x0;
            for (int col = 0; col < 4; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Same size, spacing and height as grid 15, shifted right by 1002.8 - 959.25 = 43.55.
     */
    private void addWindowGrid16 () {
        float x0 = 1002.8f * scale;
        float x = x0;
        float y = 16.45f * scale;
        float w = 8.6375f * scale;
        float h = 5.45f * scale;
        float dx = 0;
        float dy = 27.8f * scale - (y + h);
        for (int row = 0; row < 6; row++) {
            x = x0;
            for (int col = 0; col < 4; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Same window size as grid 1. The column pitch is 1058.55 - 1043.7 = 14.85 and the row pitch
     * is 73.7 - 57.7 = 16.0.
     */
    private void addWindowGrid17 () {
        float x0 = 1043.7f * scale;
        float x = x0;
        float y = 57.7f * scale;
        float w = 10.55f * scale;
        float h = 6.45f * scale;
        float dx = 1058.55f * scale - (x0 + w);
        float dy = 73.7f * scale - (y + h);
        for (int row = 0; row < 4; row++) {
            x = x0;
            for (int col = 0; col < 3; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Six rows of three. The column pitch is 1111.85 - 1102.55 = 9.3 and the row pitch is 43.15 -
     * 29.75 = 13.4.
     */
    private void addWindowGrid18 () {
        float x0 = 1102.55f * scale;
        float x = x0;
        float y = 29.75f * scale;
        float w = 6.65f * scale;
        float h = 5.4f * scale;
        float dx = 1111.85f * scale - (x0 + w);
        float dy = 43.15f * scale - (y + h);
        for (int row = 0; row < 6; row++) {
            x = x0;
            for (int col = 0; col < 3; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Four rows of two touching windows, with a row pitch of 64.5 - 55.55 = 8.95.
     */
    private void addWindowGrid19 () {
        float x0 = 1133.2f * scale;
        float x = x0;
        float y = 55.55f * scale;
        float w = 9.95f * scale;
        float h = 4.3f * scale;
        float dx = 0;
        float dy = 64.5f * scale - (y + h);
        for (int row = 0; row < 4; row++) {
            x = x0;
            for (int col = 0; col < 2; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Five rows of three. The column pitch is 1178.25 - 1166.35 = 11.9 and the row pitch is 40.9 -
     * 29.45 = 11.45.
     */
    private void addWindowGrid20 () {
        float x0 = 1166.35f * scale;
        float x = x0;
        float y = 29.45f * scale;
        float w = 8.45f * scale;
        float h = 4.6f * scale;
        float dx = 1178.25f * scale - (x0 + w);
        float dy = 40.9f * scale - (y + h);
        for (int row = 0; row < 5; row++) {
            x = x0;
            for (int col = 0; col < 3; col++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
                x += w + dx;
            }
            y += h + dy;
        }
    }
}
