/*
 * Builds the town's street scene. Preloading adds a sprite-tree load and an armature load for
 * people, a cat and a dog to the stage's composite task. Starting then takes their results, sets
 * up a projector from scaled screen points, builds the road map from the fixed road and
 * intersection arrays, and places doorway, avenue and cafe locations. The load-task fields are
 * shared between the preload, start and dispose steps, so doContributePreloadTask must run and its
 * tasks must finish before doStart, which clears them. Cars come from a controller backed by
 * RandomCarFactory.
 */
package yo.lib.town.traffic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.Log2;
import rs.lib.Projector;
import rs.lib.armature.ArmatureFactoryCollectionLoadTask;
import rs.lib.atlas.SpriteTreeLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

import yo.lib.decor.HolidayLandscape;
import yo.lib.stage.YoStage;
import yo.lib.town.cafe.Cafe;
import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.cafe.CafeTable;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.CarsController;
import yo.lib.town.street.DoorwayLocation;
import yo.lib.town.street.Intersection;
import yo.lib.town.street.Road;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLane;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

public class TownStreetLife extends StreetLife {

    public TownStreetLife(String name) {
        super(name);
        setParallaxDistance(400);
    }

    /**
     * Both tasks go into the caller's composite, so doStart can rely on their results only after
     * that composite has finished.
     */
    protected void doContributePreloadTask(final CompositeTask tasks, YoStage stage) {
        String dir = getLandscape().getTextureDir() + "/actors";
        myActorsSpriteTreeLoadTask = new SpriteTreeLoadTask(stage.getRenderer(), dir, true);
        tasks.add(myActorsSpriteTreeLoadTask);

        String srcDir = getLandscape().getStageModel().clipDir + "/stage/man";
        myArmatureFactoryCollectionLoadTask = new ArmatureFactoryCollectionLoadTask(srcDir);
        // People and the dog share the scale 1.0666667 * 0.35, about 0.373, while the cat uses 0.5
        // * 1.0666667, about 0.533. People files are bare names under srcDir, but the animal files
        // carry their full directory path.
        myArmatureFactoryCollectionLoadTask
                .addArmatureFiles(new String[] {"new_man", "woman", "girl", "boy"}, 1.0666667f * 0.35f);
        srcDir = getLandscape().getStageModel().clipDir + "/stage/animals";
        myArmatureFactoryCollectionLoadTask.addArmatureFiles(new String[] {srcDir + "/cat"},
                0.5f * 1.0666667f);
        myArmatureFactoryCollectionLoadTask.addArmatureFiles(new String[] {srcDir + "/dog"},
                1.0666667f * 0.35f);
        tasks.add(myArmatureFactoryCollectionLoadTask);

        // The armature task is removed from the composite when it was cancelled or produced a
        // collection. A finish with neither only reports an error and leaves the task in the
        // composite.
        myArmatureFactoryCollectionLoadTask.onFinishCallback = new Task2.FinishCallback() {

            @Override
            public void onFinish(TaskEvent event) {
                if (event.getTask().isCancelled() || myArmatureFactoryCollectionLoadTask.factoryCollection != null)
                    tasks.removeChild(myArmatureFactoryCollectionLoadTask);
                else {
                    // finished without being cancelled, yet no collection was loaded
                    Log2.reportError();
                }
            }
        };
    }

    protected void doStart() {
        super.doStart();

        float s = getVectorScale();

        // The tree is read from the preload task, so this line fails if preloading was skipped;
        // afterwards the task reference is dropped because only the tree is kept.
        myActorsSpriteTree = myActorsSpriteTreeLoadTask.getSpriteTree();

        myActorsSpriteTree.getAtlas().minFilter = 2;

        myActorsSpriteTreeLoadTask = null;

        // The collection is handed over before the field is cleared, because it can only be
        // reached through the task.
        setArmatureFactoryCollection(myArmatureFactoryCollectionLoadTask.factoryCollection);
        myArmatureFactoryCollectionLoadTask = null;

        Projector projector = new Projector();
        // Projector points are unscaled layout values multiplied by the vector scale; with s = 0.5
        // they become 530.5, 575, 589.5 and 387.5, and the horizon becomes 380.
        projector.setPoints(1061 * s, 1150 * s, 1179 * s, 775 * s);
        projector.setHorizonY(760 * getVectorScale());
        projector.setMirrored(false);
        this.projector = projector;

        // initMap has to come first: it fills roads, streets and avenues, which the next line and
        // setupLocations then read by index.
        initMap(mapRoads, intersections);
        identityVolumeZ = streets.get(1).z2;

        setupLocations();
    }


