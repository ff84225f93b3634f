/*
 * An interactive postbox whose flag turns between a lowered angle of -π/2 and an upright angle of
 * 0 on each tap. A tap plays a click, flips the open state and sets the target angle. It registers
 * a ticker listener only while the flag still has to move, and the listener steps the rotation
 * each frame and removes itself on arrival. The body, the flag and the optional snow have their
 * colors updated from the stage model when the light changes.
 */
package yo.lib.houseparts;

import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.sound.SoundManager;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.TapManager;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class PostboxPart extends LandscapePart {
	private DisplayObject body;
	private DisplayObject snow;
	private DisplayObject flag;
	/**
	 * Tapping while the flag is still turning just reverses the target, and the listener already
	 * running carries on toward the new one.
	 */
	private TapManager.TapHandler tapHandler = new TapManager.TapHandler () {
		@Override
		public void handle (MotionEventWrapper event) {
			playLightSound ();
			open = !open;
			targetRotation = open ? 0 : (float) (-Math.PI / 2);
			updateRotationTicker ();
		}
	};

	private EventListener tickListener = new EventListener () {
		@Override
		public void onEvent (Event event) {
			// deltaMs times rotationSpeed gives the radians for this frame: a 16 ms frame turns
			// about 0.05 rad, so a quarter turn takes about 500 ms.
			float t = stageModel.ticker.deltaMs;
			float d = t * rotationSpeed;
			// The direction comes from where the target lies, so one listener handles both ways.
			if (targetRotation < flag.getRotation ()) d = -d;

			// Stop once the next step would reach or pass the target
			boolean willStop = d > 0 == flag.getRotation () + d > targetRotation;
			if (willStop) {
				flag.setRotation (targetRotation);
				stageModel.ticker.onTick.remove (tickListener);
				rotationTickerActive = false;
				return;
			}
			flag.setRotation (flag.getRotation () + d);
		}
	};

	private float[] colorTransform = ColorTransform.createIdentity ();
	private boolean open = false;
	private float targetRotation = 0;
	/**
	 * Mirrors whether tickListener is on the ticker, so updateRotationTicker adds it only once.
	 */
	private boolean rotationTickerActive = false;
	/**
	 * This is π/1000 radians per millisecond.
	 */
	private float rotationSpeed = 0.0031415927f;

	private Point2 tmpPoint = new Point2 ();
	private TapManager tapManager = new TapManager ();

	public PostboxPart (String id, float myDistance) {
		super (id);
		
		this.myDistance = myDistance;
	}
	
	@Override
	protected void doAttach () {
		body = getContentContainer ().getChildByName ("body");
		snow = null;
		snow = getContentContainer ().getChildByName ("snow");
		flag = getContentContainer ().getChildByName ("flag");
		// The flag starts lowered, which matches open being false.
		flag.setRotation ((float) (-Math.PI / 2));

		updateColors ();

		getContentContainer ().setInteractive (true);

		tapManager.attach (getContentContainer (), tapHandler);
	}
	
	@Override
	protected void doDetach () {
		// The listener is removed only if it was registered.
		if (rotationTickerActive) {
			stageModel.ticker.onTick.remove (tickListener);
		}

		tapManager.detach ();
	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		// Colors are recomputed only when the delta covers everything or the light.
		if (delta.all || delta.light) {
			updateColors ();
		}
	}

	private void updateColors () {
		stageModel.findColorTransform (colorTransform, myDistance);
		body.setColorTransform (colorTransform);
		flag.setColorTransform (colorTransform);
		// Snow is optional, and its transform is looked up with the extra "snow" key.
		if (snow != null) {
			stageModel.findColorTransform (colorTransform, myDistance, "snow");
			snow.setColorTransform (colorTransform);
		}
	}

	private void updateRotationTicker () {
		// The listener is registered while the flag is off target and removed once it is on
		// target; the early return skips the call when nothing changes.
		boolean should = flag.getRotation () != targetRotation;
		if (rotationTickerActive == should) return;

		rotationTickerActive = should;
		if (!should) stageModel.ticker.onTick.remove (tickListener);
		else stageModel.ticker.onTick.add (tickListener);
	}

	private void playLightSound () {
		Landscape landscape = getLandscape ();
		SoundManager soundPool = landscape.getYoStage ().getSoundPool ();
		// Without a sound pool the tap still toggles the flag, only silently.
		if (soundPool == null) return;

		SoundManager.Clip c = soundPool.loadClip ("yolib/" + "light_switch_1");

		tmpPoint.x = 0;
		Point2 globalPoint = DisplayUtil.localToGlobal (getContentContainer (), tmpPoint);
		Point2 landscapeOffset = DisplayUtil.globalToLocal (getLandscape (), globalPoint);
		// Maps the part's x across the landscape width to a stereo balance: x = 0 gives -1, the
		// middle gives 0 and the right edge gives 1, so a quarter of the width gives -0.5. Values
		// outside are clamped.
		c.balance = Math.min (1, Math.max (-1, 2 * landscapeOffset.x / landscape.getWidth () - 1));
		// Clamping leaves the fixed 0.2 as it is.
		c.volume = Math.min (1, Math.max (0, 0.2f));
		c.play ();
	}

}
