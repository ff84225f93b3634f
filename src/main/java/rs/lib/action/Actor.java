/*
 * Wraps one display object in a container that keeps its own logical x, y and z and maps them to
 * screen position and scale through an optional Projector or LocationTransform. Z also drives
 * display scale and, when enabled, the actor's place among its siblings. At most one Script runs
 * at a time, with one queued next script that takes over when the current one finishes or at a
 * control point, and Ticker ticks are forwarded to the running script. Disposing detaches the
 * ticker, cancels the running script and dispatches onDisposed.
 */
package rs.lib.action;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.Projector;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.IntRect;
import rs.lib.render.Point2;
import rs.lib.script.Script;
import rs.lib.time.Ticker;
import rs.lib.ui3.DisplayUtil;

public class Actor extends DisplayObjectContainer {

  public Object data;

  public Actor(DisplayObject dob) {
    if (dob == null) throw new RuntimeException("dob is null");
    myContent = dob;
    addChild(dob);
    onControlPoint = new Signal();
    onDisposed = new Signal();
  }
  
  @Override
  protected void doDispose() {
    // Set first, so onTickerTick ignores any tick that still arrives.
    myIsDisposed = true;
    if (myTicker != null) setTicker(null);
    
    if (myNextScript != null)  {
      // The queued script is dropped without being cancelled; only the running one is cancelled.
      myNextScript = null;
    }
    if (myScript != null) {
      if (myScript.isRunning()) myScript.cancel();
      myScript = null;
    }

    
    // Listeners receive an ActorEvent of type EVENT_DISPOSED that carries this actor.
    ActorEvent e = new ActorEvent(EVENT_DISPOSED, this);
    onDisposed.dispatch(e);
  }
  
  public Signal onDisposed;
  public final static String EVENT_DISPOSED = "disposed";
  /**
   * When true, leaving the stage disposes this actor (see doStageRemoved).
   */
  public boolean autodispose = false;

  private boolean myIsDisposed;
  
  @Override
  protected void doAdded() {
    // Reorders among siblings before the base added handling runs.
    if (myIsZOrderUpdateEnabled) {
      updateZOrder();
    }
    
    super.doAdded();
    
    // Subscribes to projector changes only while this actor has a parent; doRemoved and
    // setProjector keep this in step.
    if (myProjector != null) myProjector.onChange.add(onYProjectionChange);
  }
  
  @Override
  protected void doRemoved() {
    if (myProjector != null) myProjector.onChange.remove(onYProjectionChange);
    
    super.doRemoved();
  }
  
  @Override
  protected void doStageRemoved() {
    super.doStageRemoved();
    if (autodispose) dispose();
  }

  @Override
  public void setX(float x) {
    // Stores logical x; the display x becomes the LocationTransform result, the projected value,
    // or x itself. Example: with no transform and no projector, setX(5) puts the display object at
    // 5.
    if (myX == x) return;
    myX = x; 
    if (myLocationTransform != null) {
      myLocationTransform.apply(this);
    }
    else {
      if (myProjector != null) {
        super.setX(myProjector.projectX(myX, myZ));
      }
      else {
        super.setX(x);
      }
    }
  }
  
  @Override
  public float getX() {
    // Returns logical x, not the on-screen x; getScreenX gives the display value.
    return myX;
  }
  
  @Override
  public void setY(float y) {
    if (myY == y) return;
    myY = y; 
    if (myLocationTransform != null) {
      myLocationTransform.apply(this);
    }
    else {
      if (myProjector != null) {
        super.setY(myProjector.projectY(myY, myZ));
      }
      else {
        super.setY(y);
      }
    }
  }
  
  @Override
  public float getY() {
    return myY;
  }
  
  /**
   * Unprojects a screen x at the current z back to logical x before storing it.
   */
  public void setScreenX(float x) {
    if (myProjector != null) {
      setX(myProjector.unprojectX(x, myZ));
    }
    else {
      setX(x);
    }
  }
  
  public float getScreenX() {
    return super.getX(); 
  }
  
  public void setScreenY(float y) {
    if (myProjector != null) {
      setY(myProjector.unprojectY(y, myZ));
    }
    else {
      setY(y);
    }
  }
  
  public float getScreenY() {
    return super.getY(); 
  }
  
  /**
   * Writes the display x directly, bypassing logical x and projection, so the two differ until the
   * next setX or setZ.
   */
  public void setDobX(float x) {
    super.setX(x); 
  }
  
  public void setDobY(float y) {
    super.setY(y);
  }
  
