/*
 * Renders a field of animated wave sprites with OpenGL ES 2.0. Quads are scattered at random over
 * a ground trapezoid and scaled by perspective, and the vertex shader animates them from a time
 * uniform. Geometry is built on the CPU into one interleaved float array, copied into a direct
 * FloatBuffer, and drawn through a 16-bit index buffer. Setters mark the data invalid and schedule
 * a deferred validate, which either rebuilds every quad or only resizes the existing ones.
 * doRender draws nothing until both buffers exist, and doInit must run first because it takes the
 * renderer from the stage and compiles the program.
 */
package yo.lib.effects.water;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.render.BaseTexture;
import rs.lib.render.RenderContext;
import rs.lib.render.RenderNode;
import rs.lib.render.ShaderCompiler;
import rs.lib.thread.DeferredAction;

/**
 *  Animated wave particles spread over a trapezoid in perspective.
 */
public class WaveSheet extends RenderNode {
	/**
	 * The texture holds FRAME_COUNT frames side by side, each FRAME_WIDTH by FRAME_HEIGHT pixels,
	 * and the shader steps horizontally across them.
	 */
	private static final int FRAME_COUNT = 40;
	private static final float FRAME_WIDTH = 40.0f;
	private static final float FRAME_HEIGHT = 8.0f;

	private static final int QUAD_VERTEX_COUNT = 4;
	private static final int INDEX_COUNT_PER_QUAD = 6;
	/**
	 * The shader reads only the first five floats. The sixth slot is written only on the first
	 * vertex of each quad.
	 */
	private static final int VERTEX_LENGTH = 6; // aVertexPosition, aTexCoord, aParticleStartPhase, distance scale

	private final BaseTexture myTexture;
	private int myMatrixUniform;
	private int myParticleStartPhaseId;
	private int myTexCoordId;
	
	// uniform
	private int myConstantTimeUniform;
	private int myConstantFrameWidthUniform;
	private int myConstantPeriodMsUniform;
	private int myConstantFrameCountUniform;
	private int myConstantWaveShiftXDiameterUniform;
	private int myColorVectorUniform;

	private ShortBuffer myIndexBuffer;

	private float[] myVertices;
	// shader code:

	private String mySourceVS = 
		"uniform float uTime;" +
		"uniform float uFrameWidth;" +
		"uniform float uFrameCount;" +
		"uniform float uPeriodMs;" +
		"uniform float uWaveShiftXDiameter;" +
		
		"attribute vec2 aVertexPosition;" +
		"attribute vec2 aTexCoord;" +
		"attribute float aParticleStartPhase;" +
		
		"uniform mat4 uMVMatrix;" +
		
		"varying vec2 vTexCoord;" +

		"float particleTime;" +
		"float t;" +
        "float index;" +
        "float frameIndex;" +
        "float xShift;" +
		
		"void main(void) {" +

		// find normalized time position [0,1]
        "particleTime = uTime - aParticleStartPhase;" +
        "t = fract(particleTime / uPeriodMs);" +
        "index = floor(particleTime / uPeriodMs);" +
        "frameIndex = floor(t * uFrameCount);" +
        
        "vTexCoord.x = aTexCoord.x + frameIndex * uFrameWidth;" +
        "vTexCoord.y = aTexCoord.y;" +

        "xShift = fract(index * 0.168072918392173) * uWaveShiftXDiameter;" +
        
        "gl_Position = uMVMatrix * vec4(aVertexPosition.x + xShift, aVertexPosition.y, 1.0, 1.0);" +
        
		"}";

	/**
	 * Multiplies every texel by uColor, which doRender fills from myColorVector.
	 */
	private String mySourceFS = 
			"precision mediump float;" +
			
			"varying vec2 vTexCoord;" +
			"uniform sampler2D uTexture;" +
			"uniform vec4 uColor;" +
			
			"void main(void) {" +
			"gl_FragColor = texture2D(uTexture, vTexCoord) * uColor;" +
			"}"
			;

	// time params
	public float periodMs = 1000;
	
	// geometry params
	public float waveShiftXDiameter = 120;
	
	// color params
	public float[] ctVector = ColorTransform.createIdentity();
	/**
	 * Starts as opaque white. ctVectorUpdated() changes only the RGB entries, so alpha stays 1.
	 */
	private float[] myColorVector = new float[] {1f, 1f, 1f, 1f};

