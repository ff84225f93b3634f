/*
 * Loads armature skeletons from flatbuffer .bin files, plus an optional sprite tree, as children
 * of a composite task, and on success turns them into an ArmatureFactoryCollection.
 * addArmatureFiles queues one loader per path before the task starts, and doInit adds the queued
 * loaders as children. doFinish parses each loaded table into DragonBonesData, stamps it with its
 * scale and registers it under the file name. The result is published in factoryCollection.
 */
package rs.lib.armature;

import com.google.flatbuffers.Table;

import dragonBones.objects.DragonBonesData;
import dragonBones.objects.fb.DragonBonesDataParser;
import dragonBones.objects.fb.FbArmature;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.render.RenderContext;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.atlas.SpriteTreeBuilder;
import rs.lib.atlas.SpriteTreeLoadTask;
import rs.lib.texture.flatbuffers.FlatBufferLoader;

public class ArmatureFactoryCollectionLoadTask extends CompositeTask {

	
	public ArmatureFactoryCollection factoryCollection;
	
	private RenderContext skeletonSource;
	private String fileName;
	private ArrayList<FlatBufferLoader<FbArmature>> loadTasks = new ArrayList<FlatBufferLoader<FbArmature>>();
	private SpriteTreeLoadTask loadTask;
	private String basePath;
	
	
	private long startTime;

	
	public ArmatureFactoryCollectionLoadTask(String basePath) {
		super();
		// Appends a slash so file names can be joined directly; a null base path gives an empty
		// prefix.
		this.basePath = (basePath != null) ? (basePath + "/") : "";
	}

	
	@Override
	protected void doStart() {
		super.doStart();
		startTime = System.currentTimeMillis();
		
	}

	public void addArmatureFiles(String[] filePaths, final float scale) {
		
		int count = filePaths.length;
		for (int i = 0; i < count; i++) {
			String basePath = this.basePath;
			String filePath = filePaths[i];
			String fileName;
			
			// a path with a directory part replaces the base path
			int i0 = filePath.lastIndexOf("/");
			if (i0 == -1) fileName = filePath;
			else {
				// For "anim/hero" the loader reads "anim/hero.bin" and is named "hero"; for "hero"
				// with base "res" it reads "res/hero.bin".
				fileName = filePath.substring(i0 + 1);
				basePath = filePath.substring(0, i0 + 1);
			}
			
			FlatBufferLoader<FbArmature> loadTask = new FlatBufferLoader<FbArmature>(basePath + fileName + ".bin", new FlatBufferLoader.Parser() {
				
				@Override
				public Table parse(ByteBuffer buffer) {
					return FbArmature.getRootAsFbArmature(buffer);
				}
			});
			// The loader name later becomes the skeleton name in the collection.
			loadTask.setName(fileName);
			// The scale rides on the loader's extras until doFinish copies it onto the parsed
			// data.
			loadTask.putExtraFloat("extra_scale", scale);
			loadTasks.add(loadTask);
		}
		
	}

	
	@Override
	protected void doInit() {
		
		if (skeletonSource != null) {
			 loadTask = new SpriteTreeLoadTask(skeletonSource, basePath + fileName);
			 add(loadTask);
		}
		
		int count = loadTasks.size();
		for (int i = 0; i < count; i++) add(loadTasks.get(i));
		
		
	}

	@Override
	protected void doFinish(TaskEvent event) {
		if (isSuccess()) {
			// Without a sprite tree the collection gets null, and its getArmatureFactory then
			// throws.
			SpriteTreeBuilder spriteTree = null;
			if (loadTask != null) {
				spriteTree = loadTask.getSpriteTree();	
				spriteTree.getAtlas().minFilter = 1;
			}
			
			ArmatureFactoryCollection factoryCollection = new ArmatureFactoryCollection(spriteTree);
			
			int count = loadTasks.size();
			for (int i = 0; i < count; i++) {
				FlatBufferLoader<FbArmature> loadTask = loadTasks.get(i);
			    String armatureName = loadTask.getName();
			    DragonBonesData data = DragonBonesDataParser.geti().parseSkeletonData(loadTask.getTable());
			    data.scale = loadTask.getExtras().getFloat("extra_scale");
			    factoryCollection.addSkeletonData(armatureName, data);
				// Each finished loader is removed from the composite, and the list is dropped, so
				// no references to the loaders remain here.
				remove(loadTask);
			}
			loadTasks = null;
			
			this.factoryCollection = factoryCollection;
			
			if (Log2.v) Log2.logFormat("ArmatureFactoryCollectionLoadTask", "doFinish: finished in %d ms", System.currentTimeMillis() - startTime);
		}
		
		
	}


}
