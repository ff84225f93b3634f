/*
 * Builds and runs a landscape scene from a photo URI. cleanInit sets up a minimal manifest with
 * sky, balloon and photo-land parts. doContributePreloadTask adds a step to the shared content
 * load task: for http and https it downloads the remote manifest and then reads it from disk, and
 * for other schemes it reads it from the URI directly. When the manifest arrives,
 * onLandscapeManifestLoad stores it in the shared LandscapeInfoCollection and posts init on the
 * thread controller. While attached, a ticker listener rotates the parallax vector, and
 * stage-model changes switch it on or off.
 */
package yo.lib.stage.landscape.photo;

import android.net.Uri;
import android.support.annotation.MainThread;

import java.util.List;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.render.ImageSprite;
import rs.lib.render.Stage;
import rs.lib.task.DelegatingTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskBuilder;
import rs.lib.task.TaskEvent;
import rs.lib.task.TimeoutTask;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeFileDownloadTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;
import yo.lib.stage.landscape.LandscapeManifest;
import yo.lib.stage.landscape.LandscapeManifestDiskLoadTask;
import yo.lib.stage.landscape.ParallaxInfo;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.SkyPart;

public class PhotoLandscape extends Landscape {
	private Uri myUrl;
	private PixelTransparencyImageHitCallback myImageHitCallback;
	private float myParallaxSpeedRps;
	private float myParallaxRotationAngle;
	private boolean myIsDebugParallaxAnimation;
	private float myDebugParallaxSpeedRps;
	private LandscapeManifestDiskLoadTask myManifestDiskLoadTask;
	/**
	 * Kept so that doDispose can cancel it and doRetryContent can check its error and replace it.
	 */
	private Task2 myInternetLoadTask;
	/**
	 * Set once in the constructor; it picks the internet or disk branch in
	 * doContributePreloadTask.
	 */
	private boolean myIsFromInternet;

	public PhotoLandscape(Uri url) {
		super();
		myParallaxRotationAngle = 0;
		myIsDebugParallaxAnimation = false;
		// NaN means no debug speed override; updateParallaxAnimation applies the value only when
		// it is not NaN.
		myDebugParallaxSpeedRps = Float.NaN;
		myImageHitCallback = new PixelTransparencyImageHitCallback();
		myUrl = url;
		setOwnParallaxAnimation(true);
		setLandParallaxRadiusVector(0, 0);
		setParallaxFocalLength(1);
		setParallaxDistanceToLand(1000);
		// The scheme is lower-cased so that "HTTP" and "Https" also count as internet sources.
		String scheme = myUrl.getScheme().toLowerCase();
		myIsFromInternet = ("http".equals(scheme) || "https".equals(scheme));
	}

	@Override
	protected void doDispose() {
		// The task is cancelled only if still running, then dropped so a later retry check sees
		// null.
		if (myInternetLoadTask != null) {
			if (!myInternetLoadTask.isFinished()) {
				myInternetLoadTask.cancel();
			}
			myInternetLoadTask = null;
		}
		super.doDispose();
	}

	/**
	 * Assign minimal manifest
	 */
	public void cleanInit(YoStage stage) {
		myYoStage = stage;
		float density = Constants2.density;

		LandscapeInfo info = new LandscapeInfo(myUrl.toString());
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.setWantSky(true);
		// Sizes scale with display density and are truncated by the cast; density 2 gives 2048 by
		// 1536.
		int a = (int)(1024 * density);
		manifest.setWidth(a);
		a = (int)(768 * density);
		manifest.setHeight(a);
		info.setManifest(manifest);
		// This placeholder info is replaced when onLandscapeManifestLoad gets the real manifest.
		this.info = info;

		mySkyPart = new SkyPart("sky");
		mySkyPart.setParallaxDistance(1000);
		myRootPart.add(mySkyPart);

		BalloonsPart balloonsPart = new BalloonsPart("balloons");
		balloonsPart.zRange = new Range(300, 800);
		myRootPart.add(balloonsPart);

		myLandPart = new PhotoLand("land");
		myLandPart.setParallaxDistance(1000);
		myRootPart.add(myLandPart);
		// All three parts are added before init so that init reaches each of them.
		myRootPart.init();
	}

	@Override
	protected void doInit() {
	}

	@Override
	protected void doAttach() {
		// Registers for model changes, then updates at once so the animation state matches the
		// current settings without waiting for a change.
		myYoStage.getModel().onChange.add(onStageModelChange);
		updateParallaxAnimation();
	}

