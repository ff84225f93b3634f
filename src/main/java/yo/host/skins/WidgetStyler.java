/*
 * Builds a dispatcher that styles UI controls as they are created: each control class, optionally
 * paired with a style name, maps to a handler that sets skins, fonts, sizes and paddings. The
 * constructor registers every handler first, then loads shared atlas regions into nine-slice and
 * split geometry and builds the text styles, all scaled by the UI manager's scale and the device
 * flags. Handlers are inner classes that read these fields when they run, not when they are
 * registered. Most handlers wrap the shared geometry in fresh display objects, so no two controls
 * share a skin instance.
 */
package yo.host.skins;

import rs.lib.DisplayTweaks;
import rs.lib.Log2;
import rs.lib.atlas.NineSliceGrid;
import rs.lib.atlas.SplitRegion;
import rs.lib.atlas.TextureAtlas;
import rs.lib.font.TextField;
import rs.lib.font.TextStyle;
import rs.lib.locale.RsLocale;
import rs.lib.render.ColorRect;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.IntRect;
import rs.lib.render.TextureRegion;
import rs.lib.ui2.Button;
import rs.lib.ui2.Callout;
import rs.lib.ui2.ContentControl;
import rs.lib.ui2.Container;
import rs.lib.ui2.ControlDispatcher;
import rs.lib.ui2.IconLabelButton;
import rs.lib.ui2.StateSkin;
import rs.lib.ui2.Tooltip;
import rs.lib.ui2.UiManager;
import rs.lib.ui3.NineSliceImage;
import rs.lib.ui3.SplitStripe;
import rs.lib.ui3.Stripe;
import yo.app.view.toolbar.ToolbarPanel;
import yo.app.view.controls.ForecastHeader;
import yo.app.view.controls.PlainPanel;
import yo.app.view.controls.SkinnablePanel;
import yo.app.view.hud2.HeaderBar;
import yo.app.view.hud2.SkyView;
import yo.lib.YoApp;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.TimeIndicator;
import yo.lib.ui.TimeLabel;
import yo.lib.ui.crumbBar.CrumbBar;
import yo.lib.ui.forecastPanel.DayTile;
import yo.lib.ui.forecastPanel.DayTileSeparator;
import yo.lib.ui.forecastPanel.ForecastPanel;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.classic.ClassicInspector;
import yo.lib.ui.inspector.phone.PhoneInspector;
import yo.lib.ui.timeBar.TemperatureLayer;
import yo.lib.ui.timeBar.TimeBar;
import yo.lib.ui.timeBar.TimeBarCursor;
import yo.lib.ui.weather.WeatherStatePanel;
import yo.tv.TvButton;

public class WidgetStyler extends ControlDispatcher {
	/**
	 * These are mutable statics read when a handler or helper runs, so a change here affects only
	 * skins and panels styled afterwards; values already copied into controls stay as they were.
	 */
	public static float panelAlpha = 0.55f;
	public static float darkPanelAlpha = 0.55f;
	public static float defaultScale = 1.0f;
	public static int panelColor = 0x7D7D7D;
	public static int lightColor = 0x7D7D7D;
	public static int whiteColor = 0xffffff;
	public static int darkColor = 0x2B6794;
	/**
	 * Copied once from the UiManager in the constructor; every pixel size below is multiplied by
	 * it.
	 */
	private float scale = 1.0f;

	/**
	 * Geometry cut from the UI atlas once in the constructor and shared by every handler, which
	 * wraps it in new display objects.
	 */
	private SplitRegion liveButtonUp;
	private NineSliceGrid roundRect;
	private NineSliceGrid roundTab;
	private SplitRegion timeStripe;
	private TextureRegion cursorLive;
	private TextureRegion cursorCurrent;
	/**
	 * Loaded only on TV and left null elsewhere; TimeBarStyle checks for null before adding the
	 * focused cursor skins.
	 */
	private TextureRegion cursorLiveFocused;
	private TextureRegion cursorCurrentFocused;
	/**
	 * Built once in the constructor from the font-size helpers, so later changes to scale or
	 * device flags do not resize them.
	 */
	private TextStyle smallFontStyle;
	private TextStyle mediumFontStyle;
	private TextStyle lightFontStyle;
	private TextStyle ampmFontStyle;
	private TextStyle timeFontStyle;
	private TextStyle temperatureFontStyle;

