/*
 * Animates one jet crossing the sky: a container with a scaled body, a trailing trace and a red
 * light moves along a route built from an entry-exit segment. Position comes from wall-clock time
 * since a start stamp, times speed, divided by route length. The 40 ms tick timer only re-reads
 * that phase and disposes the plane once it reaches 1. The owning PlaneBox supplies the atlas, sun
 * and mist data, and keeps the list of live planes that the constructor joins and dispose leaves.
 * Setting the segment or the scale rebuilds the route and then repositions the plane.
 */
package yo.lib.stage.sky.planes;

import rs.lib.Log2;
import rs.lib.color.ColorAlpha;
import rs.lib.color.ColorTransform;
import rs.lib.color.ColorUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geom.Line;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.Stage;
import rs.lib.render.TextureRegion;
import rs.lib.util.Timer;

import yo.lib.stage.sky.model.SkyModel;

public class Plane {

	private PlaneBox myBox;
	
	/**
	 * Each tick repositions the plane and disposes it once phase reaches 1, which stops both
	 * timers and detaches it from the box.
	 */
	private EventListener tick = new EventListener() {
		
	public void onEvent (Event e) {
			updateMotion();
			if (getPhase() >= 1)
				dispose();
		}
	};
	
	private Timer myTimer;
	private Timer myBlinkTimer;
	
	private ImageSprite myTrace; // in local coords
	private ImageSprite myBody; // in local coords
	private ImageSprite myRedLightImage;
	
	private float myScale = 1;
	
	/**
	 * Wall-clock moment at which phase is 0; setPhase moves it into the past so a plane can start
	 * mid-flight.
	 */
	private long myStartTimeMs = 0;
	
	private DisplayObjectContainer mySprite;
	private DisplayObjectContainer myPlane;
	private Line myEntryExitSegment;
	private Line myRouteSegment;
	
	private float mySpeed = 100;
	private ColorAlpha myTempAlphaColor = new ColorAlpha();
	
	/////////////////////////////////////////////////
	// PUBLIC
	////////////////////////////////////////////////
	
	public Plane (PlaneBox parent, String name) {

		myBox = parent;
		
		// A 200-unit horizontal segment so the route has length before PlaneBox supplies the real
		// segment through setEntryExitSegment.
		myEntryExitSegment = new Line(0, 0, 200, 0);
		myRouteSegment = new Line(0, 0, 0, 0);
		
		mySprite = createSprite();
		
		myStartTimeMs = System.currentTimeMillis();
		float delay = 40;
		// The delay is divided by Log2.timeScale, so 40 ms becomes 20 ms at a scale of 2.
		myTimer = new Timer((long)(delay / Log2.timeScale));
		myTimer.tickDispatcher.addListener(tick);
		myTimer.start();
		
		// The blink timer is created idle; updateLight runs it only at night.
		myBlinkTimer = new Timer(1);
		myBlinkTimer.tickDispatcher.addListener(tickBlink);
		
		// updateRoute reads the sprite widths, so it must follow createSprite.
		updateRoute();
		
		myBox.planeAdded(this);
		
		updateMotion();
		updateLight();
	}
	
	/**
	 * Toggles the red light and restarts with a new delay: 400 ms after showing it, 1000 ms after
	 * hiding it, each multiplied by Log2.timeScale.
	 */
	private EventListener tickBlink = new EventListener() {
		public void onEvent (Event e) {
			myRedLightImage.setVisible( !myRedLightImage.isVisible() );
			int t = (myRedLightImage.isVisible()) ? 400 : 1000;
			
			myBlinkTimer.setDelay((long)(t * Log2.timeScale));
			myBlinkTimer.reset();
			myBlinkTimer.start();
		}
	}; 
	
	/**
	 * Stops both timers and detaches the sprite before planeRemoved drops the plane from the box
	 * list; PlaneBox.removeAll depends on that removal to end its loop.
	 */
	public void dispose () {
		myTimer.tickDispatcher.removeListener(tick);
		myTimer.stop();
		myBlinkTimer.tickDispatcher.removeListener(tickBlink);
		myBlinkTimer.stop();
		myBox.removeChild(mySprite);
		myBox.planeRemoved(this);
	}
	
