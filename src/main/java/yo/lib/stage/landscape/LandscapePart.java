/*
 * Maintains a tree of landscape parts, each of which binds to a display object found by path in
 * its parent's content container, or created when none is found, and moves that object for
 * parallax. The lifecycle runs in order. add builds the tree; init pulls the stage model and
 * recurses; start runs doStart and attaches when the parent is attached; detach and dispose unwind
 * it. The recursive operations (preload, play, model change, special events, layout, content
 * retry) call this part's protected hook first, then visit children. The landscape and the
 * parallax distance are resolved lazily from ancestors and cached.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Signal;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.sound.SoundContext;
import rs.lib.task.CompositeTask;
import rs.lib.ui3.DisplayUtil;

import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class LandscapePart {
	/**
	 * Name given to an original non-container object when it is wrapped because wantContainer is
	 * set; the new wrapper takes over the original name, position and child index.
	 */
	public static final String WRAPPED_CONTENT_NAME = "content";
	public YoStageModel stageModel;
	protected Landscape myLandscape;
	protected String myPath;
	private String myAnchor;
	protected ArrayList<LandscapePart> myChildren;
	protected LandscapePart myParent;
	protected DisplayObject myDob;
	/**
	 * Set only when doAttachDob had to create the object itself; doDetachDob removes only this one
	 * from its parent, so objects found in the scene stay there.
	 */
	protected DisplayObject myCreatedDob;
	/**
	 * This initial location of the myDob.
	 */
	protected Point2 myInitialLocation;
	/**
	 * Distance in pixels requested before the landscape was known; init converts it to meters with
	 * pixelsPerMeter.
	 */
	private float myPseudoZ = Float.NaN;
	protected DisplayObjectContainer myContentContainer;
	/**
	 * Distance in meters; when set, the dob's pseudoZ becomes this times pixelsPerMeter, e.g. 2 m
	 * at 100 px/m gives 200.
	 */
	protected float myDistance = Float.NaN;
	protected float myDpiScale = Float.NaN;
	private float myDpiScaleCache = Float.NaN;
	public Signal onDetach = new Signal();
	/**
	 * Position in vector units; a created dob is placed at vectorX or vectorY times the landscape
	 * vector scale.
	 */
	public float vectorX = Float.NaN;
	public float vectorY = Float.NaN;
	/**
	 * When true, a found dob that is not a container is wrapped in a new container, so children
	 * can be attached into it.
	 */
	public boolean wantContainer = false;
	protected boolean myIsInitiallized = false; // init called does not matter
												// whether or not started
	protected boolean myIsStarted = false;
	protected boolean myIsAttached = false;
	protected boolean myIsDisposed = false;
	private boolean myIsVisible = true;
	/**
	 * When false, getContentContainer returns only the explicitly set container, and attach
	 * neither calls doContentAttach nor attaches children.
	 */
	protected boolean myIsAutoContentContainer = true;
	/**
	 * Height of the myDob in the initial state before being stretched by the parallax. It is used to stretch dob horizon part which will be close to the viewport bottom. 
	 * The bottom part will be transformed according to the parallax shift formula.
	 */
	private float myInitialHeight = 0;
	/**
	 * Parallax distance for the x shift; NaN means it is inherited from the nearest ancestor that
	 * has one.
	 */
	protected float myParallaxDistance = Float.NaN;
	/**
	 * When set, the y shift is projected at this distance instead of the inherited one.
	 */
	protected float myYParallaxDistance = Float.NaN;
	/**
	 * When set, the dob is stretched vertically so its bottom follows the shift at this nearer
	 * distance.
	 */
	protected float myNearParallaxDistance = Float.NaN;
	/**
	 * Cached result of isParallaxSetInDescendant, valid once the flag below is true.
	 */
	private boolean myIsParallaxSetInDescendant = false;
	private boolean myIsParallaxSetInDescendantValid = false;
	/**
	 * Cached result of requestDobParallaxDistance, cleared by deepResetDobParallaxDistance.
	 */
	private float myDobParallaxDistance = Float.NaN;
	private boolean myIsDobParallaxDistanceValid = false;
	
	
	public LandscapePart() {
		this(null);
	}
	
	public LandscapePart(String path) {
		this(path, null);
	}

	public LandscapePart(String path, String anchor) {
		myPath = path;
		myAnchor = anchor;
		myChildren = new ArrayList<LandscapePart>();
	}

	
	/**
	 * Requires the landscape, held directly or reached through the parent chain, to have a stage
	 * model, else it throws. Children init after doInit, so a child's doInit sees its parent
	 * already initialized.
	 */
	public void init() {
		myIsInitiallized = true;
		stageModel = getLandscape().getStageModel();
		if(stageModel == null) throw new RuntimeException("stageModel is null");
		doInit();
		// A pseudoZ saved before the landscape was set is converted here, e.g. 300 at 100
		// pixelsPerMeter gives a distance of 3.
		if(!Float.isNaN(myPseudoZ)) setDistance(myPseudoZ / getLandscape().pixelsPerMeter);
		int n = myChildren.size();
		for(int i = 0; i < n; i++) {
			myChildren.get(i).init();
		}
	}
	
	protected void doInit() {
		//override
	}
	
	public void contributePreloadTask(CompositeTask task, YoStage stage) {
		doContributePreloadTask(task, stage);
		int n = myChildren.size();
		for(int i = 0; i < n; i++) {
			LandscapePart child = myChildren.get(i);
			child.contributePreloadTask(task, stage);
		}
	}
	
	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
	}
	
	/**
	 * Requires a parent, since myParent is dereferenced. The part attaches only if its parent is
	 * attached and has a content container; an invisible part instead has its stage dob hidden.
	 * Children not yet started are started afterwards.
	 */
	void start() {
		if(myIsStarted) {
			Log2.error("LandscapePart.start(), second time call");
			return;
		}
		startShallow();
		if(myParent.isAttached() && myParent.getContentContainer() != null) {
			if(myIsVisible) attach(); else hideStageDob();
		}
		int n = myChildren.size();
		for(int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if(!part.isStarted()) part.start();
		}
	}
	
	
	private void startShallow() {
		if(myIsStarted) {
			Log2.error("LandscapePart.startShallow(), second time call");
			return;
		}
		doStart();
		myIsStarted = true;

	}
	
	/**
	 * Order matters: detach first, then dispose children, then doDispose, then unlink from the
	 * parent. Each disposed child removes itself through myParent.remove, which is what shrinks
	 * the list in removeAll.
	 */
	public void dispose() {
		if(myIsAttached) detach();
		removeAll();
		doDispose();
		if(myParent != null) {
			myParent.remove(this);
			myParent = null;
		}
		stageModel = null;
		myLandscape = null;
		myIsDisposed = true;
	}
	
	protected void doStart() {
		//override
	}
	
	protected void doDispose() {
		//nothing to do, for overriding
	}
	
	/**
	 * A shallow start runs first when needed, so doStart always precedes doAttach. Children attach
	 * only when there is a content container in auto mode, and doAfterAttach runs after them.
	 */
	void attach () {
		
		if(!myIsStarted) startShallow();
		
		if(myIsAttached) {
			Log2.error("LandscapePart.attach(), second call");
			return;
		}
		
		attachShallow ();
		
		if(getContentContainer() != null && myIsAutoContentContainer) {
			doContentAttach();
			attachChildren();
		}
		doAfterAttach();
	
	}
	
	
	private void attachShallow () {
		if(myIsAttached) {
			Log2.error("LandscapePart.attachShallow(), second call");
			return;
		}
		myIsAttached = true;
		attachDob();
		doAttach();
	}
	
	/**
	 * Children are detached before onDetach fires and doDetach runs; detachDob then restores the
	 * dob to its initial location.
	 */
	void detach () {
		if(!myIsAttached) {
			Log2.error("LandscapePart.detach(), part instanceof not attached");
			return;
		}
		myIsAttached = false;
		detachChildren();
		onDetach.dispatch(null);
		doDetach();
		if(myDob != null) detachDob();
	}
	
	protected void doAttach () {
		//calls on attaching the part
	}
	
	protected void doAfterAttach() {
		//calls after children attached
	}
	
	protected void doDetach () {
		//calls on detaching the part
	}
	
	protected void doContentAttach () {
		//calls on attaching the content
	}
	
	protected void doContentDetach () {
		
	}
	
	/**
	 * Invisible children are not attached; their object in the stage is hidden by path instead.
	 */
	protected final void attachChildren () {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if(part.isVisible()) {
				if(!part.isAttached()) part.attach();
			}
			else {
				part.hideStageDob();
			}
		}
	}
	
	
	protected final void detachChildren () {
		int n = myChildren.size();
		// Children are copied first, so a detaching child that changes myChildren does not disturb
		// the loop.
		ArrayList<LandscapePart> c = new ArrayList<LandscapePart>(n);
		for(int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if(part == null) {
				if(Log2.isDebug) throw new RuntimeException("child is null, this=" + this);
			}
			else c.add(part);
		}
		for(int i = 0; i < n; i++) {
			LandscapePart part = c.get(i);
			if(part.isAttached()) part.detach();
		}
	}
	
	
	protected void attachDob () {
		if(myDob != null) {
			Log2.error("LandscapePart.attachDob(), sprite instanceof already attached");
			return;
		}
		doAttachDob();
	}
	
	/**
	 * Resolves myPath against the parent's content container: text before the last slash selects a
	 * nested container, and the rest names the child, e.g. "land/tree" looks up "land" and then
	 * "tree". A found child is reused and made visible. Otherwise doCreateDob builds one,
	 * positions it from the vectors, and inserts it at the anchor's index, so it ends up before
	 * the anchor. With no path, no dob is bound.
	 */
	protected void doAttachDob () {
		if(myPath != null) {
			DisplayObjectContainer cc = myParent.getContentContainer();
			String path = myPath;
			String relpath = null;
			int i = myPath.lastIndexOf("/");
			if(i != -1) {
				relpath = myPath.substring(0, i);
				path = myPath.substring(i + 1);
				DisplayObject probeContainer = DisplayUtil.getChildByPath(cc, relpath);
				if(!(probeContainer instanceof DisplayObjectContainer)) {
					Log2.error("LandscapePart.doAttachDob(), parent instanceof not container");
					return;
				}
				cc = (DisplayObjectContainer) probeContainer;
			}
			DisplayObject dob = cc.getChildByName(path);
			if(dob != null) {
				if(!(dob instanceof DisplayObjectContainer) && wantContainer) {
					DisplayObjectContainer replaceDob = new DisplayObjectContainer();
					replaceDob.setX(dob.getX());
					replaceDob.setY(dob.getY());
					replaceDob.name = dob.name;
					if(dob instanceof DisplayObjectContainer) replaceDob.setInteractive(((DisplayObjectContainer)dob).isInteractive());
					i = cc.children.indexOf(dob);
					dob.setX(0);
					dob.setY(0);
					dob.name = WRAPPED_CONTENT_NAME;
					replaceDob.addChild(dob);
					cc.addChildAt(replaceDob, i);
					dob = replaceDob;
				}
				dob.setVisible(true);
				if(!Float.isNaN(myDistance)) dob.pseudoZ = myDistance * myLandscape.pixelsPerMeter;
				myDob = dob;
			}
			else {
				dob = doCreateDob();
				if(!Float.isNaN(myDistance)) dob.pseudoZ = myDistance * myLandscape.pixelsPerMeter;
				myCreatedDob = dob;
				myDob = dob;
				if(!Float.isNaN(myDistance)) dob.pseudoZ = myDistance * myLandscape.pixelsPerMeter;
				if(!Float.isNaN(vectorX)) dob.setX(vectorX * getVectorScale());
				if(!Float.isNaN(vectorY)) dob.setY(vectorY * getVectorScale());
				dob.name = myPath;
				if(myAnchor == null) cc.addChild(dob);
				else {
					// Without a usable anchor, the index is size - 1, so the new object goes just
					// before the current last child.
					int anchorIndex = cc.children.size() - 1;
					DisplayObject anchorDob = cc.getChildByName(myAnchor);
					if(anchorDob == null) {
						Log2.error("LandscapePart.doAttachDob(), anchor not found, myPath=" + myPath + ", myAnchor=" + myAnchor);
					}
					else {
						anchorIndex = cc.children.indexOf(anchorDob);
						if(anchorIndex == -1) {
							Log2.error("LandscapePart, anchorIndex = -1, myPath=" + myPath + ", myAnchor=" + myAnchor);
							anchorIndex = cc.children.size() - 1;
						}
					}
					cc.addChildAt(dob, anchorIndex);
				}
			}
			// Location and height are recorded before any parallax shift; detachDob and
			// doReflectParallax rely on them.
			setInitialLocation(dob.getX(), dob.getY());
			myInitialHeight = DisplayUtil.getHeight2(myDob);
		}
	}
	
	protected DisplayObject doCreateDob() {
		return new DisplayObjectContainer();
	}
	
	private void detachDob () {
		
		if(myDob == null) {
			Log2.error("LandscapePart.detachDob(), sprite is not attached");
			return;
		}
		
		doDetachDob();
		
		if(myInitialLocation != null) {
			myDob.setX(myInitialLocation.x);
			myDob.setY(myInitialLocation.y);
		}
		
		myDob = null;
	}
	
	protected void doDetachDob () {
			if(myCreatedDob != null && myCreatedDob.parent != null) {
				myCreatedDob.parent.removeChild(myCreatedDob);
			}
			myCreatedDob = null;
	}
	
	/**
	 * A child added to a parent that is already initialized or started is brought to the same
	 * stage at once.
	 */
	public void add(LandscapePart part){
		myChildren.add(part);
		part.myParent = this;
		if(myIsInitiallized && !part.myIsInitiallized) part.init();
		if(myIsStarted && !part.myIsStarted) part.start();
	}
	
	public void remove(LandscapePart part){
		if(part.myParent == this) {
			int i = myChildren.indexOf(part);
			if(i != -1) myChildren.remove(i);
			else Log2.error("LandscapePart.remove(), child not found in parent array.");
		}
	}
	
	/**
	 * Each child's dispose removes it from this list; the counter stops the loop after about 1000
	 * passes if a child does not remove itself.
	 */
	public void removeAll(){
		int counter = 1000;
		while(myChildren.size() != 0) {
			LandscapePart part = myChildren.get(0);
			part.dispose();
			counter--;
			if(counter < 0) {
				Log2.error("infinite loop in LandscapePart");
				break;
			}
		}
		myChildren = new ArrayList<LandscapePart>();
	}
	
	/**
	 * Only attached children receive the play state.
	 */
	public void setPlay(boolean value) {
		doPlay(value);
		int n = myChildren.size();
		for(int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if(part.isAttached()) part.setPlay(value);
		}
	}

	public boolean isPlay() {
		return getLandscape().isPlay();
	}
	
	protected void doPlay(boolean value) {
		// override
	}

	public void setDistance(float value) {
		if(myDistance != value) {
			myDistance = value;
		}
		
	}
	
	public float getDistance() {
		return myDistance;
	}
	
	/**
	 * Before the landscape is set, the value is kept for init to convert; if pixelsPerMeter is
	 * NaN, the value is logged and ignored.
	 */
	public void setPseudoZ (float value) {
		if(myLandscape == null) {
			myPseudoZ  = value;
			return;
		}
		float ppm = myLandscape.pixelsPerMeter;
		if(Float.isNaN(ppm)) {
			Log2.error("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + myPath);
			return;
		}
		setDistance(value / ppm);
	}
	
	
	/**
	 * Only attached parts, and through them their subtrees, receive model changes.
	 */
	void stageModelChange (YoStageModelDelta modelDelta) {
		if(myIsAttached) {
			doStageModelChange(modelDelta);
			int n = myChildren.size();
			for(int i = 0; i < n; i++) {
				LandscapePart part = myChildren.get(i);
				part.stageModelChange(modelDelta);
			}
		}
	}
	
	protected void doStageModelChange (YoStageModelDelta modelDelta) {
		//calls on stage model change
	}
	
	/**
	 * Searches depth first, this part before its children, and stops at the first hook that
	 * returns true.
	 */
	public boolean specialEvent(String name) {
		if(doSpecialEvent(name)) return true;
		int n = myChildren.size();
		for(int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if(part.specialEvent(name)) return true;
		}
		return false;
	}
	
	protected boolean doSpecialEvent(String name) {
		return false;
	}
	
	/**
	 * Lays out only children that are both attached and visible.
	 */
	public void layout() {
		doLayout();
		int n = myChildren.size();
		for(int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			if(part.isAttached() && part.isVisible()) part.layout();
		}
	}
	
	protected void doLayout() {
		//override
	}
	
	public void retryContent(){
		doRetryContent();
		int n = myChildren.size();
		for(int i = 0; i < n; i++) {
			LandscapePart part = myChildren.get(i);
			part.retryContent();
		}
	}
	
	protected void doRetryContent() {
		
	}
	
	/**
	 * Delegates up the parent chain and returns null at a part without a parent.
	 */
	public DisplayObject buildDobForKey(String key) {
		return myParent == null ? null : myParent.buildDobForKey(key);
	}
	
	protected ILandscapeHost getLandscapeHost() {
		return myLandscape.getHost();
	}
	
	/**
	 * Swapping the container detaches children from the old one and, if this part is attached,
	 * reattaches them to the new one.
	 */
	public void setContentContainer(DisplayObjectContainer container) {
		if(myContentContainer != container) {
			if(myContentContainer != null) {
				detachChildren();
				doContentDetach();
			}
			myContentContainer = container;
			if(container != null && myIsAttached) {
				doContentAttach();
				attachChildren();
			}
		}
	}
	
	/**
	 * In auto mode, falls back from the explicit container to this part's own dob, then to the
	 * parent's container; a result that is not a container yields null.
	 */
	public DisplayObjectContainer getContentContainer() {
		if(!myIsAutoContentContainer) return myContentContainer;
		DisplayObject dob = myContentContainer ;
		if(dob == null) dob = myDob;
		if(dob == null) dob = myParent.getContentContainer();
		return !(dob instanceof  DisplayObjectContainer) ? null : (DisplayObjectContainer)dob; 
	}
	
	public DisplayObject getDob() {
		return myDob;
	}

	public boolean isStarted() {
		return myIsStarted;
	}

	public boolean isAttached() {
		return myIsAttached;
	}
	
	protected void setLandscape(Landscape landscape) {
		myLandscape = landscape;
	}
	
	/**
	 * Found through the parents on first use and cached here.
	 */
	public Landscape getLandscape() {
		if(myLandscape == null) {
			if(myParent == null) return null;
			myLandscape = myParent.getLandscape();
		}
		return myLandscape;
	}

	/**
	 * Showing attaches only when the parent is attached; hiding detaches the part and hides its
	 * stage object by path.
	 */
	public void setVisible (boolean value) {
		if(myIsVisible == value) return;
		
		myIsVisible = value;
		
		if(myIsVisible) {
			if(myParent.isAttached()) attach();
		}
		else {
			if(isAttached()){
				detach();
				hideStageDob();
			}
		}
	}
	
	public boolean isVisible() {
		return myIsVisible;
	}
	
	protected void setDistanceColorTransform (DisplayObject ob, float distance) {
		if(ob != null) setDistanceColorTransform(ob, distance, "ground");
		else Log2.warning("ob is null");
	}
	
	/**
	 * Fills the object's color transform array from the stage model for the given distance and
	 * type, then applies it.
	 */
	protected void setDistanceColorTransform (DisplayObject ob, float distance, String type) {
		float[] m = ob.requestColorTransform();
		stageModel.findColorTransform(m, distance, type);
		ob.applyColorTransform();
	}
	
	/**
	 * Hides the dob found by myPath in the parent content container.
	 */
	private void hideStageDob() {
		if(myPath == null) return;
		DisplayObject dob = DisplayUtil.getChildByPath(myParent.getContentContainer(), myPath);
		if(dob != null) dob.setVisible(false);
	}
	
	public void reflectParallax() {
		doReflectParallax();
	}
	
	/**
	 * x follows the shift at the inherited parallax distance; y uses myYParallaxDistance when that
	 * is set. With a near distance, scaleY = (nearShift.y - baseline + height) / height, e.g.
	 * height 100, baseline 10 and near shift 30 give 1.2. Without an initial location, the dob is
	 * placed at the raw shift.
	 */
	protected void doReflectParallax() {
		DisplayObject dob = getDob();
		if(dob != null) {
			float dAtY = requestDobParallaxDistance();
			Point2 shift = myLandscape.getLand().projectShiftAtDistance(dAtY);
			if(myInitialLocation != null) {
				dob.setX(myInitialLocation.x + shift.x);
				Point2 yShift = shift;
				if(!Float.isNaN(myYParallaxDistance)) yShift = myLandscape.getLand().projectShiftAtDistance(myYParallaxDistance);
				dob.setY(myInitialLocation.y + yShift.y);
				float baseline = yShift.y;
				if(!Float.isNaN(myNearParallaxDistance)) {
					yShift = myLandscape.getLand().projectShiftAtDistance(myNearParallaxDistance);
					float newHeight = yShift.y - baseline + myInitialHeight;
					dob.setScaleY(newHeight / myInitialHeight);
				}
			}
			else {
				dob.setX(shift.x);
				dob.setY(shift.y);
			}
		}
	}
	
	/**
	 * Clears cached distances in the subtree so inheriting descendants look the value up again.
	 */
	public void setParallaxDistance (float value) {
		if(myParallaxDistance != value) {
			myParallaxDistance = value;
			deepResetDobParallaxDistance(this);
		}
	}
	
	public float getParallaxDistance() {
		return myParallaxDistance;
	}
	
	public void setNearParallaxDistance (float value) {
		if(myNearParallaxDistance != value) {
			myNearParallaxDistance = value;
		}
	}
	
	/**
	 * Walks up the parents until one has a non-NaN distance or the root is reached; the root
	 * itself gets NaN. The result is cached.
	 */
	protected float requestDobParallaxDistance() {
		if(myIsDobParallaxDistanceValid) return myDobParallaxDistance;
		LandscapeRootPart root = myLandscape.getRootPart();
		if(this == root) return Float.NaN;
		LandscapePart part = this;
		float distance = myParallaxDistance;
		while(Float.isNaN(distance) && part != root) {
			part = part.myParent;
			distance = part.myParallaxDistance;
		}
		myIsDobParallaxDistanceValid = true;
		return (myDobParallaxDistance = distance);
	}
	
	public boolean isParallaxSetInDescendant () {
		if(myIsParallaxSetInDescendantValid) return myIsParallaxSetInDescendant;
		int n = myChildren.size();
		boolean isSet = false;
		for(int i = 0; i < n; i++) {
			LandscapePart child = myChildren.get(i);
			isSet = !Float.isNaN(child.myParallaxDistance) || child.isParallaxSetInDescendant();
			if(isSet) break;
		}
		myIsParallaxSetInDescendantValid = true;
		return myIsParallaxSetInDescendant = isSet;
	}
	
	/**
	 * Recurses only into children that inherit (own distance NaN) and hold a cached value;
	 * children with their own distance keep it.
	 */
	private static void deepResetDobParallaxDistance(LandscapePart part) {
		part.myDobParallaxDistance = Float.NaN;
		part.myIsDobParallaxDistanceValid = false;
		ArrayList<LandscapePart> c = part.myChildren;
		int n = c.size();
		for(int i = 0; i < n; i++) {
			LandscapePart childPart = c.get(i);
			if(Float.isNaN(childPart.myParallaxDistance) && childPart.myIsDobParallaxDistanceValid) deepResetDobParallaxDistance(childPart);
		}
	}
	
	public void setInitialLocation(float x, float y) {
		if(myInitialLocation == null) myInitialLocation = new Point2(x, y);
		else {
			myInitialLocation.x = x;
			myInitialLocation.y = y;
		}
	}
	
	public LandscapePart getParent() {
		return myParent;
	}
	
	public SoundContext getSoundManager() {
		return getLandscape().getStageModel().soundManager;
	}
	
	public float getVectorScale() {
		return getLandscape().getVectorScale();
	}
}
