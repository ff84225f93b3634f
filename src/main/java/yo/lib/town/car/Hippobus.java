/*
 * A bus painted at construction in one of two ways. About 80% of the time it is beige with a
 * random accent from BODY_ONLY_COLORS; otherwise one DOUBLE_COLORS shade fills both colour slots.
 * If hippie is set before doInitVehicle, it builds up to five decoration sprites on fixed plates.
 * It keeps them in myDecorations so updateLight can tint them with the car's light, and it plays
 * hippi tap sounds instead of the default ones.
 */
package yo.lib.town.car;

import java.util.ArrayList;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.town.street.StreetLife;

public class Hippobus extends Car {

  private static final int BIEGE = 0xE4D9C8;

  private static final int FLOWER_INDEX = 0;
  private static final int PACIFIC_INDEX = 1;
  private static final int HEART_INDEX = 2;

  private static final int[] DOUBLE_COLORS = {0xE3D1C0, 0xD3BFA1, 0x98CCE7, 0x98CDB2};

  private static final int[] BODY_ONLY_COLORS = {
    0x5AE3FC,
    0x6991BE,
    0x98CCE7,
    0xFC8482,
    0xE95C5C,
    0x95CD69,
    0xF5CE92
  };

  private static final int[] PRIMARY_HIPPIE_FLOWER_COLORS = {
    0xA0DBEE, 0xA0DBEE, 0xC0BFDF, 0xFCC825, 0xF0C3C3, 0xFCE025
  };

  private static final int[] HIPPIE_FLOWER_COLORS = {
    0xc0bfdf,
    0xfff9c6,
    0xfcc825,
    0xa0dbee,
    0xf0c3c3,
    0xffe92c,
    0xceeae7,
    0xFFFFFF,
    0xFFFFFF
  };

  /**
   * Each plate holds an x and y offset, which is scaled by vectorScale when placed, and a sprite
   * scale, which is applied unscaled.
   */
  private static final HippoDecorationPlate[] DECORATION_PLATES = {
    new HippoDecorationPlate(-44f, -37f, 0.75f),
    new HippoDecorationPlate(-12f, -35f, 1),
    new HippoDecorationPlate(19f, -34f, 0.65f),
    new HippoDecorationPlate(48f, -41f, 0.65f),
    new HippoDecorationPlate(72f, -31f, 0.57f)
  };

  private static final String[] DECORATION_SYMBOLS = {"HippoFlower", "HippoPacific", "HippoHeart"};

  /**
   * Weights for DECORATION_SYMBOLS by index: the flower has ten times the weight of the pacific or
   * the heart.
   */
  private static final float[] DECORATION_PROBABILITIES = {1f, 0.1f, 0.1f};

  /**
   * Stays null unless hippie is set, and updateLight checks for that.
   */
  private ArrayList<DisplayObject> myDecorations;

  public boolean hippie = false;

  public Hippobus(StreetLife streetLife) {
    super(streetLife, "HippobusSymbol");

    setIdentityWidth(183);

    addHeadlight(87, -33);

    if (Math.random() < 0.8) {
      setColor(BIEGE);
      setColor2(RandomUtil.randomElement(BODY_ONLY_COLORS));
    } else {
      setColor(RandomUtil.randomElement(DOUBLE_COLORS));
      setColor2(getColor());
    }

    honkSoundNames = CarSound.CUTE;
  }

  @Override
  protected void doInitVehicle() {
    super.doInitVehicle();

    if (hippie) {
      float vectorScale = myStreetLife.getLandscape().getVectorScale() * 0.85f;
      myDecorations = new ArrayList<DisplayObject>();
      int n = DECORATION_PLATES.length;
      for (int i = 0; i < n; ++i) {
        // The last plate is left empty one time in five, so a hippie bus gets four or five
        // decorations.
        if (i == 4 && Math.random() < 0.2) {
          continue;
        }

        HippoDecorationPlate plateSpec = DECORATION_PLATES[i];

        int symbolIndex = RandomUtil.randomWeightedIndex(DECORATION_PROBABILITIES);
        String symbolId = DECORATION_SYMBOLS[symbolIndex];

        DisplayObject symbol = myStreetLife.getActorsSpriteTree().buildDisplayObject(symbolId);
        symbol.setX(plateSpec.x * vectorScale);
        symbol.setY(plateSpec.y * vectorScale);
        symbol.setScaleX(plateSpec.scale);
        symbol.setScaleY(plateSpec.scale);

        // Pacific and heart symbols get a random tilt between -1.0471976 and 1.0471976 radians.
        // Flowers are recoloured instead and get a full random turn.
        if (symbolIndex == PACIFIC_INDEX) {
          symbol.setRotation(RandomUtil.randomInRange(-1.0471976f, 1.0471976f));
        } else if (symbolIndex == HEART_INDEX) {
          symbol.setRotation(RandomUtil.randomInRange(-1.0471976f, 1.0471976f));
        } else {
          int[] flowerColors = HIPPIE_FLOWER_COLORS;

          DisplayObjectContainer container = (DisplayObjectContainer) symbol;
          // color1 draws from the primary list, where 0xA0DBEE has two entries. color3 is white
          // half the time and otherwise another HIPPIE_FLOWER_COLORS pick, and that list itself
          // holds white twice.
          container
              .getChildByName("color1")
              .setColorLight(RandomUtil.randomElement(PRIMARY_HIPPIE_FLOWER_COLORS));
          container
              .getChildByName("color2")
              .setColorLight(RandomUtil.randomElement(flowerColors));
          container
              .getChildByName("color3")
              .setColorLight(
                  Math.random() < 0.5 ? RandomUtil.randomElement(flowerColors) : 0xFFFFFF);
          // A random 0 to 360 degrees is converted to radians; for example, 180 gives about 3.14.
          symbol.setRotation((float) ((Math.random() * 360f) * Math.PI / 180));
        }

        myDecorations.add(symbol);
        addChild(symbol);
      }
    }
  }

  @Override
  protected void updateLight() {
    super.updateLight();

    if (myDecorations != null) {
      int i = 0;
      int n = myDecorations.size();
      for (i = 0; i < n; ++i) {
        DisplayObject deco = myDecorations.get(i);
        deco.setColorTransform(myLight);
      }
    }
  }

  @Override
  protected void doTapSound() {
    if (hippie) {
      // The clip name is "hippi-" followed by RandomUtil.randomInt(1, 4) formatted by
      // StringUtil.twoDigits.
      startSound("hippi-" + StringUtil.twoDigits(RandomUtil.randomInt(1, 4)));
    } else {
      super.doTapSound();
    }
  }
}
