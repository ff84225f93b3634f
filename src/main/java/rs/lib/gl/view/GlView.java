package rs.lib.gl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The surface view that a stage is drawn into.
 */
public class GlView extends GLSurfaceView {

	/**
	 * Behaves exactly as a GLSurfaceView made with this context.
	 */
	public GlView(Context context) {
		super(context);
	}
}
