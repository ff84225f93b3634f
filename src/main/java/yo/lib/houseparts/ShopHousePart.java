/*
 * A shop building with a garland and a shop room that has two windows and a door pivoting on
 * SlidingDoor.LEFT; it wakes around 8:00 and sleeps between 21:00 and 22:00. While attached, a
 * ticker listener keeps a ladybug figure turning slowly. On attach and on every stage model
 * change, the part checks for Valentine's Day and either hides the ladybug and shows a heart in
 * its place, or the reverse. Light updates for this part go to the ladybug through
 * updateNeonLight.
 */
package yo.lib.houseparts;

import rs.lib.FloatRange;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RandomUtil;

import yo.lib.effects.valentine.ValentineHeart;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.house.Door;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.SlidingDoor;
import yo.lib.town.house.window.SimpleWindow;

public class ShopHousePart extends SimpleHousePart {
	private DisplayObject ladybug;
	public Door door;
	private ValentineHeart valentineHeart;
	/**
	 * Wake time falls between 8.0 and 8.1 hours, that is 8:00 to 8:06.
	 */
	private static FloatRange wakeRange = new FloatRange (8, 8.1f);
	/**
	 * Sleep time falls between 21 and 22 hours.
	 */
	private static FloatRange sleepRange = new FloatRange (23 - 2, 23 - 1);
	private EventListener ladybugTickListener = new EventListener () {
		@Override
		public void onEvent (Event event) {
			// deltaMs is turned into seconds, so rotationSpeed is in radians per second.
			float t = stageModel.ticker.deltaMs / 1000f;
			float d = t * rotationSpeed;
			ladybug.setRotation(d + ladybug.getRotation());
		}
	};
	/**
	 * This is π/360 rad per second, half a degree, so a full turn takes 720 seconds.
	 */
	private float rotationSpeed = 0.008726646f;

	public ShopHousePart (String name, float distance) {
		super(name, distance);
		
		GarlandPart g = new GarlandPart ("garland");
		g.setDistance(225);
		g.period = 2000;
		g.offPhase = 0.1f;
		g.frameFraction = 0.5f;
		g.setStyle(1);
		add (g);
	}

	@Override
	protected void doAddRooms () {
		RoomFactory rf = myHouse.getRoomFactory ();
		Room room = new Room(myHouse, Room.TYPE_SHOP);
		room.wakeTime = RandomUtil.randomInRange (wakeRange);
		room.sleepTime = RandomUtil.randomInRange (sleepRange);
		room.addChild(new SimpleWindow(room, "w1"));
		room.addChild(new SimpleWindow(room, "w2"));
		door = new SimpleDoor(room);
		door.openSoundName = "door_open-01";
		door.closeSoundName ="door_close-01";
		door.enterScreenPoint = new Point2(496 * getVectorScale (), 1119 * getVectorScale ());
		door.getController ().setMaxAngle(120);
		// This door pivots on LEFT, unlike the RIGHT used by the other houses' doors.
		door.getController ().setPivotAxis(SlidingDoor.LEFT);
		room.addChild(door);
	}

	@Override
	protected void doAttach () {
		// The ladybug is looked up first, because updateLadybug and doUpdateLight both use it.
		ladybug = getContentContainer ().getChildByName ("ladybug");
		super.doAttach ();

		// The ladybug keeps turning for as long as the part stays attached.
		stageModel.ticker.onTick.add (ladybugTickListener);
		updateLadybug ();
	}

	@Override
	protected void doDetach () {
		stageModel.ticker.onTick.remove (ladybugTickListener);

		// The heart is taken off before the base detach runs.
		setHeartVisible (false);

		super.doDetach ();
	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		super.doStageModelChange (delta);

		// This runs on every delta, whatever fields it carries.
		updateLadybug ();
	}
	
	@Override
	protected void doUpdateLight (float[] globalColorTransform, float[] globalAddColorTransform, boolean force) {
		// Only the ladybug gets a light update here, and super is not called.
		updateNeonLight (ladybug, globalColorTransform, globalAddColorTransform, force);
	}

	private void updateLadybug () {
		boolean valentineDay = stageModel.getDay ().isNotableDate(MomentDay.VALENTINE);
		setHeartVisible (valentineDay);
		ladybug.setVisible (!valentineDay);
	}

	private void setHeartVisible (boolean visible) {
		// The heart counts as shown when it exists and has a container.
		boolean visible_ = valentineHeart != null && valentineHeart.container != null;
		if (visible_ == visible) return;

		if (!visible) {
			// Hiding removes the container and detaches the heart, but the ValentineHeart object
			// is kept for the next show.
			if (valentineHeart != null && valentineHeart.container != null) {
				getContentContainer ().removeChild (valentineHeart.container);
				valentineHeart.detach ();
			}
			return;
		}

		// The heart is created once and then reused each time it is shown.
		if (valentineHeart == null) {
			valentineHeart = new ValentineHeart (stageModel, myDistance);
		}

		// A new display object is built from the symbol on every show.
		DisplayObjectContainer heartDob = (DisplayObjectContainer)getLandscape ().getLand ().buildDobForKey ("ValentineHeartSymbol");
		valentineHeart.attach (heartDob);
		// The heart sits at the ladybug's position offset by (2, 8) vector units, at 0.75 scale;
		// with a scale of 1 and the ladybug at (100, 50), it lands at (102, 58).
		valentineHeart.container.setX (ladybug.getX () + 2 * getVectorScale ());
		valentineHeart.container.setY (ladybug.getY ()+ 8 * getVectorScale ());
		valentineHeart.container.setScaleX (0.75f);
		valentineHeart.container.setScaleY (0.75f);
		getContentContainer ().addChild (valentineHeart.container);
	}
}
