/*
 * Assembles the second row of the town scene at distance 310 with a vertical parallax distance of
 * 400. It adds nine house parts with different room layouts, named second_line_house_1 to 9 and
 * each also at 310. It then adds an attic-only house named church, the town hall, which takes no
 * distance, and a garland in style 2, which is added last.
 */
package yo.lib.town.houses;

import yo.lib.house3.TownHall;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.garland.GarlandPart;

public class SecondLineLandscapePart extends LandscapePart {
    public SecondLineLandscapePart () {
        super("secondLine");
        setDistance(10 + 300);
        myYParallaxDistance = 400f;
        add ( new EmptyHouse("second_line_house_1", 300+10));
        add ( new SmokingAtticHouse ("second_line_house_2", 300+10));
        add ( new AtticLivingHouse("second_line_house_3", 300+10));
        add ( new AtticEmptyLivingHouse ("second_line_house_4", 300+10));
        add ( new SmokingLivingHouse("second_line_house_5", 300 + 10));
        add ( new AtticLivingHouseFourRooms("second_line_house_6", 300 + 10));
        add (new LivingHouse("second_line_house_7", 300+10)  );
        add (new WakeSleepHouse ("second_line_house_8", 300 + 10));
        add ( new SingleLivingHouse("second_line_house_9", 300 + 10) );
        add (new AtticHouse("church", 300+10) );
        add (new TownHall("town_hall") );
        GarlandPart garland = new GarlandPart("GarlandTownhall");
        garland.setStyle(2);
        add(garland);
    }
}
