/*
 * A separator control that always draws its default skin and turns invisible while selected.
 */
package yo.lib.ui.forecastPanel;

import rs.lib.render.DisplayObject;
import rs.lib.ui2.ContentControl;

public class DayTileSeparator extends ContentControl {
	public DisplayObject selectedSkin;
	private boolean myIsSelected = false;
	
	public DayTileSeparator() {
		super(null);
	}
	
	protected void doInit(){
		
	}
	
	
	protected DisplayObject doPickSkin() {
		return myDefaultSkin;
	}
	
	/**
	 * Selection affects only visibility; doPickSkin never returns selectedSkin.
	 */
	public void setSelected(boolean value){
		if(myIsSelected == value) return;
		myIsSelected = value;
		setVisible(!value);
		invalidateAll();
	}


}
