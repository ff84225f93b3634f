/*
 * Ties one named window of a room to three clips in the house's display tree: a day clip and night
 * front and back clips. The night set shows while the room light is on, and the day clip shows
 * while it is off. attach() looks the clips up by name, lays an optional WindowBox over the night
 * back clip and subscribes to the room light; detach() and dispose() undo that subscription.
 * Tapping any clip toggles the light unless the box takes the tap, and taps are only listened to
 * while the house luminance is at most 0.7.
 */
package yo.lib.town.house.window;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.sound.SoundManager;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.TapDetector;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomChild;

public class Window extends RoomChild {
	
	private static String lightSwitchSoundName = "light_switch_1";
	
	private DisplayObjectContainer myNightHostBackMc;
	private DisplayObjectContainer myNightFrontMc;
	private DisplayObjectContainer myNightBackMc;
	private DisplayObjectContainer myDayMc;

	private WindowBox myBox;
	
	private String myName;
	
    /**
     * The requested state is the opposite of the current light. A box whose handleWindowTap
     * returns true takes over the tap, so neither the sound nor the light change happens.
     */
    private TapDetector.Handler2 onContentTap = new TapDetector.Handler2() {

		@Override
		public void handle(MotionEventWrapper e) {
			boolean value = !myRoom.light.on;
			
			if (myBox != null && myBox.handleWindowTap(value)) {
				return;
			}
				
			makeTapSound(value);
			
			myRoom.light.setSelected(value);
		}
    	
    };

    
    private EventListener onRoomLightSwitch = new EventListener() {

		@Override
		public void onEvent(Event event) {
			reflectRoomLight();
		}
    	
    };
    
    
    /**
     * Records whether the three TapDetectors are attached, so setTouchListener can skip a repeated
     * call with the same value instead of attaching a detector twice.
     */
    private boolean myIsTouchListened = false;
    /**
     * Scratch point reused by makeTapSound for the position lookup.
     */
    private Point2 myTempPoint = new Point2();
    
	private TapDetector myDayTapListener = new TapDetector();
	private TapDetector myNightFrontTapListener = new TapDetector();
	private TapDetector myNightBackTapListener = new TapDetector();
	
    public Window (Room room, String name) {
    	super(room);
    	myName = name;
    }

    @Override
    public void dispose() {
    	this.myRoom.light.onSwitch.remove(onRoomLightSwitch);
    	if(myBox != null) {
    		myBox.dispose();
    		myBox = null;
    	}
    }
    
    @Override
    public void attach() {
		// Without the night container nothing is looked up and the light listener is not added, so
		// the window stays inert.
		DisplayObjectContainer windowsNightMc = (DisplayObjectContainer)getHouse().getMc().getChildByName("windows_night");
		if(windowsNightMc == null) {
			Log2.error("windowsNight is null");
			return;
		}
		
		DisplayObjectContainer windowsNightFront = (DisplayObjectContainer)windowsNightMc.getChildByName("front");
		if(windowsNightFront != null) {
			myNightFrontMc = (DisplayObjectContainer)windowsNightFront.getChildByName(myName);
		}
		
		// When there is no "back" group, the night container itself hosts the back clip and the
		// box.
		myNightHostBackMc = (DisplayObjectContainer)windowsNightMc.getChildByName("back");
		if(myNightHostBackMc == null) myNightHostBackMc = windowsNightMc;
		
		myNightBackMc = (DisplayObjectContainer)myNightHostBackMc.getChildByName(myName);
		
		DisplayObjectContainer windowsDayMc = (DisplayObjectContainer)getHouse().getMc().getChildByName("windows_day");
		// Returning here also skips placing the box and subscribing to the light.
		if(windowsDayMc == null) {
			Log2.warning("windowsDay missing, skipped");
			return;
		}
		
		myDayMc = (DisplayObjectContainer)windowsDayMc.getChildByName(myName);
		
		// The box copies the night back clip's position and size, so it covers exactly that
		// window. Its visibility and playing state are set before its own attach().
		if(myBox != null) {
			myNightHostBackMc.addChild(myBox);
			myBox.setX(myNightBackMc.getX());
			myBox.setY(myNightBackMc.getY());
			myBox.setSize(DisplayUtil.getWidth2(myNightBackMc), DisplayUtil.getHeight2(myNightBackMc));
			myBox.setVisible(myRoom.light.on);
			myBox.setPlay(myIsPlay);
			myBox.attach();
		}
		
		myRoom.light.onSwitch.add(onRoomLightSwitch);
		reflectRoomLight();
    }

