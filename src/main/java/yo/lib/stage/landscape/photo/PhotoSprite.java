/*
 * Draws one textured quad of a landscape photo with OpenGL ES 2.0 and can blend in atmospheric
 * haze and a depth-driven parallax shift. The constructor stores the model, the depth info and up
 * to three textures. doInit compiles a program chosen from whether depth and parallax textures
 * exist and from the parallax quality. doRender binds the textures, rebuilds the quad through
 * validate when the myIsInvalid flag is set, uploads uniforms and issues a single indexed draw.
 * The flag is set by stage-model changes, color-transform updates, and changes to the parallax
 * radius, focus or quality, so geometry and fog values are refreshed lazily on the next frame.
 */
package yo.lib.stage.landscape.photo;

import android.opengl.GLES20;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.BaseTexture;
import rs.lib.render.Point2;
import rs.lib.render.RenderContext;
import rs.lib.render.RenderNode;
import rs.lib.render.ShaderCompiler;

import yo.lib.stage.landscape.DepthInfo;
import yo.lib.stage.model.AirModel;
import yo.lib.stage.model.YoStageModel;

public class PhotoSprite extends RenderNode {
    /**
     * Focus values are depth levels in the shaders' 0..1 depth scale; pixels whose depth equals
     * the focus get no parallax shift, and the rest move in proportion to (depth - focus).
     */
    public static final float FOCUS_NEAR = 0.0f;
    public static final float FOCUS_MIDDLE = 0.5f;
    public static final float FOCUS_FAR = 1.0f;

    // Attributes
    private int myVertexPositionAttribute;
    /**
     * Attribute and uniform fields hold GL locations looked up after linking; GL returns -1 for a
     * name the linked program lacks, and GL ignores uniform sets made with -1.
     */
    private int myTexCoordAttribute;
    private int myLightAttribute;

    // Uniforms
    private int myParallaxOffsetUniform;
    private int myParallaxFocusUniform;
    private int myTextureUniform;
    private int myDepthTextureUniform;
    private int myVisibilityKUniform;
    private int myAirColorUniform;
    private int nearMetersUniform;
    private int farMetersUniform;
    private int horizonStartDepthUniform;
    private int horizonMetersUniform;
    private int horizonKUniform;
    private int horizonGraphShiftXUniform;
    private int myParallaxTextureUniform;
    private int myMatrixUniform;

    /**
     * Floats per vertex: x, y, u, v, then four light values from the composite color transform,
     * which the fragment shaders multiply with the texel.
     */
    private static final int VERTEX_SIZE = 8;
    /**
     * Two triangles that share the quad's diagonal.
     */
    private static final int INDEX_COUNT = 6;

