/*
 * Wraps one palm container with a VerticalStick, given random stiffness in [4, 5) and damping 0.9,
 * and a Leaves swayer for its leaf children; dispose releases the stick and stops the leaves.
 */
package yo.lib.village;

import rs.lib.physics.VerticalStick;
import rs.lib.render.DisplayObjectContainer;

public class PalmItem {
	private DisplayObjectContainer c;
	private VerticalStick swing;
	private Leaves leaves;

	public PalmItem (DisplayObjectContainer c) {
		this.c = c;
		this.swing = new VerticalStick(c);
		this.swing.setName(c.name);
		this.swing.setStiffness((float)(4 + Math.random()));
		this.swing.setDamping(0.9f);
		this.leaves = new Leaves(c);
	}
	
	public void dispose () {
		this.swing.dispose();
		this.leaves.stop();
	}

	public VerticalStick getSwing () {
		return this.swing;
	}

	public Leaves getLeaves () {
		return this.leaves;
	}
}
