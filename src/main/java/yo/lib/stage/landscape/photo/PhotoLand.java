/*
 * Loads a landscape photo, with optional depth and parallax textures, and shows it as a rotated,
 * lit sprite that fades in over the sky. Loading starts from the preload composite, from the
 * landscape's init event, or from a content retry; every route builds its task in
 * createPhotoLoadTask, and onPhotoLoadFinish installs the result. That callback sizes the land,
 * sets the horizon and vector scale, and pushes parallax quality, focus and radius into the sprite
 * and the landscape. Lighting, parallax offsets and the sky's vertical shift are then re-derived
 * from shared fields whenever the stage model, the scale or a debug override changes.
 */
package yo.lib.stage.landscape.photo;

import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.BaseTexture;
import rs.lib.render.ColorRect;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.task.TimeoutTask;
import rs.lib.util.Timer;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.DepthInfo;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeStubOfSky;
import yo.lib.stage.landscape.ParallaxInfo;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.SkyPart;

public class PhotoLand extends LandPart {
	private PhotoLoadTask myPhotoLoadTask;
	/**
	 * True only while onLandscapeInit is registered on the landscape; it prevents a second
	 * registration and lets doDispose unregister it.
	 */
	private boolean myIsWaitingForLandscapeInit;
	private BaseTexture myPhotoTexture;
	private BaseTexture myDepthTexture;
	private BaseTexture myParallaxTexture;
	private PhotoSprite myPhotoSprite;
	/**
	 * Replaced by the array that requestColorTransform returns in updateLight.
	 */
	private float colorTransform[] = ColorTransform.createIdentity();
	/**
	 * Offset derived from the manifest rotation and the texture size when the photo is installed.
	 */
	private Point2 myRotationShift = new Point2();
	private DisplayObject myContent;
	private Timer myFadeInTimer;
	/**
	 * Opacity in the range 0 to 1, multiplied into the ambient light color; fadeIn drives it from
	 * 0 back up to 1.
	 */
	private float myContentAlpha = 1;
	private ColorRect mySkyStub;
	/**
	 * Scratch point reused by updateLandscapeParallaxRadius so it does not allocate on each call.
	 */
	private Point2 myTempPoint = new Point2();
	/**
	 * The three debug overrides below are off while they hold -1, NaN and null; the find methods
	 * fall back to the manifest in that case.
	 */
	private int myDebugParallaxQuality = -1;
	private float myDebugParallaxFocus = Float.NaN;
	private Point2 myDebugParallaxRadius = null;

	public PhotoLand(String id) {
		super(id);
	}

	@Override
	protected void doContributePreloadTask(CompositeTask c, YoStage stage) {
		// Added as "successive" so its callback runs after the tasks already in c, and it can then
		// append the timeout-wrapped load task to c.
		Task2 end =  new CompositeTask();
        end.setName("end");
        end.onFinishCallback = new Task2.FinishCallback() {

			@Override
			public void onFinish(TaskEvent e) {
				// When the landscape is not initialised yet, the load is deferred to
				// onLandscapeInit and is not added to this preload composite.
				if (!myLandscape.isInitialised()) {
					myLandscape.onInit.add(onLandscapeInit);
					myIsWaitingForLandscapeInit = true;
					return;
				}
				if (myLandscape.info.getLocalPath() == null) {
					throw new RuntimeException("myLandscapeInfo.localPath misssing");
				}
				myPhotoLoadTask = createPhotoLoadTask();
				// The load joins the same composite c, wrapped in a TimeoutTask with 2000 as its
				// limit.
				TimeoutTask timeoutTask = new TimeoutTask(2000, myPhotoLoadTask);
				c.add(timeoutTask);
			}
		
        };
		c.add(end, false, "successive");
	}