	// space params
	private float myFocalLength = 50;
	private float myEyeY = 80;
	private float myFrontScreenWidth = 100;
	private float myFrontWidth = 100;
	private float myBackWidth = 0;
	private float myFrontZ = 0;
	private float myBackZ = 100;
	/**
	 * Scales the particle count in totalUpdateWaves(). With the defaults, n = round((300 - 100) *
	 * (100 - 0) * 0.001) = 20.
	 */
	private float myDensity = 0.001f;
	private float myAmplitude = 1;
	private float myAmplitudeScale = 1;
	private float myWaveIdentityScale = 1;

	/**
	 * When false, doRender keeps sending the last sampled time, so the waves freeze in place
	 * instead of disappearing.
	 */
	public boolean play      = false;
	 
	private DeferredAction myValidateAction;

	private int myVertexPositionId;
	
	private FloatBuffer myVertexBuffer;
	private long myPrevTime = 0;
	
	private RenderContext myRenderer;
	
	private int myShader;
	private boolean myIsEnabled = true;
	private boolean myIsAllInvalid = false;
	private boolean myIsVertexCoordinatesInvalid = false;

	private boolean myIsInitialized = false;
	private float myTextureHeight;
	private float myTextureWidth;
	
	public WaveSheet(BaseTexture texture) {

		// The same divisor is used in doRender, so the stored time and the live time share one
		// scale.
		myPrevTime = (long)(System.currentTimeMillis() / rs.lib.Log2.msPerUnit);
		
		myTexture = texture;

		// validate runs through this deferred action, and the setters call schedule() on it
		// instead of rebuilding on the spot.
		myValidateAction = new DeferredAction(validate, "WaveSheet");
	}

	@Override
	public void doInit() {
		myRenderer = stage.renderer;
	
		// A stage without a renderer cannot draw, so init fails loudly here rather than failing
		// later in doRender.
		if (myRenderer == null) {
			throw new RuntimeException("myRenderer is null");
		}

		myIsInitialized = true;

		// The program must exist before invalidateAll() schedules the geometry that doRender will
		// feed to it.
		createProgramAndUpload();
		
		invalidateAll();
	}
	
	@Override
	protected void doDispose() {
		// Disabling drops the vertex data and both buffers, and any validate that still runs
		// returns at its first check.
		play = false;
		setEnabled(false);

		myVertices = null;
		
		myValidateAction.enqueue();
		myValidateAction.release();
		myValidateAction = null;
		
		super.doDispose();
	}

	@Override
	public void doRender(float[] matrix) {
		// Draws nothing while geometry is pending, which is the case after invalidateAll() or
		// setEnabled(false) nulls the buffers, or when bindBaseTexture(myTexture, 2) returns
		// false.
		if ((myVertexBuffer == null) || (myIndexBuffer == null) || !bindBaseTexture(myTexture, 2)) {
			return;
		}
		
		// check verteces
		if ((myVertexBuffer == null) || (myIndexBuffer == null)) {
			Log2.error("unexpected myVertexBuffer or myIndexBuffer is null");
			return;
		}

		// check myShader
		if (!myIsInitialized) {
			Log2.error("WaveSheet is not initialized, this.hashCode=" + this.hashCode());
			return;
		}

		GLES20.glUseProgram(myShader);
		
		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// myShader V Vertex Attributes
		GLES20.glEnableVertexAttribArray(myVertexPositionId);
		GLES20.glEnableVertexAttribArray(myTexCoordId);
		GLES20.glEnableVertexAttribArray(myParticleStartPhaseId);
		
		// stride is in bytes, 4 bytes per float
		GLES20.glVertexAttribPointer(myVertexPositionId, 2, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, myVertexBuffer.position(0));
		GLES20.glVertexAttribPointer(myTexCoordId, 2, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, myVertexBuffer.position(2));
		GLES20.glVertexAttribPointer(myParticleStartPhaseId, 1, GLES20.GL_FLOAT, false, 4 * VERTEX_LENGTH, myVertexBuffer.position(4));
		
		long nowMs = (long)(System.currentTimeMillis() / rs.lib.Log2.msPerUnit);
		// While paused, the previous time is reused, so myPrevTime only advances when play is
		// true.
		if (! play) nowMs = myPrevTime; 
		myPrevTime = nowMs;		

		// wrap the time to one hour
		nowMs = nowMs % 3600000L;

		// For example, a texture 1600 pixels wide gives 40 / 1600 = 0.025, so the 40 frames span
		// its full width.
		float texFrameWidth = FRAME_WIDTH / myTexture.getWidth(); 
		
        // uniform
		GLES20.glUniform1f(myConstantTimeUniform, nowMs);
		GLES20.glUniform1f(myConstantFrameWidthUniform, texFrameWidth);
		GLES20.glUniform1f(myConstantFrameCountUniform, FRAME_COUNT);
		GLES20.glUniform1f(myConstantPeriodMsUniform, periodMs);
		GLES20.glUniform1f(myConstantWaveShiftXDiameterUniform, waveShiftXDiameter);
		
		GLES20.glUniform4f(myColorVectorUniform, myColorVector[0], myColorVector[1], myColorVector[2], myColorVector[3]);

		// The index count equals n * 6, which is two triangles per quad.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);
		
		GLES20.glDisableVertexAttribArray(myVertexPositionId);
		GLES20.glDisableVertexAttribArray(myTexCoordId);
		GLES20.glDisableVertexAttribArray(myParticleStartPhaseId);
	}
	
