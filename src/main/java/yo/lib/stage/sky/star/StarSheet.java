/*
 * Draws a field of blinking stars as textured quads in a single GLES 2.0 indexed draw call. The GL
 * program is built in doInit. Geometry is generated on the CPU lazily: invalidate() drops both
 * buffers and schedules the deferred validate runnable. That runnable rebuilds them only while the
 * sheet is enabled and visible and its width is non-zero. Until then doRender draws nothing. Each
 * vertex carries position, texture coordinate, blink start phase, blink period and base alpha. The
 * vertex shader turns these and a time uniform into a per-star alpha, which the fragment shader
 * multiplies into the texture colour.
 */
package yo.lib.stage.sky.star;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.Log2;
import rs.lib.render.BaseTexture;
import rs.lib.render.RenderNode;
import rs.lib.render.ShaderCompiler;
import rs.lib.thread.DeferredAction;

public class StarSheet extends RenderNode {
	private int myShader;
	private int myMatrixUniform;
	private int myVertexPositionId;
	private int myParticleStartPhaseId;
	private int myParticlePeriodId;
	private int myParticleAlphaId;
	private int myTexCoordId;
	private int myConstantTimeUniform;
	private int myConstantBlinkPeriodUniform;
	private int myConstantAlphaUniform;
	private BaseTexture myTexture;
	private int myWidth;
	private int myHeight;
	private FloatBuffer myVertexBuffer;
	private ShortBuffer myIndexBuffer;
	private DeferredAction myValidateAction;
	private boolean myIsEnabled = true;
	private float myAlpha = 1;
	public boolean play = false;
	private final static int PARTICLE_SIZE = 8;
	/**
	 * Floats per vertex, in order x, y, u, v, startPhase, period, alpha, which gives a 28-byte
	 * stride.
	 */
	private final static int VERTEX_LENGTH = 7;
	private final static int QUAD_VERTEX_COUNT = 4;
	private static final int INDEX_COUNT_PER_QUAD = 6;

	public StarSheet () {
		myValidateAction = new DeferredAction(validate, "StarSheet");
	}
	
	@Override
	public void doInit() {
		createProgramAndUpload();
		invalidate();
	}

	@Override
	protected void doDispose() {
		// Disabling first means the validate scheduled by invalidate() will skip rebuilding.
		setEnabled(false);
		super.doDispose();
	}

	@Override
	public void doRender(float[] mvMatrix) {
		// Drawing is skipped while the geometry is absent or the texture cannot be bound to unit
		// 1.
		if (myVertexBuffer == null || myIndexBuffer == null || !bindBaseTexture(myTexture, 1)) return;
		
		GLES20.glUseProgram(myShader);

		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, mvMatrix, 0);

		GLES20.glEnable(GLES20.GL_BLEND);

		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		GLES20.glEnableVertexAttribArray(myVertexPositionId);
		GLES20.glEnableVertexAttribArray(myTexCoordId);
		GLES20.glEnableVertexAttribArray(myParticleStartPhaseId);
		GLES20.glEnableVertexAttribArray(myParticlePeriodId);
		GLES20.glEnableVertexAttribArray(myParticleAlphaId);
		// position(n) moves the shared float buffer to each attribute's float offset within the
		// vertex, so the five pointers read interleaved data from one buffer.
		GLES20.glVertexAttribPointer(myVertexPositionId, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH*4, myVertexBuffer.position(0));
		GLES20.glVertexAttribPointer(myTexCoordId, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH*4, myVertexBuffer.position(2));
		GLES20.glVertexAttribPointer(myParticleStartPhaseId, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH*4, myVertexBuffer.position(4));
		GLES20.glVertexAttribPointer(myParticlePeriodId, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH*4, myVertexBuffer.position(5));
		GLES20.glVertexAttribPointer(myParticleAlphaId, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH*4, myVertexBuffer.position(6));
		// Time is wrapped to 3,600,000 units. That stays below 2^24, so whole values remain exact
		// when passed as a float uniform.
		long systemTimeMillis = (long)(System.currentTimeMillis()/ Log2.TIME_UNIT);
		int sec = 3600;
		
