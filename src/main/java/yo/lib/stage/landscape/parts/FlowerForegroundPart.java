/*
 * Makes a foreground of flower sprites sway with the wind and tints them with the stage light.
 * When content attaches, each grandchild display object of the content container gets a
 * VerticalStick. Wind speed from a DynamicWindModel becomes one force that is applied as the
 * offset of every stick, both on full updates and on each wind-model change event. The whole
 * display object is moved by the landscape's parallax shift, and the content container is scaled
 * and placed at the bottom of the land.
 */
package yo.lib.stage.landscape.parts;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.physics.MathUtil;
import rs.lib.physics.VerticalStick;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.render.Stage;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class FlowerForegroundPart extends SpriteTreeSeasonBook {
	private static final float DISTANCE = 10;
	/**
	 * On a wind change only the stick offsets are refreshed; enabled state and colour stay as the
	 * last update set them.
	 */
	private EventListener onWindSpeedChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myWindForce = computeWindForce();
			int n = mySticks.size();
			for (int i = 0; i < n; i++) {
				mySticks.get(i).setOffset(getStickForce());
			}
		}
	};
	private float myWindForce = 0;
	private float myParallaxDistance = 100;
	private ArrayList<VerticalStick> mySticks = new ArrayList<VerticalStick>();
	private ArrayList<Float> myGroupXs = new ArrayList<Float>();
	private DynamicWindModel myWindModel = new DynamicWindModel();

	public FlowerForegroundPart(String name) {
		super(name);
	}

	@Override
	protected void doDispose() {
		super.doDispose();
		myWindModel.dispose();
		// After dispose the wind model is gone, so the part must not be attached again.
		myWindModel = null;
	}

	@Override
	protected void doAttach() {
		myWindModel.setStageModel(stageModel);
		myWindModel.onChange.add(onWindSpeedChange);
		myWindModel.setPlay(isPlay());
		super.doAttach();
		reflectParallax();
	}

	@Override
	protected void doDetach() {
		myWindModel.onChange.remove(onWindSpeedChange);
		super.doDetach();
	}

	@Override
	protected void doContentAttach() {
		attachSticks();
		update();
		layout();
	}

	@Override
	protected void doContentDetach() {
		detachSticks();
		myGroupXs.clear();
	}

	/**
	 * A weather or full change recomputes wind and recolours; a light-only change just recolours.
	 */
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		super.doStageModelChange(delta);
		if (delta.all || delta.weather) {
			update();
		} else if (delta.light) {
			updateLight();
		}

	}

	@Override
	protected void doReflectParallax() {
		Point2 p = getLandscape().projectShiftAtDistance(myParallaxDistance, 1);
		DisplayObject dob = getDob();
		dob.setX(p.x);
		dob.setY(p.y);
	}

	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		int n = mySticks.size();
		for (int i = 0; i < n; i++) {
			mySticks.get(i).setEnabled(value);
		}
		myWindModel.setPlay(value);
	}

	@Override
	protected void doLayout() {
		if (getContentContainer() == null) return;
		layoutSticks();
	}

	/**
	 * Centres the land horizontally: for a landscape 1000 wide, land width 800 and scale 0.5, x =
	 * 500 - 800*0.5/2 = 300, with y at the landscape's bottom edge.
	 */
	private void layoutSticks () {
		Landscape landscape = getLandscape();
		float landWidth = landscape.getLand().getWidth();
		getContentContainer().setX(landscape.getWidth()/2 - landWidth * landscape.getLand().getScale() / 2);
		getContentContainer().setY(landscape.getHeight());
		float scale = landscape.getLand().getScale();
		getContentContainer().setScaleX(scale);
		getContentContainer().setScaleY(scale);
	}

	private void update() {
		myWindForce = computeWindForce();
		updateSticks();
	}

	private void updateSticks() {
		boolean enabled = isPlay();
		// The current stage's worldMatrix array is filled with the colour transform for distance
		// 10 and then copied onto each stick's target.
		float[] cxf = Stage.getCurrent().worldMatrix;
		stageModel.findColorTransform(cxf, DISTANCE);
		int n = mySticks.size();
		for (int i = 0; i < n; i++) {
			VerticalStick stick = mySticks.get(i);
			stick.setEnabled(enabled);
			// When not playing, each stick is reset but still gets the current wind offset.
			if (!enabled) {
				stick.reset();
			}
			stick.setOffset(myWindForce);
			ColorTransform.applyColorTransform(stick.getTarget(), cxf);
		}
	}
	
	private void updateLight () {
		float[] cxf = Stage.getCurrent().worldMatrix;
		stageModel.findColorTransform(cxf, DISTANCE);
		int n = mySticks.size();
		for (int i = 0; i < n; i++) {
			VerticalStick stick = mySticks.get(i);
			ColorTransform.applyColorTransform(stick.getTarget(), cxf);
		}
	}

	/**
	 * Each child of the content container is cast to DisplayObjectContainer, so every top-level
	 * child must be a group; null grandchildren are logged and skipped. New sticks are appended,
	 * so sticks from an earlier attach must first be removed by detachSticks.
	 */
	private void attachSticks() {
		VerticalStick s;
		DisplayObjectContainer dobc;
		List children = getContentContainer().children;
		int n = children.size();
		for (int i = 0; i < n; i++) {
			dobc = (DisplayObjectContainer) children.get(i);
			int m = dobc.children.size();
			for (int j = 0; j < m; j++) {
				DisplayObject dob = dobc.getChildAt(j);
				if (dob == null) {
					Log2.d("FlowerForegroundPart.attachSticks()");
					continue;
				}
				s = createStick(dob);
				mySticks.add(s);
			}
		}
	}
	
	private VerticalStick createStick (DisplayObject dob) {
		VerticalStick stick = new VerticalStick(dob);
		stick.setName(dob.name);
		// Stiffness is random in [4, 12), so neighbouring flowers sway out of step.
		stick.setStiffness((float)(4 + Math.random() * 8));
		stick.setDamping(0.9f);
		return stick;
	}

	private void detachSticks() {
		int n = mySticks.size();
		for (int i = 0; i < n; i++) {
			mySticks.get(i).dispose();
		}
		mySticks.clear();
	}

	/**
	 * A NaN speed counts as no wind; otherwise the speed is passed to MathUtil.scaleBySignedSquare
	 * with factor 1.5.
	 */
	private float computeWindForce() {
		float speed = myWindModel.getSpeed();
		if (Float.isNaN(speed)) {
			return 0;
		}
		return MathUtil.scaleBySignedSquare(speed, 1.5f);
	}

	private float getStickForce() {
		return myWindForce;
	}

	@Override
	public void setParallaxDistance(float value) {
		myParallaxDistance = value;
	}

}
