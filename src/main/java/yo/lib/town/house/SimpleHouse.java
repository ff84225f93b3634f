/*
 * A house type that adds nothing beyond the base house constructor.
 */
package yo.lib.town.house;

import yo.lib.stage.landscape.Landscape;

public class SimpleHouse extends House {

    public SimpleHouse(Landscape landscape) {
        super(landscape);
    }
}
