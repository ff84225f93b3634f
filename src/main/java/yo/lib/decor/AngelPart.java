/*
 * Builds the "Angel" sprite tree from the "stage/angel" atlas and tints it with the stage's
 * "light" color transform at distance 225, on attach and again whenever the stage model reports a
 * full or light change.
 */
package yo.lib.decor;

import rs.lib.atlas.SpriteTreeBuilder;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

import yo.lib.stage.landscape.parts.SpriteTreePart;
import yo.lib.stage.model.YoStageModelDelta;

public class AngelPart extends SpriteTreePart {

	public AngelPart (String id) {
		super("stage/angel", id, null);
	}
	@Override
	protected void doAttach () {
		super.doAttach();
		updateColors();
	}
	@Override
	protected void doDetach () {
		super.doDetach();
	}
	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateColors();
		}
	}

	@Override
	protected boolean doNeedContent () {
		return true;
	}

	@Override
	protected DisplayObjectContainer doCreateContent (SpriteTreeBuilder builder) {
		int lod = 2;
		// Sets minFilter on the builder's atlas to 2 before building; the cast requires "Angel" to
		// build as a container.
		builder.getAtlas().minFilter = lod;
		DisplayObjectContainer root = (DisplayObjectContainer)builder.buildDisplayObject("Angel");
		return root;
	}
	
	@Override
	protected void doAfterAddContent () {
		
	}

	@Override
	protected void doBeforeRemoveContent () {
		
	}
	
	private void updateColors () {
		DisplayObject target = getDob();
		
		// requestColorTransform hands back the array to fill, findColorTransform writes the
		// "light" transform into it, and applyColorTransform pushes it to the dob.
		float[] m = target.requestColorTransform();
		stageModel.findColorTransform(m, 225, "light");
		target.applyColorTransform();
		
	}

}