    @Override
    public void detach() {
    	myRoom.light.onSwitch.remove(onRoomLightSwitch);
    	if(myBox != null) {
    		myNightHostBackMc.removeChild(myBox);
    		myBox.detach();
    	}
    	setTouchListener(false);
    }
	
    private void setTouchListener(boolean value ) {
    	if(myIsTouchListened == value) return;
    	myIsTouchListened = value;
		if(myNightFrontMc != null) myNightFrontMc.setInteractive(value);
		myNightBackMc.setInteractive(value);
		
		myDayMc.setInteractive(value);

		
		if(value) {
				if(myNightFrontMc != null) myNightFrontTapListener.attach(myNightFrontMc, onContentTap);
				myNightBackTapListener.attach(myNightBackMc, onContentTap);
				
				myDayTapListener.attach(myDayMc, onContentTap);
		}
		else {
			if(myNightFrontMc != null) myNightFrontTapListener.detach();
			myNightBackTapListener.detach();
			
			myDayTapListener.detach();
		}
    }
    
	/**
	 * Night clips and the box follow the light, and the day clip shows the opposite. Colors and
	 * tap listening are then refreshed through doUpdateLight.
	 */
	public void reflectRoomLight() {
		if(myNightFrontMc != null) myNightFrontMc.setVisible(myRoom.light.on);
		myNightBackMc.setVisible(myRoom.light.on);
		if(myBox != null) myBox.setVisible(myRoom.light.on);
		
		myDayMc.setVisible(!myRoom.light.on);
		
		doUpdateLight();
	}
	
	@Override
	protected void doUpdateLight() {
		// myDayMc is only set once attach() has found both containers, so nothing is tinted before
		// that.
		if(myDayMc == null) return;
		if(myRoom.light.on) {
			if(myNightFrontMc != null) myNightFrontMc.setColorTransform(myAirCt);
			myNightBackMc.setColorTransform(myAirCt);
			if(myBox != null) myBox.setColorTransform(myAirCt);
		}
		else {
			myDayMc.setColorTransform(myCt);
		}
		
		// Taps are enabled only when the house is dark enough; for example, luminance 0.5 turns
		// listening on and 0.8 turns it off.
		setTouchListener(myRoom.getHouse().getLuminance() <= 0.7f);
	}
	
	@Override
	protected void doPlay(boolean isPlay) {
    	if(myBox != null) myBox.setPlay(isPlay);
	}


	/**
	 * The previous box is stopped and removed from the host. The new box is not added here; it is
	 * placed on the next attach().
	 */
	public void setBox(WindowBox box) {
		if(myBox != null) {
			myBox.setPlay(false);
			myNightHostBackMc.removeChild(myBox);
		}		
		myBox = box;
	}
	
	private void makeTapSound(boolean on) {
		Landscape land = myRoom.getHouse().getLandscape();
		SoundManager soundPool = land.getYoStage().getSoundPool();
		if(soundPool == null) return;
		SoundManager.Clip clip = soundPool.loadClip("yolib/" + lightSwitchSoundName);
		// Maps the back clip's origin to a stereo balance. For example, an x at 75% of the
		// landscape width gives 0.75*2-1 = 0.5; the result is clamped to -1..1.
		myTempPoint.x = 0;
		// stereo balance from the window's horizontal position in the landscape
		clip.balance = Math.min(1, Math.max(-1,
				DisplayUtil.globalToLocal(land, DisplayUtil.localToGlobal(myNightBackMc, myTempPoint)).x / land.getWidth() * 2 - 1));
		// Fixed volume of 0.2; the clamp keeps it within 0..1.
		float volume = 0.5f * 0.4f;
		clip.volume = Math.min(1, Math.max(0, volume));
		clip.play();
	}

}
