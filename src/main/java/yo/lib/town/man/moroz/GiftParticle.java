/*
 * Simulates one thrown gift piece. Each tick applies gravity above the ground line and friction on
 * it, bounces on landing, rolls the piece's rotation, and writes x, y and rotation to the display
 * object. The host's groundAcceleration and scale are read every tick. Callers set position,
 * speeds and yGround before start(), which registers with the host; stop() unregisters.
 */
package yo.lib.town.man.moroz;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

public class GiftParticle {
	
	/**
	 * Shared counter giving each particle a distinct name suffix.
	 */
	private static long ourId = 0;
	
	public float x = 0, y = 0, xSpeed = 0, ySpeed = 0, rotation = 0;
	public float elasticity = 0.4f; // 0 - not bounce, 1 - perfectly bounce
	/**
	 * yGround is the landing line; y grows downward, so a negative ySpeed moves up.
	 */
	public float stripeRotation = 0, stripeRotationSpeed = 0.6f, yGround = 0;
	public boolean box = false, stripe = false, running = false;
	
	private float myStartScaleX, myStartScaleY;
	private GiftParticleHost myHost;
	protected DisplayObject myMc;
	
	private long myId;

	public GiftParticle(GiftParticleHost host, DisplayObjectContainer mc) {

		myId = (ourId++);
		myHost = host;
		myMc = mc;
		mc.name = "particle-" + myId;
		mc.setInteractive(false);
	}
	
	public void start() {
		running = true;
		myStartScaleX = myMc.getScaleX();
		myStartScaleY = myMc.getScaleY();
		myHost.particleStarted(this);
	}

	public void stop() {
		myHost.particleStopped(this);
		running = false;
	}

	public void tick(float dt) {

		// Caps the step so one long frame gap can't produce a single huge jump.
		if (dt > 50)
			dt = 50;

		// Gravity acts only while the piece is above its ground line.
		float ddY = y < yGround ? myHost.groundAcceleration * myHost.scale : 0;

		float ddX = 0;
		// Ground friction is proportional to speed; if a step would flip its sign, the piece stops
		// instead, e.g. xSpeed 0.02 at dt 50 loses only 0.0015.
		if (y == yGround && xSpeed != 0) {
			ddX = -1.5f * xSpeed / 1000;
			if ((xSpeed + ddX * dt) * xSpeed < 0) {
				xSpeed = 0;
				ddX = 0;
			}
		}
		xSpeed += ddX * dt;

		ddY *= dt;

		if (ySpeed * (ySpeed + ddY) == -1)
			ddY = 0;

		// prohibit acceleration to go through the ground line
		if (y + (ySpeed + ddY) * dt > yGround)
			ddY = 0;

		ySpeed += ddY;

		x += xSpeed * dt;
		y += ySpeed * dt;

		// On landing: snap to ground, keep 75% of xSpeed, reverse ySpeed damped by elasticity (0.2
		// at 0.4 gives -0.08).
		if (ySpeed > 0 && y > yGround) {
			y = yGround;
			xSpeed *= 0.75;

			ySpeed *= elasticity;
			ySpeed = -ySpeed;

			// Bounces below the threshold end; with no horizontal motion left, the piece stops
			// before the display update.
			float threshold = 0.01f * myHost.scale;
			if (Math.abs(ySpeed) < threshold) {
				ySpeed = 0;

				if (xSpeed == 0) {
					stop();
					return;
				}
			}
		}

		float hThreshold = 0.005f * myHost.scale;
		if (Math.abs(xSpeed) < hThreshold) {
			xSpeed = 0;
			if (ySpeed == 0) {
				stop();
				return;
			}
		}

		// Slowly rolling boxes turn at a fixed 0.0055 until they come back upright at 0 or 2π,
		// then stay flat.
		float rSpeed = 0.15f * xSpeed / myHost.scale;
		if (box && xSpeed != 0 && Math.abs(rSpeed) < 0.0055f) {
			if (rotation != 0) {
				float r = rotation + dt * (xSpeed > 0 ? 0.0055f : -0.0055f);
				if (xSpeed > 0 && r > Math.PI * 2 || xSpeed < 0 && r < 0) {
					rSpeed = 0;
					rotation = 0;
				} else
					rSpeed = xSpeed > 0 ? 0.0055f : -0.0055f;
			} else
				rSpeed = 0;
		}

		// Adding 2π before the modulo keeps the angle in [0, 2π) for negative steps.
		rotation = (float) ((rotation + rSpeed * dt + Math.PI * 2) % (Math.PI * 2));
		
		myMc.setX(x);
		myMc.setY(y);
		myMc.setRotation(rotation);
	}

	public DisplayObject getMc() {
		return myMc;
	}
}
