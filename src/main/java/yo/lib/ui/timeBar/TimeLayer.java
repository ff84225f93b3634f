/*
 * Draws a day stripe with evenly spaced hour labels and a thin mark at the current time, spread
 * over the host TimeBar's width minus its side margins. Location, date and time-format changes and
 * a one-minute timer only set invalidation flags, and doLayout then lays out the labels, moves the
 * live mark and recolors the stripe as those flags require. A stripe must be set through setStripe
 * before the first layout, because laying out reads its height. The UI-manager update listener is
 * attached only while on stage; the others live from construction until doDispose.
 */
package yo.lib.ui.timeBar;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.AppContext;
import rs.lib.locale.RsLocale;
import rs.lib.render.ColorRect;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.font.TextField;
import rs.lib.font.TextStyle;
import rs.lib.ui2.Container;
import rs.lib.ui2.UiManager;
import rs.lib.ui3.Stripe;
import rs.lib.event.ValueEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.MomentWatcher;
import rs.lib.time.TimeFormat;
import rs.lib.time.DateUtils;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationDelta;

public class TimeLayer extends Container {

	/**
	 * Style of the hour labels
	 */
	public TextStyle fontStyle;
	private TimeBar myHost;

	/**
	 * Label text depends on the 12/24-hour format, so a format change needs a full relayout.
	 */
	private EventListener onTimeFormatChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidateAll();
		}
	};
	private EventListener onSchemeChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};
	
	/**
	 * Only a delta marked as changing everything triggers a relayout; partial location changes are
	 * ignored by this layer.
	 */
	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta)((ValueEvent)event).value;
			if (delta.all) {
				invalidateAll();
			}
		}
	};
	
	/**
	 * A minute tick only moves the live mark; the labels are not rebuilt.
	 */
	private EventListener onMinuteTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidateLiveMark();
		}
	};

	private Stripe myStripe;
	private ColorRect myLiveMark;
	private DisplayObjectContainer myLabelsContainer;
	private MomentWatcher myDateChangeMonitor;
	private EventListener onDateChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidateAll();	
		}
	};
	
	/**
	 * Set by invalidateLiveMark and read by doLayout so the mark can be moved without relaying out
	 * the labels.
	 */
	private boolean myIsLiveMarkInvalid = false;
	private Timer myMinuteTimer;
	/**
	 * Label count from the previous layoutMarks pass, used to hide labels left over when the count
	 * drops (for example from 9 to 5); -1 makes the hiding loop do nothing on the first pass.
	 */
	private int myLastNMarks = -1;


	public TimeLayer(TimeBar timeBar) {
		myHost = timeBar;
		name = "timeLayer";
		
		myLiveMark = new ColorRect();
		addChild(myLiveMark);

		myLabelsContainer = new DisplayObjectContainer();
		addChild(myLabelsContainer);

		myHost.getLocation().onChange.add(onLocationChange);
		
		myDateChangeMonitor = new MomentWatcher(myHost.getMoment());
		myDateChangeMonitor.changeSignal.add(onDateChange);
		
		AppContext.getInstance().timeFormatEvent.add(onTimeFormatChange);
		
		myMinuteTimer = new Timer(60000);
		myMinuteTimer.tickDispatcher.add(onMinuteTick);
		// The timer runs only while the host's moment is playing.
		validateMinuteTimer();

		invalidateLiveMark();
	}
	
	@Override
	protected void doDispose() {
		myHost.getLocation().onChange.remove(onLocationChange);
		myDateChangeMonitor.changeSignal.remove(onDateChange);
		myDateChangeMonitor.stop();
		AppContext.getInstance().timeFormatEvent.remove(onTimeFormatChange);
		
		myMinuteTimer.tickDispatcher.remove(onMinuteTick);
		myMinuteTimer.stop();
		myMinuteTimer = null;
	}



	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Registered on stage because the UI manager is reached through the stage; scheme updates
		// only recolor the stripe.
		stage.getUiManager().updateEvent.add(onSchemeChange);
	}
	

	@Override
	protected void doStageRemoved() {
		stage.getUiManager().updateEvent.remove(onSchemeChange);
		super.doStageRemoved();
	}


	@Override
	protected void doLayout() {
		if(myIsAllInvalid || myIsSizeInvalid) {
			layoutMarks();
		}
		
		// The live mark also depends on the layer size and on the stripe height, so any full or
		// size invalidation moves it too.
		if(myIsAllInvalid || myIsSizeInvalid || myIsLiveMarkInvalid) {
			updateLiveMark();
		}
		
		// updateColor dereferences the stripe, so it waits until setStripe has run.
		if (myStripe != null) {
			updateColor();
		}
	}


	private void layoutMarks() {
		boolean rtl = myHost.supportsRtl && RsLocale.rightToLeft;
		// Multiplier that makes label offsets run leftward from the right margin in right-to-left
		// layouts.
		int sRtl = rtl ? -1 : 1 ;

		Date day = DateUtils.nowPlusHours(myHost.getMoment().getTimeZone());
		boolean live = myHost.getMoment().isLive();
		
		long startedAt = System.currentTimeMillis();
		float scale = stage.getUiManager().scale;
		// The stripe reaches 40 scaled pixels past each side margin; at scale 2 that is 80 pixels
		// on each side.
		float stripeBleed = 40 * scale;
		if (myStripe != null) {
			myStripe.setX(myHost.sideMargin - stripeBleed);
			myStripe.setY(0);
			myStripe.setSize(getWidth() - myHost.sideMargin * 2 + stripeBleed * 2, getHeight() - 0.5f * scale);
		}
		
		float startX = (rtl ? getWidth() - myHost.sideMargin : myHost.sideMargin);
		float timeHoursWidth = getWidth() - myHost.sideMargin * 2;
		
		Date hourDate = DateUtils.cloneDate(day);
		// Nine labels (one every 3 hours) when the unscaled label width exceeds 900, otherwise
		// five (every 6 hours); at width 1000 and scale 1, i runs 0..8 and hours takes 0, 3, ...
		// 24.
		int nMarks = (timeHoursWidth / scale > 900 ? 8 : 4) + 1;
		for (int i = 0; i < nMarks; i++) {
			float fillRatio = (float)i / (float)(nMarks - 1);
			float hours = fillRatio * 24;
			String name = "txt_" + i;
			

			DateUtils.addHoursNormalized(hourDate, hours);
			TimeFormat timeFormat = AppContext.getInstance().getTimeFormat();
			String s = timeFormat.formatTime(hourDate);
			// In 24-hour format the final label reads "24:00" rather than whatever the formatter
			// produces for that time.
			if (timeFormat.isTwentyFourHour()) {
				if (hours == 24) {
					s = "24:00";
				}
			}
			else {
				// In 12-hour format afternoon labels are replaced by the formatted hour plus
				// ":00"; morning labels keep the full formatted time.
				String amOrPm = hourDate.getHours() < 12 ? "AM" : "PM";
				if (!amOrPm.equals("AM")) {
					s = timeFormat.formatHour(hourDate) + ":00";
				}
			}

			// Labels are reused across passes by their "txt_i" name and created only on first
			// need.
			TextField textField = (TextField)myLabelsContainer.getChildByName(name);
			if (textField == null) {
				textField = new TextField(fontStyle);
				textField.name = name;
				myLabelsContainer.addChild(textField);
			}
			
			textField.setText(s);
			textField.setAlpha(0.9f);
			textField.setVisible(true);
			
			// In live mode, labels earlier than one hour after the current time are hidden,
			// overriding the line above.
			textField.setVisible(!(live && hourDate.getTime() < day.getTime() + 60 * 60 * 1000));
			float y = myStripe.getHeight() / 2 - textField.getTextHeight() / 2;
			
			// Centers the label on its fraction of the width, floored to a whole pixel; with
			// margin 20, width 1040 and nine labels, label 4 sits at x = 20 + 0.5 * 1000 = 520,
			// minus half its text width.
			textField.setX((float)Math.floor(startX + fillRatio * timeHoursWidth * sRtl - textField.getTextWidth() / 2));
			textField.setY((float)Math.floor(y));
		}
		
		// Hides labels beyond the current count that a previous wider layout created.
		for (int i = nMarks; i < myLastNMarks; i++) {
			String name = "txt_" + i;
			TextField textField = (TextField)myLabelsContainer.getChildByName(name);
			textField.setVisible(false);
		}
		
		myLastNMarks = nMarks;
		
		if (Log2.profile) Log2.log("TimeLayer.doLayout() ms=" + (System.currentTimeMillis() - startedAt));
		
	}


	/**
	 * The stripe stays fully transparent white unless focus lies within the host, when it becomes
	 * opaque in the scheme's focus color.
	 */
	private void updateColor()
	{
		float a = 0;
		int color = 0xffffff;
		if (myHost.isFocusPartOfMe()) {
			a = 1;
			color = stage.getUiManager().getInt("focusColor");
		}
		
		myStripe.setColor(color);
		myStripe.setAlpha(a);
	}
	
	/**
	 * The mark shows only when the moment's date is the same day as now in the moment's time zone
	 * and the moment is not playing; its x comes from the host's time-to-x mapping.
	 */
	private void updateLiveMark()
	{
		if (myLiveMark == null) return;
		
		Date md = myHost.getMoment().getDate();
		boolean hasLiveMark = true;
		Date now = DateUtils.nowPlusHours(myHost.getMoment().getTimeZone());
		float liveMarkX = 0;
		if (DateUtils.differenceInDays(now, md) != 0 || myHost.getMoment().isPlaying()) {
			hasLiveMark = false;
		}
		
		myLiveMark.setVisible(hasLiveMark);
		
		if(hasLiveMark)
		{
			
			UiManager um = stage.getUiManager();
			float scale = um.scale;
			int color = um.getInt("minorColor");
			float alpha = um.getFloat("alpha");
			myLiveMark.setColor(color);
			myLiveMark.setAlpha(alpha);
			
			float nowX = myHost.getXForTime(now);

			liveMarkX = nowX - myLiveMark.getWidth() / 2;

			myLiveMark.setX(liveMarkX);
			myLiveMark.setY(0);
			myLiveMark.setWidth(6 * scale);
			myLiveMark.setHeight(myStripe.getHeight());
		}
	}



	/**
	 * Only the first stripe is accepted; later calls log an error and change nothing. Index 0 puts
	 * it beneath the live mark and the labels.
	 */
	public void setStripe(Stripe stripe) {
		if (myStripe != null) {
			Log2.error("stripe already set");
			return;
		}
		addChildAt(stripe, 0);
		myStripe = stripe;
		invalidateAll();
	}
	
	private void validateMinuteTimer()
	{
		if(myHost.getMoment().isPlaying())
		{
			myMinuteTimer.start();
		}
		else
		{
			myMinuteTimer.stop();
		}
	}

	public void invalidateLiveMark() {
		myIsLiveMarkInvalid = true;
		invalidate();
	}

	public DisplayObjectContainer getLabelsContainer() {
		return myLabelsContainer;
	}

}
