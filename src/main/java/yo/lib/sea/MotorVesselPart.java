/*
 * Moves one motor vessel sprite across a sea channel and sounds its horn now and then. The parent
 * creates and attaches it, then calls startSailing, which picks a random depth, direction and
 * speed, places the boat at a channel edge and builds a ScrollAction that the stage ticker
 * advances each frame. When that action finishes without being cancelled, the vessel asks its
 * parent to dispose it. A separate timer drives the horn, and each horn schedules the next one
 * while the part is playing and the parent has sounds.
 */
package yo.lib.sea;

import rs.lib.action.ScrollAction;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.script.Script;
import rs.lib.sound.SoundManager;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class MotorVesselPart extends LandscapePart {

	/**
	 * Boat wrapper built in doAttachDob; it serves as both the created and the displayed object,
	 * and startSailing, updateLight and playHorn all read it.
	 */
	private BoatPart vessel;

    private ScrollAction tween;

    private EventListener scheduleListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            playHorn();
            scheduleNextHorn();
        }
    };

    private Script.ScriptListener finishListener = new Script.ScriptListener() {
        @Override
        public void onEvent(Script event) {
            // Only doDetach cancels the action, and it already tears the vessel down, so only a
            // natural finish hands the vessel back to the parent for disposal.
            if (tween.isCancelled()) return;
            MotorVesselsPart parent = ((MotorVesselsPart) myParent);
            parent.disposeVessel(MotorVesselPart.this);
        }
    };

    private EventListener tickListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // The action exists only after startSailing, which the parent calls right after adding
            // the vessel.
            float deltaTime = stageModel.ticker.deltaTime;
            tween.tick(deltaTime);
        }
    };

    /**
     * False until the first horn; scheduleNextHorn uses it to choose a short first wait and longer
     * later ones.
     */
    private boolean hornPlayed = false;

    /**
     * Index into both SeaPart's channel containers and its channel layouts; MotorVesselsPart
     * always passes 3.
     */
    private int index;

    private Timer timer;

    public MotorVesselPart(int index0) {
        index = index0;
        timer = new Timer(1000, 1);
    }

    @Override
    protected void doAttachDob() {
        MotorVesselsPart vp = (MotorVesselsPart)myParent;
        // Channel containers exist only while SeaPart is attached, since its doAttach creates
        // them.
        DisplayObjectContainer channelContainer = ((MotorVesselsPart)myParent).getSeaPart().getChannelDobs()[index];
        DisplayObject dob = this.buildDobForKey("MotorVessel");
        // updateLight finds the sprite again by this name.
        dob.name = "dob";
        vessel = new BoatPart(dob);
        channelContainer.addChild(vessel);
        vessel.setScale(10.5f);
        vessel.setProjector(vp.getSeaPart().getParallax());
        myCreatedDob = vessel;
        myDob = vessel;
    }

    @Override
    protected void doAttach() {
        timer.tickDispatcher.addListener(scheduleListener);
        scheduleNextHorn();
        stageModel.ticker.eventDispatcher.addListener(tickListener);
    }

    @Override
    protected void doDetach() {
        stageModel.ticker.eventDispatcher.removeListener(tickListener);
        if (tween != null) {
            tween.cancel();
            tween = null;
        }
        timer.tickDispatcher.removeListener(scheduleListener);
        timer.stop();
    }

    @Override
    protected void doPlay(boolean value) {
        if (tween != null) tween.setPlay(value);
    }

	public void startSailing() {
        startSailing(false);
    }

    public void startSailing(boolean startFromRandomPosition) {
        float scale = getVectorScale();
        ChannelLayout cl = SeaPart.channelLayouts[index];
        // Depth is random within the channel's z range, and the distance tint in updateLight
        // depends on it.
        float z = RandomUtil.randomInRange(cl.minZ, cl.maxZ);
        vessel.setZ(z);
        vessel.reflectZ();
        // Speed magnitude is 2 to 4 with a random sign, times the vector scale; e.g. -3 at scale 2
        // gives -6.
        vessel.setSpeedFactor(randomDirectionSpeed()*scale);
        updateLight();
        float xPos;
        if (startFromRandomPosition) {
            xPos = RandomUtil.randomInRange(cl.startX, cl.endX) * scale;
        }
        else {
            // A fresh vessel starts half its width outside the edge it enters from, so it slides
            // into view; e.g. startX 100, scale 2 and width 60 give 170.
            if (vessel.xSpeed > 0) xPos = cl.startX*scale - vessel.getWidth()/2;
            else xPos = cl.endX*scale + vessel.getWidth()/2;
        }
        vessel.setScreenX(xPos);
        vessel.setY(SeaPart.verticalOffset*scale);

        // Copying the current play state means a vessel launched while paused stays still until
        // play resumes.
        tween = new ScrollAction(vessel);
        tween.startPos = cl.startX*scale;
        tween.endPos = cl.endX*scale;
        tween.onFinishCallback = finishListener;
        tween.setPlay(isPlay());
        tween.start();
        vessel.setVisible(true);
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.light) {
            updateLight();
        }
    }

	@Override
	protected boolean doSpecialEvent(String type)
	{
		// Plays the horn at once without touching the horn timer, and returns true so the event
		// counts as handled.
		if(CoreUtil.equalsNullSafe(type, "seasideMotorVesselHorn"))
		{
			playHorn();
			return true;
		}

		return false;
	}

    private void updateLight() {
        DisplayObjectContainer boatWrapper = getContentContainer();
        DisplayObject body = ((DisplayObjectContainer)boatWrapper.getChildByName("dob")).getChildByName("body_mc");
        String tint = "snow";
        setDistanceColorTransform(body, vessel.getZ(), tint);
        DisplayObject light = boatWrapper.getChildByName("light_mc");
        if (light != null) {
            // The light sprite is optional; it shows only when the stage is dark for a human
            // viewer and is tinted only then.
            boolean visible = stageModel.light.isDarkForHuman();
            light.setVisible(visible);
            if (visible) {
                setDistanceColorTransform(light, vessel.getZ(), "light");
            }
        }
    }

    private float randomDirectionSpeed() {
        float speed = RandomUtil.randomInRange(2, 4);
        boolean left = Math.random() < 0.5;
        if (left) {
            return -speed;
        }
        else {
            return speed;
        }
    }

    private void scheduleNextHorn() {
        boolean enabled = true;

        MotorVesselsPart p = (MotorVesselsPart) myParent;
        // Paused, or no parent sounds: the timer is stopped and no horn is planned.
        if (!isPlay() || p.getSounds() == null) enabled = false;

        timer.stop();
        if (enabled) {
            long delay;
            if (hornPlayed) {
                // First horn within 0 to 120 seconds, later ones 120 to 300 seconds apart; below,
                // a 2 percent chance replaces either with one second.
                delay = (long)(RandomUtil.randomInRange(120, 300) * 1000);
            }
            else {
                delay = (long)(RandomUtil.randomInRange(0, 120) * 1000);
            }

            if (Math.random() < 0.02f) {
                delay = 1000;
            }

            timer.setDelay(delay);
            timer.reset();
            timer.start();
        }
    }

    private void playHorn() {
        hornPlayed = true;
        float width = this.myLandscape.getLand().getWidth();

        MotorVesselsPart motorVesselsPart = (MotorVesselsPart)myParent;
        SoundManager.Clip clip = motorVesselsPart.getSounds().loadClip("yolib/motor_vessel_horn_1");
        clip.volume = 0.8f;
        // Maps screen x over the land width to a stereo balance from -1 at the left edge to 1 at
        // the right; e.g. x at a quarter of the width gives -0.5.
        clip.balance = 2 * (vessel.getScreenX() / width) - 1;
        clip.play();
    }

}
