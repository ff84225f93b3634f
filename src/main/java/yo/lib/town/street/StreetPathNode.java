/*
 * Tree node for path search over roads; passing a parent links the new node into that parent's
 * children.
 */
package yo.lib.town.street;

import java.util.ArrayList;

public class StreetPathNode {
	public Road road;
	public float position = 0;
	public float distance = 0;
	public ArrayList<StreetPathNode> children = new ArrayList<StreetPathNode>();
	public StreetPathNode parent;

	public StreetPathNode(StreetPathNode parent) {
		this.parent = parent;
		if (parent != null)
			this.parent.children.add(this);
	}

}
