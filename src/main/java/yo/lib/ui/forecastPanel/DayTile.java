/*
 * Shows one day in the forecast panel. A today tile shows the word Today and a date line. Other
 * tiles show the weekday, a weather icon and a temperature, or a lock image when the day is
 * limited. doInit builds the children once. validateActivity subscribes to location changes and
 * touches only while the tile has a parent and is visible. Content is rebuilt lazily in doLayout
 * when myIsContentInvalid is set. A tap moves the host's moment to this tile's day, then reports
 * the tap to the host.
 */
package yo.lib.ui.forecastPanel;

import java.util.Date;

import rs.lib.Constants;
import rs.lib.color.HslConverter;
import rs.lib.color.ColorTransform;
import rs.lib.font.FontAtlas;
import rs.lib.font.TextField;
import rs.lib.font.TextStyle;
import rs.lib.event.ValueEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ColorRect;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.render.ImageSprite;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.ui2.ContentControl;
import rs.lib.ui2.Container;
import rs.lib.ui2.LayoutContainer;
import rs.lib.ui2.UiManager;
import rs.lib.ui2.layout.BoxLayout;
import rs.lib.ui2.layout.LinearLayout;
import rs.lib.unit.UnitSystems;

import yo.lib.YoApp;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.ui.weather.WeatherIcon;

public class DayTile extends ContentControl {
	private ColorRect mySelectionUnderline;
	private boolean myIsActive = false;
	public boolean firstTile = false;
	public boolean lastTile = false;
	/**
	 * Must be set before init, because doInit chooses fonts and whether to create the lock stub
	 * from it.
	 */
	public boolean isToday = false;
	public boolean isTomorrow = false;
	private Weather myWeather;
	private ForecastPanel myHost;
	/**
	 * When true, the temperature and icon are hidden and the lock stub is shown.
	 */
	public boolean limitedDay = false;

	private DisplayObject mySelectedSkin;
	private DisplayObjectContainer mySelectedSkinRoundTop;

	private boolean myIsSelected = false;
	public TextStyle smallFontStyle;
	public TextStyle mediumFontStyle;

	public static int HOLIDAY_RED_DARK = 0xa71b00;
	
	/**
	 * Set by init, activation, location changes and invalidateContent; doLayout clears it and
	 * calls updateContent.
	 */
	private boolean myIsContentInvalid = false;
	private TextField myTemperatureTxt;
	private TextField myTitleTxt;
	/**
	 * Box holding the icon, temperature and lock stub; doLayout sets its spacing from the
	 * orientation.
	 */
	private BoxLayout myHackContentLayout;
	private WeatherIcon myWeatherIcon;
	private DisplayObject myLimitedWeatherStub;
	private Point2 myDragStartPoint;
	/**
	 * Reused by every call to findForecastTemperature as the scratch value for interpolation.
	 */
	private YoNumber myTempYoNumber = new YoNumber();

	public DayTile(ForecastPanel host) {
		super(new LayoutContainer(createLayout()));
		myHost = host;
		myMoment = new Moment(null);
		name = "dayTile";
		setInteractive(true);
		buttonMode = true;
	}

	/**
	 * smallFontStyle and mediumFontStyle must be assigned before this runs.
	 */
	protected void doInit() {
		float scale = stage.getUiManager().scale;
		LinearLayout rootLayout = (LinearLayout) ((LayoutContainer) getContent()).getLayout();
		rootLayout.setTopMargin((float) myHost.topMargin);
		// Title and temperature fonts are swapped for today: without useMediumFont a today tile
		// gets a medium title and a small date line, while other days get a small title and a
		// medium temperature. With useMediumFont both use medium.
		TextStyle textStyle = !(isToday || Constants.useMediumFont) ? smallFontStyle : mediumFontStyle;
		FontAtlas fontAtlas = stage.getFontAtlas();
		TextField title = new TextField(fontAtlas, textStyle);
		title.name = "title";
		myTitleTxt = title;
		getContent().addChild(title);

		BoxLayout layout = new BoxLayout();
		LayoutContainer hackContentLayout = new LayoutContainer(layout);
		hackContentLayout.name = "hc";
		layout.setPaddingLeft(0);
		layout.setPaddingTop(0);
		layout.setDirection(2);
		myHackContentLayout = layout;
		getContent().addChild(hackContentLayout);

		myWeatherIcon = new WeatherIcon(myHost.smallWeatherIconMc.getTextures());
		myWeatherIcon.name = "sky_icon";
		hackContentLayout.addChild(myWeatherIcon);
		TextStyle style = !(!isToday || Constants.useMediumFont) ? smallFontStyle : mediumFontStyle;
		TextField temperature = new TextField(fontAtlas, style);
		temperature.name = "temperature";
		myTemperatureTxt = temperature;
		if (isToday && !Constants.hasPivotOffset){
			// Nudges the today date line; at scale 2 the pivot becomes -10.
			temperature.setPivotY((float)Math.floor(-5 * scale));
		}
		hackContentLayout.addChild(temperature);
		mySelectionUnderline = new ColorRect();
		mySelectionUnderline.setColor(0xffffff);
		mySelectionUnderline.setAlpha(0.5f);
		mySelectionUnderline.setHeight(3 * scale);
		// Only forecast tiles get the stub, and updateForecastTile dereferences it, so isToday
		// must not change after init.
		if (!isToday) {
			myLimitedWeatherStub = createLimitedWeatherStub();
			hackContentLayout.addChild(myLimitedWeatherStub);
		}
		// Forces updateContent on the first layout.
		myIsContentInvalid = true;
		invalidateAll();
	}

