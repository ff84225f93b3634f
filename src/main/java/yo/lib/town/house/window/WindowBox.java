/*
 * Base for content drawn over a window's night clip; handleWindowTap returns false by default, so
 * the window toggles its light.
 */
package yo.lib.town.house.window;

import rs.lib.ui3.ValidatedContainer;

public abstract class WindowBox extends ValidatedContainer{
	
	protected Window myWindow;
	
    public WindowBox(Window w) {
    	myWindow = w;
    }

    public abstract void attach();
    public abstract void detach(); 
    
	public boolean handleWindowTap(boolean on) {
		return false;
	}
	
}
