/*
 * Builds a DragonBones armature "man" from FlatBuffers data made in code, and a sprite tree whose
 * one symbol, "arm", is an image of a texture region. The tests check the rest pose, the wave
 * animation, the COMPLETE event, and playing again after a stop. Each test runs inside
 * StageTestSupport.onRenderThread with its renderer and stage. container joins a
 * SpriteTreeBuilder, an ArmatureFactoryCollection and an ArmatureContainer whose holder sits on
 * the stage. Time moves only through advanceTime, in seconds, so each pose is exact.
 */
package rs.lib.armature;

import com.google.flatbuffers.FlatBufferBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import dragonBones.Armature;
import dragonBones.Bone;
import dragonBones.events.AnimationEvent;
import dragonBones.objects.fb.DragonBonesDataParser;
import dragonBones.objects.fb.FbAnimation;
import dragonBones.objects.fb.FbArmature;
import dragonBones.objects.fb.FbArmatureData;
import dragonBones.objects.fb.FbBone;
import dragonBones.objects.fb.FbFrame;
import dragonBones.objects.fb.FbTimeline;
import rs.lib.atlas.SpriteTreeBuilder;
import rs.lib.event.Event;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.RenderContext;
import rs.lib.render.Stage;
import rs.lib.render.StageTestSupport;
import rs.lib.texture.flatbuffers.TextureAtlasInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ArmatureContainerTest {

    @Test
    public void armatureBuiltFromDataAnimatesItsBones() throws Throwable {
        StageTestSupport.onRenderThread((renderer, stage) -> {
            ArmatureContainer container = container(renderer, stage);
            Armature armature = container.selectArmature("man");
            Bone arm = armature.findBone("arm");
            // The bone's display is expected to hold an ImageSprite built from the "arm" symbol.
            assertTrue(arm.getDisplay().getChildAt(0) instanceof ImageSprite);
            // rest pose: the arm sits 10 right of the body at (100, 50)
            assertEquals(110, arm.getDisplay().getWorldTransform()[2], 1e-3);

            final ArrayList<String> completed = new ArrayList<>();
            // Records the animation name of each COMPLETE event the armature sends.
            armature.addEventListener(AnimationEvent.COMPLETE, (Event e) -> completed.add(((AnimationEvent) e).getAnimationName()));
            // The name and the play flag are set before startAnimation, which is what starts the
            // wave.
            container.setAnimationName("wave");
            container.setPlay(true);
            container.startAnimation();
            // 0.5 s is expected to be halfway through the wave. From 0 to π/2 the arm has turned
            // π/4, so the world matrix holds cos π/4 at index 0 and sin π/4 at index 3.
            container.advanceTime(0.5f);
            float[] m = arm.getDisplay().getWorldTransform();
            assertEquals(Math.cos(Math.PI / 4), m[0], 1e-4);
            assertEquals(Math.sin(Math.PI / 4), m[3], 1e-4);
            assertTrue(armature.getAnimation().isPlaying());

            // 0.6 s more, 1.1 s in all, runs past the end. The test expects exactly one COMPLETE
            // event for "wave" and playing to stop. The arm should hold the last frame's π/2,
            // where cos is 0.
            container.advanceTime(0.6f);
            assertEquals(1, completed.size());
            assertEquals("wave", completed.get(0));
            assertFalse(armature.getAnimation().isPlaying());
            assertEquals(0, arm.getDisplay().getWorldTransform()[0], 1e-4);
            StageTestSupport.frame(renderer);
        });
    }

    @Test
    public void aStoppedAnimationStartsAgain() throws Throwable {
        StageTestSupport.onRenderThread((renderer, stage) -> {
            ArmatureContainer container = container(renderer, stage);
            Armature armature = container.selectArmature("man");
            container.setAnimationName("wave");
            container.setPlay(true);
            container.startAnimation();
            container.advanceTime(0.2f);
            // Stops in the middle, 0.2 s into the wave.
            container.stopAnimation();
            assertFalse(armature.getAnimation().isPlaying());
            // as a man who stood at a door walks on to his car
            container.startAnimation();
            // startAnimation after stopAnimation is expected to play again.
            assertTrue(armature.getAnimation().isPlaying());
        });
    }

    /** A container on the stage whose factory makes the armature "man" */
    private static ArmatureContainer container(RenderContext renderer, Stage stage) {
        // A 16 x 16 texture, large enough for the 8 x 4 region the sprite tree asks for.
        SpriteTreeBuilder spriteTree = new SpriteTreeBuilder(StageTestSupport.texture(renderer, 16, 16), spriteTree());
        ArmatureFactoryCollection collection = new ArmatureFactoryCollection(spriteTree);
        collection.addSkeletonData("man", DragonBonesDataParser.geti().parseSkeletonData(skeleton()));
        DisplayObjectContainer holder = new DisplayObjectContainer();
        stage.addChild(holder);
        ArmatureContainer container = new ArmatureContainer(holder);
        // The factory is set straight on the container's field; selectArmature("man") then makes
        // the armature from it.
        container.myArmatureFactory = collection.getArmatureFactory("man");
        return container;
    }

    /** One symbol, "arm": an image of the 8 x 4 region at the texture's corner. */
    private static TextureAtlasInfo spriteTree() {
        FlatBufferBuilder b = new FlatBufferBuilder();
        // The four strings are made before startTable, since a FlatBufferBuilder can't build
        // another object while a table is open; per the comment above, they are the region's
        // corner and its 8 x 4 size.
        int[] meta = {b.createString("0"), b.createString("0"), b.createString("8"), b.createString("4")};
        b.startTable(4);
        for (int i = 3; i >= 0; i--) b.addOffset(i, meta[i], 0);
        int metaTable = b.endTable();
        int name = b.createString("arm");
        int type = b.createString("image");
        int registered = b.createString("true");
        int zero = b.createString("0");
        // A node table of 11 slots with only some filled: slots 0 and 1 hold "0", slot 2 the name,
        // slot 3 the type "image", slot 6 registered, slot 9 the meta table.
        b.startTable(11);
        b.addOffset(0, zero, 0);
        b.addOffset(1, zero, 0);
        b.addOffset(2, name, 0);
        b.addOffset(3, type, 0);
        b.addOffset(6, registered, 0);
        b.addOffset(9, metaTable, 0);
        int node = b.endTable();
        int children = b.createVectorOfTables(new int[]{node});
        // The root table, also of 11 slots; only slot 8 is filled, with the vector of the one
        // child node.
        b.startTable(11);
        b.addOffset(8, children, 0);
        b.finish(b.endTable());
        return TextureAtlasInfo.fromBuffer(b.dataBuffer());
    }

    /** Armature "man": a body at (100, 50) with an arm that turns a quarter circle in 10 frames. */
    private static FbArmature skeleton() {
        FlatBufferBuilder b = new FlatBufferBuilder();
        int body = FbBone.createFbBone(b, b.createString("body"), 0, 0, 100, 50, 0, 1, 1);
        // The arm names body as its parent and sits 10 to its right, which puts it at x 110 in the
        // rest pose.
        int arm = FbBone.createFbBone(b, b.createString("arm"), b.createString("body"), b.createString("arm"), 10, 0, 0, 1, 1);
        int bones = b.createVectorOfTables(new int[]{body, arm});
        // Two key frames, at frame 0 and frame 10, whose only difference is a rotation of 0 and of
        // π/2.
        int f0 = FbFrame.createFbFrame(b, 0, 0, 0, 0, 1, 1);
        int f1 = FbFrame.createFbFrame(b, 10, 0, 0, (float) (Math.PI / 2), 1, 1);
        int timeline = FbTimeline.createFbTimeline(b, b.createString("arm"), b.createVectorOfTables(new int[]{f0, f1}));
        int wave = FbAnimation.createFbAnimation(b, b.createString("wave"), 10, 1, b.createVectorOfTables(new int[]{timeline}));
        int data = FbArmatureData.createFbArmatureData(b, b.createString("man"), bones, b.createVectorOfTables(new int[]{wave}));
        b.finish(FbArmature.createFbArmature(b, 10, b.createVectorOfTables(new int[]{data})));
        // Reads the finished buffer back as the root FbArmature that DragonBonesDataParser parses.
        return FbArmature.getRootAsFbArmature(b.dataBuffer());
    }
}
