/*
 * Flies one sprite-sheet bird across the host's area. start chooses start and finish points,
 * either just outside the border or inside it, along with a speed, a steering factor and an
 * initial turned heading. Each tick then moves the bird by real elapsed time, steering toward the
 * finish. The wing animation runs at a rate derived from the host fps, and the bird sometimes
 * glides for a random time. When the distance covered along the straight path reaches the path
 * length, the bird reports to the host through onBirdSessionDone. Depth is interpolated from
 * progress and drives the sprite scale.
 */
package yo.lib.effects.birds;

import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.render.SpriteSheet;
import rs.lib.render.Stage;

public class Bird
{
	public static final String TYPE_CROW = "crow";
	public static final String TYPE_SEAGULL = "seagull";
	public String type = TYPE_CROW;
	
	public boolean disposed;
	
	private float TOGRAD = (float)(180/Math.PI); 
	private float TORAD = (float)(Math.PI/180);
	
	/**
	 * myTickCounter counts tick calls. myAnimationTickCounter holds the count at which the next
	 * frame advance is due.
	 */
	private float myTickCounter = 0;
	//minimum ticks
	private float myAnimationTickRate = 1;
	//current waiting
	private float myAnimationTickCounter = 0;
	
	private float mySpeed;
	/**
	 * Path lengths are kept squared, so progress is compared without square roots.
	 */
	private float myWayLengthSq;
	private float myWayPassedLengthSq;
	private v3d myDirection2d;
	private v3d myStep2dVector;
	/**
	 * Set when tickAnimation has already normalized the step vector in this tick, so that
	 * ApplyPosition can skip doing it again.
	 */
	private boolean myStep2dNormalized;
	private v3d myPosition;
	
	private v3d myStart;
	private v3d myFinish;
	private float myPlaneCycles;
	private float myFlyCycles;
	private long myPlaneTimer;
	private boolean myIsPlane;
	private boolean myGenerated;
	private boolean myFromOut;
	private boolean myToOut;
	private float myScale;
	private int myColor = 0xffffff;
	private v3d myTempVector = new v3d();
	
	private BirdHost myHost;
	private SpriteSheet myBody;
	private v3d myDNormal;
	private float mySteeringFactor;
	private boolean myIsPlay;
	private long myLastTime;
	private BirdSoundController mySoundController;
	
	public Bird(BirdHost host, SpriteSheet body)
	{
		myHost = host;
		myBody = body;
				
		myLastTime = 0;
		myDNormal = new v3d(0,1,0);
		
		// The host fps is divided by a 20 fps wing rate. With a host at 60 fps and speedDivider 1,
		// the frame advances every 3 ticks.
		float fps = 20/Log2.speedDivider;
		myAnimationTickRate = host.getFps()/fps;
		
		if (host.getSoundPool() != null)
		{
			mySoundController = new BirdSoundController(this);
		}
	}
	
	public void dispose()
	{
		this.disposed = true;
		setPlay(false);
		
		myHost.removeChild(myBody);
		
		if (mySoundController != null)
			mySoundController.dispose();
	}
	
