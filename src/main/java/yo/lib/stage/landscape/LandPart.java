/*
 * Lays out a landscape layer whose size comes from the landscape manifest scaled by the vector
 * scale. Position and scale are kept in fields until a display object exists. Size and sky-level
 * changes only mark the part invalid, and apply() then runs layout() once for a whole batch of
 * changes.
 */
package yo.lib.stage.landscape;

import rs.lib.Range;
import rs.lib.render.DisplayObject;
import rs.lib.render.Point2;

import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;

public class LandPart extends LandscapePart {
	private int myX;
	private int myY;
	protected int myWidth = -1;
	protected int myHeight = -1;
	protected int myFullHeight;
	protected float myScale = 1;
	public SpriteTreeSeasonBook seasonBook;
	private int mySkyHorizonLevel = -1;
	private Range mySkyLevelRange = null;
	
	public LandPart(String path) {
		super(path);
	}

	private boolean myIsValid = true;
	
	
	@Override
	protected void doInit() {
		super.doInit();
		
		// Manifest sizes are unscaled and are truncated to int after scaling; for example, a width
		// of 1000 at vector scale 1.5 becomes 1500.
		float s = getLandscape().getVectorScale();
		LandscapeManifest m = getLandscape().info.getManifest();
		setSize((int)(m.getWidth()*s), (int)(m.getHeight()*s));
		
		setSkyHorizonLevel((int)(m.getHorizonLevel()*s));

		// The sky level range is optional, and without it the field stays null.
		if (m.getSkyLevelRange() != null) {
			setSkyLevelRange(new Range(m.getSkyLevelRange().getStart()*s, m.getSkyLevelRange().getEnd()*s));
		}

	}
	
	@Override
	protected void doAttach() {
		super.doAttach();
		// Position and scale set before attach were only stored, so they are pushed to the new
		// display object here.
		DisplayObject dob = getDob();
		dob.setX(myX);
		dob.setY(myY);
		dob.setScaleX(myScale);
		dob.setScaleY(myScale);
	}
	
	public final void setSkyHorizonLevel(int v) {
		mySkyHorizonLevel = v;
		invalidate();
	}
	
	public final int getSkyHorizonLevel() {
		// A value of -1 means unset, so the horizon falls back to the part height.
		return mySkyHorizonLevel == -1 ? myHeight : mySkyHorizonLevel;
	}
	
	public final void setSkyLevelRange(Range val) {
		mySkyLevelRange =  val;
		invalidate();
	}
	
	public final Range getSkyLevelRange() {
		return mySkyLevelRange;
	}
	
	public void setX(int x) {
		myX = x;
		DisplayObject dob = getDob();
		if (dob != null) dob.setX(x);
	}
	
	public void setY(int y) {
		myY = y;
		DisplayObject dob = getDob();
		if (dob != null) dob.setY(y);
		
	}
	
	public final void setSize(int w, int h) {
		myWidth = w;
		myHeight = h;
		invalidate();
	}
	
	public final int getWidth() {
		return myWidth;
	}
	
	public final int getHeight() {
		return myHeight;
	}
	
	public void setScale(float scale) {
		// An unchanged scale returns early, so the display object is not touched again.
		if (myScale == scale) return;
		myScale = scale;
		DisplayObject dob = getDob();
		if (dob != null) {
			dob.setScaleX(scale);
			dob.setScaleY(scale);
		}
	}
	
	public float getScale() {
		return myScale;
	}
	
	public void invalidate() {
		myIsValid = false;
	}
	
	public void apply() {
		// The flag is cleared before layout(), so an invalidate() made during layout still counts
		// for the next apply().
		if (!myIsValid) {
			myIsValid = true;
			layout();
		}
	}
	
	@Override
	public DisplayObject buildDobForKey(String key) {
		return seasonBook.buildDobForKey(key);
	}
	
	public Point2 projectShiftAtDistance(float z) {
		return myLandscape.projectShiftAtDistance(z, myScale);
	}
	
	public void setFullHeight(int h) {
		if (myFullHeight != h) {
			myFullHeight = h;
			invalidate();
		}
	}
}
