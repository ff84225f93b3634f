/*
 * Base class for one row of the classic inspector, giving each subclass a fixed attach, update and
 * detach sequence. attach stores the host, lets the subclass build its view in doAttach, adds that
 * view to the container and refreshes it with update. detach runs doDetach, removes the view from
 * its parent and clears the host, which is what isAttached tests. Helper methods pick parameter
 * colours from an entity's error and source.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

import yo.lib.YoApp;
import yo.lib.model.yodata.YoDataEntity;
import yo.lib.ui.weather.WeatherUi;

public abstract class TabletInspectorLine {
	/**
	 * Set only between attach and detach; subclasses read fonts, colours and the moment model from
	 * it.
	 */
	protected ClassicInspector myHost;

	public void attach(ClassicInspector host, DisplayObjectContainer container) {
		myHost = host;
		// doAttach has to run before getView, since subclasses create their view there.
		doAttach();
		container.addChild(getView());
		update();
	}
	
	public abstract void doAttach();
	
	public void detach() {
		doDetach();
		DisplayObject t = getView();
		// The view must still have a parent here, so detach is only meaningful after attach.
		t.parent.removeChild(t);
		myHost = null;
	}

	public abstract void doDetach();
	
	public abstract DisplayObject getView();
	
	public boolean isAttached() {
		return myHost != null;
	}
	
	public abstract void update();

	public void onSchemeChange() {
		
	}
	
	protected int getParamColor(YoDataEntity data) {
		return getParamColor(data, -1);
	}
	
	protected int getParamColor(YoDataEntity data, int color) {
		if (color == -1) color = 0xffffff;
		if (data.error != null) {
			if (data.error != "notProvided") {
				// error
				color = 0xe21d1d;
			}
			return color;
		}

		if (myHost.getMomentModel().weather.isExpired()) {
		}
		
        WeatherUi weatherUi = YoApp.getInstance().weatherUi;
        if (data.source == "pws" && weatherUi.highlightPwsParams) {
			color = 0x2643;
		}
		
		return color;
	}
	
	protected float getParamHighlightColor(YoDataEntity data) {
		if (myHost.getMomentModel().weather.isExpired()) return 0x813d01;
		if (data.source == "pws") return 0x2643;
		return Float.NaN;
	}

}
