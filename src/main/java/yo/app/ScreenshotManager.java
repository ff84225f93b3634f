/*
 * Drives a debug screenshot workflow over the rendered scene. A list dialog either applies a scene
 * preset (fixed time, weather JSON assets, landscape, location name) or starts an automated run.
 * That run applies a locale, renders a frame, reads its pixels and writes a PNG under external
 * storage. Scene changes, rendering and pixel reads run on the GL thread, while dialogs, toasts
 * and file writes run on the main thread. The fields currentIndex, presetCounter, shotInProgress
 * and shotsRunning carry the state that chains one shot to the next.
 */
package yo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.render.Point2;
import rs.lib.render.Stage;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.time.DateUtils;

import yo.app.view.StageViewHolder;
import yo.app.view.hud2.MainView;
import yo.app.widget.ListItemAdapter;
import yo.lib.YoApp;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.monitors.NewYearMonitor;
import yo.lib.stage.sky.model.SkyModel;

/**
 * Takes screenshots of preset scenes on demand
 *
 */
public class ScreenshotManager {
	/**
	 * Supplies the fragment, view holder, model, GL thread queue, permission requests and
	 * landscape selection.
	 */
	private final AppController host;
	private AlertDialog progressDialog;
	private boolean cancelled;
	/**
	 * Path relative to the app's storage directory. It is set by requestScreenshot and read later
	 * on the main thread when the PNG is written.
	 */
	private String fileName;
	private ArrayList<ScenePreset> presets;
	private AlertDialog listDialog;
	private Runnable finishedCallback;
	/**
	 * Index into presets of the last applied scene. It stays -1 until selectPreset runs, and
	 * applyLocation skips renaming while it is -1.
	 */
	private int currentIndex = -1;
	private boolean pendingMoonReset = false;
	private boolean moonPointActive = false;
	/**
	 * Play state saved when the preset dialog opens and restored when it is dismissed. togglePlay
	 * flips it, so the restored state follows the toggle.
	 */
	private boolean wasPlaying = false;
	/**
	 * Index into the locale preset list for the running shots process. It advances after each
	 * saved shot and resets to 0 when it reaches the list size.
	 */
	private int presetCounter = 0;
	/**
	 * Set from takeNextShot until the post-save step clears it; takeNextShot calls that arrive
	 * meanwhile are skipped with a toast.
	 */
	private boolean shotInProgress = false;
	/**
	 * Cleared by close or once every locale has been shot; the post-save step chains another shot
	 * only while it is true.
	 */
	private boolean shotsRunning = false;

	public ScreenshotManager (AppController host) {
		this.host = host;
	}
	
	/**
	 * Storage permission must be granted before capture. On denial only a toast is shown and
	 * nothing is captured.
	 */
	public void requestScreenshot (String fileName) {
		this.fileName = fileName;
		host.requestStoragePermission(new PermissionCallback() {

			@Override
			public void onPermissionResult (boolean isGranted) {
				if (!isGranted) {
					Toast.makeText(host.getFragment().getActivity(), "You need to grant permission before taking screenshots", Toast.LENGTH_SHORT).show();
				}
				else {
					takeScreenshot();
				}
				
			}
			
		});
	}
	
	/**
	 * The dialog is shown on the calling thread, then capture is queued to the GL thread, where
	 * the frame buffer is read.
	 */
	private void takeScreenshot () {
		showProgressDialog();
		host.glThreadController.post(new Runnable() {

			@Override
			public void run () {
				
				saveScreenshot();
			}
			
		});
	}
	
