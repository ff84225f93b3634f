/*
 * Ties an actor to its landscape's stage model. While the actor is added, it follows the model's
 * play state and ticker, and it also reads weather from that model. doAdded syncs play and
 * subscribes to play changes. doRemoved stops play, unsubscribes and clears the ticker before the
 * base removal runs.
 */
package yo.lib.stage.landscape;

import rs.lib.action.Actor;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;

import yo.lib.model.weather.model.Weather;

public class LandscapeActor extends Actor {
	protected Landscape myLandscape;
	
	public LandscapeActor(Landscape landscape, DisplayObject dob) {
		super(dob);
		setLandscape(landscape);
	}
	
	public void setLandscape(Landscape landscape) {
		if (myLandscape == landscape) return;
		myLandscape = landscape;
	}
	
	public Landscape getLandscape() {
		return myLandscape;
	}
	
	@Override
	protected void doAdded() {
		super.doAdded();
		// Without a landscape nothing is synced, so the actor keeps its own play state and ticker.
		if (myLandscape != null) {
			setPlay(myLandscape.getStageModel().isPlay());
			myLandscape.getStageModel().onPlayChange.add(onStagePlayChange);
			this.setTicker(myLandscape.getStageModel().ticker);
		}
	}

	@Override
	protected void doRemoved() {
		if (myLandscape != null) {
			this.setPlay(false);
			myLandscape.getStageModel().onPlayChange.remove(onStagePlayChange);
			this.setTicker(null);
		}

		super.doRemoved();
	}
	
	private EventListener onStagePlayChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// A disposed actor ignores play changes.
			if (isDisposed()) return;
			// If the landscape has lost its stage, beta builds throw with diagnostic details and
			// release builds drop the event.
			if (myLandscape.getYoStage() == null) {
				if (Log2.isBeta) {
					throw new RuntimeException("myLandscape.getYoStage() is null"
					+ ", myLandscape.isInitialised()=" + myLandscape.isInitialised()
					+ ", landscape=" + myLandscape
					+ ", this=" + this
					+ ", name=" + name
					);
				}
				return;
			}
			// Beta builds throw here; release builds ignore the event.
			if (myLandscape.getStageModel() == null) {
				if (Log2.isBeta) {
					String msg = "myLandscape.getStageModel() is null, myLandscape.isInitialised()=" + myLandscape.isInitialised();
					if (myLandscape.getYoStage() != null) msg += ", yostage.isDisposed()=" + myLandscape.getYoStage().isDisposed();
					throw new RuntimeException(msg);
				}
				return;
			}
			setPlay(myLandscape.getStageModel().isPlay());
		}
	};
	
	public Weather getWeather() {
		Weather weather = null;
		if (myLandscape != null) {
			// A missing stage model gives null weather in release builds and throws in beta
			// builds.
			if (myLandscape.getStageModel() == null) {
				if (Log2.isBeta) throw new RuntimeException("myLandscape.getStageModel() == null"
						+ ", Actor.isDisposed()=" + isDisposed()
						+ ", myLandscape.isDisposed()=" + myLandscape.isDisposed()						
						+ ", myLandscape.isInitialised()=" + myLandscape.isInitialised()
						);
			}
			else {
				weather = myLandscape.getStageModel().getWeather();				
			}
		}
		return weather;
	}
}
