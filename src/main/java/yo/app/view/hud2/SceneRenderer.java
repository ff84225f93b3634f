/*
 * Makes a container draggable vertically between two pages with a ListScroller, one cell per page,
 * where the cell size is the travel distance. Scroll start marks dragging, begins the host's
 * transition and fires opened. Each scroll step moves the container and feeds the host a fraction
 * from 0 to 1. Settling ends the transition, stores whether page 0 was reached as the HUD-visible
 * setting, clears dragging and fires closed.
 */
package yo.app.view.hud2;

import rs.lib.AppContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.ui.ListScroller;
import rs.lib.ui2.Container;

import yo.host.model.options.AppSettings;
import yo.host.model.options.HudSettings;

public class SceneRenderer extends Container {
	public Signal opened = new Signal();
	public Signal closed = new Signal();
	private final MainView host;
	protected ListScroller dragController;
	private boolean dragging = false;
	private float offsetY = 0.0F;

	private final EventListener releaseListener = new EventListener() {
		public void onEvent(Event e) {
			SceneRenderer.this.dragging = true;
			float yfraction = SceneRenderer.this.toFraction(SceneRenderer.this.getY());
			boolean open = SceneRenderer.this.dragController.getPage() == 0;
			SceneRenderer.this.host.beginTransition(yfraction, !open);
			SceneRenderer.this.opened.dispatch(null);
		}
	};

	private EventListener contentListener = new EventListener() {
		public void onEvent(Event e) {
			float position = SceneRenderer.this.dragController.getOffset();
			SceneRenderer.this.updatePosition(position);
		}
	};

	private EventListener stateListener = new EventListener() {
		public void onEvent(Event e) {
			SceneRenderer.this.host.endTransition();
			boolean visible = SceneRenderer.this.dragController.getPage() == 0;
			// The setting is written on the loader only when it differs from the current value,
			// and the host is invalidated.
			if (HudSettings.isHudVisible() != visible) {
				final boolean hlvisible = visible;
				AppContext.getInstance().loader.post(new Runnable() {
					public void run() {
						HudSettings.setHudVisible(hlvisible);
						if (hlvisible) {
							AppSettings.markHudSwipedDown();
						} else {
							AppSettings.markHudSwipedUp();
						}

					}
				});
				SceneRenderer.this.host.invalidate();
			}

			SceneRenderer.this.dragging = false;
			SceneRenderer.this.closed.dispatch(null);
		}
	};

	public SceneRenderer(MainView host) {
		this.host = host;
		this.setInteractive(true);
		this.dragController = new ListScroller();
		this.dragController.setOrientation("vertical");
		this.dragController.onScrollStart.add(this.releaseListener);
		this.dragController.onScroll.add(this.contentListener);
		this.dragController.onSettled.add(this.stateListener);
		this.dragController.setCellsPerPage(1);
		this.dragController.setCellCount(2);
		this.dragController.setCellSize(400.0F);
		this.dragController.setOverscroll(0.0F);
		this.dragController.setDragFriction(0.0F);
		// Dragging starts disabled, and nothing in this class turns it on.
		this.dragController.isEnabled = false;
		this.dragController.attach(this);
	}

	@Override
	protected void doDispose() {
		this.dragController.onScrollStart.remove(this.releaseListener);
		this.dragController.onScroll.remove(this.contentListener);
		this.dragController.onSettled.remove(this.stateListener);
		this.dragController.detach();
	}

	@Override
	public boolean hitTest(float x, float y) {
		// Only points whose y lies above the current cell size count as hits.
		return super.hitTest(x, y) && y < this.getPosition();
	}

	public void setPosition(float position) {
		// Snapping after a size change keeps the offset on a page boundary.
		if (this.dragController.getCellSize() != position) {
			this.dragController.setCellSize(position);
			this.dragController.snapToPage();
		}

	}

	private float getPosition() {
		return this.dragController.getCellSize();
	}

	private void updatePosition(float y) {
		// y is floored to whole pixels, while the fraction is taken from the unrounded offset.
		super.setY((float) Math.floor(y));
		this.offsetY = this.toFraction(y);
		this.host.updateTransition(this.offsetY);
	}

	public void snap() {
		this.dragController.scrollToPage(0);
	}

	public ListScroller getDragController() {
		return this.dragController;
	}

	private float toFraction(float y) {
		// Maps the offset to 1 at rest and 0 one full cell up, clamped. With a cell size of 400, y
		// −100 gives 0.75, y 0 gives 1 and y −500 gives 0.
		float dist = -y;
		return 1.0F - Math.min(1.0F, Math.max(0.0F, dist / this.dragController.getCellSize()));
	}

	public boolean isDragging() {
		return this.dragging;
	}

	public boolean isCollapsed() {
		return this.dragController.getPage() == 0;
	}
}
