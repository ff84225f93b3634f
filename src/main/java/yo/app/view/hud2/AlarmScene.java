/*
 * Shows an alarm prompt with a snooze button and a dismiss button, and reports which one the user
 * pressed. `show` builds the view on first use, starts the pulse and spin animations, fades the
 * group in and turns on the host view's dimmer. Each button handler first stores its code in
 * `result` (1 for snooze, 2 for dismiss), then dispatches `resultEvent`, then hides. Hiding stops
 * both animations, fades the group out and removes the dimmer. `result` stays -1 until a button is
 * pressed, and `reset` sets it back to -1.
 */
package yo.app.view.hud2;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.atlas.TextureAtlas;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.render.ImageSprite;
import rs.lib.ui2.ChildWrapper;
import rs.lib.ui2.Container;
import rs.lib.ui2.IconLabelButton;
import rs.lib.ui2.LayoutContainer;
import rs.lib.ui2.layout.TextStyle;

import yo.lib.YoApp;

public class AlarmScene {
	private MainView hud;
	private PulseScaleController alarmAnimation;
	private SpinningIcon bellAnimation;
	/**
	 * The code is stored before the dispatch so that `resultEvent` listeners can read 1 from
	 * `result`.
	 */
	private EventListener snoozeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Log2.log("Snooze");
			result = 1;
			resultEvent.dispatch((Event)null);
			hide();
		}
	};
	private EventListener dismissListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Log2.log("Dismiss");
			result = 2;
			resultEvent.dispatch((Event)null);
			hide();
		}
	};

	/**
	 * Dispatched with a null event, so listeners learn which button was pressed only by reading
	 * `result`.
	 */
	public Signal resultEvent = new Signal();

	private Container promptGroup;
    private boolean active = false;
	/**
	 * -1 means no choice yet, 1 means snooze and 2 means dismiss.
	 */
	public int result = -1;
	
	public AlarmScene(MainView hud){
		this.hud = hud;
	}

	public Container build() {
		float density = hud.stage.getUiManager().density;
		TextStyle buttonNormalStyle  =  new TextStyle();
		buttonNormalStyle.setLayoutType(2);
		// The gap is 64 dp on large screens and 16 dp otherwise. At density 2 that is 128 or 32
		// pixels.
		buttonNormalStyle.setGap(Constants2.largeScreen ? 64 * density : 16 * density);

        LayoutContainer buttonPanel = new LayoutContainer(buttonNormalStyle);
		promptGroup = buttonPanel;
		// The group starts fully transparent, so `setTargetAlpha(1)` in `show` fades it in from
		// nothing.
		promptGroup.setAlpha(0f);
		float pad = 8 * density;

		TextureAtlas atlas = YoApp.current().uiAtlas;

		IconLabelButton button = createButton();
		button.init();
		button.setSpacing(pad);
		button.setAlignment(IconLabelButton.ALIGN_LEFT);
		button.setIcon(new ImageSprite(atlas.getRegion("ic_snooze")));
		button.getLabel().setText(RsLocale.translate("Snooze"));
		// Both animations are driven by the model's ticker and run only between `show` and `hide`.
		alarmAnimation = new PulseScaleController(hud.yoStage.getModel().ticker, button);
		button.onPressed.add(this.snoozeListener);
		buttonPanel.addChild(new ChildWrapper(button));

		button = createButton();
		button.init();
		button.setSpacing(pad);
		button.setAlignment(IconLabelButton.ALIGN_LEFT);
		button.setIcon(new ImageSprite(atlas.getRegion("ic_alarm_off")));
		button.getLabel().setText(RsLocale.translate("Dismiss"));
		bellAnimation = new SpinningIcon(hud.yoStage.getModel().ticker, button);
		button.onPressed.add(this.dismissListener);
		buttonPanel.addChild(new ChildWrapper(button));
		
		return promptGroup;
	}

	private IconLabelButton createButton() {
		IconLabelButton button = new IconLabelButton();
		button.name = "alarm-prompt-button";
		return button;
	}

	public Container getView (){ return promptGroup; }
	
	public void show(){
		// The animations are created by `build`, so they must exist before they are started here.
		if(promptGroup == null) build();
		alarmAnimation.start();
		bellAnimation.start();
        active = true;
		promptGroup.setTargetAlpha(1);
		hud.setDimmerVisible(true);
		hud.invalidate();
	}
	
	/**
	 * `hide` uses `promptGroup` and both animations, so this expects `show` or `build` to have run
	 * first.
	 */
	public void reset(){
		result = -1;
		hide();
	}

	private void hide(){
        active = false;
		alarmAnimation.stop();
		bellAnimation.stop();
		promptGroup.setTargetAlpha(0);
		hud.setDimmerVisible(false);
		hud.invalidate();
	}
		
	/**
	 * Reflects the last `show` or `hide` call, not the alpha that is still fading.
	 */
	public boolean isShowing() { return this.active; }
	
}
