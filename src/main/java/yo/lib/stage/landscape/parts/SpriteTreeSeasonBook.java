/*
 * Keeps one sprite tree for the landscape's current season and swaps it when the day's season
 * changes. During stage preload, doContributePreloadTask adds a load for the current season to the
 * composite task, and onSeasonPreload stores the result. On attach, the tree's root becomes the
 * content container under the book's display object. Later changes go through
 * startSeasonLoadingIfRequired and requestSeasonLoad. onSeasonLoad then replaces the old tree,
 * detaching and reattaching the root when attached. myLoadingSeasonId, myLoadingSeasonUrl and
 * mySeasonLoadTask describe the load in flight. Both the task factory and the URL mapping are
 * public delegates that callers can replace.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.atlas.SpriteTreeBuilder;
import rs.lib.atlas.SpriteTreeLoadTask;
import rs.lib.atlas.SpriteTreeTask;
import rs.lib.event.Event;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.RenderContext;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.Task2.FinishCallback;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;

import yo.lib.stage.YoStage;

public class SpriteTreeSeasonBook extends SeasonBook {
	
	/**
	 * Tree for mySeasonId, owned by this book: it is disposed when a new load replaces it and in
	 * doDispose.
	 */
	protected SpriteTreeBuilder mySeasonSpriteTree;

	public SpriteTreeSeasonBook(String path) {
		super(path);
	}
	
	public SpriteTreeSeasonBook(String name, String path) {
		super(name, path);
	}
	
	
	
	@Override
    protected void doDispose() {
		if (mySeasonLoadTask != null) {
			// Clearing the callback first means neither finish handler of this book runs for this
			// task afterwards.
			mySeasonLoadTask.onFinishCallback = null;
			if (mySeasonLoadTask.isRunning()) mySeasonLoadTask.cancel();
			mySeasonLoadTask = null;
		}
        if (mySeasonSpriteTree != null) {
            mySeasonSpriteTree.dispose();
            mySeasonSpriteTree = null;
        }
        super.doDispose();
    }
	
	
	

	@Override
	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
		// The stage's day season id is mapped to this landscape's own season id. A null result is
		// fatal during preload.
		String seasonId = getLandscapeSeasonId(stage.getModel().momentModel.day.getSeasonId());
		if (seasonId == null) throw new RuntimeException("seasonId is null, momentModel...\n" + stage.getModel().momentModel);
		mySeasonLoadTask = createSeasonLoadTask(stage, seasonId);
		mySeasonLoadTask.onFinishCallback = onSeasonPreload;
		myLoadingSeasonId = seasonId;
		myLoadingSeasonUrl = getSeasonUrlForId(myLoadingSeasonId);
		// This first load is handled by onSeasonPreload, which records the id, tree and error but
		// does not attach; doAttach attaches it later.
		task.add(mySeasonLoadTask, true);
	}
	
	@Override
	protected void doAttach() {
		if (mySeasonSpriteTree != null) {
			// Nothing is attached until a tree has loaded. After attaching, a season change that
			// happened meanwhile is picked up by startSeasonLoadingIfRequired.
			if (mySeasonSpriteTree.getRoot() == null) throw new RuntimeException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, mySeasonId=" + mySeasonId + ", path=" + myPath);
			attachSeason();
			startSeasonLoadingIfRequired();
		}
	}

	@Override
	protected void doDetach() {
		detachSeason();
	}

	//==========================================
	//  DISPLAY OBJECT
	//==========================================

	@Override
	public DisplayObject buildDobForKey(String key) {
		// Keys are built from the current season's tree, so both attachment and a loaded tree are
		// required.
		if (!myIsAttached) throw new RuntimeException("SeasonBook is not attached");
		if (mySeasonSpriteTree == null) {
			throw new RuntimeException("myCurrentSpriteTree is null, name=" + key + ", seasonBook is attached");
		}
		return mySeasonSpriteTree.buildDisplayObject(key);
	}


	private void attachSeason() {
        // The hook runs after the new root is the content container. The landscape is invalidated
        // and applied last, so it works with the new container.
        DisplayObjectContainer root = mySeasonSpriteTree.getRoot();
        ((DisplayObjectContainer)getDob()).addChild(root);
        setContentContainer(root);
        doAfterAttachSeason();
        getLandscape().invalidate();
        getLandscape().apply();
	}
	
	private void detachSeason() {
		doBeforeDetachSeason();
		// Null when no season root is attached. Removal is then skipped, but doBeforeDetachSeason
		// has still run.
		if (myContentContainer != null) {
			((DisplayObjectContainer)getDob()).removeChild(myContentContainer);
			setContentContainer(null);
		}
	}

	protected void doAfterAttachSeason() {

	}

	protected void doBeforeDetachSeason() {

	}

    
	
	//=====================================================
	// CHANGE SEASON
	//=====================================================

	@Override
	protected void doPossibleSeasonChange() {
		startSeasonLoadingIfRequired();
	}
	
	
    

    private void startSeasonLoadingIfRequired() {
		// Compares against the load in flight if there is one, otherwise against the loaded
		// season. For example, with summer loaded and winter loading, asking for winter again
		// returns here, while spring passes on to a new load.
		String seasonId = getLandscapeSeasonId(getLandscape().getStageModel().momentModel.day.getSeasonId());
    	if (myLoadingSeasonId != null) {
    		if (CoreUtil.equalsNullSafe(myLoadingSeasonId, seasonId)) return;
    	} else {
    		if (CoreUtil.equalsNullSafe(mySeasonId, seasonId)) return;
    	}
    	
		String seasonUrl = getSeasonUrlForId(seasonId);
		
		// Different ids can share a URL, for instance when debugSeasonId overrides every id, and
		// then no load is started.
		if (CoreUtil.equalsNullSafe(mySeasonUrl, seasonUrl)) return;
		
		myLoadingSeasonUrl = seasonUrl;
		requestSeasonLoad(seasonId);
    }

	private void requestSeasonLoad(String seasonId) {
    	if (myLoadingSeasonId != null) {
    		// Asking for the id already loading does nothing. Any other id cancels the running
    		// task before the new task replaces it.
    		if (CoreUtil.equalsNullSafe(myLoadingSeasonId, seasonId)) return; 
        	if (!CoreUtil.equalsNullSafe(myLoadingSeasonId, seasonId)) {
		        mySeasonLoadTask.cancel();
		        Log2.log("Season loading cancelled, myLoadingSeasonId=" + myLoadingSeasonId + ", seasonId=" + seasonId);
        	}
    	}

    	myLoadingSeasonId = seasonId;
		mySeasonLoadTask = createSeasonLoadTask(myLandscape.getYoStage(), seasonId);
		mySeasonLoadTask.onFinishCallback = onSeasonLoad;

        // Each return path of onSeasonLoad reports back with notifyOnSeasonLoadFinish, including
        // cancel, error and detached cases.
        myLandscape.notifyOnSeasonLoadStart();
		mySeasonLoadTask.start();
	}
	
	
	/**
	 * Id of the season being loaded, or null when no load is in flight.
	 */
	private String myLoadingSeasonId = null;
    private String myLoadingSeasonUrl;

    private String mySeasonUrl;




	


	


	//=========================================
	// Events
	//=========================================
	
    private FinishCallback onSeasonPreload = new FinishCallback() {

		@Override
		public void onFinish(TaskEvent e) {
			// Unless cancelled, the season counts as loaded even on error. onChange is dispatched
			// only when the stored error value changes; null before and null now dispatches
			// nothing.
			boolean modelChange = false;
			Task2 task = e.getTask();
			if (mySeasonLoadTask == null) {
				throw new RuntimeException("mySeasonLoadTask is null, myIsDisposed=" + myIsDisposed + ", task.cancelled=" + task.isCancelled() + ", task=" + task);
			}
			if (!mySeasonLoadTask.isCancelled()) {
				mySeasonId = myLoadingSeasonId;
				RsError e2 = mySeasonLoadTask.getError();
				if (mySeasonLoadError != e2) {
					mySeasonLoadError = e2;
					modelChange = true;
				}
				if (mySeasonLoadError == null) {
					mySeasonSpriteTree = mySeasonLoadTask.getSpriteTree();
				}
			}
			myLoadingSeasonId = null;
			mySeasonLoadTask = null;
			if (modelChange) onChange.dispatch((Event) null);
		}
    };

	private FinishCallback onSeasonLoad = new FinishCallback() {

		@Override
		public void onFinish(TaskEvent e) {
			SpriteTreeTask task = (SpriteTreeTask)e.getTask();
			
			// The in-flight fields are captured and cleared before any branch, so every return
			// leaves no load marked as running.
			String loadedSeasonId = myLoadingSeasonId;
            String loadedSeasonUrl = myLoadingSeasonUrl;
            
            myLoadingSeasonId = null;
            myLoadingSeasonUrl = null;
            mySeasonLoadTask = null;
			
			if (task.isCancelled()) {
                myLandscape.notifyOnSeasonLoadFinish(task);
				return;
			}
						
			// After a non-cancelled load the season becomes current even if it failed. The error
			// is only logged, and the task's tree is still used.
			mySeasonId = loadedSeasonId;
			mySeasonUrl = loadedSeasonUrl;

			if (task.getError() != null) {
				Log2.error("SeasonBook.onSeasonLoad(), error=" + task.getError());
			}
			
			if (mySeasonId == null) {
                Log2.error("SeasonBook, mySeasonId is null, skipped, this=" + this);
                myLandscape.notifyOnSeasonLoadFinish(task);
				return;
			}

			// While detached, the loaded tree replaces the old one and is attached in doAttach().
			if (!myIsAttached) {
				if (mySeasonSpriteTree != null) mySeasonSpriteTree.dispose();
				mySeasonSpriteTree = task.getSpriteTree();
                myLandscape.notifyOnSeasonLoadFinish(task);
				return;
			}

			// The old root is removed before the old tree is disposed, and the new root is
			// attached after the swap.
			detachSeason();
			
			if (mySeasonSpriteTree != null) mySeasonSpriteTree.dispose();
			mySeasonSpriteTree = task.getSpriteTree();
			if (mySeasonSpriteTree == null) {
			    throw new RuntimeException("spriteTree is null, loadedSeasonId=" + mySeasonId);
			}
				
			attachSeason();
            myLandscape.notifyOnSeasonLoadFinish(task);
		}
	};
    
    /**
     * Written only by onSeasonPreload; onSeasonLoad logs errors without changing it.
     */
    private Exception mySeasonLoadError;
    private SpriteTreeTask mySeasonLoadTask;


	public Exception getSeasonLoadError() {
		return mySeasonLoadError;
	}
    
    
	private SpriteTreeTask createSeasonLoadTask(YoStage stage, String seasonId) {
    	return delegateSeasonToLoadTask.create(stage.getRenderer(), seasonId);
    }
    
    public SeasonToLoadTask delegateSeasonToLoadTask = new SeasonToLoadTask() {
    	
		@Override
    	public SpriteTreeTask create(RenderContext rc, String seasonId) {
			// An "assets:" prefix is stripped and the assets flag set. For example,
			// "assets:tex/winter" loads "tex/winter" as an asset.
			String url = getSeasonUrlForId(seasonId);
	        if (url == null) throw new RuntimeException("createSeasonLoadTask(), url is null, seasonId=" + seasonId);
	        boolean assets = false;
	        if (url != null && url.startsWith("assets:")) {
	        	assets = true;
	        	url = url.substring("assets:".length());
	        }
	        return new SpriteTreeLoadTask(rc, url, assets);
    	}
    };
    
    public interface SeasonToLoadTask {
    	public SpriteTreeTask create(RenderContext rc, String seasonId);
    }
	
	private String getSeasonUrlForId(String seasonId) {
		return delegateSeasonToUrl.get(seasonId);
    }
	
	public SeasonToUrl delegateSeasonToUrl = new SeasonToUrl() {
    	
		@Override
    	public String get(String seasonId) {
			// When debugSeasonId is set, every season maps to one URL. The base is the landscape's
			// texture dir, unless dir is set; then dir plus textureDpiDir, if present, is used.
			// For example, dir "d", textureDpiDir "/hd" and season "winter" give
			// "assets:d/hd/winter".
			if (debugSeasonId != null) seasonId = debugSeasonId;
			String url = getLandscape().getTextureDir();
            if (dir != null) {
            	url = dir;
            	if (getLandscape().textureDpiDir != null) url += getLandscape().textureDpiDir;
            }
            
            url += "/" + seasonId;
            
            return "assets:" + url;
    	}
	};
	
	public interface SeasonToUrl {
		public String get(String seasonId);
	}

}