	@Override
	protected void doDetach() {
		myYoStage.getModel().onChange.remove(onStageModelChange);
		// The tick listener is registered only while animating, so it is checked before removal.
		if (myYoStage.getModel().ticker.signal.contains(tick)) {
			myYoStage.getModel().ticker.signal.remove(tick);
		}
	}

	@Override
	protected void doContributePreloadTask(CompositeTask contentLoadTask, YoStage stage) {
		if (myIsFromInternet) {
			// The real task is built lazily through the builder on the main-thread controller,
			// since createInternetLoadTask throws off the main thread.
			myInternetLoadTask = new DelegatingTask(AppContext.geti().mainThreadController, new TaskBuilder() {

				@Override
				public Task2 build() {
					return createInternetLoadTask();
				}
				
			});
			
			// The internet load is wrapped in a TimeoutTask of 2000 before being queued.
			contentLoadTask.add(new TimeoutTask(2000, myInternetLoadTask), false, "successive");
		} else {
			contentLoadTask.add(new DelegatingTask(AppContext.geti().mainThreadController, new TaskBuilder() {

				@Override
				public Task2 build() {
					return createDiskLoadTask();
				}
				
			}), false, "successive");
		}
	}
	
	@MainThread
	private CompositeTask createInternetLoadTask() {
		if (AppContext.geti().mainThreadController.getThread() != Thread.currentThread()) throw new RuntimeException("Not main thread");
		final CompositeTask internetLoadTask = new CompositeTask();
		internetLoadTask.setName("PhotoLandscape.InternetLoadTask");
		// The remote manifest URL is built from the short id, which is the second path segment of
		// myUrl.
		Uri manifestRemoteUrl = composeRemoteServerFileUrl(myUrl.toString(), "landscape.ywlj");
		String id = parseShortId(myUrl.toString());
		// A pending download for the same remote URL is reused, so concurrent loads share one
		// download.
		LandscapeFileDownloadTask downloadTask = LandscapeManager.geti().findPendingDownloadTask(manifestRemoteUrl.toString());
		if (downloadTask == null) {
			downloadTask = new LandscapeFileDownloadTask(manifestRemoteUrl, id);
		}

		final LandscapeFileDownloadTask dt = downloadTask;
		EventListener downloadFinish = new EventListener() {

			@Override
			public void onEvent(Event e) {
				// One-shot listener: it unregisters itself before doing anything else.
				dt.onFinishSignal.remove(this);
				// On cancel or error no disk step is added, so the composite ends without a
				// manifest.
				if (dt.isCancelled() || dt.getError() != null) {
					return;
				}
				Uri uri = dt.getLocalUri();
				// Strips the file name so the disk loader receives the directory;
				// ".../abc/landscape.ywlj" becomes ".../abc".
				uri = Uri.parse(uri.toString().replace("/landscape.ywlj", ""));
				// The disk step is appended to the composite while it is already running, after
				// the download.
				addLandscapeManifestDiskLoadTask(internetLoadTask, uri);
			}

		};
		downloadTask.onFinishSignal.add(downloadFinish);
		internetLoadTask.add(downloadTask, false, "successive");

		EventListener callback = new EventListener() {

			@Override
			public void onEvent(Event e) {
				internetLoadTask.onStartSignal.remove(this);
				// Reports the start to contentLoadTaskStart, only on the first start signal.
				contentLoadTaskStart(internetLoadTask);
			}

		};
		internetLoadTask.onStartSignal.add(callback);
		return internetLoadTask;
	}
	
	private CompositeTask createDiskLoadTask() {
		CompositeTask diskLoadTask = new CompositeTask();
		diskLoadTask.setName("PhotoLandscape.DiskLoadTask");
		String scheme = myUrl.getScheme().toLowerCase();
		if ("content".equals(scheme)) {
			// Content-scheme URIs are rejected with an exception.
			throw new RuntimeException("NOT supported");
		} else {
			addLandscapeManifestDiskLoadTask(diskLoadTask, myUrl);
		}
		return diskLoadTask;
	}

	@Override
	protected void doRetryContent() {
		Log2.log("PhotoLandscape.doRetryContent()");
		// A retry happens only if the previous internet task ended with an error; a fresh
		// delegating task is built and started directly, not through the content load task.
		if (myInternetLoadTask != null && myInternetLoadTask.getError() != null) {
			myInternetLoadTask = new DelegatingTask(AppContext.geti().mainThreadController, new TaskBuilder() {

				@Override
				public Task2 build() {
					return createInternetLoadTask();
				}
				
			});
			myInternetLoadTask.start();
		}
	}

