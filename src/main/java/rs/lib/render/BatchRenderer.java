/*
 * Draws a Stage's display tree with OpenGL ES 2.0, merging consecutive ColorRect and ImageSprite
 * quads into one indexed draw call. render walks the tree depth-first: renderNode sets up stencil
 * masks, the batch methods append four transformed vertices per quad to vertexData, and flush
 * uploads them and calls glDrawElements. A batch is drawn early when the next quad differs in
 * texture, blend mode, filtering or clip rectangle, when 1024 quads are queued, and before a mask
 * or a RenderNode draws, so drawing order follows tree order. The shader program is built in the
 * first flush that draws.
 */
package rs.lib.render;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;

class BatchRenderer {
    /**
     * Capacity of one batch. With 4 vertices per quad the highest index is 4095, which fits in the
     * short indices.
     */
    private static final int MAX_QUADS = 1024;
    /**
     * Six indices per quad, 1024 × 6.
     */
    private static final int MAX_INDICES = 6144;

    /**
     * Quads queued during the current render call; it is copied to lastQuadCount at the end of
     * that call.
     */
    private int frameQuadCount;
    private int lastQuadCount;

    /**
     * Stays -1 until createProgram runs; flush checks for this value.
     */
    private int program;
    private int positionLocation;
    private int texCoordLocation;
    private int lightLocation;
    private int coverLocation;
    private int mvMatrixLocation;

    private final FloatBuffer vertexBuffer;
    private final ShortBuffer indexBuffer;

    /**
     * Each vertex takes 12 floats: position x,y, texture u,v, light RGBA and cover RGBA. A quad
     * therefore takes 48 floats, and the vertex stride is 48 bytes.
     */
    private final float[] vertexData = new float[MAX_QUADS * 48];
    private final short[] indexData = new short[MAX_INDICES];

    /**
     * These batch fields describe the queued quads, where -1 and null mean no quad has set them
     * yet. flush resets the count, texture and clip but keeps the blend mode and filtering.
     */
    private int batchQuadCount = 0;
    private BaseTexture batchTexture = null;
    private IntRect batchClipRect = null;
    private int batchBlendMode = -1;
    private int batchFiltering = -1;
    /**
     * Set on each render call. flush and renderDrawable read entry [5] to recover the viewport
     * height.
     */
    private float[] projection;
    /**
     * drawCalls counts the current frame, and prevDrawCalls keeps the total of the previous frame.
     */
    private int drawCalls;
    private int prevDrawCalls;
    private RenderContext context;

    public BatchRenderer(RenderContext context) {
        this.frameQuadCount = 0;
        this.program = -1;
        this.context = context;

        ByteOrder nativeOrder = ByteOrder.nativeOrder();
        // GLES20 reads vertex data from a direct buffer in native byte order, at 4 bytes per
        // float.
        this.vertexBuffer = ByteBuffer.allocateDirect(this.vertexData.length * 4).order(nativeOrder).asFloatBuffer();

        // The index pattern never changes, so it is built once. Example: quad 1 gets index slots
        // 6..11, holding 4,5,6,4,6,7.
        for (int i = 0; i < MAX_QUADS; i++) {
            int quadIndex = i * 6;
            int vertexIndex = i * 4;

            // Triangle 1: top-left, top-right, bottom-right
            this.indexData[quadIndex + 0] = (short)(vertexIndex + 0); // top-left
            this.indexData[quadIndex + 1] = (short)(vertexIndex + 1); // top-right
            this.indexData[quadIndex + 2] = (short)(vertexIndex + 2); // bottom-right

            // Triangle 2: top-left, bottom-right, bottom-left
            this.indexData[quadIndex + 3] = (short)(vertexIndex + 0); // top-left
            this.indexData[quadIndex + 4] = (short)(vertexIndex + 2); // bottom-right
            this.indexData[quadIndex + 5] = (short)(vertexIndex + 3); // bottom-left
        }

        // Filled once and rewound to 0, because glDrawElements reads indices from the buffer's
        // current position.
        this.indexBuffer = ByteBuffer.allocateDirect(this.indexData.length * 2).order(nativeOrder).asShortBuffer();
        this.indexBuffer.put(this.indexData);
        ((Buffer) this.indexBuffer).position(0);
    }

    /**
     * render must not be called after this, since it calls context.endBatch() and flush may call
     * context.uploadTexture.
     */
    public void release() {
        this.context = null;
    }

    public int getPrevDrawCalls() {
        return this.prevDrawCalls;
    }

