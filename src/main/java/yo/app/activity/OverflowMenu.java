/*
 * Shows the overflow popup menu: a list of entries rebuilt on each opening from remote config,
 * build flags, the current and home locations, live wallpaper state and launch count, plus
 * refresh, alarm and surprise header buttons. A click on a row is dispatched by its MenuItem2 id
 * to MainFragment actions, to analytics events, or to the surprise and debug dialogs, and stage
 * work is posted to the rendering thread controller. The expected order is: construct (registers
 * the orientation listener), attach (binds stageHandler and starts watching sky changes on that
 * thread), showPopupMenu on the main thread, then release (unregisters and clears host). The
 * amelieReady flag is computed on the stage thread and written back on the main thread through a
 * posted Runnable.
 */
package yo.app.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.MainThread;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.display.SpriteTreeDumper;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.thread.AbstractThreadController;
import rs.lib.ui.PopupWindowUtil;
import rs.lib.util.CoreUtil;
import rs.lib.util.DeviceUtil;

import yo.app.R;
import yo.app.adapter.CommandListAdapter;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.model.HostModel;
import yo.host.model.StoreConfig;
import yo.host.model.options.AppSettings;
import yo.host.model.options.DebugSettings;
import yo.host.model.options.Options;
import yo.host.ui.RateDialog;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.lib.skyeraser.util.FileUtils;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeFileDownloadTask;
import yo.lib.stage.sky.clouds.CumulusCloudsBox;
import yo.lib.model.location.LocationConstants;

/**
 overflow popup menu implementation
 */
@SuppressLint("RtlHardcoded")
public class OverflowMenu implements View.OnClickListener {
	/**
	 * Set in the constructor and nulled by release; every action and most lookups go through it,
	 * so the menu must not be used after release.
	 */
	private MainFragment host;
	private PopupWindow popupMenu;
	private ListView menuList;
	/**
	 * Thread controller of the rendering stage, taken from the app controller in attach; it stays
	 * null until attach runs, so any posting path needs attach first.
	 */
	private AbstractThreadController stageHandler;
	/**
	 * Rebuilt by buildMenuItems on each showPopupMenu; the adapter, measureMaxWidth and the click
	 * listener all index into this same list by position.
	 */
	private ArrayList<MenuItem2> menuItems;

	private OnItemClickListener menuItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			// The tracker field is final and assigned in the constructor; this listener only runs
			// on a click after construction, so it sees the assigned value.
			final Tracker tracker = OverflowMenu.this.tracker;
			tracker.setScreenName("App");
			tracker.send(new HitBuilders.AppViewBuilder().build());
			MenuItem2 item = menuItems.get(position);
			// Separator rows are ignored entirely, so the popup stays open when one is tapped.
			if(item.type==MenuItem2.TYPE_SEPARATOR) {
				return;
			}
			// The ids of all MENU_ constants are distinct, so at most one of the branches below
			// matches a given click.
			int id2 = item.id;
			if(id2 == MENU_RADAR){
				host.openRadar();
			}
			if(id2 == MENU_STORE_SHOTS) {
				host.getAppController().getScreenshotManager().showPresetDialog();
			}

