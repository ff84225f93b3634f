/*
 * A tappable door inside a room. attach finds the door's container in the house clip, then
 * reflectRoomLight picks the day or night clip for the door and for its back and hooks tap
 * detectors to both. A tap toggles the open state unless the door is busy. updateDoors then drives
 * a SlidingDoor for the right or single leaf and another for the left leaf, and a sound panned by
 * enterScreenPoint plays. Light updates apply the transforms stored by RoomChild to the leaves,
 * glass, frame and back. attach must come before setOpened, which throws otherwise, and before any
 * light update, which reads the current clip.
 */
package yo.lib.town.house;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.IntRect;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.sound.SoundManager;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.TapDetector;

import yo.lib.stage.landscape.LandscapeActor;

public class Door extends RoomChild {
	
	public String openSoundName;
	public String closeSoundName;
	
	/**
	 * A light switch can change which clip is current, so the clips are selected again first. The
	 * transforms stored by the last updateLight are then applied to the new clip.
	 */
	private EventListener onRoomLightSwitch = new EventListener() {
		public void onEvent(Event event) {
			reflectRoomLight();
			doUpdateLight();
		}
	};
	
	/**
	 * Shared by the front and back detectors, so tapping either part toggles the same door.
	 */
	private TapDetector.Handler2 onTap = new TapDetector.Handler2() {
		public void handle(MotionEventWrapper e) {
			if (myIsBusy) return;
	    	boolean opened = !myIsOpened;
	    	setOpened(opened);
	    	
	    	makeTapSound(opened);
		} 
    };
	
	/**
	 * makeTapSound reads its x to pan the sound, so it must be set before the first tap.
	 */
	public Point2 enterScreenPoint = null;
	public int enterRadius = 0;
	private boolean myIsOpened = false; 
	private boolean myIsBusy = false;
    private boolean myIsAttached = false;
	/**
	 * Actors placed inside the current clip; detach removes and disposes each of them.
	 */
	private ArrayList<LandscapeActor> myActors = new ArrayList<LandscapeActor>();
	private TapDetector myTapListener = new TapDetector();
	private TapDetector myTapBackListener = new TapDetector();
	private DisplayObjectContainer myHostMc;
	private DisplayObjectContainer myCurrentMc;
	private DisplayObject myCurrentBackMc;
	private String myName;
	private SlidingDoor myController;
	private SlidingDoor myLeftController;
	private IntRect myHitArea;

	/**
	 * The left controller pivots on its left side. The light-switch subscription is removed again
	 * in dispose.
	 */
	public Door(Room room, String name) {
		super(room);
		myName = name;
		myController = new SlidingDoor();
		myLeftController = new SlidingDoor();
		myLeftController.setPivotAxis(SlidingDoor.LEFT);
		myRoom.light.onSwitch.add(onRoomLightSwitch );
	}

	public void dispose() {
        myRoom.light.onSwitch.remove(onRoomLightSwitch);
		if (myController != null) {
			myController.dispose();
			myController = null;
		}
		if (myLeftController != null) {
			myLeftController.dispose();
			myLeftController = null;
		}
		super.dispose();
	}
	
	/**
	 * With no name, the house clip itself is the host; otherwise its named child is used, and a
	 * missing child is only logged.
	 */
	public void attach() {
		myIsAttached = true;		
        myHostMc = myRoom.getHouse().getMc();
        if (myName != null) {
	        myHostMc = (DisplayObjectContainer)myHostMc.getChildByName(myName);
	        if (myHostMc == null) {
	        	Log2.error("myHostMc not found, name=" + myName);
	        }
        }
        reflectRoomLight();
	}
	
	/**
	 * The loop always takes the last element, because removeActor shrinks the list. Since n is
	 * fixed before the loop, every actor is removed and disposed.
	 */
	public void detach() {
		myIsAttached = false;
		int n = myActors.size();
		for (int i = 0; i < n; i++) {
			LandscapeActor a = myActors.get(myActors.size() - 1);
			if (a.isDisposed()) {
				Log2.error("Door.dispose(), actor is disposed, actor=" + a);
			}
			removeActor(a);
			a.dispose();
		}
		
		// Tap detectors are detached only if a clip was ever attached to them.
		if (myCurrentMc != null) {
			myTapListener.detach();
		}
		myCurrentMc = null;
		if (myCurrentBackMc != null) {
			myTapBackListener.detach();
		}
		myCurrentBackMc = null;
	}

