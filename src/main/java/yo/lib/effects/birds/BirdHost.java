/*
 * Runs a flock of animated birds inside a container: a timer fires ticks that first let logicTick
 * count down to the next spawn, then advance every bird. init must run before play or layout,
 * since it creates the timer and the bird list; doLayout and disposal tear the flock down through
 * removeAll. Birds read their tuning from the public fields on this host and report back through
 * onBirdSessionDone, which either retires or respawns them. An optional sound manager is shared
 * with the birds for their cries.
 */
package yo.lib.effects.birds;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.SpriteSheet;
import rs.lib.render.TextureRegion;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundManager;
import rs.lib.ui3.ValidatedContainer;
import rs.lib.util.Timer;

public class BirdHost extends ValidatedContainer {
   public static final boolean MANUAL_BIRD = false;
   public static final boolean START_100_PERCENT_SCALE = false;
   /**
    * Live birds; null before init and after removeAll, and logicTick, spawnBird and ctvUpdated
    * assume it is set.
    */
   private ArrayList<Bird> myBirds;
   private long myLastTimeMs;
   /**
    * Countdown in ms to the next spawn, reduced by wall-clock time in logicTick.
    */
   private long mySpawnTimeMs;
   private Timer myTimer;
   private EventListener tick;
   private String myBirdType;
   public float birdsScale;
   private int myBirdsMaxNumber;
   /**
    * Bounds of the random spawn countdown in ms; with the defaults of 1000 and 1000 every
    * countdown is exactly 1000.
    */
   public long birdsMinInterval;
   public long birdsMaxInterval;
   public float birdsPlanePercent;
   public long birdsPlaneTime;
   public int birdsPlaneFrame;
   public float birdsDiveSpeed;
   public float birdsDiveAngle;
   public float birdsMinSpeed;
   public float birdsMaxSpeed;
   public float steeringFactorMin;
   public float steeringFactorMax;
   public float turnAngleMin;
   public float turnAngleMax;
   public float skyZdepth;
   public float outBoxSize;
   private float myFps;
   /**
    * Colour transform for the birds, starting as the identity from ColorTransform.
    */
   public float[] ctv;
   private TextureRegion[] myTextures;
   private SoundManager mySoundPool;

   public BirdHost(TextureRegion[] textures, SoundContext soundContext) {
      this.tick = new EventListener() {
         @Override
         public void onEvent(Event event) {
            BirdHost.this.logicTick();
            if(BirdHost.this.myBirds == null) {
               Log2.error("myBirds missing");
            } else {
               int size = BirdHost.this.myBirds.size();

               for(int i = 0; i < size; ++i) {
                  Bird bird = BirdHost.this.myBirds.get(i);
                  bird.tick();
                  // a disposed bird is no longer in the list
                  if(bird.disposed) {
                     // Stepping i and size back keeps the bird that slid into slot i from being
                     // skipped.
                     --i;
                     --size;
                  }
               }
            }

         }
      };
      this.myBirdType = "crow";
      this.birdsScale = 1.0F;
      this.myBirdsMaxNumber = 20;
      this.birdsMinInterval = 1000L;
      this.birdsMaxInterval = 1000L;
      this.birdsPlanePercent = 0.05F;
      this.birdsPlaneTime = 1500L;
      this.birdsPlaneFrame = 3;
      this.birdsDiveSpeed = 130.0F;
      this.birdsDiveAngle = 25.0F;
      this.birdsMinSpeed = 60.0F;
      this.birdsMaxSpeed = 110.0F;
      this.steeringFactorMin = 50.0F;
      this.steeringFactorMax = 100.0F;
      this.turnAngleMin = 30.0F;
      this.turnAngleMax = 180.0F;
      this.skyZdepth = 200.0F;
      this.outBoxSize = 10.0F;
      this.myFps = 10.0F;
      this.ctv = ColorTransform.createIdentity();
      this.myTextures = textures;
      if(soundContext != null) {
         this.mySoundPool = new SoundManager(soundContext);
      }

   }

   public void init(float width, float height, float depth) {
      // Tick rate scales with Log2.timeFactor: a factor of 1 gives 40 fps and a 25 ms timer
      // period, a factor of 2 gives 20 fps and 50 ms.
      this.myFps = 40.0F / Log2.timeFactor;
      this.myTimer = new Timer((long)(1000.0F / this.myFps));
      this.myTimer.tickDispatcher.add(this.tick);
      if(this.myBirds != null) {
         Log2.error("BirdsNest.Init(), already initialized");
      } else {
         this.setSize(width, height);
         // A NaN size cannot place birds, so the host disposes itself instead of building a list.
         if(Float.isNaN(width) || Float.isNaN(height)) {
            Log2.error("BirdsNest.Init(), width or height instanceof Float.NaN");
            this.dispose();
         } else {
            // Scales the margin once per init, so birdsScale must be set before init.
            this.outBoxSize *= this.birdsScale;
            this.myBirds = new ArrayList();
            this.mySpawnTimeMs = this.randomiseSpawnTimeMs();
            this.myLastTimeMs = System.currentTimeMillis();
         }
      }

   }