	protected void doDispose() {
		// The location listener is registered only while active, so it is removed only in that
		// case.
		if (myIsActive) {
			myHost.getLocation().onChange.remove(onLocationChange);
		}
		stopTouchListening();
		myWeather = null;
		myHost = null;
		myMoment = null;
	}

	private static LinearLayout createLayout() {
		LinearLayout l = new LinearLayout();
		l.setSpacing(5);
		l.setDirection(2);
		return l;
	}

	protected void doStageAdded() {
		super.doStageAdded();
		// parent is already set at this point, so a visible tile becomes active here.
		validateActivity();
		stage.getUiManager().updateEvent.add(onSchemeChange);
	}

	protected void doStageRemoved() {
		stage.getUiManager().updateEvent.remove(onSchemeChange);
		// Runs after the scheme listener is removed. Activity still depends on parent and
		// visibility, so it may stay active.
		validateActivity();
		super.doStageRemoved();
	}

	public void setVisible(boolean value) {
		if (isVisible() == value) {
			return;
		}
		super.setVisible(value);
		validateActivity();
	}

	private void validateActivity() {
		// The tile counts as active only while attached to a parent and visible.
		boolean isActive = parent != null && isVisible();
		if (myIsActive == isActive) {
			return;
		}
		myIsActive = isActive;
		if (isActive) {
			myHost.getLocation().onChange.add(onLocationChange);
			startTouchListening();
			// Location changes were not heard while inactive, so the content is rebuilt on
			// reactivation.
			myIsContentInvalid = true;
			invalidateAll();
		} else {
			myHost.getLocation().onChange.remove(onLocationChange);
			stopTouchListening();
		}
	}

	// Touch listeners

	public void startTouchListening() {
		onMotion.add(onMotionSignal);
	}

	public void stopTouchListening() {
		onMotion.remove(onMotionSignal);
	}

	private void onTouchBegan(MotionEventWrapper e) {
		myDragStartPoint = new Point2(e.getX(), e.getY());
		setPressed(true);
	}

	private void onTouchMove(MotionEventWrapper e) {
		if (myDragStartPoint == null) return;
	}

	private void onTouchEnd(MotionEventWrapper e) {
		// A release without a press, or after dragged cleared it, does nothing.
		if (!myIsPressed) {
			return;
		}
		setPressed(false);
		// The host is told before action runs, and action runs only when the release is still over
		// the tile.
		myHost.updateTileVisibility(this);
		if (isHit()) {
			action();
		}
	}

	public void dragged() {
		super.dragged();
		// Cancels the press so the following release triggers no action.
		setPressed(false);
	}

	public void validate() {
		// Invisible tiles skip validation, so a pending content rebuild waits until they are shown
		// again.
		if (!isVisible()) {
			return;
		}
		super.validate();
	}

	@Override
	protected void doLayout() {
		if (myIsContentInvalid) {
			myIsContentInvalid = false;
			updateContent();
		}

		float scale = stage.getUiManager().scale;
		// At scale 2 this is 14, or 8 in portrait or when pivot offsets are in use.
		float spacing = 7 * scale;
		if(Constants.hasPivotOffset || stage.isPortrait())
		{
			spacing = 4 * scale;
		}
		
		myHackContentLayout.setSpacing(spacing);
		
		// Keeps the underline pinned to the bottom edge at the full tile width; its height is 3
		// times the scale.
		mySelectionUnderline.setY(getHeight() - mySelectionUnderline.getHeight());
		mySelectionUnderline.setWidth(getWidth());

		updateColor();
		super.doLayout();
	}

