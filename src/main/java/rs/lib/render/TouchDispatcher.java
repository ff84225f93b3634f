/*
 * Routes touch events from the motion wrapper to display objects on the stage. A down or
 * pointer-down hit-tests the stage tree and captures the target. Later events go to the captured
 * target until an up, pointer-up or cancel releases it. Each dispatch first fires the general
 * signal, then walks up the parent chain, handing the event and hit state to each interactive
 * ancestor until one leaves it unconsumed.
 */
package rs.lib.render;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import rs.lib.Constants2;
import rs.lib.event.Signal;

public class TouchDispatcher {

	private final Stage stage;
	public Signal eventDispatcher = new Signal();
	/** The same signal under the name that part of the code uses. */
	public Signal onMotion = eventDispatcher;
	private DisplayObjectContainer touchTarget = null;
	/**
	 * Position of the primary pointer at the last ACTION_DOWN, measured against for the drag
	 * threshold.
	 */
	private float downX, downY;
	private boolean dragged = false;
	
	public TouchDispatcher(Stage s){

		this.stage = s;
	}
	
	public void handleTouch(MotionEventWrapper event, long timestamp) {
		MotionEvent whatHappened = event.getMotionEvent();
    	int action = MotionEventCompat.getActionMasked(whatHappened);

    	// A gesture is a tap until its pointer moves beyond the drag threshold.
    	if (action == MotionEvent.ACTION_DOWN) {
    		downX = whatHappened.getX();
    		downY = whatHappened.getY();
    		dragged = false;
    	} else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
    		int th = Constants2.dragThreshold;
    		// Once the pointer passes the threshold on either axis, the gesture stays a drag until
    		// the next down, even if the pointer moves back.
    		if (Math.abs(whatHappened.getX() - downX) > th || Math.abs(whatHappened.getY() - downY) > th) dragged = true;
    		// tap is set only on MOVE and UP; other actions leave the wrapper's value as it is.
    		event.tap = action == MotionEvent.ACTION_UP && !dragged;
    	}

    	// a new pointer or no captured target: look up the target by hit test
    	if (action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_POINTER_DOWN
    			|| touchTarget == null){
    		// Hit-test at the position of the pointer that caused this action.
    		int pointerIndex = MotionEventCompat.getActionIndex(whatHappened);
    		DisplayObjectContainer target = hitTest(whatHappened.getX(pointerIndex), whatHappened.getY(pointerIndex));
    		// ignore non interactive targets!
    		while(target != null && !target.isInteractive()){
    			target = target.parent;
    		}
    		if(target == null){
    			target = stage;
    		}

    		// Only a new pointer captures the target. With no capture, every later event is
    		// hit-tested on its own.
    		if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN){
    			touchTarget = target;
    			if(touchTarget != null){
    				touchTarget.myHit = true;
    			}
    		}
    		
    		dispatchTouch(target != null ? target : stage, event);
    	} else {
    		event.hitTarget = touchTarget;
        	dispatchTouch(touchTarget, event);
    	}
		
    	if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_POINTER_UP){
    		// Any pointer going up releases the capture, even while other pointers remain down.
    		touchTarget = null;
    	}
	}
	
	public  DisplayObjectContainer hitTest(float x, float y){
		return hitTestChildren(stage, x, y, false);
	}
	
	/**
	 * Searches depth-first from the last child to the first, so children drawn on top win, and
	 * skips plain display objects. Children of an interactive container other than the stage are
	 * searched with disableHitTest set. That lets a non-interactive ImageSprite inside such a
	 * container be returned; any other non-interactive node is never returned itself.
	 */
	private DisplayObjectContainer hitTestChildren(DisplayObjectContainer top, float x, float y, boolean disableHitTest){
		if(!top.isVisible()){
			return null;
		}

		DisplayObjectContainer target;
	    DisplayObject currentChild;
	    
	    // if we have children
	    for (int i = top.children.size()-1; i >= 0; i--) { // iterate through all children
	      currentChild = top.getChildAt(i);
	      
	      if (!(currentChild instanceof DisplayObjectContainer)) { // skip plain display objects
	        continue;
	      }
	      
	      target = hitTestChildren((DisplayObjectContainer)currentChild, x, y, disableHitTest ? true : top.isInteractive() && top != stage);
	      
	      if (target != null){
	        return target;
	      }
	    }
	    
	    if(!top.isInteractive() && !(disableHitTest && top instanceof ImageSprite)){
	    	return null;
	    }

		// now let's hit test us
	    if (hitTestShape(top, x, y)) {
	      return top;
	    }
		
		return null;
	}
	
	/**
	 * consumed is reset before each interactive ancestor. A listener must set it for the event to
	 * travel further up, so by default bubbling stops at the first interactive ancestor.
	 */
	private void dispatchTouch(DisplayObjectContainer target, MotionEventWrapper event){
		event.hitTarget = target;
		eventDispatcher.dispatch(event);
		int pointerIndex = MotionEventCompat.getActionIndex(event.getMotionEvent());
		
		// then inspect whole trail of parents for interactives and set hit then if touch within
    	while(target != null){
    		if(target.isInteractive()){
    			event.consumed = false;
    			event.hitTarget = target;
    			// myHit is true when the pointer lies on the target or on any visible descendant,
    			// so dragging off a pressed node clears it.
    			target.myHit = hitTestTree(target, event.getMotionEvent().getX(pointerIndex), event.getMotionEvent().getY(pointerIndex));
    			target.onMotion.dispatch(event);
    			if(!event.consumed){
    				break;
    			}
    		}
    		target = target.parent;
    	}
	}
    
	/**
	 * Maps the point into local coordinates through the inverse of the affine world transform,
	 * with kf as the reciprocal of the determinant. For a pure translation by (100,50), kf = 1 and
	 * the point (130,70) maps to (30,20).
	 */
	private boolean hitTestShape(DisplayObject target, float x, float y)
	{
		boolean hit = false;
		if(target.wantHitTest())
		{
			float[] worldTransform = target.getWorldTransform();
			
			// map the point by the inverse of the world transform
			float m00 = worldTransform[0];
			float m01 = worldTransform[1];
			float m02 = worldTransform[2];
			float m10 = worldTransform[3];
			float m11 = worldTransform[4];
			float m12 = worldTransform[5];
			float kf = 1.0f/(m00 * m11 - m01 * m10);
			
			float tx = (m01 * m12 - m11 * m02) * kf + (m11 * kf * x - m01 * kf * y);
			float ty = (m00 * -m12 + m02 * m10) * kf + (m00 * kf * y - m10 * kf * x);
			
			hit = target.hitTest(tx, ty);
		}
		
		return hit;
	}
	
	private boolean hitTestTree(DisplayObject target, float x, float y)
	{
		// Unlike hitTestChildren, this ignores interactivity and tests each node before its
		// children, in index order, returning at the first hit. Invisible subtrees are skipped
		// whole.
		if(target == null || !target.isVisible()){
			return false;
		}

		if(hitTestShape(target, x, y))
		{
			return true;
		}
		
		if(target instanceof DisplayObjectContainer)
		{
			DisplayObject child;
			DisplayObjectContainer root = (DisplayObjectContainer)target;
			int l = root.children.size();
			for(int i = 0; i < l; i++)
			{
				child = root.getChildAt(i);
				if(hitTestTree(child, x, y))
				{
					return true;
				}
			}
		}

		return false;
	}

}
