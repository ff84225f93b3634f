/*
 * Creates one non-interactive BeaconPart per entry of beaconDistances, which gives 17 beacons
 * keyed beacon1_mc to beacon17_mc. For example, index 11 gives beacon12_mc at distance 200.
 */
package yo.lib.airport;

import yo.lib.stage.landscape.LandscapePart;

public class BeaconsPart extends LandscapePart {
	private final static float beaconDistances[] = {
			20, 
			20,
			50,
			50,
			50,
			50,
			20,
			20,
			50,
			50,
			50,
			200,
			200,
			200,
			200,
			200,
			200
		};
	
	public BeaconsPart()
	{
		for (int i=0; i<beaconDistances.length; i++)
		{
			float distance = beaconDistances[i];
			String key = "beacon" + (i + 1) + "_mc";
			BeaconPart bp = new BeaconPart(key, distance);
			
			// Only the first beacon sets wantContainer. EggPart later casts beacon1_mc to a
			// container and adds a child to it.
			if (i == 0)
			{
				bp.wantContainer = true;
			}
			
			bp.interactive = false;
			add(bp);
		}
		
	}

}
