/*
 * A waiting page that shows a location title, the current temperature and weather icon, a task
 * label and a progress bar for the task held by its WaitScreen. Its own Location and MomentModel
 * supply the weather, and setLocationId points them at a location. While the page is attached,
 * listeners on the moment model and on the screen's task call reflectWeather, reflectTaskProgress
 * and reflectTaskLabel. These methods set text and visibility and call invalidate so that doLayout
 * restacks the elements. doAttach subscribes the listeners and doDetach unsubscribes them, so the
 * two calls must alternate.
 */
package yo.lib.ui.screen.wait;

import rs.lib.Log2;
import rs.lib.Constants2;
import rs.lib.atlas.TextureAtlas;
import rs.lib.font.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.TextureRegion;
import rs.lib.task.Task2;
import rs.lib.ui2.ProgressBar2;
import rs.lib.util.CoreUtil;
import rs.lib.unit.UnitSystems;

import yo.lib.YoApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIcon;

public class ProgressWaitPage extends WaitScreenPage {
	private TextField myTitleTxt;
	private DisplayObjectContainer myWeatherContainer;
	private TextField myTemperatureTxt;
	private WeatherIcon myWeatherIcon;
	private TextField myTaskLabelTxt;
	private ProgressBar2 myProgressIndicator;
	private ImageSprite myProviderLogoSprite;
	private ImageSprite myLogoSprite;

	private Location myLocation;
	private MomentModel myMomentModel;
	/**
	 * Last id given to setLocationId. A null value blanks the weather and shows the default title,
	 * while myLocation keeps its previous id.
	 */
	private String myLocationId;

	private EventListener onMomentModelChange = new EventListener () {
		public void onEvent(Event event) {
			reflectWeather();
		}
	};
	private EventListener onTaskProgress = new EventListener () {
		public void onEvent(Event event)
		{
			reflectTaskProgress();
		}
	};

	/**
	 * A label change moves only the label, through layoutTaskLabel, instead of running a full
	 * invalidate.
	 */
	private EventListener onTaskLabelChange = new EventListener () {
		public void onEvent(Event event)
		{
			reflectTaskLabel();
            layoutTaskLabel();
		}
	};

	public ProgressWaitPage(WaitScreen screen, LocationManager locationManager)
	{
		super(screen);

		myLocation = new Location(locationManager, "ProgressWaitPage");
		myMomentModel = new MomentModel(myLocation, "WaitScreen");
		TextField titleTxt = new TextField(screen.mediumFontStyle);
        // defaultMessage is an instance field initializer, so it already holds its text before
        // this constructor body runs.
        titleTxt.setText(RsLocale.translate(defaultMessage));
		titleTxt.setWrapWidth(200 * Constants2.dpiScale);
		myTitleTxt = titleTxt;
		addChild(myTitleTxt);

		myWeatherContainer = new DisplayObjectContainer();
		addChild(myWeatherContainer);

        TextField temperatureTxt = new TextField(screen.temperatureFontStyle);
        // Placeholder until reflectWeather runs. That method sets an empty string when there is no
        // location, and doLayout then gives the temperature no space.
        temperatureTxt.setText("?");
        myTemperatureTxt = temperatureTxt;
        myWeatherContainer.addChild(myTemperatureTxt);

        YoApp app = YoApp.getInstance();
        TextureAtlas atlas = app.uiAtlas;

        myLogoSprite = new ImageSprite(atlas.getRegion("wait_logo"));
		addChild(myLogoSprite);
		myLogoSprite.setVisible(false);

		myTaskLabelTxt = new TextField(screen.mediumFontStyle);
		addChild(myTaskLabelTxt);

		myProgressIndicator = new ProgressBar2();
		myProgressIndicator.setFillColor(0x498CC9);
		myProgressIndicator.setBackgroundColor(0x1F5D94);
		myProgressIndicator.setInset(0);
		addChild(myProgressIndicator);

		setInteractive(true);

	}

	@Override
	protected void doDispose()
	{
		myMomentModel.dispose();
		myMomentModel = null;
		myLocation.dispose();
		myLocation = null;
	}

	@Override
	protected void doAttach()
	{
		invalidate();

		// The model is enabled only while the page is attached, and doDetach disables it again.
		myMomentModel.setEnabled(true);
		myMomentModel.onChange.add(onMomentModelChange);

		if (myScreen.getTask() != null) {
			myScreen.getTask().onProgressSignal.add(onTaskProgress);
			myScreen.getTask().onLabelChangeSignal.add(onTaskLabelChange);
		}

		// The listeners only report later changes, so the current state is pulled once here.
		reflectTaskProgress();
		updateTitle();
		reflectWeather();
	}

