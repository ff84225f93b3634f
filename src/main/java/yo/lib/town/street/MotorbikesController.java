/*
 * Spawns motorbikes on the street, one at a time, choosing Vespa or Harley by the weights in
 * probabilities. Each bike is built with a seated, non-interactive driver and sometimes a
 * passenger, and both riders take the bike's z. The overrides let the
 * AbstractStreetSpawnController base decide timing: isSpawnTime permits spawns only from just
 * after 7 up to 24 hours outside winter, saturate may seed one bike without animation, and spawn
 * places and starts a single bike.
 */
package yo.lib.town.street;

import dragonBones.Armature;
import dragonBones.Bone;

import rs.lib.FloatRange;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManBody;
import yo.lib.town.man.NewMan;
import yo.lib.town.man.NewManBody;
import yo.lib.town.motorbike.Harley;
import yo.lib.town.motorbike.Motorbike;
import yo.lib.town.motorbike.Vespa;

public class MotorbikesController extends AbstractStreetSpawnController {

    private static final FloatRange DELAY_RANGE = new FloatRange(5000, 120000);

    /**
     * Static counter that numbers the type constants in declaration order: VESPA is 0, HARLEY is
     * 1, and COUNT ends at 2, which sizes probabilities.
     */
    private static int COUNT = 0;
    public static final int VESPA = COUNT++;
    public static final int HARLEY = COUNT++;

    /**
     * Spawn weights indexed by the type constants and read by RandomUtil.randomWeightedIndex.
     */
    public float[] probabilities = new float[COUNT];


    public MotorbikesController(StreetLife host) {
        super(host);


        myDelayRange = DELAY_RANGE;
        probabilities[VESPA] = 0.9f;
        probabilities[HARLEY] = 0.1f;
    }


    @Override
    protected void saturate() {
        // Gives a 10% chance of one bike and otherwise none, placed without animation.
        int count = (float) Math.random() < .1 ? 1 : 0;
        for (int i = 0; i < count; i++) spawn(false);
    }


    @Override
    public void spawn(boolean animate) {

        int type = RandomUtil.randomWeightedIndex(probabilities);

        Motorbike h = randomise(type);
        h.randomiseLocation(animate);

        h.start();
    }


    public Motorbike randomise(int type) {
        // Any type other than HARLEY produces a Vespa.
        return type == HARLEY ? randomiseHarley() : randomiseVespa();
    }


    private Motorbike randomiseVespa() {
        Motorbike v = new Vespa(myHost);
        v.randomise();
        v.xSpeed = v.getPreferredSpeed();

        Man driver = (Man) ClassicCreatureFactory.create(myHost.getCreatureContext(), "new_man");

        NewManBody body = (NewManBody) driver.getBody();


        // Riders are made non-interactive, cannot be big, have no projector and share the bike's
        // z, so they draw as part of the vehicle.
        driver.setInteractive(false);
        driver.canBeBig = false;
        driver.setProjector(null);

        driver.setZ(v.getZ());

        // A helmet appears half the time. A visor is chosen half the time, glass is considered
        // only without a visor, and 70% of helmets take the bike's colour.
        if (Math.random() < 0.5) {
            body.selectHelmet();
            body.helmetVisor = Math.random() < 0.5;
            if (!body.helmetVisor) {
                body.helmetGlass = Math.random() < 0.5;
            }

            if (Math.random() < 0.7) body.hatColor = v.getColor();
        }

        driver.randomise();

        Armature a = driver.getBody().selectArmature("Sit");
        a.getAnimation().gotoAndStop("vespa_driver");

        Bone bone;
        // The right arm bones of the sitting pose are hidden.
        bone = a.findBone("ShoulderRight");
        bone.setVisible(false);
        bone = a.findBone("ForearmRight");
        bone.setVisible(false);

        v.selectDriver(driver);


        float scale = driver.getScaleX();
        // A passenger rides on half of all Vespas.
        if (Math.random() < 0.5) {
            Man passenger = (Man) ClassicCreatureFactory.create(myHost.getCreatureContext(), "woman");

            ManBody b = (ManBody) passenger.getBody();

            passenger.setInteractive(false);
            passenger.canBeBig = false;
            passenger.setProjector(null);


            passenger.setZ(v.getZ());

            // When the driver's skin tone equals 0x555555, the passenger copies it 70% of the
            // time.
            if (body.skinTone == 0x555555 && Math.random() < 0.7) {
                b.skinTone = 0x555555;
            }

            // Passenger helmet odds depend on the driver. If the driver's helmet chance is 0.5,
            // the overall passenger helmet chance is 0.5×0.8 + 0.5×0.5 = 0.65.
            float helmetChance = body.hasHelmet() ? 0.8f : 0.5f;
            if (Math.random() < helmetChance) {
                b.selectHelmet();
                b.helmetVisor = Math.random() < 0.5;
                if (!b.helmetVisor) {
                    b.helmetGlass = Math.random() < 0.5;
                }

                if (Math.random() < 0.7) b.hatColor = v.getColor();
            }

            passenger.randomise();

            a = passenger.getBody().selectArmature("Sit");
            a.getAnimation().gotoAndStop("vespa_passenger");

            v.selectPassenger(passenger);
        }


        return v;
    }


