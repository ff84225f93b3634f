/*
 * Abstract base for a paged, swipe-scrolled panel bound to a MomentModel. doInit builds the child
 * tree: the optional skin, a LayoutContainer for scrolled content, a ListScroller, and a CrumbBar
 * when enabled. While on stage, it reads the text color and alpha from the UiManager and refreshes
 * them on every update event, then calls the doSchemeChange hook. The scroller is attached to this
 * container only while it is on stage. Subclasses supply the temperature text field.
 */
package yo.lib.ui.inspector;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.TextField;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Rect;
import rs.lib.ui.ListScroller;
import rs.lib.ui2.Container;
import rs.lib.ui2.LayoutContainer;
import rs.lib.ui2.UiManager;
import rs.lib.ui2.layout.TextStyle;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.crumbBar.CrumbBar;

public abstract class Inspector extends Container {
	protected CrumbBar myCrumbBar;

	public DisplayObjectContainer skin;
	
	protected LayoutContainer myScrolledContainer;
	protected ListScroller mySwipeController;
	
	private EventListener onSchemeChange = new EventListener() {
		public void onEvent(Event e) {
			updateColor();
			doSchemeChange();
		}
	};
	
	public Signal onAction = new Signal();
	public Signal onPageChange = new Signal();
	private boolean myIsCrumbBarVisible = true;
	public boolean allowClip = true;
	
	protected List<Container> myPages = new ArrayList<Container>();
	
	protected Rect myHelperRect = new Rect();
	protected int myFlowRowCount = 5;
	protected boolean myIsProviderOnFrontPage = false;
	protected MomentModel myMomentModel;
	
	/**
	 * Defaults of white and alpha 0 hold until the first doStageAdded reads the scheme.
	 */
	private int myTextColor = 0xffffff;
	private float myTextAlpha = 0;

	public Inspector(MomentModel momentModel) {
		myMomentModel = momentModel;
	}
	
	@Override
	protected void doInit () {
	
		if (skin != null) {
			addChild(skin);
		}
		myScrolledContainer = new LayoutContainer(new TextStyle());
		myScrolledContainer.name = "container";
		myScrolledContainer.setSkipInvisible(false);
		
		addChild(myScrolledContainer);
		
		mySwipeController = new ListScroller();
		mySwipeController.isDragging = true;
		
		// The flag is read only here, so setCrumbBarVisible must be called before init to change
		// whether a crumb bar exists.
		if (myIsCrumbBarVisible) {
			myCrumbBar = new CrumbBar();
			addChild(myCrumbBar);
		}
	}
	
	@Override
	protected void doDispose () {
		if (mySwipeController != null) mySwipeController.stop();
	}
	
	@Override
	protected void doStageAdded () {
		super.doStageAdded();
		// Reading the scheme before subscribing means getTextColor and getTextAlpha are current
		// even before any update event arrives.
		updateColor();
		stage.getUiManager().updateEvent.add(onSchemeChange);
		mySwipeController.attach(this);
	}
	
	@Override
	protected void doStageRemoved () {
		// Undoes doStageAdded in reverse order, with super called last.
		stage.getUiManager().updateEvent.remove(onSchemeChange);
		mySwipeController.detach();
		super.doStageRemoved();
	}
	
	protected void doSchemeChange () {
	}
	protected abstract TextField doGetTemperatureTxt ();
	
	public MomentModel getMomentModel() {
		return myMomentModel;
	}
	
	public CrumbBar getCrumbBar() {
		return myCrumbBar;
	}
	
	public ListScroller getSwipeController() {
		return mySwipeController;
	}
	
	public TextField getTemperatureTxt() {
		return doGetTemperatureTxt();
	}

	/**
	 * Delegates to the swipe controller, so it works only after doInit has created it.
	 */
	public int getSelectedPageIndex() {
		return mySwipeController.getPage();
	}
	
	private void updateColor () {
		UiManager s = stage.getUiManager();
		myTextColor = s.getInt("color");
		myTextAlpha = s.getFloat("alpha");
	}

	public int getTextColor() {
		return myTextColor;
	}
	
	public float getTextAlpha() {
		return myTextAlpha;
	}
	
	/**
	 * Only records the flag; doInit reads it once.
	 */
	public void setCrumbBarVisible(boolean value) {
		myIsCrumbBarVisible = value;
		
	}
}
