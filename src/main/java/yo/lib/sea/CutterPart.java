/*
 * Runs one boat crossing a sea channel chosen by index. When its display object is attached it
 * builds a boat sprite in the sea part's channel container and subscribes to the stage ticker,
 * which drives the current scroll action. Each startTween picks a random depth and speed, places
 * the boat at a channel edge or a random spot, and starts a ScrollAction whose finish is reported
 * to the parent SeaCuttersPart unless the action was cancelled. Detaching unsubscribes and cancels
 * the action.
 */
package yo.lib.sea;

import rs.lib.action.ScrollAction;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.script.Script;
import rs.lib.sound.SoundEffect;
import rs.lib.util.RandomUtil;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class CutterPart extends LandscapePart {
	private BoatPart cutterSprite;
	private Script tween;
	private SoundEffect loopSound;
	private Script.ScriptListener finishListener = new Script.ScriptListener() {
		@Override
		public void onEvent(Script action) {
			// Cancellation comes from doDetach, which already tears down; only a natural finish
			// asks the group to dispose this cutter.
			if (!tween.isCancelled()) {
				((SeaCuttersPart)myParent).onCutterFinished(CutterPart.this);
			}
		}
	};
	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			float dt = stageModel.ticker.delta;
			tween.tick(dt);
		}
	};
	private int index;
	
	public CutterPart(int index) {
		this.index = index;
	}

	@Override
	protected void doInit () {
		if (getSoundManager() != null) {
			loopSound = new SoundEffect(getSoundManager(), "yolib/cutter_loop_short_1.ogg");
			loopSound.priority = 1;
		}
	}

	@Override
	protected void doDispose() {
		if (loopSound != null) {
			loopSound.release();
			loopSound = null;
		}
	}

	@Override
	protected void doAttachDob() {
		SeaCuttersPart group = (SeaCuttersPart)myParent;
		
		DisplayObjectContainer channelDob = ((SeaCuttersPart)myParent).getSeaPart().getChannelDobs()[index];
		ImageSprite sprite = (ImageSprite)buildDobForKey("Cutter");
		// When the sprite can't be built, no dob is set and no tick listener is added;
		// SeaCuttersPart sees the null dob and removes the part.
		if (sprite != null) {
			cutterSprite = new BoatPart(sprite);
			cutterSprite.setScale(3.5f);
			cutterSprite.setProjector(group.getSeaPart().getParallax());
			channelDob.addChild(cutterSprite);
			myCreatedDob = cutterSprite;
			myDob = cutterSprite;
			stageModel.ticker.onTick.add(tickListener);
		}
	}
	
	public void start() {
		startTween(false);
	}
	
	public void startTween(boolean fly) {
		float vectorScale = getVectorScale();
		ChannelLayout layout = SeaPart.channelLayouts[index];
		float z = RandomUtil.randomInRange(layout.minZ, layout.maxZ);
		cutterSprite.setZ(z);
		cutterSprite.reflectZ();
		// The speed factor is 5 to 10 with a random sign, times the vector scale; the sign picks
		// direction and flip in BoatPart.
		cutterSprite.setSpeedFactor(randomOffset() * vectorScale);
		
		updateColorTransform();
		
		cutterSprite.setY(SeaPart.verticalOffset * vectorScale);
		ScrollAction horizontalScroll = new ScrollAction(cutterSprite);
		tween = horizontalScroll;
		// Start and end are pushed 100 vector units past the channel's span, and the boat fades
		// over that range.
		float fadeOffset = 100 * vectorScale;
		horizontalScroll.setPlay(isPlay());
		horizontalScroll.startPos = layout.startX * vectorScale - fadeOffset;
		horizontalScroll.endPos = layout.endX * vectorScale + fadeOffset;
		horizontalScroll.screenWidth = getLandscape().getLand().getWidth();
		horizontalScroll.fadeRange = fadeOffset;
		float nearestZ = SeaPart.channelLayouts[0].minZ;
		// Alpha falls with the square of depth relative to the nearest channel's minimum depth;
		// 0.25 and 4 cancel, so a boat at twice that depth gets maxAlpha 0.25.
		horizontalScroll.maxAlpha = nearestZ * nearestZ / (z * z) * 0.25f * 4;
		if (loopSound != null) {
			horizontalScroll.controller = loopSound;
		}
		float startX = 0;
		// With fly the boat starts anywhere along its path, as for the cutters already on screen
		// at attach; otherwise a positive speed starts at startPos and a negative one at endPos,
		// so it always enters from behind.
		if (fly) {
			startX = RandomUtil.randomInRange(horizontalScroll.startPos, horizontalScroll.endPos);
		}
		else {
			startX = cutterSprite.xSpeed > 0 ? horizontalScroll.startPos : horizontalScroll.endPos;
		}
		cutterSprite.setScreenX(startX);
		horizontalScroll.onFinishCallback = finishListener;
		horizontalScroll.start();
	}

	@Override
	protected void doDetach() {
		stageModel.ticker.onTick.remove(tickListener);
		if (tween != null) {
			tween.cancel();
			tween = null;
		}
	}
	
	@Override
	protected void doPlay(boolean play) {
		if (tween != null) {
			tween.setPlay(play);
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateColorTransform();
		}
	}

	private void updateColorTransform() {
		DisplayObject dob = getDob();
		setDistanceColorTransform(dob, cutterSprite.getZ(), "snow");
	}

	private float randomOffset () {
		// Magnitude between 5 and 10, negated with a 50% chance.
		float result = RandomUtil.randomInRange(5, 10);
		if (Math.random() < 0.5) {
			result = -result;
		}
		return result;
	}
}
