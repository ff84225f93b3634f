/*
 * Container that keeps its own width and height and derives two flags down the tree: content
 * visible, true when it is visible, parented and on stage and a ValidatedContainer parent is
 * content visible, and content play, true when it is content visible, set to play and such a
 * parent plays. A change to either flag calls the doContentVisible or doContentPlay hook and
 * recomputes child ValidatedContainers. Resizing or becoming content visible invalidates the
 * container, which queues it on the stage for a later validate that runs doLayout and then the
 * after-layout signal.
 */
package rs.lib.ui3;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.IntRect;

public class ValidatedContainer extends DisplayObjectContainer {
	/**
	 * False between invalidate and the next validate; validate returns at once while it is true.
	 */
	private boolean myIsValid = true;
	protected float myWidth = 50;
	protected float myHeight = 50;
	/**
	 * Set by each real resize and cleared after each layout, so doLayout can tell whether the size
	 * changed since the previous layout.
	 */
	protected boolean myWasResized = false;
	protected boolean myIsPlay = true;
	protected boolean myIsContentVisible = false;
	protected boolean myIsContentPlay = false;
	/**
	 * When true, becoming content visible invalidates, so layout skipped while hidden happens on
	 * reveal.
	 */
	protected boolean myInvalidateOnContentVisible = true;
	private Signal myOnAfterLayout;
	public Signal onResize = new Signal();

	@Override
	public void doStageAdded() {
		validateContentVisible();
		validateContentPlay();
	}

	@Override
	public void doStageRemoved() {
		validateContentVisible();
		validateContentPlay();
	}

	@Override
	public void setVisible(boolean value) {
		super.setVisible(value);
		validateContentVisible();
	}

	public void setBounds(float x, float y, float w, float h) {
		// A NaN width or height aborts the whole call; x and y are not checked.
		if (Float.isNaN(w)) {
			Log2.log("width is NaN " + this.getClass().getName() + ", skipped");
			return;
		}
		if (Float.isNaN(h)) {
			Log2.log("height is NaN " + this.getClass().getName() + ", skipped");
			return;
		}

		if (this.getX() == x && this.getY() == y && this.myWidth == w && this.myHeight == h) return;
		this.setX(x);
		this.setY(y);
		this.setSize(w, h);
	}

	public void setBounds2(IntRect rect) {
		this.setBounds(rect.x, rect.y, rect.width, rect.height);
	}

	public void setSize(float width, float height) {
		// Equal sizes return early, so onResize fires only on a real change.
		if (this.myWidth == width && this.myHeight == height) return;
		if (Log2.debug && height < 0) Log2.error("height is less than zero");

		this.myWasResized = true;
		this.myWidth = width;
		this.myHeight = height;

		// An interactive container without a hit rectangle gets one matching its size, and any hit
		// rectangle is then resized to follow it.
		if (this.isInteractive() && this.myHitRect == null) this.myHitRect = new IntRect(0, 0, this.myWidth, this.myHeight);

		if (this.myHitRect != null) {
			this.myHitRect.width = this.myWidth;
			this.myHitRect.height = this.myHeight;
		}

		// While content is hidden layout waits; setContentVisible invalidates once it becomes
		// visible.
		if (this.myIsContentVisible) this.invalidate();

		this.onResize.dispatch((Event) null);
	}

	public void setWidth(float value) {
		this.setSize(value, this.myHeight);
	}

	public void setHeight(float value) {
		this.setSize(this.myWidth, value);
	}

	protected void doLayout() {}

	public float getWidth() {
		return this.myWidth;
	}

	public float getHeight() {
		return this.myHeight;
	}

	public void setPlay(boolean value) {
		if (this.myIsPlay == value) return;
		this.myIsPlay = value;
		this.validateContentPlay();
	}

	public boolean isPlay() {
		return this.myIsPlay;
	}

