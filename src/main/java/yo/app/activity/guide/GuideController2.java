/*
 * Picks and runs at most one guide at a time for the main fragment, kept in currentGuide.
 * startNextGuide walks a fixed priority list and starts the first guide that settings say is due.
 * The first four guides form a chain: each finish listener disposes the finished guide and may
 * start the next, from location search through time-swipe tutorial and inspector tutorial to
 * landscape collection. Later guides go through startGuide, which cancels any running guide first.
 * The class also builds the dialogs that some guides show.
 */
package yo.app.activity.guide;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.MainThread;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Date;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.riseset.RiseSetCalculator;
import rs.lib.util.CoreUtil;

import yo.app.AppController;
import yo.app.R;
import yo.app.activity.LandscapeInfo2;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.AppSettings;
import yo.host.model.options.InspectorSettings;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.model.YoStageModel;
import yo.lib.model.location.moment.MomentDay;

public class GuideController2 {
	/**
	 * The running guide or null; the listeners clear it before they assign the next one.
	 */
	private GuideController currentGuide;
	/**
	 * Ends the location search and, if the time-swipe tutorial is not complete, starts it with
	 * startImmediately set so it skips its 5 second wait.
	 */
	private EventListener initialSearchListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Log2.log("onInitialLocationSearchGuideFinish(), cancelled=" + currentGuide.isCancelled());
			// The cancelled flag is read before dispose() is called, because dispose() comes before
			// currentGuide is set to null.
			boolean cancelled = currentGuide.isCancelled();
			currentGuide.dispose();
			currentGuide = null;

			// cancel the rest process if the guide was interrupted
			if (cancelled) return;

			// The location search runs even when guides are skipped, since startNextGuide checks
			// skipGuides only after the home check; the chain stops here.
			if (Constants2.skipGuides) return;

