/*
 * Groups the horizon and cumulus cloud boxes under the sky and gives both the same size at layout.
 * Only the cumulus box needs init, which must run after construction because it creates the cloud
 * field.
 */
package yo.lib.stage.sky.clouds;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;

public class CloudsBox extends SkyPartBox {

	public CumulusCloudsBox cumulusClouds;
	public HorizonCloudsBox horizonClouds;

	public CloudsBox (Sky sky) {
		super(sky);

		horizonClouds = new HorizonCloudsBox(sky);
		addChild(horizonClouds);

		cumulusClouds = new CumulusCloudsBox(sky);
		addChild(cumulusClouds);
	}

	public void init () {
		cumulusClouds.init();
	}

	@Override
	protected void doLayout () {
		cumulusClouds.setSize(myWidth, myHeight);
		horizonClouds.setSize(myWidth, myHeight);
	}
}
