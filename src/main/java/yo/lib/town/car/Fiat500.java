/*
 * A small car whose police flag gives it a fixed blue colour, a roof beacon light, police decals,
 * and radio or siren taps. doInitVehicle reads the flag, so it must be set before then.
 * setDirection keeps the police logo mirrored to the direction, updateLight tints the decals with
 * the car's light, and doRemoved disposes the beacon.
 */
package yo.lib.town.car;

import rs.lib.render.DisplayObject;
import rs.lib.render.ImageSprite;
import rs.lib.util.RandomUtil;
import rs.lib.atlas.SpriteTreeBuilder;

import yo.lib.effects.beaconLight.BeaconLight;
import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

public class Fiat500 extends Car {

  public boolean police = false;

  public Fiat500(StreetLife streetLife) {
    super(streetLife, "Fiat500Symbol");
    
    setIdentityWidth(130);

    addHeadlight(63, -25);
  }

  @Override
  protected void doInitVehicle() {
    super.doInitVehicle();
    
    // A colour already set is kept, since -1 means none yet. Only then is police blue or a random
    // CarColor.BUG colour applied.
    if (myColor == -1) {
      if (police) {
        setColor(0x294A82);
      } else {
        setColor(RandomUtil.randomElement(CarColor.BUG));
      }
    }
    
    honkSoundNames = CarSound.CUTE;

    updatePoliceLogoDirection();

    Landscape landscape = myStreetLife.getLandscape();
    SpriteTreeBuilder builder = myStreetLife.getActorsSpriteTree();
    // Beacon sizes and offsets scale with the landscape. With a landscape vector scale of 2,
    // vectorScale is 1.7, which gives a ray length of 255 and an offset of (-8.5, -110.5).
    float vectorScale = 0.85f * landscape.getVectorScale();
    
    if (police) {
      BeaconLight beaconLight = new BeaconLight(
                                                (ImageSprite)builder.buildDisplayObject("BeaconLight_Lamp"),
                                                (ImageSprite)builder.buildDisplayObject("BeaconLight_Ray")
                                                );
      myBeaconLight = beaconLight;
      getContainer().addChild(beaconLight);
      beaconLight.name = "beaconLight_mc";
      beaconLight.setVectorScale(vectorScale);
      beaconLight.setRayLength(150 * vectorScale);
      beaconLight.setAngleDelta(20);
      beaconLight.setX(-5 * vectorScale);
      beaconLight.setY(-65 * vectorScale);
    }
  }
  
  @Override
  protected void doRemoved() {
    // The beacon is only created for police cars, so it may be null here; it is disposed before
    // the base removal runs.
    if (myBeaconLight != null) {
      myBeaconLight.dispose();
      myBeaconLight = null;
    }
    
    super.doRemoved();
  }
  
  @Override
  public void setDirection(int direction) {
    // Returning early on an unchanged direction skips the logo update.
    if (getDirection() == direction) return;
    super.setDirection(direction);
    if (police) {
      updatePoliceLogoDirection();
    }
  }
  
  @Override
  protected void updateLight() {
    super.updateLight();

    DisplayObject flasherMc = getContainer().getChildByName("flasher");
    if (flasherMc != null) {
      flasherMc.setVisible(police);
      flasherMc.setColorTransform(myLight);
    }

    DisplayObject logo = getContainer().getChildByName("policeStripe");
    if (logo != null) {
      logo.setVisible(police);
      logo.setColorTransform(myLight);
    }
    logo = getContainer().getChildByName("policeLogo");
    if (logo != null) {
      logo.setVisible(police);
      logo.setColorTransform(myLight);
    }
  }

  @Override
  protected void doTapSound() {
    if (!police) {
      super.doTapSound();
    } else {
      // Police taps play the radio while STOPPED and the siren in any other state.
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
      // Direction 2 keeps the logo's own orientation, and any other value mirrors it with scale
      // -1.
      logo.setScaleX(getDirection() == 2 ? 1 : -1);
    }
  }
  
}
