/*
 * Container that hands its visible children to a Layout strategy and takes on the size the layout
 * reports. Resizes of child Containers trigger re-layout unless they happen during its own layout
 * pass.
 */
package rs.lib.ui2;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.ui2.layout.Layout;
import rs.lib.ui2.layout.LayoutConstraints;
import rs.lib.ui2.layout.LayoutSize;

public class LayoutContainer extends Container {
	/**
	 * Ignores resizes the layout itself causes, avoiding a validation loop.
	 */
	private EventListener onChildResize = new EventListener() {
		public void onEvent(Event event) {
			if(!layingOut) invalidate();
		}
	};

	public boolean skipInvisible = true;

	private boolean layingOut = false;
	private LayoutSize layoutSize = new LayoutSize();
	private LayoutConstraints layoutConstraints = new LayoutConstraints();

	protected Layout layout;
	
	private ArrayList<DisplayObject> layoutChildren;

	public LayoutContainer(Layout value) {
		layout = value;
		layoutChildren = new ArrayList<DisplayObject>();
	}
	
	public void addChild(DisplayObject c) {
		super.addChild(c);
		if(c instanceof Container) ((Container)c).onResize.add(onChildResize);
		invalidate();
	}
	
	public void addChildAt(DisplayObject c, int index) {
		super.addChildAt(c, index);
		if(c instanceof Container) ((Container)c).onResize.add(onChildResize);
		invalidate();
	}
	
	public void removeChild(DisplayObject c) {
		super.removeChild(c);
		if(c instanceof Container) ((Container)c).onResize.remove(onChildResize);
		invalidate();
	}

	protected void doLayout() {
		layingOut = true;
		
		layoutChildren.clear();
		// Children are validated before layout so the Layout sees their current sizes; hidden
		// children are left out while skipInvisible is true.
		int n = children.size();
		for(int i = 0; i < n; i++) {
			DisplayObject c = getChildAt(i);
			if(skipInvisible && !c.isVisible()) continue;
			if(c instanceof Container) ((Container)c).validate();
			layoutChildren.add(c);
		}
		// NaN constraints mean no explicit size, letting the Layout choose.
		layoutConstraints.width = explicitWidth;
		layoutConstraints.height = explicitHeight;
		layout.layout(layoutChildren, layoutConstraints, layoutSize);
		// false, so adopting the layout's size does not invalidate again.
		setSizeInternal(layoutSize.width, layoutSize.height, false);
		layingOut = false;
	}

	public void setSkipInvisible(boolean value) {
		if(skipInvisible == value) return;
		skipInvisible = value;
		invalidate();
	}

	public Layout getLayout() {
		return layout;
	}
}
