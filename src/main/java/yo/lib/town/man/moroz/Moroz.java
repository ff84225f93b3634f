/*
 * Character that owns a GiftParticleHost: it ticks the particles with itself, launches gifts on
 * each tap and disposes the host with itself.
 */
package yo.lib.town.man.moroz;

import rs.lib.render.MotionEventWrapper;

import yo.lib.town.creature.CreatureContext;
import yo.lib.town.man.NewMan;

public class Moroz extends NewMan {
	
	private GiftParticleHost myParticleHost;
	
	public Moroz(CreatureContext creatureContext) {
		super(creatureContext);
		
		profileProjection = true;
		canBeBig = false;		
		myParticleHost = new GiftParticleHost(this);
	}

	@Override
	protected void doDispose() {
		myParticleHost.dispose();
	}
	
	@Override
	public void tick(float dt) {
		super.tick(dt);
		myParticleHost.tick(dt);
	}
	
	@Override
	protected void doTap(MotionEventWrapper e) {
		super.doTap(e);
		launchGifts();
	}
	
	public void launchGifts() {
		myParticleHost.launchGifts();
	}
	
	@Override
	protected boolean doNeedUmbrellaHand() {
		return role == MOROZ;
	}

	@Override
	public void exited() {
		super.exited();
		// Forgetting the container makes the next launch build a new one under Moroz's current
		// parent.
		myParticleHost.dropParticleContainer();
	}
	
	public GiftParticleHost getParticleHost() {
		return myParticleHost;
	}

}
