/*
 * Root display container of the stage. The constructor builds the stage model, the textures, a
 * landscape container and a sun glow box, and init later adds a cover box and sets up the classic
 * sky, once the sky atlas has loaded. selectLandscape swaps the shown landscape, falls back to a
 * shared stub sky landscape on null input or a failed attach, and reports the switch through
 * onLandscapeChange. doLayout sizes and centres the landscape, passes the parallax rotation to it
 * and clips drawing to where stage and landscape overlap. Play state and disposal are passed on to
 * the model and the current landscape.
 */
package yo.lib.stage;

import android.content.Context;

import rs.lib.Log2;
import rs.lib.event.Signal;
import rs.lib.font.TextStyle;
import rs.lib.render.IntRect;
import rs.lib.render.Point2;
import rs.lib.render.RenderContext;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundManager;
import rs.lib.ui3.ValidatedContainer;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.cover.CoverBox;
import yo.lib.stage.landscape.ILandscapeHost;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.SkyLandscape;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.ClassicSky;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.space.SunGlowBox;

public final class YoStage extends ValidatedContainer implements ILandscapeHost {
	public Context activityContext;
	public Signal onLandscapeChange = new Signal();
	public boolean landscapePreview;
	public TextStyle smallFontStyle;
	public TextStyle mediumFontStyle;

	private ClassicSky myClassicSky;
	private SunGlowBox mySunGlowBox;
	private Landscape myLandscape;
	private RenderContext myRenderer;
	private YoStageTextures myTextures;
	private ValidatedContainer myLandscapeContainer;
	private YoStageModel myModel;
	private boolean myIsParallaxEnabled = false;
	private Point2 myParallaxRotation = new Point2(0, 0);
	private float myScrollXRatio = 0.5f;
	private CoverBox myCoverBox;
	public int myHudDisclosureY = 0;
	private SoundManager mySoundPool;
	/**
	 * Created lazily by getStubLandscape and then reused, so it is only detached, never disposed,
	 * when another landscape replaces it.
	 */
	private SkyLandscape myStubLandscape;
	
	/**
	 * The error passed with the last selected landscape, compared in selectLandscape so that the
	 * same landscape with a new error is not skipped.
	 */
	private Exception myLandscapeLoadError;
	
	public YoStage(MomentModel moment, RenderContext renderer, SoundContext soundContext) {
		myModel = new YoStageModel(moment, soundContext);
		myRenderer = renderer;
		myTextures = new YoStageTextures(renderer);
		myLandscapeContainer = new ValidatedContainer();
		addChild(myLandscapeContainer);
		mySunGlowBox = new SunGlowBox(this);
		addChild(mySunGlowBox);
		// Sound is optional: without a sound context, getSoundPool returns null.
		if (soundContext != null) {
			mySoundPool = new SoundManager(soundContext);
		}
	}
	
	public void init() {
		// init needs the textures' load task to have already loaded the sky atlas, and it throws
		// otherwise.
		if (myTextures.skyAtlasTask.getAtlas() == null) throw new RuntimeException("skyAtlas is null");
		myCoverBox = new CoverBox(this);
		addChild(myCoverBox);
		getClassicSky().init();
		getSunGlowBox().init();
	}
		
	@Override
	protected void doBeforeChildrenDispose() {
		// Stops the model's ticker, then detaches and disposes the current landscape before the
		// base class disposes the children.
		getStageModel().ticker.setEnabled(false);
		if (myLandscape != null) {
			myLandscape.detach();
			myLandscape.dispose();
			myLandscape = null;
		}
		super.doBeforeChildrenDispose();
	}

	@Override
	public final void doDispose() {
		mySunGlowBox = null;
		myCoverBox = null;
		if (myClassicSky != null){
			myClassicSky.dispose();
		}
		myModel.setLandscapeModel(null);
		myModel.dispose();
		myModel = null;
		myTextures.dispose();
		myTextures = null;
		myRenderer = null;

		if (mySoundPool != null) {
			mySoundPool.release();
			mySoundPool = null;
		}
	}

	@Override
	protected void doContentPlay(boolean play) {
		myModel.setPlay(play);
		if (myLandscape != null) {
			myLandscape.setPlay(play);
		}
	}

	@Override
	protected void doContentVisible(boolean visible) {
		if (visible) invalidate();
	}

	@Override
	protected void doLayout() {
		if (myLandscape == null) {
			Log2.warn("LandscapeHost.doLayout(), landscape missing");
			return;
		}
		// Layout is skipped while hidden, and doContentVisible invalidates on showing so that it
		// runs then.
		if (!isContentVisible()) return;
		myLandscape.setViewport((int)myWidth, (int)myHeight);
		myLandscape.apply();
		// A landscape shorter than the stage is centred vertically; for a stage 800 high and a
		// landscape 600 high, y = 400 - 300 = 100. Otherwise it is pinned at y 0.
		if (myLandscape.getHeight() < myHeight) {
			myLandscape.setY(myHeight / 2 - myLandscape.getHeight() / 2);
		}
		else {
			myLandscape.setY(0);
		}
		reflectScrollAndParallaxToLandscape();
		IntRect r = new IntRect(0, 0, myWidth, myHeight);
		// r2 is the overlap of the stage and landscape bounds and may be null when they don't
		// overlap; the cover box then keeps its old bounds while the clip rect is set to r2 as it
		// is.
		IntRect r2 = r.intersection(new IntRect(myLandscape.getX(), myLandscape.getY(), myLandscape.getWidth(), myLandscape.getHeight()));
		if (myCoverBox != null && r2 != null) myCoverBox.setBounds2(r2);
	
		setClipRect(r2);
	}
	
