/*
 * Scrolls a row or column of equal cells inside a DisplayObjectContainer, moved by touch and by
 * code. Motion events from the attached view go through onDragBegin, onDragMove and onDragEnd.
 * These move offset with the finger, resist past the ends and feed a FlingTracker. On release a 60
 * fps timer runs onFrame, which pulls offset toward a nearby cell boundary and stops there. fling,
 * scrollToCell and scrollToPage run the same animation toward a chosen offset. offset is in
 * pixels: it is 0 at the first cell and grows negative as later cells come into view. It grows
 * positive instead when isReversed is set and the locale is right-to-left. Every change goes
 * through setOffset.
 */
package rs.lib.ui;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.thread.ThreadManager;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;

public class ListScroller {

	private EventListener frameListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			onFrame();
			// After each animation step the current thread's renderer is asked to draw, so the new
			// offset appears.
			ThreadManager.getCurrent().getRenderer().requestRender();
		}
	};
	
	private EventListener motionListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Events on a hidden view are ignored, and their consumed flag is left untouched.
			if (!view.isVisible()) return;
			MotionEventWrapper mew = (MotionEventWrapper)e;
			mew.consumed =  isDragging;
			if (mew.isDown()) {
				onDragBegin(mew);
			}
			else if (mew.isMove()) {
				onDragMove(mew);
			}
			else
			if (mew.isUp()) {
				onDragEnd(mew);
			}
		}
	};
	
    public Signal onScrollStart = new Signal();
	public Signal onScroll = new Signal();
    public Signal onPageChange = new Signal();
	public Signal onDragStart = new Signal();
	public Signal onSettled = new Signal();
	/** The same signals under the names that the inspectors use. */
	public Signal onSelectedIndexChange = onPageChange;
	public Signal onScrollX = onScroll;
	public Signal onScrollXChange = onScroll;
	public boolean isDragging = false;
	public boolean isEnabled = true;
	public boolean isReversed = false;
	
	private DisplayObjectContainer view;
	private String orientation = "horizontal";
	private boolean horizontal = true;
	private float offset = 0;
	private int cellCount = -1;
	private float cellSize = 0;
	private int cellsPerPage = 0;
	private float viewportSize = 0;
	private float maxOverscroll = 0;
	private float spacing = 0;
	private float sideMargin = 0;
	private float dragFriction = 40;
	private Point2 dragStartPosition;
	private Point2 dragStartOffset;
	private float overscrollBase = 0;
	private int page = 0;
	private int targetCell = -1;
	private int lastCell = -1;
	private int firstCell = -1;
	private boolean wasDragging = false;
	private boolean dragMoved = false;
	private float velocity = 0;
	private float acceleration = 0;
	private float targetOffset = Float.NaN;
	private long lastFrameTime;
	private int swapTemp;
	private boolean wasReleased = false;
	private FlingTracker flingTracker = new FlingTracker();
	/**
	 * Runs onFrame. While it runs, a release or fling animation is in progress, and onDragBegin
	 * checks that.
	 */
	private Timer frameTicker = new Timer(1000 / 60);
	private float pendingOffset;
	
	public ListScroller() {
		frameTicker.tickDispatcher.add(frameListener);
	}
	
	public void stop() {
		frameTicker.tickDispatcher.remove(frameListener);
		frameTicker.stop();
		detach();
	}
	
	public void attach(DisplayObjectContainer view) {
		this.view = view;
		view.onMotion.add(motionListener);
	}

	public void detach() {
		if (view != null) {
			view.onMotion.remove(motionListener);
		}
	}
	
	private void onDragBegin(MotionEventWrapper event) {
		boolean rtl = isReversed && RsLocale.rightToLeft;
		int rls = rtl ? 1 : -1;
		dragMoved = false;
		// A touch during an animation stops it and counts as a drag already under way. The next
		// move then scrolls without waiting for touch slop, and the snap window from the earlier
		// drag is kept.
		wasDragging = frameTicker.isRunning();
		frameTicker.stop();
		
		dragStartPosition = new Point2(horizontal ? event.getX() : event.getY(), horizontal ? event.getY() : event.getX());
		dragStartOffset = new Point2(offset , 0);
		flingTracker.onDown(event.getMotionEvent());
		
		if (!wasDragging) {
			// Example: cellSize 100, spacing 0 and offset -250 give targetCell floor(2.5 + .99) =
			// 3. With cellsPerPage 1 and 10 cells, lastCell is 4 and firstCell is 2, so the
			// release settles at most one page away.
			targetCell = (int)Math.floor(rls * offset / (cellSize + spacing) + .99f);
			lastCell = Math.min(targetCell + cellsPerPage, cellCount - 1);
			firstCell = Math.max(targetCell - cellsPerPage, 0);
			// Right-to-left mode mirrors the window by swapping its ends.
			if (rtl) {
				swapTemp = firstCell;
				firstCell = lastCell;
				lastCell = swapTemp;
			}
		}
	}

	private void onDragMove(MotionEventWrapper event) {
		boolean rtl = isReversed && RsLocale.rightToLeft;

		if (wasDragging) {
			event.consumed = false;
		}
		
		if (dragStartPosition == null) return;
		flingTracker.onMove(event.getMotionEvent());
		float x = horizontal ? event.getX() : event.getY();
		float y = horizontal ? event.getY() : event.getX();
		float dx = x - dragStartPosition.x;
		float dy = y - dragStartPosition.y;
		// dx runs along the scroll axis and dy across it, after the same swap as in onDragBegin.
		boolean horizontalDrag = Math.abs(dx) > Constants2.touchSlop;
		boolean verticalDrag = Math.abs(dy) > Constants2.touchSlop;
		if (verticalDrag) {
			dragMoved = true;
		}

		// A drag starts once movement along the axis passes touch slop. It does not start if
		// isEnabled is set and the finger has already moved past slop across the axis.
		if (!(isEnabled && dragMoved) && horizontalDrag && !wasDragging) {
			wasDragging = true;
			view.dragged();
			onScrollStart.dispatch(null);
			onDragStart.dispatch(null);
		}
		
		if (!wasDragging) return;
		// The offset follows the finger one to one from where the drag began.
		float newOffset = dragStartOffset.x + dx;
		float resist = dragFriction;
		float overLimit;
		float underLimit;
		// upperBound is the most negative offset, where the last cell sits at the end of the
		// viewport, and lowerBound is 0. Example: 10 cells of 100 with a viewport of 300 give
		// -700.
		float upperBound = -(cellCount * (cellSize + spacing) - viewportSizeInUse());
		float lowerBound = 0;
		// Right-to-left mode mirrors the range to run from 0 up to the positive extent.
		if (rtl) {
			pendingOffset = upperBound;
			upperBound = lowerBound;
			lowerBound = -pendingOffset;
		}
		// The side margin is room at either end that a drag reaches before the rubber band.
		upperBound -= sideMargin;
		lowerBound += sideMargin;
		// rubber-band resistance past the content edges; clamps when friction is 0
		if (newOffset > lowerBound) {
			overLimit = newOffset - lowerBound;
			if (dragFriction != 0) {
				// resist * (1 - e^(-over / resist)) tends toward resist, so content never goes
				// more than dragFriction pixels past the edge. With friction 40, a drag 40 px over
				// shows 25.3.
				newOffset = lowerBound + (float)(resist * (1 - Math.exp(-overLimit / resist)));
			}
			else {
				newOffset = lowerBound;
			}
		}
		if (newOffset < upperBound) {
			underLimit = upperBound - newOffset;
			if (dragFriction != 0) {
				newOffset = upperBound - (float)(resist * (1 - Math.exp(-underLimit / resist)));
			}
			else {
				newOffset = upperBound;
			}
		}
		
		setOffset(newOffset);
	}
	
	private float viewportSizeInUse() {
		// A viewportSize of 0 means one cell fills the viewport.
		return viewportSize == 0 ? cellSize : viewportSize;
	}

	private void onDragEnd(MotionEventWrapper event) {
		flingTracker.onUp(event.getMotionEvent());
		// Clearing the start position makes later moves return early until the next down.
		dragStartPosition = null;
		
		// A tap, or a gesture that never passed slop, leaves offset and the animation as they are.
		if (!wasDragging) {
			if (wasReleased) {
				onDragStart.dispatch(null);
			}
			return;
		}
		wasDragging = false;
		dragMoved = false;
		lastFrameTime = System.currentTimeMillis();
		// In dp per millisecond, the unit onFrame uses.
		velocity = flingTracker.computeVelocity();
		// Example: one cell per page, 300 px cells, no spacing and dpiScale 2 give 2.5 * 150 / 322
		// / 2 ≈ 0.58.
		float estSnapTime = 2.5f * (cellsPerPage * (cellSize + spacing) / 2) / 322 / Constants2.dpiScale;
		
		// slow flings get a minimum speed so they still reach the next cell
		if (Math.abs(velocity) < estSnapTime && Math.abs(velocity) > .001) {
			velocity = estSnapTime * (velocity > 0 ? 1 : -1);
		}
		// The settle animation runs on every real drag release, even at zero speed, so the offset
		// ends on a cell boundary.
		frameTicker.start();
	}

	private void onFrame() {
		boolean rtl = isReversed && RsLocale.rightToLeft;
		float reverseFactor = rtl ? 1 : -1;
		float newOffset;
		float minOffset;
		float maxOffset;
		float bound;
		long time = System.currentTimeMillis();
		long dt = time - lastFrameTime;
		lastFrameTime = time;
		float prevOffset = offset;
		float prevTargetOffset = targetOffset;
		float newTargetOffset = targetOffset;
		
		// After a drag there is no fixed target. minOffset puts lastCell at the start of the
		// viewport, clamped to the end of the content, and maxOffset does the same for firstCell.
		// The nearer one becomes the target: from offset -250 with -400 and -200, the target is
		// -200.
		if (Float.isNaN(targetOffset)) {
			minOffset = -Math.min(lastCell * (cellSize + spacing), cellCount * (cellSize + spacing) - viewportSizeInUse());  
			maxOffset = -Math.max(firstCell * (cellSize + spacing), 0); 
			if (rtl) {
				minOffset = lastCell * (cellSize + spacing);
				maxOffset = Math.min(firstCell * (cellSize + spacing), cellCount * (cellSize + spacing) - viewportSizeInUse());
			}
			// snap towards the nearer of the two candidate offsets
			newTargetOffset = !Float.isNaN(minOffset) && !(Math.abs(prevOffset - maxOffset) < Math.abs(prevOffset - minOffset)) ? minOffset : maxOffset;
		}
		else {
			// A fling target ends the motion by itself, so no snap candidates are used.
			maxOffset = minOffset = Float.NaN;
		}

		// Works like a spring: acceleration is proportional to the distance left. Over dt it adds
		// to velocity, and velocity becomes the pixel step dPos.
		acceleration = 0.00004f * (newTargetOffset - offset) / Constants2.dpiScale;
		velocity = velocity + acceleration * dt;
		float dPos = velocity * Constants2.dpiScale * dt;
		boolean stop = velocity == 0 && acceleration == 0;
		// The motion ends at bound: the fling target, or after a drag the candidate in the
		// direction of travel (minOffset when moving negative, maxOffset when positive). Overshoot
		// is clamped to it.
		bound = prevTargetOffset;
		
		if (Float.isNaN(prevTargetOffset)) {
			if (!Float.isNaN(minOffset) && velocity < 0) {
				bound = minOffset;
			}
			if (!Float.isNaN(maxOffset) && velocity > 0) {
				bound = maxOffset;
			}
		}

		// newOffset is used only when bound is reached. Otherwise the step is applied below as
		// offset + dPos.
		if (dPos >= 0) {
			newOffset = prevOffset + dPos;
			if (newOffset >= bound) {
				newOffset = bound;
				stop = true;
			}
			else {
				newOffset = prevOffset;
			}
		}
		else {
			newOffset = prevOffset + dPos;
			if (newOffset <= bound) {
				newOffset = bound;
				stop = true;
			}
			else {
				newOffset = prevOffset;
			}			
		}

		if (stop) {
			frameTicker.stop();
			setOffset(newOffset);
			acceleration = 0;
			velocity = 0;
			targetOffset = Float.NaN;
			if (cellsPerPage == 1) {
				// With one cell per page, the settled offset gives the page: -200 with 100 px
				// cells gives floor(2 + .99) = 2. A change goes through setPage, which snaps again
				// and fires onPageChange before onSettled.
				int page = (int)Math.floor(reverseFactor * newOffset / (cellSize + spacing) + .99);
				if (this.page != page) setPage(page);
			}
			onSettled.dispatch(null);
		}
		else {
			setOffset(offset + dPos);
		}
	}
	
	public void fling(float targetOffset) {
		this.targetOffset = targetOffset;
		velocity = 0;
		// Resetting the clock keeps the first frame from using a dt left over from an older
		// animation.
		lastFrameTime = System.currentTimeMillis();
		frameTicker.start();
		onScrollStart.dispatch(null);
	}
	
	public void scrollToPage(int page) {
		scrollToCell(page * cellsPerPage);
	}

	public void scrollToCell(int cellIndex) {
		float tmpO = 0;
		boolean rtl = isReversed && RsLocale.rightToLeft;
		float viewportSize = viewportSizeInUse();
		// Cells other than the first and last stay half a cell from the viewport edge, so a
		// neighbour shows.
		float margin = (cellIndex == 0 || cellIndex == cellCount - 1) ? 0 : cellSize / 2;
		
		float cellOffset = offset + cellIndex * (cellSize + spacing);
		if (rtl) {
			cellOffset = offset + viewportSize - (cellIndex + 1) * (cellSize + spacing);
		}
		// Example: offset 0, 100 px cells, no spacing, viewport 250 and cell 3 give cellOffset 300
		// and a shift of 300 + 100 + 50 - 250 = 200. The target is -200, so the cell lands at
		// 100..200. A cell already inside keeps the current offset.
		if (cellOffset + cellSize + margin > viewportSize) {
			tmpO = cellOffset + cellSize + margin - viewportSize;
		}
		else if (cellOffset - margin < 0) {
			tmpO = cellOffset - margin;
		}
		fling(offset - tmpO);
	}

	/**
	 * Returns -1 when the cell starts before the viewport and 1 when it ends past it. Returns 0
	 * when it fits inside, or when cellIndex is -1.
	 */
	public float cellVisibility(float cellIndex) {
		boolean rtl = isReversed && RsLocale.rightToLeft;
		float cellOffset;
		float ret = 0;
		float viewport = viewportSizeInUse();
		if (cellIndex == -1) {
			Log2.log("isCellInsideView(), cellIndex is -1");
			ret = 0;
		}
		else {
			cellOffset = offset + (cellSize + spacing) * cellIndex;
			if (rtl) {
				cellOffset = offset + viewport - (cellIndex + 1) * (cellSize + spacing);
			}
			if (cellOffset < 0) {
				ret = -1;
			}
			else if (cellOffset + cellSize > viewport) {
				ret = 1;
			}
		}
		return ret;
	}
	
	public float getOffset() {
		return offset;
	}
	
	public void setOffset(float value) {
		// onScroll fires only when the value really changes.
		if (offset != value) {
			offset = value;
			onScroll.dispatch(null);
		}
	}
	
	public void setCellCount(int value) {
		if (cellCount != value) {
			cellCount = value;
		}
	}
	
	public void setCellSize(float value) {
		if (cellSize != value) {
			cellSize = value;
		}
	}
	
	public float getCellSize() {
		return cellSize;
	}
	
	public void setCellsPerPage(int value) {
		if (cellsPerPage != value) {
			cellsPerPage = value;
		}
	}
	
	public void setOverscroll(float value) {
		if (maxOverscroll != value) {
			maxOverscroll = value;
		}
	}
	
	public void setViewportSize(float value) {
		if (viewportSize != value) {
			viewportSize = value;
		}
	}
	
	public void setSpacing(float value) {
		if (spacing != value) {
			spacing = value;
		}
	}
	
	public void setSideMargin(float value) {
		sideMargin = value;
	}

	public void setDragFriction(float value) {
		if (dragFriction != value) {
			dragFriction = value;
		}
	}
	
	public void setPage(int value) {
		if (page != value) {
			page = value;
			// Snapping is skipped while cellSize is 0, but onPageChange fires either way.
			if (cellSize != 0) snapToPage();
            onPageChange.dispatch(null);
        }
    }

	public int getPage() {
		return page;
	}
	
	public void snapToPage() {
		boolean rtl = isReversed && RsLocale.rightToLeft;
		float reverseFactor = rtl ? 1 : -1;
		// newOffset starts as the page index, clamped to 0..cellCount - cellsPerPage, and then
		// becomes pixels; the last page adds maxOverscroll. Page 3 with 100 px cells, no spacing,
		// left to right, gives -300.
		float newOffset = page;
		if (newOffset <= 0) {
			overscrollBase = 0;
			newOffset = 0;
		}
		else if (newOffset >= cellCount - cellsPerPage) {
			newOffset = cellCount - cellsPerPage;
			overscrollBase = maxOverscroll;
		}
		else {
			overscrollBase = 0;
		}
		
		setOffset(reverseFactor * Math.max(0, newOffset * (cellSize + spacing)) + overscrollBase);
	}
	
	public void setOrientation(String value) {
		if (!CoreUtil.equalsNullSafe(orientation, value)) {
			orientation = value;
			horizontal = !CoreUtil.equalsNullSafe(orientation, "vertical");
			// The tracker gets the same orientation, so its samples use the same axis.
			flingTracker.setOrientation(value);
		}
	}

	public float getVelocity() {
		return velocity;
	}

	/**
	 * The calls under the names that the inspectors use: pages are cells, the scroll position is
	 * the offset.
	 */
	public void dispose() {
		stop();
	}

	public void setPageCount(int value) {
		setCellCount(value);
	}

	public void setPageWidth(float value) {
		setCellSize(value);
	}

	public void setVisiblePageCount(int value) {
		setCellsPerPage(value);
	}

	public int getSelectedIndex() {
		return getPage();
	}

	public void setSelectedIndex(int value) {
		setPage(value);
	}

	public int getScrollX() {
		// Truncates toward zero.
		return (int) getOffset();
	}

	public void setScrollX(int value) {
		setOffset(value);
	}

	public void scrollToIndex(int value) {
		scrollToCell(value);
	}

	public void setGap(float value) {
		setSpacing(value);
	}
}
