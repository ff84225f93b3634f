/*
 * Animates one smoke sprite that belongs to a Smoke container. start() takes a random drift, spin
 * and scale from the container's current settings, and each motionTick() then steps alpha,
 * position, scale and rotation by per-tick deltas. Alpha goes through three phases: a rise from
 * startAlpha to topAlpha, an optional hold, then a fall at alphaSpeed per second. These phases are
 * recomputed only when the elapsed time passes myNextTimeMs or when the container calls
 * onSmokeChange(). Once alpha drops below zero, the sprite is hidden and finished is set so the
 * container can pool the puff for reuse.
 */
package yo.lib.effects.smoke;

import rs.lib.Log2;
import rs.lib.render.ImageSprite;

public class Puff {
	public boolean finished = false;
	private ImageSprite myBody;
	private float myAlpha = 1;
	private long myStartMs;
	private float myAlphaDelta = 0;
	private float myStartAlpha = 0;
	private float myTopAlpha = 0;
	private long myTopAlphaPhaseMs = 0;
	private long myFadeAlphaPhaseMs = 0;
	private float myAlphaSpeed = 0;
	private float myStartScale = 0;
	private float myScaleDelta = 0;
	private float myRotationDelta = 0;
	/**
	 * Elapsed milliseconds since start at which the alpha phase must next be recomputed; start()
	 * sets it to 0, which forces a recompute on the first tick.
	 */
	private long myNextTimeMs = 0;
	private float x = 0;
	private float y = 0;
	private float dx = 0;
	private float dy = 0;
	private float day = 0;
	private float myStartDx = 0;
	private float myStartDy = 0;
	private Smoke mySmoke;
	
