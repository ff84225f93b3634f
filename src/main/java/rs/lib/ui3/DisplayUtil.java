/*
 * Static helpers for a display tree: finding children by slash-separated name paths, measuring
 * content size, attaching and detaching children, mapping points and rectangles between local and
 * world coordinates through each object's world transform, cloning sprite trees, and reading or
 * writing width and height by dispatching with instanceof to each type's own size methods. The
 * size readers feed measureMaxSize, which getContentBounds builds on. The rectangle and extent
 * helpers share two static scratch points, so those calls overwrite state left by earlier ones.
 */
package rs.lib.ui3;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.ui2.Container;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.IntRect;
import rs.lib.render.Point2;

public class DisplayUtil {
	/**
	 * Scratch points reused by localToGlobalRect and getExtentX; their contents are overwritten on
	 * each such call.
	 */
	private static Point2 tempMin = new Point2();
	private static Point2 tempMax = new Point2();

	/**
	 * dive down the hierarchy by name, like root/scene/textfield, ignoring eventual names collision
	 *
	 * @param parent node to start the search from
	 * @param path path to child
	 * @return child or null
	 */
	public static DisplayObject getChildByPath(DisplayObject parent, String path) {
		String nextPath = null;
		// Splits off the first segment: for "root/scene/textfield" this looks up "root" now and
		// passes "scene/textfield" to the recursive call, while a path without a slash is one
		// lookup.
		int slashIndex = path.indexOf("/");
		if (slashIndex != -1) {
			nextPath = path.substring(slashIndex + 1);
			path = path.substring(0, slashIndex);
		}
		rs.lib.render.DisplayObject child = null;
		// Only containers can be searched, so reaching a non-container at any depth ends the walk
		// with null.
		if (parent instanceof rs.lib.render.DisplayObjectContainer) child = ((rs.lib.render.DisplayObjectContainer) parent).getChildByName(path);
		else {
			return null;
		}
		// If the lookup gave null, the recursive call receives null, which is not a container, so
		// null is returned up the chain.
		if (nextPath != null) child = getChildByPath(child, nextPath);
		return child;
	}

	public static ImageSprite getTypedChildByPath(DisplayObject parent, String path) {
		DisplayObject child = getChildByPath(parent, path);
		if (child instanceof ImageSprite) return (ImageSprite) child;
		return null;
	}

	/**
	 * Walks parent links upward; an object counts as its own descendant, and a null child gives
	 * false.
	 */
	public static boolean isDescendantOf(DisplayObject grandParent, DisplayObject child) {
		while (child != null) {
			if (child == grandParent) return true;
			child = child.parent;
		}
		return false;
	}

	/**
	 * Calculates size of content on current children display objects of container recursively. Use this method wisely as it may be resource hungry.
	 *
	 * @param dob display object to get max size from
	 * @param result {@link Point2} instance to write result
	 */
	public static void measureMaxSize(DisplayObject dob, Point2 result) {
		result.x = 0.0f;
		result.y = 0.0f;
		accumulateMaxSize(dob, result);
	}

	/**
	 * Keeps the largest width and largest height found anywhere in the subtree, ignoring
	 * positions, so this is not a bounding box: a 100x20 container holding a visible 50x80 child
	 * gives (100, 80). Hidden children are skipped with their whole subtree, but the starting
	 * object is measured even if hidden.
	 */
	private static void accumulateMaxSize(DisplayObject dob, Point2 result) {
		result.x = Math.max(result.x, getWidth2(dob));
		result.y = Math.max(result.y, getHeight2(dob));
		if (dob instanceof DisplayObjectContainer) {
			DisplayObjectContainer dobc = (DisplayObjectContainer) dob;
			int count = dobc.children.size();
			for (int i = 0; i < count; i++) {
				DisplayObject child = dobc.children.get(i);
				if (!child.isVisible()) continue;
				accumulateMaxSize(child, result);
			}
		}
	}

	/**
	 * Calculates {@link IntRect} of content bounds on current children display objects of container recursively. Use this method wisely as it may be resource hungry.
	 *
	 * @param dob display object to get content bounds from
	 * @return {@link IntRect} with the result
	 */
	public static IntRect getContentBounds(DisplayObject dob) {
		Point2 max = new Point2();
		measureMaxSize(dob, max);
		// Each side is raised to at least 30 density-scaled units and the rectangle is centred on
		// the measured size's centre: with density 1 and a measured (20, 100), width becomes 30
		// and the result is x -5, y 0, width 30, height 100.
		float width = Math.max(max.x, Constants2.density * 30.0f);
		float height = Math.max(max.y, Constants2.density * 30.0f);
		return new IntRect(max.x / 2.0f - width / 2.0f, max.y / 2.0f - height / 2.0f, width, height);
	}

	public static void setChildAttached(DisplayObjectContainer parent, DisplayObject child, boolean value) {
		setChildAttachedAt(parent, child, value, -1);
	}

