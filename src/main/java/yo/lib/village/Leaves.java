/*
 * Sways each child of a container whose name starts with "leaf", rotating it every 25 ms by the
 * sine of its own phase. Each leaf starts at a random whole-number phase, and the wind speed both
 * advances phases and sets the amplitude. setPlaying starts and stops the timer; stop also unhooks
 * the tick listener.
 */
package yo.lib.village;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.Timer;

public class Leaves {

	private DisplayObjectContainer c;
	private Timer timer;
	private LeafInfo[] leaves;
	private float windSpeed = 0;
	private float amplitude = 1;

	public Leaves (DisplayObjectContainer container) {
		this.c = container;
		timer = new Timer(25L);
		timer.tickDispatcher.add(tickListener);
		
		int n = this.c.children.size();
		ArrayList<LeafInfo> ls = new ArrayList<LeafInfo>();
		for (int i=0;i<n;i++) {
			DisplayObject child = this.c.getChildAt(i);
			boolean isLeaf = child.name.indexOf("leaf") == 0;
			if (isLeaf) {
				LeafInfo li = new LeafInfo(child);
				li.angle = (float)Math.round(Math.random() * 360);
				ls.add(li);
			}
		}
		leaves = ls.toArray(new LeafInfo[0]);
	}
	
	public void stop () {
		setPlaying(false);
		timer.tickDispatcher.remove(tickListener);
	}
	
	public void setPlaying (boolean play) {
		if (play) {
			timer.start();
		}
		else {
			timer.stop();
		}
	}
	
	private EventListener tickListener = new EventListener() {
		public void onEvent (Event e) {
			for(int i=0;i<leaves.length;i++) {
				swayLeaf(leaves[i]);
			}
		}
	};
		
	private void swayLeaf (LeafInfo info) {
		// The rotation peaks at 2 * amplitude degrees, in radians; e.g. wind 10 gives amplitude 8
		// and a peak of 16 degrees.
		info.angle += 0.2f * windSpeed * Math.PI / 180;
		double angleRad = info.angle;
		float ampl = amplitude;
		double r = ampl * Math.PI / 180;
		float angle = (float)(Math.sin(angleRad) * r * 2);
		info.leaf.setRotation(angle);
	}

	public void setWindSpeed (float windSpeed) {
		if (this.windSpeed != windSpeed) {
			this.windSpeed = windSpeed;
			float speed = Math.abs(windSpeed);
			amplitude = 0.8f * speed;
			// Below speed 4 the amplitude is held at 3.2, the value speed 4 gives, so light wind
			// still moves the leaves.
			if (speed < 4) {
				amplitude = 4 * 0.8f; 
			}
		}
	}
}