    /**
     * Cancels the armature load if the scene is disposed while that load is still running, and
     * frees the sprite tree that doStart took over; super.doDispose runs only after these
     * releases.
     */
    protected void doDispose() {
        if(myArmatureFactoryCollectionLoadTask != null && myArmatureFactoryCollectionLoadTask.isRunning()) {
            myArmatureFactoryCollectionLoadTask.cancel();
        }

        if (myActorsSpriteTree != null) {
            myActorsSpriteTree.dispose();
            myActorsSpriteTree = null;
        }

        super.doDispose();
    }


    /**
     * Road layout in unscaled units: three CarStreets, the first with two lanes and the others
     * with one, three plain Streets, and then four Avenues. Code in this class picks roads,
     * streets and avenues by index, so reordering these entries can change which road those
     * lookups return.
     */
    private Road mapRoads[] = new Road[] {
            new CarStreet(0, 1200, 786, 763,
                    new StreetLane[] {
                            new StreetLane(1, 786, 786),
                            new StreetLane(2, 763, 763)
                    }
            ),

            new Street(0, 1200, 805),

            new Street(260, 1160, 940),

            new CarStreet(260, 1160, 945, 945,
                    new StreetLane[] {
                            new StreetLane(2, 945)
                    }
            ),

            new CarStreet(260, 1160, 1130, 1130,
                    new StreetLane[] {
                            new StreetLane(1, 1130)
                    }
             ),

            new Street(260, 1160, 1150),

            new Avenue(295, 290, 10, 50, 1150, 805),
            new Avenue(510, 500, 60, 50, 940, 805),
            new Avenue(570, 570, 50, 40, 940, 805),
            new Avenue(847, 862, 40, 58, 1150, 805)
    };

    /**
     * Twenty-two intersections are passed to initMap together with mapRoads. The second argument
     * runs from 0 to 3, and within those groups the first runs 0 to 5, 0 to 4, 0 to 4 and 0 to 5.
     */
    private final Intersection[] intersections = {
            new Intersection(0, 0),
            new Intersection(1, 0),
            new Intersection(2, 0),
            new Intersection(3, 0),
            new Intersection(4, 0),
            new Intersection(5, 0),
        new Intersection(0, 1),
        new Intersection(1, 1),
        new Intersection(2, 1),
        new Intersection(3, 1),
        new Intersection(4, 1),
        new Intersection(0, 2),
        new Intersection(1, 2),
        new Intersection(2, 2),
        new Intersection(3, 2),
        new Intersection(4, 2),
            new Intersection(0, 3),
            new Intersection(1, 3),
            new Intersection(2, 3),
        new Intersection(3, 3),
        new Intersection(4, 3),
        new Intersection(5, 3)
    };

