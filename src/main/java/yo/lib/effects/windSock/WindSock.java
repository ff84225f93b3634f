/*
 * Tilts and animates a wind sock sprite to follow the wind. A DynamicWindSpeedGenerator is tuned
 * from the speed given to setWindSpeed() and produces a fluctuating current value. Each change
 * event from the generator runs reflectWind(), which turns that value into the sprite's rotation
 * and turns the base speed into the frame rate of a looping MovieClipPlayer. setPlay() forwards to
 * the generator, and the player's paused flag is copied from the generator's play state after each
 * update. dispose() detaches the listener and releases the generator and the player.
 */
package yo.lib.effects.windSock;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.SpriteSheet;
import rs.lib.ui3.MovieClipPlayer;
import rs.lib.util.NumberUtil;

import yo.lib.stage.util.DynamicWindSpeedGenerator;

public class WindSock {
    private DynamicWindSpeedGenerator myWindGenerator;
    private MovieClipPlayer myPlayer;
    private float myWindSpeed = 0;
    private SpriteSheet mySockMc;

    private EventListener onWindGeneratorChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            reflectWind();
        }
    };

    public WindSock(DisplayObjectContainer stage, SpriteSheet sockMc) {
        mySockMc = sockMc;

        myWindGenerator = new DynamicWindSpeedGenerator();
        myWindGenerator.setFps(25);
        myWindGenerator.onChange.add(onWindGeneratorChange);

        // If the stage already holds a child named "sock_mc", the new sprite takes its place at
        // the same index, so the draw order is kept. Otherwise the sprite is not added to the
        // stage here.
        DisplayObject sockMcOld = stage.getChildByName("sock_mc");
        if (sockMcOld != null) {
            int index = stage.children.indexOf(sockMcOld);
            stage.removeChild(sockMcOld);
            stage.addChildAt(sockMc, index);
            sockMc.name = "sock_mc";
        }
        if (mySockMc != null) {
            mySockMc.stop();
        }

        myPlayer = new MovieClipPlayer(sockMc);

        myPlayer.setLoop(true);
        // This is the starting rate. It stays in force until reflectWind() computes a non-zero
        // rate.
        myPlayer.setFps((int) (20.0F / Log2.fpsDivisor));

        updateWindGenerator();
        reflectWind();

        validateSockPlay();
    }

    public void dispose () {
        myWindGenerator.onChange.remove(onWindGeneratorChange);
        myWindGenerator.dispose();

        myPlayer.dispose();
    }

    public void setPlay(boolean b) {
        myWindGenerator.setPlay(b);
        validateSockPlay();
    }

    public void setWindSpeed(float v) {
        if (Float.isNaN(v)) {
            Log2.warning("Smoke.setWindSpeed(), windSpeed is Float.NaN");
        } else if (myWindSpeed != v) {
            myWindSpeed = v;
            updateWindGenerator();
            reflectWind();
        }
    }

    private void reflectWind() {
        float angle = 0;
        float windSpeedCurrent = myWindGenerator.getValue();
        // The angle grows with the square of the current speed and is capped at 90 degrees, and
        // its sign follows the speed. For example, 5 gives 42.5 degrees, and 8 gives 108.8, which
        // is capped to 90.
        angle = Math.min(90, windSpeedCurrent * windSpeedCurrent * 1.7f);
        if (windSpeedCurrent < 0) {
            angle = -angle;
        }
        // The rotation is 90 degrees minus the angle, converted to radians. An angle of 42.5 gives
        // 47.5 degrees (about 0.83 rad), 90 gives 0, and -42.5 gives 132.5 degrees.
        mySockMc.setRotation((float) ((90 - angle) * Math.PI / 180f));

        int sockFPS = (int) NumberUtil.interpolate(Math.abs(myWindSpeed), 2, 12, 0, 100);

        // A zero rate leaves the player's previous fps in place.
        if (sockFPS != 0) {
            myPlayer.setFps((int) (sockFPS / Log2.fpsDivisor));
        }

        validateSockPlay();
    }

    private void validateSockPlay() {
        boolean play = myWindGenerator.isPlay();
        myPlayer.setPaused(play);
    }

    private void updateWindGenerator() {

        final DynamicWindSpeedGenerator gen = myWindGenerator;

        // All generator settings scale with the magnitude of the base speed. For a speed of 10,
        // the radius is 2, dt is 1.5, and the functor gets 0.375 and 1.5.
        final float s = Math.abs(myWindSpeed);
        gen.setBaseValue(myWindSpeed);
        gen.setRadius(s / 5);
        float dt = Math.abs((s + 5) / 10); // wind speed changes quicker for faster wind
        gen.setInterpolationFunctor(new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(dt / 4, dt));

    }
}
