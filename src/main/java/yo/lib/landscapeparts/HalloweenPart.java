/*
 * Shows Halloween decorations while the stage day is the Halloween notable date and removes them
 * otherwise. Attaching and day changes both go through updateNotableDate, which compares the
 * result with the active flag and calls showDecorations or removePumpkins only when it flips.
 * showDecorations adds two pumpkins to the content container and starts a street-death controller.
 * Both of these borrow the projector and the street-life part of the WinterLandscape, so the
 * landscape must be of that type.
 */
package yo.lib.landscapeparts;

import java.util.ArrayList;

import rs.lib.Projector;
import rs.lib.util.RandomUtil;

import yo.lib.effects.halloween.Pumpkin;
import yo.lib.effects.halloween.StreetDeathController;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.LandscapePoint;
import yo.lib.stage.model.YoStageModelDelta;

public class HalloweenPart extends LandscapePart {
	/**
	 * True exactly while the pumpkins and streetDeath exist; removePumpkins relies on this because
	 * it dereferences both without null checks.
	 */
	private boolean active = false;
	private ArrayList<Pumpkin> pumpkins;
	private StreetDeathController streetDeath;

	public HalloweenPart() {
	}

	@Override
	protected void doAttach() {
		updateNotableDate();
	}

	@Override
	protected void doDetach() {
		if (active) {
			active = false;
			removePumpkins();
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) updateNotableDate();
	}

	private void updateNotableDate() {
		boolean notableDate = this.myLandscape.getStageModel().getDay().isNotableDate(MomentDay.HALLOWEEN);
		// Acting only on a change keeps repeated day updates from stacking a second set of
		// pumpkins or a second controller.
		if (active != notableDate) {
			active = notableDate;
			if (notableDate) {
				showDecorations();
			} else {
				removePumpkins();
			}
		}
	}

	private void showDecorations() {
		if (pumpkins == null) pumpkins = new ArrayList<Pumpkin>();
		Pumpkin pumpkin;
		pumpkin = createPumpkin();
		pumpkin.setScreenX(441 * getVectorScale());
		// A random tilt of -10 to 10 degrees is converted to radians, so 10 degrees becomes about
		// 0.1745.
		pumpkin.setRotation((float) (RandomUtil.randomInRange(-10f, 10f) * Math.PI / 180));
		// The screen y of the ground line, 1132 vector units times the scale, is turned into a
		// depth by the street-life projector so the pumpkin sorts among the street actors.
		pumpkin.setZ(pumpkin.getProjector().yToZ(1132.0f * getVectorScale()));
		pumpkin.setScale(0.60f);
		addPumpkin(pumpkin);

		pumpkin = createPumpkin();
		pumpkin.setScreenX(856 * getVectorScale());
		pumpkin.setRotation((float) (RandomUtil.randomInRange(-10f, 10f) * Math.PI / 180));
		pumpkin.setZ(pumpkin.getProjector().yToZ(1125.0f * getVectorScale()));
		pumpkin.setScale(0.50f);
		addPumpkin(pumpkin);

		WinterLandscape myLandscape = (WinterLandscape)this.getLandscape();
		streetDeath = new StreetDeathController(myLandscape.streetLifePart, this.getContentContainer());

		// The first point carries an explicit y of 300; the others give only x and z.
		streetDeath.vectorPoints = new LandscapePoint[] {
			LandscapePoint.xyz(540.0f, 300.0f, 1034.0f),
			LandscapePoint.xz(640.0f, 1146.0f),
			LandscapePoint.xz(315.0f, 1127.0f),
			LandscapePoint.xz(384.0f, 1047.0f),
			LandscapePoint.xz(590.0f, 1105.0f)
		};
		streetDeath.start();
	}

	private void removePumpkins() {
		int n = pumpkins.size();
		for (int i = 0; i < n; i++) {
			Pumpkin pumpkin = pumpkins.get(i);
			pumpkin.dispose();
		}
		// The list is cleared and kept rather than dropped, so the next showDecorations reuses it.
		pumpkins.clear();
		streetDeath.dispose();
		streetDeath = null;
	}

	private void addPumpkin(Pumpkin pumpkin) {
		this.getContentContainer().addChild(pumpkin);
		pumpkins.add(pumpkin);
	}

	private Pumpkin createPumpkin() {
		WinterLandscape myLandscape = (WinterLandscape)this.getLandscape();
		Projector projector = myLandscape.streetLifePart.projector;
		Pumpkin pumpkin = new Pumpkin(this.getLandscape());
		pumpkin.setZOrderUpdateEnabled(true);
		pumpkin.setProjector(projector);
		return pumpkin;
	}
}