	/**
	 * Runs on the GL thread. A null bitmap from captureBitmap ends with a "Cancelled" toast and
	 * hidden dialog, posted to the main thread.
	 */
	private void saveScreenshot() {
		Bitmap bitmap = captureBitmap();
		if (bitmap == null) {
			AppContext.getInstance().mainThreadController.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(host.getFragment().getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
					progressDialog.hide();
				}
				
			});
			return;
		}
		
		AppContext.getInstance().mainThreadController.post(new Runnable() {
			
			@Override
			public void run() {
				// fileName may contain subfolders, e.g. "store_shots/ru/p3.png", so the parent
				// directory is created before writing.
				String filePath = Environment.getExternalStorageDirectory().getPath() + "/" + YoApp.storageDirName + "/" + fileName;
				int lastDelimiter = filePath.lastIndexOf("/");
				if (lastDelimiter == -1) throw new RuntimeException("Unexpected path, \"/\" missing");
				
				String directoryPath = filePath.substring(0, lastDelimiter);
				File directoryFile = new File(directoryPath);
				directoryFile.mkdirs();
				
				// Write errors are only logged. The bitmap is still recycled, and the flow still
				// reaches the post-save step.
				try {
			    	Log2.log("exportBitmap(), path=" + filePath);
			        saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 0, filePath);
			       
			    } catch (Exception e) {
			    	Log2.error("file save error...\n" + e);
			    }
				
				bitmap.recycle();
				
				progressDialog.hide();
				
				// Back on the GL thread, the counter advances once per locale. With one locale
				// preset, presetCounter goes from 0 to 1, equals the size, resets to 0 and ends
				// the run. Otherwise the next shot starts only while shotsRunning is true.
				host.glThreadController.post(new Runnable() {
					
					@Override
					public void run() {
						shotInProgress = false;
						presetCounter++;
						if(presetCounter == LocalePresets.getPresets().size()) {
							presetCounter = 0;
							shotsRunning = false;
						}
						else {
							if (shotsRunning) takeNextShot();
						}
					}
				});
			}
		});
		
	}
	
	/**
	 * Renders one frame through the render context so the pixels match the current scene, then
	 * reads the whole stage area into a bitmap. The cancelled flag is checked between steps, and
	 * null is returned when it is set.
	 */
	private Bitmap captureBitmap () {
		Bitmap bitmap = null;
		
		StageViewHolder vc = host.getViewHolder();
		
		if (cancelled) return bitmap;
		vc.getRenderContext().onDrawFrame(null);
		//try to capture 
		if (cancelled) return bitmap;
		Stage stage = vc.getRootContainer();
		bitmap = BitmapUtil.readPixels(0, 0, stage.getWidth(), stage.getHeight());
		if (cancelled) return null;
		bitmap.setHasAlpha(false);
		
		return bitmap;
	}
	
	/**
	 * The quality value has no effect for PNG, which is lossless. This must run on the main thread
	 * because it shows a toast.
	 */
	protected void saveBitmap (Bitmap bitmap, Bitmap.CompressFormat format, int quality, String filePath) throws IOException {
		FileOutputStream fos = new FileOutputStream(filePath);
		bitmap.compress(format, quality, fos);
		fos.flush();
		fos.close();
		
		Toast.makeText(host.getFragment().getActivity(), "shot taken, path: " + filePath, Toast.LENGTH_SHORT).show();

	}
	
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel (DialogInterface arg0) {
			
		}
		
	};
	
	/**
	 * Removes itself from the task's finish signal so it reacts once per landscape selection, then
	 * continues the preset flow at waitForSeasonLoad.
	 */
	private EventListener finishListener = new EventListener() {

		@Override
		public void onEvent (Event e) {
			TaskEvent te = (TaskEvent)e;
			te.getTask().onFinishSignal.remove(this);
			waitForSeasonLoad();

		}
		
	};
	
	private void showProgressDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder(host.getFragment().getActivity());
		builder.setMessage(RsLocale.translate("Please wait...")).setCancelable(true).setTitle("Taking screenshot");
		builder.setOnCancelListener(cancelListener);
		progressDialog = builder.create();
		progressDialog.show();
	}
	
	/**
	 * Pauses the stage on the GL thread and remembers whether it was playing. It then shows the
	 * list dialog, which is built once and cached in listDialog.
	 */
	public void showPresetDialog () {
		host.glThreadController.post(new Runnable() {
			@Override public void run () {
				StageViewHolder vc = host.getViewHolder();
				YoStage stage = vc.stageView.yoStage;
				wasPlaying = stage.isPlay();
				if(stage.isPlay()) {
					stage.setPlay(false);
				}
			}
		});
		
		if(listDialog == null) {
            LayoutInflater inflater = (LayoutInflater)host.getFragment().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final View listView = inflater.inflate(R.layout.simple_list_layout, null);

	        ArrayList<ListItemAdapter.Item> items = new ArrayList<ListItemAdapter.Item>();
	        // Item values "0" to "7" are scene preset indices, and the labels of the first two
	        // follow the same debug flag as createPresets. The remaining values are commands for
	        // handleListItem.
	        if(NewYearMonitor.DEBUG) {
		        items.add(new ListItemAdapter.Item("New Year, night", "0"));
		        items.add(new ListItemAdapter.Item("New Year, day", "1"));
	        }
	        else {
	        	items.add(new ListItemAdapter.Item("Village, Current, Summer, day", "0"));
		        items.add(new ListItemAdapter.Item("Village, Summer, night", "1"));
	        }
	        items.add(new ListItemAdapter.Item("Airport, Summer, night", "2"));
	        items.add(new ListItemAdapter.Item("Seaside, Thunderstorm", "3"));
	        items.add(new ListItemAdapter.Item("Oriental, Winter", "4"));
	        items.add(new ListItemAdapter.Item("Town, Winter", "5"));
	        items.add(new ListItemAdapter.Item("Americana, Spring", "6"));
	        items.add(new ListItemAdapter.Item("Valley, Autumn", "7"));
	        items.add(new ListItemAdapter.Item("Reset YoStage context", "resetYoStageContext"));
			items.add(new ListItemAdapter.Item("Play/Pause", "pause"));
			items.add(new ListItemAdapter.Item("Start shots process", "shotsProcess"));

	    	final ListView listView_ = (ListView)listView.findViewById(R.id.list);
	    	listView_.setAdapter(new ListItemAdapter(host.getFragment().getActivity(), R.layout.dummy_list_item, R.id.dummy_list_item, items.toArray(new ListItemAdapter.Item[items.size()])));
	        listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
					ListItemAdapter.Item selected = (ListItemAdapter.Item)listView_.getAdapter().getItem(position);
					final String item = selected.value;
					
					host.glThreadController.post(new Runnable() {
						@Override public void run () {
							handleListItem(item);
						}
					});
					
				}
			});

	        AlertDialog.Builder builder = new AlertDialog.Builder(host.getFragment().getActivity());
			builder.setView(listView);
	 		 builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					host.glThreadController.post(new Runnable() {
						@Override public void run () {
							StageViewHolder vc = host.getViewHolder();
							YoStage stage = vc.stageView.yoStage;
							stage.setPlay(wasPlaying);
						}
					});
				}
			});
	       
	        listDialog = builder.create();
		}
        listDialog.show();
	}
	
	/**
	 * A numeric value applies that scene preset with no callback. A non-numeric value fails to
	 * parse, leaves presetIndex at -1, and is then matched against the command names.
	 */
	private void handleListItem(String item) {
		int presetIndex = -1;
		try {
			presetIndex = Integer.parseInt(item);
		}
		catch(NumberFormatException ne) {
			
		}
		if(presetIndex != -1) {
			selectPreset(presetIndex, null);
        }
		
        if(item.equals("resetYoStageContext")) {
        	resetStage();
        }
        else if (item.equals("pause")) {
        	togglePlay();
        }
        else if(item.equals("shotsProcess")) {
        	startShotsProcess();
        }
	}
	
	private void togglePlay() {
		StageViewHolder vc = host.getViewHolder();
		YoStage stage = vc.stageView.yoStage;
		wasPlaying = !wasPlaying;
		stage.setPlay(wasPlaying);
	}

	/**
	 * Applies scene preset presetIndex, then runs callback, if not null, once the landscape and
	 * its season are ready. It fixes the clock and location name, then loads current and forecast
	 * weather from "weather/<key>.js" assets. Next it applies the moment model and sets the
	 * inspector folder. Finally it either waits for a landscape selection task or continues at
	 * once. A missing or unreadable asset throws a RuntimeException.
	 */
	public void selectPreset(int presetIndex, Runnable callback) {
		if(presets == null) {
			presets = createPresets();
		}

		currentIndex = presetIndex;
		finishedCallback = callback;

		clearMoonPoint();

		ScenePreset scenePreset = presets.get(presetIndex);
		StageViewHolder vc = host.getViewHolder();
		MainView view = vc.stageView;
        MomentModel momentModel = host.getModel().getMomentModel();
        Location location = momentModel.location;
        float timeZone = momentModel.moment.getTimeZone();
        // Preset times are local wall-clock values, and subtracting the truncated zone offset
        // gives GMT. For example, 06:20 with zone 3.0 becomes 03:20, while zone 5.5 subtracts only
        // 5 hours. Date rolls negative hours back into the previous day.
        Date dateTime = DateUtils.cloneDate(scenePreset.dateTime);
        // convert local time to GMT
        dateTime.setHours(dateTime.getHours() - (int)timeZone);
        DateUtils.setOverrideDate(dateTime);

		// Without gmtTime the moment's GMT is cleared. Otherwise it is set from gmtTime, shifted
		// by the same offset.
		if(scenePreset.gmtTime == null) {
			momentModel.moment.clearGmt();
		}
		else {
			Date gmtTime = DateUtils.cloneDate(scenePreset.gmtTime);
			// convert local time to GMT
			gmtTime.setHours(gmtTime.getHours() - (int)timeZone);
			momentModel.moment.setGmt(gmtTime);
		}

		LocationInfo locationInfo = location.getInfo();
		locationInfo.setName(scenePreset.locationName);
        LocationManager locationManager = location.getManager();
        locationManager.invalidate();
        locationManager.apply();

        Date dateTime2 = DateUtils.now();

        JSONObject json = null;

        String path = "weather/" + scenePreset.currentKey + ".js";
        try {
        	json = JsonUtil.readAsset(path);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        if(json == null) {
        	throw new RuntimeException("json load error, path: " + path);
        }

		// Shifts the start times in the current-weather JSON relative to dateTime2 before it
		// becomes debug data.
		DebugWeatherUtil.adjustCurrentDomStartTime(json, dateTime2);

		location.weather.current.setDebugJson(json);

		try {
			json = JsonUtil.readAsset("weather/" + scenePreset.forecastKey + ".js");
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json == null) {
			throw new RuntimeException("json load error, path: " + path);
		}

		// The forecast JSON is adjusted by the zone offset rather than by a date.
		DebugWeatherUtil.adjustForecastDomStartTime(json, timeZone);

		location.weather.forecast.setDebugJson(json);


		momentModel.invalidateAll();
		momentModel.moment.invalidate();
		momentModel.apply();
		momentModel.moment.apply();


        if(presetIndex == 1 && !Constants2.CONDENSED) {
        }

        // The folder is open whenever CONDENSED is set. Otherwise it uses openIfCustom under
        // CUSTOM_LOCATION and openDefault without it.
        boolean isOpen = Constants2.CONDENSED ? true : Constants2.CUSTOM_LOCATION ? scenePreset.openIfCustom : scenePreset.openDefault;
        view.getInspectorHud().getFolder().setOpen(isOpen);

		// When a selection task is returned, the flow resumes from finishListener after the task
		// finishes. With no locationId or a null task, it continues at once.
		if(scenePreset.locationId != null) {
			Task2 task = host.startLandscapeSelect(scenePreset.locationId, true);
			if(task != null) {
				task.onFinishSignal.add(finishListener);
				return;
			}
		}

		waitForSeasonLoad();
		
	}

	private void clearMoonPoint() {
		if (pendingMoonReset) {

		}
		if(moonPointActive) {
			disableMoonPoint();
		}
	}

	/**
	 * Places the screenshot moon point at 58% of the sky width and 200 scaled units above the
	 * bottom. For example, width 1000, height 800 and vector scale 1.5 give (580, 500). It then
	 * requests a delta and applies the sky model.
	 */
	public void enableMoonPoint() {
		moonPointActive = true;
		StageViewHolder vc = host.getViewHolder();
		YoStage stage = vc.stageView.yoStage;
		SkyModel skyModel = stage.getStageModel().getSkyModel();
		Landscape landscape = stage.getLandscape();
		skyModel.screenshotMoonPoint = new Point2(skyModel.getWidth() * 0.58f, skyModel.getHeight() - 200f * landscape.getVectorScale());
		skyModel.requestDelta();
		skyModel.apply();
	}

	public void disableMoonPoint() {
		moonPointActive = false;
		StageViewHolder vc = host.getViewHolder();
		YoStage stage = vc.stageView.yoStage;
		SkyModel skyModel = stage.getStageModel().getSkyModel();
		skyModel.screenshotMoonPoint = null;
	}

	/**
	 * Applies the stage model first. It then calls onSceneReady either at once or from a one-shot
	 * listener that fires when the season finishes loading.
	 */
	private void waitForSeasonLoad() {
		StageViewHolder vc = host.getViewHolder();
		YoStage stage = vc.stageView.yoStage;
		final Landscape landscape = stage.getLandscape();
		stage.getStageModel().apply();
		if(landscape.isSeasonLoading()) {
			landscape.onSeasonLoadFinish.add(new EventListener() {
				@Override
				public void onEvent(Event event) {
					landscape.onSeasonLoadFinish.remove(this);
					onSceneReady();
				}
			});
		}
		else {
			onSceneReady();
		}
	}

	/**
	 * Passes the scene index to the landscape as text, e.g. "2", and scene 2 also enables the moon
	 * point. The stored callback runs last.
	 */
	private void onSceneReady () {
		StageViewHolder vc = host.getViewHolder();
		YoStage stage = vc.stageView.yoStage;
		stage.getLandscape().setupScreenshot("" + currentIndex);

		if(currentIndex == 2) {
			enableMoonPoint();
		}

		if(finishedCallback != null) {
			finishedCallback.run();
		}
	}

	/**
	 * Undoes selectPreset by clearing the moon point, override date, fixed GMT, debug weather and
	 * location name, then applies the moment model.
	 */
	private void resetStage() {
        clearMoonPoint();
		DateUtils.setOverrideDate(null);

        MomentModel mm = host.getModel().getMomentModel();
        Location location = mm.location;
        mm.moment.clearGmt();
        mm.moment.invalidate();
        location.weather.current.setDebugJson(null);
        location.weather.forecast.setDebugJson(null);
        LocationInfo locationInfo = location.getInfo();
        locationInfo.setName(null);
        mm.invalidateAll();
        mm.apply();
	}
	
	/**
	 * Applies locale preset localeIndex. When a scene is selected, its name comes from the
	 * matching slot, with scene 1 sharing slot 0, and falls back to the scene's own locationName
	 * when the slot is null.
	 */
	private void applyLocation(int localeIndex) {
		StageViewHolder vc = host.getViewHolder();
		MainView view = vc.stageView;
        Location location = host.getModel().getMomentModel().location;
        LocationInfo locationInfo = location.getInfo();
		LocalePresets.LocalizedLocation lptl = LocalePresets.getPresets().get(localeIndex);
		LocalePresets.applyLocale(lptl);
		if(currentIndex != -1) {
			ScenePreset scene = presets.get(currentIndex);
			int locationIndex = currentIndex == 1 ? 0 : currentIndex;
			String localizedName = lptl.localizedNames[locationIndex];
			locationInfo.setName(localizedName == null ? scene.locationName : localizedName);
			LocationManager locationManager = location.getManager();
			locationManager.invalidate();
			locationManager.apply();
		}
	}
	
	/**
	 * Starts from the first locale preset. Each later shot is chained from the post-save step in
	 * saveScreenshot.
	 */
	public void startShotsProcess() {
		shotsRunning = true;
		presetCounter = 0;
		takeNextShot();
	}
	
	/**
	 * Builds the file name from the locale, a prefix, the scene number and an optional _ny suffix.
	 * The prefix is tv when CONDENSED, else t under CUSTOM_LOCATION, else p. For example, locale
	 * "ru", prefix p and currentIndex 2 give "store_shots/ru/p3.png". The request is posted to the
	 * main thread, which shows the dialogs.
	 */
	public void takeNextShot() {
		if(shotInProgress) {
			Toast.makeText(host.getFragment().getActivity(), "take skipped because screenshot is being taken", Toast.LENGTH_SHORT).show();
			return;
		}
		shotInProgress = true;
		applyLocation(presetCounter);

		int screenIndex= currentIndex + 1;
		final String path = "store_shots/" + LocalePresets.getPresets().get(presetCounter).locale + "/" + (Constants2.CONDENSED ? "tv" : (Constants2.CUSTOM_LOCATION ? "t" : "p")) + screenIndex + (NewYearMonitor.DEBUG ? "_ny" : "") + ".png";
		AppContext.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				requestScreenshot(path);
			}
		});
	}
	
	/**
	 * The Date constructor used here takes years since 1900 and zero-based months. The debug flag
	 * swaps the first two entries for winter scenes, while entries 2 to 7 are shared. p7 is added
	 * twice, so indices 7 and 8 hold one object, and fields set after the first add apply to both.
	 */
	private ArrayList<ScenePreset> createPresets() {
		ArrayList<ScenePreset> list = new ArrayList<ScenePreset>();
		
		if(NewYearMonitor.DEBUG) {
			ScenePreset p = new ScenePreset();
			p.currentKey = "currentWinter";
			p.forecastKey = "forecastWinter";
			p.dateTime = new Date(2017 - 1900, 0, 11, 10, 30, 0);
			p.gmtTime = new Date(2017 - 1900, 0, 11, 18, 30, 0);
			p.openIfCustom = true;
			p.locationId = "com.yowindow.town";
			list.add(p);
			
			ScenePreset p1 = new ScenePreset();
			p1.currentKey = "currentWinter";
			p1.forecastKey = "forecastWinter";
			p1.dateTime = new Date(2017 - 1900, 0, 11, 10, 30, 0);
			p1.openIfCustom = false;
			p1.locationId = "com.yowindow.town";
			list.add(p1);
		}
		else {
			ScenePreset p = new ScenePreset();
			p.currentKey = "currentSummerDay";
			p.forecastKey = "forecastSummer";
			p.dateTime = new Date(2015 - 1900, 5, 10, 6, 20, 0);
			p.dateTimeAlt = new Date(2015 - 1900, 0, 10, 9, 30, 0);
			p.openIfCustom = true;
			p.openDefault = true;
			p.locationId =  "com.yowindow.village";
			list.add(p);

			ScenePreset p1 = new ScenePreset();
			p1.currentKey = "currentSummerDay";
			p1.forecastKey = "forecastSummer";
			p1.dateTime = new Date(2015 - 1900, 5, 10, 9, 30, 0);
			p1.dateTimeAlt = new Date(2015 - 1900, 0, 10, 9, 30, 0);
			p1.gmtTime = new Date(2015 - 1900, 5, 10, 20, 53, 0);
			p1.gmtTimeAlt = new Date(2015 - 1900, 0, 10, 19, 58, 0);
			p1.openDefault = true;
			p1.openIfCustom = false;
			p1.locationId =  "com.yowindow.village";
			list.add(p1);
		}
		
		ScenePreset p2 = new ScenePreset();
		p2.currentKey = "currentSummerNight";
		p2.forecastKey = "forecastSummer";
		p2.dateTime = new Date(2015 - 1900, 5, 2, 0, 35, 0);
		p2.openIfCustom = false;
		p2.locationId = "com.yowindow.airport";
		p2.locationName = "New York";
		list.add(p2);

		ScenePreset p3 = new ScenePreset();
		p3.currentKey = "currentThunderstorm";
		p3.forecastKey = "forecastThunderstorm";
		p3.dateTime = new Date(2014 - 1900, 6, 22, 14, 5, 0);
		p3.dateTimeAlt = new Date(2014 - 1900, 1, 10, 8, 30, 0);
		p3.openIfCustom = true;
		p3.locationId = "com.yowindow.seaside";
		p3.locationName = "Bali";
		list.add(p3);

		ScenePreset p4 = new ScenePreset();
		p4.currentKey = "currentWinter";
		p4.forecastKey = "forecastWinter";
		p4.dateTime = new Date(2015 - 1900, 11, 25, 11, 12, 0);
		p4.openIfCustom = true;
		p4.locationId = "com.yowindow.oriental";
		p4.locationName = "Tokyo";
		list.add(p4);

		ScenePreset p5 = new ScenePreset();
		p5.currentKey = "currentWinter";
		p5.forecastKey = "forecastWinter";
		p5.dateTime = new Date(2015 - 1900, 0, 1, 11, 12, 0);
		p5.openDefault = true;
		p5.openIfCustom = true;
		p5.locationId = "com.yowindow.town";
		p5.locationName = "Prague";
		list.add(p5);

		ScenePreset p6 = new ScenePreset();
		p6.currentKey = "currentSummerDay";
		p6.forecastKey = "forecastSummer";
		p6.dateTime = new Date(2015 - 1900, 4, 10, 9, 15, 0);
		p6.gmtTime = new Date(2015 - 1900, 4, 11, 18, 54, 0);
		p6.locationId = "com.yowindow.americana";
		p6.openDefault = true;
		p6.openIfCustom = true;
		p6.locationName = "Mansfield";
		list.add(p6);

		ScenePreset p7 = new ScenePreset();
		p7.currentKey = "currentAutumnDay";
		p7.forecastKey = "forecastAutumn";
		p7.dateTime = new Date(2015 - 1900, 9, 10, 17, 15, 0);
		p7.locationId = "com.yowindow.valley";
		list.add(p7);

		p7.openDefault = false;
		p7.openIfCustom = true;
		p7.locationName = "Innsbruck";
		list.add(p7);
		
		return list;
	}
	
	/**
	 * One scene: currentKey and forecastKey name assets under "weather/", and times are local
	 * values converted to GMT in selectPreset. locationId selects the landscape, and locationName,
	 * when set, names the location.
	 */
	private static class ScenePreset {
		
		public String currentKey;
		public String forecastKey;
		Date dateTime;
		Date dateTimeAlt;
		Date gmtTime;
		Date gmtTimeAlt;
		boolean openIfCustom = false;
		boolean openDefault = false;
		String locationId;
		String locationName;
	}

	/**
	 * Leaves the helper: stops the shots process and closes its dialogs on the main thread.
	 */
	public void close() {
		// Cleared first so a shot already underway does not chain another one.
		shotsRunning = false;
		AppContext.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (listDialog != null) listDialog.dismiss();
				if (progressDialog != null) progressDialog.hide();
			}
		});
	}

	public void storeShots() {
		startShotsProcess();
	}

	public void runDebugAction() {
		showPresetDialog();
	}
}
