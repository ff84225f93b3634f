/*
 * Spawns and runs a burst of gift particles from a Moroz. launchGifts creates a container just
 * above Moroz when needed, maps Moroz's origin into it, rolls count, mode and power, builds boxes,
 * stripes or stars and starts them. Particles add themselves through particleStarted and remove
 * themselves through particleStopped from inside their own tick, so the list changes while tick
 * walks it. groundAcceleration and scale are shared with every particle.
 */
package yo.lib.town.man.moroz;

import java.util.ArrayList;

import rs.lib.depth.DepthUtil;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.ui3.DisplayUtil;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.ParticleManager;

public class GiftParticleHost {

	/**
	 * RANDOM mixes boxes, stripes and stars; STARS launches stars only.
	 */
	private static final int RANDOM = 1, STARS = 2;
	private static final int STAR_YELLOW = 0xFFE868;
	/**
	 * Colours come in pairs: a box body uses an even index and its ribbon the next one; stripes
	 * take any entry.
	 */
	private static final int[] GIFT_BOX_COLORS = { 0x11C4FF, 0x84E1FF, 0xFF7BB9, 0xFFCCC7, 0x73DC4A, 0x9AEF79, 0xFFA500, 0xFFCA68,
			0xFEE558, 0xFFF5C0, 0xFFFFFF, 0xDC6262 };

	private static int ourContainerId = 0;

	private DisplayObjectContainer myParticleContainer;
	public ParticleManager particleManager;
	/**
	 * Gravity is 0.02² = 0.0004 before scale; scale is recomputed on each launch.
	 */
	public float groundAcceleration = (float) Math.pow(0.02f, 2), scale;

	private ArrayList<GiftParticle> myParticles = new ArrayList<GiftParticle>();
	/**
	 * Reused for coordinate conversion to avoid an allocation per launch.
	 */
	private Point2 myTempPoint = new Point2();
	private Moroz myMoroz;
	
	public GiftParticleHost(Moroz moroz) {
		myMoroz = moroz;
		scale = 1;
	}

	public void dispose() {
		if (myParticleContainer != null) {
			myParticleContainer = null;
		}
	}

	public void tick(float dt) {

		// A particle that stops removes itself, shifting later ones down, so size and i step back
		// to read the new occupant of slot i.
		for (int i = 0, size = myParticles.size(); i < size; i++) {
			GiftParticle particle = myParticles.get(i);
			particle.tick(dt);
			if (!particle.running) {
				size--;
				i--;
			}
		}

	}
	
	public void launchGifts() {
		// Rebuilt when there is none or it was detached, for example after dropParticleContainer
		// on exit.
		if (myParticleContainer == null || myParticleContainer.parent == null) {
			DisplayObjectContainer parent = myMoroz.parent;
			int index = parent.children.indexOf(myMoroz);
			myParticleContainer = new DisplayObjectContainer();
			myParticleContainer.name = "particleContainer";
			// Depth defaults to Moroz z + 1, or halfway to the next sibling's z when that is a
			// number: z 10 and 12 give 11.
			float z = myMoroz.getZ() + 1;
			
			if (index < parent.children.size()-1) {
				float siblingZ = DepthUtil.getDobZ(parent.getChildAt(index + 1));
				if (!Float.isNaN(siblingZ)) {
					z = myMoroz.getZ() + (siblingZ - myMoroz.getZ()) / 2;
				}
			}
			
			myParticleContainer.pseudoZ = z;
			// Inserted directly after Moroz so the gifts draw above him.
			parent.addChildAt(myParticleContainer, index + 1);
		}

		myTempPoint.x = 0;
		myTempPoint.y = 0;
		// Moroz's local origin, via global space, becomes the launch point in container
		// coordinates.
		Point2 point = DisplayUtil.localToGlobal(myMoroz, myTempPoint);
		point = DisplayUtil.globalToLocal(myParticleContainer, point);

		// Relative to a 0.35 baseline: scale 1 with vectorScale 0.35 gives 1.
		scale = myMoroz.getScale()  * myMoroz.vectorScale / 0.35f;

		// randomise particles
		int count = RandomUtil.randomInt(8, 20), mode = RANDOM;
		if (Math.random() < 0.1) {
			mode = STARS;
		}

		// Power starts in [0.8, 1.2); a 10% roll makes a burst of 20 at 1.5, otherwise a further
		// 5% roll makes 28 at 2.5.
		float power = (float) (0.8 + Math.random() * 0.4);

		if (Math.random() < 0.1) {
			power = 1.5f;
			count = 20;
		} else if (Math.random() < 0.05) {
			power = 2.5f;
			count = 28;
		}

		GiftParticle particle = null;
		for (int i = 0; i < count; i++) {
			float r = (float) Math.random();

			float rX = 0;
			if (mode == RANDOM) {
				// 30% boxes, 60% stripes, 10% stars; boxes get a base horizontal speed of 20 so
				// they slide further.
				if (r < 0.3) {
					particle = randomiseGiftBox();
					rX = 20;
				} else if (r < 0.9) {
					particle = randomiseGiftStripe();
				} else {
					particle = randomiseGiftStar();
				}

			} else if (mode == STARS) {
				particle = randomiseGiftStar();
			}

			particle.x = point.x;
			particle.y = point.y;
			// For a box at power 1 and scale 1, xSpeed is 0.02 to 0.07, then gets a random sign;
			// ySpeed is upward, 0.15 to 0.35.
			particle.xSpeed = (float) ((rX + Math.random() * 50 * power) / 1000 * scale);
			particle.xSpeed = Math.random() < 0.5 ? -particle.xSpeed : particle.xSpeed;
			particle.ySpeed = (float) (-(150 + Math.random() * 200 * power) / 1000 * scale);
			// Each piece lands up to 10·scale below the launch point, scattering their resting
			// depths.
			particle.yGround = (float) (point.y + Math.random() * 10 * scale);
			particle.rotation = (float) (Math.random() * Math.PI * 2);

			// Added to the container before start so it is drawn from the first tick; also handed
			// to particleManager when one is set.
			myParticleContainer.addChild(particle.getMc());
			if (particleManager != null) {
				particleManager.add(particle.getMc());
			}

			particle.start();
		}
	}

