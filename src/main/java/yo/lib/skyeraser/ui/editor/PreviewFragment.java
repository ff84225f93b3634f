/*
 * Shows a photo over a live rendered sky in one of three modes read from the arguments: preview,
 * horizon level, or pan and crop. initViews builds a composite load made of mainLoadTask, which
 * finishes once the render surface exists and the stage is built, and bitmapLoadTask, which
 * finishes in onPreviewReady; a texture load joins them later. When the whole composite finishes,
 * onPreloadFinished runs on the render thread, attaches the stage and places the landscape horizon
 * at the photo's horizon pixel. Saving is started through ensureStorageAccess, and finishSaving
 * then navigates according to the mode and the flags set by deliverPhotoData or isBusy.
 */
package yo.lib.skyeraser.ui.editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

import rs.lib.AppContext;
import rs.lib.bitmap.BitmapManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.render.Stage;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.DelegatingTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

import yo.lib.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.skyeraser.SkyEraserStageView;
import yo.lib.skyeraser.colorkill.ColorKillerPreview;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.loader.HorizonLevelFromMaskLoader;
import yo.lib.skyeraser.ui.transition.ViewAnimationHelper;
import yo.lib.skyeraser.ui.view.PreviewPhotoView;
import yo.lib.skyeraser.util.Logger2;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeManifest;
import yo.lib.model.location.LocationConstants;

/**
 * Acts as loader callback for the horizon estimate and as listener for horizon drags and resizes
 * of the PreviewPhotoView.
 */
public class PreviewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, PreviewPhotoView.HorizonLevelListener, PreviewPhotoView.ResizeListener {
	// 1 = preview, 2 = horizon level, 3 = pan and crop
	private int mode = 1;
	private View container;
	private View splash;
	private PreviewPhotoView photoView;
	/**
	 * Owned here: a replaced bitmap is recycled in onPreviewReady, and recycle() frees the current
	 * one.
	 */
	private Bitmap previewBitmap;
	/**
	 * Marked done by surfaceListener once the stage object exists.
	 */
	private CallbackTask mainLoadTask;
	/**
	 * Marked done by every onPreviewReady call, even one made with a null bitmap.
	 */
	private CallbackTask bitmapLoadTask;
	private CompositeTask loadTasks;
	private YoStage stage;
	private SkyEraserStageView stageView;
	private Button actionButton;
	/**
	 * Set only by initStage; onLoadFinished and onPreviewReady hide the splash only once it is
	 * true.
	 */
	private boolean stageReady = false;
	/**
	 * True while the horizon-from-mask loader runs, so onPreloadFinished leaves the splash to
	 * onLoadFinished.
	 */
	private boolean loaderRunning;
	private GestureDetector gestureDetector;
	/**
	 * Screen pixels per hour of swipe, computed as a width divided by 24.
	 */
	private float hourWidth;
	/**
	 * Chosen in onPhotoDataLoaded for horizon mode: either the accept menu or the forward menu.
	 */
	private int menuRes;
	private ViewGroup guideSection;
	private MomentModel momentModel;
	private Location location;
	private LocationManager locationManager;
	/**
	 * Gates updateSkyHorizon until initStage has attached the landscape.
	 */
	private boolean stageLoaded;
	/**
	 * Set first in onDestroy so that late surface or load callbacks return without touching
	 * disposed objects.
	 */
	private boolean destroyed;
	/**
	 * Set when isBusy starts a save on back, so finishSaving moves to step 2 instead of finishing.
	 */
	private boolean forwardPending;

