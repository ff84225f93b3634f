package yo.tv;

import rs.lib.render.DisplayObject;
import rs.lib.ui2.Button;

/**
 * An in-stage button of the TV screen. yo.host.skins.WidgetStyler styles it: its property
 * bindings, its default skin and its focused skin.
 */
public class TvButton extends Button {

    /**
     * Sets the skin shown while unfocused; it is setSkin under a public name.
     */
    public void setDefaultSkin(DisplayObject skin) {
        setSkin(skin);
    }
}