	private Task2.FinishCallback onLandscapeManifestLoad = new Task2.FinishCallback() {

		@Override
		@MainThread
		public void onFinish(TaskEvent event) {
			Log2.log("PhotoLandscape.onLandscapeInfoLoad(), error=" + myManifestDiskLoadTask.getError());
			LandscapeManifest manifest = myManifestDiskLoadTask.getResult();
			// The result is read first but ignored if the task was cancelled or failed.
			if (myManifestDiskLoadTask.isCancelled() || myManifestDiskLoadTask.getError() != null) {
				return;
			}
			if (manifest == null) {
				throw new RuntimeException(
						"myManifestLoadTask.getResult() - info is null");
			}
			LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
			String idPath = myUrl.toString();
			// Info is looked up by URL string, or created and registered, so other users of the
			// collection share the same object.
			info = collection.get(idPath);

			if (info == null) {
				info = new LandscapeInfo(myUrl);
				collection.put(info);
			}
			info.setManifest(manifest);

			Uri url = myManifestDiskLoadTask.getUrl();
			info.setLocalPath(url.toString().replace("file://", ""));

			// Even when disposed, the manifest has already been recorded in the collection; only
			// init is skipped.
			if (myIsDisposed) {
				Log2.error("PhotoLandscape.onLandscapeManifestLoad()", 
					"This might be an expected condition. " +
					"myManifestDiskLoadTask was not cancelled, but PhotoLandscape is disposed, " +
					"parent=" + myManifestDiskLoadTask.getParent());
				return;
			}

			// init is deferred by posting, so disposal is checked again when the runnable runs.
			getThreadController().post(new Runnable() {

				@Override
				public void run() {
					if (myIsDisposed) {
						return;
					}
					init(myYoStage, info);
				}
				
			});
			
		}

	};

	/**
	 * The field is overwritten on each call, and onLandscapeManifestLoad reads it, so the callback
	 * always inspects the most recent task.
	 */
	private void addLandscapeManifestDiskLoadTask(CompositeTask t, Uri uri) {
		myManifestDiskLoadTask = new LandscapeManifestDiskLoadTask(uri);
		myManifestDiskLoadTask.progressable = false;
		myManifestDiskLoadTask.onFinishCallback = onLandscapeManifestLoad;
		t.add(myManifestDiskLoadTask);
	}
	


	@Override
	protected float doGetLandPointAlpha(float globalX, float globalY) {
		// Reset before each dispatch so the maximum is per query; it returns 0 if no image sprite
		// is hit.
		myImageHitCallback.reset();
		stage.dispatchHit(myLandPart.getContentContainer(), globalX, globalY, myImageHitCallback);
		return myImageHitCallback.maxAlpha;
	}

	public static Uri composeRemoteServerFileUrl(String url, String fileName) {
		// Builds a remote URL with the path "/l/<id>/<fileName>", where the id is parsed from the
		// given URL.
		return Uri.parse("http://scenery.example" + String.format("/l/%s", parseShortId(url)) + "/" + fileName);
	}

	public static String composeRemoteLandscapeId(String id) {
		return "http://scenery.example" + String.format("/l/%s", id);
	}

	public static String parseShortId(String url) {
		return parseShortId(Uri.parse(url));
	}

	/**
	 * Needs info to be set; it reuses a pending download for the same remote URL like
	 * createInternetLoadTask.
	 */
	public LandscapeFileDownloadTask createFileDownloadTask(String fileName) {
		String url = info.getUrl();
		Uri remoteUri = composeRemoteServerFileUrl(url, fileName);
		String id = parseShortId(url);
		LandscapeFileDownloadTask task = LandscapeManager.geti().findPendingDownloadTask(remoteUri.toString());
		if (task == null) {
			task = new LandscapeFileDownloadTask(remoteUri, id);
		}
		return task;
	}

	public static String composeThumbnailUrl(String id) {
		return "http://scenery.example" + String.format("/l/%s", id) + "/" + "thumb.jpg";
	}

	public static String parseShortId(Uri remoteUri) {
		List<String> segments = remoteUri.getPathSegments();
		// At least two path segments are required, and the id is the second; for the path
		// "/l/abc/x" it returns "abc".
		if (segments.size() < 2) {
			throw new RuntimeException("pathSegments.size() is less than 2, url: " + remoteUri);
		}
		String id = segments.get(1);
		return id;
	}

