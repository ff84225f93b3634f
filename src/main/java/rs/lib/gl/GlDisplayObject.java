package rs.lib.gl;

import rs.lib.render.RenderNode;

/**
 * A display object that draws itself with its own GL program; the render node under the name
 * that the effects use.
 */
public abstract class GlDisplayObject extends RenderNode {
}