	@Override
	protected void doDispose() {
		if (myIsWaitingForLandscapeInit) {
			myIsWaitingForLandscapeInit = false;
			myLandscape.onInit.remove(onLandscapeInit);
		}
		if (myContent != null) {
			myContent.dispose();
			myContent = null;
		}
		if (myPhotoTexture != null) {
			myPhotoTexture.dispose();
			myPhotoTexture = null;
		}
		if (myDepthTexture != null) {
			myDepthTexture.dispose();
			myDepthTexture = null;
		}
		if (myParallaxTexture != null) {
			myParallaxTexture.dispose();
			myParallaxTexture = null;
		}
		// Cancels a load that is still running, so onPhotoLoadFinish cannot install content into a
		// disposed part.
		if (myPhotoLoadTask != null) {
			myPhotoLoadTask.cancel();
			myPhotoLoadTask = null;
		}
		// The tick listener is removed as well, so a stopped timer cannot touch the fields cleared
		// here.
		if (myFadeInTimer != null) {
			myFadeInTimer.stop();
			myFadeInTimer.tickDispatcher.remove(onFadeTick);
			myFadeInTimer = null;
		}
		if (mySkyStub != null) {
			mySkyStub.dispose();
			mySkyStub = null;
		}
	}

	@Override
	protected void doInit() {
		super.doInit();
        // Placeholder size, with the horizon at the bottom edge; onPhotoLoadFinish replaces both
        // with the photo's own values.
        setSize(1024, 768);
        setSkyHorizonLevel(getHeight());
		//the sky horizon is adjusted once the photo texture is loaded
        getLandscape().setWantSky(true);

	}

    @Override
	protected void doStart() {
        // With no URL yet, loading waits for the landscape's init; the flag check keeps the
        // listener from being added twice.
        if (this.getLandscape().info.getUrl() == null && !myIsWaitingForLandscapeInit) {
			myIsWaitingForLandscapeInit = true;
			myLandscape.onInit.add(onLandscapeInit);
        }
	}

	@Override
	protected void doRetryContent() {
		// Retries only while no content is installed, and starts the task directly instead of
		// through a preload composite.
		if (myContent != null) return;
        if (getLandscape().info.getUrl() != null) {
			myPhotoLoadTask = createPhotoLoadTask();
			myPhotoLoadTask.start();            
        }
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		// Content that finished loading while detached is added here, and updateLight applies the
		// current ambient light to it.
		if (myContent != null) {
            getContentContainer().addChild(myContent);
            updateLight();
		}
	}

	@Override
	protected void doDetach() {
		if (myContent != null) {
			getContentContainer().removeChild(myContent);
		}
		super.doDetach();
	}

