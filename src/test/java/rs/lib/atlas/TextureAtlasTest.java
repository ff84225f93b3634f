/*
 * On the render thread, builds a TextureAtlas from named regions over a 64 x 64 texture registered
 * with the renderer. It checks image sprites cut from those regions and a NinePartImage laid out
 * from a NineSliceGrid over the "round" region.
 */
package rs.lib.atlas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import rs.lib.render.BaseTexture;
import rs.lib.render.ImageSprite;
import rs.lib.render.IntRect;
import rs.lib.render.StageTestSupport;
import rs.lib.ui3.NinePartImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextureAtlasTest {

    @Test
    public void spritesAndNineSliceComeFromAtlasRegions() throws Throwable {
        StageTestSupport.onRenderThread((renderer, stage) -> {
            BaseTexture texture = StageTestSupport.texture(renderer, 64, 64);
            assertTrue(renderer.getTextureManager().isRegistered(texture));
            HashMap<String, IntRect> regions = new HashMap<>();
            regions.put("button", new IntRect(0, 0, 30, 20));
            regions.put("round", new IntRect(32, 0, 30, 30));
            TextureAtlas atlas = new TextureAtlas(texture, regions);

            ImageSprite button = atlas.createImage("button");
            stage.addChild(button);
            assertEquals(30, button.getWidth(), 0);
            assertEquals(20, button.getHeight(), 0);
            // (15, 10) lies in the middle of the 30 x 20 button.
            assertTrue(button.hitTest(15, 10));
            // A name with no region gives null, not a sprite.
            assertNull(atlas.createImage("missing"));

            // left 10, top 10, a 10 x 10 centre: the centre stretches, the corners keep their size
            NinePartImage nine = new NinePartImage(new NineSliceGrid(atlas.getRegion("round"), new IntRect(10, 10, 10, 10)));
            stage.addChild(nine);
            // Worked numbers: with 10-pixel borders, the 10-wide centre must fill 100 - 20 = 80,
            // so its scaleX is 8, and 50 - 20 = 30 gives a scaleY of 3.
            nine.setSize(100, 50);
            // The test takes child 4 as the centre and child 8 as the bottom-right corner.
            ImageSprite centre = (ImageSprite) nine.getChildAt(4);
            assertEquals(10, centre.getX(), 0);
            assertEquals(8, centre.getScaleX(), 1e-4);
            assertEquals(3, centre.getScaleY(), 1e-4);
            ImageSprite bottomRight = (ImageSprite) nine.getChildAt(8);
            // The bottom-right corner keeps its 10 x 10 size and sits at 100 - 10 = 90 and 50 - 10
            // = 40.
            assertEquals(90, bottomRight.getX(), 1e-4);
            assertEquals(40, bottomRight.getY(), 1e-4);
            // Its texture starts 20 pixels into the "round" region, which begins at x 32: 32 + 20
            // = 52.
            assertEquals(52, bottomRight.getTexture().getBounds().x, 0);
            StageTestSupport.frame(renderer);
        });
    }
}