	public Puff(ImageSprite body, Smoke smoke) {
		myBody  = body;
		mySmoke = smoke;
		mySmoke.addChild(myBody);
	}
	public void dispose()
	{
		// After dispose the smoke reference is null, so the puff must not be started or ticked
		// again.
		mySmoke.removeChild(myBody);
		mySmoke = null;
	}
	void motionTick(long currentMs) {
		// update alpha
		if(currentMs - myStartMs >= myNextTimeMs)
		{
			updateTimeState(currentMs);
		}
		
		myAlpha += myAlphaDelta;
        if(myAlpha < 0)
        {
            finish();
        }
        else {		
            // update light and position
            updateLight();
        	
            p_x();
            p_y();		
            myBody.setX(x);
            myBody.setY(y);
		
            float newScale = myBody.getScaleX() + myScaleDelta;
            
        	myBody.setScaleX(newScale);
        	myBody.setScaleY(newScale);
        
            myBody.setRotation(myBody.getRotation() + myRotationDelta);
        }
	}
	public void updateLight() {
		float[] ct = myBody.requestColorTransform();
        ct[0] = 1;
        ct[1] = 1;
        ct[2] = 1;
		ct[3] = myAlpha;
        ct[4] = 0;
        ct[5] = 0;        
        ct[6] = 0;
        ct[7] = 0;
        myBody.applyColorTransform();
	}
	void onSmokeChange(long currentMs) {
		
		if(currentMs == -1) Log2.log("handleSmokeChange(), currentMs instanceof undefined");
		
		updateTimeState(currentMs);
		updateDx();
		
		// The growth rate is only ever raised here, so a calmer wind never slows a puff that is
		// already growing.
		float newDelta = mySmoke.scaleSpeed / mySmoke.getTickDelay();
		
		// update scale
		if(newDelta > myScaleDelta)
			myScaleDelta = newDelta;
	}
	private void updateTimeState(long currentMs) {
		
		if(currentMs == -1) { Log2.log("updateTimeState(), currentMs instanceof undefined"); return; }
		
		float alpha = 0;
		long currentTimeMs = currentMs - myStartMs;
		// Phase parameters are refreshed from the container only when its alphaSpeed has not
		// dropped below the one this puff holds, so a puff keeps fading at least as fast as it
		// started.
		if(mySmoke.alphaSpeed >= myAlphaSpeed)
			readSmokeAlpha();
		
		float tickDelay = mySmoke.getTickDelay();
		
		// calc new alpha delta
		float alphaDelta = 0;
		if(currentTimeMs <= myTopAlphaPhaseMs)
		{
			// top alpha phase
			alphaDelta = (myTopAlpha - myStartAlpha) / ((float)myTopAlphaPhaseMs / tickDelay);
			alpha = myStartAlpha + (float)currentTimeMs * myAlphaDelta / tickDelay;
			myNextTimeMs = myTopAlphaPhaseMs;
		}
		else if(currentTimeMs <= myFadeAlphaPhaseMs)
		{
			// fade alpha phase
			alpha = myTopAlpha;
			alphaDelta = 0;
			myNextTimeMs = myFadeAlphaPhaseMs;
		}
		else
		{
			// reduce alpha phase
			alphaDelta = -myAlphaSpeed / (1000 / tickDelay);			
			// alphaSpeed is alpha lost per second, spread over the ticks in a second: with a 66.67
			// ms delay and alphaSpeed 0.05 that is -0.05 / 15 ≈ -0.0033 per tick, and alpha is
			// placed below topAlpha by that amount for each tick already spent in this phase.
			alpha = myTopAlpha + (float)(currentTimeMs - myFadeAlphaPhaseMs) * alphaDelta / tickDelay;
			// Large enough that no further recompute happens for the rest of the puff's life, so
			// alpha then only falls by myAlphaDelta each tick.
			myNextTimeMs = 1000000;
		}
		
		myAlpha = alpha;
		myAlphaDelta = alphaDelta;
	}
	public void start(long currentMs) {
		
		myStartMs = currentMs;
		myNextTimeMs = 0;
		readSmokeAlpha();
		myAlpha = 1;
		myAlphaDelta = 0;
		
		p_reset();
		
		// start x,y - random from center to sides
		float fps = mySmoke.getTicksPerSecond();
		float windSafe = mySmoke.getDynamicWindSpeed();
		// Spread direction is the vector (5, wind) normalised and scaled by spreadRadius: at wind
		// 0, dx0 = spreadRadius and dy0 = 0; at wind 5 both are spreadRadius × 0.707, so stronger
		// wind trades horizontal spread for vertical.
		float len = (float) Math.sqrt(windSafe*windSafe + 5 * 5);
		windSafe *= mySmoke.spreadRadius;
		float dx0 = 5 * mySmoke.spreadRadius / len;
		float dy0 = windSafe / len;
		myStartDx = randomiseRange(-dx0, dx0) / fps;
		myStartDy = randomiseRange(-dy0, dy0) / fps;
		updateDx();
		updateDy();
		
		myRotationDelta = randomiseRange((float)-Math.PI / 4, (float)Math.PI / 4) / fps;
		myBody.setRotation(0);
				
		// scale
		myStartScale = randomiseRange(mySmoke.startScaleRange.getMin(), mySmoke.startScaleRange.getMax());
		myBody.setScaleX(myStartScale);
		myBody.setScaleY(myStartScale);
		myScaleDelta = mySmoke.scaleSpeed / fps;
		
		myBody.setVisible(true);
		
		// Ticks once at once so alpha, position and light are set before the first frame.
		motionTick(currentMs);
	}
	
	private void readSmokeAlpha() {
		myStartAlpha = mySmoke.startAlpha;
		myTopAlpha = mySmoke.topAlpha;
		myTopAlphaPhaseMs = mySmoke.topAlphaPhaseMs;
		myFadeAlphaPhaseMs = mySmoke.fadeAlphaPhaseMs;
		myAlphaSpeed = mySmoke.alphaSpeed;
	}
	public void finish() {
		myBody.setVisible(false);
		finished = true;
	}
	private void updateDx()
	{
		float fps = mySmoke.getTicksPerSecond();
		dx = myStartDx + mySmoke.windDx / fps;
	}
	private void updateDy()
	{
		// vertical speed per tick
		float tickPerSecond = mySmoke.getTicksPerSecond();
		// Adds a constant 5.4 units per second to the random start, and p_y adds a further -0.2
		// per second squared on each tick.
		dy = myStartDy - 5.4f / tickPerSecond;
		
		// vertical acceleration per tick
		day = -0.2f / (tickPerSecond * tickPerSecond);
	}
	private void p_reset() {
		x = 0;
		dx = 0;
		y = 0;
		dy = 0;
		day = 0;
	}
	private void p_x() {
		x += dx;
	}
	private void p_y() {		
		dy += day;
		y += dy;
	}
	public ImageSprite getBody() {
		return myBody;
	}
	private static float randomiseRange(float min, float max) {
		return (float)(min + Math.random() * (max - min));
	}
}
