/*
 * A full-stage overlay that hosts one page on a colored background, fades its alpha in and out on
 * a timer, and reports when its task and page are both done. setPage and visibility changes attach
 * or detach the page through updatePageAttach. setTask moves the finish listener to the new task
 * and forwards the change to the page. fadeIn and fadeOut each store a caller callback and an
 * internal handler. tick interpolates alpha over fadeIntervalSec, then completeFade or cancelFade
 * runs the handler with true or false.
 */
package yo.lib.ui.screen.wait;

import rs.lib.ui3.ValidatedContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.TextStyle;
import rs.lib.render.ColorRect;
import rs.lib.task.Task2;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationManager;

public class WaitScreen extends ValidatedContainer {
	
	/**
	 * When true, every alpha is scaled by 0.8, so the screen never becomes fully opaque.
	 */
	public static boolean DEBUG_TRANSPARENT = false;
	private static final int BACKGROUND = 0x142637;
	private ColorRect myBackground;
	private WaitScreenPage myPage;
	public Signal onCompleteChange;
	public Signal onVisibleChange;
	public TextStyle smallFontStyle;
	public TextStyle mediumFontStyle;
	public TextStyle temperatureFontStyle;
	private Task2 myTask;

	private ProgressWaitPage myProgressPage;
	private LocationManager myLocationManager;

	public float fadeIntervalSec = 0.4f;
	private boolean myIsComplete;
	private boolean myIsFadePending = false;
	/**
	 * Caller callback for the current fade. It is cleared before it runs, so each fade calls it at
	 * most once.
	 */
	private FinishCallback myFadeFinishCallback;
	/**
	 * Internal handler, onFadeIn or onFadeOut, that onFadeFinish runs and clears.
	 */
	private FinishCallback myFadeFinishHandler;
    private Timer myTimer;
    private long myStartMs = 0;
    private float myStartAlpha = 0;
    private float myFinishAlpha = 0;

    private EventListener tick = new EventListener() {
        public void onEvent(Event event) {
            // t is the elapsed fraction of the fade: with 0.4 seconds, 200 ms gives t 0.5 and an
            // alpha halfway to the target. Past 1, t clamps to the exact target and the fade ends.
            float t = (float)(System.currentTimeMillis() - myStartMs) / (fadeIntervalSec * 1000);
            boolean finish = false;
            if (t > 1) {
                finish = true;
                t = 1;
            }
            float alpha = myStartAlpha + (myFinishAlpha - myStartAlpha) * t;
            setAlpha(alpha);
            if (finish) {
                completeFade();
            }
        }
    };

    /**
     * Resizes to the stage only while the screen is visible. doContentVisible adds and removes
     * this listener.
     */
    private EventListener onStageResize = new EventListener() {
		public void onEvent(Event event)
		{
			if (isVisible()) {
				WaitScreen.this.setSize(stage.getStageWidth(), stage.getStageHeight());
				apply();
			}
		}
	};
	
	private EventListener onPageCompleteChange = new EventListener() {
		public void onEvent(Event event)
		{
			validateComplete();
		}
	};
	
	
	public interface FinishCallback
	{
		void onFinish(boolean isComplete);
	}

	private FinishCallback onFadeIn = new FinishCallback () {
		public void onFinish(boolean isComplete)
		{
			FinishCallback c = myFadeFinishCallback;
			myFadeFinishCallback = null;
			if (c != null) c.onFinish(isComplete);
		}
	};
	
	private FinishCallback onFadeOut = new FinishCallback () {
		public void onFinish(boolean isComplete)
		{
			FinishCallback c = myFadeFinishCallback;
			myFadeFinishCallback = null;
			if (c != null) c.onFinish(isComplete);
			
			// Hides the screen after the caller's callback runs, also when the fade was cancelled.
			setVisible(false);
		}
	};
	
	
	public WaitScreen()
	{
		name = "WaitScreen";
				
		myBackground = new ColorRect();
		myBackground.setColor(BACKGROUND);
		myBackground.name = "background";
		addChild(myBackground);
		
		onCompleteChange = new Signal();
		onVisibleChange = new Signal();
		
		myPage = null;
		
		onCompleteChange = new Signal();
		
		myTimer = new Timer(1);

	}
	
	@Override
	protected void doDispose() {
		// Disposes the page only when it has no parent.
		if (myPage != null && myPage.parent == null) {
			myPage.dispose();
			myPage = null;
		}
		
		myProgressPage = null;
		
		myTimer.stop();
		myTimer = null;
	}

	@Override
	public void doStageAdded()
	{
		super.doStageAdded();
		if (isContentVisible()) setSize(stage.getStageWidth(), stage.getStageHeight());
	}
	
	@Override
	public void doStageRemoved()
	{
		super.doStageRemoved();
	}
	
	@Override
	protected void doContentVisible(boolean value)
	{
		if (stage != null)
		{
			if (value) 
			{
				stage.onResize.add(onStageResize);
				setSize(stage.getStageWidth(), stage.getStageHeight());
				invalidate();
				apply();
			}
			else
			{
				stage.onResize.remove(onStageResize);
			}
		}
		updatePageAttach();
		onVisibleChange.dispatch(null);
	}
	