    public boolean isAttached() {
        return myIsAttached;
    }
	
	protected void doPlay(boolean isPlay) {
		if (myController != null) {
			myController.setPlay(isPlay);
		}
	}
	
	private void reflectRoomLight() {
		// The room light being on selects the night clips.
		boolean isNight = myRoom.light.on;
        updateCurrent(isNight);
        updateCurrentBack(isNight);
	}
	
	/**
	 * Each leaf may be a plain ImageSprite, tinted directly, or a container whose "body" and
	 * "glass" children are tinted. Glass and the back get the air transform at night and the
	 * normal one by day. The frame is looked up first in the host as "door_frame" and then in the
	 * current clip as "frame".
	 */
	protected void doUpdateLight() {
		boolean isNight = myRoom.light.on;

		DisplayObjectContainer mc = myCurrentMc;
		
		DisplayObject doorBody,doorLeftBody,doorRightBody,doorGlass = null;
		doorBody = mc.getChildByName("door");
		doorLeftBody = mc.getChildByName("door_left");
		doorRightBody = mc.getChildByName("door_right");
		if (doorBody != null) {
			if (!(doorBody instanceof ImageSprite)) {
				mc = (DisplayObjectContainer)doorBody;
				doorBody = mc.getChildByName("body");
				if (doorBody != null) doorGlass = mc.getChildByName("glass");
			}
			doorBody.setColorTransform(myCt);
			if (doorGlass != null) doorGlass.setColorTransform(isNight? myAirCt : myCt);
		}
		
		ImageSprite frame = (ImageSprite)myHostMc.getChildByName("door_frame");
		if (frame == null) {
			frame = (ImageSprite)myCurrentMc.getChildByName("frame");
		}
		
		if (frame != null) frame.setInteractive(false);

		if (doorLeftBody != null) {
			doorGlass = null;
			if (!(doorLeftBody instanceof ImageSprite)) {
				mc = (DisplayObjectContainer)doorLeftBody;
				doorLeftBody = mc.getChildByName("body");
				if (doorLeftBody != null) doorGlass = mc.getChildByName("glass");
			}
			
			// A left leaf without a body logs and returns, so the right leaf, the frame and the
			// back keep their old transforms.
			if (doorLeftBody == null) {
				Log2.error("Door, body is null");
				return;
			}
			
			doorLeftBody.setColorTransform(myCt);
			if (doorGlass != null) doorGlass.setColorTransform(isNight? myAirCt : myCt);
		}
		
		
		if (doorRightBody != null) {
			doorGlass = null;
			if (!(doorRightBody instanceof ImageSprite)) {
				mc = (DisplayObjectContainer)doorRightBody;
				doorRightBody = mc.getChildByName("body");
				if (doorRightBody != null) doorGlass = mc.getChildByName("glass");
			}

			doorRightBody.setColorTransform(myCt);
			if (doorGlass != null) doorGlass.setColorTransform(isNight? myAirCt : myCt);
		}

		if (frame != null) frame.setColorTransform(myCt);
		
		if (myCurrentBackMc != null) myCurrentBackMc.setColorTransform(isNight? myAirCt : myCt);

	}
	
	/**
	 * The night clip is used only when one exists and the light is on; otherwise the day clip is
	 * used. Returning when nothing changed keeps the tap listener from being attached twice.
	 */
	private void updateCurrent(boolean isNight) {
		
		DisplayObjectContainer dayMc, nightMc, mc;
		
		dayMc = (DisplayObjectContainer)myHostMc.getChildByName("door_day");
		nightMc = (DisplayObjectContainer)myHostMc.getChildByName("door_night");

		if (nightMc != null) {
			dayMc.setVisible(!isNight);
			nightMc.setVisible(isNight);
			mc = isNight? nightMc : dayMc;
		} else {
			mc = dayMc;
		}

		if (myCurrentMc == mc) return;
		
		if (myCurrentMc != null) {
			myTapListener.detach();
		}
		
		myCurrentMc = mc;

		// The hit area is measured once, from the host's largest size, on the first clip
		// selection.
		if (myHitArea == null) {
			Point2 extent = new Point2();
			DisplayUtil.measureMaxSize(myHostMc,extent);
			myHitArea = new IntRect(0,0,extent.x,extent.y);
		}
		
		mc.setInteractive(true);
		myTapListener.attach(mc, onTap);
        
		// Binds the controllers to the new clip's leaves, so the open or closed state carries over
		// a day or night switch.
		updateDoors();
	}


