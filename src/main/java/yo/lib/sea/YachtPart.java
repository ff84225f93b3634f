/*
 * Moves one yacht sprite across a sea channel under wind power. launch picks a random depth and a
 * start position, sets the speed from the parent's wind factor and starts a ScrollAction that the
 * stage ticker advances; when the action ends without cancellation the parent disposes the yacht
 * and may launch a replacement. Weather changes refresh speed and tint, light changes only the
 * tint.
 */
package yo.lib.sea;

import rs.lib.action.ScrollAction;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.script.Script;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class YachtPart extends LandscapePart {

    private BoatPart vessel;
    private ScrollAction tween;

    private EventListener tickListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            float deltaTime = stageModel.ticker.deltaTime;
            tween.tick(deltaTime);
        }
    };

    private Script.ScriptListener finishListener = new Script.ScriptListener() {
        @Override
        public void onEvent(Script event) {
            // Cancellation comes only from doDetach, so only a finished run goes back to the
            // parent.
            if (tween.isCancelled()) return;
            YachtsPart parent = ((YachtsPart) myParent);
            parent.disposeYacht(YachtPart.this);
        }
    };

    /**
     * Channel index 0 to 2 from YachtsPart.randomYachtType; it picks both the channel container
     * and its layout.
     */
    private int index;

    public YachtPart(int index) {
        this.index = index;
    }

    @Override
    protected void doAttachDob() {
        YachtsPart yp = (YachtsPart)myParent;
        DisplayObjectContainer channelContainer = ((YachtsPart)myParent).getSeaPart().getChannelDobs()[index];
        ImageSprite dob = (ImageSprite)this.buildDobForKey("Yaht");
        // The ticker listener is added only when the sprite exists; a yacht without one never
        // ticks and its parent removes it.
        if (dob != null) {
            vessel = new BoatPart(dob);
            channelContainer.addChild(vessel);
            vessel.setScale(3.5f);
            vessel.setProjector(yp.getSeaPart().getParallax());
            myCreatedDob = vessel;
            myDob = vessel;
            stageModel.ticker.eventDispatcher.addListener(tickListener);
        }
    }

    @Override
    protected void doDetach() {
        stageModel.ticker.eventDispatcher.removeListener(tickListener);
        if (tween != null) {
            tween.cancel();
            tween = null;
        }
    }

    @Override
    protected void doPlay(boolean value) {
        if (tween != null) tween.setPlay(value);
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.weather) {
            updateYacht();
        }
        else if (delta.light) {
            updateColor();
        }
    }

	public void launch() {
        launch(false);
    }

    public void launch(boolean startFromRandomPosition) {
        float scale = getVectorScale();
        ChannelLayout cl = SeaPart.channelLayouts[index];
        float z = RandomUtil.randomInRange(cl.minZ, cl.maxZ);
        vessel.setZ(z);
        vessel.reflectZ();
        // Speed comes from the parent's wind factor, whose sign follows the wind direction.
        updatePosition();
        updateColor();
        float xPos;
        if (startFromRandomPosition) {
            xPos = RandomUtil.randomInRange(cl.startX, cl.endX);
        }
        else {
            // A new yacht starts exactly at the channel end it enters from; the random branch
            // instead spreads yachts anywhere along the channel.
            if (vessel.xSpeed > 0) xPos = cl.startX;
            else xPos = cl.endX;
        }
        vessel.setScreenX(xPos*scale);
        vessel.setY(SeaPart.verticalOffset*scale);

        tween = new ScrollAction(vessel);
        tween.startPos = cl.startX*scale;
        tween.endPos = cl.endX*scale;
        tween.onFinishCallback = finishListener;
        // Copying the play state keeps a yacht launched while paused still until play resumes.
        tween.setPlay(isPlay());
        tween.start();
    }

    private void updateYacht() {
        updatePosition();
        updateColor();
    }

    private void updatePosition() {
        float scale = getVectorScale();
        vessel.setSpeedFactor(((YachtsPart)myParent).getWindFactor()*scale);
    }

    private void updateColor() {
        // Tint depends on the yacht's depth, so it must run after setZ.
        setDistanceColorTransform(getDob(), vessel.getZ(), "snow");
    }

}