	/**
	 * Index -1 appends; any other index goes to addChildAt.
	 */
	public static void setChildAttachedAt(DisplayObjectContainer container, DisplayObject child, boolean isAttached, int index) {
		if (child == null) return;
		if (container == null) {
			Log2.log("UiUtil.nest(), parent instanceof null");
			return;
		}

		// Only whether child has any parent is checked, so a child held by another container stays
		// there when attaching, and detaching calls removeChild on container whatever the actual
		// parent is.
		boolean childIsAttached = (child.parent != null);
		if (isAttached == childIsAttached) return;
		if (isAttached) {
			if (index == -1) container.addChild(child);
			else container.addChildAt(child, index);
		} else {
			container.removeChild(child);
		}
	}

	public static Point2 localToGlobal(DisplayObject dob, Point2 point) {
		return localToGlobalInto(dob, point, null);
	}

	/**
	 * Reads the world transform as an affine matrix with a, b, tx in slots 0 to 2 and c, d, ty in
	 * slots 3 to 5; a new point is allocated only when result is null, and result may be point
	 * itself because x and y are copied first.
	 */
	public static Point2 localToGlobalInto(DisplayObject dob, Point2 point, Point2 result) {
		if (result == null) result = new Point2(0, 0);
		float[] T = dob.getWorldTransform();

		float a = T[0];
		float c = T[3];
		float b = T[1];
		float d = T[4];
		float tx = T[2];
		float ty = T[5];
		float x = point.x;
		float y = point.y;
		// With a = d = 2, b = c = 0, tx = 10, ty = 0, the local point (3, 4) maps to (16, 8).
		result.x = a * x + b * y + tx;
		result.y = c * x + d * y + ty;
		return result;
	}

	public static Point2 globalToLocal(DisplayObject dob, Point2 point) {
		return globalToLocalInto(dob, point, null);
	}

	public static Point2 globalToLocalInto(DisplayObject dob, Point2 point, Point2 result) {
		if (result == null) result = new Point2(0, 0);
		float[] T = dob.getWorldTransform();

		float a = T[0];
		float c = T[3];
		float b = T[1];
		float d = T[4];
		float tx = T[2];
		float ty = T[5];
		float x = point.x;
		float y = point.y;
		// Inverts the same map by elimination: y is solved first by cancelling x with the ratio
		// c/a, then x is back-substituted, so y must be computed first. With the transform above,
		// (16, 8) gives y = 8 / 2 = 4 and x = (16 - 10) / 2 = 3.
		result.y = (y - c / a * x + c / a * tx - ty) / (d - c * b / a);
		result.x = (x - b * result.y - tx) / a;
		return result;
	}

	/**
	 * Maps only the top-left and bottom-right corners and rebuilds the rectangle from them, so
	 * under rotation or flipping the result is not an enclosing box and its width or height can
	 * come out negative.
	 */
	public static IntRect localToGlobalRect(DisplayObject dob, IntRect rect, IntRect result) {
		tempMin.x = rect.x;
		tempMin.y = rect.y;
		tempMax.x = rect.x + rect.width;
		tempMax.y = rect.y + rect.height;
		Point2 min = localToGlobalInto(dob, tempMin, tempMin);
		Point2 max = localToGlobalInto(dob, tempMax, tempMax);
		if (result == null) result = new IntRect(min.x, min.y, max.x - min.x, max.y - min.y);
		else {
			result.x = min.x;
			result.y = min.y;
			result.width = max.x - min.x;
			result.height = max.y - min.y;
		}
		return result;
	}

	/**
	 * Same corner approach as localToGlobalRect, but with newly allocated points, leaving the
	 * shared scratch points untouched.
	 */
	public static IntRect globalToLocalRect(DisplayObject dob, IntRect rect, IntRect result) {
		Point2 min = new Point2(rect.x, rect.y);
		Point2 max = new Point2(rect.x + rect.width, rect.y + rect.height);
		min = globalToLocalInto(dob, min, min);
		max = globalToLocalInto(dob, max, max);
		if (result == null) result = new IntRect(min.x, min.y, max.x - min.x, max.y - min.y);
		else {
			result.x = min.x;
			result.y = min.y;
			result.width = max.x - min.x;
			result.height = max.y - min.y;
		}
		return result;
	}

	/**
	 * Returns the world x distance between local (0, 0) and (width, 0): under a uniform scale of
	 * 2, a width of 10 gives 20.
	 */
	public static float getExtentX(DisplayObject dob, float width) {
		tempMin.x = 0;
		tempMin.y = 0;
		tempMax.x = width;
		tempMax.y = 0;
		Point2 min = localToGlobal(dob, tempMin);
		Point2 max = DisplayUtil.localToGlobal(dob, tempMax);
		return max.x - min.x;
	}

