/*
 * A projector whose vertical projection follows the landscape's parallax for depths beyond the
 * street. It listens to the landscape's parallax changes and re-fires them as its own onChange, so
 * anything projected with it can update. dispose must run to detach that listener.
 */
package yo.lib.landscapeparts;

import rs.lib.Projector;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.NumberUtil;

import yo.lib.stage.landscape.Landscape;

public class ParallaxProjector extends Projector {
	private Landscape landscape;

	public ParallaxProjector(Landscape landscape) {
		super();
		this.landscape = landscape;
		landscape.onParallaxChange.add(parallaxListener);
	}

	@Override
	public void dispose() {
		landscape.onParallaxChange.remove(parallaxListener);
	}

	@Override
	public float projectY(float focalLength, float distance) {
		float f = super.projectY(focalLength, distance);
		float scale = landscape.getVectorScale();
		// Beyond the street the shift blends from the street distance towards the second line
		if (!(distance <= 975.0f * scale)) {
			// The depth range from 975 to 1095 (times the vector scale) is mapped onto the
			// parallax distances 220 and 275, which WinterLandscape assigns to the street layer
			// and to the second line.
			float distance2 = NumberUtil.interpolate(distance, 975.0f*scale, 1095.0f*scale, 220.0f, 275.0f);
			float shift0 = landscape.getLand().projectShiftAtDistance(220.0f).y;
			float shift2 = landscape.getLand().projectShiftAtDistance(distance2).y;
			// The street's own shift is subtracted, so only the extra shift relative to the street
			// is added to the base projection.
			f += shift2 - shift0;
		}

		return f;
	}

	private final EventListener parallaxListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Passes no payload; listeners only learn that projections have to be recomputed.
			onChange.dispatch(null);
		}
	};
}