	public void start()
	{
		boolean fromOut, toOut;
		v3d v1, v2;
		
		// Retried until start and finish differ in x or y, because the direction vector is
		// normalized below.
		do
		{
			if (!myGenerated)
			{
				fromOut = Math.random() < .5 ? true:false;
				v1 = randomiseVector(fromOut);
				toOut = Math.random() < .5 ? true:false;
				v2 = randomiseVector(toOut);
			}
			else
			{
				// A respawn continues from the current position. The new start side is the
				// previous finish side, and the new finish side is the opposite of the previous
				// start side.
				v1 = new v3d(myPosition.x, myPosition.y, myPosition.z);
				fromOut = myToOut;
				
				toOut = myFromOut ? false : true;
				v2 = randomiseVector(toOut);
			}
			
			myDirection2d = v2.subNew(v1);
			myDirection2d.z = 0; //we move everything within z plane, because the final depth is being chosen randomly

			myWayLengthSq = myDirection2d.getLengthSquared();
		}
		while (myWayLengthSq == 0); //there's chance for zero result
		
		randomiseSteeringFactor();
		
		myFromOut = fromOut;
		myToOut = toOut;
		
		myDirection2d.normalize();
			
		if (v1.z < 0 || v1.z > myHost.skyZdepth)
			Log2.log("UNEXPECTED v1.z=" + v1.z);
		if (v2.z < 0 || v2.z >myHost.skyZdepth)
			Log2.log("UNEXPECTED v2.z=" + v2.z);
				
		myStart = v1.cloneVecNew();
		myFinish = v2.cloneVecNew();
		
		myPosition = v1.cloneVecNew();
		
		myWayPassedLengthSq = 0;
		
		// Speed and heading are picked only on the first start. Later starts keep them.
		if (!myGenerated)
		{
			// The speed is a whole number in [min, max). With min 20 and max 50 it is 20 to 49.
			mySpeed = (float)Math.floor(Math.random() * (myHost.birdsMaxSpeed - myHost.birdsMinSpeed) + myHost.birdsMinSpeed);
			myStep2dVector = myDirection2d.cloneVecNew();
			
			// A random turn angle in degrees is converted to radians and given a random sign. It
			// rotates the step vector off the straight line, and steering then bends the path back
			// toward the finish.
			float a = (float)((Math.random() * (myHost.turnAngleMax - myHost.turnAngleMin) + myHost.turnAngleMin) * TORAD);

			if (Math.random() < .5) 
				a = -a;
			float x = myStep2dVector.x;
			float y = myStep2dVector.y;
			myStep2dVector.x = (float)(x * Math.cos(a) - y * Math.sin(a));
			myStep2dVector.y = (float)(x * Math.sin(a) + y * Math.cos(a));
		}
		
		myStep2dNormalized = false;
		myPlaneCycles = 0;
		myIsPlane = false;	
		myFlyCycles = 0;
		ResetPlaneTimer();
		
		ApplyPosition(1);
		
		myGenerated = true;
		
		if (mySoundController != null)
			mySoundController.start();
	}
	
	public void respawn()
	{
		start();
	}
	
	public void setPlay(boolean value)
	{
		if (myIsPlay != value)
		{
			myIsPlay = value;
			if (value)
			{
				myLastTime = System.currentTimeMillis();
			}
		}
	}
	
	public void tick()
	{
		if (!myGenerated)
		{
			Log2.log("Bird.tick(), not generated");
			return;
		}
		
		// On the first tick, dt is 0.
		if (myLastTime == 0)
			myLastTime = System.currentTimeMillis();
		
		long dt = System.currentTimeMillis() - myLastTime;
		myLastTime += dt;
		
		if (myWayPassedLengthSq >= myWayLengthSq)
		{
			myHost.onBirdSessionDone(this);
			return;
		}

		// While gliding, frames stop and a timer counts down by dt divided by speedDivider. When
		// it expires, the glide is counted as a plane cycle.
		if (myIsPlane)
		{
			myPlaneTimer -= dt / Log2.speedDivider;
			if (myPlaneTimer <= 0)
			{
				myPlaneCycles ++;
				myIsPlane = false;
			}
		}
		else
		{
			myTickCounter++;
			if (myTickCounter >= myAnimationTickCounter)
			{
				myAnimationTickCounter += myAnimationTickRate;
				tickAnimation();
			}
		}
		
		if (mySoundController != null)
			mySoundController.tick(dt);
		
		// The distance moved is seconds × speed / speedDivider. For example, 50 ms at speed 40
		// moves 2 units.
		ApplyPosition(dt/1000f * mySpeed/Log2.speedDivider);
		
		
		//next time we have to normalize for sure - positon has changed
		myStep2dNormalized = false;
	}
	
