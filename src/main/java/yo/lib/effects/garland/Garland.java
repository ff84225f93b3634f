/*
 * Blinks a set of lamps inside a container. The container is hidden at construction and shown only
 * while the light is dark for a human and the NewYearMonitor says garlands should show. While
 * shown, playing and in a dynamic style, it listens to the ticker, derives a time from the wall
 * clock and ticks every GarlandLamp, which reads period, offPhase and the alpha fields from here.
 * Lamps and their colors are created on first display, so setStyle should come before that.
 */
package yo.lib.effects.garland;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.time.Ticker;

import yo.lib.stage.landscape.monitors.NewYearMonitor;

public class Garland {
	
	public static final int STYLE_DYNAMIC_COLOR = 1;
	public static final int STYLE_STATIC_WHITE = 2;
	public static final int STYLE_STATIC_COLOR = 3;
	public static final int STYLE_DYNAMIC_WHITE = 4;
	
	static final int[] LIGHT_COLORS = {
		0xffffff,
		0xfff600,
		0x0091ff,
		0x42ff61,
		0xffa422,
		0xff3434
	};

	private EventListener onGarlandsVisibleChange = new EventListener() {
		public void onEvent(Event event) {
			validateContentVisible();
		}
	};

	private EventListener tick = new EventListener() {
		public void onEvent(Event event) {
			if(myStyle == STYLE_STATIC_COLOR || myStyle == STYLE_STATIC_WHITE) return;
			// Time comes from the wall clock rather than the ticker's delta, divided by timeScale
			// and shifted by myTimeShift.
			time = (long)((double)System.currentTimeMillis()/Log2.timeScale - myTimeShift);
			tickAll();
		}
	};
	
	public float period = 3500f;
	public float maxBulbAlpha = 1f;
	public float frameFraction = 1f;
	public float lampScale = 1f;
	public float offPhase = 0.5f;
	public float maxGlowAlpha = 0.6f;
	public float glowAlpha = 0.6f;
	private boolean myIsPlay = false;
	private boolean myIsContentVisible = false;
	private boolean myIsContentPlay = false;
	private boolean myDarkForHuman;
	private int myStyle = STYLE_DYNAMIC_COLOR;
	private DisplayObjectContainer myParent;
	private ArrayList<GarlandLamp> myLamps;
	private Ticker myTicker;
	protected long myTimeShift;
	public long time = 0;
	private NewYearMonitor myNewYearMonitor;

	public Garland(DisplayObjectContainer mc, Ticker ticker) {
		myParent = mc;
		if(ticker == null) throw new RuntimeException("ticker is null");
		myTicker = ticker;
		myTimeShift = 0;
		
		mc.setVisible(false);
		mc.setInteractive(false);
	}

	public void dispose()
	{
		if(myTicker == null)
		{
			Log2.error("Garland is already disposed");
		}
		setNewYearMonitor(null);
		myTicker.tickSignal.remove(tick);
		myTicker = null;
	}

	public void setNewYearMonitor(NewYearMonitor value)
	{
		if(myTicker == null)
		{
			throw new RuntimeException("myTicker is null");
		}
		
		if(myNewYearMonitor != null)
		{
			myNewYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		}
		else
		{
			myNewYearMonitor = value;
			
			if(myNewYearMonitor != null)
			{
				myNewYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
			}
			
			validateContentVisible();
		}
	}

	public void setPlay(boolean isPlay)
	{
		if(myIsPlay == isPlay) return;
		
		myIsPlay = isPlay;
		
		validateContentPlay();
	}

	public void updateLight(float[] colorTransform, boolean darkForHuman)
	{
		myParent.setColorTransform(colorTransform);
		myDarkForHuman = darkForHuman;
		validateContentVisible();
	}

	private void validateContentVisible()
	{
		// With darkForHuman false the monitor is not queried; otherwise a monitor must already be
		// set.
		boolean cv = myDarkForHuman && myNewYearMonitor.toShowGarlands();
		if(myIsContentVisible == cv) return;
		
		myIsContentVisible = cv;
		
		myParent.setVisible(cv);

		// Lamps are refreshed immediately on becoming visible, so static styles show their steady
		// state without needing a tick.
		if(cv) tickAll();
		
		validateContentPlay();
	}

	private void validateContentPlay()
	{
		// After dispose has cleared the ticker, play changes are ignored.
		if(myTicker == null) return;
		
		// Static styles never subscribe to the ticker; their lamps are drawn once per visibility
		// change through tickAll.
		boolean cp = myIsContentVisible && myIsPlay && (myStyle == STYLE_DYNAMIC_COLOR || myStyle == STYLE_DYNAMIC_WHITE);
		if(myIsContentPlay == cp) return;
		
		myIsContentPlay = cp;
		
		if(cp)
		{
			myTicker.tickSignal.add(tick);
		}
		else
		{
			myTicker.tickSignal.remove(tick);
		}
	}

	public void setStyle(int style)
	{
		// Only the stored value changes; existing lamps keep their colors, and play is not
		// re-evaluated until visibility or play changes.
		myStyle = style;
	}

	private GarlandLamp createLamp(DisplayObject dob)
	{
		int color = pickNewLampColor();
		
		GarlandLamp lamp = new GarlandLamp(this, dob, color);
		lamp.setScale(lampScale);
		dob.setVisible(true);
		return lamp;
	}

	private int pickNewLampColor() {
		
		// The index is a uniform pick among the six entries, from 0 to 5.
		int index = (int)Math.floor(LIGHT_COLORS.length*Math.random());
		
		int res = 0xffffff;
		
		switch(myStyle)
		{
		case STYLE_DYNAMIC_COLOR:
		case STYLE_STATIC_COLOR:
			res = LIGHT_COLORS[index];
			break;
		case STYLE_DYNAMIC_WHITE:
		case STYLE_STATIC_WHITE:
			// nothing to do
			break;
		default:
			Log2.error("unexpected style value, style=" + myStyle);
		}
		
		return res;
	}

	private void tickAll()
	{
		// Forcing time to 0 makes every lamp show full brightness (see GarlandLamp.tick).
		if(myStyle == STYLE_STATIC_COLOR || myStyle  == STYLE_STATIC_WHITE) time = 0;
		
		if(myParent instanceof DisplayObjectContainer)
		{
			// Built once; every child is assumed to be a container holding a lamp.
			if(myLamps == null)
			{
				myLamps = new ArrayList<GarlandLamp>();
				DisplayObjectContainer c = myParent;
				int n = c.children.size();
				for(int i = 0; i < n; i++)
				{
					DisplayObjectContainer lampDob = (DisplayObjectContainer)c.getChildAt(i);
					lampDob.setVisible(true);
					GarlandLamp lamp = createLamp(lampDob);
					myLamps.add(lamp);
				}
			}
			
			int n = myLamps.size();
			
			for(int i = 0; i < n; i++)
			{
				GarlandLamp lamp = myLamps.get(i);
				lamp.tick();
			}
		}
	}
	
}
