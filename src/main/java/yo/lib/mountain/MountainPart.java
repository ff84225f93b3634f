/*
 * Passes the asset id and distance straight to StaticObjectPart and adds no behaviour of its own.
 */
package yo.lib.mountain;

import yo.lib.stage.landscape.parts.StaticObjectPart;

public class MountainPart extends StaticObjectPart {
	public MountainPart(String childAssetId, float distance){
		super(childAssetId, distance);
	}
}
