/*
 * Lays out weather icons across the host TimeBar's width for the moment's day: a large icon at the
 * current time when that day is today, and small icons for forecast points, thinned where they
 * overlap and padded with extra sampled icons in gaps. Icons are children reused by name
 * ("icon_live", "icon_0", ...); all are hidden at the start of doLayout, and myIconIndex counts
 * the small icons handed out in the current pass. While on stage, location changes that touch
 * everything, the weather or the info invalidate the layer. When the host supports right-to-left
 * and the locale uses it, final positions are mirrored.
 */
package yo.lib.ui.timeBar;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Log2;
import rs.lib.ui2.Container;
import rs.lib.event.ValueEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.SpriteSheet;
import rs.lib.time.DateUtils;
import rs.lib.locale.RsLocale;

import yo.lib.YoApp;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;

public class WeatherLayer extends Container {

	private SpriteSheet mySmallWeatherIconMc;
	private SpriteSheet myLargeWeatherIconMc;
	private TimeBar myHost;
	
	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta)((ValueEvent)event).value;
			if (delta.all || delta.weather != null || delta.info) {
				invalidateAll();
			}
		}
	};
	
	
	/**
	 * Next small-icon name suffix; reset to 0 each pass and advanced by requestForecastIcon, so
	 * icons are reused in the same order every layout.
	 */
	private int myIconIndex = 0;

	/**
	 * When true, overlap throttling is off and every forecast icon stays visible.
	 */
	private boolean myDebugShowAllIcons = false;


	public WeatherLayer(TimeBar timeBar) {
		myHost = timeBar;
		name = "weatherLayer";
		
		// The large sheet feeds the live icon and the small sheet the forecast icons; both are
		// released in doDispose.
		mySmallWeatherIconMc = new SpriteSheet(YoApp.getInstance().uiAtlas.getRegions("weather_icons"));
		myLargeWeatherIconMc = new SpriteSheet(YoApp.getInstance().uiAtlas.getRegions("weather_icons_large"));
	}
	
	@Override
	protected void doDispose() {
		mySmallWeatherIconMc.dispose();
		mySmallWeatherIconMc = null;
		
		myLargeWeatherIconMc.dispose();
		myLargeWeatherIconMc = null;
	}
	
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();

		myHost.getLocation().onChange.add(onLocationChange);
		invalidateAll();
	}
	

	@Override
	protected void doStageRemoved() {
		myHost.getLocation().onChange.remove(onLocationChange);
		super.doStageRemoved();
		
	}
	
	
	
	
	@Override
	protected void doLayout() {
		float scale = stage.getUiManager().scale;
		long startLayoutAt = System.currentTimeMillis();

		// Starts with every icon hidden; requestForecastIcon shows each small icon it hands out
		// again.
		int n = children.size();
		for (int i = 0; i < n; i++) {
			WeatherIcon icon = (WeatherIcon)children.get(i);
			icon.setVisible(false);
		}
		

		setHeight(25 * scale);

		float tz = myHost.getMoment().getTimeZone();
		Date locationDate = myHost.getMoment().getLocationDate();
		Date locationNow = DateUtils.nowPlusHours(tz);

		float liveX = Float.NaN;
		// The live icon and the live-relative placement apply only when the moment's date is today
		// at the location.
		boolean showLiveToday = DateUtils.differenceInDays(locationNow, locationDate) == 0;
		if (showLiveToday) {
			WeatherIcon icon = requestLiveIcon();
			Date now = DateUtils.now();
			boolean night = myHost.getLocation().isNightAtGmt(now);
			icon.selectWeather(myHost.getLocation().weather.current.weather, night);

			// Hour of day as a fraction of the width: at 18:00 on a 400-pixel layer, liveX = 0.75
			// * 400 = 300; the icon is centered there, shifted left by 2 scaled pixels.
			float xRatio = DateUtils.hourOfDay(locationNow) / 24f;
			liveX = xRatio * getWidth();
			icon.setX((float)Math.floor(liveX - 2 * scale - icon.getWidth() / 2));
			icon.setY(0);
		}


		ForecastWeather fw = myHost.getLocation().weather.forecast;
		ArrayList<WeatherPoint> list = fw.forecastPoints;
		Date startDate = myHost.getMoment().copyLocationDate();
		float ms24 = DateUtils.toLocalMillis(startDate);
		int fp0, fp1;
		Date startGmt;
		if (showLiveToday) {
			startGmt = DateUtils.now();
			fp0 = fw.findForecastPointIndexForGmt(startGmt);
			if (fp0 != -1) {
				// Skips the forecast point containing now, since the live icon already shows the
				// current weather.
				fp0++; // skip the current forecast point
			}
		}
		else {
			// first point of the shown day
			startGmt = DateUtils.subtractHours(DateUtils.cloneDate(startDate), tz);
			fp0 = fw.findForecastPointIndexForGmt(startGmt);
		}

		// first point of the next day
		startDate.setTime(startDate.getTime() + DateUtils.MS_PER_DAY);
		Date miniBackGmt = DateUtils.subtractHours(startDate, tz);
		fp1 = fw.findForecastPointIndexForGmt(miniBackGmt);
		
		// If only one end of the day's range was found, the other is clamped to the list's start
		// or end; if neither was found, fp0 stays -1 and no forecast icons are laid out.
		if (fp0 == -1 && fp1 != -1) {
			fp0 = 0;
		}
		else if (fp0 != -1 && fp1 == -1) {
			fp1 = list.size() - 1;
		}

		WeatherIcon firstIcon = null, lastIcon = null;
		boolean lastIconIsNonThrottled = true;
		
		if (fp0 != -1) {
			myIconIndex = 0;
			for (int i = fp0; i <= fp1; i++) {
				WeatherPoint fpi = list.get(i);
				boolean panic = fpi.getStart().getYear() == 1970;
				if (panic) {
					throw new RuntimeException("parseIsoDateAndTime() produced 1970 year");
				}
				// Fraction of a day from ms24 at which the point starts, after shifting the GMT
				// time by tz hours; a point starting 8 hours past ms24 gives 0.333, or x = 100 on
				// a 300-pixel layer.
				float pts = ((float)fpi.getStart().getTime() + tz * 3600000f - ms24) / 3600000f / 24;
				float pte = ((float)fpi.getEnd().getTime() + tz * 3600000f - ms24) / 3600000f / 24;
				float ptsX = pts * getWidth();
				float pteX = pte * getWidth();
				// Points starting before the day are pinned to the left edge.
				if (ptsX < 0) {
					ptsX = 0;
				}
				
				boolean night = myHost.getLocation().isNightAtGmt(fpi.getStart());
				WeatherIcon candidate = requestForecastIcon();
				candidate.selectWeather(fpi.getWeather(), night);
				boolean frameEqual = lastIcon != null && candidate.frameIndex == lastIcon.frameIndex;

				// Any point starting less than the current-weather radius to the right of the live
				// icon, or left of it, is pushed to liveX plus that radius in pixels, keeping
				// space around the live icon.
				if (!Float.isNaN(liveX)) {
					float throttlingRatio = Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS / 24f;
					float throttlingRadiusPx = getWidth() * throttlingRatio;
					if (ptsX - liveX < throttlingRadiusPx) {
						ptsX = liveX + throttlingRadiusPx;
					}
				}
				
				
				boolean isThrottlingEnabled = !myDebugShowAllIcons;
				
				candidate.setX((int)(ptsX - candidate.getWidth() / 2));
				candidate.setY((int)(2 * scale));

				float overlap = 0;
				// Icons may overlap by 4 scaled pixels of border on each side and still read as
				// touching.
				float seemlessOverlap = 4 * scale;
				
				// On the third small icon, if the first forecast point began before startGmt and
				// the first icon reaches past the candidate, the first icon is moved left to abut
				// it.
				if (myIconIndex == 2) {
					name = "icon_" + (myIconIndex - 2);
					if (list.get(fp0).getStart().getTime() < startGmt.getTime() && firstIcon.getX() + firstIcon.getWidth() - seemlessOverlap > candidate.getX() + seemlessOverlap) {
						firstIcon.setX((int)(candidate.getX() + seemlessOverlap - (firstIcon.getWidth() - seemlessOverlap)));
					}
				}
				
				// firstIcon holds the latest icon not yet committed, and lastIcon the last
				// committed one after which gaps are filled; the candidate is compared with
				// firstIcon when present.
				WeatherIcon prevIcon = firstIcon == null ? lastIcon : firstIcon;
				if (prevIcon != null) {
					// Positive when the candidate's visible left edge lies left of the previous
					// icon's visible right edge.
					overlap = prevIcon.getX() + prevIcon.getWidth() - seemlessOverlap - (candidate.getX() + seemlessOverlap);
				}
				if (isThrottlingEnabled && overlap > 0) {
					int candidateImportance = WeatherIcon.getImportanceIndex(candidate.frameIndex);
					int prevImportance = prevIcon != null ? WeatherIcon.getImportanceIndex(prevIcon.frameIndex) : 0;

					// A more important candidate hides the previous icon and takes the pending
					// slot.
					if (prevImportance < candidateImportance) {
						prevIcon.setVisible(false);
						lastIconIsNonThrottled = true;
						prevIcon = firstIcon;
						firstIcon = candidate;
					}
					else {
						float halfWidth = (candidate.getWidth() - 2 * seemlessOverlap) / 2;
						// A small overlap, an unthrottled predecessor or a more important
						// predecessor keeps the candidate but pushes it right to abut.
						if (!(overlap > halfWidth) || lastIconIsNonThrottled || prevImportance > candidateImportance) {
							candidate.setX(prevIcon.getX() + prevIcon.getWidth() - 2 * seemlessOverlap);
							prevIcon = firstIcon;
							firstIcon = candidate;
							lastIconIsNonThrottled = false;
						}
						else if (frameEqual) {
							candidate.setVisible(false);
							if (firstIcon != null) {
								prevIcon = null;
							}
							else {
								prevIcon = firstIcon;
								firstIcon = null;
								lastIconIsNonThrottled = true;
							}
						}
						else if (firstIcon != null)  {
							firstIcon.setVisible(false);
							if (candidate.getX() + seemlessOverlap < prevIcon.getX() + seemlessOverlap) {
								candidate.setX(prevIcon.getX() - seemlessOverlap);
								prevIcon = firstIcon;
								firstIcon = candidate;
							}
							else {
								lastIconIsNonThrottled = true;
								prevIcon = firstIcon;
								firstIcon = candidate;
							}
						}
						else {
							prevIcon = firstIcon;
							firstIcon = candidate;
							lastIconIsNonThrottled = true;
						}
					}
				}

				else {
					prevIcon = firstIcon;
					firstIcon = candidate;
					lastIconIsNonThrottled = true;
				}
				
				// Once a visible icon leaves the pending slot, the gap after lastIcon up to it is
				// filled and it becomes the committed icon.
				if (prevIcon != null && prevIcon.isVisible()) {
					fillForecastIcons(lastIcon, prevIcon.getX() + seemlessOverlap);
					lastIcon = prevIcon;
				}
				
				
				// Two neighbours with the same frame merge: the committed icon keeps the higher
				// precipitation chance and the pending one is hidden.
				if (isThrottlingEnabled && lastIcon != null && firstIcon != null && firstIcon.isVisible() && lastIcon.frameIndex == firstIcon.frameIndex) {
					
					float pc0 = lastIcon.getPrecipitationChance();
					float pc1 = firstIcon.getPrecipitationChance();
					if (!Float.isNaN(pc1) && !Float.isNaN(pc0)) {
						if (pc1 > pc0) {
							lastIcon.setPrecipitationChance(pc1);
						}
					}

					firstIcon.setVisible(false);
					firstIcon = null;
					lastIconIsNonThrottled = true;
				}
				
				boolean lastIteration = i == fp1;
				if (lastIteration && lastIcon != null) {
					// On the last point, filling runs to the point's end, but no further than half
					// an icon past the right edge.
					float fwX = Math.min(pteX, getWidth() + lastIcon.getWidth() / 2);
					if (firstIcon != null && firstIcon.isVisible()) {
						float prevIconActualRight = firstIcon.getX() + seemlessOverlap; 
						fillForecastIcons(lastIcon, prevIconActualRight);
						
						lastIcon = firstIcon;
						fillForecastIcons(lastIcon, fwX, true);
					}
					else {
						fillForecastIcons(lastIcon, fwX, true);
					}
				}
				
			}
		
		
			boolean rtl = myHost.supportsRtl && RsLocale.rightToLeft;
			// Mirrors visible icons around the layer's width for right-to-left layouts.
			if (rtl) {
				int n2 = children.size();
				for (int i = 0; i < n2; i++) {
					WeatherIcon icon = (WeatherIcon)children.get(i);
					if (!icon.isVisible()) continue;
					icon.setX(getWidth() - icon.getX() - icon.getWidth());
				}
			}
		
			if (Log2.profile) Log2.log("WeatherLayer.doLayout() ms=" + (System.currentTimeMillis() - startLayoutAt));
		}
	} 
		
	/**
	 * A single large icon named "icon_live" is reused and shown fully opaque.
	 */
	private WeatherIcon requestLiveIcon() {
		name = "icon_live";
		WeatherIcon icon = (WeatherIcon)getChildByName(name);
		if (icon == null) {
			icon = new WeatherIcon(myLargeWeatherIconMc.getTextures());
			icon.name = name;
			addChild(icon);
		}
		icon.setAlpha(1);
		return icon;
	}


	private WeatherIcon requestForecastIcon() {
		name = "icon_" + myIconIndex;
		myIconIndex++;
		WeatherIcon icon = (WeatherIcon)getChildByName(name);
		if (icon == null) {
			icon = new WeatherIcon(mySmallWeatherIconMc.getTextures());
			icon.name = name;
			addChild(icon);
		}
		icon.setVisible(true);

		icon.setAlpha(0.9f);
		return icon;
	}

	
	private void fillForecastIcons(WeatherIcon prevIcon, float endX) {
		fillForecastIcons(prevIcon, endX, false);
	}
	/**
	 * Places up to 4 extra icons in the gap after prevIcon, each showing the forecast at its own
	 * x. With icon width 20 and 130 free pixels, n = floor(130 / 50) = 2 and gap = 90 / 3 = 30;
	 * with last set, gap = 90 / 2 = 45, so the final icon ends at endX.
	 */
	private void fillForecastIcons(WeatherIcon prevIcon, float endX, boolean last) {
		
		if (prevIcon == null) return;
		
		if (Float.isNaN(endX)) {
			Log2.error("endX is Float.NaN");
			return;
		}
		
		float seemlessOverlap = stage.getUiManager().scale * 4;
		float startX = prevIcon.getX() + prevIcon.getWidth() - seemlessOverlap;
		float iconWidth = prevIcon.getWidth() - seemlessOverlap * 2;
		float gap = 1.5f * iconWidth;

		float freeWidth = endX - startX;
		
		int n = (int)Math.floor(freeWidth / (iconWidth + gap));
		if (n > 4) {
			n = 4;
		}
		gap = (freeWidth - n * iconWidth) / (n + 1);
		if (last) {
			gap = (freeWidth - n * iconWidth) / n;
		}
		startX += gap;

		ForecastWeather fw = myHost.getLocation().weather.forecast;
		for (int i = 0; i < n; i++) {
			
			float pcx = i * (iconWidth + gap) + startX;
			Date date = createGmtForX(pcx);
			WeatherPoint fp = fw.findForecastPointForGmt(date);
			boolean night = myHost.getLocation().isNightAtGmt(date);

			WeatherIcon icon = requestForecastIcon();
			// A missing forecast point throws only in debug builds.
			if (fp == null) {
				if (Log2.debug) {
					throw new RuntimeException("fp is null, gmt=" + date + ", x=" + pcx + ", i=" + i + ", n=" + n);
				}
			}
			else {
				icon.selectWeather(fp.getWeather(), night);
				icon.setX(pcx);
				icon.setY(prevIcon.getY());
			}
		}
		

	}

	
	/**
	 * Maps x to a GMT time: x / width of 24 hours after the location date, minus the time zone; x
	 * = 100 on a 400-pixel layer with tz 3 gives 6 local hours, or 3 GMT hours, after that date.
	 */
	private Date createGmtForX(float x) {
		Date locationDate = myHost.getMoment().copyLocationDate();
		long ms = locationDate.getTime() + (long)(24 * 3600000f * x / getWidth());
		locationDate.setTime(ms);
		Date result = DateUtils.subtractHours(locationDate, myHost.getMoment().getTimeZone());
		return result;
	}

	/**
	 * Relayout is requested only when the value actually changes.
	 */
	public void setDebugShowAllIcons(boolean value)
	{
		if(myDebugShowAllIcons != value)
		{
			myDebugShowAllIcons = value;
			this.invalidate();
		}
	}
	
	public boolean isDebugShowAllIcons()
	{
		return myDebugShowAllIcons;
	}


}
