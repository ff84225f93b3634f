// Stand-in for the skeletal animation runtime (DragonBones), written for this app: builds armatures from skeleton data.
package dragonBones;

import dragonBones.objects.DragonBonesData;
import rs.lib.atlas.SpriteTreeBuilder;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;

/**
 * Builds armatures of one skeleton: bones from the data, each showing its symbol from the sprite
 * tree, posed at the first frame of no animation (the rest pose).
 */
public class ArmatureFactory {
	public SpriteTreeBuilder spriteTree;
	public String skeletonName;
	private DragonBonesData data;

	public void setSkeletonData(DragonBonesData data) {
		this.data = data;
	}

	public DragonBonesData getSkeletonData() {
		return data;
	}

	public Armature buildArmature(String armatureName) {
		if (data == null) throw new IllegalStateException("no skeleton data, skeleton=" + skeletonName);
		DragonBonesData.ArmatureData ad = data.getArmatureData(armatureName);
		if (ad == null) throw new IllegalArgumentException("armature not found, name=" + armatureName + ", skeleton=" + skeletonName);
		Armature armature = new Armature(ad, data.frameRate, data.scale, new DisplayObjectContainer());
		for (int i = 0, n = ad.bones.size(); i < n; i++) {
			DragonBonesData.BoneData bd = ad.bones.get(i);
			DisplayObjectContainer boneDisplay = null;
			if (bd.display != null && spriteTree != null) {
				DisplayObject symbol = spriteTree.buildDisplayObject(bd.display);
				// A symbol that is a container is the bone's display itself, so its named parts are
				// found on the bone; a plain image gets a container of its own.
				if (symbol instanceof DisplayObjectContainer && !(symbol instanceof ImageSprite)) {
					boneDisplay = (DisplayObjectContainer) symbol;
				} else if (symbol != null) {
					boneDisplay = new DisplayObjectContainer();
					boneDisplay.addChild(symbol);
				}
			}
			if (boneDisplay == null) boneDisplay = new DisplayObjectContainer();
			Bone bone = new Bone(bd.name, boneDisplay);
			bone.getOrigin().copyFrom(bd.origin);
			bone.getOrigin().x *= data.scale;
			bone.getOrigin().y *= data.scale;
			if (bd.parent != null) bone.parent = armature.findBone(bd.parent);
			armature.addBone(bone);
		}
		armature.updateBones();
		return armature;
	}

	/**
	 * Drops the factory's hold on its data; with true the data itself is disposed too.
	 */
	public void dispose(boolean disposeData) {
		if (disposeData && data != null) data.dispose();
		data = null;
		spriteTree = null;
	}
}
