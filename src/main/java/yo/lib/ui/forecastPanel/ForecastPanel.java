/*
 * Shows one location's daily forecast as a horizontally swipeable row of DayTile cells, and
 * highlights the day matching a shared Moment. When added to the stage, it subscribes to location,
 * moment and scheme changes. update computes the location's "today" and the number of forecast
 * days, then invalidates. doLayout sizes the cells, fills the tile row through updateContent and
 * configures the ListScroller. Scroll events shift the scrolled container and hide tiles outside
 * the view. A day timer re-runs update just after local midnight, and the d-pad listener is
 * registered only while the panel or one of its tiles holds focus.
 */
package yo.lib.ui.forecastPanel;

import java.util.ArrayList;
import java.util.Date;

import android.view.KeyEvent;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.color.HslColor;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.locale.RsLocale;
import rs.lib.render.ColorRect;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.IntRect;
import rs.lib.render.KeyEventWrapper;
import rs.lib.render.SpriteSheet;
import rs.lib.time.DateRange;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.ui.ListScroller;
import rs.lib.ui2.Container;
import rs.lib.ui2.TileContainer;
import rs.lib.ui2.UiManager;
import rs.lib.ui2.layout.TextStyle;
import rs.lib.unit.UnitSystems;
import rs.lib.util.Timer;

import yo.lib.YoApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.ForecastWeather;

public class ForecastPanel extends Container {
	
	public static int BUTTON_SELECTED_BACKGROUND = 16777215;
	public static float BUTTON_SELECTED_BACKGROUND_ALPHA = .8f;
	public static float BUTTON_HOVER_BACKGROUND_ALPHA = .4f;
	public static float BUTTON_PRESSED_BACKGROUND_ALPHA = .5f;
	public static float STRIPE_VECTOR_HEIGHT = 5;
	public static float SIDE_GAP = 120;
	public boolean isFixedWidth = false;
	public int topMargin = 0;
	public int sideMargin = 0;
	public boolean showSideFields = true;
	public float minCellWidth = 150;
	public int background = 16777215;
	public float backgroundAlpha = .5f;
	public HslColor tempHsl = new HslColor();
	public SpriteSheet smallWeatherIconMc;
	public static IntRect sHelperRect = new IntRect();
	
	private Location myLocation;
	private Moment myMoment;
	private Container myTileContainer;
	private DisplayObjectContainer myContent;
	private DisplayObjectContainer myScrolledContainer;
	private ColorRect myLeftField;
	private ColorRect myRightField;
	/**
	 * Tiles are created once per row position and kept here, so dropTiles only detaches them and
	 * the next updateContent reattaches the same objects; isToday is set only when the tile at
	 * index 0 is created.
	 */
	private ArrayList<Container> myDayTilesCache;
	/**
	 * When true, updateSelection scrolls the row so a newly selected tile comes into view.
	 */
	private boolean myIsAutoSwipeToSelection = false;
	private ListScroller mySwipeController;
	/**
	 * Days covered by forecast data, from findForecastDayCount; myDayCount below is the number of
	 * tiles actually laid out, which doLayout raises to a full page when fewer days fit.
	 */
	private int myForecastDayCount = 0;
	private int myDayCount = 0;
	private float myCellWidth;
	/**
	 * -1 means no day is selected; otherwise it is an index into the tile container's children.
	 */
	private int mySelectedDayIndex = -1;
	private DayTile mySelectedTile;
	private DisplayObjectContainer myContentContainer;
	/**
	 * Current date in the location's time zone, used as the date of tile 0 and as the base for the
	 * selected-day index.
	 */
	private Date myTodayDate;
	private int myPageCellCount;
	private float myTilesWidth;
	private Container myTimeBar;
	/**
	 * -1 disables the limit; otherwise tiles at or past this index but still inside the forecast
	 * get limitedDay set.
	 */
	private int myLimitedDayCount = -1;
	private boolean myIsRoundTop = false;
	private DayOutline myDayOutline;
	/**
	 * Set by afterTileFocused when a child tile gains or loses focus; with myIsFocused it decides
	 * whether onKey is registered.
	 */
	private boolean myIsTileFocused = false;
	private ColorRect mySelectionUnderline;
	private Timer myLiveDateChangeTimer;
	/**
	 * Tracks whether onKey is registered on stage.keyDispatcher, so it is added and removed
	 * exactly once per focus change and removed on stage removal.
	 */
	private boolean myIsFocusKeyListened = false;

