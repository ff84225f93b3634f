/*
 * Drives a smoke plume of pooled Puff sprites from a fixed-delay timer. Each tick advances a
 * simulated clock by the timer delay, eases the container's visibility and the smoothed wind
 * speed, ticks every live puff, and spawns a new puff once the spawn interval has passed. Wind
 * speed, density and temperature feed update(), which derives the public puff parameters from the
 * absolute smoothed wind and then pushes them to live puffs through onSmokeChange. setPuffTextures
 * must be called before any puff is spawned, since each new puff takes a random entry of that
 * array. A plain setPlay(true) stops itself on the first tick unless saturate() or smoothPlay()
 * has raised visibility above zero.
 */
package yo.lib.effects.smoke;

import java.util.ArrayList;

import rs.lib.FloatRange;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.TextureRegion;
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.util.DynamicWindSpeedGenerator;

public class Smoke extends DisplayObjectContainer {
	
	// CONSTANTS
	public static final float METERS_PER_PIXEL = 0.11f;
	/**
	 * The most the smoothed wind speed can move toward the target in one smoothing step.
	 */
	private static float SMOOTH_WIND_DELTA = 1;
	/**
	 * Visibility lost per tick in smoothStop; going from full visibility to zero takes 200 ticks.
	 */
	private static float VISIBILITY_DELTA = 0.005f;
	
	// VARIABLES SET BY THE USER
	public float startAlpha = 0.2f;
	public float alphaSpeed = 0.05f;
	public float topAlpha = 1f;
	public long topAlphaPhaseMs = 500;
	public long fadeAlphaPhaseMs = 1000;
	public float scaleSpeed = 1.5f;
	public FloatRange startScaleRange;
	public float spreadRadius = 1;
	
	public float windDx = 0;
	public boolean rotationEnabled = true;
	
	// INFORMATIVE: SMOKE DENSITY, TEMPERATURE
	private float myDensity = 1;
	private float myTemperatureDensityFactor = 1;
	private float myDensityFactor = 1;
	
	// SMOOTH SMOKE APPEARING AND DISAPPEARING
	private float myVisibility = 0;
	/**
	 * Visibility added per tick: NaN turns off the easing, and 0 holds the current value.
	 */
	private float myVisibilityStep = 0;
	
	private float myWindSpeed = 0;
	private float mySmoothWindSpeed = 0;
	/**
	 * Latest value from the wind generator; while it is NaN, getDynamicWindSpeed falls back to the
	 * smoothed speed.
	 */
	private float myDynamicWindSpeed = Float.NaN;
	
	
	// puffs
	private boolean myIsSmoothWind = true;
	/**
	 * Simulated time of the next spawn; -1 forces a spawn on the next tickPuffs.
	 */
	private long myNextPuffMs;
	private boolean myDebugBlockAutoSpawn = false;
	private TextureRegion[] myPuffTextures;
	private ArrayList<Puff> myPuffs = new ArrayList<Puff>();
	private ArrayList<Puff> myPuffPool = new ArrayList<Puff>();
	private FloatRange myPathSpawnRange;
	
	// timer
	private Timer myTickTimer;
	/**
	 * Simulated clock that is reset to wall time on play and then advanced by exactly one timer
	 * delay per tick, so puff timing follows the tick count rather than real time.
	 */
	private long myCurrentMs;
	
	// dynamic wind speed
	private DynamicWindSpeedGenerator myWindGenerator;
	
