/*
 * Batches many window rectangles into one indexed triangle draw, in which windows turn on and off
 * by room without rebuilding geometry. addWindow writes each window as a quad into CPU arrays.
 * complete randomly remaps the room numbers stored in those quads and copies the arrays into
 * direct buffers. doInit builds the shader program and uploads the geometry if complete has
 * already run. doRender passes roomLitCount, roomIndexOffset and currentRoomCount as uniforms, so
 * the vertex shader picks the lit rooms, and tints them with the color transform set through
 * updateAirColorTransform.
 */
package yo.lib.effects.building.lights;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.color.ColorTransformUtil;
import rs.lib.gl.GlDisplayObject;
import rs.lib.gl.ShaderUtil;

public class BuildingWindowSheet extends GlDisplayObject {
    /**
     * Number of rooms drawn lit; the shader gets roomLitCount - 1 as the highest lit index, and 0
     * skips drawing altogether.
     */
    public int roomLitCount = 0;
    /**
     * Added to every window's room number before the modulo in the shader, so changing it rotates
     * which rooms fall in the lit range.
     */
    public int roomIndexOffset = 0;

    /**
     * Room number that addWindow stamps on each new window, the modulus used by the shader and the
     * number of rooms complete shuffles; addWindow never changes it, so the caller sets it before
     * adding each room's windows.
     */
    public int currentRoomCount = 0;
    public String name;
    /**
     * A vertex is lit when (room + offset) mod roomCount is at most the highest lit index: with 10
     * rooms, offset 3 and 4 lit rooms, rooms 7, 8, 9 and 0 map to 0..3 and are lit. An unlit
     * vertex gets w = 0 instead of 1 and no color.
     */
    private String mySourceVS = "uniform float uRoomCount;uniform float uMaxLitRoomIndex;uniform float uRoomIndexOffset;uniform vec4 uCtMultiply;uniform vec4 uCtAdd;attribute vec2 aVertexPosition;attribute vec4 aColor;attribute float aRoomIndex;uniform mat4 uMVMatrix;varying vec4 vColor;void main(void) {float index = mod(aRoomIndex + uRoomIndexOffset, uRoomCount);if (index <= uMaxLitRoomIndex) {vColor = aColor * uCtMultiply + uCtAdd;gl_Position = uMVMatrix * vec4(aVertexPosition.x, aVertexPosition.y, 1.0, 1.0);}else {gl_Position = uMVMatrix * vec4(aVertexPosition.x, aVertexPosition.y, 1.0, 0.0);}}";
    private String mySourceFS = "precision mediump float;varying vec4 vColor;void main(void) {gl_FragColor = vColor;}";
    /**
     * Seven floats per vertex and four vertices per window: x, y, r, g, b, a, room number.
     */
    private float[] myVertices;
    private short[] myIndices;
    private short myWindowIndex;

    private FloatBuffer myVertexBuffer;
    private ShortBuffer myIndexBuffer;
    /**
     * Set by complete so that validateGeometry rebuilds the buffers; it stays false until then, so
     * doInit alone uploads nothing.
     */
    private boolean myIsGeometryInvalid;

    private int myShader;
    private int myColorId;
    private int myVertexPositionId;
    private int myRoomIndexId;
    private int myMatrixUniform;
    private int myConstantCtMultiplyUniform;
    private int myConstantCtAddUniform;
    private int myConstantRoomCountUniform;
    private int myConstantMaxLitRoomIndexUniform;
    private int myConstantRoomIndexOffsetUniform;
    private int myWindowCount = 0;
    /**
     * Color transform: indices 0-3 go to uCtMultiply and 4-7 go to uCtAdd in doRender.
     */
    private float[] myCtVector;

    private static final int VERTEX_LENGTH = 7;
    private static final int QUAD_VERTEX_COUNT = 4;
    private static final int QUAD_INDEX_COUNT = 6;

    /**
     * Sizes both arrays for count windows; count 5 gives 5 * 4 * 7 = 140 floats and 5 * 6 = 30
     * indices.
     */
    public BuildingWindowSheet(int count) {
        myWindowIndex = 0;
        myIsGeometryInvalid = false;
        myCtVector = ColorTransformUtil.create();
        myWindowCount = count;
        myVertices = new float[count * QUAD_VERTEX_COUNT * VERTEX_LENGTH];
        myIndices = new short[count * QUAD_INDEX_COUNT];
    }

    @Override
    public void doInit() {
        createProgramAndUpload();
        validateGeometry();
    }

    @Override
    public void doDispose() {
        myVertices = null;
        myIndices = null;
        super.doDispose();
    }

