/*
 * Builds a water surface from a solid color rectangle at the back, a reflection container above
 * it, and up to two optional wave sheets added on top. Layout stretches the rectangle and the
 * reflection to the container size and moves both wave sheets to its bottom edge. The container's
 * visible and play states are forwarded to the wave sheets whenever they change, and also when a
 * sheet is assigned, so a newly set sheet starts in the current state.
 */
package yo.lib.effects.water;

import rs.lib.render.ColorRect;
import rs.lib.render.DisplayObject;
import rs.lib.render.Point2;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.ValidatedContainer;

public class Water extends ValidatedContainer {

	private WaveSheet myWaveSheet;
	private WaveSheet myMoonWaveSheet;
	private ColorRect myColorSheetQuad;
	private ValidatedContainer myReflection;

	public Water () {
		myColorSheetQuad = new ColorRect();
		myColorSheetQuad.setColor(0x007da8);
		myColorSheetQuad.name = "sheet_mc";
		addChild(myColorSheetQuad);

		myReflection = new ValidatedContainer();
		addChild(myReflection);
	}
	
	@Override
	protected void doDispose () {
		// Both sheets are disposed here because this container disposed any replaced main sheet
		// and holds the current ones as children.
		if (myWaveSheet != null) {
			myWaveSheet.dispose();
			myWaveSheet = null;
		}
		if (myMoonWaveSheet != null) {
			myMoonWaveSheet.dispose();
			myMoonWaveSheet = null;
		}
		
		myReflection = null;
	}
	
	@Override
	protected void doContentVisible(boolean value) {
		if (myWaveSheet != null) myWaveSheet.setEnabled(value);
		if (myMoonWaveSheet != null) myMoonWaveSheet.setEnabled(value);
	}
	
	@Override
	protected void doContentPlay(boolean value) {
		if (myWaveSheet != null) myWaveSheet.play = value;
		if (myMoonWaveSheet != null) myMoonWaveSheet.play = value;
	}
	
	@Override
	protected void doLayout() {
		
		// myWidth and myHeight are the container's current size, so the color rectangle and the
		// reflection always cover the whole area.
		myColorSheetQuad.setSize(myWidth, myHeight);
		myReflection.setBounds(0, 0, myWidth, myHeight);
		
		if (myWaveSheet != null) {
			myWaveSheet.setY(myHeight);
		}
		if (myMoonWaveSheet != null) {
			myMoonWaveSheet.setY(myHeight);
		}
	}

	/**
	 * Add a clip to reflection
	 * @param thing
	 */
	public void addClipToReflection(DisplayObject thing) {
		// Maps the clip's origin from its current parent into this container's space, so it keeps
		// the same screen position after it is reparented into the reflection. For example, a clip
		// at global (300, 200) over a container at global (100, 150) ends up at local (200, 50).
		Point2 glob = DisplayUtil.localToGlobal(thing, new Point2(0, 0));
		Point2 loc = DisplayUtil.globalToLocal(this, glob);
		thing.setX(loc.x);
		thing.setY(loc.y);
		
		myReflection.addChild(thing);
	}
	
	public ColorRect getColorSheet() {
		return myColorSheetQuad;	
	}
	
	public ValidatedContainer getReflection() {
		return myReflection;
	}

    /**
     * Set a wave sheet
     * @param sheet
     */
    public void setWaveSheet(WaveSheet sheet) {
    	if (myWaveSheet == sheet) return;
    	
    	// A replaced main sheet is removed and disposed, so a sheet passed in belongs to this
    	// container from then on.
    	if (myWaveSheet != null) {
    		removeChild(myWaveSheet);
    		myWaveSheet.dispose();
    	}
    	
    	myWaveSheet = sheet;
    	if (myWaveSheet != null) {
    		// The new sheet takes on the container's current visible and play state before it is
    		// added.
    		myWaveSheet.setEnabled(myIsContentVisible);
    		myWaveSheet.play = myIsContentPlay;
    		addChild(myWaveSheet);
    		invalidate();
    	}
    }
    
    public WaveSheet getWaveSheet() {
    	return myWaveSheet;
    }
    
    /**
     * Set moon wave sheet
     */
    public void setMoonWaveSheet(WaveSheet sheet) {
    	if (myMoonWaveSheet == sheet) return;
    	
    	// A replaced moon sheet is only removed from the display list and is not disposed.
    	if (myMoonWaveSheet != null) {
    		removeChild(myMoonWaveSheet);
    	}
    	
    	myMoonWaveSheet = sheet;
    	if (myMoonWaveSheet != null) {
    		myMoonWaveSheet = sheet;
    		addChild(myMoonWaveSheet);
    		myMoonWaveSheet.setEnabled(myIsContentVisible);
    		myMoonWaveSheet.play = myIsContentPlay;
    		invalidate();
        }
    }
    
    public WaveSheet getMoonWaveSheet() {
    	return myMoonWaveSheet;
    }
}
