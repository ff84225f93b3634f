/*
 * Renders one runaway car with a beacon light and scrolls it across the land. Attaching the dob
 * builds the car, adds a beacon made from lamp and ray sprites on top, colors both, and subscribes
 * to the stage ticker, which ticks the car, tween and beacon each frame. startTween scrolls the
 * car from 0 to the land width, and when the scroll finishes without being cancelled, the owning
 * CarsPart disposes this part. Detach unsubscribes, cancels the tween and disposes the beacon.
 */
package yo.lib.vehicles;

import rs.lib.action.Actor;
import rs.lib.action.ScrollAction;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.ImageSprite;
import rs.lib.script.Script;
import rs.lib.color.ColorTransform;
import rs.lib.render.Stage;

import yo.lib.effects.beaconLight.BeaconLight;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class RunawayCarPart extends LandscapePart {

	private BeaconLight beaconLight;
	private Actor carDob;
	private Script activeTween;

	protected void doAttachDob () {
		DisplayObject dob = buildDobForKey("RunawayCar");
		// If no dob is built, carDob stays null; CarsPart checks for that and removes this part.
		if (dob != null) {
			carDob = new Actor(dob);
			myDob = carDob;
			myCreatedDob = carDob;
			myParent.getContentContainer().addChild(carDob);
			
			ImageSprite lamp = (ImageSprite)buildDobForKey("BeaconLight_Lamp");
			ImageSprite ray = (ImageSprite)buildDobForKey("BeaconLight_Ray");
			ray.filtering = 1;
			final BeaconLight beaconLight = new BeaconLight(lamp, ray);
			carDob.addChild(beaconLight);
			beaconLight.name = "beaconLight_mc";
			beaconLight.setVectorScale(getVectorScale());
			beaconLight.setRayLength(800f/7.5f);
			beaconLight.setAngleDelta(20);
			
			this.beaconLight = beaconLight;
			beaconLight.setY(-14*getVectorScale());
			beaconLight.setScaleX(0.7f/0.75f);
			beaconLight.setScaleY(0.7f/0.75f);
			applyColor();
			// Subscribed only when the car was built, so the tick listener always finds carDob
			// set.
			stageModel.ticker.onTick.add(tickListener);
		}		
	}
	
	protected void doDetach () {
		stageModel.ticker.onTick.remove(tickListener);
		if (activeTween != null) {
			activeTween.cancel();
			activeTween = null;
		}
		if (beaconLight != null) {
			beaconLight.dispose();
		}
	}

	protected void doPlay (boolean value) {
		if (activeTween != null) {
			activeTween.setPlay(value);
		}
	}
	
	protected void doStageModelChange (YoStageModelDelta dm) {
		if (dm.all || dm.light)  {
			applyColor();
		}
	}
	
	private void applyColor () {
		setDistanceColorTransform(carDob.getContent(), 200f);
		float[] matrix = beaconLight.ctv;
		// The beacon's offset color is concatenated with the 100-distance light transform computed
		// into the stage matrix; ctvUpdated then applies the result to the beacon.
		ColorTransform.setOffset(matrix, 0xffb834);
		float[] ctv = Stage.getCurrent().worldMatrix;
		
		stageModel.findColorTransform(ctv, 100, "light");
		ColorTransform.concat(matrix, ctv);
		beaconLight.ctvUpdated();
	}
	
	private EventListener tickListener = new EventListener() {
		public void onEvent(Event event) {
			float dt = stageModel.ticker.delta;
			carDob.tick(dt);
			activeTween.tick(dt);
			beaconLight.tick(dt);
		}
	};
	
	private Script.ScriptListener tweenFinishListener = new Script.ScriptListener() {
		public void onEvent(Script script) {
			// A cancelled tween, whether replaced or detached, leaves the car alone; only a
			// finished scroll disposes it.
			if (!activeTween.isCancelled()) {
				((CarsPart)myParent).disposeCar(RunawayCarPart.this);
			}
		}
	};
	
	public void startTween() {
		if (activeTween != null) {
			activeTween.cancel();
		}
		ScrollAction tween = new ScrollAction(carDob);
		tween.startPos = 0;
		tween.endPos = myLandscape.getLand().getWidth();
		activeTween = tween;
		// Play state is copied before start, so a paused landscape starts the scroll paused.
		tween.setPlay(isPlay());
		tween.onFinishCallback = tweenFinishListener;
		tween.start();
	}
	
	public Actor getCarDob () {
		return carDob;
	}
}
