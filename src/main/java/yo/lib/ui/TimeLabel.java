/*
 * Draws a clock as separate hour, colon, minute and am/pm text fields laid out around the colon. A
 * one-second tick timer drives refreshes while the moment is live, and a 16 ms timer spins the
 * colon during second 59. Listeners for the moment, the time format, the UI scheme and, when
 * logging is on, debug time overrides are attached on stage entry and detached on removal. Both
 * font styles must be assigned before initialisation.
 */
package yo.lib.ui;

import java.util.Date;
import java.util.Locale;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.font.TextStyle;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.ui2.Container;
import rs.lib.ui2.UiManager;
import rs.lib.ui3.ShadowStyle;
import rs.lib.util.Timer;

public class TimeLabel extends Container {
	public TextStyle fontStyle;
	public TextStyle ampmFontStyle;

	private Moment myMoment;
	private TextField myLeftTxt;
	private TextField myColumnTxt;
	private TextField myRightTxt;
	private TextField myAmpmTxt;
	private Timer myTimer;
	/**
	 * Ticks once a second and runs only while validateTickTimer finds ticks needed.
	 */
	private Timer myTickTimer;
	/**
	 * Start time of the colon spin; tickAnimate measures elapsed time from it.
	 */
	private long myAnimateStartMs;

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update();
			validateTickTimer();
		}
	};

	private EventListener tickAnimate = new EventListener() {
		@Override
		public void onEvent(Event event) {
			float ms = System.currentTimeMillis() - myAnimateStartMs;
			// One full turn per second: 250 ms elapsed gives pi/2 radians.
			float r = (float)(ms/1000 * Math.PI * 2);
			myColumnTxt.setRotation(r);
		}
	};

	private EventListener onTimeFormatChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	private EventListener onDebugGmtChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Deferred with runLater instead of refreshing inside the override dispatch.
			getThreadController().runLater(new Runnable() {
				@Override
				public void run() {
					update();
				}
			});
		}
	};

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update();
			validateTickTimer();
		}
	};

	private EventListener onSchemeChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateTextColor();
		}
	};

	public TimeLabel(Moment moment) {
		myMoment = moment;
		myTickTimer = new Timer(1000);
	}
	
	@Override
	protected void doInit() {
		TextField txt;
		txt = new TextField(fontStyle);
		addChild(txt);
		myLeftTxt = txt;
		
		txt = new TextField(fontStyle);
		addChild(txt);
		myColumnTxt = txt;
		myColumnTxt.setText(":");
		
		txt = new TextField(fontStyle);
		addChild(txt);
		myRightTxt = txt;
		
		txt = new TextField(ampmFontStyle);
		addChild(txt);
		myAmpmTxt = txt;

		myTimer = new Timer(16);
		myTimer.tickDispatcher.add(tickAnimate);
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getUiManager().updateEvent.add(onSchemeChange);
		myTickTimer.tickDispatcher.add(tick);
		myMoment.changeSignal.add(onMomentChange);
		AppContext.getInstance().timeFormatEvent.add(onTimeFormatChange);
		if (Log2.enabled) DateUtils.overrideEvent.add(onDebugGmtChange);
		
		// Sets the colon state and starts ticking if live, then draws the text straight away
		// instead of waiting for the first tick.
		validateTickTimer();
		update();
	}
	
	@Override
	protected void doStageRemoved() {
		stage.getUiManager().updateEvent.remove(onSchemeChange);
		// The timer is stopped as well as unhooked, so no ticks continue off stage.
		myTickTimer.stop();
		myTickTimer.tickDispatcher.remove(tick);
		myMoment.changeSignal.remove(onMomentChange);
		AppContext.getInstance().timeFormatEvent.remove(onTimeFormatChange);
		if (Log2.enabled) DateUtils.overrideEvent.remove(onDebugGmtChange);
		super.doStageRemoved();
	}

	// The colon is hidden on odd seconds unless static; at second 59 it spins instead.
	private void updateColumn(int second, boolean isStatic) {
		boolean isOdd = second % 2 != 0;
		boolean needColumn = false;
		
		needColumn = isStatic;
		if (!isOdd || isStatic) needColumn = true;
		// Each call first resets the colon to visible, unrotated and not spinning; then, when
		// live, second 59 starts the spin, second 3 hides it and second 4 leaves it shown.
		myColumnTxt.setVisible(true);
		myColumnTxt.setRotation(0);
		myTimer.stop();
		
		if (!needColumn) {
			if (second == 59) {
				myAnimateStartMs = System.currentTimeMillis();
				myTimer.start();
			}
			else {
				myColumnTxt.setVisible(false);
			}
		}
	}

	private void validateTickTimer() {
		myTickTimer.stop();
		// Ticks are needed only for a live moment, and Log2.noLiveBlink turns them off; a
		// non-ticking label passes isStatic, keeping the colon shown.
		boolean needTicks = myMoment.isLive();
		if (Log2.noLiveBlink) needTicks = false;
		long ts = myMoment.getEffectiveLocal().getTime();
		// Second of the minute from the effective local time: 125,400 ms gives 125400 % 60000 =
		// 5400, which is 5 seconds.
		updateColumn((int)Math.floor(ts%60000/1000), !needTicks);
		if (!needTicks) return;
		myTickTimer.start();
	}

	private void update() {
		TimeFormat f = AppContext.getInstance().getTimeFormat();
		Date t = myMoment.getLocalSnapshot();
		myLeftTxt.setText(f.formatHour(t));
		// Minute of the hour after removing the timezone offset, which getTimezoneOffset gives in
		// minutes; for example, 5,400,000 ms with zero offset is 90 minutes, and 90 % 60 = 30.
		int min = (int)Math.floor((t.getTime() - t.getTimezoneOffset()*60000L) / 60000L) % 60;
		String ampm = f.formatAmPm(t);
		myRightTxt.setText(DateUtils.padTwoDigits(min));
		// An empty am/pm string hides that field and leaves its old text untouched.
		myAmpmTxt.setVisible(!"".equals(ampm));
		if (myAmpmTxt.isVisible()) myAmpmTxt.setText(ampm.toLowerCase(Locale.getDefault()));
		updateTextColor();
		// Layout is invalidated and validated at once, so the fields are repositioned for the new
		// text widths.
		invalidate();
		validate();
	}

	private void updateTextColor() {
		UiManager controller = stage.getUiManager();
		int color = controller.getInt("color");
		myLeftTxt.setColor(color);
		myColumnTxt.setColor(color);
		myRightTxt.setColor(color);
		myAmpmTxt.setColor(color);
		float alpha = controller.getFloat("alpha");
		myLeftTxt.setAlpha(alpha);
		myColumnTxt.setAlpha(alpha);
		myRightTxt.setAlpha(alpha);
		myAmpmTxt.setAlpha(alpha);
	}

	@Override
	protected void doLayout() {
		if (stage == null) return;
		// Spacing scales with the colon's text height divided by 51; for example, a height of 102
		// gives scale 2, which makes a 10-unit gap and a 12-unit overlap.
		float scale = myColumnTxt.getTextHeight()/51;
		float ampmOuter = 0;
		TimeFormat f = AppContext.getInstance().getTimeFormat();
		if (!f.isTwentyFourHour() && myAmpmTxt.isVisible()) {
			// Room is reserved for am/pm only in 12-hour mode with visible text, and it shifts the
			// colon left by half of that room.
			ampmOuter = myColumnTxt.getTextHeight()*0.90f;
		}
		float columnTxtOverlap = scale*6;
		float textGap = scale*5;
		float columnSpace = myColumnTxt.getTextWidth();
		myColumnTxt.setPivotX((float)Math.floor(columnSpace/2 + scale*1));
		myColumnTxt.setPivotY((float)Math.floor(myColumnTxt.getTextHeight()/2 + scale*4));
		float x = (actualWidth-ampmOuter-columnTxtOverlap)/2;
		float y = getHeight()/2;
		myColumnTxt.setX((float)Math.floor(x));
		myColumnTxt.setY((float)Math.floor(y));
		myLeftTxt.setX((float)Math.floor(x - myLeftTxt.getTextWidth() - columnSpace/2 - textGap));
		myLeftTxt.setY((float)Math.floor(y));
		myLeftTxt.setPivotY((float)Math.floor(myColumnTxt.getTextHeight()/2));
		myRightTxt.setX((float)Math.floor(x + columnSpace/2 + textGap));
		myRightTxt.setY((float)Math.floor(y));
		myRightTxt.setPivotY((float)Math.floor(myColumnTxt.getTextHeight()/2));
		// Am/pm is placed after the minutes plus the overlap width, raised by 1.1 times its own
		// height from the minutes' mid-height.
		float ay = myRightTxt.getY() + myRightTxt.getTextHeight()/2 - myAmpmTxt.getTextHeight()*1.1f;
		float ax = myRightTxt.getX() + myRightTxt.getTextWidth() + columnTxtOverlap;
		myAmpmTxt.setX((float)Math.floor(ax));
		myAmpmTxt.setY((float)Math.floor(ay));
	}
	
	/**
	 * Requires doInit to have run, since the text fields are created there.
	 */
	public void setShadow(ShadowStyle s) {
		myLeftTxt.setShadowStyle(s);
		myColumnTxt.setShadowStyle(s);
		myRightTxt.setShadowStyle(s);
		myAmpmTxt.setShadowStyle(s);
	}
}
