/*
 * Renders falling flakes as one batch of textured quads whose vertical motion is computed in the
 * vertex shader from a single time-driven uniform. Setters that change geometry call invalidate,
 * which drops the buffers and schedules validate. validate rebuilds the buffers only while the
 * sheet is enabled and visible, and doRender draws nothing until they exist. Each frame doRender
 * turns wind into a sheet rotation and a fall speed, and advances the clock only while playing.
 * doInit must run first so that the program and its locations exist.
 */
package yo.lib.stage.cover.snow;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.render.BaseTexture;
import rs.lib.render.RenderNode;
import rs.lib.render.ShaderCompiler;
import rs.lib.thread.DeferredAction;

public class SnowSheet extends RenderNode {
	private final static int PARTICLE_TILE_COUNT = 16;
	private final static int PARTICLE_SIZE = 8;
	private final static int PIXELS_PER_METER = 40;

	/**
	 * aVertexData holds start, dt and fullWidth. The fractional part of uConstant * dt + start
	 * sweeps y from -fullWidth/2 to +fullWidth/2 and then wraps, so each flake loops forever with
	 * no per-frame vertex updates.
	 */
	private final static String vsSource =
			"attribute vec2 aVertexPosition;" +
			"attribute vec2 aTexCoord;" +
		    "attribute vec3 aVertexData;" +
			"uniform mat4 uMVMatrix;" +
			"uniform float uConstant;" +
			"varying vec2 vTexCoord;" +
			"void main(void) {" +
			"    float x = uConstant * aVertexData.y + aVertexData.x;" +
			"    float y = aVertexPosition.y + (x - floor(x)) * aVertexData.z - aVertexData.z / 2.0;" +
			"    gl_Position = uMVMatrix * vec4(aVertexPosition.x, y, 1.0, 1.0);" +
			"    vTexCoord = aTexCoord;" +
			"}";
	
	private final static String fsSource =
    		"precision mediump float;" +
    		"varying vec2 vTexCoord;" +
    		"uniform sampler2D uTexture;" +
    		"uniform vec4 uColor;" +
    		"void main(void) {" +
    		"    gl_FragColor = texture2D(uTexture, vTexCoord) * uColor;" +
    		"}";
	
	
	private int myShader;
	private int myVertexPositionId;
	private int myTexCoordId;
	private int myVertexDataId;
	private int myMatrixUniform;
	private int myConstantUniform;
	private int myColorVectorUniform;
	/**
	 * Side of the square particle area: the box diagonal from setSize. While it is zero, no
	 * buffers are built.
	 */
	private int myLength;
	private FloatBuffer myVertexBuffer;
	private ShortBuffer myIndexBuffer;
	private final float[] myColorVector = {1, 1, 1, 1};
	private float myDensity = 1;
	private float myWindSpeedMs = 0;
	private String myMode = "snow";
	private float myDpiScale = 1;
	private boolean myIsPlay = false;
	private boolean myIsEnabled = true;
	private long myPrevTime = 0;
	/**
	 * myTime counts only played milliseconds; myXCorrection and myLastSpeedPps keep the shader
	 * phase continuous across speed changes.
	 */
	private long myTime = 0;
	private float myXCorrection = 0;
	private float myLastSpeedPps = 0;
	private final BaseTexture myTexture;
	private DeferredAction myValidateAction;
	/**
	 * Floats per vertex: x, y, u, v, then start, dt and fullWidth, giving a 28-byte stride.
	 */
	private final static int VERTEX_LENGTH = 7;
	private final static int QUAD_VERTEX_COUNT = 4;
	private final static int INDEX_COUNT_PER_QUAD = 6;
	
	public SnowSheet(BaseTexture texture){
		super();
		
		long now = System.currentTimeMillis();
		myPrevTime = (long)(now/Log2.timeScale);
		myValidateAction = new DeferredAction(validate, "SnowSheet");
		myTexture = texture;
		// Scale relative to 560 dpi times 3, so at 560 dpi sizes and speeds are tripled.
		myDpiScale = Constants2.dpi / 560f * 3;
	}

	@Override
	public void doInit() {
		createProgramAndUpload();
		invalidate();
	}
	
	@Override
	protected void doDispose(){
		this.setEnabled(false);
		myValidateAction.enqueue();
		myValidateAction.release();
		myValidateAction = null;
		super.doDispose();
	}

	@Override
	public void doRender(float[] matrix) {
		// The buffers are null between invalidate and the next validate, so nothing is drawn in
		// that gap.
		if (myVertexBuffer==null || myIndexBuffer==null) return;
		if (!bindBaseTexture(myTexture, 1)) return;
		GLES20.glUseProgram(myShader);
		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);
		
		GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		// Example with myDpiScale 1 and wind 5 m/s: vx = 200 and fall speed = 112, so fullSpeed is
		// about 229.2 px/s and the rotation is atan2(-200, 112), about -1.06 rad. With no wind the
		// rotation is 0.
		float vxPps = myWindSpeedMs * PIXELS_PER_METER * myDpiScale;
		float speedPps = 112 * myDpiScale;
		float fullSpeedPps = (float)Math.sqrt(vxPps*vxPps + speedPps*speedPps);
		