	private GiftParticle randomiseGiftBox() {
		DisplayObjectContainer box = (DisplayObjectContainer) myMoroz.getStreetLife().getActorsSpriteTree().buildDisplayObject("GiftBox");

		DisplayObject ribbon = box.getChildByName("ribbon");
		DisplayObject body = box.getChildByName("body");

		// Picks one of the six body/ribbon pairs.
		int index = (int) Math.floor(Math.random() * GIFT_BOX_COLORS.length / 2);
		body.setColor(GIFT_BOX_COLORS[index*2]);
		ribbon.setColor(GIFT_BOX_COLORS[index * 2 + 1]);

		// Piece size follows Moroz's own scale.
		float size = (float) ((Math.random() * 0.4 + 0.4) * myMoroz.getScale());
		box.setScaleX(size);
		box.setScaleY(size);

		GiftParticle particle = new GiftParticle(this, box);
		particle.box = true;
		particle.elasticity = (float) (0.4 + 0 * Math.random());

		return particle;
	}

	private GiftParticle randomiseGiftStar() {
		DisplayObjectContainer star = (DisplayObjectContainer) myMoroz.getStreetLife().getActorsSpriteTree().buildDisplayObject("GiftStar");

		star.setColor(STAR_YELLOW);
		float size = (float) ((0.3 + Math.random() * 0.4) * myMoroz.getScale());
		star.setScaleX(size);
		star.setScaleY(size);

		GiftParticle particle = new GiftParticle(this, star);
		particle.box = false;
		particle.elasticity = (float) (0.4 + 0.1 * Math.random());

		return particle;
	}
	
	private GiftParticle randomiseGiftStripe() {
		DisplayObjectContainer stripe = (DisplayObjectContainer) myMoroz.getStreetLife().getActorsSpriteTree().buildDisplayObject("GiftStripe");

		stripe.setColor(RandomUtil.randomElement(GIFT_BOX_COLORS));
		float size = (float) ((0.3 + Math.random() * 0.2) * myMoroz.getScale());
		stripe.setScaleX(size);
		stripe.setScaleY(size);

		GiftParticle particle = new GiftParticle(this, stripe);
		particle.stripe = true;
		particle.elasticity = 0.2f;
		particle.stripeRotationSpeed = 0;

		return particle;
	}

	public void dropParticleContainer() {
		myParticleContainer = null;		
	}

	public void particleStarted(GiftParticle particle) {
		myParticles.add(particle);
	}

	/**
	 * Reached from GiftParticle.stop, after start registered the particle.
	 */
	public void particleStopped(GiftParticle particle) {
		int i = myParticles.indexOf(particle);
		myParticles.remove(i);
	}
	
}
