/*
 * Lazily creates one ArmatureFactory per skeleton name, each wired to the shared sprite tree and
 * to the skeleton data registered under the same name, and caches it. addSkeletonData should come
 * before the first getArmatureFactory for that name, because a factory reads its data only when it
 * is created. Replacing the sprite tree disposes and drops the cached factories, so new ones bind
 * to the new tree.
 */
package rs.lib.armature;

import dragonBones.ArmatureFactory;
import dragonBones.objects.DragonBonesData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rs.lib.atlas.SpriteTreeBuilder;

/**
 * Collection of  {@link ArmatureFactory} instances sharing one {@link SpriteTreeBuilder}, each built from its own {@link DragonBonesData}.
 * Use them to create instances of {@link dragonBones.Armature}.
 *
 */



public class ArmatureFactoryCollection {

	private SpriteTreeBuilder spriteTree;
	private HashMap<String, ArmatureFactory> factories = new HashMap<String, ArmatureFactory>();
	private HashMap<String, DragonBonesData> dataMap = new HashMap<String, DragonBonesData>();
	
	
	
	public ArmatureFactoryCollection(SpriteTreeBuilder spriteTree) {
		super();
		this.spriteTree = spriteTree;
	}
	
	/**
	 * Factories are disposed before the skeleton data they were built from; afterwards both maps
	 * are null.
	 */
	public void dispose3 () {
		clearFactories();
		factories = null;
		
		Iterator<?> iterator = dataMap.entrySet().iterator();
		while (iterator.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, DragonBonesData> entry = (Map.Entry<String, DragonBonesData>)iterator.next();
			entry.getValue().dispose();
		}

		dataMap = null;
	}
	

	public ArmatureFactory getArmatureFactory(String skeletonName) {
		if (spriteTree == null) throw new RuntimeException("mySpriteTree missing");
		
		ArmatureFactory factory = factories.get(skeletonName);
		if (factory == null) {
			factory = new ArmatureFactory();
			factory.spriteTree = spriteTree;
			factory.skeletonName = skeletonName;
			// A name with no registered data passes null here.
			factory.setSkeletonData(dataMap.get(skeletonName));
			
			factories.put(skeletonName, factory);
		}
		return factory;
	}
	
	
	
	private void clearFactories () {
		
		Iterator<?> iterator = factories.entrySet().iterator();
		while(iterator.hasNext()) {
			
			@SuppressWarnings("unchecked")
			Map.Entry<String, ArmatureFactory> entry = (Map.Entry<String, ArmatureFactory>)iterator.next();
			
			ArmatureFactory armatureFactory = entry.getValue();
			armatureFactory.dispose(false);
		}
		factories.clear();
		
	}

	public void addSkeletonData (String skeletonName, DragonBonesData skeletonData) {
		dataMap.put(skeletonName, skeletonData);
	}

	public void setSpriteTree(SpriteTreeBuilder spriteTree) {
		// With no previous tree no factory can exist, since getArmatureFactory throws without one.
		if (this.spriteTree != null) clearFactories();
		this.spriteTree = spriteTree;
		
	}

	/**
	 * get and getFactory both just forward to getArmatureFactory.
	 */
	public ArmatureFactory get(String skeletonName) {
		return getArmatureFactory(skeletonName);
	}

	public ArmatureFactory getFactory(String skeletonName) {
		return getArmatureFactory(skeletonName);
	}
}
