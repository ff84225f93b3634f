/*
 * Shows one Egg as a tappable sprite in a landscape, tinted with the egg's colors and relit
 * whenever the stage model reports a light change. It is visible only while the egg is unfound and
 * the stage model's haveFun() is true. A tap marks the egg found, hides the actor and plays a bell
 * sound panned by its screen position. The listeners added to the egg, the stage model and the tap
 * listener in the constructor are removed in doDispose.
 */
package yo.lib.effects.eggHunt;

import rs.lib.Constants2;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.TapListener;
import rs.lib.event.ValueEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.render.MotionEventWrapper;
import rs.lib.sound.SoundManager;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;

public class EggActor extends LandscapeActor {
    private Egg myEgg;
    private DisplayObject myColorLayer;
    private DisplayObject mySpots;
    private DisplayObject myOutline;
    private TapListener myTapListener = new TapListener();

    private final TapListener.Handler onTap = new TapListener.Handler() {

        @Override
        public void handle(MotionEventWrapper e) {
            EggActor.this.myEgg.setFound(true);
            EggActor.this.setVisible(false);
            EggActor.this.makeTapSound();
        }
    };
    private final EventListener onStageModelChange = new EventListener() {

        @Override
        public void onEvent(Event event) {
            // Changes that arrive after dispose are ignored; a delta with all or light set
            // recomputes the color transform.
            if (EggActor.this.isDisposed())
                return;
            YoStageModelDelta d = (YoStageModelDelta) ((ValueEvent) event).value;
            if (d.all || d.light) {
                EggActor.this.updateLight();
            }
        }
    };
    private final EventListener onEggChange;

    public EggActor(Egg egg, Landscape landscape) {
        super(landscape, landscape.getYoStage().getTextures().landscapeShareTask.getSpriteTree().buildDisplayObject("EasterEggSymbol"));
        this.onEggChange = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Reapplies the constructor's visibility rule whenever the egg changes.
                EggActor.this.setVisible(!EggActor.this.myEgg.isFound() && EggActor.this.myLandscape.getStageModel().haveFun());
            }
        };
        myEgg = egg;
        name = "egg";
        autodispose = true;

        // Side length is density * 48, for example 96 at density 2.
        int size = (int) (Constants2.density * 160f * 0.3f);
        autoSizeAndHitArea(size, size);

        myEgg.onChange.add(onEggChange);
        myColorLayer = getContainer().getChildByName("colorLayer");
        myColorLayer.setColorLight(myEgg.color);
        mySpots = getContainer().getChildByName("spots");
        mySpots.setVisible(myEgg.spotsVisible);
        mySpots.setColorLight(myEgg.spotColor);
        myOutline = getContainer().getChildByName("outline");
        myOutline.setVisible(false);

        setVisible(!egg.isFound() && landscape.getStageModel().haveFun());

        myTapListener.add(this, onTap);
        setInteractive(true);

        myLandscape.getStageModel().onChange.add(onStageModelChange);
    }

    @Override
    protected void doDispose() {
        myEgg.onChange.remove(onEggChange);
        myTapListener.clear();
        myTapListener = null;
        myLandscape.getStageModel().onChange.remove(onStageModelChange);
        myEgg = null;
        super.doDispose();
    }

    @Override
    protected void doAdded() {
        updateLight();
    }

    protected void makeTapSound() {
        if (myLandscape == null)
            return;
        SoundManager pool = myLandscape.getYoStage().getSoundPool();
        if (pool == null)
            return;

        SoundManager.Clip clip = pool.loadClip("yolib/bike_bell-01");

        // Maps the screen x from 0..landscape width to a -1..1 pan, so a quarter of the width
        // gives -0.5; positions outside that range are clamped.
        float balance = getScreenX() / myLandscape.getWidth() * 2 - 1;
        balance = Math.min(1, Math.max(-1, balance));

        clip.balance = balance;
        clip.volume = Math.min(1, Math.max(0, 0.4f));
        clip.play();
    }

    protected void updateLight() {
        if (myLandscape == null)
            return;
        float[] ct = requestColorTransform();
        // The stage model fills the transform for this actor's distance before it is applied.
        myLandscape.getStageModel().findColorTransform(ct, distance);
        applyColorTransform();
    }

    public void setOutlineVisible(boolean value) {
        myOutline.setVisible(value);
    }

    /**
     * Takes (x, y) in the landscape's vector units. It scales them, maps them from the land's
     * display object to global coordinates, then into the parent's local space, and places the
     * actor there.
     */
    public void setLandscapeVectorCoordinates(DisplayObjectContainer parent, float x, float y) {
        float scale = getLandscape().getVectorScale();
        Point2 p = new Point2(x * scale, scale * y);
        DisplayUtil.localToGlobalInto(getLandscape().getLand().getDob(), p, p);
        DisplayUtil.globalToLocalInto(parent, p, p);
        setX(p.x);
        setY(p.y);
    }
}