	/**
	 * Invalidate all
	 */
	private void invalidateAll() {
		// Nulling the buffers stops doRender from drawing stale geometry until validate rebuilds
		// it.
		myIsAllInvalid = true;
		
		myVertexBuffer = null;
		myIndexBuffer = null;
		
		myValidateAction.schedule();
	}
	
	/**
	 * Total update of waves
	 */
	private void totalUpdateWaves() {
		// Applies the perspective widths. With focal length 50, screen width 100, front Z 0 and
		// back Z 100, the front width is 100 and the back width is 300, so dw = 100 and
		// addWidthByZ = 1.
		myFrontWidth = myFrontScreenWidth * (myFocalLength + myFrontZ) / myFocalLength;
		myBackWidth =  myFrontScreenWidth * (myFocalLength + myBackZ) / myFocalLength;
		
		float dz = myBackZ - myFrontZ;
		float dw = (myBackWidth - myFrontWidth) / 2.0f;
		float addWidthByZ = dw / dz;  // how much width to add for 1 unit of z-axis
		
		// calculate number of particles inside trapezoid
		//
		int n = Math.round( (myBackWidth - myFrontWidth) * (myBackZ - myFrontZ) * myDensity );
		
		// With no particles, validate still clears the flags, so the sheet stays empty until
		// another invalidateAll(). Index values run from 0 to 4n - 1 and must fit in 16 bits,
		// which holds for n up to 16384.
		if (n == 0) {
			Log2.error("WaveSheet, n=0");
			return;
		}
		
		float texFrameWidth = FRAME_WIDTH / myTexture.getWidth(); 
		float texFrameHeight = FRAME_HEIGHT / myTexture.getHeight();  


		myTextureWidth = FRAME_WIDTH;
		myTextureHeight = FRAME_HEIGHT;
		
		// The vertical offset of the front edge. With myFrontZ 0 it is 0, so quads at the front
		// get y1 = 0.
		float dy = myEyeY * (1 - myFocalLength / (myFocalLength + myFrontZ));  

		// 4 vertices per quad, 6 floats per vertex: position x and y, texture x and y, particle start phase, distance scale
		myVertices = new float[n * QUAD_VERTEX_COUNT * VERTEX_LENGTH];
		int vi = 0; // index in Vertex Buffer

		for (int quadIndex = 0; quadIndex < n; quadIndex++) {

			// place the random point in the left or the right side part of the trapezoid
			float randX = (float)(Math.random() * (myFrontWidth + myBackWidth) / 2.0f);  // 0 .. maxWidth -- along ground
			float z = (float)(Math.random() * dz);
			if ( randX < dw - z * addWidthByZ ) {
				randX += myFrontWidth / 2.0f;
				z = myBackZ - z;
			}
			else {
				randX -= myBackWidth / 2.0f;
				z = myFrontZ + z;
			}
			
			// Perspective shrink factor. With focal length 50 it is 1 at z 0 and 1/3 at z 100.
			float scale = myFocalLength / (z + myFocalLength);
				
			// Half the shift diameter is subtracted because the shader adds a shift from 0 up to
			// waveShiftXDiameter, which centers the sideways motion on the sampled point.
			float x1 = (
				randX * scale - waveShiftXDiameter / 2.0f 
			);
			// With the defaults, a quad at z 100 gets y1 = -80 * (1 - 1/3) = -53.3. A quad at the
			// front gets 0.
			float y1 = (
				-myEyeY * (1.0f - scale) + dy 
			);

			float distanceScale = myAmplitudeScale * myWaveIdentityScale * scale;

			float w = myTextureWidth * distanceScale;
			float h = myTextureHeight * distanceScale;

			// Start phases range over periodMs * 1000 time units, so particles sit in different
			// cycles and take different sideways shifts.
			float phase = (float)( Math.random() * periodMs * 1000.0f );

			// 1 bottom left
			// vertex    x, y                        
			myVertices[vi++] = 0 + x1;           
			myVertices[vi++] = 0 + y1; 
			// texture   x, y
			myVertices[vi++] = 0;             
			myVertices[vi++] = 0;
			// particle start phase
			myVertices[vi++] = phase;
			// distance scale, read back in updateVertexCoordinates()
			myVertices[vi++] = scale;
			
			// 2 bottom right
			myVertices[vi++] = 0 + x1 + w;           
			myVertices[vi++] = 0 + y1; 
			//
			myVertices[vi++] = 0 + texFrameWidth;
			myVertices[vi++] = 0;
			//
			myVertices[vi++] = phase;
			// Skips the distance-scale slot, because only the first vertex of a quad stores it.
			vi++;

			// 3 upper left
			myVertices[vi++] = 0 + x1;           
			myVertices[vi++] = 0 + y1 + h;
			//
			myVertices[vi++] = 0;	
			myVertices[vi++] = 0 + texFrameHeight;	
			//
			myVertices[vi++] = phase;
			vi++;
			
			// 4 upper right
			myVertices[vi++] = 0 + x1 + w;           
			myVertices[vi++] = 0 + y1 + h;
			// 
			myVertices[vi++] = 0 + texFrameWidth;
			myVertices[vi++] = 0 + texFrameHeight;	
			//
			myVertices[vi++] = phase;
			vi++;
		}

		// The vertex buffer is created before the index buffer. doRender needs both, so nothing
		// draws until this method finishes.
		uploadVertices();

		// create index buffer
		// index 2 bytes per element
		
		short[] indexes = new short[n * INDEX_COUNT_PER_QUAD];
		int ii = 0;  // index in index buffer
		
		int quadIndex = 0;
		// Vertices are ordered bottom-left, bottom-right, upper-left, upper-right, so each quad
		// becomes triangles (0,1,2) and (1,3,2).
		for (int qi = 0 ; qi < n; qi++) {
			indexes[ii++] = (short) (quadIndex + 0);  
			indexes[ii++] = (short) (quadIndex + 1);
			indexes[ii++] = (short) (quadIndex + 2);
			indexes[ii++] = (short) (quadIndex + 1);	
			indexes[ii++] = (short) (quadIndex + 3);	
			indexes[ii++] = (short) (quadIndex + 2);
			
			quadIndex += QUAD_VERTEX_COUNT;
		}

        ByteOrder byteOrder = ByteOrder.nativeOrder();
		// Uses a direct buffer in native byte order at 2 bytes per short, as GLES20 expects for
		// client-side index arrays.
		myIndexBuffer = ByteBuffer.allocateDirect(indexes.length * 2).order(byteOrder).asShortBuffer();

		myIndexBuffer.put(indexes);
		myIndexBuffer.position(0);
	}