	// Skin and view
	private void updateColor() {
		// The scheme listener can reach this path, so it bails out when there is no stage.
		if (stage == null) {
			return;
		}

		UiManager scheme = stage.getUiManager();

		Date localDate = myMoment.getEffectiveLocal();

		// title label
		TextField t = myTitleTxt;
		int color = scheme.getInt("minorColor");
		int bgColor = scheme.getInt("backgroundColor");
		float alpha = scheme.getFloat("alpha");

		// Weekend titles take a fixed colour instead of minorColor. Focus is checked afterwards,
		// so it overrides the weekend colour.
		if (DateUtils.isWeekend(localDate)) {
			HslConverter.rgbToHsl(bgColor, myHost.tempHsl);
			myHost.tempHsl.invertLuminance();
			HslConverter.rgbToHsl(color, myHost.tempHsl);
			myHost.tempHsl.setSaturation(0f);
			myHost.tempHsl.setLightness(0.5f);
			HslConverter.hslToRgb(myHost.tempHsl);
			color = 0xffcc95;
		}

		if (myIsFocused) {
			color = focusedColor;
			alpha = 1;
		}

		t.setColor(color);
		t.setAlpha(alpha);

		// temperature label
		t = myTemperatureTxt;

		color = scheme.getInt("minorColor");
		alpha = scheme.getFloat("alpha");

		if (myIsFocused) {
			color = focusedColor;
			alpha = 1;
		}

		t.setColor(color);
		t.setAlpha(alpha);

		WeatherIcon mc = myWeatherIcon;
		mc.setColor(0xffffff);
		// The icon is always white, at nine tenths of the scheme alpha; alpha 1 gives 0.9.
		mc.setAlpha(scheme.getFloat("alpha") * 0.9f);
	}

	protected DisplayObject doPickSkin() {
		// A pressed tile shows the selected skin as touch feedback. Focus wins over selection, and
		// the round-top variant is used only when the host asks for it.
		boolean isSelected = myIsPressed || myIsSelected;
		if (myIsFocused && myFocusedSkin != null) {
			return myFocusedSkin;
		} else if (isSelected && mySelectedSkinRoundTop != null && myHost.isRoundTop()) {
			return mySelectedSkinRoundTop;
		} else if (isSelected && mySelectedSkin != null) {
			return mySelectedSkin;
		}
		return myDefaultSkin;
	}

	private void action() {
		// Today returns the host to live time; other tiles pin the host's moment to this tile's
		// local day. Both notify before the host's tap handler runs.
		if (isToday) {
			myHost.getMoment().setLive();
			myHost.getMoment().notifyChanged();
		} else {
			myHost.getMoment().setLocalDay(getMoment().getEffectiveLocal());
			myHost.getMoment().notifyChanged();
		}
		myHost.onTileTap(this);
	}

	// Content
	private void updateContent() {
		if (isToday) {
			updateTodayTile();
		} else {
			updateForecastTile();
		}
	}

	private void updateTodayTile() {
		float scale = stage.getUiManager().scale;
		myTitleTxt.setText(RsLocale.translate("Today"));
		Date date = myMoment.getEffectiveLocal();
		TextField t = myTemperatureTxt;
		int month = date.getMonth();
		// The weekday is indexed by Date.getDay, Sunday 0, and the month by the zero-based
		// getMonth. An empty month list would make this lookup fail, hence the explicit exception.
		String weekday = DateNames.getVeryShortWeekdayNames().get(date.getDay());
		String day = date.getDate() + "";
		if (DateNames.getShortMonthNames().size() == 0) {
			throw new RuntimeException("TimeLocale.getShortMonthNames is 0, locale=" + RsLocale.getCurrentLocale());
		}
		String mon = DateNames.getShortMonthNames().get(month);
		String locale = RsLocale.normalizeLocale(RsLocale.getCurrentLocale());
		String text = DateUtils.joinDateParts(weekday, mon, day, locale);
		// For these two locales the month is dropped and only the weekday and day number are
		// shown.
		if ("fa".equals(locale) || "ar".equals(locale)) {
			text = weekday + " " + day;
		}
		myHackContentLayout.setPaddingLeft(scale * 2.5f);
		// The temperature label is reused to show the date on a today tile, and the icon is
		// hidden.
		t.setX(0);
		t.setText(text);
		myWeatherIcon.setVisible(false);
		((Container) myTemperatureTxt.parent).invalidate();
		getContent().invalidate();
	}

	private void updateForecastTile() {
		ForecastWeather forecast = myHost.getLocation().weather.forecast;
		// Cleared first, so a moment without a forecast point leaves no weather and hides the
		// icon.
		myWeather = null;
		WeatherPoint point = forecast.findForecastPointForGmt(myMoment.getEffectiveGmt());
		if (point != null) {
			myWeather = point.getWeather();
		}
		Date localDate = myMoment.getEffectiveLocal();
		myTitleTxt.setText(formatTitle(localDate));
		updateTemperatureLabel(point);
		updateSkyImage();
		myLimitedWeatherStub.setVisible(limitedDay);
		getContent().invalidate();
		((LayoutContainer)myLimitedWeatherStub.parent).invalidate();
	}

