/*
 * Draws a scrolling cloud sheet as four stacked horizontal strips. Each strip samples one cloud
 * texture twice, once per layer, and blends a cover gradient colour over the strips from top to
 * bottom. Setters and size changes call invalidate(), which schedules the deferred validate
 * runnable. That runnable rebuilds the interleaved vertex and index buffers on the CPU, so
 * geometry is not rebuilt on every frame. doRender advances both layers' scroll offsets from the
 * clock, uploads colour uniforms and draws the 24 indices. setTexture must be called before
 * validation runs, because the vertex build divides by the texture size.
 */
package yo.lib.stage.sky.clouds;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.color.ColorAlpha;
import rs.lib.color.ColorTransform;
import rs.lib.gradient.ColorPoint;
import rs.lib.gradient.GradientUtil;
import rs.lib.render.BaseTexture;
import rs.lib.render.Point2;
import rs.lib.render.RenderNode;
import rs.lib.render.ShaderCompiler;
import rs.lib.thread.DeferredAction;

/**
 * Holds two BitmapCloudLayer instances. Layer 0 feeds uLayer0 and texture coordinate set 0, and
 * layer 1 feeds uLayer1 and set 1.
 */
public class DoubleBitmapCloudSheet extends RenderNode {
	/**
	 * Adds only the xy of each layer's constant vector to its texture coordinates, so scrolling
	 * happens on the GPU without touching the vertex buffer. The z of the position attribute is
	 * ignored and replaced by 1.0.
	 */
	private static final String vsSource = "attribute vec3 aVertexPosition;" +
			"attribute vec2 aTexCoord0;" +
			"attribute vec2 aTexCoord1;" +
			"attribute vec4 aCover;" +

			"uniform mat4 uMVMatrix;" +
			// layer constant 'vector'
			"uniform vec4 uLayer0;" +
			"uniform vec4 uLayer1;" +

			"varying vec2 vTexCoord0;" +
			"varying vec2 vTexCoord1;" +
			"varying vec4 vCover;" +

			"void main() {" +
			"gl_Position = uMVMatrix * vec4(aVertexPosition.x, aVertexPosition.y, 1.0, 1.0);" +
			"vTexCoord0 = vec2(aTexCoord0.x, 1.0 - aTexCoord0.y) + uLayer0.xy;" +
			"vTexCoord1 = vec2(aTexCoord1.x, 1.0 - aTexCoord1.y) + uLayer1.xy;" +
			"vCover = aCover;" +
			"}";

	// Fragment shader: mixes background, cover color and the texture alpha of both layers
	private static final String fsSource = "precision mediump float;" +
			"varying vec2 vTexCoord0;" +
			"varying vec2 vTexCoord1;" +
			"varying vec4 vCover;" +

			"uniform sampler2D uTexture;" +
			"uniform vec4 uData;" +
			"uniform vec4 uBackground;" +
			"void main() {" +
			"vec4 v2 = uData * (1.0 - vCover.w);" +
			"vec4 v3 = uBackground * (1.0 - vCover.w) + vCover;" +
			"float w = texture2D(uTexture, vTexCoord0).w + texture2D(uTexture, vTexCoord1).w;" +
			"gl_FragColor = v2 * w + v3;" +
			"}";

	/**
	 * Four strips, with 11 floats per vertex and two triangles per strip, give 4*4*11 = 176 vertex
	 * floats and 4*6 = 24 indices.
	 */
	private static final int N_QUADS = 4;
	private static final int VERTEX_LENGTH = 11;
	private static final int INDEX_COUNT_PER_QUAD = 6;

	private BitmapCloudLayer[] myLayers;
	private BaseTexture myBaseTexture;
	private int myTexCoord0Id;
	private int myTexCoord1Id;
	private int myCoverId;
	private int myVertexPositionId;
	private int myLayer0Uniform;
	private int myLayer1Uniform;
	private int myDataUniform;
	private int myBackgroundUniform;
	private int myShader;
	private int myMatrixUniform;

	private final float[] myVertices = new float[N_QUADS * 4 * VERTEX_LENGTH];
	private final short[] myIndices = new short[N_QUADS * INDEX_COUNT_PER_QUAD];
	private FloatBuffer myVertexBuffer;
	private ShortBuffer myIndexBuffer;