	@Override
	public void setAlpha(float value) {
		super.setAlpha(DEBUG_TRANSPARENT ? value * 0.8f : value);
	}
	
	private void updatePageAttach()
	{
		if (myIsDisposed) return;
		// The page is attached only while the screen is visible and has a parent.
		boolean value = isVisible() && parent != null;
		if (myPage != null && myPage.isAttached() != value) {
			if (!value) {
				myPage.detach();
				removeChild(myPage);
			}
			else {
				addChild(myPage);
				// The page is sized before attach so its layout starts from the screen's
				// dimensions.
				myPage.setSize(getWidth(), getHeight());
				myPage.attach();
				invalidate();
			}
		}
	}
	
	@Override
	protected void doLayout()
	{
		if (myPage != null) myPage.setSize(getWidth(), getHeight());
		myBackground.setSize(getWidth(), getHeight());
	}
	
	public void setPage(WaitScreenPage value)
	{
		if (myPage == value) return;
		if (myPage != null) {
			myPage.onCompleteChange.remove(onPageCompleteChange);
			if (myPage.isAttached()) {
				myPage.detach();
				removeChild(myPage);
			}
		}
		// value is dereferenced here, so it must not be null.
		value.onCompleteChange.add(onPageCompleteChange);
		myPage = value;
		updatePageAttach();
	}
	
	public WaitScreenPage getPage()
	{
		return myPage;
	}
	
	public void fadeIn(FinishCallback finishHandler) {
		if (myIsFadePending) cancelFade();
		myFadeFinishCallback = finishHandler;
		myFadeFinishHandler = onFadeIn;
		setVisible(true);
		fadeTo(1);
	}
	
	public void fadeOut(FinishCallback finishHandler)
	{
		if (myIsFadePending) cancelFade();
		myFadeFinishCallback = finishHandler;
		myFadeFinishHandler = onFadeOut;
		fadeTo(0);
	}
	
	private void onFadeFinish(boolean isComplete)
	{
		FinishCallback h = myFadeFinishHandler;
		myFadeFinishHandler = null;
		if (h != null) h.onFinish(isComplete);
	}

	public void instantFadeIn() {
		setVisible(true);
		setAlpha(1);
	}
	
	public void instantFadeOut() {
		setVisible(false);
		setAlpha(0);
	}
	
	/**
	 * When alpha already equals the target, the fade finishes at once with true and no timer runs.
	 * Otherwise the start time and alphas are recorded for tick.
	 */
	private void fadeTo(float value)
	{
		if (myIsFadePending) cancelFade();
		if (getAlpha() == value) {
			onFadeFinish(true);
			return;
		}
		myStartMs = System.currentTimeMillis();
		myStartAlpha = getAlpha();
		myFinishAlpha = value;
		myIsFadePending = true;
        myTimer.tickDispatcher.add(tick);
        myTimer.reset();
        myTimer.start();
	}
	
	private void completeFade()
	{
		myIsFadePending = false;
        myTimer.stop();
        myTimer.tickDispatcher.remove(tick);

		onFadeFinish(true);
	}
	
	/**
	 * Reports false to the handler only when a fade was running.
	 */
	private void cancelFade()
	{
		if (myIsFadePending) {
            myTimer.stop();
            myTimer.tickDispatcher.remove(tick);
			onFadeFinish(false);
		}
		myIsFadePending = false;
	}

	private EventListener onTaskFinish = new EventListener () {
		public void onEvent(Event event)
		{
			validateComplete();
		}
	};
	
	public void setTask(Task2 v) {
		if (myTask == v) return;
		if (myTask != null) myTask.onFinishSignal.remove(onTaskFinish);
		Task2 oldTask = myTask;
		myTask = v;
		// The page is told about the new task before the finish listener is added, and completion
		// is rechecked at the end.
		if (myPage != null)
			myPage.onTaskChange(v, oldTask);
		if (v != null) v.onFinishSignal.add(onTaskFinish);
		validateComplete();
	}
	
	private void validateComplete()
	{
		// With no task set, the screen is not complete.
		boolean v = myTask != null && myTask.isFinished();
		// A page that exists must also be complete, and onCompleteChange fires only when the
		// result flips.
		if (myPage != null)
			v = v && myPage.isComplete();
		if (myIsComplete != v) {
			myIsComplete = v;
			onCompleteChange.dispatch(null);
		}
	}
	
	public Task2 getTask()
	{
		return myTask;
	}

	public ProgressWaitPage getProgressPage() {
		return myProgressPage;
	}

	public void setLocationManager(LocationManager v) {
		myLocationManager = v;
	}
	
	/**
	 * Creates the progress page once, with the location manager set at that moment. It does not
	 * become the current page here.
	 */
	public ProgressWaitPage requestProgressPage()
	{
		if (myProgressPage == null)
		{
			myProgressPage = new ProgressWaitPage(this, myLocationManager);
		}
		return myProgressPage;
	}

}