    @Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateLight();
		}
	}

	/**
	 * Multiplies the ambient light color by myContentAlpha on the content's color transform. For
	 * example, alpha 0 makes the content fully transparent whatever the light.
	 */
	private void updateLight() {
		if (myContent != null) {
			int ambientColor = stageModel.light.getAmbientLightColor();
			colorTransform = myContent.requestColorTransform();
			ColorTransform.setMultiplierAlpha(colorTransform, ambientColor, myContentAlpha);
			myContent.updateColorTransform();
		}
	}

	@Override
	protected void doReflectParallax() {
		if (myContent != null) {
			myLandscape.getLand().projectShiftAtDistance(Float.NaN);
			// Dividing by the land scale turns the landscape scroll into an x position in the
			// content's own units.
			float scrollFactor = myLandscape.getScrollX() / myScale;
			if (myLandscape.getYoStage().isParallaxEnabled()) {
				float vectorScale = myLandscape.getVectorScale();
				float shiftXFact;
				float shiftYFact;
				float factor;
				Point2 parallaxVector = myLandscape.getLandParallaxVector();
				factor =myLandscape.findParallaxFactorAtDistance(myParallaxDistance);					
				// Without a parallax vector the offset is zero, but the radius below is still
				// applied.
				if (parallaxVector != null) {
					shiftXFact = parallaxVector.x * vectorScale * factor;
					shiftYFact = -parallaxVector.y * vectorScale * factor;
				}
				else {
					shiftXFact = 0;
					shiftYFact = 0;
				}
				
				myPhotoSprite.setParallaxOffset(shiftXFact, shiftYFact);
				
				Point2 parallaxRadiusVector = myLandscape.getLandParallaxRadiusVector();
				
				// The radius is scaled by the same factors as the offset. For example, a radius
				// vector of (10, 5) with vectorScale 2 and factor 0.5 gives (10, 5).
				float radiusX = parallaxRadiusVector.x * vectorScale * factor;
				float radiusY = parallaxRadiusVector.y * vectorScale * factor;
				myPhotoSprite.setParallaxRadius(radiusX, radiusY);
			}
			
			// The x position is applied even when parallax is disabled.
			myContent.setX(scrollFactor);
		    myContent.setY(0);		
		}
	}
	
	/**
	 * Restarts opacity at 0 and raises it on each timer tick. A sky stub sits behind the content
	 * until the fade ends.
	 */
	public void fadeIn() {
		myContentAlpha = 0.0F;
		updateLight();
		// The delay is 16; each tick adds 16/600 ≈ 0.027 to alpha, so alpha first exceeds 1 on the
		// 38th tick.
		myFadeInTimer = new Timer(10 + 6);
        myFadeInTimer.tickDispatcher.add(onFadeTick);
		myFadeInTimer.start();
    	
    	//add sky stub
        mySkyStub = new LandscapeStubOfSky(myLandscape);

        // The stub starts 4 above the horizon and reaches down to the bottom edge, so it overlaps
        // the horizon line.
        float skyStubY = getSkyHorizonLevel() - 4;

        mySkyStub.setY(skyStubY);
        mySkyStub.setWidth(getWidth());
        mySkyStub.setHeight(getHeight() - getSkyHorizonLevel());
        getContentContainer().addChildAt(mySkyStub, 0);
	}
	
	/**
	 * Requires the landscape to be a PhotoLandscape, or the cast throws. The start listener
	 * removes itself after reporting the task once to the landscape.
	 */
	private PhotoLoadTask createPhotoLoadTask() {
		LandscapeInfo landscapeInfo = getLandscape().info;
		PhotoLandscape photoLandscape = (PhotoLandscape) getLandscape();
		final PhotoLoadTask task = new PhotoLoadTask(photoLandscape, landscapeInfo);
		task.onStartSignal.add(new EventListener () {

			@Override
			public void onEvent(Event e) {
				task.onStartSignal.remove(this);
				myLandscape.contentLoadTaskStart(task);
			}
		
		});
		task.onFinishCallback = onPhotoLoadFinish;
		return task;
	}
	
	private EventListener onFadeTick = new EventListener() {

		@Override
		public void onEvent(Event e) {
            myContentAlpha += myFadeInTimer.getDelay() / 600f;
			// On completion alpha is clamped to 1, and the timer, its listener and the sky stub
			// are all released.
			if (myContentAlpha > 1) {
				myContentAlpha = 1;
				myFadeInTimer.stop();
                myFadeInTimer.tickDispatcher.remove(this);
				myFadeInTimer = null;
	        	if (mySkyStub != null) {
	    			mySkyStub.dispose();;
	    			mySkyStub = null;
	        	}
			}
			// Runs on the final tick too, so the content ends at exactly alpha 1.
			updateLight();			
		}
		
	};
	
	private Task2.FinishCallback onPhotoLoadFinish = new Task2.FinishCallback() {

		@Override
		public void onFinish(TaskEvent e) {			
			// A failed load only drops the task; since no content is installed, doRetryContent can
			// try again.
			if (!myPhotoLoadTask.isSuccess()) {
				myPhotoLoadTask = null;
			}
			else {
				myPhotoTexture = myPhotoLoadTask.getTexture();
				Log2.log("PhotoLand, texture size=" + myPhotoTexture.getWidth() + ", " + myPhotoTexture.getHeight() );
                DisplayObjectContainer s = new DisplayObjectContainer();
                myContent = s;
				// The depth and parallax textures may be null, and PhotoSprite receives them as
				// they are.
				myDepthTexture = myPhotoLoadTask.getDepthTexture();
				if (myDepthTexture != null) {
					Log2.log("myDepthTexture size=" + myDepthTexture.getWidth() + ", " + myDepthTexture.getHeight() );
				}
				myParallaxTexture = myPhotoLoadTask.getParallaxTexture();
				if (myParallaxTexture != null) {
					Log2.log("myParallaxTexture size=" + myParallaxTexture.getWidth() + ", " + myParallaxTexture.getHeight() );
				}
			
				//get depth info
				LandscapeInfo manifest = getLandscape().info;
				DepthInfo di = manifest.getManifest().getDepthInfo();
				
				PhotoSprite photoSprite = new PhotoSprite(myLandscape.getYoStage().getRenderer(), stageModel, di, myPhotoTexture, myDepthTexture, myParallaxTexture);
				myPhotoSprite = photoSprite;
				// Quality and focus come from the manifest unless a debug override is set.
				int quality = findQuality();
				myPhotoSprite.setParallaxQuality(quality);
				float focus = findFocus();
				myPhotoSprite.setParallaxFocus(focus);
				s.addChild(photoSprite);
				LandscapeInfo landscapeInfo = getLandscape().info;
				int rotation = landscapeInfo.getManifest().getRotation();
				// Rejects values that are not multiples of 90; multiples such as 450 pass this
				// check but reach the default case below.
				if (rotation % 90 != 0) {	
					throw new RuntimeException("Rotation must be a multiple of 90, rotation=" + rotation);
				}
				// For example, rotating an 800x600 texture by 90 gives a shift of (600, 0), and
				// rotating it by 270 gives (0, 800).
				switch (rotation) {
					case 360:
					case 0:
						myRotationShift.x = 0;
						myRotationShift.y = 0;
						break;
					
					case 90:
						myRotationShift.x = myPhotoTexture.getHeight();
						myRotationShift.y = 0;
						break;
						
					case 180:
						myRotationShift.x = myPhotoTexture.getWidth();
						myRotationShift.y = myPhotoTexture.getHeight();
						break;
						
					case 270:
						myRotationShift.x = 0;
						myRotationShift.y = Math.max(myPhotoTexture.getWidth(), myPhotoTexture.getHeight());
						break;
						
					default:
						throw new RuntimeException("Unexpected rotation value=" + rotation);
				}
				
				// Converts degrees to radians, so 90 becomes π/2.
				float ang = (float) (rotation * Math.PI / 180.0);
	            myContent.setRotation(ang);				
	            // The land takes the texture's unrotated width and height.
	            setSize(myPhotoTexture.getWidth(), myPhotoTexture.getHeight());
	            float scale = myPhotoLoadTask.scale;
	            
				// The manifest horizon is scaled by the load scale. For example, a horizon of 400
				// at scale 0.5 becomes 200.
				setSkyHorizonLevel((int) (landscapeInfo.getManifest().getHorizonLevel() * scale));
	            getLandscape().setVectorScale(scale);
	            // Must follow setVectorScale, because the radius and the sky shift both read the
	            // vector scale.
	            updateLandscapeParallaxRadius();
	            getLandscape().setWantSky(landscapeInfo.getManifest().wantSky());
	            
	            myPhotoLoadTask = null;	
	
	            // When the part is detached, doAttach adds the content later, and no fade-in is
	            // run for it.
	            if (myIsAttached) {
	            	getContentContainer().addChild(myContent);
	            	myLandscape.invalidate();
	            }
	            if (myIsAttached) {
	            	fadeIn();
	            }
			}
		}
		
	};
	
	@Override
	public void setScale(float value) {
		super.setScale(value);
		// The sky shift depends on getScale, so it is recomputed on every scale change.
		updateSkyVerticalShift();
	}
	
	private ParallaxInfo getParallaxInfo() {
		return myLandscape.info.getManifest().getParallaxInfo();
	}
	
	/**
	 * Setting the value it already holds does nothing; -1 turns the override off.
	 */
	public void setDebugParallaxQuality(int quality) {
		if (myDebugParallaxQuality == quality) return;
		myDebugParallaxQuality = quality;
		updateParallaxQuality();
	}
	
	public void setDebugParallaxFocus(float focus) {
		if (myDebugParallaxFocus == focus) return;
		myDebugParallaxFocus = focus;
		updateFocus();
	}
	
	private void updateParallaxQuality() {
		if (myPhotoSprite == null) return;
		int quality = findQuality();
		myPhotoSprite.setParallaxQuality(quality);
	}
	
	/**
	 * Before the photo is installed, this does nothing. A NaN focus is passed to the sprite as 0.
	 */
	private void updateFocus() {
		if (myPhotoSprite == null) return;
		float focus = findFocus();
		if (Float.isNaN(focus)) focus = 0;
		myPhotoSprite.setParallaxFocus(focus);
		updateSkyVerticalShift();
	}
	
	/**
	 * Returns -1 when there is neither parallax info nor a debug override.
	 */
	private int findQuality() {
		ParallaxInfo parallaxInfo = getParallaxInfo();
		int quality = parallaxInfo != null? parallaxInfo.getQuality() : -1;
		if (myDebugParallaxQuality != -1) {
			quality = myDebugParallaxQuality;
		}
		return quality;
	}
	
	/**
	 * Defaults to 0 without parallax info; a debug value that is not NaN wins over the manifest.
	 */
	private float findFocus() {
		ParallaxInfo parallaxInfo = getParallaxInfo();
		float focus = parallaxInfo != null? parallaxInfo.getFocus() : 0;
		if (!Float.isNaN(myDebugParallaxFocus)) {
			focus = myDebugParallaxFocus;
		}
		return focus;
	}
	
	private void updateLandscapeParallaxRadius() {
		Point2 vector = myTempPoint;
		findLandscapeParallaxRadiusVector(vector);
		myLandscape.setLandParallaxRadiusVector(vector.x, vector.y);
		updateSkyVerticalShift();
	}
	
	/**
	 * The default radius is 5% of the texture width in vector units. For example, width 2000 with
	 * vectorScale 2 gives defR 50, and a radius factor of (1, 0.5) gives (50, 25). A debug radius
	 * replaces the manifest factor. Before the sprite exists, out is left unchanged.
	 */
	private void findLandscapeParallaxRadiusVector(Point2 out) {
		if (myPhotoSprite == null) return;
		float radiusX;
		float radiusY;			
		
		float vectorScale = myLandscape.getVectorScale();
		
		int texWidth = myPhotoTexture.getWidth();
		float defR = (float) texWidth / vectorScale * 0.05F;
		radiusX = 0;
		radiusY = 0;
		ParallaxInfo parallaxInfo = getParallaxInfo();
		if (parallaxInfo != null) {
			Point2 f = parallaxInfo.getRadiusFactor();
			radiusX = f.x * defR;
			radiusY = f.y * defR;
		}
		
		if (myDebugParallaxRadius != null) {
			radiusX = myDebugParallaxRadius.x * defR;
			radiusY = myDebugParallaxRadius.y * defR;			
		}
		
		out.x = radiusX;
		out.y = radiusY;
	}
	
	/**
	 * Shifts the sky by the larger of the two parallax travels around the focus. For example,
	 * focus 0.3 with rY 40 gives max(12, 28) = 28. The shift stays 0 without a parallax texture.
	 */
	private void updateSkyVerticalShift() {
		SkyPart sky = myLandscape.getSkyPart();
		float scale = myLandscape.getVectorScale();
		float shift = 0;
		if (myParallaxTexture != null) {
			float focus = findFocus();
			if (!Float.isNaN(focus)) {
				float rY = scale * myLandscape.getLandParallaxRadiusVector().y;
				rY *= getScale();
				shift = Math.max(focus * rY, (1 - focus) * rY);
			}
		}
		sky.setVerticalShift(shift);
	}
	
	/**
	 * Copies the components into this object's own point; null turns the override off. Either way,
	 * the landscape radius and sky shift are then recomputed.
	 */
	public void setDebugParallaxRadius(Point2 radiusVector) {
		if (radiusVector == null) {
			myDebugParallaxRadius = null;
		}
		else {
			if (myDebugParallaxRadius == null) myDebugParallaxRadius = new Point2();
			myDebugParallaxRadius.x = radiusVector.x;
			myDebugParallaxRadius.y = radiusVector.y;;
		}
		updateLandscapeParallaxRadius();
	}
	
    public boolean haveParallaxTexture() {
    	return myParallaxTexture != null;
    }

	public boolean isContentInstalled() {
		return myContent != null;
	}

	/**
	 * Fires once: it clears the flag, unregisters itself and starts the load outside any preload
	 * composite.
	 */
	private EventListener onLandscapeInit = new EventListener () {
		
		@Override
		public void onEvent(Event event) {
        	myIsWaitingForLandscapeInit = false;
			myLandscape.onInit.remove(onLandscapeInit);
			myPhotoLoadTask = createPhotoLoadTask();
			myPhotoLoadTask.start();
		}
        
    };
	
	private final static String LOG_TAG = "PhotoLand";
}
