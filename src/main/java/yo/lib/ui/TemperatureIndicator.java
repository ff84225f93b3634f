/*
 * Shows the current temperature text from a moment model, centred in a skinned control, with an
 * optional expand mark in the lower-left corner. While on stage it listens to moment-model
 * changes, unit-system changes and the UI manager's scheme updates, each ending in update() or
 * updateColor(). All three listeners are removed when the control leaves the stage. Text and mark
 * take their alpha from the UI manager's "alpha" value, and the text takes its color from "color".
 * The transparent flag selects an alternative skin, and a real change in expandability dispatches
 * onExpandableChange.
 */
package yo.lib.ui;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.font.TextField;
import rs.lib.font.TextStyle;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.SpriteSheet;
import rs.lib.ui2.ContentControl;
import rs.lib.ui2.UiManager;
import rs.lib.ui3.DisplayUtil;
import rs.lib.unit.UnitSystems;

import yo.lib.YoApp;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherUtil;

public class TemperatureIndicator extends ContentControl {
	/**
	 * Must be set before initialisation, since doInit builds the text field from it.
	 */
	public TextStyle fontStyle;

	private MomentModel myMomentModel;
	private TextField myTxt;

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Only full or weather deltas trigger a refresh; other model changes leave the text as
			// it is.
			MomentModelDelta delta = (MomentModelDelta)((ValueEvent)e).value;
			if (delta.all || delta.weather) {
				update();
			}
		}
	};

	private EventListener onUnitSystemChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Deferred with runLater, so the refresh happens later through this control's thread
			// controller instead of inside the dispatch.
			getThreadController().runLater(new Runnable() {
				@Override
				public void run() {
					update();
				}
			});
		}
	};
	
	private EventListener onSchemeChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateColor();
		}
	};
	public Signal onExpandableChange = new Signal();
	private boolean myIsTransparent = false;
	private DisplayObjectContainer myTransparentSkin;
	private DisplayObject myExpandMark;
	private boolean myIsExpandable = false;
	
	public TemperatureIndicator(MomentModel mm) {
		super(null);
		myMomentModel = mm;
		name = "TemperatureIndicator";
	}
	
	@Override
	protected void doInit() {
		TextField txt = new TextField(fontStyle);
		addChild(txt);
		myTxt = txt;

		// Created white and hidden; update() and setExpandable() later show or hide it according
		// to myIsExpandable.
		myExpandMark = new SpriteSheet(YoApp.getInstance().uiAtlas.getRegions("expand-mark"));
		myExpandMark.setColor(0xFFFFFF);
		myExpandMark.setVisible(false);
		addChild(myExpandMark);
		
		if (Log2.enabled) ;
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getUiManager().updateEvent.add(onSchemeChange);
		myMomentModel.onChange.add(onMomentModelChange);
		UnitSystems.getInstance().changed.add(onUnitSystemChange);
		// Initial refresh, because the listeners only catch later changes.
		update();
	}

	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		stage.getUiManager().updateEvent.remove(onSchemeChange);
		myMomentModel.onChange.remove(onMomentModelChange);
		UnitSystems.getInstance().changed.remove(onUnitSystemChange);
	}

	public void setTransparent(boolean value) {
		if (myIsTransparent == value) return;
		myIsTransparent = value;
		invalidateSkin();
	}

	/**
	 * Formats the weather's temperature, refreshes colors, syncs the expand mark and requests a
	 * new layout through invalidate().
	 */
	private void update() {
		String s = WeatherUtil.formatTemperature(myMomentModel.weather, false);
		myTxt.setText(s);
		updateColor();
		if (myExpandMark != null) myExpandMark.setVisible(myIsExpandable);
		invalidate();
	}
	
	@Override
	protected void doLayout() {
		// Layout needs the stage's UI manager for its scale, so it is skipped while off stage.
		if (stage == null) return;
		if (myIsInvalidSkin) updateSkin();
		
		// Centres the text; for example, a width of 100 and a text width of 40 put it at x 30.
		float x = getWidth()/2 - myTxt.getTextWidth()/2;
		float y = getHeight()/2 - myTxt.getTextHeight()/2;
		myTxt.setX((float)Math.floor(x));
		myTxt.setY((float)Math.floor(y));
		float scale = stage.getUiManager().scale;
		// The expand mark sits 4 scaled units in from the left and bottom edges.
		myExpandMark.setX((int)(4 * scale));
		myExpandMark.setY((int)(actualHeight - DisplayUtil.getHeight2(myExpandMark) - 4*scale));
		DisplayUtil.setSize2(mySkin, actualWidth, actualHeight);
	}

	private void updateColor() {
		UiManager controller = stage.getUiManager();
		int color = controller.getInt("color");
		float alpha = controller.getFloat("alpha");
		myTxt.setColor(color);
		myTxt.setAlpha(alpha);
		myExpandMark.setColor(0xFFFFFF);
		myExpandMark.setAlpha(alpha);
	}

	/**
	 * Repeated calls with the same value do nothing, so onExpandableChange fires only on a real
	 * change.
	 */
	public void setExpandable(boolean value) {
		if (myIsExpandable == value) return;
		myIsExpandable = value;
		if (myExpandMark != null) myExpandMark.setVisible(value);
		invalidateSkin();
		onExpandableChange.dispatch(null);
	}

	public boolean isExpandable() {
		return myIsExpandable;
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
	
	public TextField getTxt() {
		return myTxt;
	}
}