    public int getLastQuadCount() {
        return this.lastQuadCount;
    }

    public void render(Stage stage, float[] projectionMatrix) {
        this.frameQuadCount = 0;
        this.projection = projectionMatrix;

        // The clear colour takes its RGB from the stage, and its alpha is forced to 1.
        GLES20.glClearColor(stage.backgroundColor[0], stage.backgroundColor[1], stage.backgroundColor[2], 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        this.prevDrawCalls = this.drawCalls;
        this.drawCalls = 0;

        List<DisplayObject> stageChildren = stage.children;
        int stageChildCount = stageChildren.size();
        int i = 0;
        while (i < stageChildCount) {
            renderNode(stageChildren.get(i));
            i++;
        }

        // Draws whatever is still queued after the tree walk; without this call the last batch of
        // each frame would never appear.
        flush();
        this.context.endBatch();
        this.lastQuadCount = this.frameQuadCount;
        this.frameQuadCount = 0;
    }

    private void renderNode(DisplayObject displayObject) {
        // An invisible node skips its whole subtree, including its mask and children.
        if (displayObject.isWorldVisible()) {
            // Only a visible mask clips; with a hidden mask the node draws unclipped.
            boolean hasVisibleMask = displayObject.mask != null && displayObject.mask.isVisible();
            if (hasVisibleMask) {
                // Queued quads are flushed first, so they draw before the stencil state changes.
                flush();
                // Mask pass: the stencil is cleared and every mask fragment writes 1 while colour
                // writes are off, so the mask shapes mark the stencil without appearing on screen.
                GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
                GLES20.glEnable(GLES20.GL_STENCIL_TEST);
                GLES20.glStencilFunc(GLES20.GL_ALWAYS, 1, 1);
                GLES20.glStencilOp(GLES20.GL_REPLACE, GLES20.GL_REPLACE, GLES20.GL_REPLACE);
                GLES20.glColorMask(false, false, false, false);
                renderNode(displayObject.mask);
                // The mask's own quads must be drawn while this stencil set-up is still active.
                flush();
                GLES20.glColorMask(true, true, true, true);
                // Content pass: a fragment passes when maskStencilFunction, compared with
                // reference 1, holds. For example, GL_EQUAL keeps only pixels inside the mask and
                // GL_NOTEQUAL only pixels outside it; KEEP leaves the stencil unchanged.
                GLES20.glStencilFunc(displayObject.maskStencilFunction, 1, 1);
                GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
            }
            if (displayObject instanceof ColorRect) {
                batchFillQuad((ColorRect) displayObject);
            } else if (displayObject instanceof ImageSprite) {
                batchTextureQuad((ImageSprite) displayObject);
            } else if (displayObject instanceof RenderNode) {
                RenderNode childDrawable = (RenderNode) displayObject;
                renderDrawable(childDrawable);
            }

            // A node can be both a drawable shape and a container. Its own quad is queued before
            // its children, so the children draw on top of it.
            if (displayObject instanceof DisplayObjectContainer) {
                List<DisplayObject> children = ((DisplayObjectContainer) displayObject).children;
                int count = children.size();
                for (int i = 0; i < count; i++) {
                    DisplayObject child = children.get(i);
                    // The mask child was already drawn in the stencil pass, so it is skipped here.
                    if (child != displayObject.mask) {
                        renderNode(child);
                    }
                }
            }

            if (hasVisibleMask) {
                // The masked subtree's quads must draw before the stencil test is turned off.
                flush();
                GLES20.glDisable(GLES20.GL_STENCIL_TEST);
            }
        }
    }

    private void renderDrawable(RenderNode drawable) {
        // A RenderNode draws with its own GL calls, so queued quads are drawn first to keep tree
        // order.
        flush();
        // A RenderNode is initialized on the first frame that reaches it.
        if (!context.isInitialized(drawable)) {
            context.initialize(drawable);
        }

        boolean hasScissor = false;
        IntRect clipRect = drawable.getWorldClipRect();
        // A clip rect of zero area means no clipping.
        if (clipRect.getArea() > 0.0f) {
            hasScissor = true;
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            // The viewport height is taken as -2 / projection[5], which suits a projection that
            // stores -2/height there; for example, -0.0025 gives 800. GL scissor y counts from the
            // bottom, so a clip at y=100 with height 200 in an 800-high view becomes 800-100-200 =
            // 500.
            int viewportHeight = (int)(-2.0d / this.projection[5]);
            int scissorX = (int)clipRect.x;
            int scissorY = (int)clipRect.y;
            int scissorWidth = (int)clipRect.width;
            int scissorHeight = (int)clipRect.height;
            GLES20.glScissor(scissorX, viewportHeight - scissorY - scissorHeight, scissorWidth, scissorHeight);
        }

        drawable.render(this.context, this.projection);

        if (hasScissor) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }

        // Each RenderNode counts as one draw call, however many GL draws it makes.
        this.drawCalls++;
    }

