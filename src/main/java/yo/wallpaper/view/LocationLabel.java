/*
 * Shows the wallpaper location's name in a vertical layout container. It listens for changes on
 * the model's location. When the name differs from the current text, it updates and shows the
 * label and restarts a timer whose tick hides it again. Every location change, including one that
 * leaves the name the same, invalidates the owning view so it re-lays out. doDispose removes both
 * listeners and stops the timer.
 */
package yo.wallpaper.view;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.ui2.LayoutContainer;
import rs.lib.ui2.UiManager;
import rs.lib.ui2.layout.Layout;
import rs.lib.ui2.layout.VerticalLayout;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;

import yo.host.skins.WidgetStyler;
import yo.lib.model.location.Location;

/**
 * Location name label that fades out after a few seconds
 */
public class LocationLabel extends LayoutContainer {

    private WallpaperViewBase owner;
    public TextField label;
    private EventListener locationListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Location location = owner.getWallpaper().getModel().getLocation();
            location.getId();
            String name = location.getInfo().getName();
            // The null-safe comparison means repeated change events with the same name do not
            // restart the timer or re-show the label.
            if(!CoreUtil.equalsNullSafe(label.getText(), name)) {
                label.setText(name);
                label.setVisible(true);
                updateLabel();
                invalidate();
                // Resetting before starting makes the hide delay count from the latest name
                // change.
                timer.reset();
                timer.start();
            }
            // The owner is invalidated on every change, because its doLayout centres the label
            // only while it is visible.
            owner.invalidate();
        }
    };
    private EventListener hideListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            label.setVisible(false);
        }
    };
    private Timer timer;

    public LocationLabel(WallpaperViewBase r)
    {
        super(createLayout());
        owner = r;
        // The text format comes from the stage UI manager's dispatcher, which this code assumes is
        // a WidgetStyler.
        TextField label = new TextField(((WidgetStyler) owner.stage.getUiManager().dispatcher).getTextFormat());
        this.label = label;
        label.setText("");
        addChild(label);
        // The timer's tick runs hideListener, which hides the label.
        timer = new Timer(2000, 1);
        timer.tickDispatcher.add(hideListener);
        owner.getWallpaper().getModel().getLocation().onChange.add(locationListener);
    }

    @Override
    protected void doDispose() {
        // Both listeners are removed so the location and the timer keep no reference to this label
        // after disposal.
        owner.getWallpaper().getModel().getLocation().onChange.remove(locationListener);
        timer.tickDispatcher.remove(hideListener);
        timer.stop();
        timer = null;
    }

    private static Layout createLayout() {
        VerticalLayout layout = new VerticalLayout();
        return layout;
    }

    private void updateLabel() {
        // Before the label is on a stage there is no UI manager, so the colour and alpha are not
        // applied.
        if(stage == null) return;
        UiManager uiManager = stage.getUiManager();
        int color = uiManager.getInt("color");
        float alpha = uiManager.getFloat("alpha");
        label.setColor(color);
        label.setAlpha(alpha);
    }
}
