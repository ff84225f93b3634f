/*
 * Produces random cars for a street scene by making a weighted choice over ten builders and then
 * letting the chosen car randomise itself. Each builder constructs one vehicle kind bound to the
 * factory's StreetLife and may set variant flags first: taxi, double-decker bus, hippie bus, or a
 * police Fiat with its beacon on and a custom speed range. The ambulance and rover builders
 * delegate to helpers from the base CarFactory.
 */
package yo.lib.town.traffic;

import java.util.Arrays;
import java.util.List;

import rs.lib.util.ItemFactory;
import rs.lib.util.RandomUtil;
import rs.lib.util.WeightedItem;

import yo.lib.town.car.Bus;
import yo.lib.town.car.Car;
import yo.lib.town.car.Fiat500;
import yo.lib.town.car.Hippobus;
import yo.lib.town.car.Kopeika;
import yo.lib.town.car.Lorry;
import yo.lib.town.car.Taxi;
import yo.lib.town.car.WvBug;
import yo.lib.town.street.CarFactory;
import yo.lib.town.street.StreetLife;

public class RandomCarFactory extends CarFactory {

    /**
     * The weights sum to 0.75, so as relative chances a WvBug at 0.2 is twenty times as likely as
     * a police Fiat at 0.01. Each builder reads myStreetLife only when produce() runs, not when
     * this list is built.
     */
    private List<WeightedItem> carTypes = Arrays.asList(
            new WeightedItem(0.2f, new ItemFactory() {
                @Override
                public Object produce() {
                    return new WvBug(myStreetLife);
                }
            }),

            new WeightedItem(0.2f, new ItemFactory() {
                @Override
                public Object produce() {
                    return new Fiat500(myStreetLife);
                }
            }),

            new WeightedItem(0.1f, new ItemFactory() {
                @Override
                public Object produce() {
                    return new Kopeika(myStreetLife);
                }
            }),

            new WeightedItem(0.1f, new ItemFactory() {
                @Override
                public Object produce() {
                    Taxi car = new Taxi(myStreetLife);
                    car.taxi = true;
                    return car;
                }
            }),

            new WeightedItem(0.05f, new ItemFactory() {
                @Override
                public Object produce() {
                    return new Lorry(myStreetLife);
                }
            }),

            new WeightedItem(0.05f, new ItemFactory() {
                @Override
                public Object produce() {
                    Bus car = new Bus(myStreetLife);
                    // Each bus gets its own Math.random draw, so about half become double-deckers;
                    // the hippie flag on the Hippobus below is chosen the same way.
                    if (Math.random() < 0.5) car.doubleDecker = true;
                    return car;
                }
            }),

            new WeightedItem(0.01f, new ItemFactory() {
                @Override
                public Object produce() {
                    Hippobus car = new Hippobus(myStreetLife);
                    if (Math.random() < 0.5) car.hippie = true;
                    return car;
                }
            }),

            new WeightedItem(0.01f, new ItemFactory() {
                @Override
                public Object produce() {
                    // The police variant is a Fiat500 with its beacon switched on and its speed
                    // range set to 0.15 to 0.2 before the car is returned.
                    Fiat500 car = new Fiat500(myStreetLife);
                    car.police = true;
                    car.setBeaconOn(true);
                    car.getSpeedRange().set(0.15f, 0.2f);
                    return car;
                }
            }),

            new WeightedItem(0.01f, new ItemFactory() {
                @Override
                public Object produce() {
                    return createAmbulance ();
                }
            }),

            new WeightedItem(0.02f, new ItemFactory() {
                @Override
                public Object produce() {
                    return createRover();
                }
            })

    );

    public RandomCarFactory(StreetLife streetLife) {
        super(streetLife);
    }

    @Override
    public Car randomise() {
        // The result is cast to Car, so it must be the object built by the chosen produce(), not
        // the WeightedItem itself; the car then randomises itself before being handed back.
        Car car = (Car)RandomUtil.randomWeightedItem(carTypes);
        car.randomise();
        return car;
    }

}