  public void setZ(float value) {
    // With a projector, both display coordinates are recomputed from the stored logical x and y at
    // the new z.
    if (myZ == value) return;
    
    myZ = value;
    if (myProjector != null) {
      super.setX(myProjector.projectX(myX, myZ));
      super.setY(myProjector.projectY(myY, myZ));
    }
    
    if (myIsZOrderUpdateEnabled) {
      updateZOrder();
    }
    
    updateDobScale();
  }
  
  public float getZ() {
    return myZ;
  }
  
  /**
   * Reorders and rescales even when z-order updates are disabled.
   */
  public void reflectZ() {
    updateZOrder();
    updateDobScale();
  }
  
  /**
   * Moves this actor among its parent's children by z. It walks toward index 0 past visible
   * siblings with lower z, then toward the end past visible siblings with higher z, and re-inserts
   * at the last index passed, so a higher z ends up at a lower index. Non-actors use pseudoZ and
   * are skipped when it is NaN. Example: [A z=5, B z=1, this z=3] moves this past B and stops at
   * A, giving [A, this, B].
   */
  public void updateZOrder() {
    DisplayObjectContainer parent = this.parent;
    if (parent == null) return;
    int posIndex = parent.children.indexOf(this);
    if (posIndex == -1) { 
      Log2.error("child is not inside parent");
    }
    
    DisplayObject dob;
    Actor aDob;
    int index;
    float zValue; 
    
    int newPosIndex = posIndex;
    index = posIndex;
    while (index != 0) {
      index--;
      
      dob = parent.getChildAt(index);
      if (!dob.isVisible()) continue;
      aDob = dob instanceof Actor ? (Actor)dob : null;
      if (aDob != null) {
        zValue = aDob.getZ(); 
      }
      else {
        if (dob == null || Float.isNaN(dob.pseudoZ)) continue;
        zValue = dob.pseudoZ; 
      }

      if (myZ > zValue) {
        newPosIndex = index;  
      }
      else break;
    } 
    
    int numChildren = parent.children.size();
    index = posIndex;
    while (index != numChildren - 1) {
      index++;
      
      dob = parent.getChildAt(index);
      if (!dob.isVisible()) continue;
      aDob = dob instanceof Actor ? (Actor)dob : null;
      if (aDob != null) {
        zValue = aDob.getZ(); 
      }
      else {
        if (dob == null) {
          newPosIndex = index;  
          continue;
        }
        else if (Float.isNaN(dob.pseudoZ)) continue;
        zValue = dob.pseudoZ; 
      }
      
      if (myZ < zValue) {
        newPosIndex = index;  
      }
      else break;
    }
    
    // Re-inserts only when the position actually changed.
    if (posIndex != newPosIndex) parent.addChildAt(this, newPosIndex);
  }
  
  public void updateDobScale() {
    // flip is true when myFlipX is set and the directions match, or when it is clear and they
    // differ. Example: direction 2, mc direction 2 and flipX false give flip false.
    boolean flip = !((myFlipX && myDirection != myMcDirection) || (!myFlipX && myDirection == myMcDirection));
    float projectionScale = 1;
    if (myProjector != null) projectionScale = myProjector.getScale(myZ);
    // A flip negates only the display x scale; myScaleX itself is left as set.
    super.setScaleX((flip ? -1 : 1) * myScaleX* projectionScale);
    super.setScaleY(myScaleY* projectionScale);
  }
  
  public float getDobScale() {
    // Returns the display scale, which includes the flip sign and the projection scale, not
    // myScaleX.
    return super.getScaleX();
  }
  
  public void setScale(float scale) {
    myScaleX = myScaleY = scale;
    updateDobScale();
  }
  
  public float getScale() {
    return myScaleX;
  }
  
  @Override
  public void setScaleX(float scale) {
    myScaleX = scale;
    updateDobScale();
  }

  @Override
  public void setScaleY(float scale) {
    myScaleY = scale;
    updateDobScale();
  }
  
  /**
   * Width and height are plain stored values that autoSizeAndHitArea sets; they are not derived
   * from the content.
   */
  public void setWidth(float value) {
    myWidth = value; 
  }
  
  public float getWidth() {
    return myWidth; 
  }
  
  public void setHeight(float value) {
    myHeight = value; 
  }
  
  public float getHeight() {
    return myHeight;
  }
  
  public float getZScale() {
    return myProjector != null ? myProjector.getScale(myZ) : 1;
  }
  
  private EventListener onYProjectionChange = new EventListener() {

    @Override
    public void onEvent(Event e) {
      // Only y is reprojected on a projector change; x keeps its earlier projected value.
      Actor.super.setY(myProjector.projectY(myY, myZ));
    }
  };
  
