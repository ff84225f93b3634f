/*
 * Spawns motor vessels on a random timer and starts each one sailing. It owns a sound manager
 * wrapper whose enabled state follows play and which the vessels use for horns; vessels call
 * disposeVessel when their run ends.
 */
package yo.lib.sea;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.SoundManager;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;

public class MotorVesselsPart extends LandscapePart
{

	/**
	 * Null when the landscape has no sound manager; vessels check this before planning horns.
	 */
	private SoundManager sounds;

	private EventListener spawnListener = new EventListener()
	{
		@Override
		public void onEvent(Event e)
		{
			MotorVesselPart a = spawnVessel();
			if(a != null) a.startSailing();

			scheduleNextSpawn();
		}
	};

	private Timer timer = new Timer(1000, 1);

	@Override
	protected void doInit()
	{
		if(getSoundManager() != null)
		{
			this.sounds = new SoundManager(getSoundManager());
		}
	}

	@Override
	protected void doDispose()
	{
		if(sounds != null) this.sounds.release();
	}

	@Override
	protected void doAttach()
	{
		scheduleNextSpawn();

		timer.tickDispatcher.addListener(spawnListener);
	}

	@Override
	protected void doDetach()
	{
		// Vessels in flight are dropped on detach, so a later attach begins with an empty sea.
		removeAll();
		timer.tickDispatcher.removeListener(spawnListener);
		timer.stop();
	}

	@Override
	protected void doPlay(boolean value)
	{
		boolean playing = value;
		// Pausing stops the spawn timer; playing restarts it with a fresh random delay.
		scheduleNextSpawn();

		if(sounds != null)
		{
			sounds.setEnabled(playing);
		}
	}

	@Override
	protected boolean doSpecialEvent(String type)
	{
		if(CoreUtil.equalsNullSafe(type, "e"))
		{
			MotorVesselPart motorVesselPart = spawnVessel();
			if(motorVesselPart != null) motorVesselPart.startSailing();

			return true;
		}

		return false;
	}

	private void scheduleNextSpawn()
	{
		boolean enabled = true;
		if(!isPlay()) enabled = false;

		timer.stop();
		if(enabled)
		{
			float delaySeconds;
			// Wait is 0 to 600 seconds while no vessel exists and 60 to 600 once any does; e.g.
			// 90.5 s becomes a 90500 ms delay.
			delaySeconds = RandomUtil.randomInRange(myChildren.size() > 0 ? 60 : 0, 600);

			long delay = (long)(delaySeconds*1000);
			timer.setDelay(delay);

			timer.reset();
			timer.start();
		}
	}

	void disposeVessel(MotorVesselPart vessel)
	{
		vessel.dispose();
	}

	private MotorVesselPart spawnVessel()
	{
		MotorVesselPart vessel = new MotorVesselPart(3);
		add(vessel);
		// No display object after add means the sprite could not be built, so the vessel is
		// removed and null returned; both callers check for it.
		if(vessel.getDob() == null)
		{
			remove(vessel);
			vessel = null;
		}
		return vessel;
	}

	public SeaPart getSeaPart()
	{
		return (SeaPart)myParent;
	}

	public SoundManager getSounds()
	{
		return this.sounds;
	}

}
