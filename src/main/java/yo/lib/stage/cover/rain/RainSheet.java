/*
 * Draws falling rain as one batch of thin textured quads whose motion is computed in the vertex
 * shader, so vertex data is written only when size or density changes. Each drop stores its
 * position, texture coordinates, phase, period, travel distance and alpha. doRender feeds a single
 * growing value, uData, and the shader wraps each drop with fract. setSize and setDensity drop the
 * buffers, and the deferred validate action rebuilds them later, only while the sheet is enabled
 * and visible. doRender skips drawing until the buffers exist, and doInit compiles the program
 * whose locations doRender binds.
 */
package yo.lib.stage.cover.rain;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.Log2;
import rs.lib.render.BaseTexture;
import rs.lib.render.Point2;
import rs.lib.render.RenderNode;
import rs.lib.render.ShaderCompiler;
import rs.lib.thread.DeferredAction;

public class RainSheet extends RenderNode {

	/**
	 * Drops are 1 by 64 quads, and the texture is split into 16 tiles across, though every drop
	 * uses tile 0.
	 */
	private static final int PARTICLE_TILE_COUNT = 16;
	private static final int PARTICLE_WIDTH = 1;
	private static final int PARTICLE_HEIGHT = 64;
	
	/**
	 * Each vertex holds eight floats (x, y, u, v, phase, period, travel distance, alpha), matching
	 * the offsets of the attribute pointers in doRender.
	 */
	private static final int VERTEX_LENGTH = 8;
	private static final int QUAD_VERTEX_COUNT = 4;
	/**
	 * Converts meters-per-second speeds into the pixel speed speedPps; a 10 m/s fall with no wind
	 * gives 600.
	 */
	private static final float PIXELS_PER_METER = 60;
	private static final float DROP_SPEED = 10;
	
	/**
	 * k advances with uData at the drop's own period, starting from its phase, and fract keeps it
	 * in 0..1. Each drop therefore slides deltaY along y, from half of it below its base to half
	 * above, and then wraps, looping endlessly without CPU updates.
	 */
	private static final String vsSource = "attribute vec2 aVertexPosition;"
			+ "attribute vec2 aTexCoord;"
			+ "attribute float aOrtOffset;"
			+ "attribute float aPeriod;"
			+ "attribute float aDeltaY;"
			+ "attribute float aAlpha;"
			+ "varying float vAlpha;"
			+ "uniform float uData;"
			+ "uniform mat4 uMVMatrix;"
			+ "varying vec2 vTexCoord;"
			+ "void main() {"
			+ "    float k = uData * aPeriod + aOrtOffset;"
			+ "    float y = aVertexPosition.y + fract(k) * aDeltaY - aDeltaY / 2.0;"
			+ "    gl_Position = uMVMatrix * vec4(aVertexPosition.x, y, 1, 1);"
			+ "    vTexCoord = aTexCoord;"
			+ "    vAlpha = aAlpha;"
			+ "}";
	
	/**
	 * The output is the texture sample, with its alpha scaled by the node alpha uAlpha and the
	 * per-drop alpha vAlpha.
	 */
	private static final String fsSource = "precision mediump float;"
			+ "varying vec2 vTexCoord;"
			+ "uniform sampler2D uTexture;"
			+ "uniform float uAlpha;"
			+ "varying float vAlpha;"
			+ "void main() {"
			+ "    gl_FragColor = texture2D(uTexture, vTexCoord) * vec4(vec3(1, 1, 1), uAlpha * vAlpha);"
			+ "}";
	
	private final BaseTexture myTexture;
	
	/**
	 * Rebuild action; it does nothing while disabled or hidden, which is why setVisible(true) and
	 * setEnabled schedule it again.
	 */
	private final Runnable validate = new Runnable() {
		@Override
		public void run() {
			if (!myIsEnabled || !isVisible()) return;
			
			totalUpdateVertices();
		}
	};
	
	/**
	 * Side of the square drop field, set by setSize to the diagonal, so the field still covers the
	 * box when rotated by the wind angle.
	 */
	private int myLength = 0;
	
	private float myDensity = 1;

	private float myWindSpeedMs = 0;
	
	private boolean myIsPlay = false;
	private boolean myIsEnabled = true;

	private FloatBuffer myVertexBuffer;
	private ShortBuffer myIndexBuffer;
	private long myTime = 0;
	private long myPrevTime = 0;
	/**
	 * myXCorrection keeps uData continuous across speed changes; myLastSpeedPps is the speed it
	 * was last adjusted for.
	 */
	private float myXCorrection = 0;
	private float myLastSpeedPps = 0;

