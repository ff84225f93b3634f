/*
 * Keeps one node's local position, scale, pivot, rotation, alpha, visibility, clip rect and colour
 * transform, and derives world values from them lazily. Setters change a local value and only
 * raise an out-of-date flag; getters such as getWorldTransform, getWorldAlpha, isWorldVisible and
 * getWorldClipRect recompute on demand from the parent's world value, walking up the parent chain
 * as far as flags are set. Attachment is driven from the container side: the parent sets parent
 * and stage, then calls setStage, afterAdded or afterRemoved, which run hook methods and dispatch
 * lazily created signals. Each object is bound to its creating thread and that thread's
 * ThreadController, and some calls from another thread are logged rather than blocked.
 */
package rs.lib.render;

import android.opengl.GLES20;
import android.os.Looper;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import rs.lib.ui3.DisplayDumper;
import rs.lib.ui3.DisplayUtil;

/**
 * Base class for display objects.
 * @see DisplayObjectContainer
 */
public class DisplayObject {

    public float distance = Float.NaN;
    public float pseudoZ = Float.NaN;

    public boolean buttonMode;
    public int maskStencilFunction = GLES20.GL_EQUAL;

    public DisplayObject mask;

    /** optional name */
    public String name;

    /** Clip rectangle. Defined in local space. Null means no clipping */
    public IntRect myClipRect = null;

    /** base dispose query property */
    protected boolean myIsDisposed = false;

    /** parent container, or null when not added */
    public DisplayObjectContainer parent = null;

    /**
     * stage, where display object is added to, or null when not added. You should
     * not use this property, just check if it is null or not.
     */
    public Stage stage = null;

    /** rectangle used for hit test detection */
    protected IntRect myHitRect = null;
    /**
     * Own colour transform, null until requestColorTransform or setColorTransform creates it;
     * setColor and setColorLight edit it in place.
     */
    protected float[] myColorTransform;
    /**
     * Stays null in this class; the container keeps here its own transform concatenated with the
     * parent's composite.
     */
    protected float[] myCompositeColorTransform;
    private float myX;
    private float myY;
    private float myScaleX = 1f;

    private float myScaleY = 1f;

    private float myPivotX;
    private float myPivotY;
    private float myRotation = 0f;
    private boolean myIsVisible = true;
    private boolean myWorldVisible = true;
    /**
     * The out-of-date flags start true so the first read of each world value computes it.
     */
    protected boolean myWorldVisibleOutOfDate = true;
    /**
     * When non-null, its first six entries replace the matrix built from position, scale, pivot
     * and rotation.
     */
    private float[] myCustomTransform = null;
    protected float myAlpha = 1f;
    protected int myColor = 0;

    protected boolean myRenderable = false;
    protected boolean myWorldTransformOutOfDate = true;
    private float myWorldAlpha = 1f;
    protected boolean myWorldAlphaOutOfDate = true;
    protected boolean myUpdateIsEnable = false;
    protected boolean myColorTransformInvalid = false;
    /**
     * Thread the object belongs to; updateTransform and the container's child methods compare the
     * calling thread against it.
     */
    protected Thread myThread = Thread.currentThread();

    private Signal onAdded;
    private Signal onRemoved;
    private Signal onAddedToStage;

    private Signal onRemovedFromStage;
    private Signal onWorldTransformChange;
    /**
     * 3x3 matrix stored row by row: entries 0..5 are a b c / d e f of x' = a*x + b*y + c, y' = d*x
     * + e*y + f, and 6..8 the fixed 0 0 1 row. The field is final, so callers of getWorldTransform
     * hold the same array that later recomputations overwrite.
     */
    protected final float[] myWorldTransform = MatrixUtils.identityMatrix3();
    /**
     * Starts with zero area, which children read as "no clipping from above".
     */
    private IntRect myWorldClipRect = new IntRect(0.0F, 0.0F, 0.0F, 0.0F);
    protected boolean myWorldClipRectOutOfDate = true;

    
    /**
     * Looked up for the constructing thread; the constructor throws when this gives null.
     */
    private ThreadController myThreadController = ThreadManager.get(Thread.currentThread());