    /**
     * Attaches six doorway locations on the first-line houses to the first lane of the first
     * CarStreet. It builds the cafe and then registers each doorway with addLocation. Finally it
     * gives avenues 0, 1 and 3 a single bigThreat location each; avenue 2 gets none.
     */
    private void setupLocations () {
        float scale = getVectorScale();

        Street street = (Street)roads.get(1);
        CarStreet carStreet = (CarStreet)streets.get(0);
        StreetLane lane = carStreet.lanes[0];

        HolidayLandscape landscapeModel = (HolidayLandscape)getLandscape();

        // Each doorway ties a house door to a label, the walking Street at roads index 1 and the
        // CarStreet; the lane keeps this same list object.
        List<StreetLocation> pois = Arrays.<StreetLocation>asList(
                new DoorwayLocation(landscapeModel.firstLineHouses.shopHouse.door, "pizza", street, carStreet),
                new DoorwayLocation(landscapeModel.firstLineHouses.houseTwo.door, "house2", street, carStreet),
                new DoorwayLocation(landscapeModel.firstLineHouses.houseThree.door, "cafe1", street, carStreet),
                new DoorwayLocation(landscapeModel.firstLineHouses.houseFour.door, "cafe2", street, carStreet),
                new DoorwayLocation(landscapeModel.firstLineHouses.houseFive.door, "fineFoods", street, carStreet),
                new DoorwayLocation(landscapeModel.firstLineHouses.houseSix.door, "shoes", street, carStreet)
        );

        lane.pois = pois;

        createCafe();

        int count = pois.size();
        for(int i = 0; i < count; i++) {
            addLocation(pois.get(i));
        }

        Avenue avenue = avenues.get(0);
        avenue.pois = new ArrayList<StreetLocation>();
        StreetLocation loc = new StreetLocation();
        // z is 225 meters converted to pixels, so with pixelsPerMeter at 2 it is 450; the same
        // depth is used on all three avenues.
        loc.z = 225 * getLandscape().pixelsPerMeter;
        loc.bigThreat = true;
        avenue.pois.add(loc);

        avenue = avenues.get(1);
        avenue.pois = new ArrayList<StreetLocation>();
        loc = new StreetLocation();
        loc.z = 225 * getLandscape().pixelsPerMeter;
        loc.bigThreat = true;
        avenue.pois.add(loc);

        avenue = avenues.get(3);
        avenue.pois = new ArrayList<StreetLocation>();
        loc = new StreetLocation();
        loc.z = 225 * getLandscape().pixelsPerMeter;
        loc.bigThreat = true;
        avenue.pois.add(loc);
    }

    /**
     * Creates the single cafe and binds it to the room of first-line house three, with table1
     * holding chair1 and table2 holding chair2 and chair3. Chair positions are unscaled values
     * times the vector scale; for example, with scale 0.5 chair1 gets 167.5, 412.5, 168.5 and
     * 569.5.
     */
    private void createCafe() {
        HolidayLandscape landscapeModel = (HolidayLandscape)getLandscape();
        float scale = getVectorScale();
        Street street = streets.get(1);
        Cafe cafe = new Cafe(this);
        cafe.name = "cafe";
        cafe.setRoom(landscapeModel.firstLineHouses.houseThree.getRoom());
        setCafe(cafe);

        CafeTable table1 = new CafeTable("table1");
        cafe.addTable(table1);
        CafeChairLocation chair = new CafeChairLocation("chair1", street, 335 * scale, 825 * scale, 337 * scale, 1139 * scale, 1);
        chair.cafe = cafe;
        chair.table = table1;
        cafe.addChair(chair);

        CafeTable table2 = new CafeTable("table2");
        cafe.addTable(table2);

        chair = new CafeChairLocation("chair2", street, 360 * scale, 825 * scale, 358 * scale, 1140.5f * scale, 2);
        chair.cafe = cafe;
        // Besides each chair pointing back at its cafe and table, table2 also lists its chairs
        // directly.
        table2.chairs.add(chair);
        chair.table = table2;
        cafe.addChair(chair);

        chair = new CafeChairLocation("chair3", street, 391 * scale, 825 * scale, 394 * scale, 1140.5f * scale, 1);
        chair.cafe = cafe;
        table2.chairs.add(chair);
        chair.table = table2;
        cafe.addChair(chair);

    }

    /**
     * Cars for this scene come from RandomCarFactory, so its weights decide the traffic mix.
     */
    protected CarsController doCreateCarsController () {
        CarsController controller = new CarsController(this);
        controller.setFactory(new RandomCarFactory(this));
        return controller;
    }
}
