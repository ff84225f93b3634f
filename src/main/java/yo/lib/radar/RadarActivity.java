/*
 * Screen that shows radar tiles over a map and a time bar for moving through them. onCreate shows
 * the loading scene, onStart requests the map, and onMapReady builds a TileOverlayController that
 * loads and plays the overlays. The controller reports back through the listener methods, which
 * switch scenes and move the seek bar. A user drag on the seek bar stops playback, shows that
 * period's overlay and floats a time badge above the thumb. onDestroy sets a flag that ends the
 * self-rescheduling runnables posted on myHandler.
 */
package yo.lib.radar;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.transitionseverywhere.Scene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeFormat;

import yo.lib.R;
import yo.lib.radar.tile.TileOverlayController;
import yo.lib.radar.tile.TileOverlayControllerListener;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.utils.WeatherServiceUtils;
import yo.lib.radar.tile.view.MapTouchInterceptView;
import yo.lib.radar.tile.view.RadarControlActionListener;
import yo.lib.radar.tile.view.RadarTimeControlBar;
import yo.lib.radar.tile.view.TimeLineSeekBar;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.radar.utils.Logger;

public class RadarActivity extends FragmentActivity implements
		View.OnClickListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback,
		TileOverlayControllerListener, RadarControlActionListener,
		TimeLineSeekBar.TimeProgressChangeListener {
	private static final String LOG_TAG = Constants.LOG_TAG + "::RadarActivity";
	/**
	 * Request code handed to the Play services error dialog in checkPlayServices.
	 */
	private static final int GOOGLE_API_ERROR_DIALOG_REQUEST_CODE = 11;
	/**
	 * Intent extras read in onMapReady; each one falls back to a default when absent.
	 */
	public static final String EXTRA_LONGITUDE = "extra_long";
	public static final String EXTRA_LATITUDE = "extra_lat";
	public static final String EXTRA_LOCATION_CATEGORY = "extra_loc_cat";

	/**
	 * Initial value of myCurrentScene, so the first changeScene call always runs; the other ids
	 * map to layouts in getLayoutForScene.
	 */
	public static final int SCENE_UNKNOWN = -1;
	private static final int SCENE_MAIN = 1;
	private static final int SCENE_LOADING = 3;
	private static final int SCENE_DEMO = 4;

	private GoogleMap myMap;
	/**
	 * Set in onMapReady so that onStart does not request the map again; reset in onDestroy.
	 */
	private boolean myMapLoaded;
	/**
	 * Checked by every delayed runnable before it reschedules itself, which ends the demo and
	 * debug loops.
	 */
	private boolean myIsDestroyed;
	private SupportMapFragment myMapFragment;
	private WeatherServiceUtils.LocationCategory myLocationCategory;
	private TextView myMemInfo;
	private TextView myProgress;
	private TextView myTileInfo;
	private RadarTimeControlBar myControlBar;
	private TileOverlayController myTileOverlayController;
	private MapTouchInterceptView myMapTouchInterceptView;
	private ViewGroup mySceneRoot;
	/**
	 * Number of evenly spaced labels on the time bar, the last being replaced by LIVE; it must be
	 * at least 2, because updateRadarControlBar divides by it minus one.
	 */
	private final int TIME_LINE_LABEL_COUNT = 4;
	private ViewGroup myAdditionalContent;
	private int myCurrentScene = SCENE_UNKNOWN;
	private Handler myHandler = new Handler();
	/**
	 * State of the demo animation: the value steps from min toward max every 2 seconds and wraps;
	 * a user drag clears the running flag.
	 */
	private int myTestTimeMin = 0;
	private int myTestTimeValue = myTestTimeMin;
	private int myTestTimeMax = 9;
	private int myTestTimeStep = 1;
	private boolean myTestAnimationRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_map);
		} catch (InflateException e) {
			Toast toast = Toast.makeText(this, RsLocale.translate("Error"), Toast.LENGTH_LONG);
            toast.show();
			finish();
			return;
		}
        Tracker t = AppContext.getInstance().tracker;
        t.setScreenName("Radar");
        t.send(new HitBuilders.AppViewBuilder().build());
		myMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mySceneRoot = (ViewGroup) findViewById(R.id.content);
		myAdditionalContent = (ViewGroup) findViewById(R.id.additional_content);
		
		myMapTouchInterceptView = (MapTouchInterceptView) findViewById(R.id.map_toch_intercept_view);

		// Logger follows the Log2 switch; in debug builds each stats view starts a refresh loop
		// that repeats every second.
		Logger.sIsEnabled = Log2.isEnabled;
        if(Log2.isDebug) {
			findViewById(R.id.debug_info).setVisibility(View.VISIBLE);
			myMemInfo = (TextView) findViewById(R.id.tv_meminfo);
			updateMemoryInfo();
			
			myTileInfo = (TextView) findViewById(R.id.tv_tile_info);
			updateTileInfo();
        }
		// The loading scene stays until the controller calls onLoadingFinished.
		changeScene(SCENE_LOADING);
	}

	@Override
	protected void onDestroy() {
		// Set before teardown so that any runnable still queued on myHandler stops rescheduling.
		myIsDestroyed = true;

		if (myTileOverlayController != null) {
			myTileOverlayController.destroy();
			myTileOverlayController = null;
		}

		if (myMapTouchInterceptView != null)
			myMapTouchInterceptView.setMapTouchInterceptionListener(null);
		if (myMap != null)
			myMap.clear();
		myMap = null;
		myMapLoaded = false;

		// Asks the cache to clear once its entries expire; a later onMapReady calls cancelClear to
		// undo this.
		TileCache.geti().clearWhenExpired();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		boolean playServicesAvailable = checkPlayServices();
		// getMapAsync delivers the map to onMapReady, and the loaded flag keeps a restarted
		// activity from requesting it twice.
		if (!myMapLoaded && playServicesAvailable) {
			myMapFragment.getMapAsync(this);
		}
	}

	@Override
	protected void onStop() {
		if (myTileOverlayController != null) {
			// Stops playback and resets the bar to action state 0, the same reset used when
			// playback stops or the user seeks.
			myTileOverlayController.stop();
			myControlBar.setActionState(0);
		}
		super.onStop();
	}

	private void changeScene(int scene) {
		// Requests for the scene already shown are ignored, so repeated onLoadingStarted calls do
		// not re-enter the loading scene.
		if (scene != myCurrentScene) {
			myCurrentScene = scene;
			// An unknown id maps to layout 0 in getLayoutForScene.
			Scene nextScene = Scene.getSceneForLayout(mySceneRoot,
					getLayoutForScene(scene), this);
			changeScene(scene, nextScene);
		}
	}

	private void changeScene(final int sceneId, Scene nextScene) {
		// The ids are captured so that the scene's own enter and exit callbacks can dispatch by
		// id.
		nextScene.setExitAction(new Runnable() {
			@Override
			public void run() {
				onSceneExited(sceneId);
			}
		});
		
		nextScene.setEnterAction(new Runnable() {
			@Override
			public void run() {
				onSceneEnter(sceneId);
			}
		});
		
		// Entering replaces the content of mySceneRoot with the scene's layout and runs the enter
		// action, which looks up views in the new layout.
		nextScene.enter();
	}

	private void onSceneExited(int sceneId) {
	}


	private void onSceneEnter(int sceneId) {
		// Ids without a case, such as SCENE_UNKNOWN, do nothing.
		switch (sceneId) {
		case SCENE_MAIN:
			onMainSceneEnter();
			break;
		case SCENE_LOADING:
			onLoadingSceneEnter();
			break;
		case SCENE_DEMO:
			onDemoSceneEnter();
			break;
		}
	}

	private void onDemoSceneEnter() {
		RadarTimeControlBar controlBar = (RadarTimeControlBar) findViewById(R.id.control_bar);
		TimeLineSeekBar seekBar = controlBar.getSeekBar();
		myControlBar = controlBar;
		// Fixed demo labels; with myTestTimeMax 9 the loop builds "11:00" through "11:09", one per
		// seek index from 0 to 9.
		List<String> features = Arrays.asList("11:00", "11:03", "11:06", RsLocale.translate("LIVE"));
		List<String> allLabels = new ArrayList<String>();
		for(int i = 0; i <= myTestTimeMax; i++)
			allLabels.add("11:0" + Integer.toString(i));
		seekBar.setMax(myTestTimeMax);
		seekBar.setLabels(features, allLabels);
		seekBar.setProgressChangeListener(this);
		controlBar.setControlActionListener(this);
		myTestAnimationRunning = true;
		showTimeAndRepeat();

	}

	private void showTimeAndRepeat() {
		if(!myTestAnimationRunning)
			return;
		// Steps forward and wraps: with min 0, max 9 and step 1, a value of 9 becomes 10, which is
		// reset to 0.
		myTestTimeValue = myTestTimeValue + myTestTimeStep;
		if(myTestTimeValue > myTestTimeMax)
			myTestTimeValue = myTestTimeMin;
		// Progress is set through a post on the seek bar so that it runs on the view's queue, and
		// the method reruns itself every 2000 ms until the flag clears or the activity is
		// destroyed.
		myControlBar.getSeekBar().post(new Runnable() {
			@Override
			public void run() {
				myControlBar.getSeekBar().setProgress(myTestTimeValue);
			}
		});
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!myIsDestroyed)
					showTimeAndRepeat();
			}
		}, 2000);
	}

	private void onLoadingSceneEnter() {
		ProgressBar bar = (ProgressBar) findViewById(R.id.progress_bar);
		int foreColor = ContextCompat.getColor(this, R.color.radar_progress_color);
		// Both the indeterminate and the determinate drawables get the same tint.
		bar.getIndeterminateDrawable().setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
		bar.getProgressDrawable().setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
		
	}

	private void onMainSceneEnter() {
	}

	private int getLayoutForScene(int sceneId) {
		// Falls through with 0 for any id that has no layout.
		int result = 0;
		switch (sceneId) {
		case SCENE_MAIN:
			result = R.layout.scene_map_main;
			break;
		case SCENE_LOADING:
			result = R.layout.scene_map_loading;
			break;
		case SCENE_DEMO:
			result = R.layout.scene_demo;
			break;
		default:
			break;
		}

		return result;
	}

	private void updateMemoryInfo() {
		long mb = Constants.MEGABYTE_IN_BYTES;
		// maxMemory is the heap limit and totalMemory the heap allocated so far; both are divided
		// into whole megabytes, which truncates.
		long max = Runtime.getRuntime().maxMemory() / mb;
		long consumed = Runtime.getRuntime().totalMemory() / mb;
		StringBuilder sb = new StringBuilder("Memmory stats.");
		sb.append("\nTotal: ").append(max).append("MB");
		sb.append("\nConsumed: ").append(consumed).append("MB");
		sb.append("\nSkyview support team.");
		myMemInfo.setText(sb.toString());
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!myIsDestroyed)
					updateMemoryInfo();
			}
		}, 1000);
	}
	
	private void updateTileInfo() {
		StringBuilder sb = new StringBuilder("Tiles stats.");
		// Shows 0 until onMapReady creates the controller.
		sb.append("\ntotal count: ").append(myTileOverlayController == null ? 0 : myTileOverlayController.getTileCount());
		myTileInfo.setText(sb.toString());
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!myIsDestroyed)
					updateTileInfo();
			}
		}, 1000);
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int result = api.isGooglePlayServicesAvailable(this);
		// On any other result the platform error dialog appears with this request code and a
		// cancel listener that does nothing.
		if (result == ConnectionResult.SUCCESS) {
			return true;
		} else {
			api.showErrorDialogFragment(this, result,
					GOOGLE_API_ERROR_DIALOG_REQUEST_CODE,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
		}
		return true;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		Logger.v(LOG_TAG, "onMapReady");
		myMap = map;
		// Zoom buttons are turned off.
		myMap.getUiSettings().setZoomControlsEnabled(false);
		
		if (getIntent() != null) {
			// The camera centres on the extras' coordinates at zoom 6; the location category falls
			// back to the UNITED_STATES value when its extra is missing.
			LatLng target = new LatLng(getIntent().getDoubleExtra(
					EXTRA_LATITUDE, 40.705311), getIntent()
					.getDoubleExtra(EXTRA_LONGITUDE, -74.2581954));
			myLocationCategory = WeatherServiceUtils.LocationCategory.fromString(getIntent().hasExtra(EXTRA_LOCATION_CATEGORY) ? getIntent().getStringExtra(EXTRA_LOCATION_CATEGORY) : WeatherServiceUtils.LocationCategory.UNITED_STATES.value());
			myMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition.Builder()
							.target(target).zoom(6.0f).build()));
		}
		myMapLoaded = true;
		// Cancels a clear scheduled by an earlier onDestroy, so that cached tiles can be reused.
		TileCache.geti().cancelClear();
		// The activity is passed both as context and as listener, so loading and playback events
		// come back to the methods below.
		myTileOverlayController = new TileOverlayController(this, myMap, this, myLocationCategory);
		// Map touches seen by the intercept view are forwarded to the controller.
		myMapTouchInterceptView.setMapTouchInterceptionListener(myTileOverlayController.getMapTouchInterceptionListener());
		myTileOverlayController.showOverlays();
		// Built last, because the bar needs the controller's time periods.
		updateRadarControlBar();
	}

	private void updateRadarControlBar() {
		RadarTimeControlBar controlBar = (RadarTimeControlBar) findViewById(R.id.control_bar);
		TimeLineSeekBar seekBar = controlBar.getSeekBar();
		myControlBar = controlBar;
		final List<TimePeriod> periods = myTileOverlayController.getTimePeriods();
		// With no periods the bar stays unconfigured and is never animated in.
		if(!periods.isEmpty()) {
			List<String> features = new ArrayList<String>();
			// Spreads the labels evenly: periods from 0 to 3,600,000 ms give a step of 1,200,000
			// ms, so labels fall at 0, 20 and 40 minutes, and the fourth becomes LIVE.
			final long step = (periods.get(periods.size() - 1).getTime() - periods.get(0).getTime())/(TIME_LINE_LABEL_COUNT - 1);
			long startTime = periods.get(0).getTime();
			TimeFormat tf = AppContext.getInstance().getTimeFormat();
			for(int i = 0; i < TIME_LINE_LABEL_COUNT; i++) {
				Date time = new Date(startTime + i * step);
				String label = tf.formatClock(time, false, true);
				if(i == TIME_LINE_LABEL_COUNT - 1)
					label = RsLocale.translate("LIVE");
				features.add(label);
			}
			// Seek index i maps directly to periods.get(i), so the max is size minus one, and
			// progress starts at the latest period.
			seekBar.setMax(periods.size() - 1);
			List<String> allLabels = new ArrayList<String>();
			for(int i = 0; i < periods.size(); i++)
				allLabels.add(tf.formatClock(new Date(periods.get(i).getTime()), false, true));
			seekBar.setLabels(features, allLabels);
			seekBar.setProgress(periods.size() - 1);
			seekBar.setProgressChangeListener(this);
			final RadarTimeControlBar fc = controlBar;
			controlBar.setControlActionListener(this);
			// The bar is made visible at both the start and the end of the slide-in animation.
			Animation ba = AnimationUtils.loadAnimation(this, R.anim.radar_botton_up_animation);
			ba.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					fc.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					fc.setVisibility(View.VISIBLE);
				}
			});
			
			controlBar.startAnimation(ba);
			
		}
	}
	
	@Override
	public void onCameraChange(CameraPosition position) {
		// Only logs; nothing else reacts to camera moves.
		Logger.v(LOG_TAG, "onCameraChange: myZoom=%f, max=%f", position.zoom, myMap.getMaxZoomLevel());
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onPlayBackStopped() {
		Logger.v(LOG_TAG, "onPlayBackStopped");
		myControlBar.setActionState(0);
	}

	@Override
	public void onPlayBackStarted() {
		Logger.v(LOG_TAG, "onPlayBackStarted");
	}

	@Override
	public void onOnPlaybackPreparingStarted() {
	}

	@Override
	public void onOnPlaybackPreparingProgress(int progress) {
	}

	@Override
	public void onPlaybackTimeChange(TimePeriod t, int index, int progress) {
		// Playback drives the seek bar from code; onProgressChanged acts only when fromUser is
		// true.
		if(myControlBar != null)
			myControlBar.getSeekBar().setProgress(progress);
	}

	@Override
	public void onLoadingFinished() {
		Logger.v(LOG_TAG, "onLoadingFinished");
		// The controller's loading events switch between the main and loading scenes.
		changeScene(SCENE_MAIN);
	}

	@Override
	public void onLoadingStarted() {
		Logger.v(LOG_TAG, "onLoadingStarted");
		changeScene(SCENE_LOADING);
	}

	@Override
	public void onStartTackingTouch(SeekBar seekBar) {
		Logger.v(LOG_TAG, "onStartTackingTouch");
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		Logger.v(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
		
		// Only user drags act here: they stop the demo loop and playback, show the overlay for the
		// period at the same index, reset the bar and place a badge.
		if(fromUser) {
			myTestAnimationRunning = false;
			
			myTileOverlayController.stop();
			TimePeriod p = myTileOverlayController.getTimePeriods().get(progress);
			myTileOverlayController.showOverlayForPeriod(p);
			myControlBar.setActionState(0);
			addAdditionalProgressBadge(progress);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Logger.v(LOG_TAG, "onStopTrackingTouch");
		// The badge lives only while the thumb is being dragged.
		myAdditionalContent.removeAllViews();
	}
	
	private void addAdditionalProgressBadge(int progress) {
		// Earlier badges are removed, so at most one is shown.
		myAdditionalContent.removeAllViews();
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		TextView label = (TextView) inflater.inflate(R.layout.view_seekbar_label, myAdditionalContent, false);
		label.setBackgroundColor(ContextCompat.getColor(this, R.color.radar_grey_transparent));
		
		TimePeriod tp =  myTileOverlayController.getTimePeriods().get(progress);
		TimeFormat format = AppContext.getInstance().getTimeFormat();
		Date time = new Date(tp.getTime());
		String labelText = format.formatClock(time, false, true);
		int padding =  getResources().getDimensionPixelOffset(R.dimen.radar_additional_progress_badge_padding);

		label.setText(labelText);
		label.setPadding(padding, 0, padding, 0);
		// Measuring with unspecified specs gives the label's width before layout, and half of it
		// centres the badge over the thumb position.
		label.measure(0, 0);
		TimeLineSeekBar controlBarSeekBar = myControlBar.getSeekBar();
		int labelCompensate =  label.getMeasuredWidth() / 2;
		int position = (controlBarSeekBar.getSeekBar().getProgressPositionOnScreen(progress));
		int parentWidth = myAdditionalContent.getWidth();
		// In right-to-left layouts the thumb position is mirrored against the parent width, and
		// the helper applies the half-width offset in that direction.
		if(LayoutUtils.isRtl(myAdditionalContent))
			position = parentWidth - position;
		ViewCompat.setTranslationX(label, LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(myAdditionalContent), position, -labelCompensate));
		label.setVisibility(View.VISIBLE);
		myAdditionalContent.addView(label);
	}
	@Override
	public void onControlAction(int actionCode) {
		Logger.v(LOG_TAG, "onControlAction: action=%d", actionCode);
		// ACTION_PLAY starts playback and ACTION_PAUSE stops it; any other code does nothing.
		switch(actionCode) {
		case RadarControlActionListener.ACTION_PLAY:
			myTileOverlayController.play();
			break;
		case RadarControlActionListener.ACTION_PAUSE:
			myTileOverlayController.stop();
			break;
		}
		
	}
}
