/*
 * Animates a fir tree made from a display container. A single scan of the container's children
 * turns each branch into a FirSpray that sways on a sine wave each tick, wraps the first garland
 * child in a Garland, and tracks snow children. A VerticalStick leans the whole container under
 * the wind. setPlay starts or stops the sway and the garland playback, setWindSpeedMs rescales the
 * sway and the stick offset, and updateLight pushes color transforms to the trunk, snow, sprays
 * and garlands.
 */
package yo.lib.effects.fir;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.physics.VerticalStick;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.color.ColorTransform;
import rs.lib.time.Ticker;
import rs.lib.util.CoreUtil;
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;

import yo.lib.effects.garland.Garland;
import yo.lib.stage.landscape.monitors.NewYearMonitor;

public class Fir {

	/**
	 * Added to the ticker only while playing, so sprays hold their last rotation when stopped.
	 */
	private EventListener tick = new EventListener() {
		public void onEvent(Event event) {
			float delta = myTicker.deltaTime;
			int n = mySprays.size();
			for(int i = 0; i < n; i++)
			{
				FirSpray spray = mySprays.get(i);
				// The phase advances in radians scaled by wind and timeScale; with speed 1,
				// mySpeedFactor 1, delta 50 and timeScale 1 it grows by 50*0.2*π/180 ≈ 0.175 per
				// tick. The rotation is in degrees, peaking at amplitude (2) times
				// myAmplitudeFactor.
				spray.phase += (float)(spray.speed*mySpeedFactor*delta*0.2*Math.PI/180/Log2.timeScale);
				spray.setRotation((float)(Math.sin(spray.phase)*spray.amplitude*myAmplitudeFactor));
			}

		}
	};
	
	private boolean myIsPlay = false;
	private float myWindSpeedMs = 0f;
	private float myAmplitudeFactor = 0f;
	private float mySpeedFactor = 0f;
	private DisplayObjectContainer myContainer;
	private Ticker myTicker;
	private NewYearMonitor myNewYearMonitor;
	private VerticalStick myStick;
	private ArrayList<FirSpray> mySprays;
	private ArrayList<DisplayObject> mySnows;
	private Garland myGarland;

	public Fir(DisplayObjectContainer container, Ticker ticker, boolean isSnow, NewYearMonitor newYearMonitor) {
		myContainer = container;
		myTicker = ticker;
		myNewYearMonitor = newYearMonitor;
		
		// The stick bends the whole tree container, while the sprays rotate their branches
		// individually on top of that.
		myStick = new VerticalStick(container);
		myStick.setName(container.name);
		myStick.setStiffness(20);
		myStick.setDamping(0.9f);
		myStick.maxAngle = 10;
		
		mySprays = new ArrayList<FirSpray>();
		mySnows = new ArrayList<DisplayObject>();
		ArrayList<DisplayObject> branches = new ArrayList<DisplayObject>();
		
		// Children named "garland" become the garland (only the first one), "trunk" is skipped and
		// later found by name in updateLight, names starting with "snow" are shown and kept only
		// when isSnow, and everything else is a swaying branch.
		int n = myContainer.children.size();
		for(int i = 0; i < n; i++)
		{
			DisplayObject dob = myContainer.getChildAt(i);
			if(dob == null) continue;
			if(CoreUtil.equalsNullSafe(dob.name, "garland"))
			{
				if(myGarland == null)
				{
					myGarland = new Garland((DisplayObjectContainer)dob, myTicker);
					myGarland.setNewYearMonitor(newYearMonitor);
					// isPlay() is still false here, since setPlay cannot have run yet.
					myGarland.setPlay(isPlay());
				}
			}
			else if(!CoreUtil.equalsNullSafe(dob.name, "trunk"))
			{
				String dobName = dob.name;
				if(dobName.indexOf("snow") == 0)
				{
					dob.setVisible(isSnow);
					if(isSnow)
					{
						mySnows.add(dob);
					}
				}
				else
				{
					branches.add(dob);
				}
			}
		}
		
		n = branches.size();
		for(int i = 0; i < n; i++)
		{
			DisplayObject dob = branches.get(i);
			FirSpray spray = new FirSpray(this, dob, isSnow);
			// A random speed per spray keeps the branches out of step with each other.
			spray.speed = RandomUtil.rnd(0.5f, 1);
			spray.amplitude = 2;
			mySprays.add(spray);
		}
	}