	public WidgetStyler(UiManager uiMgr) {
		// Must come before the geometry and font sizes below, which all read scale.
		scale = uiMgr.scale;
		// the dispatcher matches the exact class: the hud creates IconLabelButtons as well as Buttons
		for (Class<?> buttonClass : new Class<?>[] {Button.class, IconLabelButton.class}) {
			// Each class gets one unnamed default handler plus four handlers keyed by a style
			// name, so a named button is styled by its own handler instead of ButtonStyle.
			register(new ButtonStyle(), buttonClass);
			register(new AlarmPromptButtonStyle(), buttonClass, "alarm-prompt-button");
			register(new LiveButtonStyle(), buttonClass, "yo-live-button");
			register(new TransparentButtonStyle(), buttonClass, "yo-transparent-button");
			register(new ToggleButtonStyle(), buttonClass, "tv-button");
		}
		register(new TooltipStyle(), Tooltip.class);
		register(new FocusablePanelStyle(), ContentControl.class);
		register(new PlainPanelStyle(), PlainPanel.class);
		register(new ForecastHeaderStyle(), ForecastHeader.class);
		register(new TimeLabelStyle(), TimeLabel.class);
		register(new TimeIndicatorStyle(), TimeIndicator.class);
		register(new InspectorFolderStyle(), InspectorFolder.class);
		register(new TemperatureIndicatorStyle(), TemperatureIndicator.class);
		register(new PhoneInspectorStyle(), PhoneInspector.class);
		// The "background" variant sets the same fonts as the unnamed handler and also gives the
		// inspector a nine-slice skin.
		register(new PhoneInspectorBackgroundStyle(), PhoneInspector.class, "background");
		register(new ClassicInspectorStyle(), ClassicInspector.class);
		register(new ClassicInspectorBackgroundStyle(), ClassicInspector.class, "background");
		register(new CrumbBarStyle(), CrumbBar.class);
		register(new TextureIconStyle(), SkyView.class);
		register(new FontStyleBinder(), ToolbarPanel.class);
		register(new HeaderBarStyle(), HeaderBar.class);
		register(new TimeBarStyle(), TimeBar.class);
		register(new ForecastPanelStyle(), ForecastPanel.class);
		register(new DayTileStyle(), DayTile.class);
		register(new DayTileSeparatorStyle(), DayTileSeparator.class);
		register(new PanelSkinStyle(), ContentControl.class);
		register(new WeatherStatePanelStyle(), WeatherStatePanel.class);

		register(new DefaultSkinStyle(), SkinnablePanel.class);

		register(new TvButtonStyle(), TvButton.class);

		// The atlas must already be loaded, since getRegion is called on it straight away.
		TextureAtlas ta = YoApp.getInstance().uiAtlas;

		float s = 15;

		// s is the first split size of the live-button region and 2 * scale the second, both
		// scaled.
		liveButtonUp = new SplitRegion(ta.getRegion("live-button-up"), s * scale, 2 * scale, SplitRegion.HORIZONTAL);
		TextureRegion r = ta.getRegion("round-rect");
		// At scale 1.5 the splits are 18, 18, 6 and 7.5; these are not floored, unlike the
		// round-tab splits below.
		IntRect splits = new IntRect(12 * scale, 12 * scale, 4 * scale, 5 * scale);
		roundRect = new NineSliceGrid(r, splits);

		r = ta.getRegion("round-tab");
		// Each split is floored, so at scale 1.5 they become 21, 21, 15 and 4.
		splits = new IntRect((float)Math.floor(14 * scale), (float)Math.floor(14 * scale), (float)Math.floor(10 * scale), (float)Math.floor(3 * scale));
		roundTab = new NineSliceGrid(r, splits);

		r = ta.getRegion("time-stripe-round");
		timeStripe = new SplitRegion(r, 14 * scale, 5 * scale);

		String key = "cursor-live";
		// On TV the live cursor is drawn from the TV region instead.
		if(DisplayTweaks.isTv) key = "cursor-tv";
		cursorLive = ta.getRegion(key);
		cursorCurrent = ta.getRegion("cursor-current");

		if(DisplayTweaks.isTv) {
			cursorLiveFocused = ta.getRegion("cursor-live-focused");
			cursorCurrentFocused = ta.getRegion("cursor-current-focused");
		}

		// Each size helper branches on the device flags, so the same scale gives different sizes
		// on phone, tablet and TV.
		smallFontStyle = new TextStyle("sans-serif", smallFontSize());
		mediumFontStyle = new TextStyle("sans-serif", mediumFontSize());
		lightFontStyle = new TextStyle("sans-serif-light", largeFontSize());
		ampmFontStyle = new TextStyle("sans-serif-light", ampmFontSize());
		timeFontStyle = new TextStyle("sans-serif", timeFontSize());
		temperatureFontStyle = new TextStyle("sans-serif-light", temperatureFontSize());
		// the label style that a Slider takes from the dispatcher
		labelStyle = smallFontStyle;
	}

