/*
 * Landscape part that builds the tree from the "stage/newyearTree" sprite tree only while the
 * new-year monitor says to show garlands. It re-runs the content check on garland visibility
 * changes and on day or full stage changes. On build it wraps "NewyearTreeSymbol" in a NewyearTree
 * with this part's scale, distance and play state. The tree is disposed before the content is
 * removed.
 */
package yo.lib.effects.newyearTree;

import rs.lib.atlas.SpriteTreeBuilder;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObjectContainer;

import yo.lib.stage.landscape.parts.SpriteTreePart;
import yo.lib.stage.model.YoStageModelDelta;

public class NewyearTreePart extends SpriteTreePart {
	private NewyearTree myTree;

	private EventListener onGarlandsVisibleChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			updateContent();
		}
	};

	public NewyearTreePart(float distance, String name, String instanceName) {
		super("stage/newyearTree", name, instanceName);

		// Kept here and handed to the tree in doCreateContent.
		myDistance = distance;
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		// Removed in doDetach before the base detach runs, mirroring this order.
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
	
	}
	@Override
	protected void doDetach() {
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
	
		super.doDetach();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			updateContent();
		}
		
	}

	@Override
	protected void doPlay(boolean value) {
		if (myTree != null) myTree.setPlay(value);
	}

	@Override
	protected boolean doNeedContent() {
		return getLandscape().getStageModel().newYearMonitor.toShowGarlands();
	}

	@Override
	protected DisplayObjectContainer doCreateContent(SpriteTreeBuilder builder) {
		builder.getAtlas().minFilter = 2;
		DisplayObjectContainer o = (DisplayObjectContainer)builder.buildDisplayObject("NewyearTreeSymbol");
		// A missing symbol gives no content and leaves myTree null, which doPlay tolerates.
		if (o == null) return null;
		
		myTree = new NewyearTree(getLandscape(), o);
		o.setScaleX(scale);
		o.setScaleY(scale);
		myTree.distance = myDistance;
		// Copies the current play state, since doPlay calls before this point found no tree.
		myTree.setPlay(isPlay());
		return o;
	}

	@Override
	protected void doAfterAddContent() {
		
	}
	
	@Override
	protected void doBeforeRemoveContent() {
		myTree.dispose();
		myTree = null;
	}
}
