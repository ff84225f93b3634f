/*
 * Stands for a house door on a street where a man appears or leaves. add puts him inside the
 * door's clip at the enter point, and the enter and exit scripts are DoorwayScript runs toward a
 * target z. The busy flag is mirrored onto the door.
 */
package yo.lib.town.street;

import rs.lib.Log2;
import rs.lib.ui3.DisplayUtil;
import rs.lib.render.Point2;
import rs.lib.script.Script;

import yo.lib.town.car.CarStreet;
import yo.lib.town.house.Door;
import yo.lib.town.man.DoorwayScript;
import yo.lib.town.man.Man;

public class DoorwayLocation extends EntranceLocation {
	public Door door;

	public CarStreet carStreet;

	public DoorwayLocation(Door door, String id, Street road, CarStreet carStreet) {
		this.door = door;
		if (door == null) Log2.log("door is null");
		this.id = id;
		this.road = road;
		this.carStreet = carStreet;
		if (door != null) {
			this.x = door.enterScreenPoint.x;
			this.z = road.z1;
		}
	}

	public void add(Man man) {
		Door door = this.door;
		if (door == null) Log2.log("door is null");
		man.setOutside(false);
		man.getManBody().selectArmature("Front");
		Point2 p = this.myTempPoint;
		// The jitter is enterRadius*2*(0.5-r) with r in [0,1), so for radius 10 the x offset falls
		// in (-10, 10].
		p.x = (float) (door.enterScreenPoint.x + door.enterRadius * 2 * (0.5 - Math.random()));
		p.y = door.enterScreenPoint.y;
		// The point starts in street content coordinates and is moved through global space into
		// the door clip's own coordinates, where the man is added.
		p = DisplayUtil.localToGlobal(man.getStreetLife().getContentContainer(), p);
		p = DisplayUtil.globalToLocal(door.getCurrentMc(), p);
		man.setX(p.x);
		man.setY(p.y);
		man.setZ(man.getProjector().project(door.enterScreenPoint.y));
		door.addActor(man);
		man.setDirection(4);
		setBusy(true);
		man.setBigThreat(true);
	}


	public Script createEnterScript(Man man) {
		man.setDirection(3);
		DoorwayScript script = new DoorwayScript(man, this);
		script.z2 = man.getZ();
		return script;
	}

	public Script createExitScript(Man man, float z) {
		man.setOutside(false);
		man.setDirection(4);
		DoorwayScript script = new DoorwayScript(man, this);
		// A NaN z means no target was given, so a random z on the road is used.
		script.z2 = Float.isNaN(z) ? ((Street)road).randomiseZ() : z;
		return script;
	}

	public void setBusy(boolean value) {
		if (isBusy() == value) return;
		super.setBusy(value);
		door.setBusy(value);
	}

	public String toString() {
		return "Doorway, x=" + x + ", door=" + door + ", road=" + road + ", id=" + id;
	}
}