	/**
	 * The outer container holds myPlane, which carries body, light and trace so that updateMotion
	 * moves and rotates them as one.
	 */
	private DisplayObjectContainer createSprite () {
		DisplayObjectContainer s = new DisplayObjectContainer();
		s.name = "plane" + myBox.getNextPlaneIndex();
		
		myPlane = new DisplayObjectContainer();
		myPlane.name = "plane";
		s.addChild(myPlane);
		
		TextureRegion r = myBox.atlas.getRegion("plane1");
		ImageSprite o = new ImageSprite(r);
		float size = 15;
		// s2 makes the body's drawn width 15 units; the light offset is in texture units and is
		// multiplied by s2 to match.
		float s2 = size / o.getWidth() * 1;
		myBody = o;
		o.setPivotX(1.3f + 2);
		o.setPivotY(12.5f + 2);
		myPlane.addChild(o);
		o.setScaleX(s2);
		o.setScaleY(s2);
		
		TextureRegion lightRegion = myBox.atlas.getRegion("plane_red_light");
		ImageSprite l = new ImageSprite(lightRegion);
		myRedLightImage = l;
		float lx = 18.7f * s2;
		float ly = 7.8f * s2;
		l.setX(lx);
		l.setY(ly);
		l.setPivotX(l.getWidth() / 2);
		l.setPivotY(l.getHeight() / 2);
		myPlane.addChild(l);
		l.setScaleX(s2 * 4);
		l.setScaleY(s2 * 4);
		
		TextureRegion traceRegion = myBox.atlas.getRegion("plane_trace_1");
		ImageSprite t = new ImageSprite(traceRegion);
		myTrace = t;
		myTrace.setX(0);
		myTrace.setY(myTrace.getHeight() / 2);
		// Turning the trace half a circle makes it extend behind the origin, and the earlier y
		// offset of half its height centres it on the flight line.
		myTrace.setRotation(-(float)Math.PI);
		
		myPlane.addChild(t);
		return s;
	}
	
	public void updateLight() {
		// Elevation is raised by 5 degrees, so night here means the sun is below -5 degrees.
		double sunAngle = 5 + myBox.getStageModel().momentModel.astro.sunMoonState.sunPosition.elevation;
		int sunlightColor = myBox.getSunlightColorInterpolator().get((float)sunAngle);
		float globalY = myBox.getY() + myBox.getHeight() / 2;
		ColorAlpha mistColor = myBox.getSkyModel().getMistCover().getAlphaColorForY(globalY, myTempAlphaColor);
		int mistArgb = 0;
		
		if (mistColor != null && mistColor.alpha != 0) {
			float alpha = SkyModel.getSunCoverAlpha(mistColor.alpha);
			mistArgb = ColorUtil.withAlpha(mistColor.color, alpha);
		}

		boolean night = sunAngle < 0;
		float[] transform = Stage.getCurrent().viewMatrix;
		// By day the body takes the blend at .3 and at night fully; the trace always uses .5, and
		// the red light is shown, blinks and is tinted white plus mist only at night.
		ColorTransform.setBlendAlpha(transform, sunlightColor, mistArgb, !night ? .3f : 1);
        myBody.setColorTransform(transform);

		ColorTransform.setBlendAlpha(transform, sunlightColor, mistArgb, .5f);
        myTrace.setColorTransform(transform);
		
		myRedLightImage.setVisible(night);
        myBlinkTimer.setRunning(night);

		if (night) {
	        ColorTransform.setBlend(transform, 0xffffff, mistArgb);
			myRedLightImage.setColorTransform(transform);
		}
	}
	
	public void setEntryExitSegment (Line value) {
		myEntryExitSegment = value;
		updateRoute();
		updateMotion();
	}
	
