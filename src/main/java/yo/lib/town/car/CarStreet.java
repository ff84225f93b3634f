/*
 * A Street placed by position and size that can also carry an array of StreetLane objects, which
 * the shorter constructor leaves null.
 */
package yo.lib.town.car;

import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLane;

public class CarStreet extends Street {

  public StreetLane[] lanes;

  public CarStreet(float x, float y, float width, float depth) {
    this(x, y, width, depth, null);
  }

  public CarStreet(float x, float y, float width, float depth, StreetLane[] lanes) {
    super(x, y, width, depth);

    this.lanes = lanes;
  }

}
