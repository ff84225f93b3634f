/*
 * Base composite task that holds the render context and, once loaded, the SpriteTreeBuilder;
 * disposing the task disposes the builder and with it the atlas texture.
 */
package rs.lib.atlas;

import rs.lib.render.RenderContext;
import rs.lib.task.CompositeTask;

public class SpriteTreeTask extends CompositeTask {
	protected RenderContext renderer;
	protected SpriteTreeBuilder spriteTree;

	public SpriteTreeTask (RenderContext renderContext) {
		super();
		renderer = renderContext;
	}
	
	@Override
	protected void doDispose () {
		if (spriteTree != null) {
			spriteTree.dispose();
			spriteTree = null;
		}
		super.doDispose();
	}
	
	public SpriteTreeBuilder getSpriteTree () {
		return spriteTree;
	}

}