	protected void validateContentVisible() {
		boolean visible = true;
		if (this.isVisible() && this.parent != null && stage != null) visible = true;
		else visible = false;

		if (this.parent instanceof ValidatedContainer) {
			ValidatedContainer parent = (ValidatedContainer) this.parent;
			if (!visible || !parent.isContentVisible()) visible = false;
		}

		if (this.myIsContentVisible == visible) return;
		// Children are recomputed after this flag changes because they read it, and play is
		// recomputed last because it depends on visibility.
		this.setContentVisible(visible);
		this.validateChildrenContentVisible();
		this.validateContentPlay();
	}

	protected void setContentVisible(boolean value) {
		if (this.myIsContentVisible == value) return;
		this.myIsContentVisible = value;
		this.doContentVisible(value);
		if (value && this.myInvalidateOnContentVisible) this.invalidate();
	}

	protected void doContentVisible(boolean value) {
		// override
	}

	private void validateChildrenContentVisible() {
		int len = children.size();
		for (int i = 0; i < len; i++) {
			DisplayObject dob = this.getChildAt(i);
			if (dob instanceof ValidatedContainer) {
				ValidatedContainer c = (ValidatedContainer) dob;
				// The loop returns at the first disposed child, so children after it are not
				// recomputed.
				if (c.myIsDisposed) return;
				c.validateContentVisible();
			}
		}
	}

	public boolean isContentVisible() {
		return this.myIsContentVisible;
	}

	private void validateContentPlay() {
		boolean play = true;
		if (this.myIsContentVisible && this.myIsPlay) play = true;
		else play = false;
		if (this.parent instanceof ValidatedContainer) {
			ValidatedContainer parent = (ValidatedContainer) this.parent;
			if (!play || !parent.myIsContentPlay) play = false;
		}

		if (this.myIsContentPlay == play) return;
		this.setContentPlay(play);
		this.validateChildrenContentPlay();
	}

	protected void setContentPlay(boolean value) {
		if (this.myIsContentPlay == value) return;
		this.myIsContentPlay = value;
		this.doContentPlay(value);
	}

	private void validateChildrenContentPlay() {
		int len = children.size();
		for (int i = 0; i < len; i++) {
			DisplayObject dob = this.getChildAt(i);
			if (dob instanceof ValidatedContainer) {
				ValidatedContainer c = (ValidatedContainer) dob;
				if (c.myIsDisposed) return;
				c.validateContentPlay();
			}
		}
	}

	protected void doContentPlay(boolean value) {
		// override
	}

	public void setScale(float value) {
		if (this.getScaleX() == value) return;
		this.setScaleX(value);
		this.setScaleY(value);
	}

	public float getScale() {
		return this.getScaleX();
	}

	public void invalidate() {
		this.myIsValid = false;
		// Off stage nothing is queued; the container stays invalid until invalidated again on
		// stage or validated through apply.
		if (stage != null) stage.getInvalidationQueue().scheduleValidate(this);
	}

	void validate() {
		// A call from a thread other than the container's while on stage is only logged;
		// validation still runs.
		if ((stage != null) && (this.getThread() != Thread.currentThread())) {
			Log2.error("RsBox.validate() bad thread=" + Thread.currentThread() + ", myThread=" + this.getThread());
		}

		if (this.myIsValid || this.myIsDisposed) return;
		this.myIsValid = true;
		this.doValidate();
	}

	protected void doValidate() {
		// Only content-visible containers are laid out; the valid flag is already set, so a hidden
		// one is not laid out again until invalidated.
		if (!this.myIsContentVisible) return;
		this.doLayout();
		this.myWasResized = false;
		if (this.myOnAfterLayout != null) this.myOnAfterLayout.dispatch((Event) null);
	}

	/**
	 * Calls validate on current container
	 */
	public void apply() {
		this.validate();
	}

	public Signal getOnAfterLayout() {
		// Created on first request, so no signal exists until something asks for it.
		if (this.myOnAfterLayout == null) this.myOnAfterLayout = new Signal();
		return this.myOnAfterLayout;
	}

}
