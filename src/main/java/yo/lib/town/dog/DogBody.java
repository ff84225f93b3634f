/*
 * Builds the dog's armatures and tints the joints of the "Profile" armature with one color. The
 * styles are static, built by the first constructor and shared by every dog, and randomise draws
 * one of them. Every armature is mirrored horizontally when it is built.
 */
package yo.lib.town.dog;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.town.creature.ArmatureBody;

public class DogBody extends ArmatureBody {
    
    public static final String SIT = "Sit";
    
    public static final String[] ARMATURE_NAMES = {
        "Profile",
    };

    /**
     * Indexed by the WHITE and BLACK constants and filled lazily by the first DogBody constructor.
     */
    private static DogStyle[] ourStyles;
    
    /**
     * Must be declared before the index constants, because each of their initialisers increments
     * it: WHITE becomes 0, BLACK becomes 1 and STYLE_COUNT ends at 2.
     */
    private static int STYLE_COUNT = 0;
    private final static int WHITE =  STYLE_COUNT++;
    private final static int BLACK =  STYLE_COUNT++;

    /**
     * 0xffffffff is -1 as a signed int, so a new body counts as uncolored in randomise.
     */
    public int color = 0xffffffff;

    
    public DogBody(Dog owner, ArmatureFactory f) {
        super(owner, f);
        
        if (ourStyles == null) {
            ourStyles = new DogStyle[STYLE_COUNT];
            ourStyles[WHITE] = new DogStyle(0xEEEEEE);
            ourStyles[BLACK] = new DogStyle(0x303030);
        }
    }

    @Override
    public Armature buildArmature(String name) {
        ArmatureFactory f = myArmatureFactory;
        Armature armature = f.buildArmature(name);
        
        DisplayObjectContainer mc = armature.getDisplay();
        // Negating the current scale flips the display, e.g. 1 becomes -1.
        mc.setScaleX(-1*mc.getScaleX());
        
        if (name == "Profile") {
            updateProfile(armature);
        }
        
        return armature;
    }

    /**
     * Applies the color to the whole body and to twelve leg joints (L11 to L43); a missing bone
     * name would throw here.
     */
    private void updateProfile(Armature a) {
        updateProfileJoint(a, "BodyAll");
        updateProfileJoint(a, "L11");
        updateProfileJoint(a, "L12");
        updateProfileJoint(a, "L13");
        updateProfileJoint(a, "L21");
        updateProfileJoint(a, "L22");
        updateProfileJoint(a, "L23");
        updateProfileJoint(a, "L31");
        updateProfileJoint(a, "L32");
        updateProfileJoint(a, "L33");
        updateProfileJoint(a, "L41");
        updateProfileJoint(a, "L42");
        updateProfileJoint(a, "L43");
    }

    private void updateProfileJoint(Armature a, String name) {
        DisplayObject dob = (DisplayObject) a.findBone(name).getDisplay();
        dob.setColorLight(color);
    }

    private void updateStaticPose(Armature a) {
        DisplayObject dob = (DisplayObject)a.findBone("body").getDisplay();
    }

    /**
     * Replaces the color only while it is still -1, so only the first call has an effect. The
     * joints take the new color only when an armature is next built.
     */
    public void randomise() {
        DogStyle w = (DogStyle)RandomUtil.randomElement(ourStyles);
        if (color == -1 ) color = w.color;
    }

}