	@Override
	protected void onDispose() {
	}

	public TextStyle getSmallFontStyle() {
		return smallFontStyle;
	}

	public TextStyle getMediumFontStyle() {
		return mediumFontStyle;
	}

	public TextStyle getTemperatureFontStyle() {
		return temperatureFontStyle;
	}

	/**
	 * The style of plain text.
	 */
	public TextStyle getTextFormat() {
		// Returns the same TextStyle instance as getMediumFontStyle.
		return mediumFontStyle;
	}

	/**
	 * Called first by each button handler that uses it, so the handler's own settings that follow
	 * override these defaults.
	 */
	private void applyButtonDefaults(IconLabelButton b) {
		b.setPaddingTop(4 * scale);
		b.setPaddingBottom(4 * scale);
		b.setPaddingLeft(8 * scale);
		b.setPaddingRight(8 * scale);
		b.setCornerRadius(6 * scale);

		b.setMinWidth(33 * scale);
		b.setMinHeight(33 * scale);

		// The touch area is larger than the visible minimum: at scale 2 the button can be 66 wide
		// while its touch area stays at least 88.
		b.minTouchWidth = 44 * scale;
		b.minTouchHeight = 44 * scale;

		b.labelFormat = mediumFontStyle;
		// the label exists once the button is initialized, as the yo-live-button's does
		b.ensureLabel();

		// Binds the button's alpha and color to the style properties named "alpha" and "color".
		b.setAlphaStyle("alpha");
		b.setColorStyle("color");
	}

	/**
	 * Reads lightColor and panelAlpha at call time, so it reflects their values when the control
	 * is styled.
	 */
	private ColorRect createPanelFill() {
		ColorRect rect = new ColorRect();

		rect.setColor(lightColor);
		rect.setAlpha(panelAlpha);
		return rect;
	}

	/**
	 * The only skin helper that builds a StateSkin without a display object; start and end colors
	 * both follow darkBackgroundColor, and the end alpha is bound to backgroundAlpha.
	 */
	private StateSkin createBackgroundSkin() {
		StateSkin skin = new StateSkin();
		skin.bindStartColor("darkBackgroundColor");
		skin.setEndAlpha(0);
		skin.bindEndAlpha("backgroundAlpha");
		skin.bindEndColor("darkBackgroundColor");
		return skin;
	}

	/**
	 * The color runs from darkBackgroundColor at the start to backgroundColor at the end, with
	 * backgroundAlpha at both ends.
	 */
	private DisplayObject createSeparatorSkin() {
		ColorRect rect = new ColorRect();

		StateSkin result = new StateSkin(rect);
		result.name = "skin";
		result.bindStartAlpha("backgroundAlpha");
		result.bindStartColor("darkBackgroundColor");
		result.bindEndAlpha("backgroundAlpha");
		result.bindEndColor("backgroundColor");
		return result;
	}

	/**
	 * Same as createPanelFill except the alpha is darkPanelAlpha; it is assigned to
	 * DayTileSeparator.selectedSkin.
	 */
	private DisplayObjectContainer createSelectedFill() {
		ColorRect rect = new ColorRect();

		rect.setColor(lightColor);
		rect.setAlpha(darkPanelAlpha);
		return rect;
	}