	public void setUrl(Uri url) {
		myUrl = url;
	}

	public Uri getUrl() {
		return myUrl;
	}

	public PhotoLand getPhotoLand() {
		return (PhotoLand)myLandPart;
	}

	private EventListener onStageModelChange = new EventListener() {
		public void onEvent(rs.lib.event.Event e) {
			// The event value is a stage-model delta; only the animatePhotoLandscapes flag
			// triggers an update.
			YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)e).value;
			if (delta.animatePhotoLandscapes) {
				updateParallaxAnimation();
			}
		};

	};

	private void updateParallaxAnimation() {
		LandscapeManifest manifest = info.getManifest();
		ParallaxInfo parallaxInfo = manifest.getParallaxInfo();
		YoStageModel model = myYoStage.getModel();
		// Animation requires own parallax animation and the model setting, plus either manifest
		// parallax info or debug mode with a loaded parallax texture.
		boolean toAnimate = isOwnParallaxAnimation() && model.toAnimatePhotoLanscapes() && (parallaxInfo != null || (myIsDebugParallaxAnimation && getPhotoLand().haveParallaxTexture()));
		Signal signal = myYoStage.getModel().ticker.signal;
		if (toAnimate) {
			// Speed precedence: first the default, then the manifest value, then the debug
			// override.
			myParallaxSpeedRps = ParallaxInfo.SPEED_RPS;
			if (parallaxInfo != null) {
				myParallaxSpeedRps = parallaxInfo.getSpeedRps();
			}

			if (!Float.isNaN(myDebugParallaxSpeedRps)) {
				myParallaxSpeedRps = myDebugParallaxSpeedRps;
			}

			// The contains check prevents registering the same listener twice.
			if (!signal.contains(tick)) {
				signal.add(tick);
			}
		}
		else {
			if (signal.contains(tick)) {
				signal.remove(tick);
				// The rotation is reset only when a running animation stops.
				setParallaxRotation(0, 0);
			}
		}
	}

	private EventListener tick = new EventListener() {
		public void onEvent(Event e) {
			long tickMs = myYoStage.getModel().ticker.time;
			// Ticker time is treated as milliseconds and clamped to at least 40; at 0.5 rps a 40
			// ms tick adds 360*0.04*0.5 = 7.2 degrees.
			if (tickMs < 40) {
				tickMs = 40;
			}
			float dt = tickMs / 1000f;
			float dAngle = 360f * dt * myParallaxSpeedRps;
			// The angle grows without wrapping; cos and sin are periodic, so only its value mod
			// 360 matters.
			myParallaxRotationAngle += dAngle;
			float cos = (float)Math.cos((myParallaxRotationAngle) * Math.PI / 180);
			float sin = (float)Math.sin((myParallaxRotationAngle) * Math.PI / 180);
			setParallaxRotation(cos, sin);
		};

	};

	private class PixelTransparencyImageHitCallback extends Stage.HitCallback {
		public float maxAlpha = 0;

		@Override
		public void process(ImageSprite sprite, int x, int y) {
			int pixel = (int) sprite.readPixel(x, y);
			// The pixel's top byte is shifted down unsigned, so the result is in 0..1.
			float alpha = (pixel >>> 24) / 255f;
			// Keeps the highest alpha across every sprite pixel the hit dispatch visits.
			if (alpha > maxAlpha) {
				maxAlpha = alpha;
			}
		}

		public void reset() {
			maxAlpha = 0;
		}
	}

	public void setDebugParallaxAnimation(boolean value) {
		// Same-value calls are ignored so the animation is not recomputed needlessly.
		if (myIsDebugParallaxAnimation == value) return;
		myIsDebugParallaxAnimation = value;
		updateParallaxAnimation();
	}

	public void setDebugParallaxSpeed(float value) {
		// Because NaN never equals NaN, setting NaN always passes this check and reruns the
		// update.
		if (myDebugParallaxSpeedRps == value) return;
		myDebugParallaxSpeedRps = value;
		updateParallaxAnimation();
	}
	
	@Override
	public String toString() {
		// Prefers the manifest name, then the URL, then the default string.
		if (info != null && info.getManifest().getName() != null) {
			return info.getManifest().getName();
		} else if (myUrl != null) {
			return myUrl.toString();
		}
		return super.toString();
	}

}
