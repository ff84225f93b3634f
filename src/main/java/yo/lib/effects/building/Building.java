/*
 * Pairs a display object with a lights overlay placed directly above it in the same parent at the
 * same position, and removes and disposes that overlay again.
 */
package yo.lib.effects.building;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

import yo.lib.effects.building.lights.BuildingLights;

public class Building {
   public DisplayObject dob;
   public BuildingLights lights;

   public Building(DisplayObject dob, BuildingLights lights) {
      this.dob = dob;
      this.lights = lights;
      // dob must already have a parent, or the overlay cannot be inserted.
      DisplayObjectContainer parent = dob.parent;
      parent.addChildAt(lights, parent.children.indexOf(dob) + 1);
      lights.setX(dob.getX());
      lights.setY(dob.getY());
      lights.name = "lights_" + dob.name;
   }

   public void dispose() {
      // The overlay leaves the parent before its own dispose runs.
      this.dob.parent.removeChild(this.lights);
      this.dob = null;
      this.lights.dispose();
      this.lights = null;
   }
}
