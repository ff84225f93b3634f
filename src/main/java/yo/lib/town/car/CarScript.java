/*
 * Base script for car actors; it keeps the actor already cast to Car for subclasses through myCar
 * or getCar.
 */
package yo.lib.town.car;

import rs.lib.action.ActorScript;

public class CarScript extends ActorScript {

    protected Car myCar;

    public CarScript(Car car) {
        super(car);
        myCar = (Car)getActor();
    }

    public Car getCar() {
        return myCar;
    }

}