			// Video capture runs on the stage thread because it drives the demo controller there;
			// it starts an else-if chain with the landscape and weather entries, separate from the
			// other if tests.
			if(id2 == MENU_VIDEO_CAPTURE) {
				stageHandler.post(new Runnable() {
					@Override
					public void run() {
						host.getAppController().getDemoController().startSequence();
					}
				});
			}
			else if (id2 == MENU_LANDSCAPE) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("landscape_july_2017").setLabel("overflow").build());
				host.openLandscapeOrganizer(null);
			}
			else if (id2 == MENU_WEATHER) {
				host.openWeatherProperties();
			}
			if(id2 == MENU_SETTINGS) host.openSettings();
			if(id2 == MENU_SHARE) share();
			if(id2 == MENU_REFRESH) updateWeather();
			// The click is recorded first; without the rating bar the store page opens and the
			// method returns at once, otherwise the settings controller shows the rate dialog.
			if(id2 == MENU_RATE) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("rateOverflow").build());
				AppSettings.markRateClicked();
				if(!RateDialog.useRatingBar) {
					host.openStorePage();
					return;
				}
				else host.getSettingsController().showRateDialog(true);
			}
			if(id2==OverflowMenu.MENU_WALLPAPER) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("openWallpaper").build());
				changeWallpaper();
			}
			if(id2==OverflowMenu.MENU_STORE_ERROR) {
				host.openHelp();
			}
			if(id2 == MENU_DONATE) {
				host.unsupportedAction();
			}
			if(id2 == MENU_FB_READER) {
				// The target address comes from remote config; when it is null no activity starts
				// and no tap event is sent.
				String url = Host.getInstance().getRemoteConfigController().getString("fb_reader_menu_item_url");
				if(url != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					getActivity().startActivity(intent);
					tracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("fb_reader_menu_item_tap").build());
				}
			}
			if(id2 == MENU_DISCOUNT_SALE) {
				host.getAppController().showDebugPanel();
			}
			if(id2 == MENU_NOTIFICATION) {
				String url = Host.getInstance().getRemoteConfigController().getString("overflow_notification_url");
				if(url != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					getActivity().startActivity(intent);
				}
			}
			if(id2 == MENU_STOP_THREAD) {
				host.stopRenderThread();
			}
			if(id2 == MENU_DEBUG) {
				showDebugMenu();
			}
			// Closing the popup is the last step for every id not handled by the early returns
			// above.
			dismissPopupMenu();
		}
	};
	/**
	 * Analytics tracker shared by the click handlers and the surprise dialog to record screen
	 * views and action events.
	 */
	private final Tracker tracker;

	/**
	 * Registering with the activity's orientation event here pairs with the removal in release;
	 * the listener closes the popup when the orientation changes.
	 */
	public OverflowMenu(MainFragment host) {
		this.host = host;
		host.getMainActivity().orientationEvent.add(orientationListener);
		this.tracker = Host.getInstance().getTracker();
	}
	
	/**
	 * Unregisters both listeners and clears stageHandler and host under the same monitor as the
	 * posted attach task, so a pending attach task that runs later sees host == null and does
	 * nothing.
	 */
	public void release() {
		host.getMainActivity().orientationEvent.remove(orientationListener);
		synchronized(this) {
			if(listening) {
				listening = false;
				host.getAppController().getStage().getSky().onChange.remove(amelieReadyListener);
			}
			stageHandler = null;
			host = null;
		}
	}

	/**
	 * Must be called before showPopupMenu; sky listening is set up on the stage thread because the
	 * sky object lives there.
	 */
	public void attach() {
		stageHandler = host.getAppController().glThreadController;
		stageHandler.post(new Runnable() {
			@Override
			public void run() {
				// The null and disposed checks cover release or disposal happening between posting
				// and running this task.
				synchronized(OverflowMenu.this) {
					if(host == null || stageHandler.isDisposed()) return;
					refreshAmelieState();
					listening = true;
					host.getAppController().getStage().getSky().onChange.add(amelieReadyListener);
				}
			}
		});

	}

	/**
	 * Rebuilding happens before the already-open check, so the item list always reflects the
	 * current settings even when the call returns early.
	 */
	@MainThread
	public void showPopupMenu() {
        buildMenuItems();
		if(popupMenu!=null){
            Log2.warn("Popup menu is already open");
            return;
        }
		// Only the main thread may create and show the popup; any other caller gets a
		// RuntimeException.
		Thread currentThread = Thread.currentThread();
		Thread mainThread = AppContext.getInstance().threadController.getThread2();
		if(currentThread!=mainThread) throw new RuntimeException("Not main thread");
		LayoutInflater layoutInflater
         = (LayoutInflater)host.getActivity().getBaseContext()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View popupView = layoutInflater.inflate(R.layout.overflow_menu_layout, null);
		popupView.findViewById(R.id.refresh).setOnClickListener(this);
		popupView.findViewById(R.id.alarm).setOnClickListener(this);
		popupView.findViewById(R.id.surprise).setOnClickListener(this);
		menuList = (ListView)popupView.findViewById(R.id.overflow_menu_list);
		MenuAdapter adapter = new MenuAdapter();
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(menuItemClickListener);
		// The list width is the widest row measured unconstrained, enlarged by 5 percent: a widest
		// row of 200 px gives 210 px.
		int w = measureMaxWidth(host.getActivity(), adapter);
		menuList.getLayoutParams().width = (int)(1.05f*w);
		popupMenu = new PopupWindow(host.getActivity());
		popupMenu.setContentView(popupView);
		popupMenu.setWidth(500);
		popupMenu.setHeight(500);
		popupMenu.setFocusable(true);
		OnDismissListener popupDismissListener = new OnDismissListener() {

			@Override
			public void onDismiss() {
				dismissPopupMenu();
			}
		};
		@SuppressWarnings("deprecation")
		Drawable bg = host.getActivity().getResources().getDrawable(R.drawable.overflow_rect);
		popupMenu.setBackgroundDrawable(bg);
		popupMenu.setOutsideTouchable(true);
		PopupWindowUtil.setElevation(popupMenu, 8f);
		// Wrap-content layout mode makes the popup size itself to its content after the fixed 500
		// px width and height set above.
		popupMenu.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupMenu.setOnDismissListener(popupDismissListener);
		View hostView = host.getActivity().findViewById(R.id.main_content);
		float density = host.getAppController().getViewHolder().getStage().getUiManager().density;
		// Margins are 4 dp converted with the stage density: with a density of 2.0 each margin is
		// 8 px.
		int marginRightPx = (int)(density*4);
		int marginTopPx = (int)(density*4);
		popupMenu.setAnimationStyle(R.style.PopupAnimation);
		// The popup is anchored at the top, on the left for right-to-left locales and on the right
		// otherwise.
		int gravity = Gravity.TOP;
		if(RsLocale.rightToLeft)  {
			gravity |= Gravity.LEFT;
		}
		else {
			gravity |= Gravity.RIGHT;
		}
		// A failure while showing the window is only logged, leaving popupMenu assigned.
		try {
			popupMenu.showAtLocation(hostView, gravity, marginRightPx, marginTopPx);
		} catch (Exception e) {
			Log2.error(e);
		}
	}

	/**
	 * Builds a fresh list in display order; each entry is added only when its condition below
	 * holds.
	 */
	private void buildMenuItems() {
		menuItems = new ArrayList<>();
		RemoteConfigController remoteConfig = Host.getInstance().getRemoteConfigController();
		boolean addFbReaderMenuItem = false;
		// In the free edition a nonzero discount percent adds a sale row first: a percent of 30 is
		// formatted into the sale text, then the whole string is translated.
		if(Host.getInstance().getHostModel().isFreeEdition()){
			long percent = remoteConfig.getLong("discount_percent");
			if(percent != 0) {
				String text = RsLocale.format("Sale! {0}% off", new String[] {"" + percent});
				MenuItem2 item = new MenuItem2(MENU_DISCOUNT_SALE, R.drawable.ic_yowindow_24,  RsLocale.translate(text));
				item.summary = RsLocale.translate("Get Full Version");
				menuItems.add(item);
			}

		}
		// The Test, Debug, Store shots and Video capture rows depend on logging and debug flags
		// and are absent otherwise.
		if(Log2.enabled) {
			menuItems.add(new MenuItem2(MENU_STOP_THREAD, R.drawable.ic_yowindow_24,  "Test"));
		}

		if(DebugSettings.isEnabled()) {
			menuItems.add(new MenuItem2(MENU_DEBUG, -1,  "Debug"));
		}

		if(Log2.enabled) {

			if (Log2.storeShots) {
				menuItems.add(new MenuItem2(MENU_STORE_SHOTS, -1, RsLocale.translate("Store shots")));
			}

			if (Log2.videoCapture) {
				menuItems.add(new MenuItem2(MENU_VIDEO_CAPTURE, -1, RsLocale.translate("Video capture")));
			}
		}

		// The Landscape row appears only when remote config enables it; Weather and Settings rows
		// are always added.
		if(remoteConfig.getBoolean("show_landscape_menu_item")) {
			MenuItem2 item = new MenuItem2(MENU_LANDSCAPE, yo.app.R.drawable.ic_landscape_gray600_24dp,  RsLocale.translate("Landscape"));
			menuItems.add(item);
		}

		MenuItem2 item = new MenuItem2(MENU_WEATHER, R.drawable.ic_cloud_queue_grey_24dp,  RsLocale.translate("Weather"));
		menuItems.add(item);
		String localizedSettings = RsLocale.translate("Options");
		// an untranslated "Options" is shown as "Settings"
		if(localizedSettings.equals("Options")) {
			localizedSettings = "Settings";
		}
		menuItems.add(new MenuItem2(MENU_SETTINGS, R.drawable.ic_settings_vector_grey600_24dp, localizedSettings));

		boolean showRadarItem = false;

		// With no current location info the radar row stays hidden.
		LocationInfo info = host.getCurrentLocationInfo();
		if(info != null) {
			// The radar row shows when either the current location or the resolved home location
			// has the country id in LocationConstants.ID_GN_US.
			showRadarItem = CoreUtil.equalsNullSafe(info.getCountryId(), LocationConstants.ID_GN_US);
			String homeId = Host.getInstance().getHostModel().getLocationManager().resolveHomeId();
			LocationInfo homeLocationInfo = LocationInfoCollection.geti().get(homeId);
			if(homeLocationInfo != null && CoreUtil.equalsNullSafe(homeLocationInfo.getCountryId(), LocationConstants.ID_GN_US)) {
				showRadarItem = true;
			}
		}

		if(showRadarItem) {
			menuItems.add(new MenuItem2(MENU_RADAR, R.drawable.ic_radar_grey600_24dp,  RsLocale.translate("Radar")));
		}

        menuItems.add(new MenuItem2(MENU_SHARE, R.drawable.ic_share_grey600_24dp,  RsLocale.translate("Share")));

		// The wallpaper row needs API 16 or newer and a store other than Amazon.
		if(Build.VERSION.SDK_INT >= 16 && StoreConfig.store != HostModel.Store.AMAZON) {
            WallpaperManager m = WallpaperManager.getInstance(host.getActivity());
            if(m != null) {
                boolean wallpaperSet = false;
                try {
                    WallpaperInfo w = m.getWallpaperInfo();
                    // The wallpaper is counted as set when the active live wallpaper service has
                    // this class name; any exception while reading it leaves it counted as not
                    // set.
                    if(w != null && "yo.wallpaper.Wallpaper".equals(w.getServiceName())) {
                        wallpaperSet = true;
                    }
                } catch (Exception e) {
                    // wallpaper info is treated as unavailable
                }
                ComponentName c = new ComponentName(host.getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
                Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", c);
                boolean intentResolvable = DeviceUtil.isIntentResolvable(host.getActivity(), intent);
                // Simplifies to wallpaperSet or not intentResolvable: the row is offered only when
                // this wallpaper is not already active and some activity can handle the change
                // intent.
                boolean wallpaperUnavailable = !(!wallpaperSet && intentResolvable);
                try {
                    // On newer APIs the manager can also refuse wallpapers; an exception from
                    // these checks keeps the value computed above.
                    if(Build.VERSION.SDK_INT >= 24 && !m.isSetWallpaperAllowed()) wallpaperUnavailable = true;
                    if(Build.VERSION.SDK_INT >= 23 && !m.isWallpaperSupported()) wallpaperUnavailable = true;
                }
                catch(Exception e) {
                    // keep the previous availability
                }
                if (!wallpaperUnavailable) {
                    item = new MenuItem2(MENU_WALLPAPER, R.drawable.ic_now_wallpaper_grey600_24dp, RsLocale.translate("Set As Wallpaper"));
                    menuItems.add(item);
                }
            }
        }

        // The rate row needs a non-dev build, no pending rate offer and at least 30 launches: at
        // 29 launches it is hidden, at 30 it appears.
        if (!HostModel.isDevBuild && !AppSettings.shouldShowRateOffer() && AppSettings.getLaunchCount() >= 30) {
            String title = RsLocale.translate("Rate YoWindow");
            menuItems.add(new MenuItem2(MENU_RATE, R.drawable.ic_heart_outline_grey600_24dp,  title));
        }
        String problemMenuItemTitle = RsLocale.translate("Problem?");
        menuItems.add(new MenuItem2(MENU_STORE_ERROR, R.drawable.ic_ambulance,  problemMenuItemTitle));

		// The flag is set when either reader package is installed, and then the reader promotion
		// row is skipped.
		if( DeviceUtil.isPackageInstalled(getActivity(), "org.geometerplus.zlibrary.ui.android") || DeviceUtil.isPackageInstalled(getActivity(), "com.fbreader")) {
			addFbReaderMenuItem = true;
		}
		// The reader row also needs the free edition, a remote-config switch, a store other than
		// Huawei and neither capture flag; its title is the untranslated remote text.
		if(HostModel.isFreeEdition() && !addFbReaderMenuItem && remoteConfig.getBoolean("fb_reader_show_menu_item") && StoreConfig.store != HostModel.Store.HUAWEI && !Log2.storeShots && !Log2.videoCapture) {
			String text = remoteConfig.getString("fb_reader_menu_item_text");
			MenuItem2 item1 = new MenuItem2(MENU_FB_READER, R.drawable.ic_fb_reader, text);
			menuItems.add(item1);
		}

		// An empty notification text hides the row; otherwise the text is translated and shown
		// last.
		String text = remoteConfig.getString("overflow_notification_text");
		if(!"".equals(text)) {
			MenuItem2 item1 = new MenuItem2(MENU_NOTIFICATION, R.drawable.ic_yowindow_24, RsLocale.translate(text));
			menuItems.add(item1);
		}
	}

	@Override
	public void onClick(View view) {
		// Each header button closes the popup before its action runs.
		switch (view.getId()) {
		case R.id.refresh:
			dismissPopupMenu();
			updateWeather();
			break;
		case R.id.alarm:
			dismissPopupMenu();
			AlarmListActivity.start(getActivity());
			break;
		case R.id.surprise:
			dismissPopupMenu();
			showSurprises();
			break;
		default:
			break;
		}
	}
	
	private void share() {
        tracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("share").build());
		host.retryStorageRequest();
	}

	private void updateWeather() {
        tracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("updateWeather").setLabel("overflow").build());
		host.getAppController().reloadWeather();
	}
	
	/**
	 * Asks the system live wallpaper picker to preview this app's wallpaper service; the result
	 * arrives at host with request code 7.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void changeWallpaper()  {
		ComponentName c = new ComponentName(getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
		Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
		intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", c);
		host.startActivityForResult(intent, 7);
	}
	
	/**
	 * Safe to call repeatedly: the dismiss listener calls it again after dismiss, and the nulled
	 * field stops a second dismiss.
	 */
	private void dismissPopupMenu() {
		if(popupMenu!=null) {
			popupMenu.dismiss();
			popupMenu=null;
		}
	}
	
	private Dialog surpriseDialog;
	private CommandListAdapter surpriseAdapter;
	private Dialog debugDialog;

	/**
	 * Written only on the main thread by refreshAmelieState's posted task and read by
	 * showSurprises to decide whether the Amelie entry is listed.
	 */
	private boolean amelieReady = false;
	private EventListener amelieReadyListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			refreshAmelieState();
		}
	};

	/**
	 * Runs on the stage thread, from attach and on each sky change; it returns early once the
	 * controller is disposed.
	 */
	private void refreshAmelieState() {
		if(stageHandler.isDisposed()) {
			return;
		}
		final boolean ready = host.getAppController().getViewHolder().stageView.yoStage.getClassicSky().cloudsBox.cumulusClouds.getAmelieController().isReady();
		// The value is read on the stage thread, but assignment is posted to the main thread so
		// the field is only changed where it is read.
		AppContext.getInstance().threadController.post(new Runnable() {
			@Override
			public void run() {
				amelieReady = ready;
			}
		});
	}

	/**
	 * One menu row: id drives click dispatch and layout choice, type separates regular rows from
	 * separators, and an iconResId of -1 means no icon.
	 */
	private static class MenuItem2 {
		public static final int TYPE_REGULAR = 0;
		public static final int TYPE_SEPARATOR = 1;
		public int type = TYPE_REGULAR;
		public int iconResId = -1;
		public String title;
		public String summary;
		public int id;

		public MenuItem2(int menuId, int icon, String title) {
			this.id= menuId;
			iconResId = icon;
			this.title = title;
		}

	}
	
	/**
	 * Presents menuItems to the ListView; reads the shared list directly, so it must not outlive a
	 * rebuild with stale positions.
	 */
	private class MenuAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;

		public MenuAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return menuItems.get(position).id;
		}

		@Override
		public int getItemViewType(int position) {
			MenuItem2 x = menuItems.get(position);
			return x.type;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types match TYPE_REGULAR (0) and TYPE_SEPARATOR (1), letting the list
			// recycle views per type.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItem2 x = menuItems.get(position);
			View view = convertView;
			// A new row is inflated only without a recycled view; the sale and reader ids take
			// their own layouts before the type-based choice.
			if (view == null) {
				if (x.id == MENU_DISCOUNT_SALE) {
					view = inflater.inflate(R.layout.discount_sale_menu_list_item, parent, false);
				} else if (x.id == MENU_FB_READER) {
					view = inflater.inflate(R.layout.fb_reader_menu_list_item, parent, false);
				} else  if (x.type == MenuItem2.TYPE_REGULAR) {
                    view = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
                } else if (x.type == MenuItem2.TYPE_SEPARATOR) {
                    view = inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
                }
			}
			// Only regular rows get text and icon bound; the summary view is optional, as some
			// layouts lack it.
			if(x.type == MenuItem2.TYPE_REGULAR) {
                TextView title = (TextView) view.findViewById(R.id.title);
                TextView summary = (TextView) view.findViewById(R.id.summary);
                ImageView icon = (ImageView) view.findViewById(R.id.icon);

                title.setText(x.title);
                if (summary != null) summary.setText(x.summary);
                // An icon id of -1 clears any image left from a recycled row.
                if (x.iconResId != -1) {
                    icon.setImageResource(x.iconResId);
                }
                else icon.setImageDrawable(null);
            }

			return view;
		}

	}
	
	/**
	 * Measures every adapter row with unspecified width and height and returns the largest
	 * measured width; an empty adapter returns 0.
	 */
	public static int measureMaxWidth(Context context, Adapter adapter) {
		int maxWidth = 0;
		View v = null;
		final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		FrameLayout fl = new FrameLayout(context);
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// The previous row view is passed back as convertView, so one view is rebound and
			// re-measured for each position.
			v = adapter.getView(i, v, fl);
			v.measure(widthMeasureSpec, heightMeasureSpec);
			int w = v.getMeasuredWidth();
			if (w > maxWidth)
				maxWidth = w;
		}
		return maxWidth;
	}
	
	/**
	 * Lists Fiesta, plus Amelie at the top when amelieReady is true, in a dialog that is built
	 * once and refilled on later calls.
	 */
	private void showSurprises() {
		tracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("surprise").setLabel("menu").build());
		ArrayList<CommandListAdapter.Item> list = new ArrayList<CommandListAdapter.Item>(Arrays.asList(new CommandListAdapter.Item[] {
				new CommandListAdapter.Item(RsLocale.translate("Fiesta"), "fiesta"),
				}));
		if(amelieReady) list.add(0, new CommandListAdapter.Item(RsLocale.translate("Amelie"), "amelie"));
		// The first call creates the dialog and its adapter around this list; later calls reuse
		// both.
		if(surpriseDialog==null) {
			final Context context = getActivity();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.surprise_list_layout, null);
			final TextView textView = ((TextView)v.findViewById(R.id.textView));
			textView.setText(RsLocale.translate("Surprises"));
			final ListView listView = (ListView)v.findViewById(R.id.list);

			surpriseAdapter = new CommandListAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, list);
			listView.setAdapter(surpriseAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The command string, not the position, selects the action, since the Amelie
					// entry shifts positions when present.
					final String command = ((CommandListAdapter.Item)listView.getAdapter().getItem(position)).command;
					if(command.equals("amelie")) {
						tracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("surprise").setLabel("amelie").build());
						addAmelie();

					}
					else if(command.equals("fiesta")) {
						tracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("surprise").setLabel("fiesta").build());
						addFiesta();
					}
					// Every tap closes the dialog after its action is posted.
					surpriseDialog.dismiss();
				}

				// Spawning runs on the stage thread; when the cumulus box has no stage it returns
				// silently, or throws with details when verbose logging is on.
				private void addAmelie() {
					stageHandler.post(new Runnable() {
						@Override
						public void run() {
                            if(stageHandler.isDisposed()) return;
                            YoStage stage = host.getAppController().getViewHolder().stageView.yoStage;
							CumulusCloudsBox cumulus = stage.getClassicSky().cloudsBox.cumulusClouds;
							if(cumulus.stage == null) {
								String message = null;
								if (Log2.verbose) message = "cumulus.stage is null, landcape=" + stage.getLandscape();
								else return;
								throw new RuntimeException(message);
							}
							cumulus.getAmelieController().spawnInAll();
						}
					});

				}

				// Sends the special event to the current landscape on the stage thread.
				private void addFiesta() {
					stageHandler.post(new Runnable() {
						@Override
						public void run() {
							host.getAppController().getViewHolder().stageView.yoStage.getLandscape().specialEvent("fiesta");
						}
					});

				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(v);
			surpriseDialog = builder.create();

		} else {
			// The existing adapter is emptied and refilled so the Amelie entry tracks the current
			// amelieReady value.
			surpriseAdapter.clear();
			surpriseAdapter.addAll(list);
			surpriseAdapter.notifyDataSetChanged();

		}
		surpriseDialog.show();
	}

	/**
	 * Builds the debug dialog once; its command list is fixed at that point, so a later change to
	 * verbose logging does not alter it.
	 */
	private void showDebugMenu() {
		if(debugDialog==null) {
			final Context context = getActivity();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.simple_list_layout, null);
			ArrayList<CommandListAdapter.Item> list = new ArrayList<CommandListAdapter.Item>(Arrays.asList(new CommandListAdapter.Item[] {
					new CommandListAdapter.Item("Dump Sprite Tree", "dumpSpriteTree"),
					new CommandListAdapter.Item("Dump memory", "dumpMemory"),
					new CommandListAdapter.Item("Dump Options", "dumpOptions"),
					new CommandListAdapter.Item("Call garbage collector", "gc"),
					new CommandListAdapter.Item("Clean Photo Landscape cache", "cleanPhotoLandscapeCache"),
			}));
			// With verbose logging the Server entry is placed first.
			if(Log2.verbose) {
				list.add(0, new CommandListAdapter.Item("Server", "server"));
			}
			final ListView listView = (ListView)v.findViewById(R.id.list);


			listView.setAdapter(new CommandListAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, list.toArray(new CommandListAdapter.Item[0])));
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final String command = ((CommandListAdapter.Item)listView.getAdapter().getItem(position)).command;
					// Server is tested separately from the chain below; only it and the cache
					// clean close the dialog, the dump and gc commands leave it open.
					if(command.equals("server")) {
						showServerUrlDialog();
						debugDialog.dismiss();
					}
					if(command.equals("dumpSpriteTree")) {
						dumpSpriteTree();
					}
					else if(command.equals("dumpMemory")) {
						dumpMemory();
					}
					else if(command.equals("dumpOptions")) {
						dumpOptions();
					}
					else if(command.equals("gc")) {
						Runtime.getRuntime().gc();
					}
					else if(command.equals("cleanPhotoLandscapeCache")) {
						cleanPhotoLandscapeCache();
						debugDialog.dismiss();
					}
				}

				private void dumpSpriteTree() {
					stageHandler.post(new Runnable() {
						@Override
						public void run() {
							Log2.print(SpriteTreeDumper.dump(host.getAppController().getViewHolder().getRootContainer()));
						}
					});

				}

				// Requests a collection and then prints the current stack trace to the log.
				private void dumpMemory() {
					System.gc();
					Log2.print(Log2.stackTrace());
				}

				private void dumpOptions() {
					stageHandler.post(new Runnable() {
						@Override
						public void run() {
							Log2.print(Options.getInstance().toString());
						}
					});
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(v);
			debugDialog = builder.create();
		}
		debugDialog.show();

	}

	/**
	 * Deletes the photo landscape download directory recursively and confirms with a short toast.
	 */
	private void cleanPhotoLandscapeCache() {
		FileUtils.deleteRecursively(LandscapeFileDownloadTask.getDownloadDir(AppContext.getInstance().getContext()));
		Toast toast = Toast.makeText(getActivity(), "Photo-landscapes cache cleaned", Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Edits the server URL stored in DebugSettings, pre-filled with the saved override or, when
	 * there is none, the server's current URL.
	 */
	private void showServerUrlDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle("Server URL");
		final EditText editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        String serverUrl = DebugSettings.getServerUrl();
        if(serverUrl==null) serverUrl = YoServer.geti().getServerUrl();

        editText.setText(serverUrl);
        int length = serverUrl.length();
        // The cursor is placed where the fixed domain suffix starts, so the prefix before it can
        // be edited directly; without the suffix it goes to the end.
        int i = serverUrl.indexOf(".weather.example");
        editText.setSelection(i==-1 ? length : i);

        alert.setView(editText);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = editText.getText().toString();
                saveServerUrl(value);
            }
        });

        alert.setNegativeButton(RsLocale.translate("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
		final AlertDialog dialog = alert.create();
		// Asks for the soft keyboard to be visible as soon as the dialog opens.
		dialog.getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

    /**
     * An empty entry clears the stored override (saved as null), and the server then gets a fixed
     * default URL instead.
     */
    private void saveServerUrl(String url) {
        if("".equals(url)) url = null;
		DebugSettings.setServerUrl(url);
        if(url==null) url = "http://android1.weather.example";
        YoServer.geti().setServerUrl(url);
    }

	/**
	 * Ids compared in the click handler and adapter; they must stay distinct for dispatch and
	 * layout choice to work.
	 */
	private static final int MENU_SETTINGS = 1;
	private static final int MENU_SHARE = 2;
	private static final int MENU_DONATE = 3;
	private static final int MENU_REFRESH = 4;
	private static final int MENU_WALLPAPER = 5;
	private static final int MENU_RATE = 10;
	private static final int MENU_STORE_ERROR = 11;
	private static final int MENU_RADAR = 12;
	private static final int MENU_STORE_SHOTS = 14;
	private static final int MENU_VIDEO_CAPTURE = 15;
	private static final int MENU_LANDSCAPE = 17;
	private static final int MENU_FB_READER = 18;
	private static final int MENU_DISCOUNT_SALE = 19;
	private static final int MENU_NOTIFICATION = 16;
	private static final int MENU_WEATHER = 20;
	public static final int MENU_STOP_THREAD = 101;
	public static final int MENU_DEBUG = 102;

	/**
	 * Closes an open popup only when the orientation value actually changes.
	 */
	private EventListener orientationListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			ConfigurationEvent e = (ConfigurationEvent)event;
			if(orientation!=e.configuration.orientation) {
				orientation = e.configuration.orientation;
				if(popupMenu!=null){
					dismissPopupMenu();
				}
			}
		}
	};
	/**
	 * Starts at 0, so the first configuration event with a different orientation counts as a
	 * change.
	 */
	private int orientation = 0;
	/**
	 * Guarded by the OverflowMenu monitor; true once attach has registered the sky listener, so
	 * release only removes a listener that was added.
	 */
	private boolean listening = false;


	/**
	 * Depends on host, so it fails after release has cleared it.
	 */
	private MainActivity getActivity() {
		return host.getMainActivity();
	}
}