	/**
	 * Builds the nesting myContentContainer, then myScrolledContainer (moved by scrolling), then
	 * myContent, which holds a non-wrapping TileContainer that lays tiles in one row plus the side
	 * fields added later.
	 */
	public ForecastPanel(Location location) {
		myLocation = location;
		name = "ForecastPanel";
		setInteractive(true);
		setFocusable(true);
		
		myMoment = new Moment(null);
		
		myDayTilesCache = new ArrayList<Container>();
		
		myContentContainer = new DisplayObjectContainer();
		addChild(myContentContainer);

		myScrolledContainer = new DisplayObjectContainer();
		myContentContainer.addChild(myScrolledContainer);
		
		myContent = new DisplayObjectContainer();
		myContent.name = "content";
		myScrolledContainer.addChild(myContent);
		
		TextStyle containerStyle = new TextStyle();
		containerStyle.fillParent = true;
		containerStyle.setMinWidth(0);
		TileContainer tileContainer = new TileContainer(containerStyle);
		tileContainer.setWrap(false);
		// Tiles out of view are hidden but keep their places, which updateTileVisibility reads.
		tileContainer.setSkipInvisible(false);
		myTileContainer = tileContainer;
		myTileContainer.name = "tileContainer";
		myContent.addChild(myTileContainer);
		
		YoApp app = YoApp.getInstance();
		
		smallWeatherIconMc = new SpriteSheet(app.uiAtlas.getRegions("weather_icon"));
	}
	
	@Override
	protected void doInit() {
		// The scroller attached to this panel turns drags into onSwipeScrollX offsets, which
		// reflectScrollX applies to myScrolledContainer.
		mySwipeController = new ListScroller();
		mySwipeController.onScroll.add(onSwipeScrollX);
		mySwipeController.onPageChange.add(onSwipeIndexChange);
		mySwipeController.isEnabled = true;
		mySwipeController.isDragging = true;
		mySwipeController.isReversed = true;
		mySwipeController.setSideMargin(sideMargin);
		mySwipeController.attach(this);
		// Each listener added here is removed in doDispose, including the two registered only in
		// debug builds.
		UnitSystems.getInstance().changed.add(onUnitSystemChange);	
		if (Log2.isDebug) {
			RsLocale.dispatcher.add(onLocaleChange);
			DateUtils.overrideEvent.add(onDebugGmtChange);
		}
		// The one-second delay is a placeholder; updateLiveDateChangeTimer sets the real delay and
		// starts the timer on each update.
		myLiveDateChangeTimer = new Timer(1000);
		myLiveDateChangeTimer.tickDispatcher.add(onLiveDateChangeTick);
		
		final UiManager uiManager = stage.getUiManager();
		final float uiScale = uiManager.scale;
		
		float height;
		// Height is 48 units on tablets and 70 on other devices, floored after scaling; for
		// example, a phone at scale 3 gets 210.
		height = (float) Math.floor(48 * uiScale);
		if  (!Constants2.isTablet) height = (float)Math.floor(70 * uiScale);
		
		setHeight(height);
	}
	
	@Override
	protected void doDispose() {
		// Null checks let dispose run safely when doInit never ran or dispose is called twice.
		if (mySwipeController != null) {
			mySwipeController.onPageChange.remove(onSwipeIndexChange);
			mySwipeController.onScroll.remove(onSwipeScrollX);
			mySwipeController.detach();
			mySwipeController.stop();
			mySwipeController = null;
		}
		UnitSystems.getInstance().changed.remove(onUnitSystemChange);	
		if (Log2.isDebug) {
			RsLocale.dispatcher.remove(onLocaleChange);
			DateUtils.overrideEvent.remove(onDebugGmtChange);
		}
		if (myLiveDateChangeTimer != null) {
			myLiveDateChangeTimer.tickDispatcher.remove(onLiveDateChangeTick);
			myLiveDateChangeTimer.stop();
		}
		myLocation = null;
	}
	