  public boolean isFlipX() {
    return myFlipX; 
  }
  
  public void setFlipX(boolean value) {
    if (myFlipX == value) return;
    
    myFlipX = value;
    updateDobScale();
    
    // Dispatches a null event after the scale has been updated.
    if (onFlipX != null) {
      onFlipX.dispatch(null);
    }
  }
  
  
  protected float myX = 0;
  protected float myY = 0;
  protected float myZ = 0;
  private float myWidth = 0;
  private float myHeight = 0;
  public float xSpeed = 0;
  public float ySpeed = 0;
  public float zSpeed = 0;
  public float xAccel = 0;
  public float xTargetSpeed = 0;
  private float myScaleX = 1;
  private float myScaleY = 1;
  protected boolean myFlipX = false;
  /**
   * Both directions start at 2, so the actor starts unflipped.
   */
  private int myDirection = 2;
  private int myMcDirection = 2;
  private boolean myIsPlay = true;
  private boolean myIsIdle = false;
  private boolean myIsZOrderUpdateEnabled = false;
  private Projector myProjector;
  
  protected Ticker myTicker;
  
  protected DisplayObject myContent;
  protected Script myScript;
  private Script myNextScript;
  
  // Control point
  public final static String EVENT_CONTROL_POINT = "controlPoint";
  public Signal onControlPoint = new Signal();
  public Signal onFlipX = new Signal();
  
  private EventListener onTickerTick = new EventListener() {

    @Override
    public void onEvent(Event e) {
    
      if (myIsDisposed) return;
      // Ticks arrive only while a ticker is set, because setTicker removes this listener before
      // replacing the ticker.
      if (myTicker == null) throw new RuntimeException("myTicker is null in " + myContent.name); 
      // Forwards the ticker's deltaTime to tick, which passes it on to the running script.
      long interval = myTicker.deltaTime;
      tick(interval);
    }
  };
  
  public void setTicker(Ticker ticker) {
    // Detaches from the old ticker before attaching to the new one, so only one ticker drives this
    // actor.
    if (myTicker == ticker) return;
    if (myTicker != null) myTicker.tickSignal.remove(onTickerTick);
    myTicker = ticker;
    if (myTicker != null) myTicker.tickSignal.add(onTickerTick);
  }
  
  private EventListener onScriptFinish = new EventListener() {

    @Override
    public void onEvent(Event e) {
      Script.ScriptFinishEvent evt = (Script.ScriptFinishEvent)e;
      Script script = evt.script;
      // Unsubscribes first, so a finished script never calls back again, even when it is no longer
      // current.
      script.onFinishSignal.remove(onScriptFinish);
      if (myScript != script) return;
      
      myScript = null;
      // A cancelled script does not start the queued one.
      if (script.isCancelled()) return;
      
      if (myNextScript != null) {
        script = myNextScript;
        myNextScript = null;
        // a cancelled next script is started anyway
        if (script.isCancelled()) {}
        startScript(script);
      }
    }
  };
  
  /**
   * The play flag goes to the running script now and to each script started later.
   */
  public void setPlay(boolean value) {
    if (myIsPlay == value) return;
    myIsPlay = value;
    
    if (myScript != null) {
      myScript.setPlay(value);
    }
  }
  
  public boolean isPlay() {
    return myIsPlay;
  }
  
  public void runScript(Script script) {
    runScriptImpl(script, false);
  }
  
  public void runScriptSmooth(Script script) {
    runScriptImpl(script, true);
  }
  
  
  /**
   * The queued script, or the running script when nothing is queued, is ignored if passed again.
   * Any other queued script is cancelled. In smooth mode the new script is queued while a running
   * script is not idle; otherwise the running script is cancelled and the new one starts at once.
   */
  private void runScriptImpl(Script script, boolean smooth) {
    
    if (myNextScript != null) {
      if (myNextScript == script) return;
    }
    else {
      if (myScript == script) return;
    }
    
    if (myNextScript != null) {
      Script tmp = myNextScript;
      myNextScript = null;
      tmp.cancel();
    }
    
    if (myScript != null && myScript.isRunning()) {
      if (smooth && !isIdle()) {
        myNextScript = script;
      }
      else {
        Script tmp = myScript; 
        // Cleared before cancel, so if cancel fires onScriptFinish, the handler sees a script that
        // is not current and does not start anything.
        myScript = null;
        tmp.cancel();
        startScript(script);
      }
    }
    else {
      startScript(script);
    }
  }
  
