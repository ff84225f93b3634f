// Stand-in for the skeletal animation runtime (DragonBones), written for this app: reads FbArmature files.
package dragonBones.objects.fb;

import java.util.ArrayList;

import dragonBones.objects.DragonBonesData;

/**
 * Turns an armature flatbuffer into DragonBonesData.
 */
public class DragonBonesDataParser {
	private static final DragonBonesDataParser instance = new DragonBonesDataParser();

	public static DragonBonesDataParser geti() {
		return instance;
	}

	public DragonBonesData parseSkeletonData(FbArmature root) {
		DragonBonesData data = new DragonBonesData();
		data.frameRate = root.frameRate();
		for (int i = 0, n = root.armaturesLength(); i < n; i++) {
			FbArmatureData fa = root.armatures(i);
			DragonBonesData.ArmatureData a = new DragonBonesData.ArmatureData();
			a.name = fa.name();
			for (int j = 0, m = fa.bonesLength(); j < m; j++) {
				FbBone fb = fa.bones(j);
				DragonBonesData.BoneData b = new DragonBonesData.BoneData();
				b.name = fb.name();
				b.parent = fb.parent();
				b.display = fb.display();
				b.origin.x = fb.x();
				b.origin.y = fb.y();
				b.origin.rotation = fb.rotation();
				b.origin.scaleX = fb.scaleX();
				b.origin.scaleY = fb.scaleY();
				a.bones.add(b);
			}
			for (int j = 0, m = fa.animationsLength(); j < m; j++) {
				FbAnimation fan = fa.animations(j);
				DragonBonesData.AnimationData an = new DragonBonesData.AnimationData();
				an.name = fan.name();
				an.duration = fan.duration();
				an.playTimes = fan.playTimes();
				for (int k = 0, l = fan.timelinesLength(); k < l; k++) {
					FbTimeline ft = fan.timelines(k);
					ArrayList<DragonBonesData.FrameData> frames = new ArrayList<DragonBonesData.FrameData>();
					for (int f = 0, fl = ft.framesLength(); f < fl; f++) {
						FbFrame ff = ft.frames(f);
						DragonBonesData.FrameData fd = new DragonBonesData.FrameData();
						fd.position = ff.position();
						fd.x = ff.x();
						fd.y = ff.y();
						fd.rotation = ff.rotation();
						fd.scaleX = ff.scaleX();
						fd.scaleY = ff.scaleY();
						frames.add(fd);
					}
					an.timelines.put(ft.name(), frames);
				}
				a.animations.put(an.name, an);
			}
			data.armatures.add(a);
		}
		return data;
	}
}