	public void setPlaneScale (float value) {
		myScale = value;
		updateRoute();
		updateMotion();
	}
	
	public void setSpeed (float value) {
		mySpeed = value;
	}
	
	/////////////////////////////////////////////
	// time based logic
	////////////////////////////////////////////
	
	public float getPhase () {
		// Elapsed scaled seconds times speed over route length: with timeScale 1, speed 20 and a
		// 500-unit route, 12.5 s gives 0.5. Zero speed keeps phase at 0.
		float phase = 0;
		if (mySpeed != 0)
		{
			if (Float.isNaN(myStartTimeMs)) {
				Log2.warning("Plane.phase(), myStartTimeMs is Float.NaN");
				phase = 1.1F; // we are done.
			} else
				phase = ((System.currentTimeMillis() - myStartTimeMs) / Log2.timeScale) / 1000 * mySpeed / myRouteSegment.getLength();
		}
		return phase;
	}
	
	public void setPhase (float value) {
		// Inverse of getPhase: with the same numbers, a value of 0.5 puts the start stamp 12500 ms
		// in the past.
		long t = (long)(myRouteSegment.getLength() / mySpeed * 1000 * value * Log2.timeScale);
		myStartTimeMs = System.currentTimeMillis()  - t;
		updateMotion();
	}
	
	public float getFlightPeriodMs() {
		// Flight time in milliseconds, not adjusted by timeScale; NaN when the plane does not
		// move.
		return (mySpeed == 0) ? Float.NaN : (myRouteSegment.getLength() / mySpeed * 1000);
	}

	public void setPlay (boolean value) {
		boolean isPlaying = myTimer.isRunning();
		if (isPlaying != value) myTimer.setRunning(value);
	}

	//////////////////////////////////
	// Implementation
	/////////////////////////////////
	
	private void updateRoute () {
		// Extends the segment backwards by the scaled body width and forwards by the scaled trace
		// width, so the whole plane, trace included, passes both ends. A segment from (0,0) to
		// (200,0), a body 10 wide and a trace 300 wide give a route from (-10,0) to (500,0).
		float planeWidth = myBody.getWidth() * myPlane.getScaleX();
		float eesDx = myEntryExitSegment.getDeltaX();
		float eesDy = myEntryExitSegment.getDeltaY();
		float eesLength = myEntryExitSegment.getLength();
		// A zero-length segment would divide by zero, so the route keeps its previous value.
		if (eesLength == 0) return;
		
		float sX = myEntryExitSegment.start.x - planeWidth * eesDx / eesLength;
		float sY = myEntryExitSegment.start.y - planeWidth * eesDy / eesLength;
		
		myRouteSegment.setStart(sX, sY);
		
		planeWidth = myTrace.getWidth() * myPlane.getScaleX();
		float eX = myEntryExitSegment.end.x + planeWidth * eesDx / eesLength;
		float eY = myEntryExitSegment.end.y + planeWidth * eesDy / eesLength;
		
		myRouteSegment.setEnd(eX, eY);
	}

	private void updateMotion () {
		float p = getPhase();
		
		// The segment angle is used as degrees and folded into 0 to 360.
		float angle = (myEntryExitSegment.getAngle() + 360) % 360;
		
		myPlane.setScaleX(myScale);
		myPlane.setScaleY(myScale);
		
		// Planes heading leftwards are mirrored vertically so the rotated body is not drawn upside
		// down.
		if (angle > 90 && angle < 270)
			myPlane.setScaleY( -myPlane.getScaleY() );
		
		myPlane.setX(myRouteSegment.start.x + myRouteSegment.getDeltaX() * p);
		myPlane.setY(myRouteSegment.start.y + myRouteSegment.getDeltaY() * p);
		
		float a = (float)(angle * Math.PI / 180.0);
		myPlane.setRotation((a));
	}

	public DisplayObjectContainer getSprite () {
		return mySprite;
	}
	
	public ImageSprite getTrace() {
		return myTrace;
	}
}