	//////////////////////////////////////////////////////////////////////////
	public Smoke() {
		super();
		
		myTickTimer = new Timer((long) (66.666664f * Log2.timeScale));	// 15 fps
		myTickTimer.tickDispatcher.add(motionTick);
		
		myPathSpawnRange = new FloatRange(100, 400);
		myWindGenerator = new DynamicWindSpeedGenerator();
		myWindGenerator.setFps(5);
		myWindGenerator.onChange.add(onWindSpeedChange);
		
		// init
		myCurrentMs = System.currentTimeMillis();
		update();
	}
	@Override protected void doBeforeChildrenDispose() {
		// Puffs are disposed first so their sprites leave this container before its children are
		// disposed.
		disposePuffs();
		myTickTimer.stop();
		myTickTimer.tickDispatcher.remove(motionTick);
		
		myWindGenerator.onChange.remove(onWindSpeedChange);
		myWindGenerator.dispose();
	}
	public void setPlay(boolean play) {
		// Acts only on a real change, so repeated calls neither restart the clock nor spawn extra
		// puffs.
		if(myTickTimer.isRunning() != play) {
			myTickTimer.setRunning(play);
			myWindGenerator.setPlay(play);
			if(play) {
				myCurrentMs = System.currentTimeMillis();
				if(!myDebugBlockAutoSpawn)
					spawnPuff(myCurrentMs);
			}
		}
	}
	public boolean isPlay() {
		return myTickTimer.isRunning();
	}
	public void smoothPlay()
	{
		setPlay(true);
		// Raises visibility from 0 to 1 over the saturation time, counted in unscaled ticks; for
		// example, 17000 ms at 66.67 ms per tick is 255 ticks, a step of about 0.0039.
		myVisibilityStep = 1f / (getSaturationTimeMs() / (myTickTimer.getDelay() / Log2.timeScale));
	}
	public void smoothStop()
	{
		if(isPlay())
			myVisibilityStep = -VISIBILITY_DELTA;
	}
	public void saturate() {
		clearPuffs();
		myVisibility = 1;
		myVisibilityStep = 0;
		// Makes the first simulated tick spawn a puff at once.
		myNextPuffMs = -1;
		resolveSmoothWind();
		update();
		
		// time for one puff
		long startMs = myCurrentMs - getSaturationTimeMs();
		long tickDelayMs = myTickTimer.getDelay();
		
		// Both operands are long, so the division truncates before rounding: 17000 / 66 gives 257
		// steps.
		int nSteps = Math.round(getSaturationTimeMs() / tickDelayMs);
		
		if(nSteps > 500) { nSteps = 200; Log2.log("Smoke.saturate(), too many ticks, n=" + nSteps); }
		long currentMs = startMs;
		for(int i = 0; i < nSteps; i++)
		{
			currentMs += tickDelayMs;
			tickPuffs(currentMs);
		}
		
		if(myPuffs.size() > 50) Log2.log("Smoke.saturate(), too many puffs, n=" + myPuffs.size());
	}
	
	
	private long getSaturationTimeMs() {		
		// The time a puff takes to rise from startAlpha to topAlpha at alphaSpeed per second, plus
		// fadeAlphaPhaseMs.
		return (long) (fadeAlphaPhaseMs + ((topAlpha - startAlpha) / alphaSpeed) * 1000);
	}
	///////////////////////////////////////////////////////////////////////////
	// PUFFS MANAGEMENT
	private void spawnPuff() { spawnPuff(-1); }
	private void spawnPuff(long currentMs) {
		// -1 means the wall clock is used.
		if(currentMs == -1) currentMs = System.currentTimeMillis();
		Puff puff = requestPuff();
		if(puff != null)
		{
			myPuffs.add(puff);
			puff.start(currentMs);
		}
	}
	private Puff requestPuff() {
		Puff puff;
		if(myPuffPool.size() != 0)
		{
			// Takes from the end of the pool; a reused puff keeps its old sprite and texture.
			puff = myPuffPool.remove(myPuffPool.size() - 1 );
			puff.finished = false;
		}
		else
		{
			ImageSprite body = new ImageSprite(myPuffTextures[RandomUtil.randomInt(0, myPuffTextures.length - 1)]);
			// The pivot is set at the centre so scaling and rotation keep the puff centred on its
			// path.
			body.setPivotX(body.getWidth() / 2);
			body.setPivotY(body.getHeight() / 2);
			puff = new Puff(body, this);
		}
		return puff;
	}
	private void tickPuffs(long currentMs) {
		int n = myPuffs.size();
		// Removing a finished puff shifts the rest down, so i and n step back to visit the next
		// puff at the same index.
		for(int i = 0; i < n; i++)
		{
			Puff puff = myPuffs.get(i);
			puff.motionTick(currentMs);
			if(puff.finished)
			{
				myPuffs.remove(i);
				myPuffPool.add(puff);
				n--;
				i--;
			}
		}
		
		// Spawning comes after the existing puffs are ticked; the new puff's start() runs its own
		// first tick.
		if(myNextPuffMs == -1 || myNextPuffMs <= currentMs) {
			myNextPuffMs = currentMs + (long)myPathSpawnRange.random();
			if(!myDebugBlockAutoSpawn)
				spawnPuff(currentMs);
		}
	}
	private void updatePuffs() {		
		if(myCurrentMs == -1) Log2.log("updatePuffs(), currentMs instanceof undefined");
		
		int n = myPuffs.size();
		for(int i = 0; i < n; i++)
		{
			Puff puff = myPuffs.get(i);
			puff.onSmokeChange(myCurrentMs);
		}
	}
	public void clearPuffs()
	{
		for(int i = 0, n = myPuffs.size(); i < n; i++)
		{
			Puff puff = myPuffs.get(i);
			// Hidden puffs stay children of this container and go back to the pool.
			puff.finish();
			myPuffPool.add(puff);
		}
		myPuffs.clear();
	}
	private void disposePuffs()
	{
		for(int i = 0, n = myPuffs.size(); i < n; i++)
		{
			Puff puff = myPuffs.get(i);
			puff.dispose();
		}
		
		myPuffs = new ArrayList<Puff>();
	}
	///////////////////////////////////////////////////////////////////////////
	// DEBUG
	public void debugSpawnPuff() { spawnPuff(); }
	public void debugBlockAutoSpawn(boolean v) { myDebugBlockAutoSpawn = v; }
	
