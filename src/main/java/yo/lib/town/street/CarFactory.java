/*
 * Base factory for street cars. Its randomise() only logs and returns null, so CarsController
 * needs a subclass that overrides it. The helpers build an ambulance with its beacon on and a 0.15
 * to 0.2 speed range, and a rover that is pinned to 0.3 in 20% of cases.
 */
package yo.lib.town.street;

import rs.lib.Log2;

import yo.lib.model.weather.model.Weather;
import yo.lib.town.car.Ambulance;
import yo.lib.town.car.Car;
import yo.lib.town.car.Rover;

public class CarFactory {

	protected StreetLife myStreetLife;

	public CarFactory(StreetLife streetLife) {
		myStreetLife = streetLife;
	}

	public Car randomise() {
		Log2.log("CarFactory.randomise() not overridden");
		return null;
	}

	protected Ambulance createAmbulance() {
		Ambulance car = new Ambulance(myStreetLife);
		car.getSpeedRange().set(0.15f, 0.2f);
		car.setBeaconOn(true);
		return car;
	}
	protected Car createRover() {
		Car car = new Rover (myStreetLife);
		if(Math.random() < 0.2) {
			car.getSpeedRange().set(0.3f, 0.3f);
		}
		return car;
	}

	/**
	 * True only when the feels-like temperature is at least 20 and the sky has no precipitation.
	 */
	protected boolean isConvertableWeather() {
		Weather weather = myStreetLife.stageModel.getWeather();
		return weather.feelsLikeTemperature.safeValue < 20 ? false :
				!weather.sky.precipitation.have();
	}

}
