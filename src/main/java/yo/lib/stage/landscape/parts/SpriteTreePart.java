/*
 * Loads a sprite tree for a landscape part on demand and keeps a display container built from it
 * in the content container while the part is attached and doNeedContent() says it is needed.
 * updateContent compares that answer with myContentRequested and either removes content or
 * requests it. The first request starts one SpriteTreeLoadTask, whose callback adds content when
 * loading ends. Later requests reuse the finished task without reloading.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.AppContext;
import rs.lib.atlas.SpriteTreeBuilder;
import rs.lib.atlas.SpriteTreeLoadTask;
import rs.lib.atlas.SpriteTreeTask;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.task.Task2.FinishCallback;
import rs.lib.task.TaskEvent;

import yo.lib.stage.landscape.LandscapePart;

public abstract class SpriteTreePart extends LandscapePart {
	private String myFilePath;
	protected DisplayObjectContainer myContent;
	private SpriteTreeTask myPreloadTask;

    /**
     * Content is added only when the load was not cancelled, did not fail and the part is still
     * attached. doNeedContent is asked again because its answer may have changed while loading.
     */
    private FinishCallback onPreloadFinish = new FinishCallback() {

		@Override
		public void onFinish(TaskEvent e) {
			if (myPreloadTask.isCancelled()) return;
			if (myPreloadTask.getError() != null) return;
			if (!myIsAttached) return;
			
			if (doNeedContent()) addContent();
		}
    };

	public float scale = 1;

	/**
	 * Holds the last doNeedContent() answer acted on. updateContent adds or removes only when a
	 * new answer differs, so repeated calls with the same answer do nothing.
	 */
	private boolean myContentRequested = false;
	
	public SpriteTreePart(String path, String id, String url) {
		super(id, url);
		myFilePath = path;
	}

	protected void doBeforeRemoveContent() {

	}

	protected void doAfterAddContent() {

	}

	@Override
    protected void doDispose() {
		if (myPreloadTask != null) {
			if (myPreloadTask.isRunning()) myPreloadTask.cancel();
			myPreloadTask.dispose();
			myPreloadTask = null;
		}
    }

	@Override
	protected void doAttach() {
		updateContent();
	}

	@Override
	protected void doDetach() {
		// The flag is reset here so that the next attach requests the content again through
		// updateContent.
		if (myContentRequested) {
			myContentRequested = false;
			removeContent();
		}
	}

	protected void updateContent() {
		boolean needContent = doNeedContent();
		if (myContentRequested != needContent) {
			myContentRequested = needContent;
			if (!needContent) {
				removeContent();
			} else {
				requestContent();
			}
		}
	}
	
	/**
	 * With no task yet, a load starts and content arrives in onPreloadFinish. With a finished,
	 * error-free task, content is added at once. A running or failed task adds nothing.
	 */
	private void requestContent() {
		if (myPreloadTask == null) {
			preload();		
		} else if (!myPreloadTask.isRunning() && myPreloadTask.getError() == null) addContent();		
	}
	
	private void addContent() {
		// A second add without removeContent between, an unneeded add, or a null result from
		// doCreateContent each throw.
		if (myContent != null) throw new RuntimeException("myContent is already added, this=" + this + ", myLandscape=" + myLandscape);
		SpriteTreeTask task = myPreloadTask;
		SpriteTreeBuilder spriteTree = task.getSpriteTree();
		if (!doNeedContent()) throw new RuntimeException("content is not needed, this=" + this + ", myLandscape=" + myLandscape);
		myContent = doCreateContent(spriteTree);
		if (myContent == null) throw new RuntimeException("myContent is null, this=" + this + ", myLandscape=" + myLandscape);
		getContentContainer().addChild(myContent);
		
		doAfterAddContent();
	}
	
	private void removeContent() {
		if (myContent != null) {
			doBeforeRemoveContent();
			myContent.parent.removeChild(myContent);
			myContent = null;
		}
	}
	
	private void preload() {
		if (myPreloadTask == null) {
			// For example, clipDir "clips" and path "tree.sp" give "clips/tree.sp".
			String url = stageModel.clipDir + "/" + myFilePath;
			myPreloadTask = new SpriteTreeLoadTask(getLandscape().getYoStage().getRenderer(), url);
			if (Thread.currentThread() == AppContext.getInstance().loader.getThread()) 
				throw new RuntimeException("SpriteTreeLoadTask created on main thread, url=" + url);
			myPreloadTask.onFinishCallback = onPreloadFinish;
			myPreloadTask.start();
		}
	}
	
	/**
	 * Valid only after preload has created the task; before that myPreloadTask is null.
	 */
	protected SpriteTreeBuilder getSpriteTree() {
		return myPreloadTask.getSpriteTree();
	}
	
	abstract protected DisplayObjectContainer doCreateContent(SpriteTreeBuilder spriteTree);
	abstract protected boolean doNeedContent();
	
}
