/*
 * Builds a phone-sized weather inspector: a header with time, temperature and wind, then named
 * detail parts that doLayout flows two per row across swipeable pages. Parts are created lazily by
 * name through a static name-to-class table and cached per instance. Model, unit and locale events
 * refresh the parts and invalidate. doLayout then places everything, adds or drops pages,
 * positions the crumb bar and sets the inspector's own height. Swipe controller events move the
 * scrolled container and update the crumb selection.
 */
package yo.lib.ui.inspector.phone;

import java.util.HashMap;
import java.util.Map;

import rs.lib.AppContext;
import rs.lib.Log2;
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

public class PhoneInspector extends Inspector {

    public static final int FONT_COLOR = 0xffffff;
    public static final float HGAP = 4;
    private static final int HEADER_ROW_COUNT = 2;
    /**
     * Maps each flow item name to its part class. createPart instantiates from this table, so
     * every name in the flow list needs an entry here.
     */
    private static Map<String, Class<?>> ourNameToPartClass = new HashMap<String, Class<?>>();
    /**
     * Order in which detail items are laid out. doLayout checks the "sunRise" entry so it never
     * starts on a page with fewer than two free slots.
     */
    private static String[] myFlowItemsModel = new String[] {
            "description", "feelsLike", "pressure", "water", "humidity", "uvIndex", "visibility", "dewPoint", "updateTime", "provider",
            "sunRise", "sunSet", "dayLength", "moonPhase" };

    private TimePart myTimePart;
    private WindPart myWindPart;
    private TemperaturePart myTemperaturePart;
    private Container myMainPage;
    private int myHeaderHeight;
    public TextStyle fontStyle;
    public TextStyle temperatureFontStyle;
    public TextStyle windFontStyle;
    public int fontColor = 0xffffff;
    public TextStyle smallFontStyle;
    /**
     * Cache of the flow parts made by requestPart; they stay here across layouts until dispose
     * clears it.
     */
    private Map<String, PhoneInspectorPart> myNameToPart = new HashMap<String, PhoneInspectorPart>();