	/**
	 * The back clips are looked up in the house clip, not in the host. With name "door2" the names
	 * are "door2_back" and "door2_back_night"; with no name they are "door_back" and
	 * "door_back_night". A missing day back is logged, and the previous back clip stays current.
	 */
	private void updateCurrentBack(boolean isNight) {
		
    	DisplayObjectContainer mc = myRoom.getHouse().getMc();
        
        String name = (myName != null)? myName : "door";

    	DisplayObjectContainer backDayMc = (DisplayObjectContainer)mc.getChildByName(name + "_back");
    	DisplayObjectContainer backNightMc = (DisplayObjectContainer)mc.getChildByName(name + "_back_night");
    	if (backDayMc == null) {
    		Log2.error("door back not found, myName=" + myName);
    		return;
    	}
    	if (backNightMc != null) {
    		backDayMc.setVisible(!isNight);
			backNightMc.setVisible(isNight);
			mc = isNight? backNightMc : backDayMc;
    	} else {
    		mc = backDayMc;
    	}

		if (myCurrentBackMc == mc) return;
		
		if (myCurrentBackMc != null) {
			myTapBackListener.detach();
		}
		
		myCurrentBackMc = mc;

		mc.setInteractive(true);
		myTapBackListener.attach(mc, onTap);
	}
	
	
	/**
	 * While busy, taps are ignored; setOpened still works.
	 */
	public void setBusy(boolean isBusy) {
		if (myIsBusy != isBusy) {
			myIsBusy = isBusy;
		}
	}
	
	/**
	 * Does nothing after dispose or when the state is unchanged, and throws when the door is not
	 * attached.
	 */
	public void setOpened(boolean isOpened) {
		if (myIsDisposed) return;
        if (!myIsAttached) throw new RuntimeException("Door is not attached"); 
		if (myIsOpened != isOpened) {
			myIsOpened = isOpened;
			updateDoors();
		}
	}
	
	public boolean isOpened() {
		return myIsOpened;
	}

	private void updateDoors() {
        DisplayObject doorBody,doorLeftBody,doorRightBody;
        
		doorBody = myCurrentMc.getChildByName("door");
        doorLeftBody = myCurrentMc.getChildByName("door_left");
        doorRightBody = myCurrentMc.getChildByName("door_right");
        
		// A single "door" leaf is driven by the main controller when there is no "door_right".
		if (doorRightBody == null) doorRightBody = doorBody; 
		
		if (doorRightBody != null) {
			myController.setDob(doorRightBody);
			if (myIsOpened) {
				myController.open();
			} else {
				myController.close();
			}
		}

		if (doorLeftBody != null) {
			myLeftController.setDob(doorLeftBody);
			if (myIsOpened) {
				myLeftController.open();
			} else {
				myLeftController.close();
			}
		}
        
	}

	public DisplayObjectContainer getHostMc() {
		return myHostMc;
	}
	
	public DisplayObjectContainer getCurrentMc() {
		return myCurrentMc;
	}
	
	public SlidingDoor getController() {
		return myController;
	}

	/**
	 * Nothing plays when the stage has no sound pool.
	 */
	private void makeTapSound(boolean isOpen) {
		SoundManager p = myRoom.getHouse().getLandscape().getYoStage().getSoundPool();
		if (p != null) {
			SoundManager.Clip c = null;
			String name = isOpen ? openSoundName : closeSoundName;
			c = p.loadClip("yolib/" + name);

			// Maps the x position over the landscape width onto a balance from -1 to 1. For
			// example, width 800 and x 200 give 200/800*2-1 = -0.5.
			c.balance = Math.min(1,Math.max(-1, enterScreenPoint.x/myRoom.getHouse().getLandscape().getWidth()*2 - 1));
			c.volume = Math.min(1,Math.max(0,0.4f));
			c.play();
		}
	}

	/**
	 * The actor is inserted at index 0 of the current clip, so attach must have run first.
	 */
	public void addActor(LandscapeActor a) {
		myCurrentMc.addChildAt(a, 0);
		myActors.add(a);
	}
	
	/**
	 * Removes the actor from whatever parent it has, not necessarily the current clip.
	 */
	public void removeActor(LandscapeActor a) {
		a.parent.removeChild(a);
		myActors.remove(a);
	}

}