	private int myWidth;
	private int myHeight;
	/**
	 * Colour vectors hold rgba in 0..1 and feed the uBackground and uData uniforms.
	 */
	private final float[] myBackgroundVector = new float[] {0.5f, 0.5f, 0.5f, 0f};
	private final float[] myForegroundVector = new float[] {0.8f, 0.8f, 0.8f, 0f};
	/**
	 * Kept apart from myForegroundVector, whose alpha setForeground always sets to 1, and applied
	 * only to the alpha of uData.
	 */
	private float myForegroundAlpha = 1f;
	private boolean isPlay = false;
	private boolean myIsEnabled = true;
	private ArrayList<ColorPoint> myCoverGradient;
	/**
	 * Cleared by invalidateCoverGradient so the next validate run rewrites only the cover floats
	 * of each vertex.
	 */
	private boolean myCoverGradientVerticesValid = false;

	private final Runnable validate = new Runnable() {
		@Override
		public void run() {
			// Stays pending while disabled or hidden. A later invalidate must schedule it again.
			if (!myIsEnabled || !isVisible()) return;
			totalUpdateVertices();

			if (!myCoverGradientVerticesValid) {
				myCoverGradientVerticesValid = true;
				// Runs after the full rebuild, so the cover colours are written twice when both
				// are invalid. Setting the flag first keeps it set even if the rewrite throws.
				updateCoverGradientInVertices();
			}
		}
	};

	private DeferredAction myValidateAction = new DeferredAction(validate, "DoubleBitmapCloudSheet");
	private final ColorAlpha myTempAlphaColor;
	private long myPrevMs;

	public DoubleBitmapCloudSheet() {
		myLayers = new BitmapCloudLayer[2];
		myLayers[0] = new BitmapCloudLayer();
		myLayers[1] = new BitmapCloudLayer();
		myTempAlphaColor = new ColorAlpha();

		// Layer 1 moves opposite to layer 0, six times faster horizontally and exactly twice as
		// fast vertically, which gives a parallax look.
		setLayerPixelPerSecond(0, 7.5f, 0.8870979f);
		setLayerPixelPerSecond(1, -45f, -1.7741958f);
	}

	@Override
	public void doInit () {
		createProgramAndUpload();
		invalidate();
	}
	
	@Override
	protected void doDispose () {
		// Disabling first makes any validate run that follows return at once, so no buffers are
		// rebuilt during disposal.
		setEnabled(false);
		myValidateAction.enqueue();
		myValidateAction.release();
		myValidateAction = null;
		super.doDispose();
	}

	@Override
	public void doRender(float[] matrix) {
		// Buffers exist only after a validate run has built them, so frames before that draw
		// nothing.
		if (myVertexBuffer == null || myIndexBuffer == null) return;
		if (!bindBaseTexture(myBaseTexture, 0)) return;

		long ms = (long)(System.currentTimeMillis() / Log2.timeScale);
		// When paused, the last clock value is reused and the layer offsets freeze. Before the
		// first frame myPrevMs is 0.
		if (!isPlay) ms = myPrevMs;
		myPrevMs = ms;

		myLayers[0].updateConstantVector(ms);
		myLayers[1].updateConstantVector(ms);

		GLES20.glUseProgram(myShader);

		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);

		float vector[] = myLayers[0].getConstantVector();
		GLES20.glUniform4f(myLayer0Uniform, vector[0], vector[1], vector[2], vector[3]);
		vector = myLayers[1].getConstantVector();
		GLES20.glUniform4f(myLayer1Uniform, vector[0], vector[1], vector[2], vector[3]);

		// data: foreground minus background, alpha scaled by the foreground alpha
		float r0 = myForegroundVector[0];
		float g0 = myForegroundVector[1];
		float b0 = myForegroundVector[2];
		float a0 = myForegroundVector[3];
		float r1 = myBackgroundVector[0];
		float g1 = myBackgroundVector[1];
		float b1 = myBackgroundVector[2];
		float a1 = myBackgroundVector[3];

		float dr = r0 - r1;
		float dg = g0 - g1;
		float db = b0 - b1;
		float da = (a0 - a1) * myForegroundAlpha;

		dr *= 1;
		dg *= 1;
		db *= 1;

		GLES20.glUniform4f(myDataUniform, dr, dg, db, da);

		// background r, g, b and a
		GLES20.glUniform4f(myBackgroundUniform, myBackgroundVector[0], myBackgroundVector[1], myBackgroundVector[2], myBackgroundVector[3]);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Enable vertex array
		GLES20.glEnableVertexAttribArray(myVertexPositionId);
		GLES20.glEnableVertexAttribArray(myTexCoord0Id);
		GLES20.glEnableVertexAttribArray(myTexCoord1Id);
		GLES20.glEnableVertexAttribArray(myCoverId);