	@Override
	protected void doDetach()
	{
		myMomentModel.onChange.remove(onMomentModelChange);
		myMomentModel.setEnabled(false);

		if (myScreen.getTask() != null) {
			myScreen.getTask().onProgressSignal.remove(onTaskProgress);
			myScreen.getTask().onLabelChangeSignal.remove(onTaskLabelChange);
		}
	}

	@Override
	protected void doTaskChange(Task2 task, Task2 oldTask)
	{
		// Both the progress and the label listeners move to the new task here.
		if (oldTask != null) {
			oldTask.onProgressSignal.remove(onTaskProgress);
			oldTask.onLabelChangeSignal.remove(onTaskLabelChange);
		}
		if (task != null) {
			task.onProgressSignal.add(onTaskProgress);
			task.onLabelChangeSignal.add(onTaskLabelChange);
		}
		// Progress is refreshed at once, but the label keeps its old text until the new task
		// signals a label change.
		reflectTaskProgress();
		invalidate();
	}

	/**
	 * Shows the bar only for a task with a nonzero total, which also guards the division. Units
	 * above the total are logged and clamped: 30 of 40 units gives 75 percent, and 50 of 40 is
	 * shown as 100.
	 */
	private void reflectTaskProgress()
	{
		Task2 task = myScreen.getTask();
		boolean visible = task != null && task.getTotalUnits() != 0;
		myProgressIndicator.setVisible(visible);
		if (visible) {
            float u = task.getUnits();
            if (u > task.getTotalUnits()) {
                Log2.error("units > totalUnits, units=" + u + ", task=" + task);
                u = task.getTotalUnits();
            }
			float p = u / task.getTotalUnits();
			myProgressIndicator.setPercent(p * 100);
		}
	}
	
	/**
	 * Stacks content downward from 15 scaled units: the title, then the temperature and the icon,
	 * each 5 units apart, with y tracking the lowest bottom. From the bottom, the bar sits 15
	 * units above the edge, the label 8 units above the bar, and the provider logo 20 units above
	 * the label.
	 */
	@Override
	protected void doLayout()
	{

		float scale = stage.getUiManager().scale;

		TextField temperatureTxt;

		TextField title = myTitleTxt;
		title.setX((float)Math.floor(myWidth / 2 - title.getTextWidth() / 2));
		float y = 15 * scale;
		title.setY((float)Math.floor(y));
		y += title.getTextHeight();

		// In compact mode the weather shows only in landscape.
		boolean isWeatherVisible = !Constants2.isCompact || stage.isLandscape();
		myWeatherContainer.setVisible(isWeatherVisible);
		if (myWeatherContainer.isVisible())
		{

	        temperatureTxt = myTemperatureTxt;
			if (temperatureTxt.getText() != null && !temperatureTxt.getText().equals("")) {
		        temperatureTxt.setX((float)Math.floor(myWidth / 2 - temperatureTxt.getTextWidth() / 2));
		        y += 5 * scale;
		        temperatureTxt.setY((float)Math.floor(y));
		        y += temperatureTxt.getTextHeight();
			}

			// Inside this block isWeatherVisible is true, so any existing icon is made visible
			// here.
			if (myWeatherIcon != null) myWeatherIcon.setVisible(isWeatherVisible);

			if (myWeatherIcon != null && myWeatherIcon.isVisible()) {
				y += 5*scale;
				myWeatherIcon.setX((float)Math.floor(myWidth / 2 - myWeatherIcon.getWidth() / 2));
				myWeatherIcon.setY((float)Math.floor(y));
				y += myWeatherIcon.getHeight();
			}
		}

		ProgressBar2 p = myProgressIndicator;
		// The bar spans the middle half of the width: a width of 400 puts it at x 100 with width
		// 200.
		float pX = getWidth() / 4;
		float pY = myHeight - 15 * scale;
		p.setX(pX);
		p.setY(pY);
		p.setSize(getWidth() / 2, 8 * scale);

		TextField txt = myTaskLabelTxt;
		float labelY = pY - txt.getTextHeight() - 8 * scale;
		txt.setX((float)Math.floor(myWidth / 2 - txt.getTextWidth() / 2));
		txt.setY((float)Math.floor(labelY));

		// wunderground logo if needed
		String providerId = null;
		if (myLocation.getId() != null)
			providerId = myLocation.weather.current.getProviderId();
		boolean showWunderLogo = "wunderground".equals(providerId);
		// The provider logo is created the first time it is needed, then kept and only shown or
		// hidden.
		if (showWunderLogo && myProviderLogoSprite == null) {
            YoApp app = YoApp.getInstance();
            TextureAtlas atlas = app.uiAtlas;
            myProviderLogoSprite = new ImageSprite(atlas.getRegion("wunderground_logo_wait_screen"));
			addChild(myProviderLogoSprite);
		}
		if (myProviderLogoSprite != null)
			myProviderLogoSprite.setVisible(showWunderLogo);
		if (showWunderLogo) {
			ImageSprite logo = myProviderLogoSprite;
			logo.setX((float)Math.floor(myWidth / 2 - logo.getWidth() / 2));
			labelY = (float)Math.floor(labelY - logo.getHeight() - 20 * scale);
			logo.setY(labelY);
		}

        ImageSprite logoSprite = myLogoSprite;
        if (!logoSprite.isVisible()) {
        }

        // centered between the upper content and the task label
        logoSprite.setX((float)Math.floor(
                myWidth / 2 - logoSprite.getWidth() / 2));
        // Centers the logo in the gap between the two stacks: with y 120, labelY 400 and a logo 60
        // high, (400+120)/2 - 30 gives 230.
        logoSprite.setY((float)Math.floor((labelY + y) / 2 - logoSprite.getHeight() / 2));
    }