    private Motorbike randomiseHarley() {
        Motorbike v = new Harley(myHost);
        v.randomise();
        v.xSpeed = v.getPreferredSpeed();

        Man driver = (Man) ClassicCreatureFactory.create(myHost.getCreatureContext(), "new_man");

        NewManBody body = (NewManBody) driver.getBody();


        driver.setInteractive(false);
        driver.canBeBig = false;
        driver.setProjector(null);

        driver.setZ(v.getZ());
        // The BIKER role is set before randomise so that randomisation sees it.
        driver.role = NewMan.BIKER;
        driver.randomise();

        Armature a = driver.getBody().selectArmature("Sit");
        a.getAnimation().gotoAndStop("harley_driver");

        Bone bone;
        bone = a.findBone("ShoulderRight");
        bone.setVisible(false);
        bone = a.findBone("ForearmRight");
        bone.setVisible(false);

        // On top of the right arm, the Harley pose also hides the right thigh and leg.
        bone = a.findBone("ThighRight");
        bone.setVisible(false);

        bone = a.findBone("LegRight");
        bone.setVisible(false);

        v.selectDriver(driver);


        float temperature = myHost.getLandscape().getStageModel().getWeather().feelsLikeTemperature.safeValue;
        // A Harley gets a passenger only with a 25% roll and a feels-like temperature above 18;
        // this passenger gets no helmet handling.
        if (Math.random() < 0.25 && temperature > 18) {
            Man passenger = (Man) ClassicCreatureFactory.create(myHost.getCreatureContext(), "woman");

            ManBody b = (ManBody) passenger.getBody();

            passenger.setInteractive(false);
            passenger.canBeBig = false;
            passenger.setProjector(null);


            passenger.setZ(v.getZ());

            if (body.skinTone == 0x555555 && Math.random() < 0.7) {
                b.skinTone = 0x555555;
            }

            passenger.randomise();

            a = passenger.getBody().selectArmature("Sit");
            a.getAnimation().gotoAndStop("harley_passenger");

            v.selectPassenger(passenger);
        }


        return v;

    }

    @Override
    protected boolean isSpawnTime() {
        float hour = myHost.stageModel.moment.getLocalRealHour();
        String season = myHost.stageModel.getDay().getSeasonId();
        // Both bounds are strict, so hour 7.0 is excluded and 7.5 passes; any non-winter season
        // qualifies.
        return hour > 7 && hour < 24 && !SeasonMap.SEASON_WINTER.equals(season);
    }
}
