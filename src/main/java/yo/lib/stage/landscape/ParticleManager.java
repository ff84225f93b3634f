/*
 * Tracks particle display objects, caps how many stay live, and fades the surplus out before
 * removing them. Each particle's parent container is registered once and tinted with the stage
 * model's color transform for its depth. Every registered container is re-tinted when the model
 * reports a light change. Once the live list exceeds maxParticleCount, the oldest particle moves
 * to a dissolving list. A ticker listener then lowers its alpha each frame and unsubscribes itself
 * when that list empties.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

import yo.lib.stage.model.YoStageModelDelta;

public class ParticleManager {
	public static final String PARTICLE_CONTAINER_NAME = "particleContainer";
	/**
	 * Alpha lost per unit of the ticker's timeDelta, e.g. 0.001 with a timeDelta of 16 lowers
	 * alpha by 0.016 per tick.
	 */
	public float alphaSpeed = 0.001f;
	public int maxParticleCount = 50;
	/**
	 * Scratch buffer reused by every updateContainerLight call: findColorTransform fills it, then
	 * it is applied to the container.
	 */
	private float[] colorTransform = ColorTransform.createIdentity();
	private Landscape myLandscape;
	private boolean myTicking = false;
	private ArrayList<DisplayObjectContainer> myContainers = new ArrayList<DisplayObjectContainer>();
	private ArrayList<DisplayObject> myParticles = new ArrayList<DisplayObject>();
	private ArrayList<DisplayObject> myDissolvingParticles = new ArrayList<DisplayObject>();
	private final EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)event).value;
			if (delta.all || delta.light) {
				updateLight();
			}

		}
	};

	public ParticleManager(Landscape landscape) {
		myLandscape = landscape;
		landscape.getStageModel().onChange.add(onStageModelChange);
	}

	public void dispose() {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		// The tick listener is attached only while particles are dissolving, so myTicking decides
		// whether it must be removed.
		if (myTicking) {
			myLandscape.getStageModel().ticker.onTick.remove(tick);
			myTicking = false;
		}
		myLandscape = null;
		clean();
		myParticles = null;
		myDissolvingParticles = null;
		myContainers = null;
	}

	/**
	 * d should already have a parent, because that parent container is what gets registered and
	 * tinted.
	 */
	public void add(DisplayObject d) {
		myParticles.add(d);
		DisplayObjectContainer c = d.parent;
		if (myContainers.indexOf(c) == -1) {
			myContainers.add(c);
			updateContainerLight(c);
		}

		// Only one particle is retired per add, so one-at-a-time adds keep the live list at
		// maxParticleCount.
		if (myParticles.size() > maxParticleCount) {
			DisplayObject oldest = myParticles.remove(0);
			myDissolvingParticles.add(oldest);
			if (!myTicking) {
				myLandscape.getStageModel().ticker.onTick.add(tick);
				myTicking = true;
			}
		}
	}

	public void clean() {
		int n = myParticles.size();
		for (int i = 0; i < n; i++) {
			DisplayObject d = myParticles.get(i);
			if (d.parent != null) {
				d.parent.removeChild(d);
				Log2.debug("particle, removed, p=" + d.name);
			} else {
				Log2.debug("particle, no parent, p=" + d.name);
			}
		}
		myParticles.clear();

		n = myDissolvingParticles.size();
		for (int i = 0; i < n; i++) {
			DisplayObject d = myDissolvingParticles.get(i);
			if (d.parent != null) {
				d.parent.removeChild(d);
			}
		}
		myDissolvingParticles.clear();

	}

	private void updateLight() {
		int n = myContainers.size();
		for (int i = 0; i < n; i++) {
			updateContainerLight(myContainers.get(i));
		}

	}

	private void updateContainerLight(DisplayObject c) {
		// Depth in meters is pseudoZ divided by pixelsPerMeter, e.g. pseudoZ 500 at 100 pixels per
		// meter looks up the transform for 5 m.
		float z = c.pseudoZ / myLandscape.pixelsPerMeter;
		myLandscape.getStageModel().findColorTransform(colorTransform, z);
		c.setColorTransform(colorTransform);

	}

	private EventListener tick = new EventListener() {

		@Override
		public void onEvent(Event event) {
			float dt = myLandscape.getStageModel().ticker.timeDelta;
			float a;
			int n = myDissolvingParticles.size();
			for (int i = 0; i < n; i++) {
				DisplayObject d = myDissolvingParticles.get(i);
				a = d.getAlpha();
				a -= alphaSpeed * dt;
				if (a <= 0) {
					myDissolvingParticles.remove(i);
					DisplayObjectContainer c = d.parent;
					if (c != null) {
						c.removeChild(d);
						int nn = c.children.size();
						if (nn == 0 && c.name == PARTICLE_CONTAINER_NAME) {
							//dispose container
							int index = myContainers.indexOf(c);
							if(index == -1){
								Log2.debug("container not found");
							}
							c.parent.removeChild(c);
							myContainers.remove(index);
						}
					}
					// Step back after removing at i, so the element shifted into slot i is not
					// skipped.
					i--;
					n--;
					a = 0;
				}
				d.setAlpha(a);
			}

			if (myDissolvingParticles.size() == 0) {
				myLandscape.getStageModel().ticker.onTick.remove(tick);
				myTicking = false;
			}

		}
	};

}
