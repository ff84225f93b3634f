/*
 * Works out a house sway value from the winter landscape's wind speed and keeps its single lantern
 * child in step with it. While attached, the part listens to the wind model's change signal. On
 * each change it recomputes the sway and then calls refresh on every LanternPart child, which
 * reads getSway back from this parent.
 */
package yo.lib.house2;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.physics.MathUtil;

import yo.lib.landscape.WinterLandscape;
import yo.lib.stage.landscape.LandscapePart;

public class HousePart extends LandscapePart {
	private float sway;
	
	private EventListener windListener = new EventListener(){
		@Override
		public void onEvent (Event e) {
			updateSway();
			for(int i = 0; i<myChildren.size(); i++){
				LandscapePart next = (LandscapePart)myChildren.get(i);
				if (next instanceof LanternPart) {
					((LanternPart)next).refresh();
				}
			}

		}
	};
	
	public HousePart() {
		super("house_mc");
		// The loop runs once, so it adds exactly one child, named lantern1_mc.
		for(int i = 0; i < 1; i++){
			this.add(new LanternPart("lantern" + (i + 1) + "_mc"));
		}
	}

	@Override
	protected void doStart() {
		
	}
	
	@Override
	protected void doAttach() {
		// The sway is computed before subscribing, so getSway already holds a current value when
		// the first wind change arrives.
		updateSway();
		((WinterLandscape)myLandscape).getWindModel().onChange.add(windListener);
	}
	
	@Override
	protected void doDetach() {
		((WinterLandscape)myLandscape).getWindModel().onChange.remove(windListener);
	}

	public float getSway() {
		return sway;
	}

	private void updateSway() {
		this.sway = computeSway();
	}

	private float computeSway() {
		float speed = ((WinterLandscape)myLandscape).getWindModel().getSpeed();
		// wind speed is clamped to [-max, max]
		float max = 8;
		if (Math.abs(speed) > max){
			// Example: a speed of -12 becomes -8, and a speed of 5 stays 5.
			speed = speed > 0 ? max : -max;
		}
		float sway = MathUtil.scaleBySignedSquare(speed, 3);
		return sway;
	}
	
}
