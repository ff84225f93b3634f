/*
 * Lays out a weather inspector panel as a row of swipeable pages. A temperature line sits on the
 * main page, and named detail lines from a fixed item list (a shorter one on TV) flow into
 * fixed-height columns, spilling onto extra pages. Lines are created lazily by name from a class
 * table and cached, so each name maps to one instance. Model, unit-system and, in debug, locale
 * events call updateParts, which refreshes the attached lines and invalidates. The next doLayout
 * then re-flows the lines, trims spare pages and sizes the swipe controller, crumb bar, clip and
 * skin to the result.
 */
package yo.lib.ui.inspector.classic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import rs.lib.Constants;
import rs.lib.Log;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.font.TextField;
import rs.lib.font.TextStyle;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.ui2.Container;
import rs.lib.ui2.layout.HorizontalLayout;
import rs.lib.ui3.DisplayUtil;
import rs.lib.unit.UnitSystems;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.ui.inspector.Inspector;

public class ClassicInspector extends Inspector {

	/**
	 * Order of detail lines on non-TV devices; doLayout places them top to bottom, page by page,
	 * in this order. Every name needs an entry in ourNameToPartClass or createPart fails.
	 */
	private static String[] myFlowItemsModel = new String[] {
		"description",
		"wind",
		"feelsLike",
		"pressure",
		"water",
		"humidity",
		"uvIndex",
		"visibility",
		"dewPoint",		
		"updateTime",
		"provider",
		"sunRiseSet",
		"dayLength",
		"moonPhase"
	};
	
	/**
	 * TV order; the provider line can still be inserted on the first page by doLayout even though
	 * "provider" is not listed here.
	 */
	private static String[] myTvItems = new String[] {
			"description",
			"wind",
			"feelsLike",
			"water",
			"pressure",
			"humidity",
			"forecastProvider",
		};
	
	/**
	 * Maps each item name to the line class that createPart instantiates reflectively, so each
	 * class needs an accessible no-argument constructor.
	 */
	private static Map<String, Class<?>> ourNameToPartClass = new HashMap();
	
	/**
	 * Panel width in unscaled units; doInit multiplies it by dpiScale, e.g. 275 at scale 2 gives
	 * 550.
	 */
	public static final float WIDTH = 275;
	public static final String FONT_NAME = "medium";
	public static final int FONT_COLOR = 0xffffff;
	/**
	 * X-gap
	 */
	public static final float HGAP = 4;
	/**
	 * Gap between pages in the scrolled row, and also the margin taken twice off the panel width
	 * to get the page width.
	 */
	public static final float GAP = 8;
	public TextStyle fontStyle;
	public TextStyle smallFontStyle;
	public TextStyle temperatureFontStyle;

