/*
 * A focusable button that shows the selected location's name and, depending on the start mode, a
 * search icon. Touch, remote keys and location-change events all end in either refreshing the
 * label or calling triggerSearch, which opens search or the navigation panel. Its listeners are
 * attached in doStageAdded and removed in doStageRemoved, so a button that is off the stage gets
 * no updates. Colours are reapplied on every UiManager update and on focus changes. The highlight
 * state changes the skin, and leaving that state comes before a search is triggered.
 */
package yo.tv;

import android.view.KeyEvent;

import rs.lib.animation2.PropertyAnimator;
import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.atlas.TextureAtlas;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.render.ImageSprite;
import rs.lib.render.KeyEventWrapper;
import rs.lib.render.MotionEventWrapper;
import rs.lib.ui2.ContentControl;
import rs.lib.ui2.HighlightSkin;
import rs.lib.ui2.LayoutContainer;
import rs.lib.ui2.UiManager;
import rs.lib.ui2.layout.TextStyle;
import rs.lib.util.CoreUtil;

import yo.app.AppController;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.host.skins.WidgetStyler;
import yo.lib.YoApp;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LocationSearchButton extends ContentControl {
    private TextField label;
    private ImageSprite searchIcon;
    private PropertyAnimator yAnimator;
    /**
     * NaN makes the first setYAnimated call always pass its equality check, because NaN never
     * equals any float.
     */
    private float lastY = Float.NaN;

    private String normalColorKey;
    private String focusedColorKey;

    /**
     * Gap and padding are multiplied by the UiManager scale: at scale 2 the gap is 16 and each
     * side's padding is 32. With a start mode of 2 no search icon is added, so searchIcon stays
     * null and updateColors checks for that.
     */
    public LocationSearchButton(AppController screen) {
        super(createDefaultContent());
        this.screen = screen;
        this.setInteractive(true);
        this.setFocusable(true);
        TextureAtlas atlas = YoApp.current().uiAtlas;
        UiManager uiManager = screen.getViewHolder().getStage().getUiManager();
        float gap = uiManager.scale;
        TextStyle layout = (TextStyle)((LayoutContainer)this.getContent()).getLayout();
        layout.setGap(8 * gap);
        float padding = 16 * gap;
        layout.setLeftPadding(padding);
        layout.setRightPadding(padding);
        this.label = new TextField(((WidgetStyler) uiManager.dispatcher).getTextFormat());
        // Placeholder text only; refreshLabel replaces it when the button is added to the stage.
        this.label.setText("?");
        this.label.setWrapWidth(325 * gap);

        this.getContent().addChild(this.label);
        if (screen.getStartMode() != 2) {
            this.searchIcon = new ImageSprite(atlas.getRegion("search"));
            this.getContent().addChild(this.searchIcon);
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Every UiManager update calls updateColors, so colours read through the two keys are
        // refreshed each frame.
        this.stage.getUiManager().updateEvent.add(this.stageEventListener);
        this.onMotion.add(this.motionListener);
        LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
        lm.onChange.add(this.locationChangeListener);
        // Loads the label right away, because onChange only fires on later location changes.
        this.refreshLabel();
    }

    @Override
    protected void doStageRemoved() {
        // Removes every listener added in doStageAdded so that a detached button stops reacting to
        // updates, motion and location changes.
        super.doStageRemoved();
        this.stage.getUiManager().updateEvent.remove(this.stageEventListener);
        this.onMotion.remove(this.motionListener);
        LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
        lm.onChange.remove(this.locationChangeListener);
    }

    private static LayoutContainer createDefaultContent() {
        TextStyle layout = new TextStyle();
        layout.setAlignment(2);
        return new LayoutContainer(layout);
    }

    @Override
    protected void doKeyAction(KeyEventWrapper e) {
        this.triggerSearch();
        e.consumed = true;
    }

    @Override
    protected void doKeyEvent(KeyEventWrapper e) {
        // Only the first DPAD_LEFT press, with repeat count 0, releases focus, so holding the key
        // does not release it again and again.
        if (e.getKeyEvent().getAction() == KeyEvent.ACTION_DOWN && e.getKeyEvent().getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && e.getKeyEvent().getRepeatCount() == 0) {
            this.stage.getUiManager().getFocusManager().releaseFocus();
            e.consumed = true;
        }
    }

    private EventListener stageEventListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LocationSearchButton.this.updateColors();
        }
    };

    private EventListener motionListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            MotionEventWrapper event = (MotionEventWrapper)e;
            if (LocationSearchButton.this.isInteractive()) {
                // Press handling runs only while the control is interactive; otherwise motion
                // events are ignored.
                if (event.isDown()) LocationSearchButton.this.onPressStart(event);
                else if (event.isMove()) LocationSearchButton.this.onPressMove(event);
                else if (event.isUp()) LocationSearchButton.this.onPressEnd(event);
            }
        }
    };

    private void onPressStart(MotionEventWrapper event) {
        this.setPressed(true);
    }

    private void onPressMove(MotionEventWrapper event) {
        // Dragging off the button clears the pressed look, and dragging back on restores it.
        this.setPressed(this.isHit());
    }

    private void onPressEnd(MotionEventWrapper event) {
        this.setPressed(false);
        // A search starts only if the finger is still over the button when it lifts.
        if (this.isHit()) {
            this.triggerSearch();
        }
    }

    /**
     * Reads the resolved selected id and its LocationInfo. A missing entry throws with the options
     * dump attached. While no home location exists, the location name is replaced by a translated
     * prompt. It then reapplies colours and invalidates both the content and the control so the
     * layout reflects the new text width.
     */
    private void refreshLabel() {
        LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
        String locId = lm.resolveId(lm.getSelectedId());
        LocationInfo info = LocationInfoCollection.geti().get(locId);
        if (info == null) {
            throw new RuntimeException("info missing for locationId=" + locId  + ", options...\n" + Options.getInstance().toString());
        }
        String s = info.getName();
        if (lm.getHomeId() == null) {
            s = RsLocale.translate("Tap to search for a location");
        }
        this.label.setText(s);
        this.updateColors();
        getContent().invalidate();
        invalidateAll();
    }

    /**
     * When focused, label and icon are drawn white at full alpha. Otherwise the colour is read as
     * an int under focusedColorKey and the alpha as a float under normalColorKey, so both keys
     * must resolve in the UiManager before the first update.
     */
    private void updateColors() {
        UiManager uim = this.stage.getUiManager();
        int color;
        if (this.myIsFocused) {
            color = 0xffffff;
        }
        else {
            color = uim.getInt(this.focusedColorKey);
        }
        float alpha;
        if (this.myIsFocused) {
            alpha = 1.0f;
        }
        else {
            alpha = uim.getFloat(this.normalColorKey);
        }
        this.label.setColor(color);
        this.label.setAlpha(alpha);
        if (this.searchIcon != null) {
            this.searchIcon.setColor(color);
            this.searchIcon.setAlpha(alpha);
        }
    }

    private AppController screen;

    private void triggerSearch() {
        boolean deactivate = this.highlighted;
        // A highlighted button leaves the highlight state before the search or navigation opens.
        if (this.highlighted) {
            this.deactivate();
        }
        // The fragment work is posted to the loader, so it runs after this call returns rather
        // than inside the current event.
        AppContext.getInstance().loader.post(new Runnable() {
            @Override
            public void run() {
                TvRootFragment rootFragment = ((TvFragment) LocationSearchButton.this.screen.getFragment()).getRootFragment();
                // With no home location set, the user has to search for one; otherwise the
                // navigation list is shown.
                if (Host.getInstance().getHostModel().getLocationManager().getHomeId() == null) {
                    rootFragment.openSearch();
                } else {
                    rootFragment.showNavigation();
                }
            }
        });
    }

    private EventListener locationChangeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The refresh is posted to this control's thread controller instead of running on
            // whichever thread raised onChange.
            LocationSearchButton.this.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    LocationSearchButton.this.refreshLabel();
                }
            });
        }
    };

    /**
     * The first call places the control at y at once and only creates the 250 ms animator. Later
     * calls animate to the new y, restarting from the current position if a run is in progress.
     * Example: calls with 100, 100, then 140 jump to 100, ignore the repeat, then slide to 140.
     */
    public void setYAnimated(float y) {
        if (this.lastY == y) return;
        this.lastY = y;
        if (this.yAnimator == null) {
            this.setY(y);
            PropertyAnimator animator  = PropertyAnimator.ofFloat(this, "y");
            animator.setDuration(250L);
            this.yAnimator = animator;
        }
        else {
            this.yAnimator.setFloatValues(y);
            if (this.yAnimator.isRunning()) {
                this.yAnimator.cancel();
            }
            this.yAnimator.start();
        }
    }

    public void setNormalColorKey(String key) {
        if (!CoreUtil.equalsNullSafe(this.normalColorKey, key)) {
            this.normalColorKey = key;
        }
    }

    public void setFocusedColorKey(String key) {
        if (!CoreUtil.equalsNullSafe(this.focusedColorKey, key)) {
            this.focusedColorKey  = key;
        }
    }

    /**
     * Colours depend on myIsFocused, so they are reapplied right after the base class updates
     * focus.
     */
    @Override
     public void setFocused(boolean isFocused) {
        super.setFocused(isFocused);
        this.updateColors();
    }

    private boolean highlighted = false;

    public void highlight() {
        this.highlighted = true;
        ((HighlightSkin)this.getDefaultSkin()).startHighlight();
        this.refreshLabel();
    }

    /**
     * Logs an error and does nothing when not highlighted, so calling it twice leaves the skin
     * alone.
     */
    private void deactivate() {
        if (!highlighted) {
            Log2.error("Not in highlight state");
            return;
        }
        this.highlighted = false;
        ((HighlightSkin)this.getDefaultSkin()).stopHighlight();
        this.refreshLabel();
    }
}