	/**
	 * Recursively copies SpriteSheet, ImageSprite and plain container nodes, passing each source's
	 * textures or texture to the new node's constructor. SpriteSheet is tested before ImageSprite,
	 * so the first matching branch decides the copy; any other type is logged and yields null.
	 */
	public static DisplayObject cloneDisplayObject(DisplayObject dob) {
		DisplayObject clone = null;
		if (dob instanceof rs.lib.render.SpriteSheet) {
			rs.lib.render.SpriteSheet mc = (rs.lib.render.SpriteSheet) dob;
			rs.lib.render.SpriteSheet clone1 = new rs.lib.render.SpriteSheet(mc.getTextures());
			clone = clone1;
			clone1.name = mc.name;
			clone1.setX(mc.getX());
			clone1.setY(mc.getY());
			clone1.setPivotX(mc.getPivotX());
			clone1.setPivotY(mc.getPivotY());
		} else if (dob instanceof rs.lib.render.ImageSprite) {
			rs.lib.render.ImageSprite bmc = (rs.lib.render.ImageSprite) dob;
			rs.lib.render.ImageSprite clone1 = new rs.lib.render.ImageSprite(bmc.getTexture());
			clone = clone1;
			clone1.name = bmc.name;
			clone1.setX(bmc.getX());
			clone1.setY(bmc.getY());
			clone1.setPivotX(bmc.getPivotX());
			clone1.setPivotY(bmc.getPivotY());
		} else if (dob instanceof rs.lib.render.DisplayObjectContainer) {
			rs.lib.render.DisplayObjectContainer sc = (rs.lib.render.DisplayObjectContainer) dob;
			// A copied container gets the source's name and pivot but not its x and y, and its
			// children are cloned in order.
			rs.lib.render.DisplayObjectContainer clone1 = new rs.lib.render.DisplayObjectContainer();
			clone = clone1;
			clone1.name = sc.name;
			clone1.setPivotX(sc.getPivotX());
			clone1.setPivotY(sc.getPivotY());
			for (rs.lib.render.DisplayObject child: sc.children) {
				clone1.addChild(DisplayUtil.cloneDisplayObject(child));
			}
		} else {
			Log2.log("DisplayUtil.clone() unexpected dob type");
		}
		return clone;
	}

	public static void setPositionAndSize(DisplayObject dob, int x, int y, int width, int height) {
		dob.setX(x);
		dob.setY(y);
		setSize2(dob, width, height);
	}

	/**
	 * Sets size on display object of any viable class.
	 */
	public static void setSize2(DisplayObject dob, float width, float height) {
		// Container and ImageSprite are exclusive cases; otherwise Stripe and ValidatedContainer
		// are each tested, and an object matching none is left unchanged.
		if (dob instanceof Container) ((Container) dob).setSize(width, height);
		else if (dob instanceof ImageSprite) ((ImageSprite) dob).setSize(width, height);
		else {
			if (dob instanceof Stripe) ((Stripe) dob).setSize(width, height);
			if (dob instanceof ValidatedContainer) ((ValidatedContainer) dob).setSize(width, height);
		}
	}

	public static void setWidth2(DisplayObject dob, float width) {
		if (dob instanceof Container) ((Container) dob).setWidth(width);
		else if (dob instanceof rs.lib.font.TextField) ((rs.lib.font.TextField) dob).setWidth(width);
		else if (dob instanceof ImageSprite) ((ImageSprite) dob).setWidth(width);
		else {
			if (dob instanceof Stripe) ((Stripe) dob).setWidth(width);
			if (dob instanceof ValidatedContainer) ((ValidatedContainer) dob).setWidth(width);
		}
	}

	/**
	 * Tests Container, TextField, ImageSprite and Stripe in that order and returns 0 for any other
	 * type, so such objects add nothing in measureMaxSize.
	 */
	public static float getWidth2(DisplayObject dob) {
		if (dob instanceof Container) return ((Container) dob).getWidth();
		else if (dob instanceof rs.lib.font.TextField) return ((rs.lib.font.TextField) dob).getWidth();
		else if (dob instanceof ImageSprite) return ((ImageSprite) dob).getWidth();
		else if (dob instanceof Stripe) return ((Stripe) dob).getWidth();
		else return 0f;
	}

	public static void setHeight2(DisplayObject dob, float height) {
		if (dob instanceof Container) ((Container) dob).setHeight(height);
		else if (dob instanceof rs.lib.font.TextField) ((rs.lib.font.TextField) dob).setHeight(height);
		else if (dob instanceof ImageSprite) ((ImageSprite) dob).setHeight(height);
		else {
			if (dob instanceof Stripe) ((Stripe) dob).setHeight(height);
			if (dob instanceof ValidatedContainer) ((ValidatedContainer) dob).setHeight(height);
		}
	}

	public static float getHeight2(DisplayObject dob) {
		if (dob instanceof Container) return ((Container) dob).getHeight();
		else if (dob instanceof rs.lib.font.TextField) return ((rs.lib.font.TextField) dob).getHeight();
		else if (dob instanceof ImageSprite) return ((ImageSprite) dob).getHeight();
		else if (dob instanceof Stripe) return ((Stripe) dob).getHeight();
		else return 0f;
	}

	/**
	 * Only Container instances are validated; other types are ignored.
	 */
	public static void validateDisplayObject(DisplayObject dob) {
		if (dob instanceof Container) ((Container) dob).validate();
	}

	public static float getWidth(DisplayObject dob) {
		return getWidth2(dob);
	}

	public static float getHeight(DisplayObject dob) {
		return getHeight2(dob);
	}

	public static void setSize(DisplayObject dob, float width, float height) {
		setSize2(dob, width, height);
	}
}
