/*
 * Manages the inspector folder's open and closed state and the morph between the two. It works
 * from both HUD and inspector settings, stage orientation and user taps. createFolder builds the
 * folder once and subscribes to settings, stage, page and folder events, and dispose undoes all of
 * that. A morph is begun by startMorph and driven by setMorphPhase, either by outside callers
 * (requestMorph, setMorphPhase, finishMorph) or by a timer-driven animation in onTick. When an
 * animation ends, finishMorph decides the final state from the phase, and a tap-started animation
 * writes the result back to InspectorSettings.
 */
package yo.app.view;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.Constants2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.AppContext;
import rs.lib.locale.RsLocale;
import rs.lib.util.Timer;
import rs.lib.animation.PointProperty;

import yo.host.Host;
import yo.host.model.options.HudSettings;
import yo.host.model.options.InspectorSettings;
import yo.host.model.options.Options;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.TimeIndicator;
import yo.lib.ui.inspector.Inspector;
import yo.lib.ui.inspector.InspectorFolder;
import yo.app.view.hud2.MainView;

public class InspectorPanelController {
    private MainView mainView;
    private InspectorFolder folder;
    private Inspector inspector;
    private MomentModel momentModel;
    private TemperatureIndicator temperatureIndicator;
    private Timer ticker;
    /**
     * True between startMorph and finishMorph; openingMorph keeps the direction given when that
     * morph began.
     */
    private boolean morphing;
    private boolean openingMorph;
    /**
     * Last phase applied, 0 for closed and 1 for open; finishMorph reads it to decide the final
     * state.
     */
    private float morphPhase = 0;
    private PointProperty timeMorpher;
    private PointProperty folderMorpher;
    /**
     * Set only by a folder tap, so that only tap-driven animations store their outcome in
     * InspectorSettings.
     */
    private boolean pendingDispatch = false;
    private boolean animating = false;
    /**
     * Raw linear progress from 0 to 1; its sign-carrying speed is in units per millisecond, so at
     * 0.004 a full sweep takes 250 ms.
     */
    private float animProgress = 0;
    private float animSpeed = 0.004f;
    private long lastTickTime;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();

    public InspectorPanelController(MainView mainView) {
        this.mainView = mainView;
    }

    public InspectorFolder createFolder(Inspector inspector, TemperatureIndicator temperatureIndicator) {
        // Setup runs only while no folder exists, so a second call reuses the folder and its
        // subscriptions, but both analytics events below are sent on every call.
        boolean disposed = folder == null;
        if (disposed) {
            momentModel = mainView.getApp().getModel().getMomentModel();
            this.inspector = inspector;
            this.temperatureIndicator = temperatureIndicator;
            folder = new InspectorFolder(this.inspector, this.temperatureIndicator);
            folder.init();
            folder.setHudReadConflict(mainView.getConflictLayer());
            // Snaps the folder to the state the settings call for, with no animation, before any
            // listener can react.
            syncOpenState(true);
            folder.onAction.add(onFolderAction);
            Options.getInstance().onChange.add(onSettingsChange);
            mainView.stage.onResize.add(onStageChange);
            inspector.onPageChange.add(onPageChange);
            momentModel.onChange.add(onMomentChange);
            // The swipe controller can only be reached once the inspector has initialized, so the
            // drag-start hook is attached from afterInitListener.
            this.inspector.afterInit.add(afterInitListener);

            ticker = new Timer(1);
        }

        Tracker tracker = Host.getInstance().getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("state")
                .setAction("inspectorOpen")
                .setLabel(folder.isOpen() ? "yes" : "no")
                .build());

