/*
 * Draws temperature labels across the time bar, with one day spread over the width between the
 * host's side margins. On each layout it takes the forecast minimum and maximum as fixed labels.
 * It then fills the gaps between them with evenly spaced labels whose temperatures are read from
 * the forecast and interpolated, keeping the list ordered by hour. layoutItems turns that list
 * into reused text fields named by index. Listeners added on staging and removed on unstaging
 * invalidate the layer when the weather, unit system or locale changes.
 */
package yo.lib.ui.timeBar;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.font.TextField;
import rs.lib.font.TextStyle;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.ui2.Container;
import rs.lib.unit.UnitSystems;

import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;

public class TemperatureLayer extends Container {
    public TextStyle fontStyle;
    private TimeBar myHost;
	/**
	 * Rebuilds labels only for deltas that touch everything, the weather or the location info;
	 * other location changes leave the layout as it is.
	 */
	private EventListener onLocationChange = new EventListener() {
		public void onEvent(Event e) {
			LocationDelta locationDelta = (LocationDelta)((ValueEvent)e).value;
            if (locationDelta.all || locationDelta.weather != null || locationDelta.info)
                invalidateAll();
		}		
	};

	/**
	 * Invalidation is queued on the layer's thread controller rather than run inside the
	 * dispatcher's call.
	 */
	private EventListener onUnitSystemChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			getThreadController().queueEvent(new Runnable() {
				public void run()
				{
					invalidateAll();
				}
			});
		}
	};

    private EventListener onLocaleChange = new EventListener() {
		public void onEvent(Event e) {
			getThreadController().queueEvent(new Runnable() {
				public void run() {
					invalidateAll();
				}
		   	});
		}
	};
	
	/**
	 * Applied to every label: new fields pick it up in layoutItems, existing ones in setColor.
	 */
	private int myColor = 0xFFFFFF;
	
	/**
	 * A single instance is reused for every gap label's interpolation in
	 * updateAndLayoutTemperatureLabels.
	 */
	private YoNumber myTempYoNumber = new YoNumber();

	public TemperatureLayer(TimeBar host) {
		super();
		this.myHost = host;
        name = "temperatureLayer";
	}
	
	/**
	 * Each listener added here must be removed in doStageRemoved under the same condition; the
	 * locale listener is only registered when Log2.debug is set.
	 */
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		long t = System.currentTimeMillis();

		myHost.getLocation().onChange.add(onLocationChange);
		UnitSystems.getInstance().changed.add(onUnitSystemChange);
  		if (Log2.debug) {
	  		RsLocale.dispatcher.add(onLocaleChange); 
  		}
  		
		if (Log2.verbose) Log2.log("TemperatureLayer, enabled, ms="+(System.currentTimeMillis() - t));
	}
	
	@Override
	protected void doStageRemoved() {
		myHost.getLocation().onChange.remove(onLocationChange);
		UnitSystems.getInstance().changed.remove(onUnitSystemChange);
  		if (Log2.debug) {
	  		RsLocale.dispatcher.remove(onLocaleChange);
  		}
		super.doStageRemoved();
	}

	protected void doLayout() {
		long t = System.currentTimeMillis();
		updateAndLayoutTemperatureLabels();
		if (Log2.verbose) Log2.log("TemperatureLayer.doLayout() ms="+(System.currentTimeMillis() - t));
	}
	
	private void updateAndLayoutTemperatureLabels() {
		float i = stage.getUiManager().dpiScale;
	
		Moment moment = myHost.getMoment();
		float timeZoneHours = moment.getTimeZone();
		Date nowLocal = DateUtils.nowPlusHours(timeZoneHours);
		Date nowLocalTrunc = moment.getLocalSnapshotTruncated();
		// ma is the pixel width of one 24-hour day, so hour h sits at sideMargin + h / 24 * ma.
		float ma = getWidth() - myHost.sideMargin * 2;
        // Space reserved per label, also used as the gap-filling slot size and as the base of the
        // minimum min/max separation.
        float textWidth = 57.5f * i;
        if (!Constants2.compactLayout) {
            textWidth = 90 * i;
        }
		float realHour = 0;
		float realPos = myHost.sideMargin;

        // On the live day, labels start after the current hour plus the current-weather radius, so
        // past hours get no gap labels.
        if (moment.isAtDayStart()) {
            float hod = DateUtils.hourOfDay(nowLocal);
            realHour = hod + Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS;
        }
		
		TemperaturePointRange s = findForecastTemperatureRange();
		ArrayList<TemperatureItem> items = new ArrayList<TemperatureItem>();
		if (s != null) {
			float rhMin = DateUtils.hourOfDay(s.min.date);
			float rhMax = DateUtils.hourOfDay(s.max.date);
			TemperatureItem minItem = new TemperatureItem(rhMin, s.min.value);
			TemperatureItem maxItem;
			// The maximum gets its own label only if it differs from the minimum and lies more
			// than 0.7 label widths away; e.g. with ma 360 and textWidth 90, hours 6 and 8 are 30
			// px apart, under 63, so only the minimum is kept.
			if (s.max.value != s.min.value) {
				float distHoursPx = Math.abs((rhMax / 24) * ma - (rhMin / 24) * ma);
				float distMin = textWidth * 0.7f;
				if (distHoursPx > distMin) {
					maxItem = new TemperatureItem(rhMax, s.max.value);
					// Swapping keeps the fixed items in time order, which the gap-filling loop
					// relies on.
					boolean minFirst = (rhMin < rhMax);
					if (!minFirst) {
						TemperatureItem tmp = minItem;
						minItem = maxItem;
						maxItem = tmp;
						// minItem is earlier item now
					}
					
				}
				else maxItem = null;
			}
			else maxItem = null;
			items.add(minItem);
			if (maxItem != null) {
				items.add(maxItem);
			}
		}
		
		Date s2 = DateUtils.cloneDate(nowLocalTrunc);
		int realIndex = 0;
		// labels start right of the current time when it is known
		float startPos = realHour != 0 ? realHour / 24 * ma + myHost.sideMargin : 0;
		int n = items.size();
		YoNumber tp = myTempYoNumber;
		// Used when a forecast point is found but is null; otherwise it holds the last
		// interpolated value.
		float lastTemp = 25;
		ForecastWeather f = myHost.getLocation().weather.forecast;
		// n fixed items make n + 1 gaps: gap j ends at the left edge of fixed item j, and the last
		// gap ends at the layer's right edge.
		for (int j = 0; j <= n;j++) {
			// A gap starts no earlier than the right edge of the previous fixed label, or the left
			// margin for the first gap.
			if (realPos > startPos)
				startPos = realPos;
			float endPos;
			if (j == n) {
				endPos = getWidth();
			} else {
				TemperatureItem ti = items.get(realIndex);
				realHour = ti.realHour;
				float nextRealPos = myHost.sideMargin + ma * (realHour / 24);
				float ts = textWidth / 2;
				realPos = nextRealPos + ts;
				endPos = nextRealPos - ts;
			}
			// A gap with negative width only steps realIndex past its fixed item.
			if (endPos < startPos) {
				realIndex++;
				continue;
			}
			// Gap labels are centered in equal slots; e.g. a 200 px gap with textWidth 90 gets
			// floor(2.2) = 2 labels, at start + 50 and start + 150.
			int labelCount = (int)Math.floor((endPos - startPos) / textWidth);
			for (int k=0;k<labelCount;k++) {
				float frac = (k + 0.5f) / labelCount;
				float span = endPos - startPos;
				float pos = startPos + frac * span;
				// Converts the pixel position back to an hour of the local day, then below to a
				// GMT timestamp by adding it to the truncated local day and subtracting the zone
				// offset (3 hours is 10,800,000 ms).
				float rhour = 24 * ((pos - myHost.sideMargin) / ma);
				if (rhour < 0)
					Log2.error("TemperatureLayer, rhour < 0");
				s2.setTime(nowLocalTrunc.getTime());
				DateUtils.addHoursNormalized(s2, rhour);
				long gt = s2.getTime();
				long tgt = (long)((timeZoneHours) * 3600000);
				gt -= tgt;
		
				int p = f.findForecastPointIndexForGmtMs(gt);
				// Positions that fall on no forecast point get no label.
				if (p != -1) {
					WeatherPoint tp1 = f.forecastPoints.get(p);
					if (tp1 != null) {
						tp.setNumber(tp1.getWeather().temperature);
						if (tp1.getNext() != null) {	
							// dist is the fraction of the point's interval already elapsed at gt,
							// passed with the next point's temperature to interpolate.
							float dist = (float)(gt - tp1.getStart().getTime()) / (tp1.getEnd().getTime() - tp1.getStart().getTime());
							tp.interpolate(tp1.getNext().getWeather().temperature, dist);
						}
						lastTemp = tp.getValue();
					}
					
					// add item at position pos that signifies temp at time gt (where point was found)
					items.add(realIndex, new TemperatureItem(rhour, lastTemp));
					realIndex++;
				}
			}
			// Steps past the fixed item that closed this gap.
			realIndex++;
		}
		layoutItems(items);
	}
	
	/**
	 * Casts every child to TextField, so the layer must hold nothing else.
	 */
	private void layoutItems(ArrayList<TemperatureItem> items) {
		boolean rightToLeft = myHost.supportsRtl && RsLocale.rightToLeft;
		
		int c = children.size();
		float off = myHost.sideMargin;
        float ma = getWidth() - myHost.sideMargin * 2;
        // Hiding everything first keeps fields left over from a longer earlier list out of view.
        for (int i=0;i<c;i++) {
            TextField textField = (TextField)getChildAt(i);
                textField.setVisible(false);
		}
		int n = items.size();
        for (int i=0;i<n;i++) {
        	TemperatureItem item = items.get(i);
			// Fields are matched to items by index name and created the first time an index is
			// needed.
			String instName = "txt_"+i;
			TextField textField = (TextField)getChildByName(instName);
            float tempf = item.temperature;
			if (Float.isNaN(tempf)) {
                if (textField != null)
                    textField.setVisible(false);
			} else {
				String s = UnitSystems.getInstance().formatValue("temperature", tempf, false);
				if (!UnitSystems.getInstance().getSystem().hasTemperatureSymbol())
					s += "°";
				if (textField == null) {
					textField = new TextField(fontStyle);
                    textField.name = instName;
					textField.setText(s);
					addChild(textField);
				} else {
					textField.setText(s);
					textField.setVisible(true);
				}
				textField.setColor(myColor);
                // Centers the label on its hour; in right-to-left layouts the position is mirrored
                // across the layer width.
                float nx = (float)(off + Math.floor(item.realHour / 24 * ma - textField.getTextWidth() / 2));
                if (rightToLeft) {
                    nx = getWidth() - nx - textField.getTextWidth();
                }
                textField.setX(nx);
			}
		}
	}

	/**
	 * On the live day the range covers only the rest of today; on other days it covers the whole
	 * day model after apply.
	 */
	public TemperaturePointRange findForecastTemperatureRange() {
		MomentModel mt = myHost.getMomentModel();
        TemperaturePointRange s = null;
        if (myHost.getMoment().isAtDayStart()) {
        	// modified today forecast model
        	s = findTodayForecastTemperatureRange();
        }
        else {
            // setup, apply day to model
    		mt.day.apply();

    		// get real weather forecast min/max
    		s = mt.day.getTemperatureRange();
        }
		return s;
	}
	
	/**
	 * works for live day only and takes current into account
	 */
	private TemperaturePointRange findTodayForecastTemperatureRange() {
		MomentModel mt = myHost.getMomentModel();
		Moment moment = myHost.getMoment();
		float timeZoneHours = moment.getTimeZone();
		Date nowLocal = DateUtils.nowPlusHours(timeZoneHours);
		Date nowLocalTrunc = moment.getLocalSnapshotTruncated();
		
		// The window starts at now in GMT plus the current-weather radius and ends 23 hours after
		// the start of the local day, converted to GMT.
		long currentAdv = (long)(Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS * 3600000); 
		
		// current time filter
		Date nowGmt = DateUtils.cloneDate(nowLocal);
		DateUtils.subtractHours(nowGmt, timeZoneHours);
		long nowGmtMs = nowGmt.getTime();
		nowGmtMs += currentAdv;
		nowGmt.setTime(nowGmtMs);
		
		// today bounds filter
		Date maxGmt = DateUtils.cloneDate(nowLocalTrunc);
		DateUtils.addHoursNormalized(maxGmt, 23);
		DateUtils.subtractHours(maxGmt, timeZoneHours);
		
		TemperaturePointRange s = null;
		// Returns null when the window start is already past its end; a found range is shifted to
		// local time so its dates give local hours.
		if (nowGmt.getTime() < maxGmt.getTime()) {
			mt.day.apply();
			s = mt.day.findForecastTemperatureRangeGmtForGmtRange(nowGmt, maxGmt);
			if (s != null) {
				s.toLocalTime(timeZoneHours);
			}
		}		
		return s;
	}

	/**
	 * Skips work when the color is unchanged; otherwise recolors every existing child.
	 */
	public void setColor(int color) {
		if (myColor == color) return;
		myColor = color;
		int c = children.size();
		for (int i=0;i<c;i++) {
			TextField textField = (TextField)getChildAt(i);
			textField.setColor(color);
		}
	}
}