		// The stride is 44 bytes. position() moves the shared buffer to float 0, 3, 5 or 7, and
		// each pointer call reads it at that moment, so calls must stay in this order.
		GLES20.glVertexAttribPointer(myVertexPositionId, 3, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, myVertexBuffer.position(0));
		GLES20.glVertexAttribPointer(myTexCoord0Id, 2, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, myVertexBuffer.position(3));
		GLES20.glVertexAttribPointer(myTexCoord1Id, 2, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, myVertexBuffer.position(5));
		GLES20.glVertexAttribPointer(myCoverId, 4, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, myVertexBuffer.position(7));

		// Draws every index in the buffer, which is 24 for four strips.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);

		GLES20.glDisableVertexAttribArray(myVertexPositionId);
		GLES20.glDisableVertexAttribArray(myTexCoord0Id);
		GLES20.glDisableVertexAttribArray(myTexCoord1Id);
		GLES20.glDisableVertexAttribArray(myCoverId);
	}

	/**
	 * Only a real change forwards the size to the layers and schedules a rebuild, so repeated
	 * calls with the same size cost nothing.
	 */
	public void setSize(int width, int height) {
		if (myWidth != width || myHeight != height) {
			myWidth = width;
			myHeight = height;
			myLayers[0].setSize(myWidth, myHeight);
			myLayers[1].setSize(myWidth, myHeight);
			invalidate();
		}
	}

	public boolean getEnabled() {
		return myIsEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		if (myIsEnabled != isEnabled) {
			myIsEnabled = isEnabled;
			invalidate();
		}
	}

	/**
	 * Needed after setCoverGradient, which does not schedule anything by itself.
	 */
	public void invalidateCoverGradient() {
		myCoverGradientVerticesValid = false;
		invalidate();
	}

	private void invalidate () {
		myValidateAction.schedule();
	}

	public void setLayerPixelPerSecond(int i, float v, float vy) {
		myLayers[i].setPixelPerSecond(v, vy);
	}

	/**
	 * Builds a gradient of white points at positions 128 (alpha 0) and 255 (alpha 1). Positions
	 * use the same 0..255 scale as the strip boundaries.
	 */
	public ArrayList<ColorPoint> createDummyCoverGradient() {
		ColorAlpha coverAlpha0 = new ColorAlpha(0xffffff, 0f);
		ColorAlpha coverAlpha1 = new ColorAlpha(0xffffff, 1f);
		ArrayList<ColorPoint> coverGradient = new ArrayList<ColorPoint>();
		coverGradient.add(new ColorPoint(coverAlpha0.color, 128, coverAlpha0.alpha));
		coverGradient.add(new ColorPoint(coverAlpha1.color, 255, Math.min(1, coverAlpha1.alpha)));
		return coverGradient;
	}

	public void setForeground(int color) {
		setForeground(color, 1);
	}

	/**
	 * The alpha argument does not enter the vector. It only scales uData's alpha in doRender. With
	 * the background at alpha 1 that alpha difference is 0.
	 */
	public void setForeground(int color, float a) {
		ColorTransform.setRgbWithAlpha(myForegroundVector, color, 1);
		myForegroundAlpha = a;
	}

	public void setBackground(int color) {
		setBackground(color, 1);
	}

	public void setBackground(int color, float a) {
		ColorTransform.setRgbWithAlpha(myBackgroundVector, color, a);
	}

	public void setTexture(BaseTexture texture) {
		myBaseTexture = texture;
		// Smoothing is turned on for every texture passed in, and both layers get its size for
		// their offset maths.
		myBaseTexture.setSmoothed(true);
		int w = myBaseTexture.getWidth();
		int h = myBaseTexture.getHeight();

		myLayers[0].setTextureSize(w, h);
		myLayers[1].setTextureSize(w, h);
	}

	public void setCoverGradient(ArrayList<ColorPoint> coverGradient) {
		myCoverGradient = coverGradient;
	}

	public ArrayList<ColorPoint> getCoverGradient() {
		return myCoverGradient;
	}

	public void setPlay(boolean b) {
		if (isPlay == b) return;
		isPlay = b;
	}

	public boolean isPlay() {
		return isPlay;
	}

	/**
	 * Samples the gradient at the same boundaries as totalUpdateVertices. The top pair of strip a
	 * uses the previous boundary and the bottom pair uses floor(255*(a+1)/4). That gives 0/63,
	 * 63/127, 127/191 and 191/255, and 255*2/4 = 127.5 floors to 127.
	 */
	private void updateCoverGradientInVertices() {
		GradientUtil.getLinearAlphaColor(myCoverGradient, 0, myTempAlphaColor);

		int v = 0;
		int cvx = 7;
		for (int a = 0; a < N_QUADS; a++) {
			fillCoverToVertex(myTempAlphaColor, myVertices, v + cvx);
			v += VERTEX_LENGTH;
			fillCoverToVertex(myTempAlphaColor, myVertices, v + cvx);
			v += VERTEX_LENGTH;
			float am = (float)Math.floor(255f * (a + 1) / N_QUADS);
			GradientUtil.getLinearAlphaColor(myCoverGradient, am, myTempAlphaColor);
			fillCoverToVertex(myTempAlphaColor, myVertices, v + cvx);
			v += VERTEX_LENGTH;
			fillCoverToVertex(myTempAlphaColor, myVertices, v + cvx);
			v += VERTEX_LENGTH;
		}
	}

	/**
	 * Leaves the program bound, then looks up every attribute and uniform location that doRender
	 * uses.
	 */
	private void createProgramAndUpload() {
		int vertexShader = ShaderCompiler.compileShader(vsSource, GLES20.GL_VERTEX_SHADER);
		int fragmentShader = ShaderCompiler.compileShader(fsSource, GLES20.GL_FRAGMENT_SHADER);

		myShader = GLES20.glCreateProgram();

		GLES20.glAttachShader(myShader, vertexShader);
		GLES20.glAttachShader(myShader, fragmentShader);
		GLES20.glLinkProgram(myShader);

		GLES20.glUseProgram(myShader);

		myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
		myTexCoord0Id = GLES20.glGetAttribLocation(myShader, "aTexCoord0");
		myTexCoord1Id = GLES20.glGetAttribLocation(myShader, "aTexCoord1");
		myCoverId = GLES20.glGetAttribLocation(myShader, "aCover");
		myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
		myLayer0Uniform = GLES20.glGetUniformLocation(myShader, "uLayer0");
		myLayer1Uniform = GLES20.glGetUniformLocation(myShader, "uLayer1");
		myDataUniform = GLES20.glGetUniformLocation(myShader, "uData");
		myBackgroundUniform = GLES20.glGetUniformLocation(myShader, "uBackground");
	}

	/**
	 * Fills each strip's four vertices clockwise: top-left, top-right, bottom-right, bottom-left.
	 * Then it builds the indices and copies both arrays into fresh direct buffers.
	 */
	private void totalUpdateVertices() {
		float w = myWidth;
		float h = myHeight;

		// Vertex array has 11 floats per vertex:
		// X, Y, Z, texture0 U, V, texture1 U, V and cover R, G, B, A

		int v = 0;
		float ax = 0;
		float ay = 0;
		float rowY = 0;
		// Strip edges are floored. For h = 1000 the rows sit at 0, 250, 500, 750 and 1000.
		float ah = h / N_QUADS;
		int v1 = 0;
		// In portrait, u spans the whole width in texture repeats and v steps by a quarter of the
		// height per strip. For w = 800, h = 400 and a 256x256 texture, the landscape branch gives
		// du = 400/256/4 = 0.390625 per strip and dv = 800/256 = 3.125 across. The texture is laid
		// sideways so texels stay square.
		float du = w / myBaseTexture.getWidth();
		float dv = h / myBaseTexture.getHeight() / N_QUADS;
		if (w > h) {
			du = h / myBaseTexture.getWidth() / N_QUADS;
			dv = w / myBaseTexture.getHeight();
		}

		float[] vertices = myVertices;

		Point2 p1 = new Point2(0, 0);
		Point2 p2 = new Point2(0, 0);
		Point2 p3 = new Point2(0, 0);
		Point2 p4 = new Point2(0, 0);
		int cx = 7;
		// Without a gradient the temp colour keeps whatever value it last held.
		if (myCoverGradient != null)
			GradientUtil.getLinearAlphaColor(myCoverGradient, 0, myTempAlphaColor);

		for (int a = 0; a < N_QUADS; a++) {
			if (w <= h) {
				p1.x = ax;
				p1.y = ay;
				p2.x = ax + du;
				p2.y = ay;
				ay += dv;
				p3.x = ax + du;
				p3.y = ay;
				p4.x = ax;
				p4.y = ay;
			}
			else {
				p1.x = ax;
				p1.y = dv;
				p2.x = ax;
				p2.y = ay;
				ax += du;
				p3.x = ax;
				p3.y = ay;
				p4.x = ax;
				p4.y = dv;
			}

			// texture1 coordinates go to the mirrored quad
			int j = (N_QUADS - 1 - a) * 4 * VERTEX_LENGTH;

			// vertex 1
			vertices[v + 0] = 0;
			vertices[v + 1] = (float)Math.floor(rowY);
			vertices[v + 2] = 1;
			// texture0
			vertices[v + 3] = p1.x;
			vertices[v + 4] = p1.y;
			// texture1
			vertices[j + 5] = p3.x;
			vertices[j + 6] = p3.y;
			// cover color
			fillCoverToVertex(myTempAlphaColor, vertices, v + cx);
			v += VERTEX_LENGTH;
			j += VERTEX_LENGTH;

			// vertex 2
			vertices[v + 0] = w;
			vertices[v + 1] = (float)Math.floor(rowY);
			vertices[v + 2] = 1;
			// texture0
			vertices[v + 3] = p2.x;
			vertices[v + 4] = p2.y;
			// texture1
			vertices[j + 5] = p4.x;
			vertices[j + 6] = p4.y;
			// cover color
			fillCoverToVertex(myTempAlphaColor, vertices, v + cx);
			v += VERTEX_LENGTH;
			j += VERTEX_LENGTH;

			rowY += ah;
			// The top pair of the strip already used the previous boundary's colour, and this
			// sample colours the bottom pair.
			float am = (float)Math.floor(255f * (a + 1) / N_QUADS);
			GradientUtil.getLinearAlphaColor(myCoverGradient, am, myTempAlphaColor);

			// vertex 3
			vertices[v + 0] = w;
			vertices[v + 1] = (float)Math.floor(rowY);
			vertices[v + 2] = 1;
			// texture0
			vertices[v + 3] = p3.x;
			vertices[v + 4] = p3.y;
			// texture1
			vertices[j + 5] = p1.x;
			vertices[j + 6] = p1.y;
			// cover color
			fillCoverToVertex(myTempAlphaColor, vertices, v + cx);
			v += VERTEX_LENGTH;
			j += VERTEX_LENGTH;

			// vertex 4
			vertices[v + 0] = 0;
			vertices[v + 1] = (float)Math.floor(rowY);
			vertices[v + 2] = 1;
			// texture0
			vertices[v + 3] = p4.x;
			vertices[v + 4] = p4.y;
			// texture1
			vertices[j + 5] = p2.x;
			vertices[j + 6] = p2.y;
			// cover color
			fillCoverToVertex(myTempAlphaColor, vertices, v + cx);
			v += VERTEX_LENGTH;
			j += VERTEX_LENGTH;
		}

		// Index array has next structure: 2 triangles with 6 indices per quad
		int i = 0;
		short[] indices = myIndices;
		for (int a = 0; a < N_QUADS; a++) {
			// Two triangles 0-1-2 and 2-3-0 per strip, counterclockwise from the first vertex. v1
			// steps by 4 because the vertices are not shared between strips.
			indices[i + 0] = (short)(v1 + 0);
			indices[i + 1] = (short)(v1 + 1);
			indices[i + 2] = (short)(v1 + 2);
			indices[i + 3] = (short)(v1 + 2);
			indices[i + 4] = (short)(v1 + 3);
			indices[i + 5] = (short)(v1 + 0);
			v1 += 4;
			i += INDEX_COUNT_PER_QUAD;
		}

		// Allocate buffers for arrays
		ByteOrder nativeOrder = ByteOrder.nativeOrder();
		// GLES20 reads client arrays directly, so they must be direct buffers in native byte
		// order. Position is reset to 0 after put so drawing starts at the first element.
		myIndexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(nativeOrder).asShortBuffer();
		myIndexBuffer.put(indices);
		myIndexBuffer.position(0);

		myVertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(nativeOrder).asFloatBuffer();
		myVertexBuffer.put(vertices);
		myVertexBuffer.position(0);
	}

	/**
	 * Writes rgb premultiplied by alpha, which the fragment shader adds straight into the colour.
	 * For 0xff8000 at alpha 0.5 this gives 0.5, 0.251, 0, 0.5. A null colour becomes opaque black.
	 */
	private void fillCoverToVertex(ColorAlpha coverAlphaColor, float[] vertices, int offset) {
		if (coverAlphaColor == null) {
			vertices[offset + 0] = 0.0f;
			vertices[offset + 1] = 0.0f;
			vertices[offset + 2] = 0.0f;
			vertices[offset + 3] = 1.0f;
		}
		else {
			int coverRGB = coverAlphaColor.color;
			vertices[offset + 0] = coverAlphaColor.alpha * (coverRGB >> 16 & 0xff) / 255f;
			vertices[offset + 1] = coverAlphaColor.alpha * (coverRGB >> 8 & 0xff) / 255f;
			vertices[offset + 2] = (coverRGB & 0xff) * coverAlphaColor.alpha / 255f;
			vertices[offset + 3] = coverAlphaColor.alpha;
		}
	}

}
