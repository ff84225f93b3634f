/*
 * A horizontal slider made of a track, a square thumb and a text label showing the value with an
 * optional prefix or formatter. The track and thumb are built when the slider joins a stage, and
 * motion events drive it while it is on stage. A press jumps the value to the pressed point, moves
 * shift it by the horizontal distance from the press, and a release ends the drag and fires
 * dragEnded. setValue clamps to min..max and, only while on stage, repositions the thumb,
 * refreshes the label and fires valueChanged.
 */
package rs.lib.ui2;

import rs.lib.Log2;
import rs.lib.font.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.render.ColorRect;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.ui3.DisplayUtil;
import rs.lib.util.CoreUtil;

public class Slider extends Container {
	/**
	 * Sizes are in unscaled pixels and are multiplied by the UI manager's scale when the children
	 * are built.
	 */
	private static int trackThickness = 4;
	private static int thumbSize = 8;
	/**
	 * Values stored in state. A release fires dragEnded only when state is dragState.
	 */
	public static int idleState = 1;
	public static int dragState = 2;
	
	private ColorRect track;
	private ColorRect thumb;
	private TextField label;
	private Point2 downPoint;
	private float dragStartValue;
	private Formatter formatter;
	private String prefix;
	private Point2 movePoint;
	
	private EventListener motionListener;
	private boolean enabled;
	private float value;
	private float minValue;
	private float maxValue;
	private int state;
	
	public Signal valueChanged;
	
	public Signal dragEnded;
		
	public Slider() {
		valueChanged = new Signal();
		dragEnded = new Signal();
		motionListener = new EventListener() {

			@Override
			public void onEvent(Event event) {
				// A disabled slider ignores every motion event and leaves it unhandled.
				if (!enabled) return;
				MotionEventWrapper e = (MotionEventWrapper)event;
				if (e.isDown()) {
					e.handled = true;
					onPressed(e);
				} else if (e.isMove()) {
					// Move events are not marked handled.
					onDragged(e);
				} else if (e.isUp()) {
					e.handled = true;
					onReleased(e);
				}
			}};
		
		movePoint = new Point2();
		enabled = true;
		value = 0;
		minValue = 0;
		maxValue = 1;
		state = idleState;
		
		setSize(200, 20);
		setInteractive(true);
	}
	
	@Override
	public void doStageAdded() {
		super.doStageAdded();
		float scale = stage.getUiManager().scale;
		
		// Track and thumb are created only on the first stage add and reused on later ones.
		if (track == null) {
			track = new ColorRect();
			track.setColor(0xeeeeee);
			track.setSize(4, trackThickness * scale);
			addChild(track);
		}

		if (thumb == null) {
			thumb = new ColorRect();
			thumb.setSize(thumbSize * scale, thumbSize * scale);
			addChild(thumb);
		}
		// Colours the thumb, so it must run after thumb is created; setSliderEnabled calls it too
		// and skips colouring while the thumb does not exist yet.
		updateTrackColor();
		
		updateLabel();
		updateThumb();
		
		onMotion.add(motionListener);
	}

	@Override
	public void doStageRemoved() {
		onMotion.remove(motionListener);
		super.doStageRemoved();
	}
	
	public void setPrefix(String value) {
		this.prefix = value;
		updateLabel();
	}

	private void updateLabel() {
		// Without a formatter the label is the plain float text, so 0.5 shows as "0.5". The text
		// is applied only on stage, because setLabelText reads the stage's dispatcher.
		String label = ""  + value;
		String s;
		if (formatter != null) label = formatter.format(value);
		s = (prefix != null ? prefix : "") + label; 
		if (stage != null) setLabelText(s);
	}
	
	public void setSliderEnabled(boolean b) {
		if (enabled == b)
			return;
		enabled = b;
		updateTrackColor();
		invalidate();
	}

	private void  updateTrackColor() {
		if (thumb == null) return;
		thumb.setColor(enabled ? 0x5479af : 0x555555);
	}
	
	private void onPressed(MotionEventWrapper e) {
		state = dragState;
		
		downPoint = new Point2(e.getX(), e.getY());
		DisplayUtil.globalToLocalInto(this, downPoint, downPoint);
		
		// Fraction of the track at the press point. Example: a press at x 50 on a 200-wide track
		// at x 0, with range 0..1, gives 0.25. dragStartValue stays unclamped, so later moves are
		// measured from the press point even when it lies past the track end.
		float value = (downPoint.x - track.getX()) / track.getWidth();
		
		this.dragStartValue = value * (this.maxValue - this.minValue) + this.minValue;
		this.setValue(this.dragStartValue);
	}
	
	private void onDragged(MotionEventWrapper e) {
		moveThumbTo(e);
	}
	
	private void onReleased(MotionEventWrapper e) {
		if (CoreUtil.equalsNullSafe(state, dragState)) {
			state = idleState;
			dragEnded.dispatch(null);
		}
	}

	private void moveThumbTo(MotionEventWrapper e) {
		movePoint.x = e.getX();
		movePoint.y = e.getY();
		DisplayUtil.globalToLocalInto(this, movePoint, movePoint);
		// The value shifts by drag distance over track width, times the range. Example: range
		// 0..10, track 200 and a 40 px drag right add 2 to dragStartValue. downPoint must already
		// be set by a press.
		float value = (movePoint.x - downPoint.x) / track.getWidth();
		this.setValue(this.dragStartValue + value * (this.maxValue - this.minValue));
	}
	
	public void setValue(float value) {
		// An equal value returns early and fires no event. NaN is checked after that, logged and
		// ignored. Off stage the value is only stored, and doStageAdded positions the thumb later.
		if (this.value == value) return;
		if (Float.isNaN(value)) {
			Log2.error("RsSlider.setValue(), value is Float.NaN");
			return;
		}
		
		if (value < this.minValue)
			value = this.minValue;
		if (value > this.maxValue)
			value = this.maxValue;
		
		this.value = value;
		
		if (stage != null) {
			updateThumb();
			updateLabel();
			this.valueChanged.dispatch(null);
		}
	}
	
	public float getValue() {
		return this.value;
	}

	@Override
	protected void doLayout() {
		float scale = stage.getUiManager().scale;
		track.setY(8 * scale);
		track.setWidth(getWidth());
		
		updateThumb();
		
		if (label != null) {
			label.setX(0);
			label.setY(2 * scale + (track.getY() + track.getHeight()));
		}
		
		setHeight(track.getY() + track.getHeight() + label.getTextHeight());
	}
	
	private void  updateThumb() {
		// Thumb X is the value's fraction of the range times the track width. Example: 0.25 in
		// 0..1 on a 200-wide track puts the thumb's left edge, not its centre, 50 past the track
		// start.
		float value = (this.value - this.minValue) / (this.maxValue - this.minValue);
		thumb.setX(value * track.getWidth() + track.getX());
		thumb.setY(track.getY() + track.getHeight() / 2 - thumb.getHeight() / 2);
	}

	public void setLabelText(String value) {		
		// The label is created lazily with the dispatcher's label style, so the first call needs
		// the slider on a stage.
		if (label == null) {
			ControlDispatcher dispatcher = stage.getUiManager().dispatcher;
			label = new TextField(dispatcher.getLabelStyle());
			addChild(label);
		}
		label.setText(value);
		invalidate();
	}

	/**
	 * Range changes neither re-clamp the current value nor move the thumb.
	 */
	public void setMinValue(float value) {
		minValue = value;
	}

	public void setMaxValue(float value) {
		maxValue = value;
	}
	
	public abstract static class Formatter {
		public abstract String format(float value);
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		updateLabel();
	}
	

}
