/*
 * Loads a landscape by id: it looks up the landscape info, creates an instance of the registered
 * class and runs that instance's preload task as a child. Sky landscapes reuse the stage's stub
 * landscape instead and get no preload.
 */
package yo.lib.stage.landscape;

import rs.lib.RsError;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

import yo.lib.stage.YoStage;

public class LandscapeClassLoadTask extends LandscapeLoadTask {
	private String myLandscapeId;
	public LandscapeClassLoadTask(YoStage stage, String landscapeId) {
		super(stage, landscapeId);
		myLandscapeId = landscapeId;
		myName = "LandscapeClassLoadTask, landscapeId=" + landscapeId;
	}
	
	@Override
	protected void doInit() {
		super.doInit();
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		LandscapeInfo info = collection.get(myLandscapeId);	
		if (info == null) {
			// An unknown id ends the task with an error, and no landscape is created.
			errorFinish(new RsError("error", "LandscapeClassLoadTask.doInit(), LandscapeInfo not found, id=" + myLandscapeId));
			return;
		}
		Class<? extends Landscape> clazz = info.getLandscapeClass();
		if (clazz == SkyLandscape.class) {
			landscape = myYoStage.getStubLandscape();
		}
		else {
			try {
				// newInstance needs an accessible no-argument constructor on the landscape class.
				landscape = clazz.newInstance();
			} catch (InstantiationException e) {
				errorFinish(new RsError(e));
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				errorFinish(new RsError(e));
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			landscape.init(myYoStage, info);
			Task2 preloadTask = landscape.createPreloadTask(myYoStage);
			add(preloadTask, true);
		}
	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		if (isCancelled()) {
			// The stub belongs to the stage, so cancellation disposes only a landscape this task
			// created.
			if (landscape != myYoStage.getStubLandscape()) {
				landscape.dispose();
			}
			landscape = null;
		}
	}
}
