/*
 * Builds the shared fixture for the UI tests: a location for OXFORD and a moment model on top of
 * it, both applied. The static helpers prepare the render thread. startLibrary puts a UI atlas on
 * YoApp whose region lookup never returns null, initialises the stage's font atlas, and installs a
 * dispatcher that gives each styled control class a single 16-pt sans-serif style. Tests construct
 * this first, call startLibrary on the render thread before building a control, and call dispose
 * at the end.
 */
package yo.lib.ui;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import rs.lib.atlas.SplitRegion;
import rs.lib.atlas.TextureAtlas;
import rs.lib.font.TextStyle;
import rs.lib.render.ImageSprite;
import rs.lib.render.IntRect;
import rs.lib.render.RenderContext;
import rs.lib.render.Stage;
import rs.lib.render.StageTestSupport;

import rs.lib.ui2.Container;
import rs.lib.ui2.ControlDispatcher;
import rs.lib.ui3.SplitStripe;

import yo.lib.YoApp;
import yo.lib.ui.forecastPanel.DayTile;
import yo.lib.ui.inspector.classic.ClassicInspector;
import yo.lib.ui.inspector.phone.PhoneInspector;
import yo.lib.ui.timeBar.TimeBar;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.weather.model.Weather;

/**
 * A location and its moment as the app builds them, and the render thread's library with a UI
 * atlas and font atlas, as the app's UI preload hands them to YoApp and the stage.
 */
public final class UiTestSupport {
    /**
     * Used both to load the location info and as the location's id.
     */
    public static final String OXFORD = "2640729";

    public final Location location;
    public final MomentModel momentModel;

    public UiTestSupport() throws Exception {
        // Model setup comes first, before loading the location info and creating the location.
        ModelTestSupport.setUp();
        ModelTestSupport.loadLocationInfo(OXFORD);
        location = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
        location.setId(OXFORD);
        location.apply();
        momentModel = new MomentModel(location, "test");
        momentModel.apply();
    }

    /** The library of the render thread: every image name finds a region, as in the app's ui atlas */
    public static YoApp startLibrary(RenderContext renderer, Stage stage) {
        // An anonymous HashMap subclass: a name with no entry gets a fresh 16x16 rect instead of
        // null, so every region lookup made by a control resolves.
        HashMap<String, IntRect> regions = new HashMap<String, IntRect>() {
            @Override
            public IntRect get(Object key) {
                IntRect r = super.get(key);
                return r != null ? r : new IntRect(0, 0, 16, 16);
            }
        };
        // the icon strips: "weather_icon", "weather_icons" and "weather_icons_large" find these frames
        for (int i = 1; i <= 50; i++) regions.put("weather_icons_large" + (1000 + i), new IntRect(0, 0, 16, 16));
        // Reuses the current YoApp if there is one, so repeated calls in one process share a
        // single instance.
        YoApp app = YoApp.current() != null ? YoApp.current() : YoApp.create(Thread.currentThread());
        // One 64x64 texture backs all the UI regions.
        app.uiAtlas = new TextureAtlas(StageTestSupport.texture(renderer, 64, 64), regions);
        HashMap<String, IntRect> fontRegions = new HashMap<>();
        // A single 256x256 region that covers the whole font texture.
        fontRegions.put("reserved", new IntRect(0, 0, 256, 256));
        stage.getFontAtlas().init(renderer.getTextureManager(), new TextureAtlas(StageTestSupport.texture(renderer, 256, 256), fontRegions));
        style(stage);
        return app;
    }

    /** The fonts that the host's styler gives the controls of these panels, set on the stage's ui manager */
    public static void style(Stage stage) {
        // One style instance shared by every field that the handlers set.
        final TextStyle font = new TextStyle("sans-serif", 16);
        // getTextFormat returns the same font, and onDispose has nothing to release.
        ControlDispatcher styler = new ControlDispatcher() {
            @Override
            protected void onDispose() {
            }

            @Override
            public TextStyle getTextFormat() {
                return font;
            }
        };
        styler.register(handler(c -> {
            PhoneInspector b = (PhoneInspector) c;
            // The chained assignment gives all four font fields the same style.
            b.fontStyle = b.smallFontStyle = b.temperatureFontStyle = b.windFontStyle = font;
        }), PhoneInspector.class);
        styler.register(handler(c -> {
            ClassicInspector b = (ClassicInspector) c;
            b.fontStyle = b.smallFontStyle = b.temperatureFontStyle = font;
        }), ClassicInspector.class);
        styler.register(handler(c -> {
            ((TimeLabel) c).fontStyle = ((TimeLabel) c).ampmFontStyle = font;
        }), TimeLabel.class);
        styler.register(handler(c -> {
            ((DayTile) c).smallFontStyle = ((DayTile) c).mediumFontStyle = font;
        }), DayTile.class);
        styler.register(handler(c -> {
            TimeBar b = (TimeBar) c;
            b.getTemperatureLayer().fontStyle = b.getTimeLayer().fontStyle = font;
            TextureAtlas ui = YoApp.getInstance().uiAtlas;
            // The time stripe is cut from the time-stripe-round region with split values 14 and 5;
            // because unknown regions default to 16x16, this works without a real atlas.
            b.getTimeLayer().setStripe(new SplitStripe(new SplitRegion(ui.getRegion("time-stripe-round"), 14, 5)));
            b.getTimeLayer().setHeight(15);
            b.getTemperatureLayer().setHeight(21);
            b.getCursor().setLiveSkin(new ImageSprite(ui.getRegion("cursor-live")));
            b.getCursor().setCurrentSkin(new ImageSprite(ui.getRegion("cursor-current")));
        }), TimeBar.class);
        // Installed last, after every handler has been registered.
        stage.getUiManager().dispatcher = styler;
    }

    /**
     * Adapts a lambda to the ControlHandler interface.
     */
    private static ControlDispatcher.ControlHandler handler(final java.util.function.Consumer<Container> body) {
        return new ControlDispatcher.ControlHandler() {
            @Override
            public void handle(Container control) {
                body.accept(control);
            }
        };
    }

    /** Lays the weather over the moment the way the debug weather of the app does */
    public void setWeather(String json) throws Exception {
        // The debug weather is changed in place. Then the weather is applied, and the moment model
        // after it.
        Weather weather = momentModel.weatherController.getDebugWeather();
        weather.reflectJson(new JSONObject(json));
        weather.apply();
        momentModel.apply();
    }

    /**
     * Disposes the moment model before the location it was built on.
     */
    public void dispose() {
        momentModel.dispose();
        location.dispose();
    }
}