	/**
	 * Alpha is fixed at 1 at both ends and only the start color is bound, to focusColor; no end
	 * color is set.
	 */
	private StateSkin createFocusSkin() {
		ColorRect rect = new ColorRect();

		StateSkin result = new StateSkin(rect);
		result.name = "skin";
		result.setEndAlpha(1);
		result.bindStartColor("focusColor");
		result.setStartAlpha(1);
		return result;
	}

	/**
	 * Wraps the shared roundRect grid in a new NineSliceImage on each call, so every control that
	 * uses it owns its own skin instance.
	 */
	private DisplayObject createPanelSkin() {
		NineSliceImage rect = new NineSliceImage(roundRect);

		StateSkin skin = new StateSkin(rect);
		skin.bindStartAlpha("backgroundAlpha");
		skin.bindStartColor("backgroundColor");
		skin.bindEndAlpha("backgroundAlpha");
		skin.bindEndColor("darkBackgroundColor");
		return skin;
	}


	/**
	 * Tablet and TV use 21, others 18: at scale 1.5 a tablet gets Math.round(31.5) = 32 and a
	 * phone 27.
	 */
	private int mediumFontSize() {
		int result;
		if(DisplayTweaks.isTablet || DisplayTweaks.isTv) result = Math.round(21 * scale);
		else result = Math.round(18 * scale);
		return result;
	}

	private int smallFontSize() {
		// At scale 1.5 a phone gets Math.round(22.5) = 23 and other devices Math.round(25.5) = 26.
		int result = DisplayTweaks.isPhone? Math.round(15 * scale): Math.round(17 * scale);
		return result;
	}

	private int largeFontSize() {
		int result;
		// The phone test comes first, so a device flagged both phone and TV gets the phone size.
		if(DisplayTweaks.isPhone) result = Math.round(29 * scale);
		else if(DisplayTweaks.isTv) result = Math.round(35 * scale);
		else result = Math.round(42 * scale);
		return result;
	}

	private int timeFontSize() {
		int result;
		// The order is the same as in largeFontSize: phone 20, then TV 26, otherwise 32, each
		// times scale.
		if(DisplayTweaks.isPhone) result = Math.round(20 * scale);
		else if(DisplayTweaks.isTv) result = Math.round(26 * scale);
		else result = Math.round(32 * scale);
		return result;
	}

	private int ampmFontSize() {
		// Phone 12, otherwise 18: at scale 2 this gives 24 or 36.
		int result = DisplayTweaks.isPhone? Math.round(12 * scale): Math.round(18 * scale);
		return result;
	}

	private int temperatureFontSize() {
		// Phone 43, otherwise 50; this feeds temperatureFontStyle, which both inspectors and
		// TemperatureIndicator use.
		int result = DisplayTweaks.isPhone? Math.round(43 * scale): Math.round(50 * scale);
		return result;
	}

