/*
 * A bundle of the optional landscape, street life, weather and armature factories handed to a
 * Creature constructor. When a street life is set it supplies the factory collection, and the
 * stored one is ignored.
 */
package yo.lib.town.creature;

import rs.lib.armature.ArmatureFactoryCollection;

import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

public class CreatureContext {
	public Landscape landscape;
	public StreetLife streetLife;
	public Weather weather;
	private ArmatureFactoryCollection myArmatureFactoryCollection;
	
	public ArmatureFactoryCollection getArmatureFactoryCollection() {
		return streetLife != null ? streetLife.getArmatureFactoryCollection() : myArmatureFactoryCollection;
	}
	
	public void setArmatureFactoryCollection(ArmatureFactoryCollection v) {
		myArmatureFactoryCollection = v;
	}
	
}