	/**
	 * Uses the same formula as doLayout, so the label lands where a full layout would put it.
	 */
	private void layoutTaskLabel() {
        float scale = stage.getUiManager().scale;
        TextField txt = myTaskLabelTxt;
        float x = (float)Math.floor(getWidth() / 2 - txt.getTextWidth() / 2);
        float y = (float)Math.floor(myProgressIndicator.getY() - 8 * scale - txt.getTextHeight());
        txt.setX(x);
        txt.setY(y);
    }

	/**
	 * Falls back to a translated loading text plus an ellipsis when the task label is null.
	 */
	private void reflectTaskLabel()
	{
		TextField txt = myTaskLabelTxt;
		String def = RsLocale.translate("Loading") + "...";
		Task2 task = myScreen.getTask();
		String text = task.getLabel() != null ? task.getLabel() : def;
		txt.setText(text);
	}

	/**
	 * The resolved location's name is used only when an id is set and its info is known, otherwise
	 * the default message. With no home id in the manager, the title is blank even for a known
	 * name.
	 */
	@SuppressWarnings("null")
	private void updateTitle()
	{
		LocationInfo info = LocationInfoCollection.geti().get(myLocation.getResolvedId());

		String text;
		if (myLocationId != null && info != null) {
			text = info.getName();
			if (myLocation.getManager().getHomeId() == null)
			{
				text = "";
			}
		}
		else text = RsLocale.translate(defaultMessage);
		myTitleTxt.setText(text);
	}

	/**
	 * With an id, the temperature is shown, with a leading space, only when it is a number and the
	 * weather has not expired. The icon is built once from the large weather icon regions and
	 * hidden while the weather is expired.
	 */
	private void reflectWeather()
	{
		if (myLocationId == null)
		{
			myTemperatureTxt.setText("");

			if (myWeatherIcon != null) myWeatherIcon.setVisible(false);
			invalidate();

			return;
		}

		String temperatureText = "";

		float temperature = myMomentModel.weather.temperature.getValue();
		if (!Float.isNaN(temperature) && !myMomentModel.weather.isExpired()) {
			temperatureText =  " " + UnitSystems.getInstance().formatValue("temperature", temperature);
		}

		if (myWeatherIcon == null)
		{
            YoApp app = YoApp.getInstance();
            TextureAtlas atlas = app.uiAtlas;
            TextureRegion[] regions = atlas.getRegions("weather_icons_large");
            myWeatherIcon = new WeatherIcon(regions);

            myWeatherContainer.addChild(myWeatherIcon);
		}

		myWeatherIcon.selectWeather(myMomentModel.weather, myMomentModel.isNight());
		if (myMomentModel.weather.isExpired()) {
			myWeatherIcon.setVisible(false);
		}
		myTemperatureTxt.setText(temperatureText);
		invalidate();
	}

	public String defaultMessage = "Enjoy the weather";
	
	/**
	 * Acts only on a real change, compared null-safe. A null value still refreshes the title and
	 * weather.
	 */
	public void setLocationId (String value)
	{
		if (!CoreUtil.equalsNullSafe(myLocationId, value))
		{
			myLocationId = value;
			if (myLocation != null)
			{
				if (value != null) myLocation.setId(value);
			}
			updateTitle();
			reflectWeather();
		}
	}

	
}