    /**
     * Queues a solid-colour quad. Positions are transformed, light is set to 0 and the colour goes
     * into cover, so the shader's texture2D × light + cover reduces to the cover colour.
     */
    private void batchFillQuad(ColorRect shapeData) {
        IntRect currentClipRect = shapeData.getWorldClipRect();
        int currentBlendMode = shapeData.blendMode;
        int currentFiltering = shapeData.getFiltering();

        // The conditions are checked in turn, and one flush is enough because flush empties the
        // whole batch. No texture is compared here, because with light 0 the sampled texel adds
        // nothing.
        if (this.batchQuadCount >= 1024) {
            flush();
        } else if (this.batchBlendMode != -1 && this.batchBlendMode != currentBlendMode) {
            flush();
        } else if (this.batchFiltering != currentFiltering) {
            flush();
        } else if (this.batchClipRect != null && !this.batchClipRect.almostEquals(currentClipRect)) {
            flush();
        }

        float[] vertices = shapeData.myVertices;
        float[] colors = shapeData.myCovers;
        float v0x = vertices[0];
        float v0y = vertices[1];
        float v1x = vertices[2];
        float v1y = vertices[3];
        float v2x = vertices[4];
        float v2y = vertices[5];
        float v3x = vertices[6];
        float v3y = vertices[7];

        // The world transform is a 2D affine map: x' = t[0]x + t[1]y + t[2] and y' = t[3]x + t[4]y
        // + t[5]. For example, t = {1,0,10, 0,1,20} moves (5,5) to (15,25).
        float[] transform = shapeData.getWorldTransform();
        float m00 = transform[0];
        float m10 = transform[3];
        float m01 = transform[1];
        float m11 = transform[4];
        float m02 = transform[2];
        float m12 = transform[5];
        float alpha = shapeData.getWorldAlpha();

        // Each quad takes 4 vertices × 12 floats, so quad 3 starts at float 144.
        int dataOffset = this.batchQuadCount * 12 * 4;

        // Top-left vertex
        vertexData[dataOffset + 0] = m00 * v0x + m01 * v0y + m02;
        vertexData[dataOffset + 1] = m10 * v0x + m11 * v0y + m12;
        // Light is zeroed so that the texture sample drops out.
        vertexData[dataOffset + 4] = 0.0f;
        vertexData[dataOffset + 5] = 0.0f;
        vertexData[dataOffset + 6] = 0.0f;
        vertexData[dataOffset + 7] = 0.0f;
        // Cover carries the fill colour, and only its alpha is scaled by the world alpha.
        vertexData[dataOffset + 8] = colors[0];
        vertexData[dataOffset + 9] = colors[1];
        vertexData[dataOffset + 10] = colors[2];
        vertexData[dataOffset + 11] = colors[3] * alpha;
        dataOffset += 12;

        // Top-right vertex
        vertexData[dataOffset + 0] = m00 * v1x + m01 * v1y + m02;
        vertexData[dataOffset + 1] = m10 * v1x + m11 * v1y + m12;
        vertexData[dataOffset + 4] = 0.0f;
        vertexData[dataOffset + 5] = 0.0f;
        vertexData[dataOffset + 6] = 0.0f;
        vertexData[dataOffset + 7] = 0.0f;
        vertexData[dataOffset + 8] = colors[4];
        vertexData[dataOffset + 9] = colors[5];
        vertexData[dataOffset + 10] = colors[6];
        vertexData[dataOffset + 11] = colors[7] * alpha;
        dataOffset += 12;

        // Bottom-right vertex
        vertexData[dataOffset + 0] = m00 * v2x + m01 * v2y + m02;
        vertexData[dataOffset + 1] = m10 * v2x + m11 * v2y + m12;
        vertexData[dataOffset + 4] = 0.0f;
        vertexData[dataOffset + 5] = 0.0f;
        vertexData[dataOffset + 6] = 0.0f;
        vertexData[dataOffset + 7] = 0.0f;
        vertexData[dataOffset + 8] = colors[8];
        vertexData[dataOffset + 9] = colors[9];
        vertexData[dataOffset + 10] = colors[10];
        vertexData[dataOffset + 11] = colors[11] * alpha;
        dataOffset += 12;

        // Bottom-left vertex
        vertexData[dataOffset + 0] = m00 * v3x + m01 * v3y + m02;
        vertexData[dataOffset + 1] = m10 * v3x + m11 * v3y + m12;
        vertexData[dataOffset + 4] = 0.0f;
        vertexData[dataOffset + 5] = 0.0f;
        vertexData[dataOffset + 6] = 0.0f;
        vertexData[dataOffset + 7] = 0.0f;
        vertexData[dataOffset + 8] = colors[12];
        vertexData[dataOffset + 9] = colors[13];
        vertexData[dataOffset + 10] = colors[14];
        vertexData[dataOffset + 11] = colors[15] * alpha;

        // The batch state now matches this quad, so the next quad is compared against it.
        this.batchBlendMode = currentBlendMode;
        this.batchClipRect = currentClipRect;
        this.batchFiltering = currentFiltering;
        this.batchQuadCount++;
        this.frameQuadCount++;
    }

