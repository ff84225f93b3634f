package rs.lib.gl;

import rs.lib.render.ShaderCompiler;

/**
 * Shader loading for display objects that draw with their own GL program.
 */
public class ShaderUtil {

	/**
	 * Returns the compiled shader handle, or 0 when it does not compile.
	 */
	public static int loadShader(String source, int type) {
		return ShaderCompiler.compileShader(source, type);
	}
}
