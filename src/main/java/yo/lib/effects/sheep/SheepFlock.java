/*
 * Manages a flock of Sheep made through actorFactory. saturate places them at random points of a
 * square pivot rect inside the area outline and starts each one. Every ticker tick drifts the
 * pivot rect in a straight line toward random points of the area, and sheep pick their step
 * targets inside the current rect, so the flock moves together. On light or full changes one light
 * transform at the rect's depth and a sun-elevation factor go to every sheep. actorFactory and
 * projector must be set before saturate, which also runs the first light update.
 */
package yo.lib.effects.sheep;

import java.util.ArrayList;

import rs.lib.Projector;
import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.IntRect;
import rs.lib.render.Point2;
import rs.lib.util.NumberUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.YoStageModelDelta;

public class SheepFlock {
	/**
	 * Must be set before saturate, which builds every sheep through it.
	 */
	public ActorFactory actorFactory;
	public Projector projector;	

	public interface ActorFactory {
		Sheep create();
	}
	
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta d = (YoStageModelDelta)((ValueEvent)e).value;
			if (d.all || d.light) {
				reflectLight();
			}
		}

	};
	
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			float dt = myLandscape.getStageModel().ticker.delta;
			float stepDistance = mySpeed * dt;
			// Fraction of the step covered this tick, applied to the whole step vector. Length
			// 200, speed 0.001 and dt 16 give 0.016 units, a scale of 0.00008.
			float scale = stepDistance / myStepLength;
			myStepProgress += stepDistance;
			if (myStepProgress > myStepLength) {
				onStepFinish();
			} else {
				myPivotRect.x += myStepDx * scale;
				myPivotRect.y += myStepDy * scale;
			}
		}
	};

	private Landscape myLandscape;
	private SheepArea myArea;
	/**
	 * The outline is in unscaled units, while the pivot rect and returned points are multiplied by
	 * this.
	 */
	public float vectorScale = 1;
	private float[] lightTransform = ColorTransform.createIdentity();
	private ArrayList<Sheep> mySheeps = new ArrayList<Sheep>();
	private IntRect myPivotRect = new IntRect();
	private float mySpeed;
	private float myStepProgress;
	private float myStepLength;
	private float myStepDx;
	private float myStepDy;
	private Point2 myTempPoint1 = new Point2();
	private IntRect myTempRect = new IntRect();
	private Point2 myTargetPoint = new Point2();
	private DisplayObjectContainer myContainer;

	public SheepFlock(Landscape landscape, DisplayObjectContainer container, SheepArea area) {
		myLandscape = landscape;
		myContainer = container;
		myArea = area;
		
		myLandscape.getStageModel().onChange.add(onStageModelChange);
		myLandscape.getStageModel().ticker.onTick.add(tick);
	}
	
	public void dispose() {
		int n = mySheeps.size();
		for (int i = 0; i < n; i++) {
			mySheeps.get(i).dispose();
		}
		mySheeps.clear();
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myLandscape.getStageModel().ticker.onTick.remove(tick);
		myLandscape = null;
	}
	
	public void saturate(int initialNumSheeps) {
		// A flock is filled only once; a second call throws.
		if (mySheeps.size() != 0)
			throw new Error("Sheep.saturate() called for the second time");
		
		Point2 point = randomisePointInsideArea(null);
		// A square of 100 scaled units centred on a random point of the area.
		myPivotRect.width = 100 * vectorScale;
		myPivotRect.height = 100 * vectorScale;
		myPivotRect.x = point.x - myPivotRect.width / 2;
		myPivotRect.y = point.y - myPivotRect.height / 2;
		
		for (int i = 0; i < initialNumSheeps; i++) {
			Sheep s = createActor();
			myContainer.addChild(s);
			mySheeps.add(s);
			point = randomisePointInsideArea(myPivotRect);
			s.setScreenX(point.x);
			s.setZ(s.getProjector().yToZ(point.y));
			s.updateZOrder();
			s.start();
		}
		// One random sheep of the flock is dark
		int pos = (int)(mySheeps.size() * Math.random());
		Sheep s = mySheeps.get(pos);
		s.color = 0x555555;
		
		startNextStep();
		reflectLight();
	}
	
	
	private void startNextStep() {
		// The rect moves from its centre toward a random point of the area's whole bounding rect
		// at a constant speed.
		float sx = myPivotRect.x + myPivotRect.width / 2;
		float sy = myPivotRect.y + myPivotRect.height / 2;
		Point2 p = randomisePointInsideArea(null);
		myTargetPoint.x = p.x;
		myTargetPoint.y = p.y;
		mySpeed = 0.001f * vectorScale;
		myStepDx = myTargetPoint.x - sx;
		myStepDy = myTargetPoint.y - sy;
		myStepLength = (float)Math.sqrt(myStepDx * myStepDx + myStepDy * myStepDy);
		myStepProgress = 0;
	}
	
	private void onStepFinish() {
		mySpeed = 0;
		myStepProgress = 0;
		myStepLength = 0;
		startNextStep();
	}

	private void reflectLight() {
		float y = myPivotRect.y + myPivotRect.height / 2;
		// One depth, taken at the rect's centre, is used for the whole flock.
		float localScaleY = projector.yToZ(y);
		
		float[] ct = lightTransform;
		myLandscape.getStageModel().findColorTransform(ct, localScaleY);
		
		float lightIntensity = (float)myLandscape.getStageModel().getAstro().sunMoonState.sunPosition.elevation;
		// The sun elevation is interpolated with -5 and 2 as input bounds and 0 and 1 as output,
		// giving the factor passed to every sheep.
		float multiplier = NumberUtil.interpolate(lightIntensity, -5, 2, 0, 1);
		
		int n = mySheeps.size();
		for (int i = 0; i < n; i++) {
			Sheep sheep = mySheeps.get(i);
			sheep.updateLight(ct, multiplier);
		}
	}
	
	public Point2 randomisePointInsideArea(IntRect rect) {
		IntRect boundingRect = myArea.outline.getBounds();
		if (rect == null) {
			// With no rect, the reused myTempRect is filled with the scaled bounds of the whole
			// outline.
			rect = myTempRect;
			rect.x = boundingRect.x * vectorScale;
			rect.y = boundingRect.y * vectorScale;
			rect.width = boundingRect.width * vectorScale;
			rect.height = boundingRect.height * vectorScale;
		}
		int i = 0;
		// The returned point is the shared myTempPoint1, so callers must copy it before the next
		// call, as every caller here does.
		Point2 p = myTempPoint1;
		for (i = 0; i < 10; i++) {
			p.x = (float)(rect.x + rect.width * Math.random());
			p.y = (float)(rect.y + rect.height * Math.random());
			// Scale is divided out because the outline is stored in unscaled units.
			if (myArea.outline.contains(p.x / vectorScale, p.y / vectorScale)) break;
		}
		// No hit inside the outline after 10 tries, fall back to the rect centre
		if (i == 10) {
			// After 10 misses the rect centre is used, which may lie outside the outline.
			p.x = rect.x + rect.width / 2;
			p.y = rect.y + rect.height / 2;
		}
		return p;
	}
	
	private Sheep createActor() {
		return actorFactory.create();
	}

	public SheepArea getArea() {
		return myArea;
	}

	public IntRect getPivotRect() {
		return myPivotRect;
	}

}
