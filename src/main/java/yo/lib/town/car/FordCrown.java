/*
 * A sedan that always repaints in doInitVehicle: either a random COLORS entry, or white with a
 * direction-based flasher colour when police. Police cars also get a double-scale beacon light,
 * decals, and siren or radio taps. updateLight shows or hides the flasher and decals by the flag
 * and tints the decals with the car's light. It also picks the beacon ray colour from direction
 * and darkness, then calls updateBeaconLight.
 */
package yo.lib.town.car;

import rs.lib.render.DisplayObject;
import rs.lib.render.ImageSprite;
import rs.lib.util.RandomUtil;
import rs.lib.atlas.SpriteTreeBuilder;

import yo.lib.effects.beaconLight.BeaconLight;
import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

public class FordCrown extends Car {

  public static final int[] COLORS = {0x303030, 0x888888, 0xEEEEEE, 0x552726, 0x21324E, 0xB29987};

  public boolean police = false;

  public FordCrown(StreetLife streetLife) {
    super(streetLife, "FordCrownSymbol");

    setIdentityWidth(194);

    addHeadlight(90, -26);
  }

  @Override
  protected void doInitVehicle() {
    super.doInitVehicle();

    Landscape landscape = myStreetLife.getLandscape();
    SpriteTreeBuilder builder = myStreetLife.getActorsSpriteTree();
    float vectorScale = 0.85f * landscape.getVectorScale();

    // The police flag is read here, so it has to be set before doInitVehicle runs to get the white
    // paint, the flasher colour and the beacon.
    if (police) {
      setColor(0xFFFFFF);
      // The flasher colour is fixed from the direction at init time: direction 1 gives blue and
      // any other gives red.
      myFlasherColor = getDirection() == 1 ? 0x70A6FF : 0xFF4E4A;
    } else {
      setColor(RandomUtil.randomElement(COLORS));
    }

    honkSoundNames = CarSound.CUTE;

    updatePoliceLogoDirection();

    if (police) {
      BeaconLight beaconLight =
          new BeaconLight(
              (ImageSprite) builder.buildDisplayObject("BeaconLight_Lamp"),
              (ImageSprite) builder.buildDisplayObject("BeaconLight_Ray"));
      myBeaconLight = beaconLight;
      getContainer().addChild(beaconLight);
      beaconLight.name = "beaconLight_mc";
      beaconLight.setScaleX(2);
      beaconLight.setScaleY(2);
      beaconLight.setRayLength(150f * vectorScale);
      // Unlike in Fiat500, the angle delta also scales with vectorScale, so at vectorScale 1.7 it
      // is 34.
      beaconLight.setAngleDelta(20f * vectorScale);
      beaconLight.setX(-9 * vectorScale);
      beaconLight.setY(-59 * vectorScale);
    }
  }

  @Override
  protected void doRemoved() {
    if (myBeaconLight != null) {
      myBeaconLight.dispose();
      myBeaconLight = null;
    }

    super.doRemoved();
  }

  @Override
  public void setDirection(int direction) {
    // Skips the logo update when the direction is unchanged.
    if (getDirection() == direction) {
      return;
    }

    super.setDirection(direction);
    if (police) {
      updatePoliceLogoDirection();
    }
  }

  @Override
  protected void updateLight() {
    DisplayObject logo = getContainer().getChildByName("flasher");
    logo.setVisible(police);

    super.updateLight();

    // Direction 1 uses the blue pair of ray colours and other directions the red pair. myIsDark
    // selects the deeper shade of the pair over the paler one.
    int rayColor = myIsDark ? 0xFF4E4A : 0xFDAAA8;
    if (getDirection() == 1) {
      rayColor = myIsDark ? 0x70A6FF : 0xA8D0FD;
    }

    if (myBeaconLight != null) {
      myBeaconLight.setColorLight(rayColor);
    }

    logo = getContainer().getChildByName("policeStripe");
    if (logo != null) {
      logo.setVisible(police);
      logo.setColorTransform(myLight);
    }
    logo = getContainer().getChildByName("policeLogo");
    if (logo != null) {
      logo.setVisible(police);
      logo.setColorTransform(myLight);
    }

    updateBeaconLight();
  }

  @Override
  protected void doTapSound() {
    if (!police) {
      super.doTapSound();
    } else {
      if (myState == STOPPED) {
        honk("police_radio");
      } else {
        honk("police_siren");
      }
    }
  }

  private void updatePoliceLogoDirection() {
    DisplayObject logo = getContainer().getChildByName("policeLogo");
    logo.setVisible(police);
    if (police) {
      logo.setScaleX(getDirection() == 2 ? 1 : -1);
    }
  }
}
