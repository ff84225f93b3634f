/*
 * Base for inspector sections: attach binds a part to its host, builds and fills its view, then
 * adds it to a container, and detach undoes this. A non-null host marks a part as attached.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

public abstract class PhoneInspectorPart {

    protected PhoneInspector myHost;

    public PhoneInspectorPart() {
    }

    public void attach(PhoneInspector host, DisplayObjectContainer container) {
        myHost = host;

        // The order matters: doAttach creates the view, which update then fills and getView
        // returns.
        doAttach();
        update();

        container.addChild(getView());
    }

    public void detach() {
        doDetach();

        if (myHost!=null) {
            DisplayObject o = getView();
            o.parent.removeChild(o);

            myHost = null;
        }
    }

    public abstract void doAttach();

    public abstract void doDetach();

    public abstract void update();

    public abstract DisplayObject getView();

    public void onSchemeChange() {

    }

    public boolean isAttached() {
        return myHost!=null;
    }
}