	/**
	 * Recalculate the vertex coordinates after an amplitude change
	 */
	private void updateVertexCoordinates() {
		// Keeps each quad's bottom-left corner and rebuilds the other three corners from the
		// stored scale. For example, with scale 0.5, amplitude 2 and identity scale 1, the
		// distance scale is 1, so the quad becomes 40 by 8. It relies on myTextureWidth and
		// myTextureHeight set by an earlier totalUpdateWaves().
		int n;
		
		if (myVertices == null) {
			Log2.error("WaveSheet.updateVertexCoordinates(), myVertices missing");
			return;
		}

		// update existing verteces, each quad takes QUAD_VERTEX_COUNT * VERTEX_LENGTH floats

		n = (int)(myVertices.length / (QUAD_VERTEX_COUNT * VERTEX_LENGTH * 1.0f));
		
		int vi = 0;
		float x, y, distanceScale;
		float w, h;
		for (int quadIndex = 0; quadIndex < n; quadIndex++) {

			// bottom left vertex
			x = myVertices[vi + 0] + 0;
			y = myVertices[vi + 1];
			
			distanceScale = myVertices[vi + 5]; 
			
			Log2.log("update, distanceScale=" + distanceScale);
			
			distanceScale *= (myAmplitudeScale * myWaveIdentityScale);

			w = myTextureWidth * distanceScale;
			h = myTextureHeight * distanceScale;

			x += w;           
			y += h;

			// bottom right vertex, change x
			vi = vi + VERTEX_LENGTH;
			myVertices[vi + 0] = x;

			// upper left vertex, change y
			vi = vi + VERTEX_LENGTH;
			myVertices[vi + 1] = y;

			// upper right vertex, change x and y
			vi = vi + VERTEX_LENGTH;
			myVertices[vi + 0] = x;
			myVertices[vi + 1] = y;

			vi = vi + VERTEX_LENGTH;
		}
		
		// The vertex count is zero only for an empty array, and then the upload is skipped.
		int count = (int)Math.floor( myVertices.length / 6);

		if (count != 0) {
			uploadVertices();
		}
	}
	