	public void dispose()
	{
		myStick.dispose();
		myStick = null;
		
		myTicker.tickSignal.remove(tick);
		
		if(myGarland != null)
		{
			myGarland.dispose();
			myGarland = null;
		}
		
		if(mySprays != null)
		{
			int n = mySprays.size();
			for(int i = 0; i < n; i++)
			{
				FirSpray spray = mySprays.get(i);
				spray.dispose();
			}
			mySprays = null;
		}
	}

	public void setPlay(boolean isPlay)
	{
		// The early return prevents the tick listener from being added twice.
		if(myIsPlay == isPlay) return;
		myIsPlay = isPlay;
		
		if(myGarland != null) myGarland.setPlay(isPlay);
		
		int n = mySprays.size();
		for(int i = 0; i < n; i++)
		{
			FirSpray s = mySprays.get(i);
			s.setPlay(isPlay);
		}

		if(isPlay)
		{
			myTicker.tickSignal.add(tick);
		}
		else
		{
			myTicker.tickSignal.remove(tick);
		}
		
		// The stick state depends on both play and wind, so it is re-derived after either changes.
		validateTimer();
	}

	public boolean isPlay()
	{
		return myIsPlay;
	}

	private void validateTimer()
	{
		// With zero wind the stick is disabled even while playing.
		boolean isPlay = myIsPlay && myWindSpeedMs != 0;
		myStick.setEnabled(isPlay);
	}

	public void setWindSpeedMs(float ms)
	{
		if(myWindSpeedMs != ms)
		{
			myWindSpeedMs = ms;
			
			float s = Math.abs(ms);
			// Only the magnitude matters here; the direction of the wind affects only the stick
			// offset. The factors map the speed range 2..10 onto 0.1..1 for speed and 0.2..1 for
			// amplitude.
			mySpeedFactor = NumberUtil.interpolate(s, 2, 10, 0.1f, 1);
			myAmplitudeFactor = NumberUtil.interpolate(s, 2, 10, 0.2f, 1);
			
			validateTimer();
			
			updateStickForce();
		}
	}

	private void updateStickForce()
	{
		// The offset grows as speed to the power 1.5 and keeps the wind's sign: 4 m/s gives 1.2*8
		// = 9.6, and -4 gives -9.6.
		float a = (float)(1.2f*Math.pow(Math.abs(myWindSpeedMs), 1.5));
		if(myWindSpeedMs < 0) a = -a;
		myStick.setOffset(a);
	}

	public void updateLight(float[] trunk, float[] snow, float[] garland, boolean darkForHuman)
	{
		// The trunk is looked up by name on each call, because the constructor does not keep it.
		DisplayObject trunkDob = myContainer.getChildByName("trunk");
		ColorTransform.applyColorTransform(trunkDob, trunk);

		int n = mySnows.size();
		for(int i = 0; i < n; i++)
		{
			DisplayObject dob = mySnows.get(i);
			ColorTransform.applyColorTransform(dob, snow);
		}
		
		n = mySprays.size();
		for(int i = 0; i < n; i++)
		{
			FirSpray s = mySprays.get(i);
			s.updateLight(trunk, snow, garland, darkForHuman);
		}
		
		if(myGarland != null) myGarland.updateLight(garland, darkForHuman);
	}

	public NewYearMonitor getNewYearMonitor() {
		return myNewYearMonitor;
	}

	public Ticker getTicker() {
		return myTicker;
	}

}
