/*
 * Builds eight static tree parts, tree1 to tree8, each at distance 900 and set to carry snow in
 * winter.
 */
package yo.lib.landscapeparts;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

/**
 * Trees
 */
public class TreesPart extends LandscapePart {

	public TreesPart() {
		super("trees");

		for(int i = 0; i < 8; i++) {
			String name = "tree" + (i + 1);
			StaticObjectPart tree = new StaticObjectPart(name, 900);
			tree.snowInWinter = true;
			add(tree);
		}
	}
}
