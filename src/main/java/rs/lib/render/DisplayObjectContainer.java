/*
 * Holds an ordered child list and pushes tree-wide work down it: attach and detach, dirty flags,
 * per-frame transform updates, colour composition and disposal. Adding a child relinks it, flags
 * all its cached world values, recomputes its colour, stages it with this container's stage and
 * fires afterAdded; removing reverses this. Invalidation overrides stop at a node already flagged,
 * relying on the rule that a flagged node's descendants are flagged too. Colour transforms compose
 * top-down: each container combines its own transform with its parent's composite and then asks
 * every child to reapply.
 */
package rs.lib.render;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.event.Signal;
import rs.lib.util.CoreUtil;

public class DisplayObjectContainer extends DisplayObject {

    /**
     * No use of this signal appears in this class.
     */
    public Signal onMotion = new Signal();

    public ArrayList<DisplayObject> children = new ArrayList<DisplayObject>();

    /**
     * Effective colour transform handed to children: own, parent's composite, or their
     * concatenation; null when neither exists.
     */
    protected float[] myLastColorTransform;
    protected boolean myInteractive = false;
    protected boolean myHit = false;
    private boolean myReported = false;

    public DisplayObjectContainer() {
        myRenderable = false;
        // Starts at opaque white (-1 as an int), so setColor with that value is a no-op on a fresh
        // container.
        myColor = 0xFFFFFFFF;
    }

    protected void doBeforeChildrenDispose() {
    };

    /**
     * Final: subclasses hook in through doBeforeChildrenDispose, which runs while the children are
     * still attached.
     */
    @Override
    public final void dispose() {
        if (this.myIsDisposed)
            return;


        doBeforeChildrenDispose();

        // Each child's dispose removes it from this list, so index 0 is always the next child; the
        // count is taken first.
        for (int i = 0, n = this.children.size(); i < n; i++)
            this.children.get(0).dispose();

        // Detaches this container from its own parent after the children are gone.
        super.dispose();
    }

    /**
     * A child already under another parent, or under this one, is removed first, so it ends up
     * once, at the end of the list.
     */
    public void addChild(final DisplayObject child) {

        if (!myReported) {
            myReported = true;
        }

        if (child.parent != null)
            child.parent.removeChild(child);

        child.parent = this;

        child.invalidateWorldAlpha();
        child.invalidateWorldClipRect();
        // Forced so the whole subtree is flagged even if the child's own flag was already set.
        child.invalidateWorldTransform(true);
        child.invalidateWorldVisible();

        // Colour is recomputed before staging, so stage hooks see the composite from the new
        // parent.
        child.updateColorTransform();

        // The child is staged before it is in the list, so its stage hooks do not find it among
        // the children.
        child.setStage(this.stage);

        this.children.add(child);

        child.afterAdded();
    }

    /**
     * Index may range from 0 to size inclusive; a child already here is only moved, with no stage
     * change or callbacks.
     */
    public void addChildAt(final DisplayObject child, int index) {
        if (myThread != Thread.currentThread()) {
            if (!getThreadController().isDisposed()) {
                Log2.error("DisplayObjectContainer.addChildAt() bad thread="
                        + Thread.currentThread());
            }
        }

        boolean hasChild = (child.parent == this);
        if (index < 0 || index > this.children.size())
            throw new IndexOutOfBoundsException();

        // just rearranging
        if (hasChild) {
            this.children.remove(child);
            // Example: children A B C, moving A to 2 leaves B C after removal, size 2, so A is
            // appended, giving B C A.
            if (index >= this.children.size())
                this.children.add(child);
            else
                this.children.add(index, child);
            return;
        }

        if (child.parent != null)
            child.parent.removeChild(child);

        if (index == this.children.size())
            this.children.add(child);
        else
            this.children.add(index, child);

        child.parent = this;

        child.invalidateWorldAlpha();
        child.invalidateWorldClipRect();
        child.invalidateWorldTransform(true);
        child.invalidateWorldVisible();

        child.updateColorTransform();

        child.setStage(this.stage);
        child.afterAdded();
    }

    public DisplayObject getChildAt(int index) {
        return this.children.get(index);
    }

    /**
     * Returns the first child in list order whose name CoreUtil.equalsNullSafe matches, or null.
     */
    public DisplayObject getChildByName(String name) {
        for (int i = 0, n = this.children.size(); i < n; i++) {
            final DisplayObject child = this.children.get(i);
            if (CoreUtil.equalsNullSafe((Object) child.name, (Object) name)) return child;
        }
        return null;
    }

