/*
 * Container that holds a background sprite with a centered foreground sprite, whose tints and
 * alphas follow the stage UiManager's color settings. The background and foreground fields must be
 * assigned before doInit runs, because it adds both as children. Colors are applied when the view
 * is added to the stage and again on each UiManager update event until it is removed.
 */
package yo.app.view.hud2;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.ImageSprite;
import rs.lib.ui2.Container;
import rs.lib.ui2.UiManager;

public class SkyView extends Container {
	public ImageSprite background;
	public ImageSprite foreground;

	@Override
	protected void doInit() {
		background.filtering = 1;
		addChild(background);
		setSize(background.getWidth(), background.getHeight());

		// The pivot sits at the center, so rotation set through WindPanel turns the view about its
		// middle.
		setPivotX(background.getWidth() / 2);
		setPivotY(background.getHeight() / 2);

		foreground.filtering = 1;
		addChild(foreground);
		// Example: a 200-wide background and a 100-wide foreground give x = 100 - 50 = 50.
		foreground.setX(background.getWidth()/2 - foreground.getWidth()/2);
		foreground.setY(background.getHeight()/2 - foreground.getHeight()/2);
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
		stage.getUiManager().updateEvent.addListener(colorListener);
		applyStageColors();
	}
	
	@Override
	protected void doStageRemoved () {
	    super.doStageRemoved();
		stage.getUiManager().updateEvent.removeListener(colorListener);
	}
	
	private void applyStageColors() {
		UiManager stageManager = stage.getUiManager();
		int backgroundColor = stageManager.getInt("backgroundColor");
		float backgroundAlpha = stageManager.getFloat("backgroundAlpha");
		background.setColor(backgroundColor);
		background.setAlpha(backgroundAlpha);
		int c = stageManager.getInt("color");
		float alpha = stageManager.getFloat("alpha");
		foreground.setColor(c);
		foreground.setAlpha(alpha);
	}

	private EventListener colorListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			applyStageColors();
		}
		
	};

}