	/**
	 * Allocates a new direct buffer at 4 bytes per float on each call, replacing the one doRender
	 * reads.
	 */
	private void uploadVertices() {
        ByteOrder byteOrder = ByteOrder.nativeOrder();
		myVertexBuffer = ByteBuffer.allocateDirect(myVertices.length * 4).order(byteOrder).asFloatBuffer();
		
		myVertexBuffer.put(myVertices);
		myVertexBuffer.position(0);

	}
	
	private Runnable validate = new Runnable() {
		@Override
		public void run() {
			// Returning early leaves the dirty flags set. setEnabled(true) and setVisible(true)
			// call invalidateAll() anyway.
			if (!myIsEnabled) return;
			if (!isVisible()) return;
			
			// A full rebuild takes precedence over a resize, and both flags are cleared
			// afterwards.
			if (myIsAllInvalid) {
				totalUpdateWaves();
			}
			else
			if (myIsVertexCoordinatesInvalid) {
				updateVertexCoordinates();
			}
			
			myIsAllInvalid = false;
			myIsVertexCoordinatesInvalid = false;
		}
	};
	
	/**
	 * The attribute and uniform names looked up below must match the shader sources exactly.
	 */
	private void createProgramAndUpload() {

		// compile shaders
		int vshader = ShaderCompiler.compileShader(mySourceVS, GLES20.GL_VERTEX_SHADER);
		int fshader = ShaderCompiler.compileShader(mySourceFS, GLES20.GL_FRAGMENT_SHADER);
		myShader = GLES20.glCreateProgram();
		
		GLES20.glAttachShader(myShader, vshader);
		GLES20.glAttachShader(myShader, fshader);
		GLES20.glLinkProgram(myShader);
		GLES20.glUseProgram(myShader);

		// assign attributes
		myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
		myTexCoordId = GLES20.glGetAttribLocation(myShader, "aTexCoord");
		myParticleStartPhaseId = GLES20.glGetAttribLocation(myShader, "aParticleStartPhase");
		
		// assign uniforms
		myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
		myConstantTimeUniform = GLES20.glGetUniformLocation(myShader, "uTime");
		myConstantFrameWidthUniform = GLES20.glGetUniformLocation(myShader, "uFrameWidth");
		myConstantFrameCountUniform = GLES20.glGetUniformLocation(myShader, "uFrameCount");
		myConstantPeriodMsUniform = GLES20.glGetUniformLocation(myShader, "uPeriodMs");
		myConstantWaveShiftXDiameterUniform = GLES20.glGetUniformLocation(myShader, "uWaveShiftXDiameter");		
		myColorVectorUniform = GLES20.glGetUniformLocation(myShader, "uColor");		
		
	}	

