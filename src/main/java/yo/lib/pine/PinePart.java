/*
 * Makes a pine tree sway in the wind. A Timer drives one WindSway for each child container other
 * than trunk_mc. The swayers are built on attach, and on detach they are released after the timer
 * stops. Stage model changes are forwarded to each swayer, and weather changes re-check whether
 * the timer should run. The timer runs only while the part plays, the swayers exist and the wind
 * speed is not zero.
 */
package yo.lib.pine;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.model.YoStageModelDelta;

public class PinePart extends LandscapePart {
	
	private EventListener windListener = new EventListener(){
		@Override
		public void onEvent (Event e) {
			for(int i = 0; i<swayers.size(); i++){
				swayers.get(i).advance();
			}
		}
	};
	private ArrayList<WindSway> swayers;
	private Timer timer;
	
	public PinePart() {
		super("pine_mc");
		float interval = 33.333332f; 
		// The tick interval is 33.333332 × Log2.timeScale ms, cast down to a long. With a
		// timeScale of 1 this gives 33 ms, about 30 ticks a second.
		timer = new Timer((long)(interval * Log2.timeScale));
		timer.tickDispatcher.add(windListener);
		
		 this.add(new StaticObjectPart("trunk_mc", 400));
	}
	
	@Override
	protected void doDispose(){
		timer.tickDispatcher.remove(windListener);
		timer.stop();
		timer = null;
	}
	
	@Override
	protected void doAttach(){
		// Without a display object no swayers are built, so the timer state is left as it is and
		// model changes are ignored.
		if (getDob() == null) return;
		
		swayers = new ArrayList<WindSway>();
		
		ArrayList<DisplayObjectContainer> wraps = new ArrayList<DisplayObjectContainer>();
		for(int i = 0, n = this.getContentContainer().children.size(); i < n; i++){
			// The cast expects every content child to be a container.
			DisplayObjectContainer next = (DisplayObjectContainer)this.getContentContainer().getChildAt(i);
			if (next == null) continue;
			
			// The trunk is its own StaticObjectPart and does not sway.
			if (CoreUtil.equalsNullSafe(next.name, "trunk_mc")){
				continue;
			}
			
			wraps.add(next);
		}
		
		for(int i=0, n = wraps.size(); i<n; i++){
			DisplayObjectContainer wrap = wraps.get(i);
			WindSway ws = new WindSway(this.stageModel, wrap, this.getVectorScale());
			swayers.add(ws);
		}
		
		refresh();
	}
	
	@Override
	protected void doDetach(){
		// The timer stops before release, because advance iterates the items that release sets to
		// null.
		this.timer.stop();
		if (this.swayers != null){
			for(int i = 0; i<swayers.size(); i++){
				swayers.get(i).release();
			}
			this.swayers = null;
		}
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta){
		if (swayers != null) {
			for(int i= 0; i<swayers.size(); i++){
				swayers.get(i).onModelChange(delta);
			}
			
			if (delta.all || delta.weather) {
				refresh();
			}
		}
	}
	
	@Override
	protected void doPlay(boolean isPlay){
		updateWind();
	}
	
	private void refresh() {
		updateWind();
	}
	
	private void updateWind(){
		float speed = this.stageModel.getWindSpeed2d();
		// No ticks run in calm wind, so the tree stays still.
		boolean play = this.isPlay() && swayers != null && speed != 0;
		this.timer.setRunning(play);
	}

}