	private class DefaultSkinStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			SkinnablePanel b = (SkinnablePanel) c;
			b.setDefaultSkin(createPanelSkin());
		}
	}

	private class PanelSkinStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			ContentControl b = (ContentControl) c;
			// The cast means this handler works for any ContentControl, including subclasses
			// registered under other handlers.
			b.setDefaultSkin(createPanelSkin());
		}
	}

	private class WeatherStatePanelStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			WeatherStatePanel b = (WeatherStatePanel) c;
			b.setDefaultSkin(createPanelSkin());
		}
	}

	private class DayTileSeparatorStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			DayTileSeparator b = (DayTileSeparator) c;

			b.setDefaultSkin(createSeparatorSkin());
			// Assigned as a field, not through a setter, unlike the default skin on the line
			// above.
			b.selectedSkin = createSelectedFill();
		}
	}

	private class DayTileStyle extends ControlHandler  {
		@Override
		public void handle(Container c) {
			DayTile b = (DayTile) c;
			// The default skin fades from darkBackgroundColor to backgroundColor; the selected
			// skin below uses backgroundColor at both ends.
			b.setDefaultSkin(createSeparatorSkin());

			ColorRect rect = new ColorRect();
			StateSkin skin = new StateSkin(rect);
			skin.name = "skin";
			skin.bindStartAlpha("backgroundAlpha");
			skin.bindStartColor("backgroundColor");
			skin.bindEndAlpha("backgroundAlpha");
			skin.bindEndColor("backgroundColor");
			b.setSelectedSkin(skin);

			// A focus skin is added only when touch input is off; with touch enabled the tile
			// keeps no focused skin and focusedColor is left as it was.
			if(!Log2.touchEnabled) {
				b.setFocusedSkin(createFocusSkin());
				b.focusedColor = 0xffffff;
			}

			b.smallFontStyle = smallFontStyle;
			b.mediumFontStyle = mediumFontStyle;
		}
	}

	private class ForecastPanelStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			ForecastPanel b = (ForecastPanel) c;
			// Copies the static color and alpha at styling time, so later changes to panelColor or
			// panelAlpha do not reach this panel.
			b.background = panelColor;
			b.backgroundAlpha = panelAlpha;
		}
	}

	private class TimeBarStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			TimeBar b = (TimeBar) c;

			ColorRect rect = new ColorRect();
			StateSkin skin = new StateSkin(rect);
			skin.name = "skin";
			skin.bindStartAlpha("backgroundAlpha");
			skin.bindStartColor("backgroundColor");
			b.setSkin(skin);

			// The phone values are set first and then replaced on other devices: at scale 1.5 a
			// phone bar is 96 high with a 37 margin, others are 127 high with a 60 margin; the gap
			// is 6 either way.
			float height = (float) Math.floor(64 * scale);
			b.sideMargin = (float) Math.floor(25 * scale);
			b.gap = (float) Math.floor(4 * scale);
			if(!DisplayTweaks.isPhone) {
				height = (float) Math.floor(85 * scale);
				b.sideMargin = (float) Math.floor(40 * scale);
				b.gap = (float) Math.floor(4 * scale);
			}
			b.setHeight(height);

			// A new SplitStripe around the shared timeStripe region, so each TimeBar gets its own
			// stripe.
			Stripe stripe = new SplitStripe(timeStripe);
			stripe.name = "timeStripe";
			b.getTimeLayer().setStripe(stripe);
			float s = 24 * scale;
			if(DisplayTweaks.isPhone) {
				s = 15 * scale;
			}
			b.getTimeLayer().setHeight(s);

			TimeBarCursor cursor = b.getCursor();
			// cursorLive already holds the TV region on TV, so no branch is needed here to pick
			// it.
			ImageSprite cursorSprite = new ImageSprite(cursorLive);
			if(DisplayTweaks.isTv) {
			}
			cursor.setLiveSkin(cursorSprite);
			cursor.setCurrentSkin(new ImageSprite(cursorCurrent));
			// The focused regions are null except on TV, so only TV cursors get focused skins.
			if(cursorLiveFocused != null) cursor.setLiveFocusedSkin(new ImageSprite(cursorLiveFocused));
			if(cursorCurrentFocused != null) cursor.setCurrentFocusedSkin(new ImageSprite(cursorCurrentFocused));

			TemperatureLayer tl = b.getTemperatureLayer();
			tl.fontStyle = mediumFontStyle;
			// s is reused: the temperature layer is 24 * scale high, or 21.5 * scale on phones,
			// apart from the time layer height set above.
			s = 24 * scale;
			if(DisplayTweaks.isPhone) s = 21.5f * scale;
			tl.setHeight(s);

			b.getTimeLayer().fontStyle = timeFontStyle;
		}
	}

	private class ClassicInspectorBackgroundStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			ClassicInspector b = (ClassicInspector) c;
			b.fontStyle = mediumFontStyle;
			b.smallFontStyle = smallFontStyle;
			b.temperatureFontStyle = temperatureFontStyle;

			NineSliceImage skinRect = new NineSliceImage(roundRect);
			StateSkin skin = new StateSkin(skinRect);
			skin.bindStartAlpha("backgroundAlpha");
			skin.bindStartColor("backgroundColor");
			skin.name = "skin";
			b.skin = skin;
		}
	}

	private class ClassicInspectorStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			ClassicInspector b = (ClassicInspector) c;
			b.fontStyle = mediumFontStyle;
			b.smallFontStyle = smallFontStyle;
			b.temperatureFontStyle = temperatureFontStyle;
		}
	}

	private class PhoneInspectorBackgroundStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			PhoneInspector b = (PhoneInspector) c;
			// PhoneInspector uses the small style for its main font, where ClassicInspector uses
			// the medium one.
			b.fontStyle = smallFontStyle;
			b.smallFontStyle = smallFontStyle;
			b.temperatureFontStyle = temperatureFontStyle;
			b.windFontStyle = lightFontStyle;
			b.fontColor = whiteColor;

			NineSliceImage skinRect = new NineSliceImage(roundRect);
			StateSkin skin = new StateSkin(skinRect);
			skin.bindStartAlpha("backgroundAlpha");
			skin.bindStartColor("backgroundColor");
			skin.name = "skin";
			b.skin = skin;
		}
	}

	private class PhoneInspectorStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			PhoneInspector b = (PhoneInspector) c;
			b.fontStyle = smallFontStyle;
			b.smallFontStyle = smallFontStyle;
			b.temperatureFontStyle = temperatureFontStyle;
			b.windFontStyle = lightFontStyle;
			b.fontColor = whiteColor;
		}
	}

	private class TemperatureIndicatorStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			TemperatureIndicator b = (TemperatureIndicator) c;
			float w = 140 * scale;
			float h = 45 * scale;

			// At scale 1 this gives 140 by 45 on phones and 196 by 63 elsewhere.
			if(!DisplayTweaks.isPhone) {w = w * 1.4f; h = h * 1.4f;}

			b.setSize(w, h);
			// The touch area adds 40 * scale to each side of the size, so 196 by 63 gives a 236 by
			// 103 touch area at scale 1.
			b.minTouchHeight = h + 40*scale;
			b.minTouchWidth = w + 40*scale;
			b.fontStyle = temperatureFontStyle;
		}
	}

	private class InspectorFolderStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			InspectorFolder b = (InspectorFolder) c;
			// Same bindings as createPanelSkin, but it is also named "skin" and assigned to the
			// folder's skin field instead of a default skin.
			NineSliceImage rect = new NineSliceImage(roundRect);
			StateSkin skin = new StateSkin(rect);
			skin.name = "skin";
			skin.bindStartAlpha("backgroundAlpha");
			skin.bindStartColor("backgroundColor");
			skin.bindEndAlpha("backgroundAlpha");
			skin.bindEndColor("darkBackgroundColor");
			b.skin = skin;
		}
	}

	private class FontStyleBinder extends ControlHandler {
		@Override
		public void handle(Container c) {
			ToolbarPanel b = (ToolbarPanel) c;
			b.smallFontStyle = smallFontStyle;
		}
	}

	private class HeaderBarStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			HeaderBar b = (HeaderBar) c;
			b.label = mediumFontStyle;
		}
	}

	private class TextureIconStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			SkyView b = (SkyView) c;
			TextureAtlas ta = YoApp.getInstance().uiAtlas;
			// The icons are built as new sprites for every SkyView, so each control owns its own
			// display objects.
			b.background = new ImageSprite(ta.getRegion("ic_circle_container_24dp"));
			b.foreground = new ImageSprite(ta.getRegion("ic_refresh_white_24dp"));
		}
	}

	private class CrumbBarStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			CrumbBar b = (CrumbBar) c;
			TextureAtlas ta = YoApp.getInstance().uiAtlas;
			// Both crumb textures are looked up on each call, so the atlas must contain these
			// regions.
			b.setSelectedCrumbTexture(ta.getRegion("android-crumb-selected"));
			b.setCrumbTexture(ta.getRegion("android-crumb"));
		}
	}
	
	private class TimeIndicatorStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			TimeIndicator b = (TimeIndicator) c;
			b.setDefaultSkin(createPanelSkin());
			b.setTransparentSkin(null);
		}
	}
	

	private class TimeLabelStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			TimeLabel b = (TimeLabel) c;
			// The time label uses the largest light style, with a separate smaller style for the
			// am/pm part.
			b.fontStyle = lightFontStyle;
			b.ampmFontStyle = ampmFontStyle;
		}
	}


	private class ForecastHeaderStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			ForecastHeader b = (ForecastHeader) c;
			// Zero at any scale.
			b.spacing = 0 * scale;
			b.setSkin(createSeparatorSkin());
			b.fontStyle = mediumFontStyle;

		}
	}

	private class TvButtonStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			TvButton b = (TvButton) c;

			// TvButton does not go through applyButtonDefaults; it binds alpha and color itself
			// and builds its skins here.
			b.bindAlphaProperty("alpha");
			b.bindColorProperty("color");

			NineSliceImage rect = new NineSliceImage(roundRect);
			StateSkin skin = new StateSkin(rect);
			skin.name = "skin";
			skin.bindStartAlpha("backgroundAlpha");
			skin.bindStartColor("backgroundColor");
			skin.bindEndAlpha("backgroundAlpha");
			skin.bindEndColor("darkBackgroundColor");

			b.setDefaultSkin(skin);
			// The focused skin is a separate ColorRect-based skin that gets focusColor.
			b.setFocusedSkin(createFocusSkin());
		}
	}


	private class PlainPanelStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			ContentControl b = (ContentControl) c;
			// The cast is to ContentControl, so any PlainPanel styled here gets the background
			// skin built without a display object.
			b.setDefaultSkin(createBackgroundSkin());
		}
	}

	private class FocusablePanelStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			ContentControl b = (ContentControl) c;

			// The default fill reads lightColor and panelAlpha at this moment; the focus skin
			// shows focusColor at full alpha.
			b.setDefaultSkin(createPanelFill());
			b.setFocusedSkin(createFocusSkin());
		}
	}

	private class TooltipStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			Tooltip b = (Tooltip) c;
			TextureAtlas ta = YoApp.getInstance().uiAtlas;
			TextureRegion region = ta.getRegion("tooltip-pointer");
			// The tooltip pointer sprite becomes the root of the Callout bubble.
			ImageSprite rootSkin = new ImageSprite(region);
			b.setBubble(new Callout(rootSkin));
			b.setTextFormat(mediumFontStyle);
			b.setBubbleColor(0x67A130);
		}
	}
	
	private class ToggleButtonStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			IconLabelButton b = (IconLabelButton) c;

			// The defaults come first so the lines below win: horizontal padding drops from 8 to 4
			// and the minimum size rises from 33 to 53, both times scale.
			applyButtonDefaults(b);

			float s = scale;
			b.setPaddingTop(4 * s);
			b.setPaddingBottom(4 * s);
			b.setPaddingLeft(4 * s);
			b.setPaddingRight(4 * s);

			b.setMinWidth(53 * s);
			b.setMinHeight(53 * s);

			b.labelFormat = mediumFontStyle;
			b.setNormalSkin(createPanelSkin());
			b.setFocusedSkin(createFocusSkin());
			// Unlike ButtonStyle, this button is made focusable and gets a focused skin.
			b.setFocusable(true);
		}
	}

	private class TransparentButtonStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			IconLabelButton b = (IconLabelButton) c;

			// Only the skin differs from the defaults: it is the background skin with no display
			// object.
			applyButtonDefaults(b);

			b.setNormalSkin(createBackgroundSkin());
		}
	}

	private class AlarmPromptButtonStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			IconLabelButton b = (IconLabelButton) c;

			applyButtonDefaults(b);

			float s = scale;
			// Padding becomes 8 * scale on all sides, so top and bottom double from the default 4
			// * scale.
			float w = 8 * s;
			float h = 8 * s;
			b.setPaddingLeft(w);
			b.setPaddingRight(w);
			b.setPaddingTop(h);
			b.setPaddingBottom(h);


			// Colors and alphas are fixed values rather than bound to style properties, so the
			// skin ignores the control's background properties.
			NineSliceImage rect = new NineSliceImage(roundRect);
			StateSkin skin = new StateSkin(rect);
			skin.name = "skin";
			skin.setEndAlpha(0.4f);
			skin.setEndColor(0x222222);
			skin.setStartAlpha(0.8f);
			skin.setStartColor(0x222222);
			b.setNormalSkin(skin);
		}
	}

	private class LiveButtonStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			IconLabelButton b = (IconLabelButton) c;
			// Does not call applyButtonDefaults, so padding, minimum size, label and alpha/color
			// bindings are all set by hand below.
			b.supportsRtl = true;
			TextureAtlas ta = YoApp.getInstance().uiAtlas;
			SplitStripe stripe = new SplitStripe(liveButtonUp);
			// A scale of -1 on x mirrors the stripe for right-to-left locales; the focused stripe
			// below is mirrored the same way.
			if(RsLocale.rightToLeft) {
				stripe.setScaleX(-1);
			}

			StateSkin skin = new StateSkin(stripe);
			skin.name = "skin";
			skin.bindStartAlpha("backgroundAlpha");
			skin.bindStartColor("backgroundColor");
			skin.bindEndAlpha("backgroundAlpha");
			skin.bindEndColor("darkBackgroundColor");

			b.setAlphaStyle("alpha");
			b.setColorStyle("color");

			skin.name = "liveButton upSkin";

			b.setNormalSkin(skin);

			// A second SplitStripe over the same region, so the normal and focused skins each own
			// a display object.
			SplitStripe stripeFocused = new SplitStripe(liveButtonUp);
			if(RsLocale.rightToLeft) {
				stripeFocused.setScaleX(-1);
			}

			StateSkin focusSkin = new StateSkin(stripeFocused);
			focusSkin.name = "skin";
			focusSkin.setEndAlpha(1);
			focusSkin.bindStartColor("focusColor");
			focusSkin.setStartAlpha(1);

			b.setFocusedSkin(focusSkin);

			b.setFocusable(true);
			// The cast truncates: scale 1.5 gives 18, scale 1.25 gives 15.
			b.setCornerRadius((int)(12 * scale));

			float right = 0;
			float left = 0;
			// At scale 1.5 a phone starts with left 12 and right 7.5; a left-to-right locale swaps
			// them, and the int casts below give left 7 and right 12.
			if(DisplayTweaks.isPhone) {
				b.setPaddingTop(0 * scale);
				b.setPaddingBottom(0 * scale);
				right = 5 * scale;
				left = 8 * scale;
			}
			else  {
				b.setPaddingTop((int)(10 * scale));
				b.setPaddingBottom((int)(10 * scale));
				right = (int)(20 * scale);
				left = (int)(20 * scale);
			}

			// paddings above are given for right-to-left; mirror them otherwise
			if(!RsLocale.rightToLeft){
				float t = left;
				left = right;
				right = t;
			}

			b.setPaddingLeft((int)left);
			b.setPaddingRight((int)right);

			// Replaces any existing label with a new TextField in the medium style.
			b.setLabel(new TextField(mediumFontStyle));

			b.setMinHeight((int)(35 * scale));

			b.minTouchWidth = 30 * scale;
			// The touch area is narrower than wide buttons but 75 * scale tall, so a short button
			// still takes taps over a tall strip.
			b.minTouchHeight = 75 * scale;

			TextureRegion r = ta.getRegion("live-rewind");
			ImageSprite sprite = new ImageSprite(r);
			b.setIcon(sprite);
			// In right-to-left locales the icon is mirrored and its pivot moves by 12 * scale;
			// otherwise the pivot moves back by 5 * scale.
			if(RsLocale.rightToLeft) {
				sprite.setScaleX(-1);
				sprite.setPivotX(sprite.getPivotX() + 12 * scale);
			}
			else {
				sprite.setPivotX(sprite.getPivotX() - 5 * scale);
			}

			b.setTextColor(0xFFFFFF);
			// Toggle mode, so the button stays in its pressed or released state between taps.
			b.setMode(Button.TOGGLE_MODE);
		}
	}

	private class ButtonStyle extends ControlHandler {
		@Override
		public void handle(Container c) {
			IconLabelButton b = (IconLabelButton) c;

			// Defaults first, then the shared nine-slice skin that fades from backgroundColor to
			// darkBackgroundColor.
			applyButtonDefaults(b);

			NineSliceImage rect = new NineSliceImage(roundRect);
			StateSkin skin = new StateSkin(rect);
			skin.name = "skin";
			skin.bindStartAlpha("backgroundAlpha");
			skin.bindStartColor("backgroundColor");
			skin.bindEndAlpha("backgroundAlpha");
			skin.bindEndColor("darkBackgroundColor");

			b.setNormalSkin(skin);
		}
	}
}