		systemTimeMillis %= sec*1000;
		GLES20.glUniform1f(myConstantTimeUniform, systemTimeMillis);
		// Star periods are 15000–30000 units, so the 1000-unit blink occupies the first 1/15 to
		// 1/30 of each cycle.
		GLES20.glUniform1f(myConstantBlinkPeriodUniform, 1000);
		GLES20.glUniform1f(myConstantAlphaUniform, myAlpha);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);

		GLES20.glDisableVertexAttribArray(myVertexPositionId);
		GLES20.glDisableVertexAttribArray(myTexCoordId);
		GLES20.glDisableVertexAttribArray(myParticleStartPhaseId);
		GLES20.glDisableVertexAttribArray(myParticlePeriodId);
		GLES20.glDisableVertexAttribArray(myParticleAlphaId);
	}
	
	/**
	 * t is the star's position within its own cycle, shifted by its start phase. While t < tBlink,
	 * alpha follows 2·|t/tBlink − 0.5|, dipping from full to 0 at mid-blink and back. Afterwards
	 * it stays at base alpha × uAlpha. Example: period 20000 gives tBlink 0.05, and t = 0.025
	 * gives alpha 0.
	 */
	private static final String mySourceVS = ""
			+"uniform float uTime;" 
			+"uniform float uBlinkPeriod;" 
			+"uniform float uAlpha;" 
			+"attribute vec2 aVertexPosition;" 
			+"attribute vec2 aTexCoord;" 
			+"attribute float aParticleStartPhase;" 
			+"attribute float aParticlePeriod;" 
			+"attribute float aParticleAlpha;" 
			+"uniform mat4 uMVMatrix;" 
			+"varying vec2 vTexCoord;" 
			+"varying float vAlpha;"
			+"float particleTime;"
			+"float t;"
			+"float tBlink;"
			+"void main(void) {"
			+"gl_Position = uMVMatrix * vec4(aVertexPosition.x, aVertexPosition.y, 1.0, 1.0);" 
			+"vTexCoord = aTexCoord;"
			+"particleTime = uTime - aParticleStartPhase;"
			+"t = fract(particleTime / aParticlePeriod);"
			+"tBlink = uBlinkPeriod / aParticlePeriod;"
			+"vAlpha = 2.0 * abs(t / tBlink - 0.5) * aParticleAlpha * uAlpha;"
			+"if (t >= tBlink) vAlpha = aParticleAlpha * uAlpha;"
			+"}";
 
	/**
	 * Tints the sampled texel by the per-vertex alpha, leaving RGB unchanged.
	 */
	private static final String mySourceFS = ""
			+"precision mediump float;"
			+"varying vec2 vTexCoord;"
			+"varying float vAlpha;"
			+"uniform sampler2D uTexture;"
			+"void main(void) {" 
			+"gl_FragColor = texture2D(uTexture, vTexCoord) * vec4(1, 1, 1, vAlpha);" 
			+"}"
 		;
	
	/**
	 * Attribute and uniform locations are cached here for doRender. This must run on the GL
	 * thread, which is why it is called from doInit.
	 */
	private void createProgramAndUpload() {
		int vshader = ShaderCompiler.compileShader(mySourceVS, GLES20.GL_VERTEX_SHADER);
		int fshader = ShaderCompiler.compileShader(mySourceFS, GLES20.GL_FRAGMENT_SHADER);

		myShader = GLES20.glCreateProgram();
		GLES20.glAttachShader(myShader, vshader);
		GLES20.glAttachShader(myShader, fshader);

		GLES20.glLinkProgram(myShader);
		GLES20.glUseProgram(myShader);

		myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
		myTexCoordId = GLES20.glGetAttribLocation(myShader, "aTexCoord");
		myParticleStartPhaseId = GLES20.glGetAttribLocation(myShader, "aParticleStartPhase");
		myParticlePeriodId = GLES20.glGetAttribLocation(myShader, "aParticlePeriod");
		myParticleAlphaId = GLES20.glGetAttribLocation(myShader, "aParticleAlpha");
		myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
		myConstantTimeUniform = GLES20.glGetUniformLocation(myShader, "uTime");
		myConstantBlinkPeriodUniform = GLES20.glGetUniformLocation(myShader, "uBlinkPeriod");
		myConstantAlphaUniform = GLES20.glGetUniformLocation(myShader, "uAlpha");
	}
	
	public void setSize(int width, int height) {
		// Geometry is only invalidated when either dimension actually changes.
		if (myWidth != width || myHeight != height) {
			myWidth = width;
			myHeight = height;
			invalidate();
		}
	}
	
	private final Runnable validate = new Runnable() {
		@Override
		public void run() {
			// When disabled or hidden the buffers stay null, so nothing renders until a later
			// invalidate() rebuilds them.
			if (myIsEnabled && isVisible()) {
				totalUpdateVertices();
			}
		}
	};

	
	private void totalUpdateVertices() {
		// The buffers are built once; they are only rebuilt after invalidate() nulls them.
		if (myWidth == 0) return;
		if (myVertexBuffer != null && myIndexBuffer != null) return;
		int area = myWidth*myHeight;
		if (area < 0) {
			Log2.log("StarSheet, area is negative, area="+area+", skipped");
			return;
		}

		float maxX = myWidth;
		float maxY = myHeight;
		float particleDensity = 0.002f;
		// Density is 0.002 stars per square pixel. For example, 800 × 600 gives 960 stars, which
		// means 3840 vertices and 5760 indices.
		int particleCount = (int)Math.floor(area*particleDensity);
		if (particleCount == 0) {
			return;
		}

		float[] vertices = new float[particleCount*QUAD_VERTEX_COUNT*VERTEX_LENGTH];
		int z = 0;
		for (int i = 0; i < particleCount; i++) {
			// Corners land on whole pixels inside the sheet.
			float x0 = (int)Math.floor(maxX*Math.random());
			float y0 = (int)Math.floor(maxY*Math.random());
			float random1 = (float)Math.random();
			float random2 = (float)Math.random();
			// The period is 15000–30000 time units. The start phase is a random fraction of it, so
			// stars blink out of step.
			float period = (int)(1000*(15+random1*15));
			float startPhase = random2*period;
			float particleSize = (float)(1 + Math.random()*2);
			float alpha = 1;
			// This reuses random2. Stars whose start phase falls in the last 5% of their period
			// keep alpha 1, and the rest get 0.3–1.
			float rnd = random2;
			if (rnd < 0.95f) {
				alpha = (float)(0.3f + Math.random()*0.7f);
			}
			// Four corners of a 1–3 px square, with texture coordinates spanning 0..1.
			vertices[z++] = x0; 
			vertices[z++] = y0;
			vertices[z++] = 0;
			vertices[z++] = 0;
			vertices[z++] = startPhase;
			vertices[z++] = period;
			vertices[z++] = alpha;

			vertices[z++] = x0 + particleSize; 
			vertices[z++] = y0;
			vertices[z++] = 1;
			vertices[z++] = 0;
			vertices[z++] = startPhase;
			vertices[z++] = period;
			vertices[z++] = alpha;
			
			vertices[z++] = x0; 
			vertices[z++] = y0 + particleSize;
			vertices[z++] = 0;
			vertices[z++] = 1;
			vertices[z++] = startPhase;
			vertices[z++] = period;
			vertices[z++] = alpha;
			
			vertices[z++] = x0 + particleSize; 
			vertices[z++] = y0 + particleSize;
			vertices[z++] = 1;
			vertices[z++] = 1;
			vertices[z++] = startPhase;
			vertices[z++] = period;
			vertices[z++] = alpha;
		}
		
		short[] indexes = new short[particleCount*INDEX_COUNT_PER_QUAD];
		int idx = 0;
		int offset = 0;
		for (int i = 0; i < particleCount; i++) {
			// Two triangles per quad, (0,1,2) and (1,3,2), sharing the 1–2 diagonal.
			indexes[idx++] = (short)(offset + 0); 
			indexes[idx++] = (short)(offset + 1);
			indexes[idx++] = (short)(offset + 2);
			indexes[idx++] = (short)(offset + 1); 
			indexes[idx++] = (short)(offset + 3);
			indexes[idx++] = (short)(offset + 2);
			
			offset += QUAD_VERTEX_COUNT;
			// Indexes are 16-bit and drawn as GL_UNSIGNED_SHORT, which addresses at most 65536
			// vertices, i.e. 16384 quads.
			offset = (short)offset;
		}

		ByteOrder order = ByteOrder.nativeOrder();
		// GLES client-side arrays need direct buffers in native byte order. They use 2 bytes per
		// short and 4 bytes per float.
		myIndexBuffer = ByteBuffer.allocateDirect(2*indexes.length).order(order).asShortBuffer();
		myIndexBuffer.put(indexes);
		myIndexBuffer.position(0);

		myVertexBuffer = ByteBuffer.allocateDirect(4*vertices.length).order(order).asFloatBuffer();
		if (myVertexBuffer == null) Log2.log("myVertexBuffer is null");
		myVertexBuffer.put(vertices);
		myVertexBuffer.position(0);
	}

	private void invalidate() {
		// Nulling both buffers makes doRender skip and allows totalUpdateVertices to rebuild.
		myVertexBuffer = null;
		myIndexBuffer = null;
		myValidateAction.schedule();
	}

	@Override
	public void setVisible(boolean isVisible) {
		// validate skips while hidden, so becoming visible schedules a rebuild.
		if (isVisible() == isVisible) return;
		super.setVisible(isVisible);
		if (isVisible) {
			invalidate();
		}
	}

	public boolean getEnabled() {
		return myIsEnabled;
	}
	
	public void setEnabled(boolean isEnabled) {
		if (myIsEnabled == isEnabled) return;
		myIsEnabled = isEnabled;
		invalidate();
	}
	
	@Override
	public void setAlpha(float alpha) {
		myAlpha = alpha;
	}

	public void setTexture(BaseTexture texture) {
		// A new texture invalidates the geometry, so the sheet rebuilds before it draws again.
		if (myTexture == texture) return;
		myTexture = texture;
		invalidate();
	}
}