    private EventListener onMomentModelChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            MomentModelDelta d = (MomentModelDelta)((ValueEvent)event).value;
            // A full or location change re-evaluates where the provider item goes before
            // refreshing; a weather or day change only refreshes part contents.
            if (d.all || d.location!=null) {
                totalUpdate();
            }
            else
            if (d.all || d.weather || d.day) {
                updateParts();
            }
        }
    };

    private EventListener onUnitSystemChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // The refresh is queued on the thread controller instead of running inside the event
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

    static {
        ourNameToPartClass.put("description", DescriptionPart.class);
        ourNameToPartClass.put("feelsLike", FeelsLikePart.class);
        ourNameToPartClass.put("pressure", PressurePart.class);
        ourNameToPartClass.put("humidity", HumidityPart.class);
        ourNameToPartClass.put("water", WaterPart.class);
        ourNameToPartClass.put("uvIndex", UvIndexPart.class);
        ourNameToPartClass.put("visibility", VisibilityPart.class);
        ourNameToPartClass.put("dewPoint", DewPointPart.class);
        ourNameToPartClass.put("updateTime", UpdateTimePart.class);
        ourNameToPartClass.put("provider", ProviderPart.class);
        ourNameToPartClass.put("sunRise", SunrisePart.class);
        ourNameToPartClass.put("sunSet", SunsetPart.class);
        ourNameToPartClass.put("dayLength", DayLengthPart.class);
        ourNameToPartClass.put("moonPhase", MoonPhasePart.class);
    }

    public PhoneInspector(MomentModel momentModel) {
        super(momentModel);
        this.name = "PhoneInspector";

        // Rows on each later page; the front page gets two fewer, as computed in doLayout.
        myFlowRowCount = 4;

    }

    @Override
    protected void doInit() {
        super.doInit();

        float scale = this.stage.getUiManager().dpiScale;
        ((HorizontalLayout)myScrolledContainer.getLayout()).setPadding(4*scale);

        mySwipeController.onScrollXChange.add(onSwipeScrollX);
        mySwipeController.onSelectedIndexChange.add(onSwipeIndexChange);
        // Starts on page 0 with one visible page and no scroll. The main page added below becomes
        // myPages index 0, which doLayout treats as the front page.
        mySwipeController.setSelectedIndex(0);
        mySwipeController.setVisiblePageCount(1);
        mySwipeController.setScrollX(0);

        myMainPage = createMainPage();
        myPages.add(myMainPage);
        myScrolledContainer.addChild(myMainPage);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if (mySwipeController!=null) {
            // Listeners are removed before the controller is disposed. Attached parts are then
            // detached and the cache cleared, so no part still points at the disposed children.
            mySwipeController.onSelectedIndexChange.remove(onSwipeIndexChange);
            mySwipeController.onScrollXChange.remove(onSwipeScrollX);
            mySwipeController.dispose();
        }

        for(Map.Entry<String, PhoneInspectorPart> v : myNameToPart.entrySet()) {
            PhoneInspectorPart p = v.getValue();
            if (p.isAttached()) p.detach();
        }
        myNameToPart.clear();
        super.doBeforeChildrenDispose();
    }

    private Container createMainPage() {
        float scale = this.stage.getUiManager().dpiScale;

        Container o = new Container();

        myHeaderHeight = (int)(40*scale);

        myTimePart = new TimePart();
        myTimePart.attach(this, o);

        myTemperaturePart = new TemperaturePart();
        myTemperaturePart.attach(this, o);

        myWindPart = new WindPart();
        myWindPart.attach(this, o);

        return o;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();

        myMomentModel.onChange.add(onMomentModelChange);
        UnitSystems.getInstance().changed.add(onUnitSystemChange);

        // The locale listener is registered only when Log2.enabled, and removal uses the same
        // condition so adding and removing stay paired.
        if (Log2.enabled) RsLocale.dispatcher.add(onLocaleChange);

        // Brings every part in line with the model as soon as the listeners are in place.
        totalUpdate();
    }

    @Override
    protected void doStageRemoved() {
        myMomentModel.onChange.remove(onMomentModelChange);
        UnitSystems.getInstance().changed.remove(onUnitSystemChange);

        if (Log2.enabled) RsLocale.dispatcher.remove(onLocaleChange);

        super.doStageRemoved();
    }

    @Override
    protected void doSchemeChange() {

        // Forwards the scheme change to temperature, wind and each flow part that is currently
        // attached; cached parts that are detached are skipped.
        myTemperaturePart.onSchemeChange();
        myWindPart.onSchemeChange();
        for(Map.Entry<String, PhoneInspectorPart> v : myNameToPart.entrySet()) {
            PhoneInspectorPart p = v.getValue();
            if (p.isAttached()) p.onSchemeChange();
        }
    }

    @Override
    protected void doLayout () {

        // Layout needs the stage for the dpi scale and the main page from doInit; until both exist
        // it does nothing.
        if (!(stage != null && myMainPage != null)) return;

        float scale = this.stage.getUiManager().dpiScale;
        float hgap = HGAP*scale;
        float vgap = 10 * scale;

        // Content width between the horizontal gaps on both sides.
        float w = getWidth() - 2 * hgap;
        float h0 = 0;

        float timeW = 95 * scale;
        // Without 24-hour format the time area is widened: at scale 2 it is 190 wide, or 240 when
        // the format is not 24-hour.
        if (!(AppContext.getInstance().getTimeFormat().is24Hour())) timeW += 25*scale;


        DisplayUtil.setSize2(myTimePart.getView(), timeW, 37 * scale);
        myTimePart.getView().setX((float)Math.floor(0));
        myTimePart.getView().setY((float)Math.floor(h0));

        float padding = 4*scale;
        float tempGap = 82 * scale;

        float x = w/2 - DisplayUtil.getWidth2(myTemperaturePart.getView())/2;
        DisplayUtil.getHeight2(myTemperaturePart.getView());
        float y = h0 - padding;

        DisplayObject o = myTemperaturePart.getView();
        // The temperature view is centered only while it is a child of the main page; otherwise
        // its position is left as it is.
        if (o.parent == myMainPage) {
            o.setX((float) Math.floor(x));
            o.setY((float) Math.floor(y));
        }

        // Wind gets half the width left after reserving 82*scale for temperature and is then
        // right-aligned; for example, width 400 at scale 1 gives (400-82)/2 = 159.
        DisplayUtil.setSize2(myWindPart.getView(), (getWidth() - tempGap) / 2, myHeaderHeight);
        DisplayUtil.validateDisplayObject(myWindPart.getView());

        float x1 = w - DisplayUtil.getWidth2(myWindPart.getView());
        myWindPart.getView().setX((float)Math.floor(x1));
        myWindPart.getView().setY((float)Math.floor(h0));

        PhoneInspectorPart part;
        DisplayObject view;
        float y0 = myHeaderHeight;
        int rowNum = 0;
        // The front page, which starts below the header, has two rows fewer than later pages, plus
        // one when the provider goes there: with myFlowRowCount 4 that is 2 or 3 rows.
        int rowCount = (myFlowRowCount - 2) + (myIsProviderOnFrontPage ? 1 : 0);
        int pageNum = 0;
        int columnNum = 0;
        int maxRowH = 0;
        int itemsCount = myFlowItemsModel.length;
        int vGapInt = (int)(4*scale);

        PhoneInspectorPart provideritem = requestPart("provider");
        boolean providerItemUsed = false;
        Container page = null;
        for(int i = 0; i < itemsCount; i++) {
            // the provider item takes the last slot of the front page
            boolean drawBlankItem = myIsProviderOnFrontPage && pageNum==0 && rowNum==rowCount - 1 && columnNum==1;
            part = requestPart(myFlowItemsModel[i]);
            if (!drawBlankItem) {
                // When the provider's own list entry comes up after it was already placed early,
                // it is skipped.
                if (part==provideritem && providerItemUsed) continue;
            }
            else if (!providerItemUsed) {
                // Stepping i back makes this index be placed on the next pass. For example, with 3
                // front rows, description through humidity fill five slots and the provider takes
                // the sixth. The page then breaks, and uvIndex opens page 1.
                i--;
                providerItemUsed = true;
                part = provideritem;
            }

            // Pages from earlier layouts are reused by index; a new page is created and added only
            // when the flow runs past them.
            if (pageNum<myPages.size()) {
                page = myPages.get(pageNum);
            }
            else {
                page = new Container();
                myScrolledContainer.addChild(page);
                myPages.add(page);
            }

            if (!part.isAttached()) {
                part.attach(this, page);
            }

            view = part.getView();
            // A hidden view takes no slot, because the column counter is not advanced for it.
            if (!view.isVisible()) continue;

            // A reused part may still sit on another page from an earlier layout, so its view is
            // moved to the current page.
            if (view.parent != page) {
                view.parent.removeChild(view);
                page.addChild(view);
            }

            if (view instanceof Container) {
                ((Container)view).validate();
            }

            // Column 0 is left-aligned at hgap; column 1 is right-aligned so its right edge sits
            // hgap inside w.
            if (columnNum==0) {
                view.setX((float)Math.floor(hgap));
            }
            else {
                view.setX((float)Math.floor(w - DisplayUtil.getWidth2(view) - hgap));
            }

            view.setY(y0);

            maxRowH = (int)Math.max(maxRowH, DisplayUtil.getHeight2(view));

            columnNum++;
            // A full row moves y0 below its tallest view plus the vertical gap, and h0 records
            // that row's bottom as the page height so far.
            if (columnNum==2) {
                rowNum++;
                columnNum = 0;
                h0 = y0 + maxRowH;
                y0 = h0 + vGapInt;
                maxRowH = 0;
            }

            // A page ends when its rows are full and items still remain.
            boolean hasToBreak = rowNum == rowCount && i+1 < itemsCount;
            if (!hasToBreak) {
                // Free slots left on this page: with 4 rows, rowNum 3 and columnNum 1, 8 - 7 = 1
                // slot is left, so a following sunRise moves to a new page.
                int remainderElemenCount = rowCount*2 - (rowNum*2 + columnNum);
                String nextItem = i + 1 < myFlowItemsModel.length ? myFlowItemsModel[i + 1] : null;

                hasToBreak = CoreUtil.equalsNullSafe(nextItem, "sunRise") && remainderElemenCount < 2;
            }

            if (hasToBreak) {
                // The finished page is sized to the bottom of its last full row. Later pages use
                // the full myFlowRowCount and start one gap below the top.
                page.setSize(w, h0);
                page.validate();
                rowNum = 0;
                rowCount = myFlowRowCount;
                pageNum++;
                y0 = vGapInt;
                h0 = 0;
                columnNum = 0;
            }
        }

        // The last page's height includes any partly filled row through maxRowH.
        page.setSize(w, y0 + maxRowH);
        page.validate();

        int pagesCount = myPages.size();
        // Pages after the last one used are removed; i and the count step back because each
        // removal shifts the later pages down.
        for(int i = pageNum + 1; i < pagesCount; i++) {
            Container pg = myPages.get(i);
            myScrolledContainer.removeChild(pg);
            myPages.remove(i);
            pagesCount--;
            i--;
        }

        ((HorizontalLayout)myScrolledContainer.getLayout()).setGap(vgap);

        mySwipeController.setGap(vgap);
        mySwipeController.setPageWidth(getWidth() - 2 * hgap);
        myScrolledContainer.invalidate();
        mySwipeController.setPageCount(myPages.size());

        myScrolledContainer.validate();
        // Only page 0's height plus 4*scale decides where the crumb bar sits and how tall the
        // inspector is.
        int pg1H = (int) (myPages.get(0).getHeight() + 4 * scale);

        int nextTop;
        if (myCrumbBar!=null) {
            myCrumbBar.setCount(myPages.size());
            myCrumbBar.setWidth(getWidth());
            myCrumbBar.validate();
            y0 = pg1H;
            int crumbH = (int)myCrumbBar.getHeight();
            // With the provider on the front page, the crumb bar is pulled up by 80% of its height
            // and adds only the rest: a bar 20 high moves up 16 and adds 4.
            if (myIsProviderOnFrontPage) {
                float cut = crumbH*0.8f;
                y0 -= cut;
                crumbH = (int)(crumbH - cut);
            }
            myCrumbBar.setY(y0);
            nextTop = crumbH + pg1H;
        }
        else {
            nextTop = (int)(pg1H + 4 * scale);
        }

        // If pages were dropped, the selection moves back to the last remaining page.
        if (mySwipeController.getSelectedIndex() > myPages.size() - 1) mySwipeController.scrollToIndex(myPages.size() - 1);

        if (allowClip) {
            myHelperRect.x = 0;
            myHelperRect.y = 0;
            myHelperRect.width = getWidth();
            myHelperRect.height = nextTop;
            setClipRect(myHelperRect);
        }

        DisplayUtil.setSize2(skin, getWidth(), nextTop);
        // The inspector's height becomes nextTop, so only page 0 and the crumb bar count toward
        // it.
        setSizeInternal(getWidth(), nextTop, false);
    }

    private void totalUpdate() {
        String providerId = myMomentModel.location.weather.current.getLastResponseProviderId();

        // The provider item goes on the front page only for the two listed provider ids; a null id
        // matches neither.
        myIsProviderOnFrontPage = CoreUtil.equalsNullSafe(providerId, "wunderground") || CoreUtil.equalsNullSafe(providerId, "owm");

        updateParts();
    }

    private void updateParts() {

        myTemperaturePart.update();
        myWindPart.update();
        for(Map.Entry<String, PhoneInspectorPart> v : myNameToPart.entrySet()) {
            PhoneInspectorPart p = v.getValue();
            if (p.isAttached()) p.update();
        }
        // New contents can change part sizes, so layout is requested again.
        invalidate();
    }

    public TextField createSimpleTextField() {
        return createSimpleTextField("");
    }

    /**
     * Returns a field in fontStyle colored with fontColor; each part sets the text in its own
     * update.
     */
    public TextField createSimpleTextField(String text) {

        TextField txt = new TextField(fontStyle);
        txt.setColor(fontColor);

        return txt;
    }

    @Override
    protected TextField doGetTemperatureTxt() {
        return (TextField) myTemperaturePart.getView();
    }

    private EventListener onSwipeScrollX = new EventListener() {
        @Override
        public void onEvent(Event event) {
            reflectScrollX(mySwipeController.getScrollX());
        }
    };

    /**
     * Adds to the swipe offset the same 4*scale left padding that the scrolled container's layout
     * uses.
     */
    private void reflectScrollX(float offset) {
        float scale = this.stage.getUiManager().dpiScale;
        float x = 4 * scale;
        myScrolledContainer.setX((float)Math.floor(x + offset));
    }

    private EventListener onSwipeIndexChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (myCrumbBar!=null) myCrumbBar.setSelectedIndex(mySwipeController.getSelectedIndex());
            onPageChange.dispatch(null);
        }
    };

    /**
     * Returns the cached part for a name, creating and caching it on first request; the part is
     * not attached here.
     */
    private PhoneInspectorPart requestPart(String name) {
        PhoneInspectorPart part = myNameToPart.get(name);
        if (part == null) {
            part = createPart(name);
            myNameToPart.put(name, part);
        }
        return part;
    }

    private PhoneInspectorPart createPart(String name) {
        PhoneInspectorPart part;
        Class<?> clazz = ourNameToPartClass.get(name);
        try {
            // Needs an accessible no-argument constructor. Reflection failures are rethrown
            // unchecked, and a name missing from the table fails on the null class.
            part = (PhoneInspectorPart) clazz.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return part;
    }
}
