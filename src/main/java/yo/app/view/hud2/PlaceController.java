/*
 * Guides the user to a button. attach takes over the PlaceModel's guide slot (hiding any previous
 * guide), highlights the button, optionally shows a tooltip beside it and swaps the model's
 * default action for closeAction. It listens to stage motion and resize while attached. A touch
 * that misses the button ends the guide through hide. Running the default action runs callback, or
 * else openRunnable, and then detaches. detach restores openRunnable, stops the highlight, removes
 * the tooltip and listeners, frees the guide slot and dispatches a PlaceEvent with the action
 * code.
 */
package yo.app.view.hud2;

import rs.lib.Constants2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.render.IntRect;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.render.Stage;
import rs.lib.event.Signal;
import rs.lib.ui2.HighlightSkin;
import rs.lib.ui2.IconLabelButton;
import rs.lib.ui2.Tooltip;
import rs.lib.ui2.UiManager;
import rs.lib.ui3.DisplayUtil;

public class PlaceController {
	public static int STATE_SHOWN = 1;
	public static int STATE_HIDDEN = 2;
	public static int ACTION_SHOW = 1;
	public static int ACTION_HIDE = 2;
	private final PlaceModel host;
	private Tooltip label;
	public Runnable callback;
	public Signal events = new Signal();
	/**
	 * The state decides what an outside touch does: STATE_HIDDEN only hides the tooltip, and
	 * STATE_SHOWN ends the guide.
	 */
	public int state = STATE_SHOWN;
	/**
	 * This is used as both input and output of localToGlobalInto. It starts at 0,0, so the first
	 * conversion gives the button's origin in stage coordinates.
	 */
	private Point2 position = new Point2();
	private String text;
	private boolean attached;

	public PlaceController(PlaceModel host) {
		this.host = host;
	}
	
	public void attach() {
		PlaceController currentGuide = host.getGuide();
		if (currentGuide != null) {
			currentGuide.hide();
		}
		host.setGuide(this);
		host.defaultAction = closeAction;
		IconLabelButton button = host.getButton();
		HighlightSkin skin = (HighlightSkin)button.getSkin();
		skin.startHighlight();
		MainView view = host.getStage();
		Stage stage = view.stage;
		UiManager uiManager = stage.getUiManager();
		float density = uiManager.scale;
		if (text != null) {
			label = new Tooltip();
			label.setMaxWidth(300 * density);
			label.setText(RsLocale.translate(text));
			view.addChild(label);
			
			DisplayUtil.localToGlobalInto(button, position, position);
	
			IntRect r = new IntRect(position.x, position.y, button.getWidth(), button.getHeight());
			// A rect lying wholly above the stage is pulled down until its bottom edge is at 0.
			// Example: y = -60 with height 40 becomes y = -40.
			if (r.y + r.height < 0) {
				r.y = 0 - r.height; 
			}
			if (r.x + r.width < 0) {
				// not enough room
				r.x = 0 - r.width;
			}
			label.positionAt(r);
			// The tooltip is hidden on phones in landscape; visibilityListener reapplies this rule
			// on each resize.
			label.setVisible(stage.isPortrait() || !Constants2.isPhone);
		}
		// attached records the motion subscription so that it is removed only once, by whichever
		// of stageListener and detach runs first.
		attached = true;
		stage.getEventDispatcher().onMotion.add(stageListener);
		stage.resizeSignal.add(visibilityListener);
	}
	
	private EventListener stageListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			MotionEventWrapper we = (MotionEventWrapper)event;
			// Touches on the guided button itself are ignored, so its press reaches the default
			// action.
			if (we.hitTarget == host.getButton()) {
				return;
			}
			MainView view = host.getStage();
			Stage stage = view.stage;
			if (attached) {
				stage.getEventDispatcher().onMotion.remove(stageListener);
				attached = false;
			}
			
			if (state == STATE_HIDDEN) {
				label.setVisible(false);
			}
			else if (state == STATE_SHOWN) {
				hide();
			}
			else throw new RuntimeException("Unexpected action");
		}
	};
	
	private EventListener visibilityListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			label.setVisible(label.stage.isPortrait() || !Constants2.isPhone);
		}
	};
	
	private Runnable closeAction = new Runnable() {
		
		@Override
		public void run() {
			if (callback != null) {
				callback.run();
			}
			else {
				host.openRunnable.run();
			}
			// Detaching after the action reports ACTION_HIDE.
			PlaceController.this.detach(ACTION_HIDE);
		}
	};

	private void detach(int action) {
		host.defaultAction = host.openRunnable;
		IconLabelButton button = host.getButton();
		HighlightSkin skin = (HighlightSkin)button.getSkin();
		skin.stopHighlight();
		MainView view = host.getStage();
		if (label != null) {
			view.removeChild(label);
		}
		if (attached) {
			view.stage.getEventDispatcher().onMotion.remove(stageListener);
			attached = false;
		}
		
		view.stage.resizeSignal.remove(visibilityListener);
		host.setGuide(null);
		events.dispatch(new PlaceEvent(this, action));
	}
	
	
	public void hide() {
		// A newer guide's attach and any outside touch end this guide here; listeners then receive
		// ACTION_SHOW.
		this.detach(ACTION_SHOW);
	}
	
	public void setText(String text) {
		this.text = text;	
	}
	
	/**
	 * Dispatched on the events signal under the name buttonGuide, carrying the guide and the
	 * action code.
	 */
	public static class PlaceEvent extends Event {
		public final PlaceController guide;
		public final int action;
		
		public PlaceEvent (PlaceController guide, int action) {
			super("buttonGuide");
			this.guide = guide;
			this.action = action;
		}
	}
}