	/**
	 * Fires when the stage view's surface is created and builds the location, moment model and
	 * stage that the rest of the load depends on.
	 */
	private EventListener surfaceListener = new EventListener() {
		public void onEvent(Event e) {
			Logger2.logVerbose("PreviewFragment", "onEvent: onSurfaceCreated");
			if(destroyed){
				return;
			}
			location = new Location(locationManager, "skyEraserPreview");
			String id = LocationConstants.ID_OXFORD;
			location.setId(id);
			momentModel = new MomentModel(location, "Main moment model");
			// In horizon mode the moment is moved to the sunset time of the current day before the
			// stage is built.
			if(mode == 2){
				Date sunDate = momentModel.day.getSunRiseSetTime().getSetDate();
				momentModel.moment.setLocalTime(sunDate);
				momentModel.moment.apply();
			}
			stage = new YoStage(momentModel, stageView.renderer, null);
			
			// The texture load joins loadTasks before mainLoadTask is marked done, so it is
			// already part of the composite when the main task completes.
			CompositeTask cloudTask = stage.getTextures().requestLoadTask();
			loadTasks.add(new DelegatingTask(cloudTask));
			mainLoadTask.done();
		}
	};
	/**
	 * Runs when every load task has finished; the stage work is queued on the render thread
	 * because initStage and layoutSkyHorizon touch the GL stage.
	 */
	private Task2.FinishCallback loadFinishListener = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			if(destroyed){
				return;
			}
			stageView.getThreadController().queueEvent(new Runnable() {
				public void run() {
					onPreloadFinished();
					updateSkyHorizon();
				}
			});
		}
	};
	private EventListener stageResizeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateStageBounds();
		}
	};
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Installed only in preview mode; all touches go to the gesture detector.
			boolean consume = gestureDetector.onTouchEvent(event);
			return consume;
		}
	};

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		// Returning true for the down event lets the detector receive the scroll that follows.
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			hideToast();
			// A drag to the right gives a negative distanceX, so time moves forward: with
			// hourWidth 40, a 120 px drag right gives distanceX -120 and dh +3 hours.
			float dh = -distanceX / hourWidth;
			hourOffset += dh;
			// Wraps the hour into the range 0 to 24, e.g. -1 becomes (-1 + 24) % 24 = 23 and 25.5
			// becomes 1.5.
			hourOffset = (hourOffset % 24 + 24) % 24;
			// The model is changed on the stage thread, the ambient colour is read there, and the
			// filter is then set on the UI thread, since the view may only be touched from that
			// thread.
			stage.getThreadController().queueEvent(new Runnable(){
				@Override
				public void run() {
					MomentModel moment = stage.getStageModel().momentModel;
					stage.getStageModel().moment.setLocalRealHour(hourOffset);
					moment.apply();
					
					stage.getStageModel().apply();
					final int ambient = stage.getStageModel().light.getAmbientLightColor();
					final Activity activity = getActivity();
					if(activity != null){
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// With an add colour of 0 the filter only multiplies each photo
								// channel by the ambient light colour, so the photo darkens along
								// with the sky.
								LightingColorFilter tintColor = new LightingColorFilter(ambient, 0);
								photoView.setColorFilter(tintColor);
							}});
					}
				}});
			return true;
		}

	};
	/**
	 * Stays -1 until the first swipe; after wrapping it can never be -1 again, which lets
	 * onDestroy report whether the user scrolled.
	 */
	private float hourOffset = -1;
	private boolean cropAccepted;
	private PanAndCropController cropHelper;
	private ViewGroup cropContainer;
	/**
	 * Created with the fragment and bound to that thread's looper; the render-thread callbacks use
	 * it to post UI work.
	 */
	private Handler handler2 = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.preview_layout, container, false);
		// Must run before the branches below, because it reads the mode from the arguments.
		this.initViews(rootView);
		if(mode == 2){
			if(this.getSkyEraserActivity().analyticsEnabled){
				AppContext.getInstance().firebaseAnalytics.logEvent("dse_horizon_level", new Bundle());
			}
			Tracker tracker = AppContext.getInstance().tracker;
			tracker.setScreenName("SeHorizonLevel");
			tracker.send(new HitBuilders.AppViewBuilder().build());
			guideSection = (ViewGroup)rootView.findViewById(R.id.guide_section);
		}
		else if(mode == 1){
			if(this.getSkyEraserActivity().analyticsEnabled){
				AppContext.getInstance().firebaseAnalytics.logEvent("dse_preview", new Bundle());
			}
			Tracker tracker = AppContext.getInstance().tracker;
			tracker.setScreenName("SePreview");
			tracker.send(new HitBuilders.AppViewBuilder().build());
			guideSection = (ViewGroup)rootView.findViewById(R.id.preview_guide_section);
		}
		else if(mode == 3){
			if(this.getSkyEraserActivity().analyticsEnabled){
				AppContext.getInstance().firebaseAnalytics.logEvent("dse_crop", new Bundle());
			}
			if (!verboseLogging) {
				Tracker tracker = AppContext.getInstance().tracker;
				tracker.setScreenName("SeCrop");
				tracker.send(new HitBuilders.AppViewBuilder().build());
			}
			cropContainer = (ViewGroup) rootView.findViewById(R.id.crop_view_container);
			inflater.inflate(R.layout.cut_frame_fragment, cropContainer, true);
			// Crop mode inflates the cut frame into cropContainer and lets PanAndCropController
			// drive it; the action button found next replaces the one initViews set up.
			cropHelper = new PanAndCropController(this);
			cropHelper.setRotateVisible(false);
			cropHelper.bindViews(cropContainer);
			
			guideSection = (ViewGroup)rootView.findViewById(R.id.preview_guide_section);
			actionButton = (Button)cropContainer.findViewById(R.id.button);
			actionButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("crop_fragment_result").setLabel("button").build());
					
					PhotoData photoData = getPhotoData();
					if (photoData != null) {
						// Finishes when there is no source URI or the landscape wants no sky;
						// otherwise the user goes on to the next step.
						boolean finish = !photoData.hasSourceUri() || !photoData.landscapeInfo.getManifest().wantSky();
						if (finish) {
							deliverPhotoData();
						}
						else {
							goForward();
						}
					}
				}
			});
		}
		// The progress view stays up until onPreloadFinished or onLoadFinished hides it.
		showProgress();
		return rootView;
	}

	@Override
	public void onCreate (@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(cropHelper != null){
			cropHelper.release();
		}
	}

	@Override
	public void onDestroy(){
		destroyed = true;
		// The render thread is put into disposing state before the stage and the view it renders
		// into are released.
		stageView.getThreadController().setDisposing(true);
		if(stage != null){
			// stageReady is set only by initStage.
			if(stageReady){
				stage.onResize.remove(stageResizeListener);
			}
			stage.dispose();
			stage = null;
		}
		if(momentModel != null){
			momentModel.dispose();
			momentModel = null;
		}
		if(location != null){
			location.dispose();
			location = null;
		}
		if(stageView != null){
			ViewGroup parent = (ViewGroup) stageView.getParent();
			parent.removeView(stageView);
			stageView.dispose();
			stageView = null;
		}
		Tracker tracker = AppContext.getInstance().tracker;
		// Reports "yes" only if a swipe moved hourOffset away from its -1 start value.
		tracker.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("preview_scrolled").setLabel(this.hourOffset == -1 ? "no" : "yes").build());
		
		super.onDestroy();
	}

	@Override
	protected String getTitle() {
		return mode == 2 ? RsLocale.translate("Horizon Level") : mode == 3 ? RsLocale.translate("Pan and Crop") : RsLocale.translate("Preview");
	}

	@Override
	public boolean isSavable() {
		PhotoData photoData = this.getPhotoData();
		// With no photo data loaded, the fragment counts as savable.
		return photoData != null ? photoData.landscapeInfo.getManifest().wantSky() : true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is rebuilt from scratch on each invalidateOptionsMenu; in horizon mode it stays
		// empty until onPhotoDataLoaded has set menuRes.
		menu.clear();
		if(mode == 2 && menuRes > 0){
			inflater.inflate(menuRes, menu);
		} else
		if(mode == 3){
			int menuRes = cropHelper.getMenuRes();
			if(menuRes > 0){
				inflater.inflate(menuRes, menu);
			} 
		}
		else {
			inflater.inflate(R.menu.sky_eraser_empty_menu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Forward is always consumed; accept is consumed and starts delivery; any other item
		// returns false so other handlers may take it.
		boolean consume = true;
		if(item.getItemId() == R.id.forward) {
			goForward();
		} else {
			boolean accept = item.getItemId() == R.id.accept;
			if (accept) {
				deliverPhotoData();
			}
			consume = accept;
			if (consume) {
				AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("crop_fragment_result").setLabel("forward_button").build());
			}
		}
		return consume;
	}

	/**
	 * Stores the crop orientation when in crop mode, starts saving through storage access, and
	 * sets cropAccepted so finishSaving calls onDone.
	 */
	private void deliverPhotoData() {
		if(cropHelper != null){
			cropHelper.storeOrientationParams();
		}
		this.ensureStorageAccess(true);
		cropAccepted = true;
	}

	private void initViews(View rootView) {
		Bundle args = super.getArguments();
		// Mode defaults to preview when the argument is absent.
		mode = args.getInt("preview_mode", 1);
		stageLoaded = false;
		
		splash = rootView.findViewById(R.id.splash);
		
		Logger2.logVerbose("PreviewFragment", "init: mode=%d", mode);

		Context context = (Context) this.getContext().getApplicationContext();

		// Both singletons are created lazily with the application context, so this screen also
		// works when it is the first to need them.
		if(AppContext.getInstance() == null){
			AppContext.init(context);
		}
		
		if(BitmapManager.getInstance() == null){
			BitmapManager.init(context);
		}

		// Built locally and stored in the field only after its children are added, just before it
		// starts.
		CompositeTask loadTasks = new CompositeTask();

		locationManager = new LocationManager(context);

		stageView = new SkyEraserStageView(context);

		stageView.events.add(surfaceListener);

		ViewGroup glContent = (ViewGroup) rootView.findViewById(R.id.main_content);

		// Crop mode insets the GL view by 5 mm on the left, top and right, e.g. 50 px at an xdpi
		// of 254, and leaves room at the bottom for the button plus two content margins.
		if (mode == 3) {
			int margin = 5;
			int margin2 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, margin, rootView.getContext().getResources().getDisplayMetrics());
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) glContent.getLayoutParams();
			layoutParams.leftMargin = margin2;
			layoutParams.rightMargin = margin2;
			layoutParams.topMargin = margin2;
			layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.blue_button_heght) + getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
			glContent.setLayoutParams(layoutParams);
		}

		if (glContent != null) {
			glContent.addView(stageView);
		}
		mainLoadTask = new CallbackTask();
		loadTasks.add(mainLoadTask);

		container = rootView.findViewById(R.id.container);
		photoView = (PreviewPhotoView) rootView.findViewById(R.id.preview_view);

		bitmapLoadTask = new CallbackTask();
		bitmapLoadTask.setName("bitmapLoadTask");
		loadTasks.add(bitmapLoadTask);
		// Started here and completed only by onPreviewReady.
		bitmapLoadTask.start();
		
		// actualize preview if it is set
		if (mode == 1 && previewBitmap != null) {
			this.onPreviewReady(previewBitmap);
		}

		// Only preview mode reacts to swipes; its card also loses its bottom margin.
		if (mode == 1) {
			gestureDetector = new GestureDetector(context, gestureListener);
			container.setOnTouchListener(touchListener);
			ViewGroup cardView = (ViewGroup) rootView.findViewById(R.id.card_view);
			ViewGroup.LayoutParams lParams = cardView.getLayoutParams();
			if(lParams instanceof ViewGroup.MarginLayoutParams){
				ViewGroup.MarginLayoutParams mlParams = (ViewGroup.MarginLayoutParams) lParams;
				mlParams.setMargins(mlParams.leftMargin, mlParams.topMargin, mlParams.rightMargin, 0);
				cardView.setLayoutParams(mlParams);
			}
		}

		this.loadTasks = loadTasks;
		this.loadTasks.onFinishCallback = loadFinishListener;
		this.loadTasks.start();
		
		actionButton = (Button)rootView.findViewById(R.id.button);
		// Visible only in horizon mode; crop mode uses the button inside its own frame.
		actionButton.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
		actionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PhotoData photoData = getPhotoData();
				if (photoData != null) {
					boolean finish = !photoData.hasSourceUri() || !photoData.landscapeInfo.getManifest().wantSky();
					if (finish) {
						deliverPhotoData();
					}
					else {
						goForward();
					}
				}
			}
		});

	}

	@Override
	public void onResize() {
		updateSkyHorizon();
		updateGuidePosition();
		updateMaxHorizon();
	}

	/**
	 * Horizon mode goes to step 2; crop mode stores the orientation and then goes to step 1;
	 * preview mode does nothing.
	 */
	private void goForward() {
		if(mode == 2){
			getStepHost().goToStep(2);
		} else if (mode == 3) {
			cropHelper.storeOrientationParams();
			getStepHost().goToStep(1);
		}
	}
	
	@Override
	public void recycle(){
		if(previewBitmap != null){
			previewBitmap.recycle();
			previewBitmap = null;
		}
		if(photoView != null){
			photoView.clearPhoto();
		}
		if(cropHelper != null){
			cropHelper.cancelCrop();
			cropHelper = null;
		}
	}

	/**
	 * Returns the screen y of the horizon, or -1 in crop mode, which layoutSkyHorizon treats as
	 * nothing to do. In preview mode the stored bitmap row (default: the bitmap's bottom) is
	 * mapped through the photo matrix, e.g. row 600 with scale 0.5 and a y offset of 100 gives
	 * 400; this needs previewBitmap to be set.
	 */
	private int getHorizonPixel() {
		int horizonPixel = -1;
		if(mode == 1){
			tempPoints[0] = 0;
			Bundle args = super.getArguments();
			int defaultLevel = previewBitmap.getHeight();
			tempPoints[1] = args.getInt("horizonLevel", defaultLevel);
			Matrix m = photoView.getPhotoMatrix();
			m.mapPoints(tempPoints);
			horizonPixel = (int) tempPoints[1];
		} else if (mode == 2) {
			horizonPixel = (int) photoView.getThumbVerticalPosition();
		}
		return horizonPixel;
	}

	/**
	 * Reused buffer for mapPoints; x is fixed at 0 and only y is read back.
	 */
	private float[] tempPoints = new float[2];
	
	@Override
	public void onPhotoDataLoaded(PhotoData photoData) {

		Logger2.logVerbose("PreviewFragment", "onPhotoDataLoaded");
		
		// Horizon mode builds the composited preview, shows the guide, and picks the button label
		// and menu from the same finish rule as the action buttons.
		if (mode == 2 && photoData != null) {
			this.onPreviewReady(createPreviewBitmap(photoData));

			String label = RsLocale.translate("Set horizon level");
			this.showToast(guideSection, label);
			
			updateGuidePosition();
			updateMaxHorizon();
			
			boolean finish = !getPhotoData().hasSourceUri() || !getPhotoData().landscapeInfo.getManifest().wantSky();
			if (finish) {
				actionButton.setText(RsLocale.getDoneLabel());
				menuRes = R.menu.sky_eraser_accept;
			}
			else {
				actionButton.setText(RsLocale.translate("Next"));
				menuRes = R.menu.sky_eraser_forward;
			}
			
		} else {
			if (mode == 1 && this.isRestored()){
				// A restored preview is rebuilt only if none exists yet and both source bitmaps
				// are present.
				if (previewBitmap == null && photoData.fullBitmap  != null && photoData.previewBitmap != null) {
					this.onPreviewReady(createPreviewBitmap(photoData));
				}
			}
			else if (mode == 3) {
				if (photoData != null) {
					// Crop mode rebuilds when no preview exists and both bitmaps are present, or
					// whenever the landscape wants no sky and a full bitmap exists.
					boolean photoChanged = this.previewBitmap == null && photoData.fullBitmap != null && photoData.previewBitmap != null;
					boolean hasSky = photoData.landscapeInfo.getManifest().wantSky();
					if (!hasSky && photoData.fullBitmap != null) {
						photoChanged = true;
					}
					if (photoChanged) {
						stageView.setVisibility(hasSky ? View.VISIBLE : View.INVISIBLE);
						hourWidth = cropContainer.getWidth() / 24f;
						// A null bitmap keeps previewBitmap as it is but still completes
						// bitmapLoadTask; hourWidth comes from the crop container instead.
						this.onPreviewReady((Bitmap) null);
						Bitmap bitmap = createPreviewBitmap(photoData);
						cropHelper.setPhoto(photoData, bitmap);
						cropHelper.setSkyBackground(true);
						boolean finish = !hasSky || !photoData.hasSourceUri();
						cropHelper.setFinished(finish);
						
					}
				}
				
			} 
		}
		// Rebuilds the menu so onCreateOptionsMenu sees the menuRes chosen above.
		this.getActivity().invalidateOptionsMenu();
	}

	/**
	 * Measuring with zero specs (unspecified) gives the guide's natural height. If it fits above
	 * the photo, it is shifted down to end two margins above the photo: with top 300, height 100
	 * and margin 16, translationY is 168.
	 */
	private void updateGuidePosition() {
		RectF crop = photoView.getPhotoRect();
		guideSection.measure(0, 0);
		int guideHeight = guideSection.getMeasuredHeight();
		if (guideHeight < crop.top) {
			int baseMargin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
			ViewCompat.setTranslationY(guideSection, crop.top - guideHeight - baseMargin * 2);
		}
		else {
			ViewCompat.setTranslationY(guideSection, 0);	
		}
	}

	/**
	 * Relies on the measured height from updateGuidePosition; the limit is the guide's bottom plus
	 * one margin, e.g. 100 + 16 + 168 = 284.
	 */
	private void updateMaxHorizon() {
		int guideHeight = guideSection.getMeasuredHeight();
		int baseMargin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
		int level = (int) (guideHeight + (baseMargin + ViewCompat.getTranslationY(guideSection)));
		photoView.setMaxHorizonThreshold(level);
	}

	/**
	 * Draws the full bitmap rotated by the manifest angle onto a transparent bitmap, then cuts out
	 * the areas covered by photoData.previewBitmap.
	 */
	private Bitmap createPreviewBitmap(PhotoData photoData) {
		Logger2.logVerbose("PreviewFragment", "createPreviewBitmap");
		
		// prepare preview bitmap
		// create bitmap
		int rot = photoData.landscapeInfo.getManifest().getRotation();
		int width = photoData.fullBitmap.getWidth();
		int height = photoData.fullBitmap.getHeight();
		// Width and height swap for 90 and 270 degrees: 270 / 90 = 3, which is odd.
		if (rot / 90 % 2 != 0) {
			int t = width;
			width = height;
			height = t;
		}
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Starts fully transparent, so areas outside the rotated image stay clear.
		bitmap.eraseColor(0);
		
		// rotate
		Canvas canvas = new Canvas(bitmap);
		Matrix m = new Matrix();
		ColorKillerPreview.applyRotation(m, rot, photoData.fullBitmap.getWidth(), photoData.fullBitmap.getHeight());
		
		canvas.concat(m);
		
		canvas.drawBitmap(photoData.fullBitmap, 0, 0, null);
		
		if (photoData.previewBitmap != null) {
			Paint paint = new Paint();
			// DST_OUT removes destination pixels wherever the drawn bitmap is opaque. The mask is
			// drawn through the same rotation matrix as the photo, so both line up.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			canvas.drawBitmap(photoData.previewBitmap, 0, 0, paint);
		}
		return bitmap;
	}

	@Override
	protected boolean requiresPhotoData() {
		if (mode == 2 || mode == 3) {
			return super.requiresPhotoData();
		}
		else {
			return this.isRestored();
		}
	}

	@Override
	public void onHorizonLevelChanged(float level) {
		this.saveHorizonLevel();
		updateSkyHorizon();
	}

	private void updateSkyHorizon() {
		if (stageLoaded) {
			this.layoutSkyHorizon();
		}
		else {
			Logger2.logVerbose("PreviewFragment", "updateSkyHorizon: stage NOT loaded yet");
		}
	}

	/**
	 * The view reports the level in preview pixels; it is scaled to the full-size image before
	 * storing, e.g. 250.7 at sampleSize 4 becomes 1002.
	 */
	private void saveHorizonLevel() {
		if (this.getPhotoData() == null) return;
		PhotoData photoData = this.getPhotoData();
		LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
		float level = photoView.getHorizonLevel();
		manifest.setHorizonLevel((int) (level * photoData.sampleSize));
	}

	@Override
	public void onStop() {
		// Saves the dragged level when leaving horizon mode, so a drag that has not been saved yet
		// is not lost.
		if (mode == 2 && this.getPhotoData() != null) {
			this.saveHorizonLevel();
			Logger2.logVerbose("PreviewFragment", "onStop: level=%d", this.getPhotoData().landscapeInfo.getManifest().getHorizonLevel());
		}
		super.onStop();
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		
		this.showProgressView();
		
		HorizonLevelFromMaskLoader loader = new HorizonLevelFromMaskLoader(getActivity());
		loader.setPhotoData(this.getDataHolder().getPhotoData());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object result) {
		Logger2.logVerbose("PreviewFragment", "onLoadFinished: ");
		PhotoData photoData = getPhotoData();
		// Reads back the level the loader stored, scaled down to preview pixels, e.g. 1000 / 4 =
		// 250.
		photoView.setHorizonLevel((float)photoData.landscapeInfo.getManifest().getHorizonLevel() / photoData.sampleSize);
		this.updateSkyHorizon();
		// The loader is destroyed so it does not deliver its result again.
		this.getLoaderManager().destroyLoader(loader.getId());
		this.loaderRunning = false;
		// If the stage is not ready yet, onPreloadFinished hides the splash later instead.
		if(this.stageReady){
			this.hideProgress();
			ViewAnimationHelper.fadeOutAndHide(this.splash);
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		
	}

	/**
	 * Installs a new preview, recycling the previous one only after the view holds the
	 * replacement, and always completes bitmapLoadTask. In horizon mode it also wires the drag
	 * listeners, applies the stored level and starts the level loader if none is set.
	 */
	public void onPreviewReady(Bitmap bitmap) {
		Logger2.logVerbose("PreviewFragment", "onPreviewReady");
		Bitmap oldBitmap = null;
		if (this.previewBitmap != null && this.previewBitmap != bitmap) {
			oldBitmap = this.previewBitmap;
		}
		if (bitmap != null) {
			this.previewBitmap = bitmap;
			photoView.setPhoto(previewBitmap);
		}
		if (previewBitmap != null) {
			hourWidth = previewBitmap.getWidth() / 24f;
		}
		
		bitmapLoadTask.done();
		if (oldBitmap != null) {
			oldBitmap.recycle();
		}
		
		if (mode == 2) {
			photoView.setHorizonLevelListener(this);
			PhotoData photoData = getPhotoData();
			float value = (float)photoData.landscapeInfo.getManifest().getHorizonLevel() / photoData.sampleSize;
			photoView.setHorizonLevel(value);
			photoView.setResizeListener(this);

			if (!getPhotoData().landscapeInfo.getManifest().isHorizonLevelSet()) {
				loaderRunning = true;
				getLoaderManager().restartLoader(10, null, this);
			}
			if (this.stageReady) {
				this.hideProgress();
				ViewAnimationHelper.fadeOutAndHide(splash);
			}
		}
	}

	/**
	 * Runs on the render thread, so all UI work is posted through handler2. In horizon mode the
	 * splash is left for onLoadFinished while the loader runs; without a preview outside crop
	 * mode, the navigation host is told the step is done.
	 */
	private void onPreloadFinished() {
		Logger2.logVerbose("PreviewFragment", "glOnPreloadFinish");
		initStage();
		if(mode == 1 || mode == 3 || (previewBitmap != null && !loaderRunning)){
			this.handler2.post(new Runnable() {
				@Override
				public void run() {
					hideProgress();
					if((previewBitmap == null && mode != 3)){
						EditorCallbacks navHost = getNavigationHost();
						if(navHost != null){
							navHost.onDone();
						}
					} else {
						ViewAnimationHelper.fadeOutAndHide(splash);
					}
				}
			});

		}
	}

	/**
	 * The order matters: the stage is initialised and given its stub landscape before the horizon
	 * is placed, then attached and sized, and only then subscribed to resizes. stageLoaded is set
	 * last, so earlier updateSkyHorizon calls are skipped.
	 */
	private void initStage() {
		stageReady = true;
		Stage st = stageView.renderer.stage;
		
		stage.init();
		stage.selectStubLandscape();
		
		layoutSkyHorizon();

		st.addChild(stage);

		updateStageBounds();
		
		st.resizeSignal.add(stageResizeListener );

		stageLoaded = true;
		if(mode == 1){
			this.showSwipeHint();
		}
	}

	private void showSwipeHint() {
		this.handler2.post(new Runnable(){

			@Override
			public void run() {
				String message = RsLocale.translate("Swipe the screen to see weather changes over time");
				PreviewFragment.super.showToast(guideSection, message);
				
			}});
	}

	private void updateStageBounds() {
		Stage st = stageView.renderer.stage;
		// A width of 0 means the render stage is not laid out yet, so the bounds are left
		// unchanged.
		if(st.getWidth() != 0){
			stage.setBounds(0, 0, st.getWidth(), st.getHeight());
		}
	}

	/**
	 * Applies the horizon directly when already on the stage thread, as from initStage, and queues
	 * it otherwise.
	 */
	private void layoutSkyHorizon(){
		Logger2.logVerbose("PreviewFragment", "layoutSkyHorizon");
		final int pixel = getHorizonPixel();
		if(pixel != -1){
			final Landscape data = stage.getLandscape();
			if(Thread.currentThread() != stage.getThreadController().getThread()){
				stage.getThreadController().queueEvent(new Runnable() {
					
					@Override
					public void run() {
						applyHorizonLevel(data, pixel);
					}
				});
			} else {
				applyHorizonLevel(data, pixel);
			}
		}
	}

	private void applyHorizonLevel(Landscape data, int pixel) {
		// The change is dispatched before apply so that listeners on the landscape info see the
		// new level.
		data.info.getManifest().setHorizonLevel(pixel);
		data.info.dispatchChange();
		data.apply();
	}

	/**
	 * May be called before the view exists; initViews then shows it in preview mode.
	 */
	public void setPreviewBitmap(Bitmap previewBitmap) {
		this.previewBitmap = previewBitmap;
	}

	@Override
	public boolean isBusy() {
		if(super.isBusy()) return true;
		
		if (mode == 3) {
			AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("crop_fragment_result").setLabel("back").build());
			boolean r = false;
			if (this.isSaveOnExit()) {
				cropHelper.storeOrientationParams();
				if (this.isLandscapeChanged()) {
					this.ensureStorageAccess(true);
					r = true;
				}
			}
			return r;
		}
		
		if (getPhotoData() != null && !getPhotoData().hasSourceUri() && photoView.isUserDragged() && this.isSaveOnExit()) {
			forwardPending = true;
			this.ensureStorageAccess(true);
			return true;
		}
		return false;
	}

	@Override
	public boolean isLandscapeChanged() {
		return mode == 3 ? cropHelper.isOrientationChanged() : super.isLandscapeChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(mode == 3){
			cropHelper.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void finishSaving() {
		if (mode == 3) {
			if (this.isFinishOnExit() || cropAccepted) {
				getNavigationHost().onDone();
			}
			else {
				getNavigationHost().onRotate(1);
			}
		}
		else {
			if (forwardPending) {
				this.getNavigationHost().onRotate(2);
			}
			else {
				this.getNavigationHost().onDone();
			}
		}
		super.finishSaving();
	}
}
