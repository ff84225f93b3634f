/*
 * Base for display objects drawn with their own GL calls. render builds a 4x4 matrix from the
 * world transform and ptm, remembers the context for texture binding and disposal, then calls
 * doRender.
 */
package rs.lib.render;

import android.opengl.Matrix;

public abstract class RenderNode extends DisplayObject {
    private final float[] myTranspose = new float[16];
    private final float[] myTransform4 = new float[16];
    private RenderContext myRenderer = null;

    protected void render(RenderContext context, float[] ptm) {
        float[] transform = getWorldTransform();
        MatrixUtils.copyToMatrix4(transform, myTransform4);
        // The copy is transposed, then premultiplied by ptm; both scratch arrays are reused on
        // every call.
        Matrix.transposeM(myTranspose, 0, myTransform4, 0);
        Matrix.multiplyMM(myTransform4, 0, ptm, 0, myTranspose, 0);

        myRenderer = context;
        doRender(myTransform4);
    }

    @Override
    protected void doDispose() {
        // Only a node that has been rendered at least once has a context to notify.
        if(myRenderer != null) {
            myRenderer.markUninitialized(this);
        }
        myRenderer = null;
    }

    /** Must be overridden by implementation. Render the display object. */
    protected abstract void doRender(float[] transform);
    protected abstract void doInit();

    protected boolean bindBaseTexture(BaseTexture texture, int slot) {
        // Returns false before the first render.
        return myRenderer == null ? false : myRenderer.bindTexture(texture, slot);
    }
}