    @Override
    public void doRender(float[] matrix) {
        // The buffers stay null until complete has run, so nothing is drawn before then.
        if (myVertexBuffer == null || myIndexBuffer == null)
            return;
        if (roomLitCount == 0)
            return;
        GLES20.glUseProgram(myShader);
        GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glEnableVertexAttribArray(myVertexPositionId);
        GLES20.glEnableVertexAttribArray(myColorId);
        GLES20.glEnableVertexAttribArray(myRoomIndexId);
        // All three attributes share one interleaved buffer with a 28-byte stride; the buffer
        // position set just before each call (0, 2 and 6 floats) is that attribute's start offset.
        GLES20.glVertexAttribPointer(myVertexPositionId, 2, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, myVertexBuffer.position(0));
        GLES20.glVertexAttribPointer(myColorId, 4, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, myVertexBuffer.position(2));
        GLES20.glVertexAttribPointer(myRoomIndexId, 1, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, myVertexBuffer.position(6));

        GLES20.glUniform1f(myConstantRoomCountUniform, currentRoomCount);
        GLES20.glUniform1f(myConstantMaxLitRoomIndexUniform, roomLitCount - 1);
        GLES20.glUniform1f(myConstantRoomIndexOffsetUniform, roomIndexOffset);

        GLES20.glUniform4f(myConstantCtMultiplyUniform, myCtVector[0], myCtVector[1], myCtVector[2], myCtVector[3]);
        GLES20.glUniform4f(myConstantCtAddUniform, myCtVector[4], myCtVector[5], myCtVector[6], myCtVector[7]);

        // Draws every allocated slot; slots never filled by addWindow keep zero indices and form
        // degenerate triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);

        GLES20.glDisableVertexAttribArray(myVertexPositionId);
        GLES20.glDisableVertexAttribArray(myColorId);
        GLES20.glDisableVertexAttribArray(myRoomIndexId);
    }

    private void createProgramAndUpload() {
        int vertexShader = ShaderUtil.loadShader(mySourceVS, GLES20.GL_VERTEX_SHADER);
        int fragmentShader = ShaderUtil.loadShader(mySourceFS, GLES20.GL_FRAGMENT_SHADER);
        myShader = GLES20.glCreateProgram();
        GLES20.glAttachShader(myShader, vertexShader);
        GLES20.glAttachShader(myShader, fragmentShader);
        GLES20.glLinkProgram(myShader);

        GLES20.glUseProgram(myShader);
        myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
        myColorId = GLES20.glGetAttribLocation(myShader, "aColor");
        myRoomIndexId = GLES20.glGetAttribLocation(myShader, "aRoomIndex");
        myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
        myConstantRoomCountUniform = GLES20.glGetUniformLocation(myShader, "uRoomCount");
        myConstantMaxLitRoomIndexUniform = GLES20.glGetUniformLocation(myShader, "uMaxLitRoomIndex");
        myConstantRoomIndexOffsetUniform = GLES20.glGetUniformLocation(myShader, "uRoomIndexOffset");
        myConstantCtMultiplyUniform = GLES20.glGetUniformLocation(myShader, "uCtMultiply");
        myConstantCtAddUniform = GLES20.glGetUniformLocation(myShader, "uCtAdd");
    }

    /**
     * Copies value element by element, so value must not be longer than the transform vector.
     */
    public void updateAirColorTransform(float[] value) {
        for (int i = 0; i < value.length; i++)
            myCtVector[i] = value[i];
    }