    /**
     * Throws when the object is not a child; otherwise unlinks, unstages the subtree, drops it
     * from the list and then calls afterRemoved.
     */
    public void removeChild(DisplayObject child) {

        if (myThread != Thread.currentThread()) {
            if (!getThreadController().isDisposed()) {
                Log2.error("DisplayObjectContainer.removeChild() bad thread="
                        + Thread.currentThread() + ", myThread=" + myThread);
            }
        }

        final int index = this.children.indexOf(child);
        if (index == -1)
            throw new RuntimeException("child not found, child=" + child
                    + ", this=" + this);

        child.parent = null;
        if (child.stage != null)
            child.setStage(null);

        this.children.remove(index);

        child.afterRemoved();
    }

    public void removeChildren() {

        if (myThread != Thread.currentThread()) {
            if (!getThreadController().isDisposed()) {
                Log2.error("DisplayObjectContainer.removeChildren() bad thread="
                        + Thread.currentThread());
            }
        }

        // Always removes index 0, repeating for the count taken before the loop.
        for (int i = 0, n = this.children.size(); i < n; i++) {
            this.removeChild(this.children.get(0));
        }
    }

    public void setInteractive(boolean value) {
        if (this.myInteractive == value) return;
        this.myInteractive = value;
    }

    public boolean isInteractive() {
        return this.myInteractive;
    }

    public boolean isHit() {
        return myHit;
    }

    @Override
    protected void setStage(Stage value) {

        // This node is staged first, then each child in order, so the whole subtree follows.
        super.setStage(value);
        for (int i = 0, n = this.children.size(); i < n; i++) {
            final DisplayObject child = this.children.get(i);
            child.setStage(value);

            // a disposed child has removed itself from the list
            if (child.isDisposed()) {
                i--;
                n--;
            }
        }
    }

    @Override
    protected void updateTransform() {
        // Pre-order walk: the container updates before its children, in list order.
        super.updateTransform();

        for (int i = 0, n = this.children.size(); i < n; i++)
            this.children.get(i).updateTransform();
    }

    @Override
    protected void invalidateWorldTransform(boolean force) {
        // Without force, an already flagged node stops the walk, since its descendants are flagged
        // as well.
        if (!force && this.myWorldTransformOutOfDate)
            return;

        super.invalidateWorldTransform(force);

        for (int i = 0, n = this.children.size(); i < n; i++)
            this.children.get(i).invalidateWorldTransform(force);
    }

    @Override
    protected void invalidateWorldAlpha() {
        if (this.myWorldAlphaOutOfDate)
            return;

        super.invalidateWorldAlpha();

        for (int i = 0, n = this.children.size(); i < n; i++) {
            this.children.get(i).invalidateWorldAlpha();
        }
    }

    @Override
    protected void invalidateWorldClipRect() {
        if (this.myWorldClipRectOutOfDate)
            return;
        super.invalidateWorldClipRect();

        for (int i = 0, n = this.children.size(); i < n; i++)
            this.children.get(i).invalidateWorldClipRect();

    }

    @Override
    protected void invalidateWorldVisible() {
        if (this.myWorldVisibleOutOfDate)
            return;

        super.invalidateWorldVisible();

        for (int i = 0, n = this.children.size(); i < n; i++) {
            this.children.get(i).invalidateWorldVisible();
        }
    }

    /**
     * Flags this node and every descendant, with no early stop.
     */
    @Override
    public void invalidateColorTransform() {
        for (int i = 0, n = this.children.size(); i < n; i++) {
            this.children.get(i).invalidateColorTransform();
        }

        this.myColorTransformInvalid = true;
    }

    @Override
    public float[] getCompositeColorTransform() {
        // Recomputes only when flagged, so a fresh value is returned after
        // invalidateColorTransform.
        if (this.myColorTransformInvalid) this.updateColorTransform();
        return this.myLastColorTransform;
    }

    /**
     * Chooses own, parent's or concatenated transform, clears the flag, then reapplies down every
     * child.
     */
    @Override
    public void updateColorTransform() {
        float[] parColorTransform = null;

        if (this.parent != null)
            parColorTransform = this.parent.getCompositeColorTransform();

        if (parColorTransform == null)
            this.myLastColorTransform = this.myColorTransform;
        else {
            if (this.myColorTransform == null)
                this.myLastColorTransform = parColorTransform;
            else {
                // The composite array is created once and reused, so children holding it see later
                // changes in place.
                if (this.myCompositeColorTransform == null)
                    this.myCompositeColorTransform =
                            ColorTransform.createIdentity();

                ColorTransform.concatInto(this.myColorTransform,
                        parColorTransform, this.myCompositeColorTransform);

                this.myLastColorTransform = this.myCompositeColorTransform;
            }
        }
        this.myColorTransformInvalid = false;

        // actualize contained
        for (int i = 0, n = this.children.size(); i < n; i++)
            this.children.get(i).applyColorTransform();
    }

    /**
     * Children are told before the container itself.
     */
    @Override
    public void dragged() {
        for (int i = 0, n = this.children.size(); i < n; i++)
            this.children.get(i).dragged();

        super.dragged();
    }
}
