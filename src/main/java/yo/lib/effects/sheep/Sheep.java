/*
 * Landscape actor that walks in steps toward random points inside its flock's pivot rect. Each
 * step picks a target and a speed, then splits the speed into xSpeed and zSpeed along the
 * direction to the target. tick moves the actor until the distance covered passes the step length,
 * and then starts the next step. Nothing moves until start is called, because speed stays zero.
 * updateLight combines its colour tint with the flock's light transform.
 */
package yo.lib.effects.sheep;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.IntRect;
import rs.lib.render.Point2;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;

public class Sheep extends LandscapeActor {
	/**
	 * The flock sets one sheep per flock to a darker value.
	 */
	public int color = 0xcccccc;
	private SheepFlock myFlock;
	private Point2 myTargetPoint = new Point2();
	private float mySpeed = 0;
	private float myStepLength = Float.NaN;
	private float myStepProgress = 0;
	private float[] tintTransform = ColorTransform.createIdentity();

	public Sheep(SheepFlock flock, Landscape landscape, DisplayObject content) {
		super(landscape, content);
		myFlock = flock;
		
		
		
	}

	@Override
	protected void doDispose() {
		super.doDispose();
	}
	
	@Override
	public void tick(float delta) {
		super.tick(delta);
		if (mySpeed == 0) return;
		
		// Progress is distance along the step, speed times delta, not elapsed time.
		myStepProgress += mySpeed * delta;
		// On the tick that passes the step length the sheep does not move; that tick only picks
		// the next target.
		if (myStepProgress > myStepLength) {
			onStepFinish();
		} else {
			float dx = xSpeed * delta;
			float dz = zSpeed * delta;
			setX(getX() + dx);
			setZ(getZ() + dz);
		}
	}
	
	private void onStepFinish() {
		myStepProgress = 0;
		myStepLength = 0;
		startNextStep();
	}
	
	public void updateLight(float[] lightCt, float multiplier) {
		// The tint comes from colour and multiplier and is then combined with the light transform.
		ColorTransform.setOffsetAlpha(tintTransform, color, multiplier);
		ColorTransform.concat(tintTransform, lightCt);
		DisplayObject content = getContent();
		ColorTransform.applyColorTransform(content, tintTransform);
	}
	
	public void start() {
		startNextStep();
	}
	
	private void startNextStep() {
		IntRect pivotRect = myFlock.getPivotRect();
		Point2 p = myFlock.randomisePointInsideArea(pivotRect);
		myTargetPoint.x = p.x;
		// Target y is turned into depth z through the projector, since the sheep moves in x and z.
		myTargetPoint.y = getProjector().yToZ(p.y);
		
		// The first step is always a slow walk at 0.001. After that a fast sheep stays fast with
		// chance 0.7, while a walker speeds up with chance 0.2. A fast speed lies in 0.002..0.007.
		if (mySpeed == 0) {
			mySpeed = 0.001f;
		} else {
			// A fast sheep is more likely to keep running than a slow one is to start
			float rv;
			if (mySpeed > 0.001f) {
				rv = 0.7f;
			} else {
				rv = 0.2f;
			}
			if (Math.random() < rv) {
				mySpeed = (float)((2 + Math.random() * 5) / 1000);
			} else {
				mySpeed = 0.001f;
			}
		}
		// Scaled with the flock, so a vectorScale of 0.5 halves every speed.
		mySpeed *= myFlock.vectorScale;
		
		float dx = myTargetPoint.x - getX();
		float dz = myTargetPoint.y - getZ();
		myStepLength = (float)Math.sqrt(dx * dx + dz * dz);
		myStepProgress = 0;
		
		// Dividing by the length gives a unit direction: dx 3, dz 4 and speed 0.001 give xSpeed
		// 0.0006 and zSpeed 0.0008.
		xSpeed = mySpeed * dx / myStepLength;
		zSpeed = mySpeed * dz / myStepLength;
	}
}
