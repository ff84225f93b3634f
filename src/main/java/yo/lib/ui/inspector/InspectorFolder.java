/*
 * Holds a compact TemperatureIndicator and a full Inspector, shows one of them as myView, and
 * morphs between the two. setOpen swaps the current view and re-lays out. doLayout right-aligns
 * the view (or spans the width in wide layout when open) and fits the highlight skin behind it. A
 * morph starts with startExpanding, startShrinking or startManualMorph, is driven by
 * setMorphingPhase, and ends with finishManualMorph, which restores the moved temperature text and
 * hides the view that is not current. Touches press the skin and dispatch onAction on release, and
 * skin density follows overlap with a HUD boundary index.
 */
package yo.lib.ui.inspector;

import rs.lib.Constants2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.TextField;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.animation.FloatProperty;
import rs.lib.animation.PointProperty;
import rs.lib.animation.RectProperty;
import rs.lib.ui2.Container;
import rs.lib.ui2.HighlightSkin;
import rs.lib.ui2.IndexModel;
import rs.lib.ui3.DisplayUtil;

import yo.lib.ui.TemperatureIndicator;

public class InspectorFolder extends Container {
	
	private static int STATE_IDLE = 1;
	private static int STATE_MORPHING = 2;
	private Container myFullTxtParent;
	
	private IndexModel myHudReadConflict;
	
	public HighlightSkin skin;
	
	private RectProperty mySkinRectangleTransition;
	
	private int myStageHorizontalGap;
	
	private PointProperty myTemperatureTransition;
	
	private Container myView;
	
	private EventListener onResizeView = new EventListener() {
		public void onEvent(Event e) {
			// doLayout resizes the view itself, so the guard stops that resize from invalidating
			// the folder during its own layout.
			if (!myIsLayingOut) invalidate();
		}
	};
	