	///////////////////////////////////////////////////////////////////////////
	// CONFIGURATION
	public void setPuffTextures(TextureRegion[] textures) {
		if(myPuffTextures != textures)
		{
			myPuffTextures = textures;
			clearPuffs();
			// Drops the pooled puffs so none is reused with a sprite from the old textures.
			myPuffPool = new ArrayList<Puff>();
		}
	}
	///////////////////////////////////////////////////////////////////////////
	// DENSITY
	public void setTemperature(float v)
	{
		// Colder air gives a higher density factor, from 0.7 at -20 down to 0.1 at 30.
		myTemperatureDensityFactor = NumberUtil.interpolate(v, -20, 30, 0.7f, 0.1f);
		updateDensity();
	}
	private void setDensity(float v)
	{
		if(Float.isNaN(v)) return;
		if(myDensity == v) return;
		myDensity = v;
		update();
	}
	private void updateDensity()
	{
		myDensity = myDensityFactor * myTemperatureDensityFactor;
		update();
	}
	public void setDensityFactor(float v)
	{
		if(myDensityFactor != v)
		{
			myDensityFactor = v;
			updateDensity();
		}
	}
	///////////////////////////////////////////////////////////////////////////
	// WIND
	public void setWindSpeed(float v)
	{
		if(Float.isNaN(v)) { Log2.log("Smoke.setWindSpeed(), windSpeed instanceof Float.NaN"); return; }
		
		if(myWindSpeed != v)
		{
			myWindSpeed = v;
			updateSmoothWindSpeed();
			update();
		}
	}
	public float getWindSpeed()
	{
		return myWindSpeed;
	}
	public void resolveSmoothWind()
	{
		mySmoothWindSpeed = myWindSpeed;
	}
	
	float getDynamicWindSpeed() {
		return !Float.isNaN(myDynamicWindSpeed)? myDynamicWindSpeed : mySmoothWindSpeed;
	}
	
	private void update()
	{
		float windSpeed = Math.abs(mySmoothWindSpeed);
		
		updateAlpha();
		
		// Both phase lengths get the same value, so a puff's hold phase between them is empty and
		// its alpha starts falling right after it peaks.
		topAlphaPhaseMs = (long)NumberUtil.interpolate(windSpeed, 5, 15, 3000, 200);
		fadeAlphaPhaseMs = (long)NumberUtil.interpolate(windSpeed, 5, 15, 3000, 200);
		
		alphaSpeed = NumberUtil.interpolate(windSpeed, 5, 15, 0.05f, 0.4f);
		
		float scaleValue = NumberUtil.interpolate(windSpeed, 1, 15, 0.1f, 0.15f);
		float d = scaleValue / 100 * 25;
		startScaleRange = new FloatRange(scaleValue - d, scaleValue + d);
		scaleSpeed = NumberUtil.interpolate(windSpeed, 0, 15, 0.04f, 0.1f);
		
		spreadRadius = NumberUtil.interpolate(windSpeed, 1, 15, 0.9f, 4f);
		
		// Spawn interval goes from 800 ms at wind 1 down to 1 ms at wind 12, with both ends of the
		// range equal.
		float pathMaxX = NumberUtil.interpolate(windSpeed, 1, 12, 800, 1);
		myPathSpawnRange = new FloatRange(pathMaxX, pathMaxX);
		
		// wind updates
		updateWindGenerator();
		reflectDynamicWindSpeed();
		
		// puffs updates
		updatePuffs();
	}
	private boolean updateSmoothWindSpeed() {
		boolean result = true;
		
		// Returns false once the smoothed and target speeds match, which stops the per-tick
		// update() calls. Otherwise it moves one SMOOTH_WIND_DELTA toward the target and clamps
		// there, so going from 0 to 3.5 passes through 1, 2, 3 and 3.5.
		if(mySmoothWindSpeed == myWindSpeed)
			result = false; // stop animate
		else if(!myIsSmoothWind)
			mySmoothWindSpeed = myWindSpeed;
		else {
		
			if(mySmoothWindSpeed < myWindSpeed)
			{
				mySmoothWindSpeed += SMOOTH_WIND_DELTA;
				if(mySmoothWindSpeed > myWindSpeed)
					mySmoothWindSpeed = myWindSpeed;
			}
			else
			{
				mySmoothWindSpeed -= SMOOTH_WIND_DELTA;
				if(mySmoothWindSpeed < myWindSpeed)
					mySmoothWindSpeed = myWindSpeed;
			}
		}
		return result;
	}
	private void updateAlpha() {
		float windSpeed = NumberUtil.interpolate(Math.abs(mySmoothWindSpeed), 1, 20, 1, 0);
		topAlpha = myDensity * windSpeed;
		startAlpha = Math.round(windSpeed * 0.05f);
	}
	
