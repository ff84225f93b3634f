/*
 * Makes a button pulse by scaling it between 1 and 1.2 on a repeating 4-second cycle driven by a
 * Ticker. start registers two listeners: a one-shot stage-added listener that centers the pivot so
 * scaling grows from the middle, and a per-tick listener that advances elapsed time and sets the
 * scale. stop detaches the tick listener. The font atlas texture's minFilter is set to 2 on start
 * and back to 0 once the target reaches the stage.
 */
package yo.app.view.hud2;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.IntRect;
import rs.lib.render.Stage;
import rs.lib.time.Ticker;
import rs.lib.ui2.IconLabelButton;

public class PulseScaleController  {
	private EventListener addedListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			target.getOnAddedToStage().removeListener(this);
			target.validate();
			target.setPivotX(target.getWidth() / 2);
			target.setPivotY(target.getHeight() / 2);
			Stage.getCurrent().getFontAtlas().getTexture().minFilter = 0;
		}
	};
	private EventListener frameListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			long dt = timer.deltaTime;
			
			if(target.stage == null) return;
			
			if(bounds == null) {
				// Frames are skipped until the target is on a stage with a non-zero width; bounds
				// is captured once and afterwards only gates this check.
				if(target.getWidth() == 0) return;
				
				bounds = new IntRect();
				IntRect r = bounds;
				r.x = target.getX();
				r.y = target.getY();
				r.width = target.getWidth();
				r.height = target.getHeight();
			}
			
			elapsedTime += dt;
			
			int period = 4000;
			float pulse = 0.3f;
			
			// rise over the first 30% of the period, hold briefly, then ease back down
			float phase = elapsedTime % period / (float)period;
			float v = 0;
			if(phase < pulse) {
				// Example: phase 0.15 gives cos(1.5π) = 0, so v = 0.5 and scale = 1.1; phase 0
				// gives scale 1 and phase 0.3 gives scale 1.2.
				double phaseRad = Math.PI * (phase / pulse + 1);
				v = (float)(0.5 + Math.cos(phaseRad) / 2);
			} else if(phase < 0.35f) {
				v = 1;
			} else {
				double phaseRad = Math.PI * ((phase - 0.35f) / ((1 - pulse)) + 1);
				v = 1 - (float)(0.5 + Math.cos(phaseRad) / 2);
			}
			
			float scale = 1 + (1.2f - 1) * v;
			target.setScaleX(scale);
			target.setScaleY(scale);			
		}
	};

	private IconLabelButton target;
	private Ticker timer;
	private long elapsedTime = 0;
	private IntRect bounds = null;

	public PulseScaleController(Ticker timer, IconLabelButton target) {
		this.target = target;
		this.timer = timer;
	}
	
	public void start() {
		target.getOnAddedToStage().addListener(addedListener);
		timer.tickSignal.addListener(frameListener);		
		Stage.getCurrent().getFontAtlas().getTexture().minFilter = 2;
	}
	
	public void stop() {
		timer.tickSignal.removeListener(frameListener);	
		target.setRotation(0);
	}
}