	private EventListener handleMotion = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			MotionEventWrapper e = (MotionEventWrapper)event;
			if (e.isDown()) {
				onTouchBegan(e);
			}
			else 
			if (e.isMove()) {
				onTouchMove(e);
			}
			else 
			if (e.isUp()) {
				onTouchEnd(e);
			}			
			// Every motion event is marked consumed, even one that matches none of the three
			// kinds.
			e.consumed = true;
		}
	};
	
	private EventListener onConflictChange = new EventListener() {
		public void onEvent(Event e) {
			reflectHudConflict();
		}
	};
	
	public Signal onAction = new Signal();
	public Signal onOpenStateChange = new Signal();
	
	private boolean myIsOpen = false;
	/**
	 * While STATE_MORPHING, doLayout stops positioning the view and skin, leaving that geometry to
	 * the transitions.
	 */
	private int myState;
	private boolean myIsPressed = false;
	private boolean myIsLayingOut = false;
	private Point2 myTempPoint = new Point2();
	private Inspector myFullView;
	private TemperatureIndicator myMiniView;
	private boolean myWasRotated = false;
	private FloatProperty myFullAlphaTransition;
	private FloatProperty myMiniAlphaTransition;
	
	public InspectorFolder(Inspector fullView, TemperatureIndicator miniView) {
		myState = STATE_IDLE;
		myFullView = fullView;
		myMiniView = miniView;
		myFullAlphaTransition = new FloatProperty(myFullView, "alpha");
		myFullAlphaTransition.setStart(0);
		myFullAlphaTransition.setEnd(1);
		
		myMiniAlphaTransition = new FloatProperty(myMiniView, "alpha");
		myMiniAlphaTransition.setStart(0);
		myMiniAlphaTransition.setEnd(1);
		
		setInteractive(true);
	}
	
	@Override
	protected void doInit () {
	
		if (skin != null) {
			addChildAt(skin, 0);
			mySkinRectangleTransition = new RectProperty(skin);
		}

		onMotion.add(handleMotion);
	}
	
	@Override
	protected void doDispose () {
		onMotion.remove(handleMotion);
		
		// The folder disposes both views, including the one not currently shown.
		myFullView.dispose();
		myMiniView.dispose();
	}
	
	@Override
	protected void doStageAdded () {
		super.doStageAdded();
		
		// Only the view matching the current open state is added here; the other is added later by
		// setOpen or a morph start.
		myView = myIsOpen ? myFullView : myMiniView;
		myView.onResize.add(onResizeView);

		addChild(myView);
	}
	
	@Override
	protected void doStageRemoved () {
		myView.onResize.remove(onResizeView);
		if (myView.parent == this) removeChild(myView);
		myView = null;
		
		super.doStageRemoved();
	}
	
	@Override
	protected void updateWorldTransform () {
		super.updateWorldTransform();
		
		// reflectHudConflict reads the world transform, so it is re-checked after each transform
		// update.
		reflectHudConflict();
	}
	
	@Override
	public boolean hitTest (float x, float y) {
		// Hit testing is delegated to the current view in its own coordinates, so only the panel
		// area reacts, not the whole folder width.
		return myView.hitTest(x - myView.getX(), y - myView.getY());
	}
	
	@Override
	protected void doLayout() {
		
		myIsLayingOut = true;
		
		int myViewX, w;
		// Example: in narrow layout, with a folder width of 400, a gap of 10 and a view width of
		// 300, x = 400 - 300 - 10 = 90. In wide layout while open, w = 400 - 20 = 380 and x = 10.
		if (myIsOpen) {
			myViewX = myStageHorizontalGap;
			if (!Constants2.isWideLayout) {
				myView.validate();
				w = (int)myView.getWidth();
				myViewX = (int)(getWidth() - w - myStageHorizontalGap);
			} else {
				w = (int)getWidth() - myStageHorizontalGap * 2;
				myView.validate();
			}
			
			myView.setWidth(w);
		} else {
			myView.validate();
			myViewX = (int)(getWidth() - myView.getWidth() - myStageHorizontalGap);
			w = (int)myView.getWidth();
		}
		
		int h = (int)myView.getHeight();
		
		if (myState == STATE_IDLE) {
			myView.setX(myViewX);
			myView.setY(0);
			DisplayUtil.setPositionAndSize(skin, myViewX, 0, w, h);
		}
		
		// The folder takes the view's height and keeps its own width.
		setSizeInternal(getWidth(), h, false);
		
		myIsLayingOut = false;
		myWasRotated = false;
		reflectHudConflict();
	}
	
	@Override
	public void dragged() {
		super.dragged();
		// A drag cancels the press, so lifting the finger after dragging does not fire onAction.
		cancelPress();
	}
	
	private void onTouchBegan(MotionEventWrapper e) {
		if (!e.handled) setPressed(true);
	}
	
	private void onTouchMove(MotionEventWrapper e) {
		// The pressed look tracks whether the pointer is still over the folder while it moves.
		reflectPress();
	}
	
	private void onTouchEnd(MotionEventWrapper e) {
		// Fires only if the press started here, the release is still over the folder, and no other
		// handler took the event.
		if (myIsPressed && isHit() && !e.handled) {
			onAction.dispatch(null);
		}
		
		setPressed(false);
	}
	
	public void setPressed(boolean value) {
		if (myIsPressed != value) {
			myIsPressed = value;
			reflectPress();
		}
	}
	
	public void cancelPress () {
		setPressed(false);
	}
	
	private void reflectPress() {

		boolean v = myIsPressed && isHit();
		skin.setPressed(v);
	}
	
	public void setOpen(boolean value) {
		if (myIsOpen != value) {
			myIsOpen = value;
			
			Container nView = myIsOpen ? myFullView : myMiniView; 
			
			if (myView != nView) {

				if (myView != null) {
					myView.onResize.remove(onResizeView);
					myView.setVisible(false);
				}
				
				if (nView != null && nView.parent != this) {
					addChild(nView);
				}
				nView.setVisible(true);
				nView.setAlpha(1);
				
				myView = nView;
				
				nView.onResize.add(onResizeView);
			}
			
			invalidate();
			apply();
			onOpenStateChange.dispatch(null);
		}
	}

	public void startExpanding() {
		myState = STATE_MORPHING;
		
		if (myFullView.parent != this) addChild(myFullView);
		myFullView.setVisible(true);
		
		// Repeats doLayout's open-state geometry ahead of time, so the skin's end rectangle is
		// known before the morph runs.
		int myViewX = myStageHorizontalGap;
		int w;
		if (!Constants2.isWideLayout) {
			myFullView.validate();
			w = (int)myFullView.getWidth();
			myViewX = (int)(getWidth() - w - myStageHorizontalGap);
		} else {
			w = (int)getWidth() - myStageHorizontalGap * 2;
			myFullView.validate();
		}
		myFullView.setX(myViewX);
		myFullView.setWidth(w);
		myFullView.validate();
		int h = (int)myFullView.getHeight();
		mySkinRectangleTransition.setStart(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight());
		mySkinRectangleTransition.setEnd(myViewX, 0, w, h);
		
		TextField fullTxt = myFullView.getTemperatureTxt();
		TextField miniTxt = myMiniView.getTxt();
		// When the full view is past page 0, the temperature text does not fly, and the transition
		// is cleared.
		if (!isInstantTemperatureMotion()) {
			// temperature txt
			myTempPoint.x = 0;
			myTempPoint.y = 0;
			// Converts the full text's local origin to folder coordinates through global space,
			// giving its final resting spot.
			DisplayUtil.localToGlobalInto(fullTxt, myTempPoint, myTempPoint);
			DisplayUtil.globalToLocalInto(this, myTempPoint, myTempPoint);
			
			float tx = myTempPoint.x;
			float ty = myTempPoint.y;
			
			// The full text is reparented into the folder and placed on the mini text's spot, so
			// it can fly from there to its resting spot.
			myFullTxtParent = (Container)fullTxt.parent;
			myFullTxtParent.removeChild(fullTxt);
			addChild(fullTxt);
			
			myTempPoint.x = 0;
			myTempPoint.y = 0;
			DisplayUtil.localToGlobalInto(miniTxt, myTempPoint, myTempPoint);
			DisplayUtil.globalToLocalInto(this, myTempPoint, myTempPoint);
			fullTxt.setX(myTempPoint.x);
			fullTxt.setY(myTempPoint.y);
			
			if (myTemperatureTransition == null) {
				myTemperatureTransition = new PointProperty(fullTxt);
			}
			
			myTemperatureTransition.setStart(fullTxt.getX(), fullTxt.getY());
			myTemperatureTransition.setEnd(tx, ty);
			miniTxt.setVisible(false);
		} else {
			myTemperatureTransition = null;
		}
		// The full view starts transparent; setMorphingPhase fades it in only near the end of the
		// morph.
		myFullView.setAlpha(0);
		invalidate();
	}

	public void startShrinking() {
		myState = STATE_MORPHING;
		
		if (myMiniView.parent != this) addChild(myMiniView);
		myMiniView.setVisible(true);

		myMiniView.validate();
		int x = (int)(getWidth() - myMiniView.getWidth() - myStageHorizontalGap);
		int w = (int)myMiniView.getWidth();
		int h = (int)myMiniView.getHeight();
		myMiniView.setX(x);
		myMiniView.setY(0);
		mySkinRectangleTransition.setStart(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight());
		mySkinRectangleTransition.setEnd(x, 0, w, h);
		
		if (!isInstantTemperatureMotion()) {
			TextField fullTxt = myFullView.getTemperatureTxt();
			TextField miniTxt = myMiniView.getTxt();
			miniTxt.setVisible(false);
			
			myTempPoint.x = 0;
			myTempPoint.y = 0;
			DisplayUtil.localToGlobalInto(fullTxt, myTempPoint, myTempPoint);
			DisplayUtil.globalToLocalInto(this, myTempPoint, myTempPoint);
			// Coordinates are in folder space, so setting them before reparenting keeps the text
			// at its on-screen spot once it is added here.
			fullTxt.setX(myTempPoint.x);
			fullTxt.setY(myTempPoint.y);
			myFullTxtParent = (Container)fullTxt.parent;
			myFullTxtParent.removeChild(fullTxt);
			addChild(fullTxt);
			
			myTempPoint.x = 0;
			myTempPoint.y = 0;
			DisplayUtil.localToGlobalInto(miniTxt, myTempPoint, myTempPoint);
			DisplayUtil.globalToLocalInto(this, myTempPoint, myTempPoint);
			
			if (myTemperatureTransition == null) {
				myTemperatureTransition = new PointProperty(fullTxt);
			}
			
			myTemperatureTransition.setStart(fullTxt.getX(), fullTxt.getY());
			myTemperatureTransition.setEnd(myTempPoint.x, myTempPoint.y);
		} else {
			myTemperatureTransition = null;
		}
		
		// While shrinking, the full view stays opaque and the mini view starts at alpha 0.
		myFullView.setVisible(true);
		myFullView.setAlpha(1);
		
		myMiniView.setAlpha(0);
		invalidate();
	}
	
	public void startManualMorph(boolean isExpanding) {
		// Interaction on the full view stays off until onMorphFinish turns it back on.
		myFullView.setInteractive(false);
		
		if (isExpanding) {
			startExpanding();
		} else {
			startShrinking();
		}
	}
	
	public void finishManualMorph () {
		onMorphFinish();
	}
	
	private void onMorphFinish() {
		// A non-null transition means the text was reparented by the morph start; it goes back to
		// its recorded parent at 0,0.
		if (myTemperatureTransition != null) {
			TextField fullTxt = myFullView.getTemperatureTxt();
			TextField miniTxt = myMiniView.getTxt();
			miniTxt.setVisible(true);
			fullTxt.setX(0);
			fullTxt.setY(0);
			myFullTxtParent.addChild(fullTxt);
			myFullTxtParent.invalidate();
			myFullTxtParent.validate();
		}
		myFullView.setInteractive(true);
		
		myFullView.invalidate();
		myFullView.validate();
		
		// The view to keep is chosen by myIsOpen at this moment, so the final open state must be
		// set before finishing.
		if (myIsOpen) {
			myFullView.setAlpha(1);
			myMiniView.setVisible(false);
		} else {
			myMiniView.setAlpha(1);
			myFullView.setVisible(false);
		}
		
		myState = STATE_IDLE;
	}
	
	public boolean isOpen() {
		return myIsOpen; 
	}

	public void setStageHorizontalMargin(int margin) {
		if (myStageHorizontalGap != margin) {
			myStageHorizontalGap = margin;
			invalidate();
		}
	}

	public Container getView() {
		return myView;
	}
	
	public void wasRotated () {
		myWasRotated = true;
	}

	private boolean isInstantTemperatureMotion() {
		return myFullView.getSelectedPageIndex() > 0;
	}

	public void setMorphingPhase(float progress) {
		// Progress is openness: 0 is compact and 1 is full. The full view fades in over the last
		// 0.0625 (p=0.96875 gives 0.5), and the mini view fades over the first 0.125 (p=0.0625
		// gives 0.5).
		myFullAlphaTransition.setProgress(Math.max(0, (progress - (1 - 0.0625f)) * 1f/0.0625f));
		myMiniAlphaTransition.setProgress(Math.min(1, Math.max(0, (-progress + 0.125f) * 1f / 0.125f)));
		// myIsOpen still holds the pre-morph state, so the transitions run start to end as
		// progress moves toward the other state.
		mySkinRectangleTransition.setProgress(myIsOpen ? (1 - progress) : progress);
		if (myTemperatureTransition != null) myTemperatureTransition.setProgress(myIsOpen ? 1-progress : progress);
	}

	public Inspector getFullView () {
		return myFullView;
	}

	public void setHudReadConflict(IndexModel value) {
	
		// The listener moves to the new model, and density is recomputed right away when the new
		// model is non-null.
		if (myHudReadConflict != value) {
			if (myHudReadConflict != null) myHudReadConflict.changed.remove(onConflictChange);
			myHudReadConflict = value;
			if (myHudReadConflict != null) {
				myHudReadConflict.changed.add(onConflictChange);
				reflectHudConflict();
			}
		}
	}
	
	private void reflectHudConflict () {
		boolean conflict;
		// An index of -1 never conflicts. Example: a transform entry of 40 plus a height of 100
		// gives 140, which is above an index of 120, so the skin becomes dense.
		conflict = myHudReadConflict != null && myHudReadConflict.getIndex() != -1 && myWorldTransform[5] + getHeight() > myHudReadConflict.getIndex();
		skin.setDense(conflict);
	}
}
