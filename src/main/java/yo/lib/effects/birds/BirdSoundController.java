/*
 * Gives one bird random cries: start picks a delay range by bird type, tick counts it down, and
 * onCry plays a clip whose volume grows with the bird's depth and whose pan follows its horizontal
 * position, then schedules the next cry.
 */
package yo.lib.effects.birds;

import rs.lib.Log2;
import rs.lib.Range;
import rs.lib.render.SpriteSheet;
import rs.lib.sound.SoundManager;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

public class BirdSoundController {
   private static final String CRY_CROW = "crow1";
   private static final String[] CRY_SEAGULL = new String[]{"seagull1", "seagull2"};
   private static final Range CRY_CROW_RANGE = new Range(0.0F, 600000.0F);
   private static final Range CRY_SEAGULL_RANGE = new Range(0.0F, 48000.0F);
   private Range myCryRange;
   private float myCryTimer;
   private Bird myBird;

   public BirdSoundController(Bird bird) {
      this.myCryRange = CRY_CROW_RANGE;
      // NaN means no cry is scheduled; tick does nothing until start.
      this.myCryTimer = Float.NaN;
      this.myBird = bird;
   }

   public void dispose() {
   }

   public void start() {
      this.myCryRange = CRY_CROW_RANGE;
      if(this.myBird.type.equals("seagull")) {
         this.myCryRange = CRY_SEAGULL_RANGE;
      }

      this.scheduleNextSpawn();
   }

   public void tick(long elapsedMs) {
      if(!Float.isNaN(this.myCryTimer)) {
         // Elapsed time is divided by Log2.timeFactor, so a factor of 2 makes the countdown run at
         // half speed.
         this.myCryTimer -= elapsedMs / Log2.timeFactor;
         if(this.myCryTimer <= 0.0F) {
            this.onCry();
         }
      }

   }

   private void scheduleNextSpawn() {
      // Delay in ms drawn from the range and truncated: up to 600000 for crows, 48000 for
      // seagulls.
      this.myCryTimer = (long)RandomUtil.randomInRange(this.myCryRange);
   }

   private void onCry() {
      float maxVolume = 4.0F;
      String soundName;
      if(CoreUtil.equalsNullSafe(this.myBird.type, "seagull")) {
         soundName = RandomUtil.randomIndex(CRY_SEAGULL);
      } else {
         soundName = "crow1";
         maxVolume = 0.8F;
      }

      BirdHost nest = this.myBird.getNest();
      v3d position = this.myBird.getPosition();
      SpriteSheet body = this.myBird.getBody();
      float minFactor = 0.2F;
      // louder the deeper the bird is in the sky
      float depthFactor = minFactor + (position.z - 0.0F) * (1.0F - minFactor) / (nest.skyZdepth - 0.0F);
      float volume = maxVolume * depthFactor;
      float width = nest.getWidth();
      float x = body.getX();
      // Maps x from 0..width onto -1..1; a bird at a quarter of the width pans to -0.5.
      float balance = 2.0F * (x / width) - 1.0F;
      String path = "yolib/" + soundName;
      // Assumes the host was built with a sound context, since getSoundPool is null otherwise.
      SoundManager.Clip clip = nest.getSoundPool().loadClip(path);
      clip.balance = Math.min(1.0F, Math.max(-1.0F, balance));
      clip.volume = Math.min(1.0F, Math.max(0.0F, volume));
      clip.play();
      this.scheduleNextSpawn();
   }
}
