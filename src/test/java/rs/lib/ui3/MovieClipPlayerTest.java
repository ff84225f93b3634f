/*
 * Tests that a MovieClipScript driving a MovieClipPlayer steps a SpriteSheet through its frames as
 * render frames run. It calls onFinishCallback once, when the sheet reaches its last frame. The
 * sheet holds four 16 x 16 regions cut side by side from a 64 x 16 texture.
 */
package rs.lib.ui3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.render.BaseTexture;
import rs.lib.render.IntRect;
import rs.lib.render.SpriteSheet;
import rs.lib.render.StageTestSupport;
import rs.lib.render.TextureRegion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MovieClipPlayerTest {

    @Test
    public void scriptPlaysClipFramesToTheEnd() throws Throwable {
        StageTestSupport.onRenderThread((renderer, stage) -> {
            BaseTexture texture = StageTestSupport.texture(renderer, 64, 16);
            TextureRegion[] frames = new TextureRegion[4];
            // Region i starts at x = i × 16, giving 0, 16, 32 and 48.
            for (int i = 0; i < 4; i++) frames[i] = new TextureRegion(texture, new IntRect(i * 16, 0, 16, 16));
            SpriteSheet clip = new SpriteSheet(frames);
            stage.addChild(clip);
            MovieClipPlayer player = new MovieClipPlayer(clip);
            // At 100 fps a clip frame lasts 10 ms. The loop sleeps 12 ms before each render frame,
            // so every render frame has at least one clip frame due.
            player.setFps(100);
            final int[] finished = {0};
            MovieClipScript script = new MovieClipScript(player);
            script.onFinishCallback = s -> finished[0]++;
            script.setPlay(true);
            script.start();
            // start() leaves the sheet on frame 0 until a render frame advances it.
            assertEquals(0, clip.getCurrentFrame());

            long end = System.currentTimeMillis() + 3000;
            // The wait is capped at three seconds. If the callback never fires, the assertion
            // below reports it.
            while (finished[0] == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(12);
                StageTestSupport.frame(renderer);
            }
            assertEquals(1, finished[0]);
            // Playback stops on the last index, 3, which shows frames[3].
            assertEquals(3, clip.getCurrentFrame());
            assertSame(frames[3], clip.getTexture());
        });
    }
}