  private void startScript(Script script) {
    if (myScript != null) {
      Script tmp = myScript; 
      // Removes the finish listener before cancel, so cancelling does not route back into
      // onScriptFinish.
      myScript.onFinishSignal.remove(onScriptFinish);
      myScript = null;
      tmp.cancel();
    }
    
    myScript = script;
    myScript.onFinishSignal.add(onScriptFinish);
    // Applied before start, so a paused actor starts its script paused.
    myScript.setPlay(myIsPlay);
    script.start();
     
  }
  
  public void setDirection(int value) {
    myDirection = value;
    updateDobScale();
  }
  
  public int getDirection() {
    return myDirection;
  }
  
  public void setMcDirection(int value) {
    myMcDirection = value;
    updateDobScale();
  }
  
  public int getDirectionSign() {
    // Directions 2 and 3 give +1 and the others -1, unlike DirectionUtils.directionSign, where 3
    // gives -1.
    return myDirection == 2 || myDirection == 3 ? 1 : -1;
  }
  
  public void controlPoint() {
    handleControlPoint();
  }
  
  /**
   * A control point is where a queued script may take over: the running script is cancelled and
   * the queued one started. If the current script is not running, the queue waits.
   */
  private void handleControlPoint() {
    onControlPoint.dispatch(null);

    if (myNextScript != null) {
      if (myScript != null) {
        if (!myScript.isRunning()) return;
        myScript.cancel();
        // Goes on only when cancelling cleared myScript; if it is still set, the queued script
        // waits.
        if (myScript != null) return;
      }
          
      Script script = myNextScript;
      myNextScript = null;
      startScript(script);
    }
  }
  
  public void setIdle(boolean value) {
    myIsIdle = value;
  }
  
  public boolean isIdle() {
    return myIsIdle;
  }

  public DisplayObject getContent() {
    return myContent;
  }
  
  public DisplayObjectContainer getContainer() {
    // Unchecked cast; content that is not a DisplayObjectContainer throws ClassCastException.
    return (DisplayObjectContainer)myContent;
  }
  
  public void setLocationTransform(LocationTransform value) {
    if (myLocationTransform == value) return;
    myLocationTransform = value;
    // Requires a non-null transform, because it is applied immediately.
    myLocationTransform.apply(this);      
  }
  
  private LocationTransform myLocationTransform;
  
  @Override
  public boolean isDisposed() {
    return myIsDisposed;
  }
  
  public void tick(float deltaTime) {
    if (myScript != null) myScript.tick(deltaTime);
  }

  public Script getScript() {
    return myScript;
  }
  
  /**
   * Affects only doAdded and setZ; reflectZ and direct updateZOrder calls still reorder.
   */
  public void setZOrderUpdateEnabled(boolean value) {
   if (myIsZOrderUpdateEnabled == value) return;
   myIsZOrderUpdateEnabled = value;
  }
  
  public void autoSizeAndHitArea() {
    autoSizeAndHitArea(-1, -1);
  }
  
  public void autoSizeAndHitArea(int minHitWidth, int minHitHeight) {
    // -1 stands for 30 density-scaled pixels.
    if (minHitWidth == -1) minHitWidth = (int)(30 * Constants2.density);
    if (minHitHeight == -1) minHitHeight = (int)(30 * Constants2.density);

    Point2 size = new Point2();
    DisplayUtil.measureMaxSize(this, size);
    setWidth(size.x);
    setHeight(size.y);
    // The minimum is divided by scale, so the hit area reaches it on screen. Example: density 2,
    // scale 0.5 and content 20 wide give max(20, 60/0.5) = 120, while the width stays 20.
    size.x = Math.max(size.x, minHitWidth/getScale()); 
    size.y = Math.max(size.y, minHitHeight/getScale()); 
    // The hit rectangle is centred on the actor's origin.
    myHitRect = new IntRect(-size.x/2, -size.y/2, size.x, size.y);
  }
  
  public static float getDobZ(DisplayObject dob) {
    // A non-actor reports its pseudoZ, which may be NaN.
    return dob instanceof Actor ? ((Actor)dob).getZ() : dob.pseudoZ;   
  }
  
  public void setProjector(Projector value) {
    // The projector subscription follows whether there is a parent, matching doAdded and
    // doRemoved.
    boolean added = parent != null;
    if (added && myProjector != null) myProjector.onChange.remove(onYProjectionChange);
    myProjector = value;
    if (added && myProjector != null) myProjector.onChange.add(onYProjectionChange);
  }
  
  public Projector getProjector() {
    return myProjector;
  }
}