	private void updateTemperatureLabel(WeatherPoint weatherPoint) {
		TextField label = myTemperatureTxt;
		float temperature = findForecastTemperature(weatherPoint);
		// The label hides for a limited day or a missing value, since both give NaN.
		boolean visible = !Float.isNaN(temperature) && !limitedDay;
		label.setVisible(visible);
		if (visible) {
			String s = UnitSystems.getInstance().formatValue("temperature", temperature, false);
			// A degree sign is appended only for non-metric unit systems.
			if (!UnitSystems.getInstance().getSystem().isMetric()) s += "\u00b0";
			label.setText(s);
			((Container) label.parent).invalidate();
		}
	}

	private float findForecastTemperature(WeatherPoint weatherPoint) {
		if (limitedDay || (weatherPoint == null) || weatherPoint.getWeather() == null) return Float.NaN;
		YoNumber v = myTempYoNumber;
		v.setNumber(weatherPoint.getWeather().temperature);
		// The fraction is the tile moment's position within the point's span. With start 12:00,
		// end 18:00 and moment 15:00 it is 0.5, and it goes to interpolate with the next point's
		// temperature. The numerator is cast to float before dividing, so the division is not
		// integer division.
		if(weatherPoint.getNext() != null){
			float interpolationValue = (float) (myMoment.getEffectiveGmt().getTime() - 
					weatherPoint.getStart().getTime())
					/ (weatherPoint.getEnd().getTime() - weatherPoint.getStart().getTime());
			v.interpolate(weatherPoint.getNext().getWeather().temperature, interpolationValue);
		}
		return v.getValue();
	}

	private void updateSkyImage() {
		boolean isForecastVisible = !limitedDay && myWeather != null;

		if (!isForecastVisible) {
			myWeatherIcon.setVisible(false);
		} else {
			myWeatherIcon.selectWeather(myWeather, false);
			// The chance is passed as 1.
			myWeatherIcon.setPrecipitationChance(1f);
			((Container) myWeatherIcon.parent).invalidate();
		}
	}

	private DisplayObject createLimitedWeatherStub() {
		ImageSprite result = new ImageSprite(YoApp.getInstance().uiAtlas.getRegion("lock"));
		// A fresh identity colour transform with its alpha set to 0.2.
		float[] colorTransform = ColorTransform.createIdentity();
		ColorTransform.setAlpha(colorTransform, 0.20f);
		result.setColorTransform(colorTransform);
		return result;
	}

	private String formatTitle(Date date) {
		return DateUtils.formatDayOfWeek(date, RsLocale.normalizeLocale(RsLocale.getCurrentLocale()));
	}

	/**
	 * The tile's day. It is read for the weekend colour and the forecast lookup, and it is copied
	 * into the host's moment on tap.
	 */
	private Moment myMoment;

	public Moment getMoment() {
		return myMoment;
	}

	public void setSelected(boolean value) {
		if (myIsSelected == value) return;
		myIsSelected = value;
		// The underline shows only on unselected tiles.
		mySelectionUnderline.setVisible(!value);
		invalidateAll();
	}

	public boolean getSelected() {
		return myIsSelected;
	}

	public void setSelectedSkin(DisplayObject value) {
		if (mySelectedSkin == value) return;
		mySelectedSkin = value;
		invalidateSkin();
	}

	public void setSelectedSkinRoundTop(DisplayObjectContainer value) {
		if (mySelectedSkinRoundTop == value) return;
		mySelectedSkinRoundTop = value;
		invalidateSkin();
	}

	public TextField getTitleLabel() {
		return myTitleTxt;
	}

	public TextField getTemperatureLabel() {
		return myTemperatureTxt;
	}

	/**
	 * Lets the host force a content rebuild on the next layout.
	 */
	public void invalidateContent() {
		myIsContentInvalid = true;
		invalidate();
	}

	private EventListener onLocationChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			ValueEvent event = (ValueEvent)e;
			LocationDelta delta = (LocationDelta)event.value;
			// Only full updates or weather changes affect the tile; other location deltas are
			// ignored.
			if(!delta.all && delta.weather == null){
				return;
			}
			myIsContentInvalid = true;
			invalidateAll();
		}
	};
	
	private EventListener onMotionSignal = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			MotionEventWrapper me = (MotionEventWrapper)e;
			// The event is marked consumed before the interactivity check, so it is consumed even
			// when the host ignores it.
			me.consumed = true;
	
			if(!myHost.isInteractive()) return;
			
			if(me.isDown()){
				onTouchBegan(me);
			}
			else
			if(me.isMove()){
				onTouchMove(me);
			}
			else
			if(me.isUp()){
				onTouchEnd(me);
			}
			
		}
	};
	
	
	private EventListener onSchemeChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			updateColor();
		}
	};

	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		// The host is notified after the base focus state has changed.
		myHost.afterTileFocused(value);
	}
}