    /**
     * Queues a textured quad; a sprite whose texture has null bounds is skipped entirely.
     */
    private void batchTextureQuad(ImageSprite shapeData) {
        IntRect texRegion = shapeData.myTexture.getBounds();
        if (texRegion != null) {
            int currentFiltering = shapeData.getFiltering();
            IntRect currentClipRect = shapeData.getWorldClipRect();
            BaseTexture baseTexture = shapeData.myTexture.getTexture();
            int currentBlendMode = shapeData.blendMode;

            // The texture is compared here as well, because one batch binds one texture.
            if (this.batchQuadCount >= 1024) {
                flush();
            } else {
                // A null batchTexture means only fill quads, or nothing, are queued, so this
                // texture can join them.
                if (this.batchTexture != null && this.batchTexture != baseTexture) {
                    flush();
                } else if (this.batchBlendMode != -1 && this.batchBlendMode != currentBlendMode) {
                    flush();
                } else if (this.batchFiltering != currentFiltering) {
                    flush();
                } else if (this.batchClipRect != null && !this.batchClipRect.almostEquals(currentClipRect)) {
                    flush();
                }
            }

            float v0x, v0y, v1x, v1y, v2x, v2y, v3x, v3y;
            float[] vertices = shapeData.myVertices;

            // Without custom vertices the quad is the region's own rectangle, from (0,0) to
            // (width,height), in the order top-left, top-right, bottom-right, bottom-left.
            if (vertices != null) {
                v0x = vertices[0];
                v0y = vertices[1];
                v1x = vertices[2];
                v1y = vertices[3];
                v2x = vertices[4];
                v2y = vertices[5];
                v3x = vertices[6];
                v3y = vertices[7];
            } else {
                v1x = texRegion.width;
                v3y = texRegion.height;
                v0x = 0.0f;
                v0y = 0.0f;
                v1y = 0.0f;
                v2x = v1x;
                v2y = v3y;
                v3x = 0.0f;
            }

            float[] transform = shapeData.getWorldTransform();
            float m00 = transform[0];
            float m10 = transform[3];
            float m01 = transform[1];
            float m11 = transform[4];
            float m02 = transform[2];
            float m12 = transform[5];

            // Texture coordinates divide the region by the full texture size. A region at x 64
            // with width 32 on a 256-wide texture gives u from 0.25 to 0.375.
            float texWidth = baseTexture.getWidth();
            float texHeight = baseTexture.getHeight();

            // Light multiplies the sampled texel and has only its alpha scaled by the world alpha;
            // cover is added unscaled.
            float[] colors = shapeData.myLights;
            float[] covers = shapeData.myCovers;
            float alpha = shapeData.getWorldAlpha();

            int dataOffset = this.batchQuadCount * 12 * 4;

            // Top-left vertex
            vertexData[dataOffset + 0] = m00 * v0x + m01 * v0y + m02;
            vertexData[dataOffset + 1] = m10 * v0x + m11 * v0y + m12;
            vertexData[dataOffset + 2] = texRegion.x / texWidth;
            vertexData[dataOffset + 3] = texRegion.y / texHeight;
            vertexData[dataOffset + 4] = colors[0];
            vertexData[dataOffset + 5] = colors[1];
            vertexData[dataOffset + 6] = colors[2];
            vertexData[dataOffset + 7] = colors[3] * alpha;
            vertexData[dataOffset + 8] = covers[0];
            vertexData[dataOffset + 9] = covers[1];
            vertexData[dataOffset + 10] = covers[2];
            vertexData[dataOffset + 11] = covers[3];
            dataOffset += 12;

            // Top-right vertex
            vertexData[dataOffset + 0] = m00 * v1x + m01 * v1y + m02;
            vertexData[dataOffset + 1] = m10 * v1x + m11 * v1y + m12;
            vertexData[dataOffset + 2] = (texRegion.x + texRegion.width) / texWidth;
            vertexData[dataOffset + 3] = texRegion.y / texHeight;
            vertexData[dataOffset + 4] = colors[4];
            vertexData[dataOffset + 5] = colors[5];
            vertexData[dataOffset + 6] = colors[6];
            vertexData[dataOffset + 7] = colors[7] * alpha;
            vertexData[dataOffset + 8] = covers[4];
            vertexData[dataOffset + 9] = covers[5];
            vertexData[dataOffset + 10] = covers[6];
            vertexData[dataOffset + 11] = covers[7];
            dataOffset += 12;

            // Bottom-right vertex
            vertexData[dataOffset + 0] = m00 * v2x + m01 * v2y + m02;
            vertexData[dataOffset + 1] = m10 * v2x + m11 * v2y + m12;
            vertexData[dataOffset + 2] = (texRegion.x + texRegion.width) / texWidth;
            vertexData[dataOffset + 3] = (texRegion.y + texRegion.height) / texHeight;
            vertexData[dataOffset + 4] = colors[8];
            vertexData[dataOffset + 5] = colors[9];
            vertexData[dataOffset + 6] = colors[10];
            vertexData[dataOffset + 7] = colors[11] * alpha;
            vertexData[dataOffset + 8] = covers[8];
            vertexData[dataOffset + 9] = covers[9];
            vertexData[dataOffset + 10] = covers[10];
            vertexData[dataOffset + 11] = covers[11];
            dataOffset += 12;

            // Bottom-left vertex
            vertexData[dataOffset + 0] = m00 * v3x + m01 * v3y + m02;
            vertexData[dataOffset + 1] = m10 * v3x + m11 * v3y + m12;
            vertexData[dataOffset + 2] = texRegion.x / texWidth;
            vertexData[dataOffset + 3] = (texRegion.y + texRegion.height) / texHeight;
            vertexData[dataOffset + 4] = colors[12];
            vertexData[dataOffset + 5] = colors[13];
            vertexData[dataOffset + 6] = colors[14];
            vertexData[dataOffset + 7] = colors[15] * alpha;
            vertexData[dataOffset + 8] = covers[12];
            vertexData[dataOffset + 9] = covers[13];
            vertexData[dataOffset + 10] = covers[14];
            vertexData[dataOffset + 11] = covers[15];

            // Recorded so the following quads can be compared against this batch.
            this.batchTexture = baseTexture;
            this.batchBlendMode = currentBlendMode;
            this.batchFiltering = currentFiltering;
            this.batchClipRect = currentClipRect;
            this.batchQuadCount++;
            this.frameQuadCount++;
        }
    }

