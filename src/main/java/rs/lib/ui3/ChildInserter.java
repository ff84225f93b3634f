/*
 * Adds a child to target at the anchor's index, or appends it when anchor is null or is not among
 * target's children. With no target it only logs an error.
 */
package rs.lib.ui3;

import rs.lib.Log2;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

public class ChildInserter {
	public DisplayObjectContainer target;
	public DisplayObject anchor;

	public ChildInserter() {
		this(null, null);
	}

	public ChildInserter(DisplayObjectContainer target, DisplayObject anchor) {
		this.target = target;
		this.anchor = anchor;
	}

	public void insert(DisplayObject child) {
		if (target == null) {
			Log2.error("TargetAndAnchor.add(), target missing");
			return;
		}
		int index = -1;
		if (anchor != null) {
			index = target.children.indexOf(anchor);
		}
		if (index == -1) {
			target.addChild(child);
		}
		else {
			target.addChildAt(child, index);
		}
	}

}