    /**
     * Refuses to build without a ThreadController for the current thread, and in debug builds also
     * refuses on the Android main thread unless that controller is disposed.
     */
    public DisplayObject() {
        if (myThreadController == null) {
            throw new RuntimeException("ThreadController not found for current thread=" + Thread.currentThread());
        }
        if (Log2.debug && Thread.currentThread() == Looper.getMainLooper().getThread() && !myThreadController.isDisposed()) {
            throw new RuntimeException("PIXI.DisplayObject created on main thread");
        }
    }

    /**
     * Idempotent: the flag is set first, so a second call or a re-entrant call from a hook returns
     * at once.
     */
    public void dispose () {

        if (this.myIsDisposed) return;

        this.myIsDisposed = true;

        // Detaching runs before the thread fields are cleared, because removeChild calls setStage,
        // which throws once myThreadController is null.
        if (this.parent != null) this.parent.removeChild(this);

        this.doDispose();
        // From here getThreadController returns null, so the object can no longer be staged.
        myThread = null;
        myThreadController = null;
    }

    protected void doDispose () {

    }

    /**
     * Static, so at most one wrong-thread report is logged by updateTransform across all
     * instances.
     */
    static private boolean ourReported = false;

    /**
     * Per-frame hook: checks the calling thread once, then runs doUpdateTransform only while
     * myUpdateIsEnable is set.
     */
    protected void updateTransform () {

        if (!ourReported && myThread != Thread.currentThread()) {
            // A disposed controller suppresses the report, as during shutdown.
            if(!getThreadController().isDisposed()) {
                ourReported = true;
                Log2.error("DisplayObject.updateTransform() "
                    + "bad thread=" + Thread.currentThread()
                    + ", myThread=" + myThread
                        + ", disposed=" + myIsDisposed
                    + ", this...\n" + DisplayDumper.dump(this));
            }
        }


        if (this.myUpdateIsEnable) this.doUpdateTransform();
    }

    public boolean wantHitTest () {
        return this.myHitRect != null;
    }

    /**
     * Without a hit rect nothing is hit; otherwise the point is tested with IntRect.containsPoint.
     */
    public boolean hitTest (float x, float y) {

        if (this.myHitRect == null) return false;

        return this.myHitRect.containsPoint(x, y);
    }

    public IntRect getHitRect () {
        return this.myHitRect;
    }

    public void setHitRect (IntRect hitRect) {
        this.myHitRect = hitRect;
    }

    /**
     * Equal values are ignored so descendants are not needlessly flagged.
     */
    public void setVisible (boolean value) {
        if (this.myIsVisible != value) {
            this.myIsVisible = value;
            invalidateWorldVisible();
        }
    }

    public boolean isVisible () {
        return this.myIsVisible;
    }

    /**
     * True only when this node and every ancestor are visible, e.g. a visible child of an
     * invisible parent reports false.
     */
    public boolean isWorldVisible () {
        if (myWorldVisibleOutOfDate) updateWorldVisible();
        return this.myWorldVisible;
    }

    /**
     * Recomputes if flagged and returns the shared internal array; callers must not keep it as a
     * snapshot.
     */
    public float[] getWorldTransform () {
        if (myWorldTransformOutOfDate) updateWorldTransform();
        return this.myWorldTransform;
    }

    public float getWorldAlpha () {
        if (myWorldAlphaOutOfDate) updateWorldAlpha();
        return this.myWorldAlpha;

    }

    protected void doStageAdded () {

    }

    protected void doStageRemoved () {

    }

    /**
     * Throws after dispose, logs a call made on the Android main thread, and does nothing when the
     * stage is unchanged.
     */
    protected void setStage (Stage s) {

        if (myThreadController == null) throw new RuntimeException(
                "myThreadController is null, this.name="
                        + this.name
                        + ", parent="
                        + (this.parent != null ? this.parent.name : null));

        if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if(!getThreadController().isDisposed()) {
                Log2.error("DisplayObject.setStage() bad thread=" + Thread.currentThread() + ", myThread=" + myThread);
            }
        }

