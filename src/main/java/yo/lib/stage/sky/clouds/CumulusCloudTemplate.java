/*
 * Height ratio and density for one cloud mode, looked up by CumulusCloudsBox when it configures
 * the field.
 */
package yo.lib.stage.sky.clouds;

public class CumulusCloudTemplate {
	final float heightRatio;
	final float density;
	public CumulusCloudTemplate (float heightRatio, float density) {
		this.heightRatio = heightRatio;
		this.density = density;
	}
	
}
