/*
 * Loads the textures for a photo landscape as one composite task. For remote landscapes it first
 * queues downloads of the mask, photo and optional depth and parallax maps, then queues texture
 * loads for the photo and optional depth and parallax maps. When the task is cancelled or fails,
 * doFinish disposes every texture it created. A failed parallax texture alone is dropped while the
 * rest are kept, and scale is derived from the photo texture's levels.
 */
package yo.lib.stage.landscape.photo;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import rs.lib.Log2;
import rs.lib.render.BaseTexture;
import rs.lib.render.TextureWrapper;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.DepthInfo;
import yo.lib.stage.landscape.LandscapeFileDownloadTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.ParallaxInfo;

public class PhotoLoadTask extends CompositeTask {
	private PhotoLandscape myPhotoLandscape;
	private final LandscapeInfo myLandscapeInfo;
	private BaseTexture myTexture;
	private BaseTexture myDepthTexture;
	private BaseTexture myParallaxTexture;
	/**
	 * Set to 1/levels only after a successful finish; with 2 levels it becomes 0.5.
	 */
	public float scale = 1;
	private TextureWrapper myParallaxTextureLoadTask;

	public PhotoLoadTask(PhotoLandscape photoLandscape, LandscapeInfo landscapInfo) {
		myPhotoLandscape = photoLandscape;
		myLandscapeInfo = landscapInfo;
	}

	@Override
	protected void doStart() {
		// Needs the local path and URL that the manifest load fills in; without them it throws.
		String path = myLandscapeInfo.getLocalPath();
		if (path == null) {
			throw new RuntimeException("myLandscapeInfo.localPath missing");
		}
		String url = myLandscapeInfo.getUrl();
		if (url == null) {
			throw new RuntimeException("url is null");
		}

		DepthInfo depthInfo = myLandscapeInfo.getManifest().getDepthInfo();
		ParallaxInfo parallaxInfo = myLandscapeInfo.getManifest().getParallaxInfo();

		// Remote landscapes queue file downloads ahead of the texture loads.
		if (url.startsWith("http") || url.startsWith("https")) {
			LandscapeFileDownloadTask t = myPhotoLandscape.createFileDownloadTask("mask.png");
			add(t);
			t = myPhotoLandscape.createFileDownloadTask("photo.jpg");
			add(t);
			if (depthInfo != null) {
				t = myPhotoLandscape.createFileDownloadTask("depth_map.jpg");
				add(t);
			}
			// The parallax map is also fetched in debug builds without parallax info; its download
			// and texture load are both added with the extra true flag.
			if (parallaxInfo != null || Log2.isDebug) {
				t = myPhotoLandscape.createFileDownloadTask("parallax_map.jpg");
				add(t, true);
			}
		}
		
		YoStage stage = myPhotoLandscape.getYoStage();
		myTexture = stage.getRenderer().getDefaultTexture();
		myTexture.label = "photo, landscape.name=" + myLandscapeInfo.getManifest().getName();
		PhotoTextureLoadTask.Builder f = new PhotoTextureLoadTask.Builder(myTexture, myLandscapeInfo);
		f.cleanAlphaForFirstPixelRow = true;
		// The builder is kept as the texture's factory, and the load task is created from it.
		myTexture.factory = f;
		add(f.create(), false, "successive");
		if (depthInfo != null) {
			myDepthTexture = stage.getRenderer().getDefaultTexture();
			myDepthTexture.setFormat(GLES20.GL_LUMINANCE);
			myDepthTexture.label = "depth, landscape.name=" + myLandscapeInfo.getManifest().getName();
			myDepthTexture.factory = new DepthTextureLoadTask.Builder(myDepthTexture, myLandscapeInfo, "depth_map.jpg");
			add(myDepthTexture.factory.create(), false, "successive");
		}
		if (parallaxInfo != null || Log2.isDebug) {
			myParallaxTexture = stage.getRenderer().getDefaultTexture();
			myParallaxTexture.setFormat(GLES20.GL_LUMINANCE);
			myParallaxTexture.label = "parallax, landscape.name=" + myLandscapeInfo.getManifest().getName();
			myParallaxTexture.factory = new DepthTextureLoadTask.Builder(myParallaxTexture, myLandscapeInfo, "parallax_map.jpg");
			myParallaxTextureLoadTask = myParallaxTexture.factory.create();
			add(myParallaxTextureLoadTask, true, "successive");
		}

	}

	@TargetApi(12) @Override
	public void doFinish(TaskEvent event) {
		super.doFinish(event);
		if (isCancelled() || myError != null) {
			if (myTexture != null) {
				myTexture.dispose();
				myTexture = null;
			}
			if (myDepthTexture != null) {
				myDepthTexture.dispose();
				myDepthTexture = null;
			}
			if (myParallaxTexture != null) {
				myParallaxTexture.dispose();
				myParallaxTexture = null;
			}
		} else {
			// A failed parallax texture load does not fail the whole task here; only that texture
			// is disposed.
			if (myParallaxTextureLoadTask != null && myParallaxTextureLoadTask.getError() != null) {
				myParallaxTexture.dispose();
				myParallaxTexture = null;
			}
			scale = 1/(float)myTexture.levels;
		}
		
	}

	public BaseTexture getTexture() {
		return myTexture;
	}

	public BaseTexture getDepthTexture() {
		return myDepthTexture;
	}

	public BaseTexture getParallaxTexture() {
		return myParallaxTexture;
	}

}