    /**
     * Base photo texture, whose pixel width and height also size the quad and normalize the
     * parallax offset.
     */
    private final BaseTexture myTexture;
    private final BaseTexture myDepthTexture;
    private final BaseTexture myParallaxTexture;
    private final RenderContext myRenderer;
    private final DepthInfo myDepthInfo;
    private final YoStageModel myStageModel;
    /**
     * Marks the sprite dirty on any stage-model change, so the next render re-reads mist and air
     * color in validate.
     */
    private EventListener onStageChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            invalidate();
        }
    };

    /**
     * Haze density fed to the exponential fog in the depth shaders; copied from the air model in
     * validate, never below AirModel.CLEAN_AIR_K.
     */
    private float myVisibilityK = 0;
    private float[] myAirColor = new float[3];
    private Point2 myParallaxOffset = new Point2();
    /**
     * Extra margin in pixels by which validate extends the quad and its texture coordinates past
     * the photo edges.
     */
    private Point2 myParallaxRadius = new Point2();
    private float myParallaxFocus = FOCUS_NEAR;
    // -1 (also set for 0) and 1 select the simple parallax shader, other values the high quality one
    private int myParallaxQuality = -1;

    /**
     * CPU copies of the four vertices and six indices; validate fills them and copies them into
     * the direct buffers that GL reads at draw time.
     */
    private final float[] myVertices = new float[4 * VERTEX_SIZE];
    private final short[] myIndices = new short[INDEX_COUNT];
    private FloatBuffer myVertexBuffer;
    private ShortBuffer myIndexBuffer;
    /**
     * Zero means no program yet; createProgramAndUpload checks this before deleting a previous
     * program.
     */
    private int myProgram = 0;
    private int myFragmentShader = 0;

    /**
     * Starts true so the first render fills the vertex and index buffers before drawing.
     */
    private boolean myIsInvalid = true;

    /**
     * Passes position, texture coordinate and per-vertex light through; z and w are fixed at 1, so
     * only the matrix places the 2D quad.
     */
    private static final String vsSource =
            "attribute vec2 aVertexPosition;" +
                    "attribute vec2 aTextureCoord;" +
                    "attribute vec4 aLight;" +
                    "uniform mat4 uMVMatrix;" +
                    "varying vec2 vTextureCoord;" +
                    "varying vec4 vLight;" +
                    "void main(void) {" +
                    "    gl_Position = uMVMatrix * vec4(aVertexPosition, 1.0, 1.0);" +
                    "    vTextureCoord = aTextureCoord;" +
                    "    vLight = aLight;" +
                    "}";

    /**
     * Plain shader used when there is no depth texture: texel times vertex light, with no fog or
     * parallax.
     */
    private static final String fsSource =
            "precision mediump float;" +
                    "uniform sampler2D uSampler;" +
                    "varying vec2 vTextureCoord;" +
                    "varying vec4 vLight;" +
                    "uniform vec2 offset;" +
                    "uniform float focus;" +
                    "void main(void) {" +
                    "    gl_FragColor = texture2D(uSampler, vTextureCoord) * vLight;" +
                    "}";

    /**
     * Depth fog shader, with an optional simple parallax when prefixed by PARALLAX. Parallax
     * samples depth = 1 - parallaxTexture.r and shifts the lookup by (depth - focus) * offset,
     * adding on x and subtracting on y. Distance comes from the depth texture: linearly from
     * nearMeters to farMeters when horizonStartDepth is 0, or up to horizonStartDepth; beyond it a
     * hyperbola runs to horizonMeters. Example: near 10, far 1000, horizonStartDepth 0.8, depth
     * 0.4 gives 10 + 0.5 * 990 = 505 m. Fog weight is 1 - exp(-visibilityK * meters); at a product
     * of 1 about 63% of the color becomes airColor.
     */
    private static final String fsSourceWithDepth = TextUtils.join("\n", new String[] {
            "precision mediump float;",
            "uniform sampler2D texture;",
            "uniform sampler2D depthTexture;",
            "uniform sampler2D parallaxTexture;",
            "uniform vec3 airColor;",
            "varying vec2 vTextureCoord;",
            "varying vec4 vLight;",
            "uniform vec2 offset;",
            "uniform float focus;",
            "uniform float visibilityK;",
            "uniform float nearMeters;",
            "uniform float farMeters;",
            "uniform float horizonStartDepth;",
            "uniform float horizonMeters;",
            "uniform float horizonGraphShiftX;",
            "uniform float horizonK;",
            "void main(void) {",
            "#if defined(PARALLAX)",
            "#ifdef GL_FRAGMENT_PRECISION_HIGH",
            "    precision highp float;",
            "#endif",
            "#endif",
            "    vec2 disCords = vTextureCoord;",
            "precision mediump float;",

            "#if defined(PARALLAX)",
            "    float depth = 1. - texture2D(parallaxTexture, vTextureCoord).r;",
            "    disCords.x += (depth - focus) * offset.x;",
            "    disCords.y -= (depth - focus) * offset.y;",
            "#endif",


            "    float distanceDepth = texture2D(depthTexture, disCords).r;",
            "    float distanceMeters;",
            "    if (horizonStartDepth == 0.) {",
            "         distanceMeters = nearMeters + distanceDepth * (farMeters - nearMeters);",
            "    }",
            "    else if (distanceDepth <= horizonStartDepth) {",
            "         distanceMeters = nearMeters + distanceDepth / horizonStartDepth * (farMeters - nearMeters);",
            "    }",
            "    else {",
            "        distanceMeters = farMeters + horizonK / (",
            "           (1. - distanceDepth)",
            "          + horizonK / (horizonMeters - farMeters + horizonGraphShiftX) ",
            "            ) ",
            "        - horizonGraphShiftX;",
            "    }",

            "    float airAlpha = 0.;",
            "    airAlpha = (1. - exp( -visibilityK * distanceMeters));",

            "    vec4 result = texture2D(texture, disCords) * vLight; ",
            "    result.rgb = result.rgb * (1. - airAlpha) + airAlpha * airColor.rgb; ",
            "    gl_FragColor = result;",
            "}",
    });

    /**
     * Multi-step parallax search that needs a QUALITY define. Levels 2 to 5 pick step count,
     * upscale, antialias and confidence limit; other values fall back to 8 steps, CONFIDENCE_MAX
     * 0.2 and no CORRECT. With compression 0.8, sampled depth is clamped to 0.1..0.9 and test
     * depth dpos falls from 0.9 in 0.8/(steps-1) steps; for QUALITY 4 that is 16 steps of about
     * 0.053. Each step moves vpos from pos + vector[1] toward vector[0]; a sample counts when its
     * depth reaches dpos, and its corrected position is averaged. Sampling stops after
     * CONFIDENCE_MAX hits. ANTIALIAS 2 steps back half a step on the first hit, e.g. index 3 to
     * 2.5.
     */
    private static final String fsSourceWithDepthHighQuality = TextUtils.join("\n", new String[] {
            "precision mediump float;",
            "uniform sampler2D texture;",
            "uniform sampler2D depthTexture;",
            "uniform sampler2D parallaxTexture;",
            "uniform vec3 airColor;",
            "varying vec2 vTextureCoord;",
            "varying vec4 vLight;",
            "uniform vec2 offset;",
            "uniform float focus;",
            "uniform float visibilityK;",
            "uniform float nearMeters;",
            "uniform float farMeters;",
            "uniform float horizonStartDepth;",
            "uniform float horizonMeters;",
            "uniform float horizonGraphShiftX;",
            "uniform float horizonK;",


            "const float enlarge = 1.00;",

            "",
            "#ifndef QUALITY",
            "",
            "  #define QUALITY 4",
            "#endif",
            "",
            "#if QUALITY == 2",
            "",
            "  #define METHOD 1",
            "  #define CORRECT",
            "//     #define COLORAVG",
            "  #define MAXSTEPS 4.0",
            "  #define UPSCALE 0.8",
            "//   #define ANTIALIAS 2",
            "  #define CONFIDENCE_MAX 2.5",
            "",
            "#elif QUALITY == 3",
            "",
            "  #define METHOD 1",
            "  #define CORRECT",
            "//     #define COLORAVG",
            "  #define MAXSTEPS 6.0",
            "  #define UPSCALE 1.0",
            "  #define ANTIALIAS 2",
            "  #define CONFIDENCE_MAX 2.5",
            "",
            "#elif QUALITY == 4",
            "",
            "  #define METHOD 1",
            "  #define CORRECT",
            "//     #define COLORAVG",
            "  #define MAXSTEPS 16.0",
            "  #define UPSCALE 1.5",
            "  #define ANTIALIAS 2",
            "  #define CONFIDENCE_MAX 2.5",
            "",
            "#elif QUALITY == 5",
            "",
            "  #define METHOD 1",
            "  #define CORRECT",
            "  #define COLORAVG",
            "  #define MAXSTEPS 40.0",
            "  #define UPSCALE 1.5",
            "//     #define ANTIALIAS 2",
            "  #define AA_TRIGGER 0.8",
            "  #define AA_POWER 1.0",
            "  #define AA_MAXITER 8.0",
            "  #define CONFIDENCE_MAX 4.5",
            "",
            "#endif",
            "",
            "",
            "#define BRANCHLOOP  ",
            "#define BRANCHSAMPLE ",
            "#define DEBUG 0",
            "//#define DEBUGBREAK 4",
            "",
            "#ifndef METHOD",
            "  #define METHOD 1",
            "#endif",
            "#ifndef MAXSTEPS",
            "  #define MAXSTEPS 8.0",
            "#endif",
            "#ifndef UPSCALE",
            "  #define UPSCALE 1.2",
            "#endif",
            "#ifndef PERSPECTIVE",
            "  #define PERSPECTIVE 0.0",
            "#endif",
            "#ifndef UPSCALE",
            "  #define UPSCALE 1.06",
            "#endif",
            "#ifndef CONFIDENCE_MAX",
            "  #define CONFIDENCE_MAX 0.2",
            "#endif",
            "#ifndef COMPRESSION",
            "  #define COMPRESSION 0.8",
            "#endif",
            "",
            "const float perspective = PERSPECTIVE;",
            "// float steps = clamp( ceil( max(abs(offset.x), abs(offset.y)) * maxSteps ), 1.0, maxSteps);",
            "",
            "const float compression = COMPRESSION;",
            "const float dmin = (1.0 - compression) / 2.0;",
            "const float dmax = (1.0 + compression) / 2.0;",
            "",
            "const float vectorCutoff = 0.0 + dmin - 0.0001;",
            "",
            "",
            "",
            "void main(void) {",
            "",
            "float steps = MAXSTEPS;",
            "#ifdef COLORAVG",
            "float maskPower = steps * 2.0;// 32.0;",
            "#else ",
            "float maskPower = steps * 1.0;// 32.0;",
            "#endif",
            "float correctPower = 1.0;//max(1.0, steps / 8.0);",
            "",
            "vec2 scale2 = vec2(1, -1) * vec2(UPSCALE);",
            "mat2 baseVector = mat2(vec2((0.5 - focus) * offset - offset/2.0) * scale2, ",
            "                       vec2((0.5 - focus) * offset + offset/2.0) * scale2);",
            "  vec2 pos = (vTextureCoord - vec2(0.5)) / vec2(enlarge) + vec2(0.5);",
            "  mat2 vector = baseVector;",
            "  // perspective shift",
            "  vector[1] += (vec2(2.0) * pos - vec2(1.0)) * vec2(perspective);",
            "  ",
            "  float dstep = compression / (steps - 1.0);",
            "  vec2 vstep = (vector[1] - vector[0]) / vec2((steps - 1.0)) ;",
            "  ",
            "  vec2 posSum = vec2(0.0);",
            "  #ifdef COLORAVG",
            "    vec4 colSum = vec4(0.0);",
            "  #endif",
            "",
            "  float confidenceSum = 0.0;",
            "  float minConfidence = dstep / 2.0;",
            "    ",
            "  #ifdef ANTIALIAS",
            "    #ifndef AA_TRIGGER",
            "      #define AA_TRIGGER 0.8",
            "    #endif",
            "    #if ANTIALIAS == 11 || ANTIALIAS == 12",
            "      #ifndef AA_POWER",
            "        #define AA_POWER 0.5",
            "      #endif",
            "      #ifndef AA_MAXITER",
            "        #define AA_MAXITER 16.0",
            "      #endif",
            "      float loopStep = 1.0;",
            "    #endif",
            "    ",
            "    #define LOOP_INDEX j",
            "    float j = 0.0;",
            "  #endif",
            "",
            "  #ifndef LOOP_INDEX",
            "    #define LOOP_INDEX i",
            "  #endif",
            "",
            "",
            "  for(float i = 0.0; i < MAXSTEPS; ++i) {",
            "    vec2 vpos = pos + vector[1] - LOOP_INDEX * vstep;",
            "    float dpos = 0.5 + compression / 2.0 - LOOP_INDEX * dstep;",
            "    #ifdef BRANCHLOOP",
            "    if (dpos >= vectorCutoff && confidenceSum < CONFIDENCE_MAX) {",
            "    #endif",
            "      float depth = 1.0 - texture2D(depthTexture, vpos).r;",
            "      depth = clamp(depth, dmin + 0.001, dmax); // add 0.001 for htc one+meth 1",
            "      float confidence;",
            "",
            "      #if METHOD == 1",
            "        confidence = step(dpos, depth);",
            "",
            "      #elif METHOD == 3",
            "        confidence = 1.0 - abs(dpos - depth);",
            "        if (confidence < 1.0 - minConfidence * 2.0) confidence = 0.0;",
            "",
            "      #elif METHOD == 5",
            "        confidence = 1.0 - abs(dpos - depth);",
            "        confidence = pow(confidence, maskPower);",
            "",
            "      #endif",
            "",
            "      #ifndef BRANCHLOOP",
            "       confidence *= step(vectorCutoff, dpos);",
            "       confidence *= step(confidenceSum, CONFIDENCE_MAX);",
            "      #endif",
            "",
            "      #ifdef ANTIALIAS",
            "        #if ANTIALIAS == 1 // go back halfstep, go forward fullstep - branched",
            "",
            "          if (confidence > AA_TRIGGER && i == j) {",
            "            j -= 0.5;",
            "          } else {",
            "            j += 1.0;",
            "          }",
            "          // confidence *= CONFIDENCE_MAX / 3.0;",
            "",
            "        #elif ANTIALIAS == 2 // go back halfstep, go forward fullstep - mult",
            "          j += 1.0 + step(AA_TRIGGER, confidence) ",
            "               * step(i, j) * -1.5; ",
            "          // confidence *= CONFIDENCE_MAX / 3.0;",
            "",
            "        #elif ANTIALIAS == 11",
            "          if (confidence >= AA_TRIGGER && i == j && steps - i > 1.0) {",
            "            loopStep = AA_POWER * 2.0 / min(AA_MAXITER, steps - i - 1.0);",
            "            j -= AA_POWER + loopStep;",
            "          }",
            "          confidence *= loopStep;",
            "          j += loopStep;",
            "        #elif ANTIALIAS == 12",
            "          float _if_aa = step(AA_TRIGGER, confidence)",
            "                       * step(i, j)",
            "                       * step(1.5, steps - i);",
            "          loopStep = _if_aa * (AA_POWER * 2.0 / min(AA_MAXITER, max(0.1, steps - i - 1.0)) - 1.0) + 1.0;",
            "          confidence *= loopStep;",
            "          j += _if_aa * -(AA_POWER + loopStep) + loopStep;",
            "        #endif",
            "      #endif",
            "",
            "",
            "      #ifdef BRANCHSAMPLE",
            "      if (confidence > 0.0) {",
            "      #endif",
            "",
            "        #ifdef CORRECT",
            "          #define CORRECTION_MATH +( ( vec2((depth - dpos) / (dstep * correctPower)) * vstep ))",
            "        #else",
            "          #define CORRECTION_MATH",
            "        #endif",
            "          ",
            "        #ifdef COLORAVG    ",
            "          colSum += texture2D(texture, vpos CORRECTION_MATH) * confidence;",
            "        #else",
            "          posSum += (vpos CORRECTION_MATH) * confidence;    ",
            "        #endif",
            "          confidenceSum += confidence;",
            "          ",
            "      #ifdef BRANCHSAMPLE",
            "      }",
            "      #endif",
            "",
            "        ",
            "      #if DEBUG > 2",
            "        gl_FragColor = vec4(vector[0] / 2.0 + 1.0, vector[1].xy / 2.0 + 1.0);",
            "      #elif DEBUG > 1",
            "        gl_FragColor = vec4(confidenceSum, depth, dpos, 0);",
            "      #elif DEBUG > 0",
            "        gl_FragColor = vec4(confidence, depth, dpos, 0);",
            "      #endif",
            "      #ifdef DEBUGBREAK ",
            "      if (i == float(DEBUGBREAK)) {",
            "          dstep = 1.0;",
            "      }     ",
            "      #endif",
            "",
            "    #ifdef BRANCHLOOP",
            "    }",
            "    #endif",
            "  };",
            "",
            "    vec2 disCords = posSum / confidenceSum;",
            "    float distanceDepth = texture2D(depthTexture, disCords).r;",
            "    float distanceMeters;",
            "    if (horizonStartDepth == 0.) {",
            "         distanceMeters = nearMeters + distanceDepth * (farMeters - nearMeters);",
            "    }",
            "    else if (distanceDepth <= horizonStartDepth) {",
            "         distanceMeters = nearMeters + distanceDepth / horizonStartDepth * (farMeters - nearMeters);",
            "    }",
            "    else {",
            "        distanceMeters = farMeters + horizonK / (",
            "           (1. - distanceDepth)",
            "          + horizonK / (horizonMeters - farMeters + horizonGraphShiftX) ",
            "            ) ",
            "        - horizonGraphShiftX;",
            "    }",

            "    float airAlpha = 0.;",
            "#define BRANCHLOOP  ",
            "#ifdef BRANCHLOOP",
            "    airAlpha = (1. - exp( -visibilityK * distanceMeters));",
            "#endif",
            "    vec4 result = texture2D(texture, disCords) * vLight; ",
            "    result.rgb = result.rgb * (1. - airAlpha) + airAlpha * airColor.rgb; ",
            "    gl_FragColor = result;",
            "}",
    });

    /**
     * Only stores references; no GL work happens here, so it can run before a GL context exists.
     * Depth and parallax textures may be null, which selects simpler shaders.
     */
    public PhotoSprite(RenderContext renderer, YoStageModel stageModel, DepthInfo depthInfo, BaseTexture texture, BaseTexture depthTexture, BaseTexture parallaxTexture) {
        myRenderer = renderer;
        myStageModel = stageModel;
        myDepthInfo = depthInfo;
        myTexture = texture;
        myDepthTexture = depthTexture;
        myParallaxTexture = parallaxTexture;
    }

    @Override
    public void doInit() {
        // Compiles the program and allocates the direct buffers; doRender draws nothing until this
        // has created myVertexBuffer.
        createProgramAndUpload();
    }


    @Override
    protected void doDispose() {
        super.doDispose();
    }

    @Override
    protected void doStageAdded() {
        // The model may have changed while the sprite was detached and no listener was registered,
        // so fog values are refreshed on the next render.
        invalidate();
        myStageModel.onChange.addListener(onStageChange);

        super.doStageAdded();
    }

    @Override
    protected void doStageRemoved() {
        // Unregistering here pairs with the add in doStageAdded, so a detached sprite is not
        // invalidated by model events.
        myStageModel.onChange.removeListener(onStageChange);

        super.doStageRemoved();
    }

    @Override
    public void doRender(float[] matrix) {
        // A null vertex buffer means doInit has not run yet.
        if (!isVisible() || myVertexBuffer == null) return;

        // Units are fixed as 0 for the photo, 1 for depth and 2 for parallax, matching the sampler
        // indices set further down.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // bind base texture
        int textureUnit = 1;
        if (myParallaxTexture != null) textureUnit = 2;
        if (!bindBaseTexture(myTexture, textureUnit)) {
            Log2.error("PhotoSprite, texture bind error");
            return;
        }
        // A failed bind or a texture without a GL name ends this frame before any program or
        // uniform state changes.
        if (myTexture.textureId == -1) {
            Log2.error("glTextureName is -1");
            return;
        }

        if (myDepthTexture != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            if (!bindBaseTexture(myDepthTexture, 1)) {
                Log2.error("PhotoSprite, depth texture bind error");
                return;
            }
        }

        if (myParallaxTexture != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            if (!bindBaseTexture(myParallaxTexture, 1)) {
                Log2.error("PhotoSprite, parallax texture bind error");
                return;
            }
        }
        // Unit 0 is made active again so later texture work by other nodes starts from the default
        // unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Validation runs after the binds succeed, so a frame skipped for a bind error leaves the
        // dirty flag set for the next attempt.
        if (myIsInvalid) {
            validate();
        }

        // glUniform calls apply to the program in use, so it must be current before any uniform
        // below is set.
        GLES20.glUseProgram(myProgram);

        // Fog uniforms are needed only by the depth shaders; their locations are looked up again
        // here against the current program.
        if (myDepthTexture != null) {
            nearMetersUniform = GLES20.glGetUniformLocation(myProgram, "nearMeters");
            farMetersUniform = GLES20.glGetUniformLocation(myProgram, "farMeters");
            horizonStartDepthUniform = GLES20.glGetUniformLocation(myProgram, "horizonStartDepth");
            horizonMetersUniform = GLES20.glGetUniformLocation(myProgram, "horizonMeters");
            horizonKUniform = GLES20.glGetUniformLocation(myProgram, "horizonK");
            horizonGraphShiftXUniform = GLES20.glGetUniformLocation(myProgram, "horizonGraphShiftX");

            GLES20.glUniform1f(nearMetersUniform, myDepthInfo.getNearMeters());
            GLES20.glUniform1f(farMetersUniform, myDepthInfo.getFarMeters());
            // Width of the horizon part of the depth range: depths above horizonStartDepth up to
            // 1.
            float horizonStartAsc = 1.0f - myDepthInfo.getHorizonStartDepth();
            GLES20.glUniform1f(horizonStartDepthUniform, myDepthInfo.getHorizonStartDepth());
            float horizonMeters = myDepthInfo.getHorizonMeters();
            float horizonGraphShift = myDepthInfo.getHorizonGraphShiftX();
            GLES20.glUniform1f(horizonMetersUniform, horizonMeters);
            // horizonK makes the horizon curve meet the linear part: at depth horizonStartDepth
            // the shader yields exactly farMeters and at depth 1 it yields horizonMeters. Example:
            // far 1000, horizon 5000, shift 100, start 0.8 gives 0.2 / (1/100 - 1/4100) ≈ 20.5; at
            // depth 1 that is 1000 + 4100 - 100 = 5000.
            float horizonK = horizonStartAsc / (1.0f / horizonGraphShift - 1.0f / (horizonMeters - myDepthInfo.getFarMeters() + horizonGraphShift));
            GLES20.glUniform1f(horizonKUniform, horizonK);
            GLES20.glUniform1f(horizonGraphShiftXUniform, horizonGraphShift);

            // These values come from the last validate; they track the stage model only as often
            // as the sprite is invalidated.
            GLES20.glUniform1f(myVisibilityKUniform, myVisibilityK);
            GLES20.glUniform3f(myAirColorUniform, myAirColor[0], myAirColor[1], myAirColor[2]);
        }

        // The plain shader names its sampler uSampler, so this location is -1 there, and that
        // sampler reads unit 0 by default.
        GLES20.glUniform1i(myTextureUniform, 0);

        if (myDepthTexture != null) {
            GLES20.glUniform1i(myDepthTextureUniform, 1);
        }
        if (myParallaxTexture != null) {
            GLES20.glUniform1i(myParallaxTextureUniform, 2);
            // The offset is given in pixels and converted to texture-coordinate units; 20 px on a
            // 1000 px wide photo becomes 0.02. It is uploaded every frame, so setParallaxOffset
            // needs no invalidation.
            GLES20.glUniform2f(myParallaxOffsetUniform, myParallaxOffset.x / (float) myTexture.getWidth(), myParallaxOffset.y / (float) myTexture.getHeight());
            GLES20.glUniform1f(myParallaxFocusUniform, myParallaxFocus);
        }
        GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);

        // Blend function
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending, so transparent parts of the photo show what was drawn before.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // upload vertices
        GLES20.glEnableVertexAttribArray(myVertexPositionAttribute);
        GLES20.glEnableVertexAttribArray(myTexCoordAttribute);
        GLES20.glEnableVertexAttribArray(myLightAttribute);
        // Stride is 32 bytes (8 floats of 4 bytes); the three pointers start at float 0, 2 and 4
        // of the same interleaved buffer.
        GLES20.glVertexAttribPointer(myVertexPositionAttribute, 2, GLES20.GL_FLOAT, false, 4 * VERTEX_SIZE, myVertexBuffer.position(0));
        GLES20.glVertexAttribPointer(myTexCoordAttribute, 2, GLES20.GL_FLOAT, false, 4 * VERTEX_SIZE, myVertexBuffer.position(2));
        GLES20.glVertexAttribPointer(myLightAttribute, 4, GLES20.GL_FLOAT, false, 4 * VERTEX_SIZE, myVertexBuffer.position(4));

        // draw geometry
        myIndexBuffer.position(0);
        // Draws all six indices, that is the two triangles of the quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);

        // disable vertex arrays
        GLES20.glDisableVertexAttribArray(myVertexPositionAttribute);
        GLES20.glDisableVertexAttribArray(myTexCoordAttribute);
        GLES20.glDisableVertexAttribArray(myLightAttribute);
    }

    @Override
    public void updateColorTransform() {
        invalidate();
        // The vertices are rebuilt first through invalidate because their light values come from
        // this composite transform.
        if (parent != null) myCompositeColorTransform = parent.getCompositeColorTransform();
    }

    private void validate() {
        // Cleared first so a validate that finds no buffers still does not repeat on every frame.
        myIsInvalid = false;

        // The buffers exist only after createProgramAndUpload; until then nothing is filled and
        // the fog values are left as they are.
        if (myIndexBuffer != null) {
            // update vertexes
            int startIndex = 0;
            float x, y, u, v;
            // Corners go 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left in terms of
            // minimum and maximum x and y.
            for (int i = 0; i < 4; i++) {
                // Example: a 1000 px wide photo with radius.x 10 gives x from -10 to 1020 and u
                // from -0.01 to 1.02, so the sprite reaches past the photo on both sides.
                if (i == 0 || i == 3) {
                    x = -myParallaxRadius.x;
                    u = -myParallaxRadius.x / myTexture.getWidth();
                } else {
                    x = myTexture.getWidth() + myParallaxRadius.x * 2f;
                    u = 1 + (myParallaxRadius.x * 2f / myTexture.getWidth());
                }
                if (i == 0 || i == 1) {
                    y = -myParallaxRadius.y;
                    v = -myParallaxRadius.y / myTexture.getHeight();
                } else {
                    y = myTexture.getHeight() + myParallaxRadius.y * 2f;
                    v = 1 + (myParallaxRadius.y * 2f / myTexture.getHeight());
                }

                myVertices[startIndex + 0] = x;
                myVertices[startIndex + 1] = y;
                myVertices[startIndex + 2] = u;
                myVertices[startIndex + 3] = v;

                // Without a composite transform the four light slots keep whatever they held
                // before, which is zero on the first pass.
                float[] ct = getCompositeColorTransform();
                if (ct != null) {
                    myVertices[startIndex + 4] = ct[0];
                    myVertices[startIndex + 5] = ct[1];
                    myVertices[startIndex + 6] = ct[2];
                    myVertices[startIndex + 7] = ct[3];
                }
                startIndex += VERTEX_SIZE;
            }

            // Triangles 0-1-2 and 0-2-3 share the 0-2 diagonal and cover the quad.
            myIndices[0] = 0;
            myIndices[1] = 1;
            myIndices[2] = 2;
            myIndices[3] = 0;
            myIndices[4] = 2;
            myIndices[5] = 3;

            // Buffers are rewound before and after writing; doRender sets its own positions before
            // GL reads them.
            myIndexBuffer.position(0);
            myIndexBuffer.put(myIndices);

            myVertexBuffer.position(0);
            myVertexBuffer.put(myVertices);

            // The floor keeps some haze even when the model reports less mist than clean air.
            myVisibilityK = Math.max(AirModel.CLEAN_AIR_K, myStageModel.air.getMistK());
            ColorTransform.copyRgb(myAirColor, myStageModel.air.airColor);
        }
    }

    private void createProgramAndUpload() {
        // Geometry has to be rebuilt
        invalidate();

        // Was program already created? Delete it.
        if (myProgram != 0) {
            // The old program is deleted before a new one is created, so calling this again, as
            // setParallaxQuality does, does not keep the previous program.
            if (myFragmentShader != 0) {
                GLES20.glDetachShader(myProgram, myFragmentShader);
            }
            GLES20.glDeleteProgram(myProgram);
        }

        // Create the program
        myProgram = GLES20.glCreateProgram();

        // Vertex shader
        int vertexShader = ShaderCompiler.compileShader(vsSource, GLES20.GL_VERTEX_SHADER);
        // All variants share this vertex shader; only the fragment shader changes with textures
        // and quality.
        GLES20.glAttachShader(myProgram, vertexShader);

        // Fragment shader
        myFragmentShader = buildFragmentShader();
        // Locations must be read after linking; before it the program has no active uniforms or
        // attributes.
        GLES20.glAttachShader(myProgram, myFragmentShader);

        // Link program
        GLES20.glLinkProgram(myProgram);

        // Retrieve uniform locations
        myMatrixUniform = GLES20.glGetUniformLocation(myProgram, "uMVMatrix");
        if (Log2.ENABLED) Log2.debug("PhotoSprite, myMatrixUniform");

        // Retrieve attribute locations
        myVertexPositionAttribute = GLES20.glGetAttribLocation(myProgram, "aVertexPosition");
        myTexCoordAttribute = GLES20.glGetAttribLocation(myProgram, "aTextureCoord");
        myLightAttribute = GLES20.glGetAttribLocation(myProgram, "aLight");

        // offset and focus exist only in the parallax shaders' use; in other variants these
        // locations come back as -1.
        myParallaxOffsetUniform = GLES20.glGetUniformLocation(myProgram, "offset");
        myParallaxFocusUniform = GLES20.glGetUniformLocation(myProgram, "focus");
        myTextureUniform = GLES20.glGetUniformLocation(myProgram, "texture");
        // Fog and depth locations are looked up only when a depth shader was chosen, matching the
        // guarded uploads in doRender.
        if (myDepthTexture != null) {
            nearMetersUniform = GLES20.glGetUniformLocation(myProgram, "nearMeters");
            farMetersUniform = GLES20.glGetUniformLocation(myProgram, "farMeters");
            horizonStartDepthUniform = GLES20.glGetUniformLocation(myProgram, "horizonStartDepth");
            horizonMetersUniform = GLES20.glGetUniformLocation(myProgram, "horizonMeters");
            horizonKUniform = GLES20.glGetUniformLocation(myProgram, "horizonK");
            horizonGraphShiftXUniform = GLES20.glGetUniformLocation(myProgram, "horizonGraphShiftX");
            myVisibilityKUniform = GLES20.glGetUniformLocation(myProgram, "visibilityK");
            myAirColorUniform = GLES20.glGetUniformLocation(myProgram, "airColor");
            myDepthTextureUniform = GLES20.glGetUniformLocation(myProgram, "depthTexture");
        }
        if (myParallaxTexture != null) {
            myParallaxTextureUniform = GLES20.glGetUniformLocation(myProgram, "parallaxTexture");
        }

        // Create buffers
        ByteOrder byteOrder = ByteOrder.nativeOrder();
        // New direct buffers in native byte order, which GL needs for client-side arrays; they are
        // zero until validate fills them, which the invalidate call above guarantees before the
        // first draw.
        myIndexBuffer = ByteBuffer.allocateDirect(myIndices.length * 2).order(byteOrder).asShortBuffer();
        myVertexBuffer = ByteBuffer.allocateDirect(myVertices.length * 4).order(byteOrder).asFloatBuffer();
    }

    private int buildFragmentShader() {
        // With no depth texture the plain shader is used even if a parallax texture exists.
        String source = fsSource;

        if (myDepthTexture != null) {
            source = fsSourceWithDepth;
            if (myParallaxTexture != null) {
                // Quality -1 or 1 keeps the simple shader with the PARALLAX define; any other
                // value is prefixed as QUALITY for the multi-step shader, e.g. 4 selects 16 steps.
                if (myParallaxQuality != -1 && myParallaxQuality != 1)
                    source = "#define QUALITY " + myParallaxQuality + "\n" + fsSourceWithDepthHighQuality;
                else
                    source = "#define PARALLAX\n" + fsSourceWithDepth;
            }
        }

        // The same compile call serves every variant; the chosen source string alone decides fog
        // and parallax behavior.
        return ShaderCompiler.compileShader(source, GLES20.GL_FRAGMENT_SHADER);
    }

    private void invalidate() {
        // Only sets a flag; the work happens in validate on the next render.
        myIsInvalid = true;
    }

    public void setParallaxOffset (float x, float y) {
        // No invalidate here, since doRender uploads the offset to the shader on each frame.
        if (myParallaxOffset.x != x || myParallaxOffset.y != y) {
            myParallaxOffset.x = x;
            myParallaxOffset.y = y;
        }
    }

    public void setParallaxRadius (float x, float y) {
        // The radius changes the quad's size and texture coordinates, so the vertices must be
        // rebuilt.
        if (myParallaxRadius.x != x || myParallaxRadius.y != y) {
            myParallaxRadius.x = x;
            myParallaxRadius.y = y;
            invalidate();
        }
    }

    public void setParallaxFocus(float v) {
        // A NaN would compare unequal to every value, including itself, so without this check each
        // call would invalidate again and NaN would reach the shader uniform.
        if (Float.isNaN(v)) {
            throw new IllegalArgumentException("focus must not be NaN");
        }
        if (myParallaxFocus != v) {
            myParallaxFocus = v;
            invalidate();
        }
    }

    public float getParallaxFocus() {
        return myParallaxFocus;
    }

    public void setParallaxQuality(int quality) {
        // 0 and -1 both mean the simple shader; mapping 0 to -1 keeps switching between them from
        // recompiling.
        if (quality == 0) quality = -1;
        if (myParallaxQuality != quality) {
            myParallaxQuality = quality;
            // Recompiles at once with GL calls, so it must run on the thread that holds the GL
            // context, as doInit does.
            createProgramAndUpload();
        }
    }
}
