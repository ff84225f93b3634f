/*
 * Checks that a text field lays out, colours and releases its glyphs on a live stage. Each test
 * runs inside the callback that hands over the renderer and the stage. It first initialises the
 * stage's font atlas with a 256x256 texture, whose one region covers all of it, then adds a
 * TextField with a 20-size sans-serif style to the stage. Each test calls getWidth, which lays the
 * text out, before it reads the glyph sprites.
 */
package rs.lib.font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import rs.lib.atlas.TextureAtlas;
import rs.lib.render.IntRect;
import rs.lib.render.Stage;
import rs.lib.render.StageTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextFieldTest {

    @Test
    public void textIsLaidOutFromGlyphsAndWraps() throws Throwable {
        // The atlas texture and the glyph sprites are built from the renderer's texture manager,
        // so the whole test body runs inside this callback.
        StageTestSupport.onRenderThread((renderer, stage) -> {
            HashMap<String, IntRect> regions = new HashMap<>();
            regions.put("reserved", new IntRect(0, 0, 256, 256));
            FontAtlas fontAtlas = stage.getFontAtlas();
            fontAtlas.init(renderer.getTextureManager(), new TextureAtlas(StageTestSupport.texture(renderer, 256, 256), regions));

            TextField text = new TextField(new TextStyle("sans-serif", 20));
            text.setText("Hello world");
            stage.addChild(text);
            float width = text.getWidth();
            float height = text.getHeight();
            assertTrue(width > 0);
            assertTrue(height > 0);
            // "Hello world" has 11 characters, counting the space, so there is one glyph sprite
            // per character.
            assertEquals(11, text.getGlyphSprites().size());

            // wrapping at less than the whole width puts "world" on a second line
            text.setWrapWidth(width * 0.7f);
            // Example: with a one-line width of 100, the wrap width is 70, so "world" drops to a
            // second line, the width shrinks and the height about doubles, within 1 pixel.
            assertTrue(text.getWidth() < width);
            assertEquals(2 * height, text.getHeight(), 1);
            // Renders a frame, so the wrapped layout is also drawn.
            StageTestSupport.frame(renderer);
        });
    }

    @Test
    public void aColouredTextDrawsItsGlyphsInThatColour() throws Throwable {
        StageTestSupport.onRenderThread((renderer, stage) -> {
            HashMap<String, IntRect> regions = new HashMap<>();
            regions.put("reserved", new IntRect(0, 0, 256, 256));
            stage.getFontAtlas().init(renderer.getTextureManager(), new TextureAtlas(StageTestSupport.texture(renderer, 256, 256), regions));

            TextField text = new TextField(new TextStyle("sans-serif", 20));
            text.setText("Hi");
            stage.addChild(text);
            // Reading the width lays the text out, so the glyph sprites exist before the colour is
            // applied to them.
            text.getWidth();
            text.setColor(0xff0000);
            // Judging by the asserts, slots 4 to 6 hold the red, green and blue factors, so
            // 0xff0000 must give 1, 0 and 0.
            float[] ct = text.getGlyphSprites().get(0).getColorTransform();
            assertEquals(1, ct[4], 1e-3);
            assertEquals(0, ct[5], 1e-3);
            assertEquals(0, ct[6], 1e-3);
        });
    }

    @Test
    public void aDisposedTextIsCollected() throws Throwable {
        StageTestSupport.onRenderThread((renderer, stage) -> {
            HashMap<String, IntRect> regions = new HashMap<>();
            regions.put("reserved", new IntRect(0, 0, 256, 256));
            stage.getFontAtlas().init(renderer.getTextureManager(), new TextureAtlas(StageTestSupport.texture(renderer, 256, 256), regions));

            // The field is created in a helper, so no local variable in this frame keeps it
            // reachable while the collector runs.
            WeakReference<TextField> ref = showAndDispose(stage);
            // Tries at most 20 collections, about one second in all, and stops as soon as the
            // reference clears.
            for (int i = 0; i < 20 && ref.get() != null; i++) {
                System.gc();
                Thread.sleep(50);
            }
            assertNull(ref.get());
        });
    }

    private static WeakReference<TextField> showAndDispose(Stage stage) {
        TextField text = new TextField(new TextStyle("sans-serif", 20));
        text.setText("Hi");
        stage.addChild(text);
        text.getWidth();
        // Disposed after it was added to the stage, so the test expects disposal to drop every
        // hold the stage has on it.
        text.dispose();
        return new WeakReference<>(text);
    }
}
