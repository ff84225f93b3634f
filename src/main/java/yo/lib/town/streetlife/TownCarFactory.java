/*
 * Chooses cars for town traffic. Each entry of carChoices pairs a weight with a factory that
 * builds and tunes one kind of vehicle. pickCar draws one entry through RandomUtil, and randomise
 * then lets the chosen car randomise itself. Each factory reads myStreetLife when it produces a
 * car, not when the list is built.
 */
package yo.lib.town.streetlife;

import java.util.Arrays;
import java.util.List;

import rs.lib.util.ItemFactory;
import rs.lib.util.RandomUtil;
import rs.lib.util.WeightedItem;

import yo.lib.town.car.Bus;
import yo.lib.town.car.Car;
import yo.lib.town.car.Fiat500;
import yo.lib.town.car.FordCrown;
import yo.lib.town.car.Hippobus;
import yo.lib.town.car.Lorry;
import yo.lib.town.car.MorrisMinor;
import yo.lib.town.car.Mustang;
import yo.lib.town.car.Pobeda;
import yo.lib.town.car.SchoolBus;
import yo.lib.town.car.Taxi;
import yo.lib.town.car.WvBug;
import yo.lib.town.street.CarFactory;
import yo.lib.town.street.StreetLife;

public class TownCarFactory extends CarFactory {

	/**
	 * The weights add up to 1.45. The two Taxi entries share 0.3 between them, and the rarest
	 * entries, the Hippobus and the ambulance, have 0.01 each.
	 */
	@SuppressWarnings("unchecked")
	private List<WeightedItem> carChoices = Arrays.asList(
		new WeightedItem(0.2f, new ItemFactory() {
			@Override
			public Object produce () {
				return new Pobeda(myStreetLife);
			}
		}),
		new WeightedItem(0.2f, new ItemFactory() {
			@Override
			public Object produce () {
				Mustang c = new Mustang(myStreetLife);
				// Coupe or sport, with even odds.
				c.style = RandomUtil.randomElement(new int[] { Mustang.COUPE, Mustang.SPORT });
				// Mustangs drive between 0.1 and 0.3, a wider band than the police car's 0.15 to
				// 0.2.
				c.getSpeedRange().setRange(0.1f, 0.3f);
				return c;
			}
		}),
		new WeightedItem(0.1f, new ItemFactory() {
			@Override
			public Object produce () {
				FordCrown c = new FordCrown(myStreetLife);
				return c;
			}
		}),
		new WeightedItem(0.1f, new ItemFactory() {
			@Override
			public Object produce () {
				return new MorrisMinor(myStreetLife);
			}
		}),
		new WeightedItem(0.1f, new ItemFactory() {
			@Override
			public Object produce () {
				MorrisMinor c = new MorrisMinor(myStreetLife);
				c.style = MorrisMinor.LORRY;
				return c;
			}
		}),		
		new WeightedItem(0.1f, new ItemFactory() {
			@Override
			public Object produce () {
				Taxi c = new Taxi(myStreetLife);
				// The Taxi class appears twice: this entry, weight 0.1, has taxi off, and the 0.2
				// entry below has it on.
				c.taxi = false;
				return c;
			}
		}),
		new WeightedItem(0.05f, new ItemFactory() {
			@Override
			public Object produce () {
				return new WvBug(myStreetLife);
			}
		}),
		new WeightedItem(0.05f, new ItemFactory() {
			@Override
			public Object produce () {
				return new Fiat500(myStreetLife);
			}
		}),
		new WeightedItem(0.2f, new ItemFactory() {
			@Override
			public Object produce () {
				Taxi c = new Taxi(myStreetLife);
				c.taxi = true;
				return c;
			}
		}),
		new WeightedItem(0.05f, new ItemFactory() {
			@Override
			public Object produce () {
				Lorry c = new Lorry(myStreetLife);
				// Only the hot dog style's probability is raised to 0.6; the other entries of
				// styleProbabilities are left as they are.
				c.styleProbabilities[Lorry.HOT_DOG] = 0.6f;
				return c;
			}
		}),
		new WeightedItem(0.05f, new ItemFactory() {
			@Override
			public Object produce () {
				return new Bus(myStreetLife);
			}
		}),
		new WeightedItem(0.01f, new ItemFactory() {
			@Override
			public Object produce () {
				Hippobus c = new Hippobus(myStreetLife);
				// Half of the Hippobuses get hippie set.
				if (Math.random() < 0.5)
					c.hippie = true;
				return c;
			}
		}),
		new WeightedItem(0.1f, new ItemFactory() {
			@Override
			public Object produce() {
				return new SchoolBus(myStreetLife);
			}
		}),
		new WeightedItem(0.03f, new ItemFactory() {
			@Override
			public Object produce() {
				FordCrown c = new FordCrown(myStreetLife);
				// A police FordCrown with its beacon on, set apart from the plain FordCrown entry
				// of weight 0.1.
				c.police = true;
				c.setBeaconOn(true);
				c.getSpeedRange().setRange(0.15f, 0.2f);
				return c;
			}
		}),
		new WeightedItem(0.01f, new ItemFactory() {
			@Override
			public Object produce() {
				return createAmbulance();
			}
		}),
		new WeightedItem(0.1f, new ItemFactory() {
			@Override
			public Object produce() {
				return createRover();
			}
		})		

	);
	
	public TownCarFactory(StreetLife streetLife) {
		super(streetLife);
	}
	
	@Override
	public Car randomise () {
		// The picked car is randomised before it is returned, after any settings its factory entry
		// applied.
		Car car = pickCar();
		car.randomise();
		return car;
	}
	
	private Car pickCar () {
		if (isConvertableWeather()) {
			if (Math.random() < 0.1) {
				// the car built here is not returned
				MorrisMinor c = new MorrisMinor(myStreetLife);
				c.style = MorrisMinor.OPEN;
			}
		}
		
		// The result of RandomUtil.randomWeightedItem is cast to Car, so every factory in
		// carChoices must produce a Car.
		return (Car)RandomUtil.randomWeightedItem(carChoices);
	}

}