	private void reflectDynamicWindSpeed() {
		myDynamicWindSpeed = myWindGenerator.getValue();
		// Squares the wind while keeping its sign: 5 gives 5 × 5 / 5 × 1.7 = 8.5 and -5 gives
		// -8.5, and puffs divide the result by ticks per second.
		windDx = myDynamicWindSpeed * Math.abs(myDynamicWindSpeed) / 5 * 1.7f;
	}
	private void updateWindGenerator() {
		float windSpeed = mySmoothWindSpeed;
		// Gust radius shrinks as the wind rises, from 2 when calm to 0 at speed 5; for example,
		// wind 3 gives baseFreq 4 and a functor of (1, 4).
		float amplitude = NumberUtil.interpolate(Math.abs(windSpeed), 0, 5, 2, 0);
		float baseFreq = Math.abs((5 + windSpeed) / 2);
		
		DynamicWindSpeedGenerator.SimpleInterpolationFunctor functor = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(baseFreq / 4, baseFreq);
		myWindGenerator.setBaseValue(windSpeed);
		myWindGenerator.setRadius(amplitude);
		myWindGenerator.setInterpolationFunctor(functor);
	}
	///////////////////////////////////////////////////////////////////////////
	// INTERNAL
	public void ctvUpdated() {
		// Re-applies each live puff's colour transform with its current alpha.
		for(int i = 0, n = myPuffs.size(); i < n; i++)
		{
			Puff puff = myPuffs.get(i);
			puff.updateLight();
		}
	}
	DynamicWindSpeedGenerator getWindGenerator() {
		return myWindGenerator;
	}
	float getVisibility() {
		return myVisibility;
	}
	
	float getTickDelay() {
		return (float)myTickTimer.getDelay();
	}
	float getTicksPerSecond()
	{
		return 1000 / getTickDelay();
	}
	///////////////////////////////////////////////////////////////////////////
	private EventListener motionTick = new EventListener() {
		public void onEvent(Event event) {
			
			if(myCurrentMs == -1) Log2.log("motionTick(), myCurrentMs instanceof undefined");
			
			myCurrentMs += myTickTimer.getDelay();
	
			// smooth appearing and hiding
			if(!Float.isNaN(myVisibilityStep))
			{
				myVisibility += myVisibilityStep;
				if(myVisibility > 1)
				{
					myVisibility = 1;
					myVisibilityStep = 0;
				}
				else if(myVisibility <= 0)
				{
					// Reaching zero stops the timer and the wind generator and skips this tick's
					// puffs; visibility then stays at 0, so a later setPlay(true) alone stops
					// again on its first tick.
					setPlay(false);
					return;
				}
				setAlpha(myVisibility);
			}
			
			// smooth wind speed, skipped on every 5th tick
			if(myIsSmoothWind && (myTickTimer.getTickCount() % 5 != 0))
			{
				// update() re-derives the puff parameters only while the smoothed speed is still
				// changing.
				if(updateSmoothWindSpeed())
				{
					update();	
				}
			}
			tickPuffs(myCurrentMs);			
		}
	};
	private EventListener onWindSpeedChange = new EventListener() {
		public void onEvent(Event event) {
			// Generator changes only refresh windDx and the dynamic speed; live puffs pick up the
			// new drift on their next onSmokeChange or start.
			reflectDynamicWindSpeed();
		}
	};
}
