/*
 * Draws a one-day horizontal bar of weather, temperature and time layers with a cursor, and lets
 * touch drags and left/right D-pad keys move the shared Moment between live time and later local
 * times. Touch down, move and up events arrive through onMotionSignal and become moment times by
 * mapping the width between the side margins to one day; getXForTime maps times back to X for the
 * cursor. Moment, date-watcher, scheme and minute-timer signals feed updateCursor and layer
 * invalidation, while doLayout stacks the layers and shows a lock button past the limited day
 * count. Stage listeners are added in doStageAdded and removed in doStageRemoved, and the key
 * listener is held only while focus is inside the bar.
 */
package yo.lib.ui.timeBar;

import java.util.Date;

import android.view.KeyEvent;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.atlas.TextureAtlas;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.KeyEventWrapper;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.ui3.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.time.MomentWatcher;
import rs.lib.ui2.Button;
import rs.lib.ui2.Container;
import rs.lib.ui2.UiManager;
import rs.lib.util.Timer;

import yo.lib.YoApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class TimeBar extends Container {
	
	/**
	 * Key step: 1800000 ms is 30 minutes for a single press; the scroll step doubles it to 60
	 * minutes for auto-repeated presses.
	 */
	private static final long KEY_PRESS_DELTA_MS = 1800000;
	private static final long KEY_SCROLL_DELTA_MS = KEY_PRESS_DELTA_MS * 2;
	public float gap = 8;

	/**
	 * Starts at -1 so the first setLight call with any other value runs updateColor.
	 */
	private float myLight = -1;
	public float sideMargin = 50;
	
	private boolean myIsDragged = false;
	/**
	 * Set when a gesture moves vertically past the drag threshold before any horizontal drag; it
	 * then blocks horizontal dragging and the tap handling in onTouchEnd until the touch ends.
	 */
	private boolean myIsVerticalDragged = false;
	/**
	 * Touch-down point in this bar's local coordinates; null outside a gesture, which makes onMove
	 * and onTouchEnd ignore events.
	 */
	private Point2 myDragStartPoint;
	/**
	 * Local time in ms that drag offsets are added to; set at touch-down and re-based when
	 * horizontal dragging starts.
	 */
	private long myDragStartLocalMs;
	/**
	 * Now in the moment's time zone, captured at touch-down and used for the whole gesture as the
	 * boundary at or below which the moment becomes live.
	 */
	private Date myCurrentTime;
	
	private MomentWatcher myDateChangeMonitor;
	/**
	 * -1 disables the limited-forecast check in doLayout; any other value is the day difference at
	 * which the lock button appears.
	 */
	private int myLimitedDayCount = -1;
	/**
	 * Created lazily in doLayout the first time the limit is reached, then kept and only shown or
	 * hidden.
	 */
	private Button myLimitedButton;
	
	private DisplayObjectContainer myContentContainer;
	private Location myLocation;
	private MomentModel myMomentModel;
	private Moment myMoment;
	private Timer myLiveMinuteTimer;
	private DisplayObjectContainer myContent;
	private TimeLayer myTimeLayer;
	private WeatherLayer myWeatherLayer;
	private TemperatureLayer myTemperatureLayer;
	private TimeBarCursor myCursor;
	private DisplayObject mySkin;
	/**
	 * Tracks whether onKey is on stage.keySignal so it is added and removed once per focus
	 * transition.
	 */
	private boolean myIsFocusKeyListened = false;
	public Signal onDragFinish;
	
	public TimeBar(Location location, MomentModel momentModel) {
		name = "TimeBar";
		supportsRtl = true;
		myLocation = location;
		myMomentModel = momentModel;
		myMoment = new Moment();
		setInteractive(true);
		setFocusable(true);
		myLiveMinuteTimer = new Timer(60000);
		myLiveMinuteTimer.onTick.add(onMinuteTick);
		
		myContentContainer = new DisplayObjectContainer();
		myContent = new DisplayObjectContainer();
		myContentContainer.addChild(myContent);
		addChild(myContentContainer);

		// Children go in as time, weather, temperature, then cursor, so the cursor draws on top;
		// setSkin later inserts a skin at index 0, behind all of them.
		myTimeLayer = new TimeLayer(this);
		myContent.addChild(myTimeLayer);

		myWeatherLayer = new WeatherLayer(this);
		myContent.addChild(myWeatherLayer);
		
		myTemperatureLayer = new TemperatureLayer(this);
		myContent.addChild(myTemperatureLayer);
		
		myCursor = new TimeBarCursor(this);
		myContent.addChild(myCursor);
		startTouchListening();

		// Starts the minute timer only if the new Moment is already live.
		validateMinuteTimer();
		onDragFinish = new Signal();
	}
	
	@Override
	protected void doDispose() {
		myCursor.dispose();
		myCursor = null;
		myLiveMinuteTimer.onTick.remove(onMinuteTick);
		myLiveMinuteTimer.stop();
		myLiveMinuteTimer = null;
		stopTouchListening();
		myMoment = null;
		myLocation = null;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getUiManager().updateEvent.add(onSchemeChange);
		
		// A new MomentWatcher is made on each stage add and stopped and dropped in doStageRemoved,
		// so it only runs while the bar is on stage.
		myDateChangeMonitor = new MomentWatcher(myMoment);
		myDateChangeMonitor.changeSignal.add(onDateChange);
		myMoment.changeSignal.add(onMomentChange);
		// The debug time-override listener is registered only when Log2.enabled; doStageRemoved
		// checks the same flag before removing it.
		if(Log2.enabled) {
			DateUtils.overrideEvent.add(onDebugGmtChange);
		}
		// Registers onKey right away if focus was already inside the bar before it reached the
		// stage.
		updateFocusKeyListener();
		updateColor();
	}
	
	@Override
	protected void doStageRemoved() {
		stage.getUiManager().updateEvent.remove(onSchemeChange);
		// Removal is guarded by the flag because onKey may never have been added.
		if(myIsFocusKeyListened) {
			stage.keySignal.remove(onKey);
			myIsFocusKeyListened = false;
		}
		myDateChangeMonitor.changeSignal.remove(onDateChange);
		myDateChangeMonitor.stop();
		myDateChangeMonitor = null;
		myMoment.changeSignal.remove(onMomentChange);
		if (Log2.enabled) {
			DateUtils.overrideEvent.remove(onDebugGmtChange);
		}
		super.doStageRemoved();
	}
	
	public void startTouchListening() {
		onMotion.add(onMotionSignal);
	}
	
	public void stopTouchListening() {
		onMotion.remove(onMotionSignal);
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		float scale = stage.getUiManager().scale;
		// Layer geometry is recomputed only on full or size invalidation; other invalidations
		// leave positions as they are.
		if (myIsAllInvalid || myIsSizeInvalid) {
			if (mySkin != null) {
				DisplayUtil.setSize(mySkin, getWidth(), getHeight());
			}
			float y = 2*scale;
			if (!Constants2.debug) {
			}
			// The weather layer is inset by sideMargin on both sides, the same one-day span used
			// by the touch mapping and getXForTime, and is validated before its height is read.
			myWeatherLayer.setWidth(getWidth() - sideMargin*2);
			myWeatherLayer.validate();
			myWeatherLayer.setX((float)Math.floor(sideMargin));
			myWeatherLayer.setY((float)Math.floor(y));
			y += myWeatherLayer.getHeight();
			
			// The time layer spans the full width and sits flush with the bottom edge.
			myTimeLayer.setWidth(getWidth());
			myTimeLayer.validate();
			myTimeLayer.setX(0);
			myTimeLayer.setY(getHeight() - myTimeLayer.getHeight());
			myTimeLayer.setY((float)Math.floor(myTimeLayer.getY()));
			
			myTemperatureLayer.setWidth(getWidth());
			myTemperatureLayer.apply();
			myTemperatureLayer.setX(0);
			// The temperature layer sits directly above the time layer, overlapping it by 2*scale;
			// positions are floored to whole pixels.
			myTemperatureLayer.setY((float)Math.floor((myTimeLayer.getY() - myTemperatureLayer.getHeight()) + 2*scale));
			
			Date date = myMoment.getEffectiveLocal();
			Date now = DateUtils.nowInZone(myMoment.getTimeZone());
			boolean isLimited = false;
			// With a count of 3 the button shows once differenceInDays(date, now) returns 3 or
			// more, and stays hidden at 2.
			if (myLimitedDayCount != -1) {
				isLimited = DateUtils.differenceInDays(date, now) >= myLimitedDayCount;
			}
			if (isLimited) {
				if (myLimitedButton == null) {
					myLimitedButton = createLimitedButton();
					addChild(myLimitedButton);
				}
				myLimitedButton.validate();
				myLimitedButton.setX(getWidth()/2 - myLimitedButton.getWidth()/2);
				// Vertically centred in the region from the bar's top to the bottom of the
				// temperature layer, i.e. around (temperatureY + temperatureHeight)/2.
				myLimitedButton.setY((myTemperatureLayer.getY() + myTemperatureLayer.getHeight())/2 - myLimitedButton.getHeight()/2);
			}
			if (myLimitedButton != null) {
				myLimitedButton.setVisible(isLimited);
			}
			
			// Placed after the time layer so the cursor's Y uses the time layer's final position.
			updateCursor();
		}
	}
	
	/**
	 * Picks the live or set-time skin first, then validates so the cursor's pivot is centred
	 * before it is put on the time layer's vertical midline at the X for the moment's effective
	 * local hour.
	 */
	private void updateCursor() {
		myCursor.setLive(myMoment.isLive());
		myCursor.validate();
		float x = getXForTime(myMoment.getEffectiveLocal());
		myCursor.setX((float)Math.floor(x));
		myCursor.setY((float)Math.floor(myTimeLayer.getY() + myTimeLayer.getHeight()/2));
	}
	
	private Button createLimitedButton() {
		float scale = stage.getUiManager().scale;
		Button button = new Button();
		button.setMode(Button.PUSH_MODE);
		button.name = "yo-transparent-button";
		button.getLabel().setText(RsLocale.translate("Weather forecast is limited"));
		TextureAtlas atlas = YoApp.getInstance().uiAtlas;
		ImageSprite icon = new ImageSprite(atlas.getRegion("lock"));
		icon.setAlpha(0.2f);
		button.setIcon(icon);
		button.setGap(5*scale);
		button.setIconAlign(Button.ALIGN_LEFT);
		return button;
	}
	
	private void onTouchBegan(MotionEventWrapper event) {
		// Resets the drag flags and records the start point and now; the moment itself is not
		// changed on touch-down.
		boolean rtl = supportsRtl && RsLocale.rightToLeft;
		myIsDragged = false;
		myIsVerticalDragged = false;
		Point2 p = new Point2(event.getX(), event.getY());
		DisplayUtil.globalToLocalInto(this, p, p);
		myDragStartPoint = p;
		myCurrentTime = DateUtils.nowInZone(getMoment().getTimeZone());
		float w = getWidth() - sideMargin*2;
		long ms = DateUtils.toLocalMillis(getMoment().getEffectiveLocal());
		// The bar width between the side margins spans one day
		float x = myDragStartPoint.x - sideMargin;
		if (rtl) {
			x = getWidth() - sideMargin - myDragStartPoint.x;
		}
		// Example: inner width w = 300 and a touch 75 px in from the leading margin adds
		// 75*MS_PER_DAY/300, a quarter day (6 hours), to the moment's effective local ms.
		myDragStartLocalMs = ms + (long)((x)*DateUtils.MS_PER_DAY/w);
	}
	
	private void onMove(MotionEventWrapper event) {
		boolean rtl = supportsRtl && RsLocale.rightToLeft;
		int direction = (rtl) ? -1: 1;
		Point2 p = new Point2(event.getX(), event.getY());
		DisplayUtil.globalToLocalInto(this, p, p);
		if (myDragStartPoint != null) {
			float dx = p.x - myDragStartPoint.x;
			float dy = p.y - myDragStartPoint.y;
			// Vertical intent is detected only before a horizontal drag starts; once dragging
			// horizontally, vertical motion is ignored.
			if (!myIsDragged && Math.abs(dy) > Constants2.dragThreshold) {
				myIsVerticalDragged = true;
			}

			float w = getWidth() - sideMargin*2;
			if (!myIsDragged && !myIsVerticalDragged) {
				// Crossing the horizontal threshold starts the drag and re-bases
				// myDragStartLocalMs on the moment's current time with the same formula as
				// onTouchBegan.
				if (Math.abs(dx) > Constants2.dragThreshold) {
					myIsDragged = true;
					long ms = DateUtils.toLocalMillis(getMoment().getEffectiveLocal());
					float x = myDragStartPoint.x - sideMargin;
					if (rtl) {
						x = getWidth() - sideMargin - myDragStartPoint.x; 
					}
					myDragStartLocalMs = ms + (long)((x)*DateUtils.MS_PER_DAY/w);
				}
			}
			if (myIsDragged) {
				// direction flips dx under RTL so dragging toward the bar's start always moves
				// earlier; with w = 300, dx = -75 in LTR gives -6 hours.
				long ms = myDragStartLocalMs + (long)(direction*dx/w * DateUtils.MS_PER_DAY);
				// Times at or before the now captured at touch-down are never stored; the moment
				// becomes live instead, and listeners are notified on every move step.
				if (ms > myCurrentTime.getTime()) {
					getMoment().setLocalTimeMs(ms);
				} else {
					getMoment().setLive();
				}
				getMoment().notifyChanged();
			}
		}
	}
	
	private void onTouchEnd(MotionEventWrapper event) {
		boolean rtl = supportsRtl && RsLocale.rightToLeft;
		int direction = (rtl) ? -1: 1;
		if (myDragStartPoint != null) {
			Point2 p = new Point2(event.getX(), event.getY());
			DisplayUtil.globalToLocalInto(this, p, p);
			// A tap that crossed neither threshold still sets the moment from myDragStartLocalMs
			// plus its small dx offset, with the same live fallback as onMove.
			if (!myIsDragged && !myIsVerticalDragged) {
				float w = getWidth() - sideMargin*2;
				long ms = myDragStartLocalMs + (long)(direction*(p.x - myDragStartPoint.x)/w * DateUtils.MS_PER_DAY);
				if (ms > myCurrentTime.getTime()) {
					getMoment().setLocalTimeMs(ms);
				} else {
					getMoment().setLive();
				}
				getMoment().notifyChanged();
			}
			// State is cleared and onDragFinish fires for every gesture that had a touch-down,
			// taps included.
			myIsDragged = false;
			myIsVerticalDragged = false;
			myDragStartPoint = null;
			onDragFinish.dispatch(null);
		}
	}
	
	/**
	 * Uses only the hour of day: with width 400 and sideMargin 50, hour 6 gives p = 0.25 and x =
	 * 50 + 300*0.25 = 125, or under RTL x = 350 - 75 = 275.
	 */
	public float getXForTime(Date date) {
		boolean rtl = supportsRtl && RsLocale.rightToLeft;
		int direction = rtl ? -1: 1;
		
		float p = DateUtils.hourOfDay(date)/24f;
		float startX = sideMargin;
		if (rtl) {
			startX = getWidth() - sideMargin;
		}
		return startX + direction*(getWidth() - sideMargin*2)*p;
	}

	private void validateMinuteTimer() {
		if (myMoment.isLive()) {
			myLiveMinuteTimer.start();
		}
		else {
			myLiveMinuteTimer.stop();
		}
	}
	
	/**
	 * Stores the value and refreshes colours only when it changes.
	 */
	public void setLight(int light) {
		if (myLight != light) {
			myLight = light;
			updateColor();
		}
	}
	
	/**
	 * Does nothing off stage; doStageAdded calls it again. Labels are white at full opacity while
	 * focus is inside the bar, otherwise minorColor at scheme alpha; the weather layer is always
	 * white.
	 */
	private void updateColor() {
		if (stage != null) {
			UiManager manager = stage.getUiManager();
			int color = manager.getInt("minorColor");
			float alpha = manager.getFloat("alpha");
			myTemperatureLayer.setColor(color);
			myTemperatureLayer.setAlpha(alpha);
			myWeatherLayer.setColor(0xffffff);
			myWeatherLayer.setAlpha(alpha);
			DisplayObject labelContainer = myTimeLayer.getLabelsContainer();
			labelContainer.setColor(!isFocusPartOfMe() ? color : 0xffffff);
			labelContainer.setAlpha(isFocusPartOfMe() ? 1 : alpha);
		}
	}
	
	public Location getLocation() {
		return myLocation;
	}
	
	public Moment getMoment() {
		return myMoment;
	}
	
	public MomentModel getMomentModel() {
		return myMomentModel;
	}
	
	/**
	 * The skin is inserted at index 0 of myContent so layers and cursor draw over it; doLayout
	 * sizes it to the bar.
	 */
	public void setSkin(DisplayObject skin) {
		if (mySkin != skin) {
			if (mySkin != null) {
				myContent.removeChild(mySkin);
			}
			mySkin = skin;
			if (skin != null) {
				myContent.addChildAt(skin, 0);
			}
		}
	}
	
	/**
	 * Only a changed value invalidates, making doLayout re-evaluate the lock button.
	 */
	public void setLimitedDayCount(int value) {
		if (myLimitedDayCount != value) {
			myLimitedDayCount = value;
			invalidate();
		}
	}
	
	public int getLimitedDayCount() {
		return myLimitedDayCount;
	}
	
	public TemperatureLayer getTemperatureLayer() {
		return myTemperatureLayer;
	}
	
	public TimeLayer getTimeLayer() {
		return myTimeLayer;
	}
	
	public WeatherLayer getWeatherLayer() {
		return myWeatherLayer;
	}
	
	public TimeBarCursor getCursor() {
		return myCursor;
	}
	
	
	/**
	 * Events are marked consumed only while no horizontal drag is active; once myIsDragged is set
	 * they pass on unconsumed.
	 */
	private EventListener onMotionSignal = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			MotionEventWrapper e = (MotionEventWrapper)event;
			if (!myIsDragged) {
				e.consumed = true;
			}
			if (e.isDown()) {
				onTouchBegan(e);
			} else if (e.isMove()) {
				onMove(e);
			} else if (e.isUp()) {
				onTouchEnd(e);
			}
		}
	};
	
	private EventListener onSchemeChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};

	/**
	 * Each tick moves the cursor and forces a full relayout along with weather and temperature
	 * redraws.
	 */
	private EventListener onMinuteTick = new EventListener() {
		public void onEvent(Event event) {
			updateCursor();
			myWeatherLayer.invalidate();
			myTemperatureLayer.invalidate();
			invalidateAll();
		}
	};
	
	private EventListener onMomentChange = new EventListener() {
		public void onEvent(Event event) {
			myTimeLayer.invalidateLiveMark();
			updateCursor();
		}
	};
	
	/**
	 * Fired by the MomentWatcher on myMoment; the moment's cache is cleared after the layers are
	 * invalidated.
	 */
	private EventListener onDateChange =  new EventListener() {
		public void onEvent(Event event) {
			updateCursor();
			myTemperatureLayer.invalidate();
			myWeatherLayer.invalidate();
			myMoment.clearCache();
		}
	};
	
	/**
	 * The refresh is posted through getThreadController() rather than run inside the DateUtils
	 * override callback.
	 */
	private EventListener onDebugGmtChange = new EventListener() {
		public void onEvent(Event event) {
			getThreadController().post(new Runnable() {
				public void run() {
					myMoment.clearCache();
					updateCursor();
					myTimeLayer.invalidateLiveMark();
				}
			});
			
		}
	};
	
	
	/**
	 * Acts only when the value differs from myIsFocused and forwards focus to the cursor instead
	 * of calling super; the cursor then calls afterCursorFocused, which syncs the key listener and
	 * colours.
	 */
	@Override
	public void setFocused(boolean value) {
		if (myIsFocused != value) {
			myCursor.setFocused(value);
			myTimeLayer.invalidate();
			updateFocusKeyListener();
		}
	}
	
	public void afterCursorFocused(boolean value) {
		updateFocusKeyListener();
		myTimeLayer.invalidate();
		updateColor();
	}
	
	/**
	 * Adds or removes onKey when focus moves into or out of the bar; does nothing while off stage.
	 */
	private void updateFocusKeyListener() {
		if (stage != null) {
			boolean value = isFocusPartOfMe();
			if (myIsFocusKeyListened != value) {
				myIsFocusKeyListened = value;
				if (value) {
					stage.keySignal.add(onKey);
				} else {
					stage.keySignal.remove(onKey);
				}
			}
		}
	}
	
	private EventListener onKey = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			KeyEventWrapper e = (KeyEventWrapper)event;
			int key = e.getKeyEvent().getKeyCode();
			int action = e.getKeyEvent().getAction();
			// ACTION_MULTIPLE is handled like ACTION_DOWN; only left and right D-pad keys are
			// consumed, all other keys pass through.
			if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE) {
				if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
					onLeft(e);
					e.consumed = true;
				} else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
					onRight(e);
					e.consumed = true;
				}
			}
		}
	};
	
	private void onLeft(KeyEventWrapper event) {
		Date date = DateUtils.nowInZone(myMoment.getTimeZone());
		long delta;
		if (event.getKeyEvent().getRepeatCount() == 0) {
			delta = KEY_PRESS_DELTA_MS;
		} else {
			delta = KEY_SCROLL_DELTA_MS;
		}
		// Example: moment set 20 minutes after now; one press gives 10 minutes before now, not
		// after now, so the moment becomes live; another single press while live releases focus.
		long time = myMoment.getLocalTimeMs() - delta;
		if (time > date.getTime()) {
			myMoment.setLocalTimeMs(time);
		} else {
			// Already live: a single press hands the focus away, otherwise snap back to live time
			if (myMoment.isLive() && event.getKeyEvent().getRepeatCount() == 0) {
				stage.getUiManager().getFocusManager().releaseFocus();
			} else {
				myMoment.setLive();
			}
		}
	}
	
	/**
	 * No upper bound: each press adds 30 minutes, each repeat 60, and the moment always gets a
	 * fixed time.
	 */
	private void onRight(KeyEventWrapper event) {
		long delta = event.getKeyEvent().getRepeatCount() == 0 ? KEY_PRESS_DELTA_MS : KEY_SCROLL_DELTA_MS;
		long time = myMoment.getLocalTimeMs() + delta;
		myMoment.setLocalTimeMs(time);
	}
	
}
