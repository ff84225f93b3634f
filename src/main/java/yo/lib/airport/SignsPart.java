/*
 * Adds a StaticObjectPart for each sign whose entry in signHeights is non-zero, passing that value
 * as the part's distance.
 */
package yo.lib.airport;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class SignsPart extends LandscapePart {

	private final static float signHeights[] = {
		0,
		20,
		0,
		0,
		100,
		100,
		100,
		100
	};
	
	public SignsPart() {
		while(true)
		{
			// signs with zero height are not shown
			for (int k=0; k<signHeights.length; k++)
			{
				float myHeight = signHeights[k];
				
				// Entry k maps to sign(k+1)_mc. Index 1 gives sign2_mc at 20, while sign1_mc,
				// sign3_mc and sign4_mc get no part.
				if (myHeight != 0)
				{
					String path1 = "sign" + (k + 1) + "_mc";
					StaticObjectPart p = new StaticObjectPart(path1, myHeight);
					this.add(p);
				}
			}
			
			break;
		}
	}

}
