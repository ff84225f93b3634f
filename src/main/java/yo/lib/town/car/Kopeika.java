/*
 * A car with a fixed identity width, 12-unit wheels, one headlight, a random CarColor.CUTE colour
 * and cute honk sounds.
 */
package yo.lib.town.car;

import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

public class Kopeika extends Car {

  private static final float WHEEL_RADIUS = 12.0f;

  public Kopeika(StreetLife streetLife) {
    super(streetLife, "KopeikaSymbol");

    setIdentityWidth(155);

    setWheelRadius(WHEEL_RADIUS);

    addHeadlight(78, -30);

    setColor(RandomUtil.randomElement(CarColor.CUTE));

    honkSoundNames = CarSound.CUTE;
  }
}
