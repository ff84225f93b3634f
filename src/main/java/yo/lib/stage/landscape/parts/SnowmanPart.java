/*
 * Shows a snowman in winter when the new-year monitor allows it, building it up piece by piece
 * through December. Content is created on demand: doNeedContent decides, doCreateContent builds
 * the sprite tree and registers the listeners, doAfterAddContent runs the first update, and
 * doBeforeRemoveContent unregisters them. A sleep schedule closes the eyes from 20 to 9, and while
 * awake a timer fires blinks at random intervals.
 */
package yo.lib.stage.landscape.parts;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Log2;
import rs.lib.ui3.MovieClipPlayer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.SpriteSheet;
import rs.lib.time.DateUtils;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;
import rs.lib.atlas.SpriteTreeBuilder;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.model.YoStageModelDelta;

public class SnowmanPart extends SpriteTreePart {
	public static boolean DEBUG = false;
	/**
	 * Replays each eye clip from its start frame up to frame 11 without looping, then arms the
	 * next blink; the right player is used unchecked because both players are created together.
	 */
	private EventListener tickBlink = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myLeftEyePlayer != null) {
				myLeftEyePlayer.gotoStartFrame();
				myLeftEyePlayer.setEndFrame(11);
				myLeftEyePlayer.setPaused(true);
				myLeftEyePlayer.setLoop(false);
				myRightEyePlayer.gotoStartFrame();
				myRightEyePlayer.setEndFrame(11);
				myRightEyePlayer.setPaused(true);
				myRightEyePlayer.setLoop(false);
			}	
			scheduleNextBlink();
		}
	};
	private MovieClipPlayer myLeftEyePlayer;
	private MovieClipPlayer myRightEyePlayer;
	private EventListener onSleepChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updateEyes();
		}
	};
	private EventListener onSnowmanVisibleChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			updateContent();
		}
	};
	/**
	 * Applied only when content is created, so it must be set before the snowman appears.
	 */
	public float scale = 1;	
	private LocalTimeMonitor mySleepMonitor;
	private Timer myBlinkTimer = new Timer(1000L, 1);
    
	public SnowmanPart(String name) {
		this(name, null);
	}
	
	public SnowmanPart(String name, String dir) {
	   super("stage/snowman", name,  dir);
	   setDistance(20);
	}
	
	private void scheduleNextBlink () {
		// Each blink waits a fresh random delay between 1500 and 4000, so the eyes don't blink at
		// a steady rate.
		long delay = (long)RandomUtil.randomInRange(1500, 4000);
		myBlinkTimer.setDelay(delay);
		myBlinkTimer.reset();
		myBlinkTimer.start();
	}
	
	@Override
	protected void doDispose() {
		// The monitor and eye players exist only if content was created, hence the null checks.
		if (mySleepMonitor != null) {
			mySleepMonitor.stop();
			mySleepMonitor = null;
		}
		if (myLeftEyePlayer != null) {
			myLeftEyePlayer.dispose();
			myLeftEyePlayer = null;
		}
		if (myRightEyePlayer != null) {
			myRightEyePlayer.dispose();
			myRightEyePlayer = null;
		}
		super.doDispose();
	}
	
	@Override
	protected void doPlay(boolean value) {
		validatePlay();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A day change can make content appear or vanish, so content is refreshed before
		// recolouring; light-only changes recolour only when content exists.
		if (delta.all || delta.day) {
			updateContent();
			updateLight();
		}
		else if (myContent != null && delta.light) {
			updateLight();
		}
	}
	
	@Override
	protected boolean doNeedContent() {
		
		// Needs the part attached, the winter season and the new-year monitor's snowman flag.
		boolean show = isAttached() && stageModel.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER)
				&& stageModel.newYearMonitor.getShowSnoman();
		return show;
	}
		
	@Override
	protected DisplayObjectContainer doCreateContent(SpriteTreeBuilder builder) {
		builder.getAtlas().minFilter = 2;
		DisplayObjectContainer content = (DisplayObjectContainer)builder.buildDisplayObject("Snowman");
		// A missing "Snowman" node is logged and null is returned, and no monitor, timer or
		// listener is set up.
		if (content == null) {
			Log2.e("SnowmanPart, content is null (Snowman dob not found in SpriteTree), season=" + stageModel.getDay().getSeasonId());
		}
		else {
			mySleepMonitor = new LocalTimeMonitor(stageModel.moment);
			ArrayList<LocalTimeMonitorEvent> events = new ArrayList<LocalTimeMonitorEvent>();
			events.add(new LocalTimeMonitorEvent(20, "sleep"));
			events.add(new LocalTimeMonitorEvent(9, "wake"));
			mySleepMonitor.setStates(events);
			stageModel.newYearMonitor.onSnowmanVisibleChange.add(onSnowmanVisibleChange );
			content.setScaleX(scale);
			content.setScaleY(scale);	
			myBlinkTimer.tickDispatcher.add(tickBlink);
			mySleepMonitor.changeSignal.add(onSleepChange);			
			// The "head" child must exist; eye players are made only when "leftEye" is present,
			// and updateEyes stops blinking when they are absent.
			DisplayObjectContainer head = (DisplayObjectContainer)content.getChildByName("head");
			SpriteSheet leftEye = (SpriteSheet)head.getChildByName("leftEye");
			SpriteSheet rightEye = (SpriteSheet)head.getChildByName("rightEye");
			if (leftEye != null) {
				// Frame rate is 30 divided by the time scale, for example 15 fps with a time scale
				// of 2.
				int fps = (int)(30.f / Log2.timeScale);
				myLeftEyePlayer = new MovieClipPlayer(leftEye);
				myLeftEyePlayer.setFps(fps);
				myRightEyePlayer = new MovieClipPlayer(rightEye);
				myRightEyePlayer.setFps(fps);
			}
		}
		return content;
	}

	@Override
	protected void doAfterAddContent() {
		update();
	}
	
	private void update() {
		if (myContent == null) {
			return;
		}
		updateFrame();
		updateLight();
		validatePlay();
	}

	@Override
	protected void doBeforeRemoveContent() {
		myBlinkTimer.tickDispatcher.remove(tickBlink);
		myBlinkTimer.stop();
		mySleepMonitor.changeSignal.remove(onSleepChange);
		stageModel.newYearMonitor.onSnowmanVisibleChange.remove(onSnowmanVisibleChange);
	}
	
	private void updateFrame() {
		// Outside December the snowman is complete with 7 parts.
		int childrenNumber = 7;
		Date date = stageModel.moment.getDate();
		int month = date.getMonth() + 1;
		if (month == 12) {
			// The reference day is 24 December of the clock's year, and date2 is six days before
			// it, 18 December; the count is differenceInDays from the moment to that day plus one.
			Date date1 = new Date();
			date1.setMonth(11);
			date1.setDate(24);
			if (DEBUG || Log2.debug) {
				date1 = new Date();
				date1.setMonth(11);
				date1.setDate(24);
			}
			
			Date date2 = DateUtils.cloneDate(date1);
			date2.setDate(date1.getDate() - 6);
			long days = DateUtils.differenceInDays(date, date2) + 1;
			childrenNumber = (int)days;
		}
		// Clamped to 1..7, and DEBUG forces 7. Each level adds pieces: 2 adds button2, 3 the head
		// and button1, 4 button3, 5 eyes, smile and hands, 6 the nose, 7 the hat; for example 4
		// shows the body, head and three buttons.
		childrenNumber = Math.min(7, Math.max(1, DEBUG ? 7 : childrenNumber));
		DisplayObjectContainer head = (DisplayObjectContainer)myContent.getChildByName("head");
		myContent.getChildByName("button2").setVisible(childrenNumber >= 2);
		head.setVisible(childrenNumber >= 3);
		myContent.getChildByName("button1").setVisible(childrenNumber >= 3);
		myContent.getChildByName("button3").setVisible(childrenNumber >= 4);
		head.getChildByName("leftEye").setVisible(childrenNumber >= 5);
		head.getChildByName("rightEye").setVisible(childrenNumber >= 5);
		head.getChildByName("smile").setVisible(childrenNumber >= 5);
		myContent.getChildByName("leftHand").setVisible(childrenNumber >= 5);
		myContent.getChildByName("rightHand").setVisible(childrenNumber >= 5);
		head.getChildByName("nose").setVisible(childrenNumber >= 6);
		myContent.getChildByName("hat").setVisible(childrenNumber >= 7);
		updateEyes();
	}
	
	private void updateEyes() {
		// Asleep, both eyes are held at frame 11 and blinking stops; awake, they rewind and the
		// timer starts if idle.
		boolean isSleep = CoreUtil.equalsNullSafe(mySleepMonitor.getCurrentStateName(), "sleep");
		if (myLeftEyePlayer == null) {
			myBlinkTimer.stop();
		}
		else if (isSleep) {
			myLeftEyePlayer.getClip().gotoAndStop(11);
			myLeftEyePlayer.setPaused(false);
			myRightEyePlayer.getClip().gotoAndStop(11);
			myRightEyePlayer.setPaused(false);
			myBlinkTimer.stop();
		}
		else {
			myLeftEyePlayer.gotoStartFrame();
			myRightEyePlayer.gotoStartFrame();
			if (!myBlinkTimer.isRunning()) {
				myBlinkTimer.start();
			}
		}
	}
    
	private void updateLight () {
		if (myContent == null) {
			return;
		}
		// Tints the content for distance 20, set in the constructor, under the "snow" key.
		setDistanceColorTransform(myContent, myDistance, "snow");
	}
	
	private void validatePlay() {
		if (myContent == null) {
			return;
		}
		boolean isSleep = CoreUtil.equalsNullSafe(mySleepMonitor.getCurrentStateName(), "sleep");
		// The blink timer runs only while the part plays and the snowman is awake.
		boolean enabled = isPlay() && myContent != null && !isSleep;
		if (enabled) {
			myBlinkTimer.start();
		}
		else {
			myBlinkTimer.stop();
		}
	}
}