    /**
     * Appends one window as a quad in the next free slot, tagged with currentRoomCount as its
     * room; calling it more than count times runs past the arrays. The geometry reaches the GPU
     * only after complete.
     */
    public void addWindow(int color, float x, float y, float width, float height) {
        int roomNumber = currentRoomCount;

        // Takes the red, green and blue bytes of a 0xRRGGBB value and scales them to 0..1, so
        // 0xff8000 gives 1, about 0.502 and 0; the top byte is ignored and alpha is always 1.
        float r = ((float) ((color >> 16) & 0xff)) / (float) 0xff;
        float g = ((float) ((color >> 8) & 0xff)) / (float) 0xff;
        float b = ((float) ((color >> 0) & 0xff)) / (float) 0xff;

        int startIndex = (int) Math.floor(myWindowIndex * VERTEX_LENGTH * QUAD_VERTEX_COUNT);

        // Vertex 1
        myVertices[startIndex + 0] = x; //X
        myVertices[startIndex + 1] = y; //Y
        myVertices[startIndex + 2] = r; //R
        myVertices[startIndex + 3] = g; //G
        myVertices[startIndex + 4] = b; //B
        myVertices[startIndex + 5] = 1; //A
        myVertices[startIndex + 6] = roomNumber; //Room number
        startIndex += VERTEX_LENGTH;
        // Vertex 2
        myVertices[startIndex + 0] = x + width; //X
        myVertices[startIndex + 1] = y; //Y
        myVertices[startIndex + 2] = r; //R
        myVertices[startIndex + 3] = g; //G
        myVertices[startIndex + 4] = b; //B
        myVertices[startIndex + 5] = 1; //A
        myVertices[startIndex + 6] = roomNumber; //Room number
        startIndex += VERTEX_LENGTH;
        // Vertex 3
        myVertices[startIndex + 0] = x; //X
        myVertices[startIndex + 1] = y + height; //Y
        myVertices[startIndex + 2] = r; //R
        myVertices[startIndex + 3] = g; //G
        myVertices[startIndex + 4] = b; //B
        myVertices[startIndex + 5] = 1; //A
        myVertices[startIndex + 6] = roomNumber; //Room number
        startIndex += VERTEX_LENGTH;
        // Vertex 4
        myVertices[startIndex + 0] = x + width; //X
        myVertices[startIndex + 1] = y + height; //Y
        myVertices[startIndex + 2] = r; //R
        myVertices[startIndex + 3] = g; //G
        myVertices[startIndex + 4] = b; //B
        myVertices[startIndex + 5] = 1; //A
        myVertices[startIndex + 6] = roomNumber; //Room number
        startIndex += VERTEX_LENGTH;

        int vertexIndex = myWindowIndex * QUAD_VERTEX_COUNT;
        int index = myWindowIndex * QUAD_INDEX_COUNT;
        // Two triangles, (0, 1, 2) and (1, 3, 2), over the corners (x, y), (x + width, y), (x, y +
        // height) and (x + width, y + height), in that order.
        myIndices[index + 0] = (short) (vertexIndex + 0);
        myIndices[index + 1] = (short) (vertexIndex + 1);
        myIndices[index + 2] = (short) (vertexIndex + 2);
        myIndices[index + 3] = (short) (vertexIndex + 1);
        myIndices[index + 4] = (short) (vertexIndex + 3);
        myIndices[index + 5] = (short) (vertexIndex + 2);

        myWindowIndex++;
    }

    /**
     * Copies both arrays into native-order direct buffers (2 bytes per short, 4 per float) and
     * rewinds them so that doRender reads from the start.
     */
    private void validateGeometry() {
        if (!myIsGeometryInvalid)
            return;
        myIsGeometryInvalid = false;
        ByteOrder nativeOrder = ByteOrder.nativeOrder();
        myIndexBuffer = ByteBuffer.allocateDirect(myIndices.length * 2).order(nativeOrder).asShortBuffer();
        myIndexBuffer.put(myIndices);
        myIndexBuffer.position(0);
        myVertexBuffer = ByteBuffer.allocateDirect(myVertices.length * 4).order(nativeOrder).asFloatBuffer();
        myVertexBuffer.put(myVertices);
        myVertexBuffer.position(0);
    }

    /**
     * Call once all windows are added: it shuffles the room numbers, then forces an upload.
     */
    public void complete() {
        shuffleRoomIndices();
        myIsGeometryInvalid = true;
        validateGeometry();
    }

    /**
     * Replaces the room numbers with a random permutation of 0..currentRoomCount-1, applied per
     * room so that the windows of one room keep sharing a number. It walks the windows in order
     * and expects them stored grouped by room, rooms 0, 1, 2 and so on in turn.
     */
    private void shuffleRoomIndices() {
        int n = currentRoomCount;
        int[] roomIndices = new int[n];
        for (int i = 0; i < n; i++)
            roomIndices[i] = i;

        // Fisher-Yates shuffle
        int windowIndex = 0;
        for (int i = 0; i < n; i++) {
            // Picks from the n - i entries not yet used; the picked entry is overwritten by the
            // last unused one, so it cannot be picked again.
            int k = (int) Math.floor(Math.random() * (n - i));
            // For n = 3 with picks k = 1, 0, 0, the list goes [0,1,2] to [0,2,2] to [2,2,2],
            // mapping room 0 to 1, room 1 to 0 and room 2 to 2.
            int value = roomIndices[k];
            roomIndices[k] = roomIndices[n - i - 1];

            int lastIndex = (myVertices.length / (QUAD_VERTEX_COUNT * VERTEX_LENGTH)) - 1;

            // go through windows to find a matching one
            while (true) {
                // Room-number float of the window's first vertex, at offset 6.
                int idx = windowIndex * QUAD_VERTEX_COUNT * VERTEX_LENGTH + VERTEX_LENGTH - 1;
                int origIndex = (int) myVertices[idx];
                // Windows of room i get the new number on all four vertices; the first window of
                // another room ends the walk for this i.
                if (origIndex == i) {
                    for (int a = 0; a < QUAD_VERTEX_COUNT; a++)
                        myVertices[idx + a * VERTEX_LENGTH] = value;
                    windowIndex++;
                    if (windowIndex > lastIndex)
                        break;
                } else
                    break;
            }
        }
    }

    public int getWindowCount() {
        return myWindowCount;
    }

    @Override
    public String toString() {
        return super.toString() + ", name=" + name;
    }
}
