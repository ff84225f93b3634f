/*
 * Wraps a TimeLabel for a moment in a skinned content control and gives it a fixed size derived
 * from the UI scale, the time format and the platform. The size is recomputed on stage entry and
 * on each time-format change while on stage. A transparent flag swaps in an alternative skin.
 */
package yo.lib.ui;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.ui2.ContentControl;
import rs.lib.ui2.UiManager;

public class TimeIndicator extends ContentControl {
	private boolean myIsTransparent = false;
	private DisplayObjectContainer myTransparentSkin;

	private EventListener onTimeFormatChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateSize();
		}
	};

	public TimeIndicator(Moment moment) {
		super(new TimeLabel(moment));
		name = "timeIndicator";
	}
	
	/**
	 * Only a real change invalidates the skin, after which doPickSkin returns the transparent one.
	 */
	public void setTransparent(boolean value) {
		if (myIsTransparent == value) return;
		myIsTransparent = value;
		invalidateSkin();
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Listener is attached while on stage, so format changes resize it.
		AppContext.getInstance().timeFormatEvent.add(onTimeFormatChange);
		updateSize();
	}

	@Override
	protected void doStageRemoved() {
		// Removal matches the add in doStageAdded.
		AppContext.getInstance().timeFormatEvent.remove(onTimeFormatChange);
		super.doStageRemoved();
	}
	
	@Override
	protected DisplayObject doPickSkin() {
		DisplayObject s = myDefaultSkin;
		if (myIsTransparent) s = myTransparentSkin;
		return s;
	}

	public void setTransparentSkin(DisplayObjectContainer transparentSkin) {
		if (myTransparentSkin == transparentSkin) return;
		myTransparentSkin = transparentSkin;
		invalidateSkin();
	}

	/**
	 * Base size is 100 by 34 scaled units, with 20 more in width for 12-hour formats and both
	 * sides multiplied by 1.5 off desktop; for example, scale 2 with a 12-hour format on mobile
	 * gives 360 by 102.
	 */
	private void updateSize() {
		UiManager controller = stage.getUiManager();
		float scale = controller.scale;
		float w = 100 * scale;
		TimeFormat tf = AppContext.getInstance().getTimeFormat();
		if (!tf.isTwentyFourHour()) w += 20 * scale;
		float h = 34 * scale;
		if (!Constants2.isDesktop) {
			float m = 1;
			if (Constants2.isLarge) m = 1.5f;
			h *= 1.5f;
			w *= 1.5f;
		}
		setSize((int)w, (int)h);
	}
}