        if (this.stage == s) return;

        // On attach the stage is assigned before the hook and signal, so listeners already see it.
        if (s != null) {
            this.stage = s;
            this.doStageAdded();
            if (this.onAddedToStage != null) this.onAddedToStage.dispatch((Event) null);
        }
        else {

            // On detach the signal and hook run while the old stage is still set, and only then is
            // it cleared.
            if (this.onRemovedFromStage != null) this.onRemovedFromStage.dispatch((Event) null);
            this.doStageRemoved();
            this.stage = null;
        }

    }

    public ThreadController getThreadController() {
        return myThreadController;
    }

    /**
     * Changes smaller than EPS are dropped, so repeated equal writes do not trigger an
     * invalidation cascade; the same rule holds for every float setter below.
     */
    public void setX (float v) {
        if (Math.abs(v - this.myX) < EPS) return;
        this.myX = v;
        this.invalidateWorldTransform();
    }

    public float getX () {
        return this.myX;
    }

    public void setY (float v) {
        if (Math.abs(v - this.myY) < EPS) return;
        this.myY = v;
        this.invalidateWorldTransform();
    }

    public float getY () {
        return this.myY;
    }

    public void setScaleX (float v) {
        if (Math.abs(v - this.myScaleX) < EPS) return;
        this.myScaleX = v;
        this.invalidateWorldTransform();
    }

    public float getScaleX () {
        return this.myScaleX;
    }

    public void setScaleY (float v) {
        if (Math.abs(v - this.myScaleY) < EPS) return;
        this.myScaleY = v;
        this.invalidateWorldTransform();
    }

    public float getScaleY () {
        return this.myScaleY;
    }

    public void setPivotX (float v) {
        if (Math.abs(v - this.myPivotX) < EPS) return;
        this.myPivotX = v;
        this.invalidateWorldTransform();
    }

    public float getPivotX () {
        return this.myPivotX;
    }

    public void setPivotY (float v) {
        if (Math.abs(v - this.myPivotY) < EPS) return;
        this.myPivotY = v;
        this.invalidateWorldTransform();
    }

    public float getPivotY () {
        return this.myPivotY;
    }

    /**
     * Rotation is in radians, as it is fed to Math.sin and Math.cos.
     */
    public void setRotation (float v) {
        if (Math.abs(v - this.myRotation) < EPS) return;
        this.myRotation = v;
        this.invalidateWorldTransform();
    }

    public float getRotation () {
        return this.myRotation;
    }

    /**
     * Stores the given rect as is and always invalidates, even when the same rect is passed again.
     */
    public void setClipRect (IntRect value) {
        this.myClipRect = value;
        invalidateWorldClipRect();
    }

    public IntRect getWorldClipRect () {
        if (this.myWorldClipRectOutOfDate) updateWorldClipRect();
        return this.myWorldClipRect;
    }

    protected final void invalidateWorldTransform () {

        this.invalidateWorldTransform(false);
    }

    /**
     * The force flag is unused here; containers use it. The clip rect is flagged too, since its
     * world form depends on the transform.
     */
    protected void invalidateWorldTransform (boolean force) {

        this.myWorldTransformOutOfDate = true;
        this.myWorldClipRectOutOfDate = true;
    }

    protected void invalidateWorldAlpha () {
        this.myWorldAlphaOutOfDate = true;
    }

    protected void invalidateWorldClipRect () {
        this.myWorldClipRectOutOfDate = true;
    }

    protected void invalidateWorldVisible () {
        this.myWorldVisibleOutOfDate = true;
    }

    /**
     * Multiplies local alpha by the parent's world alpha, e.g. 0.5 under a parent at 0.4 gives
     * 0.2.
     */
    protected void updateWorldAlpha () {

        if (this.myWorldAlphaOutOfDate) {
            if (this.parent != null)
                this.myWorldAlpha = this.myAlpha * this.parent.getWorldAlpha();
            else
                this.myWorldAlpha = this.myAlpha;

            this.myWorldAlphaOutOfDate = false;
        }
    }

    protected void updateWorldTransform () {

        // A node with no parent gets the identity matrix.
        if (this.parent == null) {

            this.myWorldTransform[0] = 1;
            this.myWorldTransform[1] = 0;
            this.myWorldTransform[2] = 0;
            this.myWorldTransform[3] = 0;
            this.myWorldTransform[4] = 1;
            this.myWorldTransform[5] = 0;
            this.myWorldTransform[6] = 0;
            this.myWorldTransform[7] = 0;
            this.myWorldTransform[8] = 1;
        }
        else {

            float[] trans = this.parent.getWorldTransform();

            float pa = trans[0];
            float pb = trans[1];
            float pc = trans[2];
            float pd = trans[3];
            float pe = trans[4];
            float pf = trans[5];

            float a0, b0, c0;
            float d0, e0, f0;

            if (this.myCustomTransform != null) {

                a0 = this.myCustomTransform[0];
                b0 = this.myCustomTransform[1];
                c0 = this.myCustomTransform[2];

                d0 = this.myCustomTransform[3];
                e0 = this.myCustomTransform[4];
                f0 = this.myCustomTransform[5];
            }
            else {
                float sr;
                float cr;

                sr = 0f;
                cr = 1f;

                // Rotation 0 skips the trig calls; sin 0 and cos 1 give the same matrix.
                if (this.myRotation != 0) {
                    sr = (float) Math.sin(this.myRotation);
                    cr = (float) Math.cos(this.myRotation);
                }

                a0 = cr * this.myScaleX;
                b0 = -sr * this.myScaleY;
                // Offsets position so the pivot lands on (x, y): with scale 2, no rotation, pivot
                // (5, 0) and x 10, c0 = 10 - 5*2 = 0, and local point 5 maps to 2*5 + 0 = 10.
                c0 = this.myX - this.myPivotX * a0 - this.myPivotY * b0;

                d0 = this.myScaleX * sr;
                e0 = this.myScaleY * cr;
                f0 = this.myY - this.myPivotY * e0 - this.myPivotX * d0;
            }

            // local transform concatenated with the parent's world transform
            this.myWorldTransform[0] = pa * a0 + pb * d0;
            this.myWorldTransform[1] = pa * b0 + pb * e0;
            this.myWorldTransform[2] = pa * c0 + pb * f0 + pc;
            this.myWorldTransform[3] = pd * a0 + pe * d0;
            this.myWorldTransform[4] = pd * b0 + pe * e0;
            this.myWorldTransform[5] = pd * c0 + pe * f0 + pf;

            this.myWorldTransformOutOfDate = false;

            // Listeners hear about each recomputation under a parent; the root branch above
            // dispatches nothing.
            if (this.onWorldTransformChange != null) this.onWorldTransformChange.dispatch((Event) null);
        }
    }

    /**
     * Combines the parent's world clip with this node's clip mapped into world space; a zero-area
     * rect means no clipping.
     */
    protected void updateWorldClipRect () {

        if (!this.myWorldClipRectOutOfDate) return;

        if (this.parent != null) {
            IntRect r = this.parent.getWorldClipRect();
            // Parent clips: inherit its rect, or intersect it with our own.
            if (r.getArea() > 0) {
                if (this.myClipRect == null) {
                    this.myWorldClipRect.x = r.x;
                    this.myWorldClipRect.y = r.y;
                    this.myWorldClipRect.width = r.width;
                    this.myWorldClipRect.height = r.height;
                }
                else {
                    // Our clip is first mapped into myWorldClipRect by
                    // DisplayUtil.localToGlobalRect, then trimmed to the parent rect below.
                    DisplayUtil.localToGlobalRect(this, this.myClipRect, this.myWorldClipRect);

                    float x = Math.max(r.x, this.myWorldClipRect.x);
                    float y = Math.max(r.y, this.myWorldClipRect.y);

                    // Example: parent (0, 0, 100, 100) and own (50, 50, 100, 100) give x 50, y 50,
                    // right min(100, 150) = 100, bottom 100, so 50 by 50; disjoint rects give a
                    // width or height of zero or less.
                    float r0 = Math.min(r.x + r.width, this.myWorldClipRect.x + this.myWorldClipRect.width);
                    float b0 = Math.min(r.y + r.height, this.myWorldClipRect.y + this.myWorldClipRect.height);

                    this.myWorldClipRect.x = x;
                    this.myWorldClipRect.y = y;
                    this.myWorldClipRect.width = r0 - x;
                    this.myWorldClipRect.height = b0 - y;
                }
            }
            else {
                // Parent does not clip: use our own mapped clip alone, or an empty rect when we
                // have none.
                if (this.myClipRect != null)
                    DisplayUtil.localToGlobalRect(this, this.myClipRect, this.myWorldClipRect);
                else {
                    this.myWorldClipRect.x = 0;
                    this.myWorldClipRect.y = 0;
                    this.myWorldClipRect.width = 0;
                    this.myWorldClipRect.height = 0;
                }
            }

        }

        // With no parent the rect is left as it was.
        this.myWorldClipRectOutOfDate = false;
    }

    /**
     * True only if this node and every ancestor are visible; the parent read recurses upward.
     */
    protected void updateWorldVisible () {
        if (!this.myWorldVisibleOutOfDate) return;

        if (this.parent != null)
            this.myWorldVisible = this.myIsVisible && this.parent.isWorldVisible();
        else
            this.myWorldVisible = this.myIsVisible;

        this.myWorldVisibleOutOfDate = false;
    }

    protected void doUpdateTransform () {

    }

    public boolean isDisposed () {
        return this.myIsDisposed;
    }

    /**
     * Stores the array reference; after editing it in place, call customTransformUpdated so the
     * world matrix is recomputed.
     */
    public void setCustomTransform (float[] matrix) {
        this.myCustomTransform = matrix;
        this.customTransformUpdated();
    }

    public float[] getCustomTransform () {
        return this.myCustomTransform;
    }

    public void customTransformUpdated () {

        this.invalidateWorldTransform();
    }

    public void dragged () {
    }

    /**
     * Only the flag is set; the world alpha is recomputed on the next getWorldAlpha.
     */
    public void setAlpha (float alpha) {
        if (Math.abs(alpha - this.myAlpha) < EPS) return;
        this.myAlpha = alpha;
        this.invalidateWorldAlpha();
    }

    public float getAlpha () {
        return this.myAlpha;
    }

    public int getColor () {
        return this.myColor;
    }

    /**
     * Writes the tint layout into the own colour transform; example 0xFF8000 gives r 255/255 = 1,
     * g 128/255 ≈ 0.502, b 0.
     */
    public void setColor (int value) {

        // Comparison is on the whole int, so the same colour twice is a no-op.
        if (this.myColor == value) return;

        this.myColor = value;
        final float[] colorTransform = this.requestColorTransform();

        colorTransform[0] = 0; // as {0, 0, 0, 1,  r, g, b, 0} is semantic of ColorTransform when added to sprite for tinting
        colorTransform[1] = 0;
        colorTransform[2] = 0;
        colorTransform[3] = 1;
        colorTransform[4] = ((value >> 16) & 255) / 255f;
        colorTransform[5] = ((value >> 8) & 255) / 255f;
        colorTransform[6] = (value & 255) / 255f;
        colorTransform[7] = 0;

        this.updateColorTransform();
    }

    // color multiplier
    public void setColorLight (int value) {
        // Unlike setColor there is no same-value check; the multiplier is written and the
        // transform refreshed each call.
        ColorTransform.setMultiplier(this.requestColorTransform(), value);
        this.updateColorTransform();
    }

    /**
     * Null drops the own transform; otherwise the given array and the own one, created as identity
     * when absent, are passed to ColorTransform.copy.
     */
    public void setColorTransform (float[] transform) {

        if (transform == null) {
            this.myColorTransform = null;

        }
        else {
            if (this.myColorTransform == null) this.myColorTransform = ColorTransform.createIdentity();

            ColorTransform.copy(transform, this.myColorTransform);
        }

        this.updateColorTransform();
    }

    /**
     * Only raises the flag; in this class nothing reads it, while the container recomputes on the
     * next getCompositeColorTransform.
     */
    public void invalidateColorTransform () {
        this.myColorTransformInvalid = true;
    }

    public void applyColorTransform () {
        this.updateColorTransform();
    }

    /**
     * Called when color transform is changed. It allows to refresh render state
     * and other parameters connectete with current color transform.
     * It is automatically called from setColorTransform.
     */
    public void updateColorTransform () {
    }

    public float[] getColorTransform () {
        return this.myColorTransform;
    }

    public float[] getCompositeColorTransform () {
        return this.myCompositeColorTransform;
    }

    /** request color transform to be ready for intensive editing */
    public float[] requestColorTransform () {
        // Creates an identity transform on first call; later calls return the same array.
        if (this.myColorTransform == null) this.myColorTransform = ColorTransform
                .createIdentity();

        return this.myColorTransform;
    }

    public Signal getOnAdded () {
        if (this.onAdded == null) this.onAdded = new Signal();

        return this.onAdded;
    }

    /**
     * Runs after the parent has linked and staged this object; an ImageSprite whose base texture
     * is not registered with its manager throws, listing every registered texture.
     */
    public void afterAdded () {

        if (this instanceof ImageSprite) {
            final ImageSprite tis = (ImageSprite) this;
            if (tis.getTexture() != null) {
                BaseTexture texture = tis.getTexture().getTexture();
                if (!texture.getManager().isRegistered(texture)) {
                    final ArrayList<BaseTexture> textures = texture.getManager().getRegisteredTextures();
                    String list = "";
                    for (BaseTexture t : textures)
                        list += "texture, path=" + t.getPath() + ", hash=" + t.hashCode() + "\n";

                    throw new RuntimeException("texture is not registered"+
                        ", texture.path="+texture.getPath()+
                        ", disposed="+texture.isDisposed()+
                        ", baseTexture="+texture.hashCode()+
                    "\ntextures...\n"+list);
                }
            }
        }

        // Hook first, then the signal, which exists only if someone asked for it.
        this.doAdded();
        if (this.onAdded != null) this.onAdded.dispatch((Event) null);
    }

    public Signal getOnRemoved () {
        if (this.onRemoved == null) this.onRemoved = new Signal();

        return this.onRemoved;
    }

    public Signal getOnWorldTransformChange () {
        if (this.onWorldTransformChange == null) this.onWorldTransformChange = new Signal();

        return this.onWorldTransformChange;
    }

    /**
     * Called after the object has left the parent's list and lost parent and stage.
     */
    public void afterRemoved () {

        this.doRemoved();
        if (this.onRemoved != null) this.onRemoved.dispatch((Event) null);
    }

    protected void doAdded () {

    }

    protected void doRemoved () {

    }

    /**
     * Rebinds the object to another thread and looks up that thread's controller, which replaces
     * the previous one.
     */
    public void setThread (Thread value) {

        if (myThread == value)
            return;

        myThread = value;
        myThreadController = ThreadManager.get(value);
    }

    public Thread getThread () {
        return myThread;
    }

    public Signal getOnAddedToStage () {
        if (this.onAddedToStage == null) this.onAddedToStage = new Signal();
        return this.onAddedToStage;
    }

    public Signal getOnRemovedFromStage () {
        if (this.onRemovedFromStage == null) this.onRemovedFromStage = new Signal();
        return this.onRemovedFromStage;
    }

    /**
     * Threshold below which float setters treat a new value as unchanged.
     */
    protected static final float EPS = 1e-8f;

}