        // The label is "yes" while the user has never changed the inspector page, which
        // onPageChange records.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("action")
                .setAction("inspectorSwipe")
                .setLabel(InspectorSettings.isPageChanged() ? "no" : "yes")
                        .build());

        return folder;
    }

    public void dispose() {
        if (folder != null) {
            if (animating) {
                stopAnimation();
            }

            momentModel.onChange.remove(onMomentChange);
            Options.getInstance().onChange.remove(onSettingsChange);
            mainView.stage.onResize.remove(onStageChange);
            inspector.afterInit.remove(afterInitListener);
            folder.onAction.remove(onFolderAction);
            // onCancelPress is attached only after initialization, so it is detached only in that
            // case.
            if (inspector.isInitialized()) {
                inspector.getSwipeController().onDragStart.remove(onCancelPress);
            }
            inspector.onPageChange.remove(onPageChange);
            folder.dispose();
            folder = null;
        }
    }

    /**
     * The folder should be open only when both the HUD and the inspector are enabled. In compact
     * layout it also needs portrait orientation, for example HUD on, inspector on but landscape
     * gives closed. Compact layout and the initial call switch state at once, and only the initial
     * call also moves the morph phase.
     */
    private void syncOpenState(boolean ignoreAnimation) {
        boolean hudVisible = HudSettings.isHudVisible();
        boolean inspectorVisible = InspectorSettings.isInspectorVisible();
        Boolean isPortrait = mainView.stage.isPortrait();
        boolean inspectorOnScreen = hudVisible && inspectorVisible;
        // In compact layout the inspector is shown only in portrait.
        if (Constants2.compactLayout) inspectorOnScreen = inspectorOnScreen && isPortrait;
        if (folder.isOpen() != inspectorOnScreen) {
            if (ignoreAnimation || Constants2.compactLayout) {
                folder.setOpen(inspectorOnScreen);
                if (ignoreAnimation) setMorphPhase(inspectorOnScreen ? 1 : 0);
            } else {
                animateOpen(inspectorOnScreen);
            }
            mainView.invalidate();
            mainView.apply();
        }
    }

    public InspectorFolder getFolder() {
        return folder;
    }

    /**
     * A second request during a morph does not restart it; it only halts a running animation and
     * leaves the phase where it is for the caller to drive.
     */
    public void requestMorph(boolean openingMorph) {
        if (morphing) {
            if (animating) {
                stopAnimation();
            }
        } else {
            startMorph(openingMorph);
        }
    }

    private void startMorph(boolean openingMorph) {
        morphing = true;
        this.openingMorph = openingMorph;
        timeMorpher = null;
        folderMorpher = null;

        // The next two lines feed the morph geometry: the UI scale turns the 30 and 15 offsets
        // into density-independent units.
        folder.startManualMorph(openingMorph);
        float density = folder.stage.getUiManager().dpiScale;
        if (Constants2.compactLayout) {
            TimeIndicator numericDate = mainView.getBottomPanel().getIndicator();

            timeMorpher = new PointProperty(numericDate);
            timeMorpher.setStart(mainView.edgeMargin, numericDate.getY());

            // The end point puts the time indicator fully past the left edge, its own width plus
            // 30 scaled units.
            timeMorpher.setEnd(-numericDate.getWidth() - 30 * density, numericDate.getY());

            rs.lib.render.DisplayObject hud = mainView.getContentLayer();
            if (hud != null && hud.isVisible()) {
                folderMorpher = new PointProperty(hud);
                float y2 = numericDate.getY() + numericDate.getHeight() + mainView.edgeMargin;
                // In right-to-left locales the content layer's start is placed below the folder's
                // temperature indicator instead of below the time indicator.
                if (RsLocale.rightToLeft) {
                    y2 = getFolder().getY() + temperatureIndicator.getHeight() + mainView.edgeMargin + 15 * density;
                }
                folderMorpher.setStart(hud.getX(), y2);
                Inspector full = folder.getFullView();
                folderMorpher.setEnd(hud.getX(), folder.getY() + full.getHeight() + mainView.edgeMargin);
            }
        }
    }

    public void setMorphPhase(float phase) {
        morphPhase = phase;
        folder.setMorphingPhase(phase);
        if (timeMorpher != null) {
            // Both secondary movers lag the folder: the phase is remapped as (phase − 0.2) × 2 and
            // clamped. So phase 0.2 or less gives 0, phase 0.45 gives 0.5, and phase 0.7 or more
            // gives 1.
            float phaseTime = (float) Math.min(1, Math.max(0, (phase - 0.2) * 2));
            timeMorpher.setPhase(phaseTime);
        }
        if (folderMorpher != null) {
            float phaseFolder = (float) Math.min(1, Math.max(0, (phase - 0.2) * 2));
            folderMorpher.setPhase(phaseFolder);
        }
    }

    public float getMorphPhase() {
        return morphPhase;
    }

    public void completeMorph() {
        finishMorph();
    }

    public void finishMorph() {
        morphing = false;
        // The state rounds to the nearer end, so a phase of exactly 0.5 ends closed.
        boolean open = morphPhase > .5f;
        folder.setOpen(open);
        folder.finishManualMorph();
    }

    public void animateOpen(boolean open) {
        // The direction is set before the early return, so calling this during a running animation
        // reverses it in place instead of starting a new one.
        animSpeed = (open ? 1 : -1) * Math.abs(animSpeed);
        if (animating) return;

        animating = true;
        // Starting fresh begins at the far end from the target. Joining a manual morph continues
        // from its current phase.
        if (!morphing) {
            startMorph(open);
            animProgress = open ? 0 : 1;
        } else {
            animProgress = morphPhase;
        }

        ticker.tickDispatcher.add(onTick);
        lastTickTime = System.currentTimeMillis();
        ticker.start();
    }

    private void stopAnimation() {
        if (animating) {
            ticker.stop();
            ticker.tickDispatcher.remove(onTick);
            animating = false;
        }
    }

    private EventListener afterInitListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            inspector.getSwipeController().onDragStart.add(onCancelPress);
        }
    };

    private EventListener onSettingsChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The settings change is handled later through the view's thread controller rather
            // than inside the notification.
            mainView.getThreadController().invokeLater(new Runnable() {
                public void run() {
                    syncOpenState(false);
                }});
        }
    };
    private EventListener onMomentChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
        }
    };

    private EventListener onStageChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            syncOpenState(false);
        }
    };
    private EventListener onCancelPress = new EventListener() {
        @Override
        public void onEvent(Event e) {
            folder.cancelPress();
        }
    };

    private EventListener onFolderAction = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // A morph with no animation means the user is dragging, and taps are ignored then.
            if (morphing && !animating)
                return;

            if (!HudSettings.isHudVisible()) {
                // With the HUD hidden the tap snaps the HUD root instead of toggling the
                // inspector.
                mainView.getHudRoot().snap();
                return;
            }

            boolean open = folder.isOpen();
            open = !open;
            // During an animation the target is the opposite of the direction the morph was
            // started with.
            if (morphing) {
                open = !openingMorph;
            }
            pendingDispatch = true;
            animateOpen(open);
        }
    };

    private EventListener onPageChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            AppContext.getInstance().threadController.invokeLater(new Runnable() {
                public void run() {
                    // This is the flag that turns the "inspectorSwipe" label in createFolder to
                    // "no".
                    InspectorSettings.markPageChanged();
                }
            });
        }
    };

    private EventListener onTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            boolean passed = true;
            long time = System.currentTimeMillis();
            long ts = time - lastTickTime;
            lastTickTime = time;
            // Progress grows with the real elapsed time: a 16 ms gap at speed 0.004 adds 0.064.
            // Overshoot is clamped, and only reaching the target end sets passed.
            animProgress += animSpeed * ts;
            if (animSpeed > 0) {
                if (animProgress > 1) {
                    animProgress = 1;
                } else {
                    passed = false;
                }
            } else {
                if (animProgress < 0) {
                    animProgress = 0;
                } else {
                    passed = false;
                }
            }

            // The linear progress is eased before being applied, so movement speeds up and then
            // slows down.
            float morphPhase = interpolator.getInterpolation(animProgress);
            setMorphPhase(morphPhase);
            if (passed)
                onAnimationDone();
        }
    };

    private void onAnimationDone() {
        stopAnimation();
        finishMorph();
        dispatchPendingOpen();
    }

    private void dispatchPendingOpen() {
        if (!pendingDispatch)
            return;

        pendingDispatch = false;
        // The stored visibility follows the final phase, the same rule finishMorph used.
        final boolean open = morphPhase > .5f;
        AppContext.getInstance().threadController.invokeLater(new Runnable() {
            public void run() {
                InspectorSettings.setInspectorVisible(open);
            }
        });
    }

    public Inspector getInspector() {
        return inspector;
    }

    public TemperatureIndicator getTemperatureIndicator() {
        return temperatureIndicator;
    }

    public boolean isMorphing() {
        return morphing;
    }
}