	private void tickAnimation()
	{
		// This advances one frame. Wrapping past the last frame counts a fly cycle. From frame 3
		// of 8 the sprite goes to 4; from frame 7 it goes to 0.
		int f = myBody.getCurrentFrame() + 1;
		if (f == myBody.getTextures().length)
		{
			myFlyCycles ++;
			
			f = 0;
		}
		
		f++;
		myBody.gotoAndStop( f-1 );
		
		if (myBody.getCurrentFrame() == myHost.birdsPlaneFrame)
		{
			// The bird glides if its glides lag birdsPlanePercent of its flaps, if it is fast, or
			// if its heading is within birdsDiveAngle degrees of (0,1,0). With a percent of 0.3
			// and 10 fly cycles the threshold is 3, so 2 plane cycles means it glides.
			if (myPlaneCycles < Math.floor(myFlyCycles*myHost.birdsPlanePercent))
				myIsPlane = true;
			else if (mySpeed >= myHost.birdsDiveSpeed)
			{
				myIsPlane = true;
			}
			else
			{
				myStep2dVector.normalize();
				myStep2dNormalized = true;
				float a = (float)(Math.acos(myDNormal.dot(myStep2dVector))*TOGRAD);
				if (a <= myHost.birdsDiveAngle)
				{
					myIsPlane = true;
				}
			}
			
			if (myIsPlane)
			{
				myBody.gotoAndStop(myHost.birdsPlaneFrame-1);
				ResetPlaneTimer();
			}			
		}
	}
	
	private void ApplyPosition(float dt)
	{
		// The pull toward the finish is scaled by dt/mySteeringFactor and added to the step vector
		// after that vector is scaled by dt. A larger steering factor therefore turns the bird
		// more slowly. Only x and y of the result move the bird.
		v3d v = myTempVector;
		v.x = myFinish.x - myPosition.x;
		v.y = myFinish.y - myPosition.y;
		v.z = myFinish.z - myPosition.z;
		
		v.normalize();
		v.scale(dt / mySteeringFactor);
		
		if (!myStep2dNormalized)
			myStep2dVector.normalize();
		
		if (dt != 0)
			myStep2dVector.scale(dt);
		
		myStep2dVector.addVec(v);
		
		myPosition.x += myStep2dVector.x;
		myPosition.y += myStep2dVector.y;
		
		v.x = myPosition.x - myStart.x;
		v.y = myPosition.y - myStart.y;
		v.z = 0;
		
		// myDirection2d is a unit vector, so sn is the distance covered along the straight path.
		// Moving 30 units along it gives 900.
		float sn = myDirection2d.dot(v);
		
		myWayPassedLengthSq = sn * (myDirection2d.getLengthSquared() * sn);
		
		// Progress is clamped to the range 0 to 1, so the depth stays between the start and finish
		// z values.
		float n = Math.min(1, Math.max(0, myWayPassedLengthSq/myWayLengthSq));
		
		//its a way of moving along z
		myPosition.z = myStart.z + n*(myFinish.z - myStart.z);
		
		if (myPosition.z < 0)
			Log2.log("WARNING: m_vecPosition.z=" + myPosition.z + 
				"\nm_start.z=" + myStart.z + ", m_finish.z=" + myFinish.z + 
				", m_wayPassedLengthSq=" + myWayPassedLengthSq + ", m_wayLengthSq=" + myWayLengthSq);	
		if (myPosition.z > myHost.skyZdepth)
			Log2.log("WARNING: m_vecPosition.z=" + myPosition.z + 
				"\nm_start.z=" + myStart.z + ", m_finish.z=" + myFinish.z + 
				", m_wayPassedLengthSq=" + myWayPassedLengthSq + ", m_wayLengthSq=" + myWayLengthSq);		
		
				
		//do scale
		float globalRate = myPosition.z / myHost.skyZdepth;
		
		// The scale is depth over skyZdepth, capped at 1, times birdsScale. A bird at half depth
		// is drawn at half of birdsScale.
		myScale = 1;
		if (!(globalRate > 1)) 
			myScale = globalRate;
		
		myScale *= myHost.birdsScale;
		
		if (myScale < 0)
			myScale = Math.abs(myScale);
		
		if (myScale > myHost.birdsScale*2)
		{
			Log2.log("PTERO: " + myScale + " " + myPosition.z+" "+myWayPassedLengthSq+" "+myWayLengthSq+", m_start.z="+myStart.z+", m_finish.z="+myFinish.z);
		}
		myBody.setX(myPosition.x);
		myBody.setY(myPosition.y);
		myBody.setScaleX(myScale);
		myBody.setScaleY(myScale);
	}
	
