/*
 * Compiles one GLSL shader of the given type and returns its handle. It returns 0 when
 * glCreateShader gives 0 or when compilation fails; on a compile failure it logs the info log and
 * deletes the shader.
 */
package rs.lib.render;

import android.opengl.GLES20;

import rs.lib.Log2;

public class ShaderCompiler {
    public static int compileShader(String shaderSource, int shaderType) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderSource);
            GLES20.glCompileShader(shader);

            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            if (compileStatus[0] == 0) {
                Log2.error("Shader compile error.");
                String log = GLES20.glGetShaderInfoLog(shader);
                Log2.error(log);
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }
}