	@SuppressWarnings("ConstantConditions")
	private int myVertexPositionId;
	private int myTexCoordId;
	private int myOrtOffsetId;
	private int myPeriodId;
	private int myDeltaYId;
	@SuppressWarnings("ConstantConditions")
	private int myAlphaId;

	@SuppressWarnings("ConstantConditions")
	private int myMatrixUniform;
	@SuppressWarnings("ConstantConditions")
	private int myDataUniform;
	@SuppressWarnings("ConstantConditions")
	private int myAlphaUniform;

	@SuppressWarnings("ConstantConditions")
	private int myShader = 0;

	private DeferredAction myValidateAction = new DeferredAction(validate, "RainSheet");

	public RainSheet(BaseTexture texture) {
		myTexture = texture;
	}
	
	@Override
	public void doInit() {
		// Setting the previous time here makes the first frame's time difference small instead of
		// the whole clock value.
		myPrevTime = (long) ((double)System.currentTimeMillis() / Log2.timeScale);
		createProgramAndUpload();
		invalidateBuffers();
	}
	
	@Override
	protected void doDispose() {
		// Disabling first makes validate return early if it still runs.
		setEnabled(false);
		myValidateAction.enqueue();
		myValidateAction.release();
		myValidateAction = null;
		super.doDispose();
	}

	@Override
	public void doRender(float[] matrix) {
		
		// The buffers are null between an invalidation and the deferred rebuild, so frames in that
		// gap draw nothing.
		if (!isVisible() || myVertexBuffer == null || myIndexBuffer == null || !bindBaseTexture(myTexture, 1)) return;
		
		GLES20.glUseProgram(myShader);
		
		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);
		GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Example: with a 5 m/s wind, v is 300 and speedPps is sqrt(300*300 + 600*600), about
		// 670.8, and the node is rotated by atan2(-300, 600), about -0.464, so the drops slant.
		float v = myWindSpeedMs * PIXELS_PER_METER;
		float speedPps = (float)Math.sqrt(v * v + DROP_SPEED * DROP_SPEED * PIXELS_PER_METER * PIXELS_PER_METER);

		setRotation((float)Math.atan2(-v, DROP_SPEED * PIXELS_PER_METER));
		
		long scaledNow = (long) ((double)System.currentTimeMillis() / Log2.timeScale);
		// While paused the difference is 0, so myTime and the drop positions stay frozen.
		if (!myIsPlay) scaledNow = myPrevTime;
		int scaledDiff = (int)(scaledNow - myPrevTime);
		myPrevTime = scaledNow;
		myTime += scaledDiff;
		if (myTime > 0xfffffff) myTime = 0; // restart the timer before it grows too large
		// Example: if the speed changes from 600 to 660 at myTime 1000, the correction grows by
		// 60000 and uData stays 600000, so the drops do not jump; only later time advances at the
		// new speed.
		if (myLastSpeedPps != speedPps) {
			float speedDiff = speedPps - myLastSpeedPps;
			myLastSpeedPps = speedPps;
			myXCorrection += speedDiff * myTime;
		}
		// Example: with no wind and a travel distance of 1064, a drop with random speed 0.5 has
		// period 3/1064000, so one second of uData (600000) moves it about 1.69 travel lengths.
		float data = speedPps * myTime - myXCorrection;
		GLES20.glUniform1f(myDataUniform, data);
		
		float a = getAlpha();
		GLES20.glUniform1f(myAlphaUniform, a);
		
		GLES20.glEnableVertexAttribArray(myVertexPositionId);
        GLES20.glEnableVertexAttribArray(myTexCoordId);
        GLES20.glEnableVertexAttribArray(myOrtOffsetId);
        GLES20.glEnableVertexAttribArray(myPeriodId);
        GLES20.glEnableVertexAttribArray(myDeltaYId);
        GLES20.glEnableVertexAttribArray(myAlphaId);
        
        // Each pointer starts at the buffer position counted in floats (0, 2, 4, 5, 6, 7) and
        // steps 32 bytes, one whole vertex.
        GLES20.glVertexAttribPointer(myVertexPositionId, 2, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, ((Buffer) myVertexBuffer).position(0));
        GLES20.glVertexAttribPointer(myTexCoordId, 2, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, ((Buffer) myVertexBuffer).position(2));
        GLES20.glVertexAttribPointer(myOrtOffsetId, 1, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, ((Buffer) myVertexBuffer).position(4));
        GLES20.glVertexAttribPointer(myPeriodId, 1, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, ((Buffer) myVertexBuffer).position(5));
        GLES20.glVertexAttribPointer(myDeltaYId, 1, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, ((Buffer) myVertexBuffer).position(6));
        GLES20.glVertexAttribPointer(myAlphaId, 1, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, ((Buffer) myVertexBuffer).position(7));