	static {
		ourNameToPartClass.put("location", LocationLine.class);
		ourNameToPartClass.put("wind", WindLine.class);
		ourNameToPartClass.put("description", DescriptionLine.class);
		ourNameToPartClass.put("feelsLike", FeelsLikeLine.class);
		ourNameToPartClass.put("pressure", PressureLine.class);
		ourNameToPartClass.put("humidity", HumidityLine.class);
		ourNameToPartClass.put("water", WaterLine.class);
		ourNameToPartClass.put("uvIndex", UvIndexLine.class);
		ourNameToPartClass.put("visibility", VisibilityLine.class);
		ourNameToPartClass.put("dewPoint", DewPointLine.class);
		ourNameToPartClass.put("updateTime", UpdateTimeLine.class);
		ourNameToPartClass.put("provider", ProviderLine.class);
		ourNameToPartClass.put("sunRiseSet", SunRiseSetLine.class);
		ourNameToPartClass.put("dayLength", DayLengthLine.class);
		ourNameToPartClass.put("moonPhase", MoonPhaseLine.class);
		ourNameToPartClass.put("forecastProvider", ForecastProviderLine.class);
	}
	
	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			MomentModelDelta delta = (MomentModelDelta)((ValueEvent)event).value;
			// True when delta.all is set or delta.location is non-null: the provider check is
			// redone by totalUpdate; otherwise weather or day changes only refresh line content.
			if (!(!delta.all && delta.location == null)) {
				totalUpdate();
			}
			else if (delta.all || delta.weather || delta.day){
				updateParts();
			}
		}
	};
	
	private EventListener onUnitSystemChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Queued on the inspector's thread controller rather than run inside the unit-system
			// dispatch.
			getThreadController().queueEvent(new Runnable() {
				
				@Override
				public void run() {
					updateParts();
				}
			});
		}
	};
	
	private EventListener onLocaleChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			getThreadController().queueEvent(new Runnable() {
				
				@Override
				public void run() {
					updateParts();
				}
			});
		}
	};
	
	private EventListener onSwipeScrollX = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			reflectScrollX(mySwipeController.getScrollX());
		}
	};
	
	private EventListener onSwipeIndexChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Keeps the crumb bar's selected index in step with the swipe before listeners learn
			// of the page change.
			if (myCrumbBar != null) {
				myCrumbBar.setSelectedIndex(mySwipeController.getSelectedIndex());	
			}
			onPageChange.dispatch(null);
		}
	};
	private Container myMainPage;
	/**
	 * Cache of created lines by item name, filled only through requestPart, so a line keeps its
	 * state across layouts.
	 */
	private Map<String, TabletInspectorLine> myNameToPart = new HashMap();
	public int fontColor = FONT_COLOR;
	private TemperatureLine myTemperaturePart;
	private TabletInspectorLine myLocationPart;
	/**
	 * Rows of the first page taken by the temperature header, subtracted from myFlowRowCount to
	 * give the first page's row limit.
	 */
	private static final int HEADER_ROW_COUNT = 2;

	public ClassicInspector(MomentModel momentModel) {
		super(momentModel);
		name = "inspector";
		// Row budget per page: 6, or 7 on TV; doLayout turns it into per-page line counts.
		myFlowRowCount = 6;
		if (Constants.isTv) {
			myFlowRowCount = 7;
		}
	}

	@Override
	protected void doInit() {
		super.doInit();
		float dpiScale = stage.getUiManager().dpiScale;
		((HorizontalLayout) myScrolledContainer.getLayout()).setGap(GAP * dpiScale);
		
		// These listeners are removed in doBeforeChildrenDispose before the controller is
		// disposed.
		mySwipeController.onScrollX.add(onSwipeScrollX);
		mySwipeController.onSelectedIndexChange.add(onSwipeIndexChange);
		mySwipeController.setVisiblePageCount(1);
		mySwipeController.setScrollX(0);
		
		// The main page is page 0 of myPages; doLayout reuses it for the first column and logs an
		// error if trimming ever removes it.
		myMainPage = createMainPage();
		myPages.add(myMainPage);
		myScrolledContainer.addChild(myMainPage);
		setWidth(WIDTH * dpiScale);
		myScrolledContainer.setMinHeight(100 * dpiScale);
	}
	
	@Override
	protected void doBeforeChildrenDispose() {
		if (mySwipeController != null) {
			mySwipeController.onSelectedIndexChange.remove(onSwipeIndexChange);
			mySwipeController.onScrollX.remove(onSwipeScrollX);
			mySwipeController.dispose();
		}

		// Detaching lets lines drop external listeners (LocationLine unregisters from the location
		// manager) before views are disposed; the cache is then cleared so no detached line is
		// reused.
		Iterator<Entry<String, TabletInspectorLine>> i = myNameToPart.entrySet().iterator();
		while (i.hasNext()) {
			TabletInspectorLine part = i.next().getValue();
			if (part.isAttached()) {
				part.detach();
			}
		}

		myNameToPart.clear();
		
		super.doBeforeChildrenDispose();
	}
	
	private rs.lib.ui2.Container createMainPage() {
		rs.lib.ui2.Container result = new rs.lib.ui2.Container();
		// The temperature line is kept outside myNameToPart, so the update and scheme loops call
		// it separately.
		myTemperaturePart = new TemperatureLine();
		myTemperaturePart.attach(this, result);
		return result;
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Listeners are held only while on stage; locale changes are tracked only when Log.debug
		// is true.
		myMomentModel.onChange.add(onMomentModelChange);
		UnitSystems.geti().changed.add(onUnitSystemChange);
		if (Log.debug) {
			RsLocale.dispatcher.add(onLocaleChange);
		}

		// No change events arrive while off stage, so all lines are brought up to date with the
		// current model here.
		totalUpdate();
	}
	
	@Override
	protected void doStageRemoved() {
		myMomentModel.onChange.remove(onMomentModelChange);
		UnitSystems.geti().changed.remove(onUnitSystemChange);
		if (Log.debug) {
			RsLocale.dispatcher.remove(onLocaleChange);	
		}
		super.doStageRemoved();
	}
	
	@Override
	protected void doSchemeChange() {
		myTemperaturePart.onSchemeChange();

		Iterator<Entry<String, TabletInspectorLine>> i = myNameToPart.entrySet().iterator();
		while (i.hasNext()) {
			TabletInspectorLine part = i.next().getValue();
			if (part.isAttached()) {
				part.onSchemeChange();
			}
		}
	}

	@Override
	protected void doLayout() {
		if (mySwipeController == null) return;
		float dpiScale = stage.getUiManager().dpiScale;
		float gapX = HGAP * dpiScale;
		float headerHeight = 25 * dpiScale;
		// Example: width 550 at dpiScale 2 gives pageWidth 550 - 32 = 518.
		float pageWidth = getWidth() - GAP * 2 * dpiScale;
		
		// Truncated to whole pixels, e.g. 4 * 1.5 gives 6.
		int gapY = (int)(HGAP * dpiScale);
		float itemY = 0;
		
		
		if (myLocationPart != null) {
			DisplayObject view = myLocationPart.getView();
			view.setX(pageWidth / 2 - DisplayUtil.getWidth2(view) / 2);
			view.setY(itemY);
			itemY += DisplayUtil.getHeight2(view) + gapY;
		}
		
		DisplayObject temperatureView = myTemperaturePart.getView();
		float temperatureX = pageWidth / 2 - DisplayUtil.getWidth2(temperatureView) / 2;
		float temperatureY = itemY - 4 * dpiScale;
		// Only repositioned while still a child of the main page; otherwise its current Y is
		// reused below, so the flow starts under wherever it sits.
		if (temperatureView.parent == myMainPage) {
			temperatureView.setX((float)Math.floor(temperatureX));
			temperatureView.setY((float)Math.floor(temperatureY));
		}
		
		itemY = temperatureView.getY() + DisplayUtil.getHeight2(temperatureView);
		
		int cellFilledCount = 0;
		// First-page limit is 6 - 2 = 4, or 5 when the provider goes there. The break test runs
		// after a line is placed, so a page holds rowLimit + 1 visible lines: 5 (or 6) on page 0,
		// then 7 on later pages.
		int rowLimit = myFlowRowCount - HEADER_ROW_COUNT;
		if (myIsProviderOnFrontPage) {
			rowLimit++;
		}
		int pageIndex = 0;
		TabletInspectorLine line;
		DisplayObject lineView;
		boolean breakLine;
		// Requested up front so the front-page insertion and the later item comparison share one
		// instance.
		TabletInspectorLine provider = requestPart("provider");
		float bottom = 0;
		rs.lib.ui2.Container page = null;
		boolean providerRequested = false;
		int len;
		boolean knownProvider;
		
		String[] items = myFlowItemsModel;
		if (Constants.isTv) {
			items = myTvItems;
		}
		
		for (int i = 0, n = items.length; i < n; i++) {
			// True only at the last slot of page 0 when the provider belongs there. Trace, non-TV:
			// description through water bring cellFilledCount to 5, then at humidity the provider
			// is placed instead, i steps back, the page breaks and humidity starts page 1.
			knownProvider = myIsProviderOnFrontPage && pageIndex == 0 && cellFilledCount == rowLimit;
			
			line = requestPart(items[i]);
			
			if (knownProvider) {
				if (!providerRequested) {
					// put the provider line here and retry the current item on the next pass
					i--;
					line = provider;
					providerRequested = true;
				}
			} 
			else {
				// Once the provider sits on page 0, its own entry later in the list is skipped.
				if (line == provider && providerRequested) continue;
			}
			
			if (pageIndex < myPages.size()) {
				page = myPages.get(pageIndex);
			}
			else {
				page = new rs.lib.ui2.Container();
				myScrolledContainer.addChild(page);
				myPages.add(page);
			}
			
			// Attaching parents a new line's view to the current page; a line already on another
			// page is moved below.
			if (!line.isAttached()) {
				line.attach(this, page);
			}
			
			
			lineView = line.getView();
			// Hidden lines stay attached but take no row and do not count toward the row limit.
			if (!lineView.isVisible()) continue;

			if (lineView.parent == null) {
				throw new RuntimeException("view.parent is null, view=" + lineView + ", part=" + line + ", attached=" + line.isAttached());
			}
			
			if (lineView.parent != page) {
				lineView.parent.removeChild(lineView);
				page.addChild(lineView);
			}
			
			// Validating first makes the container's measured width current before it is
			// positioned.
			if (lineView instanceof rs.lib.ui2.Container) {
				((rs.lib.ui2.Container)lineView).validate();
			}
			
			// Left aligned with a gap, or in right-to-left locales right aligned at pageWidth -
			// lineWidth - gapX.
			if (!RsLocale.rightToLeft) {
				lineView.setX((float)Math.floor(gapX));
			}
			else {
				lineView.setX((float)Math.floor(pageWidth - DisplayUtil.getWidth2(lineView) - gapX));
			}
			lineView.setY(itemY);
			
			float lineBottom = itemY + (int)Math.max(0, DisplayUtil.getHeight2(lineView));
			itemY = lineBottom + gapY;
			// bottom keeps the largest itemY seen on any page and sizes the last page.
			bottom = Math.max(bottom, itemY);
			
			breakLine = cellFilledCount == rowLimit && i + 1 < n;
			
			// Earlier pages are sized to their last line; later pages use the full myFlowRowCount
			// limit and restart at gapY.
			if (breakLine) {
				page.setSize(pageWidth, lineBottom);
				page.validate();
				rowLimit = myFlowRowCount;
				pageIndex++;
				itemY = gapY;
				cellFilledCount = 0;
			}
			else {
				cellFilledCount++;
			}
		}
		
		page.setSize(pageWidth, bottom);
		page.validate();
		
		//remove not used pages
		len = myPages.size();
		// Drops pages left from an earlier layout with more pages; i and len step back because
		// remove shifts the list.
		for (int i = pageIndex + 1; i < len; i++) {
			page = myPages.get(i);
			myScrolledContainer.removeChild(page);
			if (myMainPage == page) {
				Log.error("main page removed");
			}
			
			myPages.remove(i);
			i--;
			len--;
		}
		
		mySwipeController.setPageCount(myPages.size());
		
		// headerHeight (25 scaled units) serves as both the swipe side margin and the row's
		// padding.
		mySwipeController.setSideMargin(headerHeight);
		mySwipeController.setPageWidth(pageWidth);
		((HorizontalLayout) myScrolledContainer.getLayout()).setPadding(headerHeight);
		// Invalidate then validate makes the row measure now, so its height can size the panel.
		myScrolledContainer.invalidate();
		myScrolledContainer.validate();
		int ih = (int)myScrolledContainer.getHeight();
		
		if (myCrumbBar != null) {
			myCrumbBar.setCount(myPages.size());
			myCrumbBar.setY(myScrolledContainer.getHeight());
			myCrumbBar.setWidth(getWidth());
			myCrumbBar.validate();
			ih += myCrumbBar.getHeight();
		}
		
		// Clamps the selection after trimming, e.g. index 2 with two pages left becomes 1.
		if (mySwipeController.getSelectedIndex() > myPages.size() - 1) {
			mySwipeController.setSelectedIndex(myPages.size() - 1);
		}
		
		if (allowClip) {
			myHelperRect.x = 0;
			myHelperRect.y = 0;
			myHelperRect.width = getWidth();
			myHelperRect.height = ih;
			setClipRect(myHelperRect);
		}
		
		DisplayUtil.setSize2(skin, getWidth(), ih);
		
		setSizeInternal(getWidth(), ih, false);
	}
	
	
	private void totalUpdate() {
		// Whether the provider line gets a first-page slot depends on which provider answered the
		// last current-weather request; a null id matches neither.
		String id = myMomentModel.location.weather.current.getLastResponseProviderId();
		
		myIsProviderOnFrontPage = CoreUtil.equalsNullSafe(id, "wunderground") ||
				CoreUtil.equalsNullSafe(id, "owm");
		
		updateParts();
	}
	
	private void updateParts() {
		// Only attached lines are refreshed; invalidate schedules a re-flow because new text can
		// change line sizes and visibility.
		myTemperaturePart.update();
		Iterator<Entry<String, TabletInspectorLine>> i = myNameToPart.entrySet().iterator();
		while (i.hasNext()) {
			TabletInspectorLine part = i.next().getValue();
			if (part.isAttached()) {
				part.update();
			}
		}

		invalidate();
	}
	
	private void reflectScrollX(float value) {
		myScrolledContainer.setX((float)Math.floor(value));
	}
	
	@Override
	public void invalidate() {
		super.invalidate();
		if (myScrolledContainer != null) {
			myScrolledContainer.invalidate();
		}
	}
	
	/**
	 * Returns the cached line for a name, creating and caching it on first request, so each name
	 * yields one instance.
	 */
	private TabletInspectorLine requestPart(String name) {
		TabletInspectorLine part = myNameToPart.get(name);
		if (part == null) {
			part = createPart(name);
			myNameToPart.put(name, part);
		}
		return part;
	}
	
	private TabletInspectorLine createPart(String name) {
		TabletInspectorLine part = null;
		// An unknown name gives a null class and a NullPointerException; instantiation failures
		// are rethrown unchecked.
		Class<?> partClass = ourNameToPartClass.get(name);
		try {
			part = (TabletInspectorLine)partClass.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return part;
	}
	
	@Override
	protected TextField doGetTemperatureTxt() {
		return (TextField)myTemperaturePart.getView();
	}
}