	/**
	 * For each RGB channel, adds ctVector entry i and entry i + 4. Changes to ctVector reach
	 * uColor only through this call.
	 */
	public void ctVectorUpdated()
	{
		myColorVector[0] = ctVector[0] + ctVector[4];
		myColorVector[1] = ctVector[1] + ctVector[5];
		myColorVector[2] = ctVector[2] + ctVector[6];
	}

    @Override
    public void setVisible(boolean value) {
   
    	boolean isVisible = isVisible();
    	if (isVisible == value) return;
    	
    	super.setVisible(value);

    	// validate skips its work while the sheet is hidden, so showing it again forces a full
    	// rebuild. Hiding it keeps the current buffers.
    	if (value) {
    		
    		invalidateAll();
    	}
    }
	
    public boolean isEnabled() {
    	return myIsEnabled;
    }
    
    /**
     * Disabling drops all geometry. Enabling rebuilds from scratch, with new random positions and
     * phases.
     */
    public void setEnabled(boolean value) {
    	if (myIsEnabled == value) return;

    	myIsEnabled = value;
    	
    	if (! myIsEnabled) {
    		if (myVertexBuffer != null) myVertexBuffer = null;
    		if (myIndexBuffer != null) myIndexBuffer = null;
    		myVertices = null;
    	}
    	else {
    		invalidateAll();
    	}
    }
	
	/**
	 * 
	 * @param value
	 */
	public void setAmplitude(float value) {
		if (myAmplitude == value) return;
		
		// Changes smaller than 0.1 are ignored: going from 1 to 1.05 does nothing, while 1.2
		// applies. Quads are only resized, never repositioned.
		if (Math.abs(myAmplitudeScale - value) < 0.1f) return;
		
		myAmplitude = value;
		myAmplitudeScale = value;
		
		// update wave amplitudes
		myIsVertexCoordinatesInvalid = true;
		myValidateAction.schedule();
	}
	
	public void setWaveIdentityScale(float value) {
		// Unlike amplitude, this triggers a full rebuild, so positions are randomized again.
		if (myWaveIdentityScale == value) return;
		
		myWaveIdentityScale = value;
		
		invalidateAll();
	}
	
	public float getWaveIdentityScale() {
		return myWaveIdentityScale;
	}
	
	/**
	 * 
	 * @param value
	 */
	public void setEyeY(float value) {
		// Like the other geometry setters below, this schedules a full rebuild that randomizes
		// every quad again.
		if (myEyeY == value) return;
		
		myEyeY = value;
		invalidateAll();
	}
	
	public float getEyeY() {
		return myEyeY;
	}
	
	/**
	 * 
	 * @param value
	 */
	public void setFocalLength(float value) {
		if (myFocalLength == value) return;
		
		myFocalLength = value;
		invalidateAll();
	}
	
	public float getFocalLength() {
		return myFocalLength;
	}
	
	/**
	 * 
	 * @param value
	 */
	public void setFrontScreenWidth(float value) {
		if (myFrontScreenWidth == value) return;
		
		myFrontScreenWidth = value;
		invalidateAll();
	}
	
	/**
	 * 
	 * @param value
	 */
	public void setBackWidth(float value) {
		if (myBackWidth == value) return;
		
		myBackWidth = value;
		invalidateAll();
	}
	
	
	/**
	 * 
	 * @param value
	 */
	public void setFrontZ(float value) {
		if (myFrontZ == value) return;
		
		myFrontZ = value;
		invalidateAll();
	}
	
	/**
	 * Set back Z
	 * @param value
	 */
	public void setBackZ(float value) {
		if (myBackZ == value) return;
		
		myBackZ = value;
		invalidateAll();
	}
	
	public float getFrontZ() {
		return myFrontZ;
	}
	
	public float getBackZ() {
		return myBackZ;
	}
	
	/**
	 * 
	 * @param value
	 */
	public void setDensity(float value) {
		if (myDensity == value) return;

		// Changes smaller than 0.00001 are ignored, which avoids a full rebuild for tiny
		// adjustments.
		if (Math.abs(myDensity - value) < 0.00001) return;
		
		myDensity = value;
		invalidateAll();
	}
	
	public float getDensity() {
		return myDensity;
	}
	
	public float getAmplitude() {
		return myAmplitude;
	}
	
}
