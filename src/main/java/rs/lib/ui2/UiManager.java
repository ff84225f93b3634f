/*
 * Holds per-stage UI state: scale factors derived from dpi, a property map, the control
 * dispatcher, the focus manager and a deferred validation pass. requestValidate queues each new
 * control and schedules a DeferredAction. When that action runs, it takes the whole queue, climbs
 * from the first queued control to its outermost Container ancestor and validates that tree depth
 * first, removing each visited control from the queue, until the queue is empty. dispose releases
 * the task, clears the queue and the focusables, and drops the stage.
 */
package rs.lib.ui2;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Signal;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Stage;
import rs.lib.thread.DeferredAction;

public class UiManager {
	private Stage stage;
	private FocusManager focusManager;
	public ControlDispatcher dispatcher;
	public DeferredAction validateTask;
	public ArrayList<Container> pendingControls;
	public Signal updateEvent;
	
	private Runnable validateRunnable = new Runnable() {
		@Override
		public void run() {
			if (pendingControls == null)
				return;
			ArrayList<Container> controls = UiManager.this.pendingControls;
			// The queue is detached before the pass, so requestValidate calls made during
			// validation start a new list and schedule another run instead of changing this one.
			UiManager.this.pendingControls = null;
			if (controls.size() == 0)
				return;
			// Iteration cap: each round validates one root tree. From the 20th round with controls
			// still left, every round logs a warning, and after 200 rounds the pass stops with the
			// remaining controls unvalidated.
			int n = 200;
			boolean errorDetected = false;
			do {
				Container head = controls.get(0);
				Container root = findRoot(head);
				validateTree(controls, root);
				if (controls.size() == 0)
					break;
				n--;
				if(n <= 180) {
					errorDetected = true;
					Log2.warning("WARNING: UiManager.validateAllControls(), too many iterations, count=" + (200 - n));
				}
				if (n == 0) {
					Log2.warning("RsControl.validateAllControls(), infinite loop, terminated");
					break;
				}
			} while(true);
			
			if (errorDetected)
				Log2.info("validateAllControls done");
		}
	};
	
	public int dpi;
	public float scale;
	/** The scale under the names that part of the code reads. */
	public float dpiScale;
	public float density;
	private HashMap<String, Object> properties;
	
	public UiManager(Stage stage) {
		this.updateEvent = new Signal();
		this.properties = new HashMap<String, Object>();
		this.dpi = 2;
		this.scale = 1;
		this.dpiScale = 1;
		this.density = 1;
		this.stage = stage;
		this.focusManager = new FocusManager(this);
	}
	
	public void dispose() {
		if (this.validateTask != null) {
			this.validateTask.release();
			this.validateTask = null;
		}
		this.dispatcher = null;
		
		if (this.pendingControls != null) {
			this.pendingControls.clear();
			this.pendingControls = null;
		}
		this.focusManager.clearFocusables();
		this.focusManager = null;
		this.stage = null;
	}

	private void validateTree(ArrayList<Container> list, Container root) {
		// Removes root from the queue, so a queued control reached as part of this tree is not
		// validated again as its own root.
		int i = list.indexOf(root);
		if (i != -1)
			list.remove(i);
		
		if (root == null) {
			Log2.error("RsControl.validateControlTree(), control is null");
			return;
		}
		
		@SuppressWarnings("unused")
		long t1 = System.currentTimeMillis();
		// A parent is validated before its children.
		root.validate();
		int childNum = root.children.size();

		for (int childIndex = 0; childIndex < childNum; childIndex++) {
			DisplayObject child = root.children.get(childIndex);

			if (child instanceof Container) {
				this.validateTree(list, (Container) child);
			}
		}
	}

	private Container findRoot(Container control) {
		@SuppressWarnings("unused")
		DisplayObjectContainer p;
		Container head = control;
		p = control;
		while(true) {
			// Climbs while the parent is a Container. The result is the topmost Container
			// ancestor, or the control itself.
			p = head.parent;
			if (p instanceof Container) {
				head = (Container) p;
			} else {
				break;
			}
		}
		return head;
	}

	public void requestValidate(Container control) {
		if (this.validateTask == null) {
			this.validateTask = new DeferredAction(this.validateRunnable,
					"RsControl.validateAllControls(), thread=" + Thread.currentThread());
		}
		if (this.pendingControls == null)
			this.pendingControls = new ArrayList<Container>();
		
		// A control already queued is not added again and schedules nothing.
		int i = this.pendingControls.indexOf(control);
		if (i == -1) {
			this.pendingControls.add(control);
			this.validateTask.schedule();
		}
	}
	
	public void setDpi(int dpi) {
		this.dpi = dpi;
		// All three scale fields get the same value from the dpi. Until this runs, they keep the
		// constructor defaults of 1 with dpi 2.
		this.scale = Constants2.getScaleForDpi(dpi);
		this.dpiScale = this.scale;
		this.density = this.scale;
	}

	public FocusManager getFocusManager() {
		return focusManager;
	}
	
	public int getInt(String key) {
		Object r = this.getProperty(key);
		// A missing or non-Integer value gives -1.
		if (!(r instanceof Integer)) return -1;
		return (int)r;
	}
	
	public float getFloat(String key) {
		Object r = this.getProperty(key);
		// A missing or non-Float value gives NaN, so a Double stored under the key also gives NaN.
		if (r == null) return Float.NaN;
		if (!(r instanceof Float )) return Float.NaN;
		return (float)r;
	}
	
	public Object getProperty(String id) {
		return this.properties.get(id);
	}
	
	public void setProperties(HashMap<String, Object> value) {
		// The given map is kept by reference, so later changes to it are seen by getProperty.
		if (this.properties == value)
			return;
		this.properties = value;
	}
	
	public void notifyChanged() {
    	this.updateEvent.dispatch(null);
	}
	
	
}