		float rotation = (float)Math.atan2(-vxPps, speedPps);
		setRotation(rotation);
		
		long now = System.currentTimeMillis();
		long time = (long)(now/Log2.timeScale);
		// Wall-clock milliseconds are divided by Log2.timeScale. While paused, time stays at
		// myPrevTime, so dt is 0 and myTime does not advance.
		if (!myIsPlay) time = myPrevTime;
		int dt = (int)(time - myPrevTime);
		myPrevTime = time;
		myTime += dt;
		
		// shift the phase so that a speed change does not make the flakes jump
		if(myLastSpeedPps != fullSpeedPps){
			// Example: at myTime 1000, if speed goes from 112 to 229 the correction grows by
			// 117000. That keeps x at 112000 minus the old correction for this frame.
			myXCorrection += (fullSpeedPps - myLastSpeedPps) * myTime;
			myLastSpeedPps = fullSpeedPps;
		}
		
		float x = myTime * fullSpeedPps - myXCorrection;
		GLES20.glUniform1f(myConstantUniform, x);
		
		GLES20.glUniform4f(myColorVectorUniform, myColorVector[0], myColorVector[1], myColorVector[2], myColorVector[3]);
		GLES20.glEnableVertexAttribArray(myVertexPositionId);
		GLES20.glEnableVertexAttribArray(myTexCoordId);
		GLES20.glEnableVertexAttribArray(myVertexDataId);
		// Float offsets 0, 2 and 4 into the interleaved buffer select position, texture
		// coordinates and flake data.
		GLES20.glVertexAttribPointer(myVertexPositionId, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH*4, myVertexBuffer.position(0));
		GLES20.glVertexAttribPointer(myTexCoordId, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH*4, myVertexBuffer.position(2));
		GLES20.glVertexAttribPointer(myVertexDataId, 3, GLES20.GL_FLOAT, false, VERTEX_LENGTH*4, myVertexBuffer.position(4));
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);
        GLES20.glDisableVertexAttribArray(myVertexPositionId);
        GLES20.glDisableVertexAttribArray(myTexCoordId);
        GLES20.glDisableVertexAttribArray(myVertexDataId);
	}
	
	public void setSize(int length, int width){
		// The sheet side is the box diagonal, so the centred, rotated square still covers the box;
		// for example, 300 by 400 gives 500.
		length = (int)Math.sqrt(length * length + width * width);
		if(myLength != length){
			myLength = length;
			invalidate();
		}
	}
	
	/**
	 * No invalidate is needed: wind only feeds the rotation and speed computed in each doRender.
	 */
	public void setWindSpeedMs(float speed){
		if(myWindSpeedMs != speed){
			myWindSpeedMs = speed;
		}
	}
	
	public void setDensity(float density){
		if(myDensity != density){
			myDensity = density;
			invalidate();
		}
	}
	
	private void invalidate(){
		myVertexBuffer = null;
		myIndexBuffer = null;
		myValidateAction.schedule();
	}
	
	@Override
	public void setVisible(boolean value) {
		// Becoming visible rebuilds the buffers, because validate skips the build while hidden.
		if(isVisible() != value){
			super.setVisible(value);
			if(value){
				invalidate();
			}
		}
	}
	
	public void setPlay(boolean value){
		if(myIsPlay != value){
			myIsPlay = value;
		}
	}
	
	public boolean getEnabled(){
		return myIsEnabled;
	}
	
	public void setEnabled(boolean value){
		if(myIsEnabled != value){
			myIsEnabled = value;
			invalidate();
		}
	}
	
	public void setMode(String mode){
		if(myMode != mode){
			myMode = mode;
			invalidate();
		}
	}
	
	private final Runnable validate = new Runnable() {
		@Override
		public void run() {
			doValidate();
		}
	};
	
	private void doValidate(){
		if (!myIsEnabled || !isVisible()) return;
		totalUpdateVertices();
	}
	
	private void totalUpdateVertices(){
		// Returns when the size is zero or both buffers already exist, so repeated validations do
		// nothing.
		if(myLength == 0 || (myVertexBuffer != null && myIndexBuffer != null)) return;
		
		float length = myLength;
		float width = myLength;
		
		float scale = Constants2.dpi / 560f;
		// Flake count grows with area and density and falls with dpi squared. At 560 dpi, length
		// 500 and density 1, it is ceil(500 * 500 * 0.001) = 250.
		int count = (int)Math.ceil(length * width * 0.001 * myDensity / (scale * scale));
		float halfLength = length / 2;
		float paddedWidth = (int)Math.ceil(PARTICLE_SIZE) + width;
		float u = 1.0f / PARTICLE_TILE_COUNT;
		float[] vertices = new float[count * QUAD_VERTEX_COUNT * VERTEX_LENGTH];
		int vertexOffset = 0;
		for(int i = 0; i <count; ++i){
			float k = (float)Math.random();
			// One random k picks the tile, the size and the speed. The texture is split into 16
			// columns, so k = 0.5 gives u from 0.5 to 0.5625.
			float left = (float)Math.floor(k * PARTICLE_TILE_COUNT) / PARTICLE_TILE_COUNT;
			float right = left + u;
			// With myDpiScale 1 the size is 3.5 px at k = 0 and 8 px at k = 1.
			float size = (0.25f + 0.75f * k) * (float)(Math.ceil(PARTICLE_SIZE) - 2) * myDpiScale + 2;
			float fullWidth = width + size;
			// Phase advance per shader unit. For fullWidth 1000 and k = 0.5 it is 0.45e-6, so at
			// 112 px/s one loop takes about 19.8 s.
			float dt = 1 / (fullWidth * 1000 / (0.1f + 0.7f * k));
			float start = (float)Math.random();
			// x spreads flakes across the sheet centred on 0; y is 0 because the shader supplies
			// the vertical position.
			float x = (float)Math.random() * length - halfLength;
			float y = 0;
			
			vertices[vertexOffset + 0] = x;
			vertices[vertexOffset + 1] = y;
			vertices[vertexOffset + 2] = left;
			vertices[vertexOffset + 3] = 0;
			vertices[vertexOffset + 4] = start;
			vertices[vertexOffset + 5] = dt;
			vertices[vertexOffset + 6] = fullWidth;
			vertexOffset += VERTEX_LENGTH;
			vertices[vertexOffset + 0] = x + size;
			vertices[vertexOffset + 1] = y;
			vertices[vertexOffset + 2] = right;
			vertices[vertexOffset + 3] = 0;
			vertices[vertexOffset + 4] = start;
			vertices[vertexOffset + 5] = dt;
			vertices[vertexOffset + 6] = fullWidth;
			vertexOffset += VERTEX_LENGTH;
			vertices[vertexOffset + 0] = x;
			vertices[vertexOffset + 1] = y + size;
			vertices[vertexOffset + 2] = left;
			vertices[vertexOffset + 3] = 1;
			vertices[vertexOffset + 4] = start;
			vertices[vertexOffset + 5] = dt;
			vertices[vertexOffset + 6] = fullWidth;
			vertexOffset += VERTEX_LENGTH;
			vertices[vertexOffset + 0] = x + size;
			vertices[vertexOffset + 1] = y + size;
			vertices[vertexOffset + 2] = right;
			vertices[vertexOffset + 3] = 1;
			vertices[vertexOffset + 4] = start;
			vertices[vertexOffset + 5] = dt;
			vertices[vertexOffset + 6] = fullWidth;
			vertexOffset += VERTEX_LENGTH;
		}
		
		short[] indices = new short[count * INDEX_COUNT_PER_QUAD];
		int indexOffset = 0;
		short k = 0;
		for(int i = 0; i <count; ++i){
			// Two triangles per quad, (0,1,2) and (1,3,2), over the four vertices written per
			// flake in that order.
			indices[indexOffset + 0] = (short)(k + 0);
			indices[indexOffset + 1] = (short)(k + 1);
			indices[indexOffset + 2] = (short)(k + 2);
			indices[indexOffset + 3] = (short)(k + 1);
			indices[indexOffset + 4] = (short)(k + 3);
			indices[indexOffset + 5] = (short)(k + 2);
			indexOffset += INDEX_COUNT_PER_QUAD;
			k += QUAD_VERTEX_COUNT;
			k = (short)k;
		}
		
		// Direct buffers in native byte order, rewound to position 0, which is where the GL calls
		// begin reading.
		ByteOrder order = ByteOrder.nativeOrder();
		myIndexBuffer = ByteBuffer.allocateDirect(indices.length*2).order(order).asShortBuffer();
		myIndexBuffer.put(indices);
		myIndexBuffer.position(0);
		
		myVertexBuffer = ByteBuffer.allocateDirect(vertices.length*4).order(order).asFloatBuffer();
		myVertexBuffer.put(vertices);
		myVertexBuffer.position(0);
	}
	
	private void createProgramAndUpload(){
		int vs = ShaderCompiler.compileShader(vsSource, GLES20.GL_VERTEX_SHADER);
		int fs = ShaderCompiler.compileShader(fsSource, GLES20.GL_FRAGMENT_SHADER);

		myShader = GLES20.glCreateProgram();
		GLES20.glAttachShader(myShader, vs);
		GLES20.glAttachShader(myShader, fs);
		GLES20.glLinkProgram(myShader);
		
		// Locations are looked up once here and reused by every doRender.
		GLES20.glUseProgram(myShader);
		
		myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
		myTexCoordId = GLES20.glGetAttribLocation(myShader, "aTexCoord");
		myVertexDataId = GLES20.glGetAttribLocation(myShader, "aVertexData");
		myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
		myConstantUniform = GLES20.glGetUniformLocation(myShader, "uConstant");
		myColorVectorUniform = GLES20.glGetUniformLocation(myShader, "uColor");
	}
	
	public float[] getColorVector(){
		return myColorVector;
	}
	
}
