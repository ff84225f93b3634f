/*
 * Drives a wait screen over tasks: start creates a watcher composite that collects shown tasks and
 * subscribes to texture loads from the stage's texture manager. showTask either fades the screen
 * in at once and starts the task on the screen's thread, or fades in first and starts it from the
 * fade callback. When the watcher finishes and still has no children three deferrer passes later,
 * the screen fades out and finishSignal fires; startSignal fires on the first task shown while not
 * running.
 */
package yo.host.skins;

import rs.lib.Log2;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.render.RenderContext;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.thread.Deferrer;
import rs.lib.thread.ThreadManager;

import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.ui.screen.wait.WaitScreen;

public class WaitScreenController {
	public Signal startSignal = new Signal();
	public Signal finishSignal = new Signal();
	public String name = "empty";
	private WaitScreen waitScreen;
	private CompositeTask watcherTask;
	private boolean running = false;
	private RenderContext stage;
	private EventListener onWatcherFinish = new EventListener () {
		public void onEvent(rs.lib.event.Event event) {
			// The emptiness check waits three deferrer passes, so a task added to the watcher in
			// that gap keeps the screen up.
			final Deferrer d = ThreadManager.getCurrent().getDeferrer();
			d.invalidate();
			d.defer(new Runnable(){
				public void run() {
					d.defer(new Runnable(){
						public void run() {
							d.defer(new Runnable(){
								public void run() {
									// stop may have disposed the screen in the meantime.
									if (waitScreen.isDisposed()) {
										return;
									}
									if (watcherTask.getChildren().size() == 0) {
										waitScreen.fadeOut(finishCallback);
									}
								}
							});
						}
					});
				}});
		}};
	private WaitScreen.FinishCallback finishCallback = new WaitScreen.FinishCallback() {
		public void onFinish(boolean isComplete) {
			// An interrupted fade-out leaves running set and sends no finishSignal.
			if (!isComplete) {
				return;
			}
			if (running) {
				markFinished();
			}
		}
	};
	private EventListener onNewTask = new EventListener() {
		public void onEvent (rs.lib.event.Event event) {
			// The current texture task is read here and shown on the wait screen's thread; a load
			// that finished before the post ran is not shown.
			final Task2 task = stage.getTextureManager().getCurrentTask();
			
			waitScreen.getThreadController().post(new Runnable () {
				public void run () {
					if (task.isFinished()) return;
					showTask(task, true);
				}
			});
			task.onFinishSignal.add(new EventListener() {
				public void onEvent (rs.lib.event.Event e) {
					task.onFinishSignal.remove(this);
				}
			});
		}
	};
	
	public WaitScreenController (RenderContext stage) {
		this.stage = stage;
		WaitScreen waitScreen = new WaitScreen();
		this.waitScreen = waitScreen;
		waitScreen.fadeIntervalSec = 0.3f;
		
		LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
		waitScreen.setLocationManager(manager);
		
		waitScreen.setVisible(true);
		waitScreen.invalidate();
	}
	
	public void start () {
		// Must run before showTask, which otherwise logs an error and drops the task.
		watcherTask = new CompositeTask();
		watcherTask.setName("WatcherTask, " + name);
		watcherTask.setWatcher(true);
		watcherTask.onFinishSignal.add(onWatcherFinish);
		waitScreen.setTask(watcherTask);
		stage.getTextureManager().onNewTask.add(onNewTask);
	}
	
	public void stop () {
		waitScreen.dispose();
		
		stage.getTextureManager().onNewTask.remove(onNewTask);
		if (watcherTask != null) {
			watcherTask.onFinishSignal.remove(onWatcherFinish);
			watcherTask = null;
		}
	}
	
	public void showTask (final Task2 task, boolean showImmediately) {
		if (watcherTask == null) {
			Log2.error("myWatcherTask is null");
			return;
		}
		if (task.isFinished()) {
			return;
		}
		
		if (!running) {
			markStarted();
		}

		if (showImmediately) {
			waitScreen.instantFadeIn();
			watcherTask.add(task);
			waitScreen.getThreadController().post(new Runnable() {
				public void run() {
					// The task may have been started elsewhere or finished before this post ran.
					if (task.isFinished() || task.isRunning()) return;
					task.start();
				}
			});
			return;
		}
		
		WaitScreen.FinishCallback callback = new WaitScreen.FinishCallback () {
			public void onFinish(boolean success) {
				// With a fade, the task starts only once fully faded in; a cancelled or already
				// running task is neither added nor started.
				if (task.isCancelled() || task.isRunning()) {
					return;
				}
				if (waitScreen.getAlpha() != 1) {
					Log2.error("unexpected condition");
				}
				watcherTask.add(task);
				task.start();
			}
		};
		waitScreen.fadeIn(callback);
	}
	
	/**
	 * Shows the task on the wait screen until it finishes; see showTask().
	 */
	public void watch (Task2 task, boolean showImmediately) {
		showTask(task, showImmediately);
	}

	private void markStarted () {
		// Repeated calls only log, so startSignal and finishSignal alternate.
		if (running) {
			Log2.warn("WaitScreenController.onStart(), already running, name=" + name);
			return;
		}

		running = true;
		
		startSignal.dispatch(null);
	}
	
	private void markFinished () {
		if (!running) {
			Log2.warn("WaitScreenController.onFinish(), not running, name=" + name);
			return;
		}
		
		running = false;
		
		finishSignal.dispatch(null);
	}
	
	public WaitScreen getWaitScreen () {
		return waitScreen;
	}
	
	public WaitScreen getScreen () {
		return waitScreen;
	}

	public boolean isRunning () {
		return running;
	}
}
