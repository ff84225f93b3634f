/*
 * Hosts the sea scene: it owns the parallax projector shared by the boats, creates child parts for
 * waves, yachts, cutters, motor vessels, masts, the beacon and three static steep layers, and on
 * attach inserts one empty container per channel layout into its content. Boat parts fetch their
 * channel container by index in their own doAttachDob and add their sprites to it.
 */
package yo.lib.sea;

import rs.lib.Log2;
import rs.lib.Projector;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class SeaPart extends LandscapePart {

    public static float parallaxDistance = 800;
    public static float horizonOffset = 120;
    // Distances of the steep1_mc..steep3_mc layers
    public static final float steepDistances[] = {
            600,
            680,
            1500
    };

    /**
     * Entry i describes channel container i: its depth range and horizontal span, and, when the
     * layer name is set, which layer the container is placed against.
     */
    static public ChannelLayout channelLayouts[] = new ChannelLayout[] {
            new ChannelLayout(76.3f, 895.3f, 0, 0, 265, 655, null),
            new ChannelLayout(71.3f, 851.3f , 0, 0, 785, 800, "steep1_mc"),
            new ChannelLayout(76.3f, 613.3f, 0, 0, 1055, 1535, "steep2_mc"),
            new ChannelLayout(51.300003f, 514.3f, 0, 0, 2200, 2200, "steep3_mc")
    };

    public static float verticalOffset = 200;

    private DisplayObjectContainer[] channelDobs;

    private Projector parallax;

    private WavePart wavePart;
    private YachtsPart yachtsPart;
    private SeaCuttersPart cuttersPart;
    private MotorVesselsPart motorVesselsPart;
    private MastsPart mastsPart;
    private BeaconPart beaconPart;

    public SeaPart() {
        super("sea_mc");

        parallax = new Projector();
        parallax.setHorizonOffset(horizonOffset);
        // Eye height of 150 units for the parallax projection.
        parallax.setEyeY(1.5f * 100);
        this.setParallaxDistance(parallaxDistance);

        wavePart = new WavePart();
        add(wavePart);
        yachtsPart = new YachtsPart();
        add(yachtsPart);
        cuttersPart = new SeaCuttersPart();
        add(cuttersPart);
        motorVesselsPart = new MotorVesselsPart();
        add(motorVesselsPart);
        mastsPart = new MastsPart();
        add(mastsPart);
        beaconPart = new BeaconPart();
        // In simple mode the beacon does not animate and is held at angle 350.
        if (Log2.simpleMode) {
            beaconPart.setPlay(false);
            beaconPart.setAngle(350);
        }
        add(beaconPart);

        for (int i = 0; i < steepDistances.length; i++) {
            float distance = steepDistances[i];
            // Names come out as steep1_mc to steep3_mc, each paired with its distance from
            // steepDistances.
            add(new StaticObjectPart("steep" + (i+1) + "_mc", distance));
        }
    }

    @Override
	protected void doAttach()
	{
		DisplayObjectContainer container = getContentContainer();

		channelDobs = new DisplayObjectContainer[channelLayouts.length];
		for(int i = 0; i < channelLayouts.length; i++)
		{
			ChannelLayout cl = channelLayouts[i];

			String channelName = "channel" + (i + 1) + "_mc";
			DisplayObjectContainer dob = new DisplayObjectContainer();
			dob.name = channelName;

			if(cl.layerName != null)
			{
				// The channel takes the place of the named layer, right before it
				DisplayObject afterObject = container.getChildByName(cl.layerName);
				// addChildAt at the layer's current index pushes that layer one place up; channel
				// 1 has no layer name and is appended at the end.
				container.addChildAt(dob, container.children.indexOf(afterObject));
			}
			else
			{
				container.addChild(dob);
			}

			channelDobs[i] = dob;
		}
	}

	@Override
	protected void doDetach()
	{
		for(int i = 0; i < channelDobs.length; i++)
		{
			DisplayObjectContainer dob = channelDobs[i];
			dob.parent.removeChild(dob);
		}
		// An empty array leaves getChannelDobs returning no containers while detached.
		channelDobs = new DisplayObjectContainer[0];
	}

	public Projector getParallax()
	{
		return parallax;
	}

	public DisplayObjectContainer[] getChannelDobs()
	{
		return channelDobs;
	}

}
