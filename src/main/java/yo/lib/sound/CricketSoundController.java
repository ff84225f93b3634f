/*
 * Plays one looping crickets track through a MusicPlayer registered with the shared context. On
 * each update it requests playback only on a clear, dry, non-winter evening with the sun not
 * rising and a temperature above 5 or unknown, and sets the volume from the dawn factor.
 */
package yo.lib.sound;

import rs.lib.sound.MusicPlayer;

public class CricketSoundController extends MultiSoundController {

    private MusicPlayer myCricketsPlayer;

    public CricketSoundController(UniversalSoundContext context) {
        super(context);
        MusicPlayer player = new MusicPlayer(context.soundManager, "yolib/crickets_loop_1");
        player.setLooping(true);
        myCricketsPlayer = player;
        mySoundContext.add(myCricketsPlayer);
    }

    public void update() {
        UniversalSoundContext context = mySoundContext;
        float factor = Float.NaN;
        boolean
                isWinter = context.isWinterOrNaked(),
                isSunRising = context.isSunRising,
                isRaining = context.rainIntensity != null;

        float tem = context.tem;
        // A NaN temperature is allowed, and requiring a sun that is not rising limits playback to
        // the evening side of the horizon.
        if (!isWinter && !isSunRising && !isRaining && !context.weather.sky.isOvercast() && (Float.isNaN(tem) || tem > 5)) {
            factor = SoundControllerUtil.findDawnVolumeFactor(context.sunElevation);
        }

        MusicPlayer player = myCricketsPlayer;
        boolean isNeeded = !Float.isNaN(factor);
        // When the dawn factor is NaN, for example with the sun above 10°, playback is no longer
        // requested.
        player.setPlayRequested(isNeeded);
        // The volume is 0.04 times the factor, so it reaches 0.04 when the sun is on the horizon.
        if (isNeeded) player.setVolume(0.01f * factor * 4);
    }
}