    /**
     * Draws the queued quads in one call and empties the batch; with nothing queued it does
     * nothing.
     */
    private void flush() {
        if (this.batchQuadCount != 0) {
            // A fill-only batch needs no texture. If uploading the batch texture fails, the queued
            // quads are dropped without being drawn.
            if (this.batchTexture == null || this.context.uploadTexture(this.batchTexture, this.batchFiltering)) {
                this.drawCalls++;

                boolean hasScissor = false;
                GLES20.glEnable(GLES20.GL_BLEND);

                if (this.batchBlendMode == 0) {
                    // Normal blending. Any other mode uses SRC_ALPHA/ONE, additive blending.
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                } else {
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
                }

                // Uses the same scissor conversion as renderDrawable; only a clip with positive
                // area turns the test on.
                if (this.batchClipRect != null && this.batchClipRect.getArea() > 0.0f) {
                    hasScissor = true;
                    GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                    int viewportHeight = (int)(-2.0d / this.projection[5]);
                    int scissorX = (int)this.batchClipRect.x;
                    int scissorY = (int)this.batchClipRect.y;
                    int scissorWidth = (int)this.batchClipRect.width;
                    int scissorHeight = (int)this.batchClipRect.height;
                    GLES20.glScissor(scissorX, viewportHeight - scissorY - scissorHeight, scissorWidth, scissorHeight);
                }

                // The program is built in the first flush that draws, not in the constructor.
                if (this.program == -1) {
                    createProgram();
                }

                GLES20.glUseProgram(this.program);
                // The projection goes in as the shader's uMVMatrix, while positions arrive already
                // transformed by each node's world transform.
                GLES20.glUniformMatrix4fv(this.mvMatrixLocation, 1, false, this.projection, 0);

                GLES20.glEnableVertexAttribArray(this.positionLocation);
                GLES20.glEnableVertexAttribArray(this.texCoordLocation);
                GLES20.glEnableVertexAttribArray(this.lightLocation);
                GLES20.glEnableVertexAttribArray(this.coverLocation);

                ((Buffer) this.vertexBuffer).position(0);
                this.vertexBuffer.put(this.vertexData, 0, this.batchQuadCount * 12 * 4);

                // Every attribute reads the same interleaved buffer with a 48-byte stride.
                // position(n) sets the starting float at 0, 2, 4 or 8, matching the layout written
                // into vertexData.
                GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 48, ((Buffer) this.vertexBuffer).position(0));
                GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 48, ((Buffer) this.vertexBuffer).position(2));
                GLES20.glVertexAttribPointer(this.lightLocation, 4, GLES20.GL_FLOAT, false, 48, ((Buffer) this.vertexBuffer).position(4));
                GLES20.glVertexAttribPointer(this.coverLocation, 4, GLES20.GL_FLOAT, false, 48, ((Buffer) this.vertexBuffer).position(8));

                // 6 indices per quad.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.batchQuadCount * 6, GLES20.GL_UNSIGNED_SHORT, this.indexBuffer);

                GLES20.glDisableVertexAttribArray(this.positionLocation);
                GLES20.glDisableVertexAttribArray(this.texCoordLocation);
                GLES20.glDisableVertexAttribArray(this.lightLocation);
                GLES20.glDisableVertexAttribArray(this.coverLocation);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

                if (hasScissor) {
                    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
                }

                // Blend mode and filtering are kept, so the next quad is still compared against
                // them.
                this.batchQuadCount = 0;
                this.batchTexture = null;
                this.batchClipRect = null;
            } else {
                this.batchQuadCount = 0;
                this.batchTexture = null;
                this.batchClipRect = null;
            }
        }
    }

    /**
     * Builds the batch shader: the vertex stage passes light and cover through, and the fragment
     * colour is texture2D × light + cover. Attribute and uniform locations are read after linking,
     * and every flush uses them.
     */
    private void createProgram() {
        int vertexShader = ShaderCompiler.compileShader(
                "attribute vec2 aVertexPosition;"
                        + "attribute vec2 aTextureCoord;"
                        + "attribute vec4 aLight;"
                        + "attribute vec4 aCover;"
                        + "attribute float aAlpha;"
                        + "uniform mat4 uMVMatrix;"
                        + "varying vec2 vTextureCoord;"
                        + "varying vec4 vLight;"
                        + "varying vec4 vCover;"
                        + "void main(void) {"
                        + "    gl_Position = uMVMatrix * vec4(aVertexPosition, 1.0, 1.0);"
                        + "    vTextureCoord = aTextureCoord;"
                        + "    vLight = aLight;"
                        + "    vCover = aCover;"
                        + "}", GLES20.GL_VERTEX_SHADER);

        int fragmentShader = ShaderCompiler.compileShader(
                "precision mediump float;"
                        + "uniform sampler2D uSampler;"
                        + "varying vec2 vTextureCoord;"
                        + "varying vec4 vLight;"
                        + "varying vec4 vCover;"
                        + "void main(void) {"
                        + "    gl_FragColor = texture2D(uSampler, vTextureCoord) * vLight + vCover;"
                        + "}", GLES20.GL_FRAGMENT_SHADER);

        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, vertexShader);
        GLES20.glAttachShader(this.program, fragmentShader);
        GLES20.glLinkProgram(this.program);

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(this.program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // A failed link leaves program at 0 rather than -1, so flush does not try to build it
        // again.
        if (linkStatus[0] == 0) {
            GLES20.glDeleteProgram(this.program);
            this.program = 0;
        }

        GLES20.glUseProgram(this.program);

        this.positionLocation = GLES20.glGetAttribLocation(this.program, "aVertexPosition");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.program, "aTextureCoord");
        this.lightLocation = GLES20.glGetAttribLocation(this.program, "aLight");
        this.coverLocation = GLES20.glGetAttribLocation(this.program, "aCover");
        this.mvMatrixLocation = GLES20.glGetUniformLocation(this.program, "uMVMatrix");
    }
}
