/*
 * Event named "landscape-change" that carries the landscape being replaced and the one replacing
 * it.
 */
package yo.lib.stage;

import rs.lib.event.Event;

import yo.lib.stage.landscape.Landscape;

public class LandscapeChangeEvent extends Event {
		public Landscape oldLandscape;
		public Landscape newLandscape;

		public LandscapeChangeEvent () {
			super("landscape-change");
		}
	}