	private v3d randomiseVector(boolean fromOut)
	{
		float x, y;
		
		float z = randomiseZ();
						
		if (fromOut)
		{
			//x, y in out borders
			float c = (float)Math.floor(Math.random() * 3);
			// c chooses which coordinate lies outside the border: 0 puts x outside, 1 puts y
			// outside, and 2 puts both outside, which gives a corner.
			if (c == 0)
			{
				x = (GetRndX(fromOut));
				y = (GetRndY(fromOut ? false : true));
			}
			else if (c == 1)
			{
				x = (GetRndX(fromOut ? false : true));
				y = (GetRndY(fromOut));
			}
			else
			{
				x = (GetRndX(fromOut));
				y = (GetRndY(fromOut));
			}
		}
		else
		{
			//both x, y random but only INSIDE border
			x = (GetRndX(false));
			y = (GetRndY(false));
		}				
		
		v3d res = new v3d(x, y, z);
		return res;
	}		
	
	private float GetRndX(boolean fromOut)
	{
		if (fromOut)
			return Math.random() < .5 ? -myHost.outBoxSize : myHost.getWidth() + myHost.outBoxSize;
		else
			return (float)(Math.floor(Math.random()*( (myHost.getWidth()) - myHost.outBoxSize )) + myHost.outBoxSize );
	}
	
	private float GetRndY(boolean fromOut)
	{
		if (fromOut)
			return Math.random() < .5 ? -myHost.outBoxSize : myHost.getHeight() + myHost.outBoxSize;
		else 
			return (float)(Math.floor(Math.random()*( (myHost.getHeight()) - myHost.outBoxSize) ) + myHost.outBoxSize );
	}
	
	private float randomiseZ()
	{
		return (float)(myHost.skyZdepth * Math.random());
	}
	
	private void ResetPlaneTimer()
	{
		// The glide time is a random whole number in [0, birdsPlaneTime).
		myPlaneTimer = (long)Math.floor(Math.random() * myHost.birdsPlaneTime);
	}
	
	private void randomiseSteeringFactor()
	{
		mySteeringFactor = (float)(Math.floor(Math.random()*(myHost.steeringFactorMax - myHost.steeringFactorMin) + myHost.steeringFactorMin));
	}
	
	public void updateLight()
	{
		float[] st = Stage.getCurrent().viewMatrix;
		float[] ct = ColorTransform.createIdentity();
		// myColor is passed through the host's ctv to form a multiplier, which is then
		// concatenated onto the stage viewMatrix array before it is applied to the body.
		ColorTransform.setMultiplier(ct, ColorTransform.transformColor(myColor, myHost.ctv));
		ColorTransform.concat(st, ct);
		myBody.setColorTransform(st);
	}
	
	public v3d getPosition()
	{
		return myPosition;
	}
	
	public BirdHost getNest()
	{
		return myHost;
	}
	
	public SpriteSheet getBody()
	{
		return myBody;
	}

	public void setColor(int value)
	{
		// Lighting is recomputed only when the color actually changes.
		if (myColor != value)
		{
			myColor = value;
			updateLight();
		}
	}
}
