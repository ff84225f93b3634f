/*
 * A car with a random CarColor.CUTE body and entertainer tap sounds. Its randomise also recolours
 * three eggs, egg1 to egg3, inside the body container.
 */
package yo.lib.town.car;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

public class FordBunny extends Car {

  private static final int YELLOW = 0xDFC200;

  private static final int[] EGG_DARK_COLORS = {
    0x4E9AC6,
    0x5674E3,
    0x9F6BA4,
    0x73B56A,
    0x53984F,
    0xFF8468,
    0xBB5752,
    0xCA8FB4
  };

  public FordBunny(StreetLife streetLife) {
    super(streetLife, "FordBunnySymbol");

    setIdentityWidth(140);

    setWheelRadius(14.1f);

    addHeadlight(61, -35);

    setColor(RandomUtil.randomElement(CarColor.CUTE));

    tapSoundNames = new String[] {
        "entertainer-01",
        "entertainer-02",
        "entertainer-03",
    };
  }

  @Override
  public void randomise() {
    super.randomise();

    // Each egg draws a dark colour, replaced by yellow one time in ten. Normally the colour layer
    // takes that colour and the spots stay 0xEEEEEE. A separate one-in-ten swap puts the colour on
    // the spots and turns the layer white.
    for (int i = 0; i < 3; ++i) {
      int darkColor0 = 0xEEEEEE;
      int darkColor = RandomUtil.randomElement(EGG_DARK_COLORS);

      if (Math.random() < 0.1) {
        darkColor = YELLOW;
      }

      int lightColor = darkColor;

      if (Math.random() < 0.1) {
        darkColor0 = darkColor;
        lightColor = 0xFFFFFF;
      }

      DisplayObject body = ((DisplayObjectContainer)getContainer()).getChildByName("body");
      DisplayObjectContainer egg = (DisplayObjectContainer)((DisplayObjectContainer)body).getChildByName("egg" + (i + 1));
      DisplayObject colorLayer = egg.getChildByName("colorLayer");
      DisplayObject dots = egg.getChildByName("spots");
      colorLayer.setColorLight(lightColor);
      dots.setColor(darkColor0);
    }
  }

}