	/**
	 * Acts only on key-down and repeat actions, so each press moves one day. Left and right arrows
	 * are marked consumed; every other key passes through untouched.
	 */
	private EventListener onKey = new EventListener() {
		@Override
		public void onEvent (Event event) {
			KeyEventWrapper keyWrapper = (KeyEventWrapper)event;
			int keyCode = keyWrapper.getKeyEvent().getKeyCode();
			int action = keyWrapper.getKeyEvent().getAction();
			if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					onLeft(keyWrapper);
					keyWrapper.consumed = true;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					onRight();
					keyWrapper.consumed = true;
				}
			}
		}
	};
	
	/**
		Moves the moment one day back; when that reaches tomorrow or earlier, switches to live or passes the focus back.
	*/
	private void onLeft(KeyEventWrapper keyWrapper) {
		// Both values are local milliseconds in the moment's time zone, so stepping back from a
		// moment two days ahead lands on tomorrow, while stepping back from tomorrow falls into
		// the live branch.
		long now = DateUtils.toLocalMillis(DateUtils.nowPlusHours(myMoment.getTimeZone()));
		long tomorrow = now + DateUtils.MS_PER_DAY;
		long d = myMoment.getLocalTimeMs() - DateUtils.MS_PER_DAY;
		if (d <= tomorrow) {
			// A fresh press while already live gives focus away; a held key (repeat count above 0)
			// just stays live and does not leave the panel.
			if (myMoment.isLive() && keyWrapper.getKeyEvent().getRepeatCount() == 0) {
				stage.getUiManager().getFocusManager().releaseFocus();
			} else {			
				myMoment.setLive();
			}
		} else {
			myMoment.setLocalDay(d);
			myMoment.notifyChanged();
		}
	}

	/**
	 * There is no upper bound; the moment may move past the last tile, and findSelectedDayIndex
	 * then returns -1.
	 */
	private void onRight() {
		long d = myMoment.getLocalTimeMs() + DateUtils.MS_PER_DAY;
		myMoment.setLocalDay(d);
		myMoment.notifyChanged();
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// The outline is created once, only when the flag is on and the build is not embedded, and
		// stays hidden until updateFocusKeyListener shows it on focus.
		if (Constants2.showDayOutline && !Log2.isEmbedded && myDayOutline == null) {
			myDayOutline = new DayOutline(this);
			myDayOutline.setVisible(false);
			addChild(myDayOutline);
		}
		stage.getUiManager().updateEvent.add(onSchemeChange);
		myMoment.changeSignal.add(onMomentChange);
		myLocation.onChange.add(onLocationChange);
		// update runs before updateFocusKeyListener; the latter needs stage, which is set at this
		// point.
		update();
		updateFocusKeyListener();
	}

	@Override
	protected void doStageRemoved() {
		stage.getUiManager().updateEvent.remove(onSchemeChange);
		myMoment.changeSignal.remove(onMomentChange);
		myLocation.onChange.remove(onLocationChange);
		if (myIsFocusKeyListened) {
			stage.keyDispatcher.remove(onKey);
			myIsFocusKeyListened = false;
		}
		super.doStageRemoved();
	}
	
	private void update() {
		// A location without an id is a hard error; a location without info is skipped, because
		// time zone and today both come from info.
		if (myLocation.getId() == null) throw new RuntimeException("locationId is null");
		if (myLocation.getInfo() == null) return;
		
		updateLiveDateChangeTimer();

		myTodayDate = createTodayDate();
		// Must follow createTodayDate, because the forecast day count is measured from
		// myTodayDate.
		myForecastDayCount = findForecastDayCount();
		
		invalidateAll();
	}
	
	@Override
	public void setVisible(boolean value) {	
		if (this.isVisible() != value ) { 
			super.setVisible(value);
			if (parent == null) return;
			// A hidden panel skips layout, so showing it again recomputes today and the day count
			// in case they went stale while hidden.
			if (value) update();
		 }
	}

	private EventListener onLocationChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta) ((ValueEvent)event).value;
			// Only whole, info or forecast changes matter; other weather deltas leave the row as
			// is.
			if (delta.all || delta.info || (delta.weather != null && (delta.weather.all || delta.weather.forecast))) {
				update();
			}

		}
	};
	
	
	
	private EventListener onMomentChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			updateSelection();
		}
	};
	
	private EventListener onLiveDateChangeTick = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			update();
		}
	};
	
	private EventListener onLocaleChange = new EventListener() {
		
		@Override
		public void onEvent (Event event) {
			// Deferred through the thread controller; dropping the tiles makes the next layout
			// reattach and revalidate every tile with the new locale text.
			getThreadController().invokeLater(new Runnable() {
				
				@Override
				public void run () {
					dropTiles();
					invalidateAll();
				}
			});

		}
	};
	
	private EventListener onUnitSystemChange = new EventListener() {
		
		@Override
		public void onEvent (Event event) {
			getThreadController().invokeLater(new Runnable() {
				
				@Override
				public void run () {
					dropTiles();
					invalidateAll();
				}
			});
		}
	};
	
	private EventListener onSwipeScrollX = new EventListener() {

		@Override
		public void onEvent(Event event) {
			reflectScrollX(mySwipeController.getOffset());
		}
	};
	
	private EventListener onSwipeIndexChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
		}
	};

	private EventListener onDebugGmtChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			getThreadController().invokeLater(new Runnable() {

				@Override
				public void run() {
					// A GMT override changes "now", so today is recomputed before the tiles are
					// rebuilt.
					myTodayDate = createTodayDate();
					dropTiles();
					invalidateAll();
				}
			});
		}
	};

	private EventListener onSchemeChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};
	
	private void updateColor() {
		// Side fields and outline may not exist yet; updateContent calls this again after creating
		// the fields.
		if (stage == null) return;
		UiManager scheme = stage.getUiManager();
		if (myLeftField != null) {
			myLeftField.setColor(scheme.getInt("darkBackgroundColor"));
			myLeftField.setAlpha(scheme.getFloat("backgroundAlpha"));
		}
		if (myRightField != null) {
			myRightField.setColor(scheme.getInt("darkBackgroundColor"));
			myRightField.setAlpha(scheme.getFloat("backgroundAlpha"));
		}
		if (myDayOutline != null) {
			myDayOutline.setColor(scheme.getInt("focusColor"));
		}
	}
	
	@Override
	protected void doLayout() {
		// Hidden or off-stage panels do no layout; setVisible and doStageAdded trigger update to
		// catch up.
		if (!isVisible() || stage == null) return;
		
		float uiScale = stage.getUiManager().scale;
		
		if (myIsAllInvalid || myIsSizeInvalid) {
			// Minimum cell width is 74 units on tablets, 94 on wide phone stages and 114 on other
			// phones.
			minCellWidth = (float)Math.floor(74 * uiScale);
			if (!Constants2.isTablet) {
				if (stage.isWide()) {
					minCellWidth = (float)Math.floor(94 * uiScale);
				} else {
					minCellWidth = (float)Math.floor(114 * uiScale);
				}
			}
	
			//если количество дней прогноза меньше, чем резмер виджета - мы показываем все равномерно, 
			//если больше - создаем разворачиваемые страницы по столько ячеек
			int pageCellCount = (int)Math.floor((getWidth() - minCellWidth / 2) / minCellWidth);   // 0.5 cell is left at the end
	
			myDayCount = myForecastDayCount;
			// Default: cells sized so half a cell peeks at the edge. Example: width 1080, minimum
			// 342 gives a page count of floor(909/342) = 2 and cells of 1080/2.5 = 432 with 216
			// overscroll.
			myCellWidth = getWidth() / (pageCellCount + (float)0.5);
			float overscroll = myCellWidth / 2;
			// When the forecast fits on one page, or width is fixed, the row becomes exactly one
			// page of equal cells with no overscroll (two cells of 540 in the example above), even
			// if that means more tiles than forecast days.
			if (isFixedWidth || myDayCount <= pageCellCount) {
				myDayCount = pageCellCount;
				myCellWidth = getWidth() / pageCellCount;
				overscroll = 0;
			}
			if (myPageCellCount != pageCellCount) {
				myPageCellCount = pageCellCount;
			}
	
			myTileContainer.setHeight(getHeight());
			updateContent();
			myTileContainer.validate();
			
			// In right-to-left locales, the tile container is anchored at the right edge;
			// updateTileVisibility and layoutMargins assume this.
			float tx = RsLocale.rightToLeft ? getWidth() : 0;
			myTileContainer.setX(tx);

			mySwipeController.setCellCount(myDayCount);
			mySwipeController.setCellSize(myCellWidth);
			mySwipeController.setCellsPerPage(myPageCellCount);
			mySwipeController.setOverscroll(overscroll);
			mySwipeController.setViewportSize(getWidth());
	
			// Selection runs after the scroller has the new cell geometry, so revealSelectionFar
			// scrolls with current sizes.
			updateSelection();
			revealSelectionFar();
		}

		if (Log2.isLayoutDebug) {
		}
		
		if (myHitRect == null) {
			myHitRect = new IntRect(0, 0, getWidth(), getHeight());
		} else {
			myHitRect.width = getWidth();
			myHitRect.height = getHeight();
		}
	}
	
	
	private void updateContent() {
		// Reuses existing children, takes missing ones from the cache or creates them, then
		// assigns each tile its width and its day.
		float timeZone = myLocation.getInfo().getTimeZone();
		Date date = DateUtils.cloneDate(myTodayDate);
		int n = myDayCount;
		Container container = myTileContainer;
		// Trims surplus children when the day count shrinks; a count of 0 leaves the children in
		// place.
		if (n != -1 && n != 0) {
			while(container.children.size() > n) {
				container.removeChild(container.getChildAt(container.children.size() - 1));
			}
		}
		// Left and right fields are created together and only once; layoutMargins checks only the
		// left one for that reason.
		if (myLeftField == null && showSideFields) {
			myLeftField = createMargin();
			myLeftField.name = "leftMargin";
			myLeftField.setHeight(myTileContainer.getHeight());
			myContent.addChild(myLeftField);
			
			myRightField = createMargin();
			myRightField.name = "rightMargin";
			myRightField.setHeight(myTileContainer.getHeight());
			myContent.addChild(myRightField);
			updateColor();
		}
		float x = 0;
		for (int i = 0; i < n; i++) {
			DayTile tile;
			if (i < container.children.size()) {
				tile = (DayTile)container.getChildAt(i);
			} else {
				
				DayTile t = null;
				if (i < myDayTilesCache.size()) {
					t = (DayTile)myDayTilesCache.get(i);
				} else {
					t = new DayTile(this);
					t.isToday = i == 0;
					t.setVisible(false);
					myDayTilesCache.add(t);
				}
				container.addChild(t);
				tile = t;
			}
			// A missing tile aborts the rest of the pass after logging, leaving later tiles unset.
			if (tile == null) {
				Log2.warn("ForecastPanel.updateContent(), tile is null, i=" + i + ", this.update skipped, date=" + date);
				return;
			}
			// Tile edges are floored running totals, so widths are whole pixels that add up
			// without gaps. With 432.5 per cell, tile 0 gets 432 and tile 1 gets 865 - 432 = 433.
			float newX = (float)Math.floor(x + myCellWidth);
			int w = (int)(newX - (float)Math.floor(x));
			x = x + myCellWidth;
			tile.firstTile = i == 0;
			tile.lastTile = i == n - 1;
			tile.setWidth(w);
			
			tile.setHeight(myTileContainer.getHeight());
			tile.limitedDay = myLimitedDayCount != -1 && i >= myLimitedDayCount && i < myForecastDayCount;
			
			Moment moment = tile.getMoment();
			moment.setTimeZone(timeZone);
			moment.setLocalDay(date);
			// Each tile's moment is fixed to its local day; tile i shows today plus i days.
			moment.setLocalLock(true);
			moment.notifyChanged();
			tile.invalidateContent();
			tile.validate();
			
			date.setTime(date.getTime() + DateUtils.MS_PER_DAY);

		}
		// Unrounded total width; the right field starts at its floor.
		myTilesWidth = x;
		layoutMargins();
		
		container.invalidate();
		// The container is validated before visibility is computed, because updateTilesVisibility
		// reads tile positions.
		container.validate();
		
		updateTilesVisibility();
	}
	
	private ColorRect createMargin() {
		float uiScale = stage.getUiManager().scale;
		ColorRect rect = new ColorRect();
		// The height of 40 is temporary; updateContent sets the field to the tile container's
		// height right after.
		rect.setSize(sideMargin, 40);
		return rect;
	}
	
	private void reflectScrollX(float x) {
		// Floored so tiles are drawn at whole-pixel offsets while scrolling.
		myScrolledContainer.setX((float)Math.floor(x));
		updateTilesVisibility();
	}
	
	/**
	 * Only detaches tiles; they stay in myDayTilesCache for reuse.
	 */
	private void dropTiles() {
		Container container = myTileContainer;
		while(container.children.size() != 0) {
			container.removeChild(container.getChildAt(container.children.size() - 1));
		}
	}
	
	private void updateTilesVisibility() {
		Container container = myTileContainer;
		for (int i = 0; i < myDayCount; i++) {
			DayTile tile = (DayTile)container.getChildAt(i);
			if (tile == null) {
				Log2.warn("ForecastPanel, tile missing, i=" + i);
			} else {
				// A pressed tile keeps its current visibility, so a tile under the pointer is not
				// hidden while it is being pressed.
				if (!tile.isPressed()) {
					updateTileVisibility(tile);
				}
			}
		}
	}

	public void updateTileVisibility(DayTile tile) {
		float margin = 0;
		// The tile's position in panel coordinates; it counts as visible unless it lies wholly
		// left of 0 or starts at or past the panel width.
		float x = myScrolledContainer.getX() + myTileContainer.getX() + tile.getX();
		if (RsLocale.rightToLeft) {
			x = myScrolledContainer.getX() + getWidth() + tile.getX();
		}

		boolean v = x + tile.getWidth() < 0 + margin || x > getWidth() - margin;
		v = !v;
		if (tile.isVisible() != v) {
			tile.setVisible(v);
			if (v) {
				// Tiles that become visible are validated, so they draw with current content.
				tile.validate();
			}
		}
	}

	private void layoutMargins() {
		boolean rightToLeft = RsLocale.rightToLeft;
		if (myLeftField != null) {
			float fx = (float)Math.floor(-myLeftField.getWidth());
			// The left field sits just before the first tile and the right one just after the
			// last; in right-to-left locales, their positions mirror around the container anchored
			// at the right.
			if (rightToLeft) fx = myTileContainer.getX() - myTileContainer.getWidth() - (float)Math.floor(myLeftField.getWidth());
			myLeftField.setX(fx);
			
			
			float x = (float)Math.floor(myTilesWidth);
			if (rightToLeft) x = myTileContainer.getX();
			myRightField.setX(x);
		}
	}
	
	private void updateSelection() {
		int selectedDayIndex = findSelectedDayIndex();
		// Unchanged selection is a no-op, but an unselected state (-1) is always re-evaluated.
		if (mySelectedDayIndex != -1 && mySelectedDayIndex == selectedDayIndex) return;
		int selIdx = selectedDayIndex;
		if (selectedDayIndex == -1) selIdx = -1;
		DayTile selectedTile = null;
		if (selIdx != -1 && myTileContainer.children.size() != 0) {
			selectedTile = (DayTile)myTileContainer.getChildAt(selIdx);
		}
		
		if (mySelectedTile != selectedTile) {
			
			if (mySelectedTile != null) {
				mySelectedTile.setSelected(false);
			}
			
			if (selectedTile != null) {
				selectedTile.setSelected(true);
			} else {
				// An index with no matching tile, such as before the tiles exist, is stored as no
				// selection.
				selectedDayIndex = -1;
			}
			
			mySelectedTile = selectedTile;
			mySelectedDayIndex = selectedDayIndex;
			
			if (selectedTile != null && myIsAutoSwipeToSelection) {
				revealSelectionFar();
			}

			layoutSelection();
		}
	}
	private void layoutSelection () {
		DayTile tile = mySelectedTile;
		float uiScale = stage.getUiManager().scale;
		if (mySelectionUnderline != null) {
			mySelectionUnderline.setVisible(tile != null);
			if (tile != null) {
				int height = (int)(2 * uiScale);
				mySelectionUnderline.setX(tile.getX() - tile.paddingLeft);
				mySelectionUnderline.setY(getHeight() - height);
				mySelectionUnderline.setSize(tile.getWidth() + tile.paddingLeft + tile.paddingRight, height);
			}
		}
		layoutMargins();
		// While the panel or a tile has focus, focus follows the selection to the new tile; with
		// no selection, a previously focused tile hands focus back to the panel.
		if (myIsFocused || myIsTileFocused) {
			if (mySelectedTile != null) {
				mySelectedTile.setFocused(true);
			} else {
				if (myIsTileFocused) setFocused(true);
			}
			if (myDayOutline != null) myDayOutline.update();
		}
	}

	public void resetPage() {
		if (mySwipeController == null) {
			Log2.warn("ForecastPanel.resetPage(), mySwipeController missing, skipped");
		} else {
			mySwipeController.scrollToPage(0);
		}
	}

	private int findSelectedDayIndex() {
		// Day offset of the moment from today, valid only within the laid-out tiles; a moment two
		// days ahead gives 2, and a past day gives -1.
		Date date = myMoment.getEffectiveLocal();
		long deltaDay = DateUtils.differenceInDays(date, myTodayDate);
		if (deltaDay < 0 || deltaDay > myDayCount - 1) {
			return -1;
		}
		return (int)deltaDay;
	}
	
	private int findForecastDayCount() {
		int dayCount = 0;
		ForecastWeather forecast = myLocation.weather.forecast;
		DateRange rangeGtm = forecast.getTimeRangeGmt();
		if (rangeGtm != null) {
			// The finish time, when present, overrides the range end; it is then shifted by the
			// location's time-zone hours to local time.
			Date end = forecast.getFinishTime();
			if (end == null) end = rangeGtm.end;
			float timeZone = myLocation.getInfo().getTimeZone();
			end = DateUtils.addHours(DateUtils.cloneDate(end), timeZone);
			Date start = myTodayDate;
			int forecastDayCount;
			// A last day ending at 15:00 or earlier counts as incomplete and is dropped. Example:
			// with today Monday, an end on Thursday at 12:00 counts three days, while one at 18:00
			// counts four.
			if (end.getHours() <= 15) end.setDate(end.getDate() - 1);
			forecastDayCount = (int)DateUtils.differenceInDays(end, start) + 1;
			dayCount = forecastDayCount;
			if (dayCount <= 0) dayCount = 0;
		}
		return dayCount;
	}
	
	private Date createTodayDate() {
		float timeZone = myLocation.getInfo().getTimeZone();
		Date today = DateUtils.nowPlusHours(timeZone);
		ForecastWeather forecast = myLocation.weather.forecast;
		// Debug builds and locations without a forecast range always use the clock as is.
		if (forecast.getTimeRangeGmt() == null || Log2.isDebug) {
			return today;
		}
		Date start = DateUtils.cloneDate(forecast.getTimeRangeGmt().start);
		start = DateUtils.addHours(start, timeZone);
		long daysPassed = DateUtils.differenceInDays(start, today);
		// When differenceInDays(start, today) exceeds 5, the device clock is treated as wrong and
		// the forecast start becomes today.
		if (daysPassed > 5) {
			Log2.info("Date is setWrong on computer probably");
			today = start;
		}
		return today;
	}

	public void setAutoSwipeToSelection(boolean value) {
		if (myIsAutoSwipeToSelection != value) {
			myIsAutoSwipeToSelection = value;
			if (value) {
				revealSelectionFar();
			}
		}
	}

	public void onTileTap(DayTile tile) {
		revealSelectionFar();
	}

	private void revealSelectionFar() {
		if (mySwipeController == null || mySelectedDayIndex == -1) return;
		
		int index = mySelectedDayIndex;
		// The scroller returns early when cellVisibility reports 0. Otherwise, it moves the target
		// by viz times one page less a cell, clamped to the row. Example: index 5, viz 1 and three
		// cells per page scroll to cell 7.
		float viz = mySwipeController.cellVisibility((float)index);
		if (index == -1) {
			mySwipeController.snapToPage();
		}
		else if (viz == 0) {
			return;
		}
		else {
			int cell = (int)(index + viz * (myPageCellCount - 1));
			if (cell < 0) cell = 0;
			if (cell > myDayCount - 1) cell = myDayCount - 1;
			mySwipeController.scrollToCell(cell);
		}
		
		
	}

	private void updateLiveDateChangeTimer() {
		// The timer is stopped first, so each update re-arms it once; each tick calls update,
		// which schedules the following midnight.
		myLiveDateChangeTimer.stop();
		Date now = DateUtils.nowPlusHours(myMoment.getTimeZone());
		long delay = findNextDateDelayMs(now);
		
		myLiveDateChangeTimer.setDelay(delay);
		myLiveDateChangeTimer.start();
	}

	private long findNextDateDelayMs(Date now) {
		long timeMs = DateUtils.toLocalMillis(now);
		timeMs += DateUtils.MS_PER_DAY;
		// one second past the start of the next day
		timeMs += 1000;
		// Example: at 22:30 local time, the delay is 1 h 30 min plus 1 s.
		long delay = timeMs - now.getTime();
		return delay;
	}

	public void setLimitedDayCount(int value) {
		if (myLimitedDayCount != value) {
			myLimitedDayCount = value;
			// Dropping tiles forces every tile to be re-flagged with limitedDay on the next
			// layout.
			invalidate();
			dropTiles();
		}
	}

	public void setRoundTop(boolean value) {
		if (myIsRoundTop != value) {
			myIsRoundTop = value;
			invalidateAll();
			dropTiles();
		}
	}
	
	public boolean isRoundTop () {
		return myIsRoundTop;
	}
	
	public Location getLocation() {
		return myLocation;
	}

	public Moment getMoment() {
		return myMoment;
	}

	public Container getTileContainer() {
		return myTileContainer;
	}

	@Override
	public void setFocused(boolean value) {
		// Focusing while a tile is selected gives focus to that tile instead of the panel, so
		// myIsFocused stays false and the tile reports back through afterTileFocused.
		if (myIsFocused != value) {
			if (!value) {
				super.setFocused(false);
			} else {
				if (mySelectedTile == null) {
					super.setFocused(true);
				} else {
					mySelectedTile.setFocused(true);
				}
			}
			
			
			updateFocusKeyListener();
		}
	}
	
	public void afterTileFocused(boolean value) {
		myIsTileFocused = value;
		updateFocusKeyListener();
	}

	private void updateFocusKeyListener() {
		if (stage == null) return;
		// onKey is registered only while the panel or a tile has focus, and the outline's
		// visibility follows the same state.
		boolean value = myIsFocused || myIsTileFocused;
		if (myIsFocusKeyListened != value) {
			myIsFocusKeyListened = value;
			if (myDayOutline != null) myDayOutline.setVisible(value);
			if (value) {
				
				stage.keyDispatcher.add(onKey);
			} else {
				
				stage.keyDispatcher.remove(onKey);
			}
		}
	}

	public void setTimeBar(Container container) {
		myTimeBar = container;
	}
	
	/**
	 * Requires setTimeBar to have been called first.
	 */
	public int getTimeBarHeight() {
		return (int)myTimeBar.getHeight();
	}

	public DayTile getSelectedTile() {
		return mySelectedTile;
	}

}