   @Override
   protected void doBeforeChildrenDispose() {
      // Birds are disposed before the timer stops; myTimer is assumed to exist, so init must have
      // run.
      this.removeAll();
      this.myTimer.tickDispatcher.remove(this.tick);
      this.myTimer.stop();
      if(this.mySoundPool != null) {
         this.mySoundPool.release();
      }

   }

   @Override
   protected void doContentPlay(boolean play) {
      if(this.myBirds != null) {
         if(play) {
            // Restarting from now keeps paused time from counting down the spawn timer.
            this.myLastTimeMs = System.currentTimeMillis();
            this.myTimer.start();
         } else {
            this.myTimer.stop();
         }

         if(this.myBirds == null) {
            Log2.error("BirdHost.doContentPlay(), myBirds is null");
         } else {
            int size = this.myBirds.size();

            for(int i = 0; i < size; ++i) {
               Bird bird = this.myBirds.get(i);
               bird.setPlay(play);
            }
         }
      }

   }

   @Override
   protected void doLayout() {
      // Any layout pass drops the whole flock and starts a new spawn countdown, so birds reappear
      // one by one.
      this.removeAll();
      this.myBirds = new ArrayList();
      this.mySpawnTimeMs = this.randomiseSpawnTimeMs();
      this.myLastTimeMs = System.currentTimeMillis();
   }

   public void logicTick() {
      // While the flock is full, myLastTimeMs is not advanced, so the time spent full is
      // subtracted at once when a slot frees.
      if(this.myBirds.size() < this.myBirdsMaxNumber) {
         long now = System.currentTimeMillis();
         long elapsed = now - this.myLastTimeMs;
         // Adding elapsed makes myLastTimeMs equal to now without a second clock read.
         this.myLastTimeMs += elapsed;
         this.mySpawnTimeMs -= elapsed;
         if(this.mySpawnTimeMs < 0L) {
            this.spawnBird();
            this.mySpawnTimeMs = this.randomiseSpawnTimeMs();
         }
      }

   }

   private void spawnBird() {
      SpriteSheet body = new SpriteSheet(this.myTextures);
      // The name joins the list size and a trailing "1", so the fourth bird (size 3) is "bird_31".
      body.name = "bird_" + this.myBirds.size() + "1";
      Bird bird = new Bird(this, body);
      bird.type = this.myBirdType;
      // Only the two known types get a fixed colour; any other type keeps the bird's own default.
      if(this.myBirdType == "crow") {
         bird.setColor(0);
      } else if(this.myBirdType == "seagull") {
         bird.setColor(16777214);
      }

      // Play state, lighting and display placement are all set before the bird starts.
      bird.setPlay(this.myIsPlay);
      bird.updateLight();
      this.addChild(bird.getBody());
      this.myBirds.add(bird);
      bird.start();
   }

   /**
    * Called by a Bird when it ends a flight. Only when the list exceeds myBirdsMaxNumber, e.g.
    * after saturate or a lowered maximum, is the bird disposed and dropped; otherwise it is reused
    * through respawn.
    */
   void onBirdSessionDone(Bird bird) {
      if(this.myBirds.size() > this.myBirdsMaxNumber) {
         bird.dispose();
         int index = this.myBirds.indexOf(bird);
         if(index != -1) {
            this.myBirds.remove(index);
         }
      } else {
         bird.respawn();
      }

   }

   /**
    * Takes effect on later spawns and on each finished flight; existing birds are not removed
    * here.
    */
   public void setBirdsMaxNumber(int birdsMaxNumber) {
      this.myBirdsMaxNumber = birdsMaxNumber;
   }

   public void saturate() {
      // Adds the full maximum on top of any birds already present, so the count can exceed the
      // maximum until flights end.
      for(int i = 0; i < this.myBirdsMaxNumber; ++i) {
         this.spawnBird();
      }

   }

   private void removeAll() {
      if(this.myBirds != null) {
         int size = this.myBirds.size();

         for(int i = 0; i < size; ++i) {
            // Disposes every bird, then nulls the list, so logicTick and ctvUpdated must not run
            // until a new list exists.
            this.myBirds.get(i).dispose();
         }

         this.myBirds = null;
      }

   }

   private long randomiseSpawnTimeMs() {
      // offset is a whole number in [0, max - min); e.g. min 1000 and max 3000 give 1000 to 2999
      // ms.
      double offset = Math.floor(Math.random() * (this.birdsMaxInterval - this.birdsMinInterval));
      return (long)(offset + this.birdsMinInterval);
   }

   public void setBirdType(String birdType) {
      // Only spawns after the change use the new type; existing birds keep theirs.
      if(this.myBirdType != birdType) {
         this.myBirdType = birdType;
      }

   }

   public void ctvUpdated() {
      // Re-lights each live bird, so call it after changing ctv.
      int size = this.myBirds.size();

      for(int i = 0; i < size; ++i) {
         Bird bird = this.myBirds.get(i);
         bird.updateLight();
      }

   }

   public float getFps() {
      // 10 until init sets the real rate.
      return this.myFps;
   }

   public SoundManager getSoundPool() {
      return this.mySoundPool;
   }
}
