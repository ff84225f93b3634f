/*
 * Composite task that loads a landscape by id and, when loading ends, hands it to the stage
 * through selectLandscape along with any load error. With a null id no subtask is added, so the
 * stage is left as it is. A cancelled load is dropped without touching the stage. The caller's
 * preview flag is copied to the stage's landscapePreview only when the load succeeded.
 */
package yo.lib.stage;

import android.opengl.GLSurfaceView;

import rs.lib.Log2;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;

public class YoStageLandscapeSelectTask extends CompositeTask {
	private final YoStage myYoStage;
	private final String myLandscapeId;
	private LandscapeLoadTask myLandscapeLoadTask;
	public boolean preview = false;
	public YoStageLandscapeSelectTask(YoStage stage, String landscapeId) {
		myYoStage = stage;
		myLandscapeId = landscapeId;
	}

	@Override
	protected void doInit() {
		if (myLandscapeId == null) {
			Log2.info("YoStageLandscapeSelectTask.doInit(), landscapeId=null, skipped");
			return;
		}
		myLandscapeLoadTask = LandscapeLoadTaskFactory.build(myYoStage, myLandscapeId);
		// The callback runs when the load ends and clears myLandscapeLoadTask after using it.
		myLandscapeLoadTask.onFinishCallback = onLoadFinish;
		add(myLandscapeLoadTask);
	}
	
	private Task2.FinishCallback onLoadFinish =  new Task2.FinishCallback() {
		
		@Override
		public void onFinish(TaskEvent e) {
			if (myLandscapeLoadTask == null) Log2.info("myLandscapeLoadTask is null");
			if (myLandscapeLoadTask.isCancelled()) {
				myLandscapeLoadTask = null;
				return;
			}
			Landscape landscape = myLandscapeLoadTask.landscape;
			// preview must be set before the load finishes to take effect.
			myYoStage.landscapePreview = preview && myLandscapeLoadTask.isSuccess();
			myYoStage.selectLandscape(landscape, myLandscapeLoadTask.getError());
			myLandscapeLoadTask = null;
			// Ask for a frame so the new landscape appears without waiting for another redraw. The
			// live wallpaper's thread has no view: its layout asks the engine for the frame.
			GLSurfaceView view = myYoStage.getRenderer().getHost().getRenderer();
			if (view != null) view.requestRender();
		}
	};
}
