/*
 * Keeps a set of named armatures, shows one selected armature inside the given display container
 * and drives its animation. selectArmature swaps the child display and, while running, starts the
 * stored animation name on the new armature; requestArmature takes an armature from the map or
 * builds one through the factory and registers it. Two flags stay separate: setPlay decides
 * whether advanceTime ticks the selected armature, while startAnimation and stopAnimation start
 * and stop its track. A time scale, once set, is applied to every registered armature and to those
 * added later.
 */
package rs.lib.armature;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rs.lib.Log2;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.CoreUtil;

public class ArmatureContainer {

	public DisplayObjectContainer display;
	protected Armature myArmature;
	protected HashMap<String, Armature> myArmatureMap = new HashMap<String, Armature>();
	protected dragonBones.ArmatureFactory myArmatureFactory;
	/**
	 * NaN means no time scale has been set yet; addArmature then leaves each armature's own scale
	 * as it is.
	 */
	private float myTimeScale = Float.NaN;
	private String myAnimationName = null;
	
	private boolean myIsPlay = false;
	private boolean myIsRunning = false;
	private boolean myIsDisposed = false;
	
	
	
	public ArmatureContainer(DisplayObjectContainer d) {
		display = d;
	}
	
	public void dispose () {
		
		// Deselecting first takes the current armature's display out of the container before the
		// armatures are disposed.
		selectArmature(null);
		
		Iterator<?> iterator = myArmatureMap.entrySet().iterator();
		while(iterator.hasNext()) {
			
			@SuppressWarnings("unchecked")
			Map.Entry<String, Armature> entry = (Map.Entry<String, Armature>)iterator.next();
			entry.getValue().dispose();
			
		
		}
		
		myArmatureMap = null;
		
		// isDisposed reports this state; the map is already null, so the container is not meant to
		// be used again.
		myIsDisposed = true;
	}	
	

	public void advanceTime(float passedTime) {

		if (myIsPlay) {
			
			
			if (myArmature == null) Log2.error("myArmature is null");
			else				myArmature.advanceTime(passedTime);
			
		}
	}	
	
	
	public Armature selectArmature(String name) {
		
		
		Armature newArmature = null;
		
		// Selecting the name already shown returns the current armature without touching display
		// or animation; equalsNullSafe also lets a null name match an armature whose name is null.
		if (myArmature != null && CoreUtil.equalsNullSafe(myArmature.name, name)) {

			newArmature = myArmature;
			
		} else {
		
			
			if (myArmature != null) {
				
			
				DisplayObject prevDisplay = (DisplayObject)myArmature.getDisplay ();
				if (prevDisplay.parent != null) display.removeChild(prevDisplay);

				if (myIsRunning) {
					myArmature.getAnimation().stop();
					myArmature = null;
				}
			}			
			
			
			// A null name only detaches the previous armature and returns null.
			if (name != null) {
				

				newArmature = requestArmature(name);
				
				DisplayObjectContainer newDisplay = newArmature.getDisplay();
				
				display.addChild(newDisplay);
				
				
				myArmature = newArmature;
				
				// While running, the new armature starts the current animation name, so switching
				// armatures keeps the track going.
				if (myIsRunning) {
					
					myArmature.getAnimation().gotoAndPlay(myAnimationName);
					
				}
				
				doAfterArmatureChange();
				
			}
			
			
		}
			
		return newArmature;
	}
	
	protected void doAfterArmatureChange () {
		
	}
	
	
	public void addArmature (Armature armature) {
		myArmatureMap.put(armature.name, armature);
		// Applies a scale already set to armatures registered later, so all of them run at the
		// same speed.
		if (!Float.isNaN(myTimeScale)) armature.getAnimation().setTimeScale(myTimeScale);
	}
	
	
	public void removeArmature (String armatureName) {
		myArmatureMap.remove(armatureName);
	}
	
	
	public Armature getCurrentArmature() {
		return myArmature;
	}

	
	public void setTimeScale(float value) {
		// NaN never equals any float, so the first call always stores the value and applies it.
		if (myTimeScale != value) {
			myTimeScale = value;
			
			Iterator<?> iterator = myArmatureMap.entrySet().iterator();
			while(iterator.hasNext()) {
				
				@SuppressWarnings("unchecked")
				Map.Entry<String, Armature> entry = (Map.Entry<String, Armature>)iterator.next();
				Armature armature = entry.getValue();
				
				armature.getAnimation().setTimeScale(myTimeScale);
				
			}
			
		}
	}

	
	public void setAnimationName(String value) {
		if (myAnimationName != value) {
			myAnimationName = value;
		}
	}


	
	public void setPlay(boolean value) {
		if (myIsPlay != value) {
			myIsPlay = value;
		}
	}	
	
	
	public boolean isPlay() {
		return myIsPlay;
	}
	
	
	public void startAnimation() {
		if (!myIsRunning) {
			myIsRunning = true;
			// myIsRunning is set even when nothing can play yet, so a later selectArmature starts
			// the track once an armature and name exist.
			if (myArmature == null || myAnimationName == null) {
				Log2.warning("no armature selected or track name is not set, skipped");
				return;
			}
			if (!myArmature.getAnimation().isPlaying()) {
				myArmature.getAnimation().gotoAndPlay(myAnimationName);
			}
		}
	}
	
	/**
	 * Assumes an armature is selected while running.
	 */
	public void stopAnimation() {
		if (myIsRunning) {
			myIsRunning = false;
			if (myArmature.getAnimation().isPlaying()) {
				myArmature.getAnimation().stop();
			}
		}
	}
	
	
	public Armature requestArmature (String name) {
		
		// A hit returns the cached armature; a miss builds it once and caches it through
		// addArmature, so later requests share it; with no factory it returns null after a
		// warning.
		Armature armature = myArmatureMap.get(name);
		if (armature == null) {
			
			if (myArmatureFactory == null) {
				
				Log2.warning("ArmatureContainer.requestArmature(), Armature missing, no ArmatureFactory, name=" + name);
			} else {
			
				armature = buildArmature(name);
				addArmature(armature);
			}
		}
		
		
		return armature;
	}

	
	public Armature buildArmature (String name) {
		
		return myArmatureFactory.buildArmature(name);
	}
	
	
	
	public boolean isDisposed () {
		return myIsDisposed;
	}



	
	
}