			if (!AppSettings.isTutorialComplete()) {
				TimeSwipeTutorialGuide guide = new TimeSwipeTutorialGuide(GuideController2.this);
				guide.startImmediately = true;
				currentGuide = guide;
				currentGuide.events.add(guideFinishListener);
				currentGuide.begin();
			}
		}
	};

	/**
	 * Ends the time-swipe tutorial and starts the inspector tutorial unless it was completed
	 * before or the inspector is already visible.
	 */
	private EventListener guideFinishListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			boolean cancelled = currentGuide.isCancelled();
			currentGuide.dispose();
			currentGuide = null;

			// WE CANCEL THE REST OF THE PROCESS IF THE GUIDE WAS INTERRUPTED
			if (cancelled) return;

			if (!AppSettings.isTutorialInspectorComplete() && !InspectorSettings.isInspectorVisible()) {
				currentGuide = new LandscapeLoadGuide(GuideController2.this);
				currentGuide.events.add(tutorialFinishListener);
				currentGuide.begin();
			}
		}
	};

	/**
	 * Ends the inspector tutorial; LandscapeCollectionGuide is started with no finish listener, so
	 * currentGuide keeps it until startGuide or cancelGuide replaces it.
	 */
	private EventListener tutorialFinishListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (currentGuide == null) {
				Log2.warn("Inspector tutorial was interrupted");
			} else {
				currentGuide.dispose();
				currentGuide = null;

				if (!AppSettings.isLandscapeButtonTapped() && !AppSettings.isLandscapeSelected()) {
					currentGuide = new LandscapeCollectionGuide(GuideController2.this);
					currentGuide.begin();
				}
			}
		}
	};

	/**
	 * Used by every guide started through startGuide. These guides end the chain, so this
	 * listener only clears the reference.
	 */
	private EventListener lastGuideFinishListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			currentGuide = null;
		}
	};

	private final MainFragment activity;
	private boolean destroyRequested = false;

	public GuideController2(MainFragment activity) {
		this.activity = activity;
	}
	
	/**
	 * One call starts at most one guide, the first due in this order: location search, time-swipe
	 * tutorial, inspector tutorial, egg hunt, new landscapes, landscape collection, storage
	 * warning, start screen, rate offer, Americana offer, photo offer. If none is due, nothing
	 * starts.
	 */
	@MainThread
	public void startNextGuide() {
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		// Without a home location only the location search runs; the rest follows from its finish
		// listener.
		if (locationManager.getHomeId() == null) {
			currentGuide = new InitialLocationSearchGuide(this);
			currentGuide.events.add(initialSearchListener);
			currentGuide.begin();
			return;
		}
		if (Constants2.skipGuides) {
			return;
		}
		if (!AppSettings.isTutorialComplete()) {
			currentGuide = new TimeSwipeTutorialGuide(GuideController2.this);
			currentGuide.events.add(guideFinishListener);
			currentGuide.begin();
			return;
		}
		if (!AppSettings.isTutorialInspectorComplete() && !InspectorSettings.isInspectorVisible()) {
			currentGuide = new LandscapeLoadGuide(GuideController2.this);
			currentGuide.events.add(tutorialFinishListener);
			currentGuide.begin();
			return;
		}

		YoStageModel stageModel = activity.getAppController().getViewHolder().stageView.yoStage.getModel();
		// The egg hunt welcome is shown only at Easter and only while the stage is in fun
		// mode.
		boolean eggHuntWelcome = stageModel.momentModel.day.isNotableDate(MomentDay.EASTER) && stageModel.haveFun();
		if (eggHuntWelcome && !stageModel.eggHuntModel.welcomeSeen) {
			currentGuide = new EggHuntGuide(this);
			currentGuide.begin();
			return;
		}

		// NewLandscapesGuide marks these landscapes notified when its hint is used, after which
		// this branch stops firing.
		boolean newLandscapesExist = locationManager.findLandscapesThatRequireNotification(locationManager.getHomeId()).length != 0;
		if (newLandscapesExist) {
			startGuide(new NewLandscapesGuide(this));
			return;
		}

		
		if (!AppSettings.isLandscapeButtonTapped() && !AppSettings.isLandscapeSelected()) {
			
			startGuide(new LandscapeCollectionGuide(this));
			return;
		}

		// The SD card flag goes to analytics on every call that reaches here, whether or not the
		// warning is shown.
		boolean isInstalledOnSdCard = activity.isInstalledOnSdCard();

		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
		.setCategory("externalStorage")
		.setAction(Boolean.toString(isInstalledOnSdCard))
		.build());
		
		if (AppSettings.shouldShowExternalStorageAlert() && isInstalledOnSdCard) {
			startGuide(new ExternalStorageWarningGuide(this));
			return;
		}

		// Due once there have been at least two launches and the HUD has not been swiped both up
		// and down: launch 3 with only a swipe up starts it, and launch 1 never does.
		if (!(
				(AppSettings.wasHudSwipedUp() && AppSettings.wasHudSwipedDown()) 
				|| AppSettings.getLaunchCount() < 2)) {
			startGuide(new StartScreenGuide(this));
			return;
		}

		// Among the checks, the launch count must reach the stored next offer count: with a next
		// count of 10, launches 1 to 9 skip the offer.
		if (
				!HostModel.rateOfferDisabled
				&& !AppSettings.isRateOfferSeen()
				&& !AppSettings.shouldShowRateOffer()
				&& HostModel.canRate()
				&& AppSettings.getLaunchCount() >= AppSettings.getNextRateOfferLaunchCount()) {
			startGuide(new PreferenceGuide(this));
			return;
		}
		// Shown while the offered landscape was never selected and the install version code is
		// below the offer's; installs at or above that code never see it.
		LandscapeInfo2 offer = MainFragment.americanaLandscape;
		boolean shouldShowAmericana = !AppSettings.isLandscapeThatWasSelected(offer.id)
				&& (AppSettings.getInstallVersionCode()) < offer.versionCode;

		
		if (shouldShowAmericana) {
			startGuide(new LandscapeOfferGuide(this, offer));
			return;
		}

		// Daylight test with a one-hour margin on whole clock hours: rise 6.5 and set 20.0 give
		// bright 1 at hour 8 (8 > 7.5, 8 < 19) and 0 at hour 7.
		RiseSetCalculator sunRiseSet = activity.getModel().getMomentModel().day.getSunRiseSetTime();
		Date date = new Date();
		float moment = date.getHours();
		float bright = moment > sunRiseSet.getRise() + 1.0 && moment < sunRiseSet.getSet() - 1.0 ? 1 : 0;
		long nextLaunchCount = AppSettings.getNextPhotoLandscapeOfferLaunchCount();
		// A stored next count of -1 turns the photo offer off.
		boolean showPhotoOffer = !AppSettings.isPhotoLandscapeMade() && nextLaunchCount != -1 && AppSettings.getLaunchCount() >= nextLaunchCount
				&& bright == 1;
		if (showPhotoOffer) {
			startGuide(new LandscapeGuide(this));
		}

	}

	/**
	 * Disposes and drops the running guide without starting another.
	 */
	public void cancelGuide() {
		destroyRequested = true;
		if (currentGuide != null) {
			currentGuide.dispose();
			currentGuide = null;
		}
	}

	public MainFragment getHostActivity() {
		return activity;
	}

	/**
	 * The 'Show again' box starts ticked and only OK stores its state, so closing the dialog any
	 * other way keeps the warning on.
	 */
	private void showExternalStorageWarning() {

		View v = View.inflate(activity.getActivity(), R.layout.alert_check_box, null);
		final CheckBox checkBox = (CheckBox)v.findViewById(R.id.alert_checkbox);
		checkBox.setChecked(true);
		checkBox.setText(RsLocale.translate("Show again"));

		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
		String title = RsLocale.translate("YoWindow installed on an external storage.");
		builder.setMessage(RsLocale.translate("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."))
		.setView(v)
		.setCancelable(true)
		.setTitle(title)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				AppSettings.setShowExternalStorageAlert(checkBox.isChecked());
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The running guide, if any, is cancelled rather than disposed before it is replaced;
	 * lastGuideFinishListener clears the reference when the new one finishes.
	 */
	public void startGuide(GuideController guide) {
		if (currentGuide != null) {
			Log2.warn("startGuide(), myCurrentGuide is not null, value=" + currentGuide + ", cancelled");
			currentGuide.cancel();
		}
		currentGuide = guide;
		currentGuide.events.add(lastGuideFinishListener);
		currentGuide.begin();
	}
	
	public void showUpdateDialog(String version) {
		String message = RsLocale.translate("You need to update YoWindow");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
		builder.setMessage(message)
		.setCancelable(true)
		.setIcon(R.mipmap.ic_launcher)
		.setTitle(version)
		.setPositiveButton(RsLocale.translate("Update"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				activity.openStorePage();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Logs the offered landscape id to analytics, then opens the image dialog, passing the
	 * runnable on to run when that dialog is dismissed.
	 */
	public void offerLandscape(LandscapeInfo2 info, final Runnable runnable) {
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
		.setCategory("offers")
		.setAction("new landscape id=" + info.id)
		.build()
				);
		String title = RsLocale.translate("New landscape") + " - " + RsLocale.translate("Americana");
		openRichLandscapeOffer(title, info.id, info.imageId, runnable);
	}

	/**
	 * Open and a tap on the image both post selectLandscape to the GL thread. The image tap
	 * dismisses the dialog itself, while the AlertDialog button closes it on its own; every
	 * dismissal, back and outside taps included, runs the runnable when it is not null.
	 */
	private Dialog openRichLandscapeOffer(String title, final String landscapeId, int imageId, final Runnable runnable) {
		android.app.AlertDialog.Builder builder;
		try {
			builder = new android.app.AlertDialog.Builder(activity.getActivity());
		}
		catch (NullPointerException e) {
			throw new RuntimeException("openRichLandscapeOffer(), myIsDestroyRequested=" + activity.isDestroyRequested() + ", caused by...\n" + CoreUtil.stackTraceToString(e));	
		}
		
		View layout = LayoutInflater.from(activity.getActivity()).inflate(R.layout.new_feature_dialog_layout, null);
		builder.setView(layout)
		.setTitle(title)
		.setCancelable(true)
		.setPositiveButton(RsLocale.translate("Open"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				final AppController appController = activity.getAppController();
				appController.glThreadController.post(new Runnable() {
					@Override
					public void run() {
						appController.selectLandscape(landscapeId, false);
					}
				});
			}
		});
		final Dialog dialog = builder.create();

		ImageView image = (ImageView)layout.findViewById(R.id.image);
		image.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), imageId, null));
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final AppController appController = activity.getAppController();
				appController.glThreadController.post(new Runnable() {
					@Override
					public void run() {
						appController.selectLandscape(landscapeId, false);
					}
				});
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (runnable != null) runnable.run();
			}
		});
		dialog.show();
		return dialog;
	}

	/**
	 * Open selects the landscape on the GL thread; nothing runs on dismiss.
	 */
	public void showLandscapeDialog(String title, String message, final String landscapeId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
		builder.setTitle(title)
		.setMessage(message)
		.setCancelable(true)
		.setIcon(R.mipmap.ic_launcher)
		.setPositiveButton(RsLocale.translate("Open"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				final AppController appController = activity.getAppController();
				appController.glThreadController.post(new Runnable() {
					@Override
					public void run() {
						appController.selectLandscape(landscapeId, false);
					}
				});
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public GuideController getCurrentGuide() {
		return currentGuide;
	}

	/**
	 * Shows the rate dialog and stops at once, so the guide ends while the dialog is still open.
	 */
	private class PreferenceGuide extends TimedGuide {

		public PreferenceGuide(GuideController2 controller) {
			super(controller);
		}

		@Override
		protected void launch() {
			GuideController2.this.activity.getRateOfferController().showRateDialog(false);
			stop();
		}
	}

	private class StartScreenGuide extends TimedGuide {

		public StartScreenGuide(GuideController2 controller) {
			super(controller);
		}

		@Override
		protected void launch() {
			// Ends right after starting the HUD swipe tutorial, without waiting for it.
			GuideController2.this.activity.startHudSwipeTutorial();
			stop();
		}
	}

	/**
	 * Starts the inspector tutorial on the GL thread and stops only when it reports finished; if
	 * the activity is busy when the post runs, nothing is started.
	 */
	private class LandscapeLoadGuide extends TimedGuide {
		public LandscapeLoadGuide(GuideController2 controller) {
			super(controller);
		}

		@Override
		protected void launch() {
			getAppScreen().glThreadController.post(new Runnable() {
				@Override
				public void run() {
					if (isActivityBusy()) {
						return;
					}
					InspectorTutorial task = getAppScreen().getOverlayController().getInspectorTutorial();
					task.onFinished.add(landscapeLoadListener);
					task.start();
				}
			});
		}

		private EventListener landscapeLoadListener = new EventListener() {
			@Override
			public void onEvent(Event e) {
				if (isActivityBusy()) {
					return;
				}
				// Unsubscribes so a later run of the same tutorial does not reach this guide, then
				// hands stop() to the main thread.
				getAppScreen().getOverlayController().getInspectorTutorial().onFinished.remove(this);
				AppContext.getInstance().mainThreadController.post(new Runnable() {
					@Override
					public void run() {
						// Back on the main thread, the guide is stopped only if it is not
						// cancelled and the activity is not busy.
						if (cancelled || isActivityBusy()) {
							return;
						}
						stop();
					}
				});
			}
		};
	}

	private class ExternalStorageWarningGuide extends TimedGuide {
		public ExternalStorageWarningGuide(GuideController2 controller) {
			super(controller);
		}

		@Override
		protected void launch() {
			// The warning dialog stays open after the guide stops.
			showExternalStorageWarning();
			stop();
		}
	}
}
