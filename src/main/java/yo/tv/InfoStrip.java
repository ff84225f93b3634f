package yo.tv;

import rs.lib.render.ColorRect;
import rs.lib.ui2.Container;
import rs.lib.ui2.HighlightSkin;
import rs.lib.ui2.Skin;
import rs.lib.ui2.StateSkin;

import yo.app.AppController;

/**
 * The TV's location strip: it holds the LocationSearchButton, which shows the selected location
 * (or the search prompt while no home is set), and hands focus on to it.
 */
public class InfoStrip extends Container {
    private LocationSearchButton locationButton;

    public InfoStrip(AppController app) {
        locationButton = new LocationSearchButton(app);
        // The button reads its text alpha under the first key and its colour under the second.
        locationButton.setNormalColorKey("alpha");
        locationButton.setFocusedColorKey("color");

        // The unfocused background rect takes its alpha and colour from the style properties of
        // these names.
        Skin skin = new Skin(new ColorRect());
        skin.setAlphaProperty("backgroundAlpha");
        skin.setColorProperty("backgroundColor");
        locationButton.setDefaultSkin(skin);

        // The focused background is always fully opaque, with its colour taken from "focusColor".
        StateSkin focusSkin = new StateSkin(new ColorRect());
        focusSkin.bindStartColor("focusColor");
        focusSkin.setStartAlpha(1);
        locationButton.setFocusedSkin(focusSkin);

        addChild(locationButton);
    }

    @Override
    protected void doLayout() {
        locationButton.setHeight(getHeight());
        locationButton.setMinWidth(myMinWidth);
        locationButton.validate();
        // The strip is exactly as wide as the button, so the button is validated first to give its
        // width.
        setSizeInternal(locationButton.getWidth(), getHeight(), false);
    }

    /**
     * The strip's top edge; the location button slides there.
     */
    public void setTopY(float y) {
        locationButton.setYAnimated(y);
    }

    /**
     * Back to the look of a first start: the search prompt pulses until it is used.
     */
    public void reset() {
        // The highlight starts only when none is running.
        if (!((HighlightSkin) locationButton.getDefaultSkin()).isHighlighting()) {
            locationButton.highlight();
        }
    }

    @Override
    public void setFocused(boolean value) {
        // Focus goes to the button; the strip itself keeps no focus state.
        locationButton.setFocused(value);
    }
}