	public void closeLandscape() {
		selectLandscape(null, null);
	}
	
	public void selectStubLandscape() {
		selectLandscape(null, null);
	}
	
	public void selectLandscape(Landscape newLandscape, Exception loadError) {
		// A null landscape means the stub, and because the error is compared too, the same
		// landscape can be selected again with a different error.
		if (newLandscape == null) newLandscape = getStubLandscape();
		if (myLandscape == newLandscape && myLandscapeLoadError == loadError) return;
		if (myLandscape != null) {
			myLandscapeContainer.removeChild(myLandscape);
			// The shared stub is only detached, while any other landscape is detached and
			// disposed; exceptions are logged so that the switch still goes ahead.
			try {
				if ((myLandscape == getStubLandscape()))
					getStubLandscape().detach();
				else {
					myLandscape.detach();
					myLandscape.dispose();
				}
			} catch (Exception e) {
				Log2.error("YoStage, landscape.detach(), error..." + e + ", stack trace...\n" + CoreUtil.stackTraceToString(e));
			}
		}
		try {
			newLandscape.attach(this, newLandscape.info);
		} catch (Exception e) {
			Log2.error("YoStage, landscape.attach(), error..." + e + ", stack trace...\n" + CoreUtil.stackTraceToString(e));
			newLandscape = getStubLandscape();
			newLandscape.attach(this);
		}
		LandscapeChangeEvent e = new LandscapeChangeEvent();
		// The event is filled before myLandscape changes, so oldLandscape is the previous
		// landscape, or null on the first selection.
		e.oldLandscape = myLandscape;
		e.newLandscape = newLandscape;
		myLandscape = newLandscape;
		myLandscapeLoadError = loadError;
		myModel.setLandscapeModel(newLandscape);
		// The new landscape starts in the stage's current play state.
		newLandscape.setPlay(myIsContentPlay);
		myLandscapeContainer.addChild(newLandscape);
		onLandscapeChange.dispatch(e);
		// When visible, invalidate followed by apply lays out the new landscape at once instead of
		// waiting for a later pass.
		if (isContentVisible()) {
			invalidate();
			apply();
		}
	}
	
	
	@Override
	public YoStageModel getStageModel() {
		return myModel;
	}
	
	@Override
	public ClassicSky getClassicSky() {
		// Built on first call from the model's sky model and then reused.
		if (myClassicSky == null) {
			myClassicSky = new ClassicSky(this, myModel.getSkyModel());
		}
		return myClassicSky;
	}
	
	/**
	 * The sky model; its onChange tells of every change of the sky.
	 */
	public SkyModel getSky() {
		return myModel.getSkyModel();
	}
	
	public SunGlowBox getSunGlowBox() {
		return mySunGlowBox;
	}
	
	public Landscape getLandscape() {
		return myLandscape;
	}
	
	public Exception getLandscapeLoadError() {
		return myLandscapeLoadError;
	}

	public void setParallaxEnabled(boolean isEnabled) {
		// A change only invalidates the current landscape so that it lays itself out again.
		if (myIsParallaxEnabled == isEnabled) return;
		myIsParallaxEnabled = isEnabled;
		if (myLandscape != null){
			myLandscape.invalidate();
		}
	}
	
	public boolean isParallaxEnabled() {
		return myIsParallaxEnabled;
	}
	
	public void setParallaxRotation(float x, float y) {
		if (myParallaxRotation.x == x && myParallaxRotation.y == y) return;
		myParallaxRotation.x = x;
		myParallaxRotation.y = y;
		reflectScrollAndParallaxToLandscape();
	}
	
	private void reflectScrollAndParallaxToLandscape() {
		// Skipped before the landscape has a width, and when the landscape animates its own
		// parallax.
		if (myLandscape == null || myLandscape.getWidth() == 0) return;
		if (!myLandscape.isOwnParallaxAnimation()) {
			myLandscape.setParallaxRotation(myParallaxRotation.x, myParallaxRotation.y);
			mySunGlowBox.invalidate();
		}
	}

	public SkyLandscape getStubLandscape() {
		if (myStubLandscape == null) {
			myStubLandscape = new SkyLandscape(this);
		}
		return myStubLandscape;
	}
	
	public CoverBox getCoverBox() {
		return myCoverBox;
	}
	
	public RenderContext getRenderer() {
		return myRenderer;
	}
	
	public YoStageTextures getTextures() {
		return myTextures;
	}

	public YoStageModel getModel() {
		return myModel;
	}
	
	public void setHudDisclosureY(int hudDisclosureY) {
		myHudDisclosureY = hudDisclosureY;
	}
	
	public int getHudDisclosureY() {
		return myHudDisclosureY;
	}
	
	public SoundManager getSoundPool() {
		return mySoundPool;
	}
}