        // The index count is the index buffer capacity, six per drop.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);
        
        GLES20.glDisableVertexAttribArray(myVertexPositionId);
        GLES20.glDisableVertexAttribArray(myTexCoordId);
        GLES20.glDisableVertexAttribArray(myOrtOffsetId);
        GLES20.glDisableVertexAttribArray(myPeriodId);
        GLES20.glDisableVertexAttribArray(myDeltaYId);
        GLES20.glDisableVertexAttribArray(myAlphaId);
	}
	
	public void setSize(int newWidth, int newHeight) {
		// Example: 1080 by 1920 gives a side of 2202; the buffers are rebuilt only when this
		// truncated side changes.
		int side = (int)Math.sqrt(newWidth * newWidth + newHeight * newHeight);
		if (myLength != side) {
			myLength = side;
			invalidateBuffers();
		}
	}
	
	/**
	 * The value is only stored; doRender reads it every frame, so no rebuild is needed.
	 */
	public void setWindSpeedMs(float value) {
		if (myWindSpeedMs != value) {
			myWindSpeedMs = value;
		}
	}
	
	/**
	 * Density scales the drop count, so the buffers must be rebuilt.
	 */
	public void setDensity(float value) {
		if (myDensity != value) {
			myDensity = value;

			invalidateBuffers();
		}
	}
	
	private void createProgramAndUpload() {
		int vertexShader = ShaderCompiler.compileShader(vsSource, GLES20.GL_VERTEX_SHADER);
        int fragmentShader = ShaderCompiler.compileShader(fsSource, GLES20.GL_FRAGMENT_SHADER);

        myShader = GLES20.glCreateProgram();
        GLES20.glAttachShader(myShader, vertexShader);
        GLES20.glAttachShader(myShader, fragmentShader);
        
        GLES20.glLinkProgram(myShader);
        GLES20.glUseProgram(myShader);
		
		myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
	    myTexCoordId = GLES20.glGetAttribLocation(myShader, "aTexCoord");
	    myOrtOffsetId = GLES20.glGetAttribLocation(myShader, "aOrtOffset");
	    myPeriodId = GLES20.glGetAttribLocation(myShader, "aPeriod");
	    myDeltaYId = GLES20.glGetAttribLocation(myShader, "aDeltaY");
	    myAlphaId = GLES20.glGetAttribLocation(myShader, "aAlpha");
	    
	    myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
		myDataUniform = GLES20.glGetUniformLocation(myShader, "uData");
		myAlphaUniform = GLES20.glGetUniformLocation(myShader, "uAlpha");
	}
	
	private void totalUpdateVertices() {
		// Returns early while both buffers already exist, so extra scheduled validations do no
		// work.
		if (myLength == 0 || (myVertexBuffer != null && myIndexBuffer != null)) return;

		long ticks = (long) ((double)System.currentTimeMillis() / Log2.timeScale);
		
		float width = myLength;
		float height = myLength;
		
		// Example: a side of 2202 at density 1 gives ceil(2202*2202*0.002) = 9698 drops; at
		// density 2 it would be 19396, and the cap below cuts it to 16384.
		int particleCount = (int)Math.ceil(width * height * 0.002f * myDensity);
		// Unsigned short indices address at most 65536 vertices, so one batch holds 16384 drops.
		particleCount = Math.min(particleCount, 65536 / QUAD_VERTEX_COUNT);
		// Quad corners are 1 pixel wide, centered on x and spanning y from 0 to 64, with v 0 at y
		// 0 and v 1 at y 64.
		Point2 p0 = new Point2(-PARTICLE_WIDTH / 2f, 0);
		Point2 p1 = new Point2(PARTICLE_WIDTH / 2f, 0);
		Point2 p2 = new Point2(-PARTICLE_WIDTH / 2f, PARTICLE_HEIGHT);
		Point2 p3 = new Point2(PARTICLE_WIDTH / 2f, PARTICLE_HEIGHT);
		int i, vertexIndex = 0;
		float fullTexWidth = PARTICLE_TILE_COUNT;
		// getNextPowerOfTwo(16) is 16, so texWidth is 1 and each tile is 1/16 wide; k is 0, so u
		// runs from 0 to 0.0625.
		float texWidth = fullTexWidth / getNextPowerOfTwo((int)fullTexWidth);
		float tileWidth = texWidth / PARTICLE_TILE_COUNT;

		float[] vertexData = new float[particleCount * QUAD_VERTEX_COUNT * VERTEX_LENGTH];
		for (i = 0; i < particleCount; i++) {
			// The random speed only changes the period: its factor speed*2+2 ranges from 2 to 4,
			// so the fastest drop cycles up to twice as often as the slowest.
			float speed = (float)Math.random();
			
			int k = 0;

			float u0 = k * tileWidth;
			float u1 = u0 + tileWidth;
			
			float x0 = (float)(Math.random() * width - width / 2);

			// To make drops to start flying from top boundary we increase y boundary by drop length PARTICLE_HEIGHT
			float deltaY = height + PARTICLE_HEIGHT;
			
			// A random phase spreads the drops along the whole travel distance at time 0.
			float startY = (float)Math.random();

			float period = 1f / (deltaY * 1000f / (speed * 2f + 2f));
			
			// Per-drop alpha lies in 0.5..1.
			float a255 = (float)(0.5 + 0.5 * Math.random());
			
			vertexData[vertexIndex++] = p0.x + x0;
			vertexData[vertexIndex++] = p0.y + 0;
			vertexData[vertexIndex++] = u0;
			vertexData[vertexIndex++] = 0;
			vertexData[vertexIndex++] = startY;
			vertexData[vertexIndex++] = period;
			vertexData[vertexIndex++] = deltaY;
			vertexData[vertexIndex++] = a255;

			vertexData[vertexIndex++] = p1.x + x0;
			vertexData[vertexIndex++] = p1.y + 0;
			vertexData[vertexIndex++] = u1;
			vertexData[vertexIndex++] = 0;
			vertexData[vertexIndex++] = startY;
			vertexData[vertexIndex++] = period;
			vertexData[vertexIndex++] = deltaY;
			vertexData[vertexIndex++] = a255;

			vertexData[vertexIndex++] = p2.x + x0;
			vertexData[vertexIndex++] = p2.y + 0;
			vertexData[vertexIndex++] = u0;
			vertexData[vertexIndex++] = 1;
			vertexData[vertexIndex++] = startY;
			vertexData[vertexIndex++] = period;
			vertexData[vertexIndex++] = deltaY;
			vertexData[vertexIndex++] = a255;

			vertexData[vertexIndex++] = x0 + p3.x;
			vertexData[vertexIndex++] = p3.y + 0;
			vertexData[vertexIndex++] = u1;
			vertexData[vertexIndex++] = 1;
			vertexData[vertexIndex++] = startY;
			vertexData[vertexIndex++] = period;
			vertexData[vertexIndex++] = deltaY;
			vertexData[vertexIndex++] = a255;
		}

		// Each quad is two triangles, (0,1,2) and (1,3,2). indexOffset is a short and wraps
		// negative past 32767, but GL reads the same bits as unsigned, so at the 16384 cap the
		// last index is 65535.
		short[] indexData = new short[particleCount * 6];
		// fill in indexes
		short indexOffset = 0;
		int k = 0;
		for (i = 0; i < particleCount; i++) {
			indexData[k++] = (short)((indexOffset) + 0);
			indexData[k++] = (short)((indexOffset) + 1);
			indexData[k++] = (short)((indexOffset) + 2);
			indexData[k++] = (short)((indexOffset) + 1);
			indexData[k++] = (short)((indexOffset) + 3);
			indexData[k++] = (short)((indexOffset) + 2);
			indexOffset += QUAD_VERTEX_COUNT;
		}
		// Direct buffers in native byte order are what GLES20 reads, and positions are reset to 0
		// so drawing starts at the first element.
		ByteOrder nativeOrder = ByteOrder.nativeOrder();
		myIndexBuffer = ByteBuffer.allocateDirect(indexData.length * 2).order(nativeOrder).asShortBuffer();
		myIndexBuffer.put(indexData);
		((Buffer) myIndexBuffer).position(0);
		myVertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(nativeOrder).asFloatBuffer();
		myVertexBuffer.put(vertexData);
		((Buffer) myVertexBuffer).position(0);
	}

	private void invalidate() {
		myValidateAction.schedule();
	}
	
	private void invalidateBuffers() {
		myVertexBuffer = null;
		myIndexBuffer = null;
		myValidateAction.schedule();
	}
	
	@Override
	public void setVisible(boolean value) {
		if (isVisible() == value) return;
		super.setVisible(value);
		if (value) {
			invalidate();
		}
	}
	
	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
	}

	public boolean getEnabled() {
		return myIsEnabled;
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;

		invalidate();
	}

	/**
	 * Rounds up to a power of two by spreading the highest set bit of i-1 into every lower bit and
	 * adding 1: 16 stays 16, and 17 becomes 32.
	 */
	private static int getNextPowerOfTwo(int i) {
		i = i - 1;
		i = i | (i >> 1);
		i = i | (i >> 2);
		i = i | (i >> 4);
		i = i | (i >> 8);
		i = i | (i >> 16);

		return i + 1;
	}
}
