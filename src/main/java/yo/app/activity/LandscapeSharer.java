/*
 * Shares the current scene from the main screen, either as the landscape file itself or as a
 * screenshot. share() runs on the main thread: picture landscapes stored as an absolute ".yla"
 * path get a choice dialog, and all others go straight to the screenshot path. That path sets the
 * sharing flag, shows a cancellable progress dialog, and posts to the GL thread. There the frame
 * is read back and the caption is built, then work is posted back to the main thread to save a
 * JPEG and open a chooser. The cancelled flag is written by the dialog and read on both threads.
 */
package yo.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.v4.content.FileProvider;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.locale.DateNames;
import rs.lib.render.Stage;
import rs.lib.time.DateRange;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtil;
import rs.lib.unit.UnitSystems;

import yo.app.view.StageViewHolder;
import yo.host.model.HostModel;
import yo.lib.YoApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoString;
import yo.lib.stage.landscape.LandscapeInfo;

public class LandscapeSharer {
	private MainFragment myHost;
	/**
	 * Set by the progress dialog's cancel listener; checked in captureFrame on the GL thread and
	 * again in the main-thread runnable.
	 */
	private boolean cancelled;
	/**
	 * Built on the GL thread in takeScreenshot and read by launchShare after the post back to the
	 * main thread.
	 */
	private String shareText;

	/**
	 * True from captureAndShare until hideProgress, which blocks a second share() meanwhile; the
	 * landscape-file path never sets it.
	 */
	private boolean sharing;
	/**
	 * Caption without the hashtag suffix, sent as the "selectedText" extra.
	 */
	private String shareCaption;
	private AlertDialog progressDialog;
	/**
	 * Assigned only as a side effect of buildShareTitle.
	 */
	private String shareSubject;
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface
			.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface arg0) {

			cancelled = true;
		}
	};

	public LandscapeSharer(MainFragment host) {
		myHost = host;
	}
	
	public void onStop() {
	}

	@MainThread()
	public void share() {
		// Throws at runtime, since the @MainThread annotation is only checked by lint.
		if (Thread.currentThread() != AppContext.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		if (sharing) {
			Log2.warn("Share requested while sharing, skipped");
			return;
		}
		LandscapeInfo info = myHost.getAppController().getViewHolder().stageView
				.yoStage.getLandscape().info;
		String localPath = info.getLocalPath();
		// A choice is offered only when the type is "picture" and the local path is absolute and
		// ends in ".yla".
		if (CoreUtil.equalsNullSafe(info.getManifest().getType(), "picture")
		    && localPath.startsWith("/") && localPath.endsWith(".yla")) {
			showShareChoice();
		}
		else {
			captureAndShare();
		}
	}

	private void showShareChoice() {
        CharSequence[] items = { rs.lib.locale.RsLocale.translate("Landscape"), rs.lib.locale.RsLocale.translate("Full Screen")};
        AlertDialog.Builder builder = new AlertDialog.Builder(myHost.getActivity());
        builder.setTitle(rs.lib.locale.RsLocale.translate("Share"));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
				// Indexes follow the items array: 0 is "Landscape" and 1 is "Full Screen".
				if (which == 0) {
					shareLandscape();
					AppContext.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("share").build());
				}
				else if (which == 1) {
					captureAndShare();
				}
            }
        });
        builder.show();
	}

	@MainThread()
	private void captureAndShare() {
		// Set before posting, so a share() call that arrives before the GL work finishes is
		// skipped.
		sharing = true;
		cancelled = false;
		showProgress();
		// The frame is redrawn and read back on the GL thread.
		myHost.getAppController().glThreadController.post(new Runnable() {
			@Override
			public void run() {

				takeScreenshot();
			}
		});
	}

	@MainThread()
	private void shareLandscape() {
		LandscapeInfo info = myHost.getAppController().getViewHolder().stageView
				.yoStage.getLandscape().info;
		// Only picture landscapes have a local file to send.
		if (!CoreUtil.equalsNullSafe(info.getManifest().getType(), "picture")) {
			return;
		}
		String localPath = info.getLocalPath();
		File file = new File(localPath);
		String synopsisName = info.getManifest().getName();
		// Names starting with "landscape_" are left out, so the subject keeps just its two
		// translated parts.
		if (synopsisName != null && synopsisName.startsWith("landscape_")) {
			synopsisName = null;
		}
		String s = rs.lib.locale.RsLocale.translate("YoWindow Weather")
				+ " | "
				+ rs.lib.locale.RsLocale.translate("Landscape");
		if (synopsisName != null) {
			s += " | " + synopsisName;
		}
		String text = rs.lib.locale.RsLocale
				.translate("YoWindow Weather app required to open the landscape.")
				+ "\n"
				+ rs.lib.locale.RsLocale.translate("Download YoWindow Weather")
				+ " https://app.example/download\n";
        String htmlText = rs.lib.locale.RsLocale
                .translate("YoWindow Weather app required to open the landscape.")
                + "\n<br/><a href=\"https://app.example/download\">Download YoWindow Weather</a>\n<br/>";
		String title = rs.lib.locale.RsLocale.translate("Share");
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_SUBJECT, s);
		Uri uri = Build.VERSION.SDK_INT >= 24 ? FileProvider
				.getUriForFile(myHost.getContext(), "yo.app.fileprovider", file)
				: Uri.fromFile(file);
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
		// A custom MIME type, so the chooser lists only targets whose intent filters match it.
		share.setType("application/yowindow");
		share.setFlags(share.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

		// Request code 11 is also used for the screenshot share.
		myHost.getActivity().startActivityForResult(
				Intent.createChooser(share, title), 11);
	}

	private void showProgress() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(rs.lib.locale.RsLocale.translate("Please wait..."))
				.setCancelable(true).setTitle("YoWindow");
		builder.setOnCancelListener(cancelListener);
		progressDialog = builder.create();
		progressDialog.show();
	}

	/**
	 * Needs showProgress to have run first, because progressDialog is created there.
	 */
	private void hideProgress(boolean isCancel) {
		progressDialog.hide();
		sharing = false;
	}

	private void takeScreenshot() {
		final Bitmap bitmap = captureFrame();
		shareCaption = buildShareTitle();
		// For example, the caption "Today in Paris (forecast)" becomes "Today in Paris (forecast),
		// #<translated app name> <website url>".
		shareText = shareCaption + ", #" + rs.lib.locale.RsLocale.translate("YoWindow Weather")
				+ " " + HostModel.getWebsiteUrl();

		AppContext.getInstance().mainThread.post(new Runnable() {
			@Override
			public void run() {
				// A cancel during capture stops here: the progress dialog is hidden and nothing is
				// saved or shared.
				if (cancelled) {
					hideProgress(cancelled);
					return;
				}
				// The file name is fixed, so each screenshot overwrites the last one; mkdirs
				// creates the folder when it is missing.
				String folder = Environment.getExternalStorageDirectory().getPath() + "/" + YoApp.storageFolderName;
				new File(folder).mkdirs();
				String path = folder + "/yowindow_screenshot.";

				String format = "";
				try {
					format = "jpg";
					path += format;
					saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, 100,
							path);
				}
				catch (Exception ex) {
					Log2.error("file save error..." + "\n" + ex);
				}
				// Frees the pixel memory once the JPEG has been written.
				bitmap.recycle();
				File file = new File(path);

				Uri uri = Build.VERSION.SDK_INT >= 24 ? FileProvider
						.getUriForFile(myHost.getContext(),
								"yo.app.fileprovider", file) : Uri.fromFile(file);
				launchShare(uri);
				// Runs after the chooser is started and clears sharing, so share() works again.
				hideProgress(cancelled);
			}
		});
	}

	private void launchShare(Uri uri) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, shareText);
		share.putExtra("selectedText", shareCaption);
		List shareIntents = new ArrayList();

		Intent chooser = Intent.createChooser(share, rs.lib.locale.RsLocale.translate("Share"));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				(Parcelable[]) shareIntents.toArray(new Parcelable[0]));
		myHost.beginExternalActivity();
		myHost.startActivityForResult(chooser, 11);
	}

	public void onResume() {
	}

	/**
	 * Returns the caption and sets shareSubject to the translated app name plus the location name.
	 * A live moment keeps the bare name, and today or tomorrow get a "(forecast)" phrase. Other
	 * dates get the month name and day; if that GMT instant lies in the forecast range they read,
	 * for example, "Weather forecast for Thursday (March 5) in Paris", otherwise "Paris, March 5".
	 * When weather is available, a second line with the temperature and the translated sky text is
	 * added.
	 */
	private String buildShareTitle() {
		MomentModel mom = myHost.getModel().getMomentModel();
		Moment moment = mom.moment;
		Location location = mom.location;
		String locationName = location.getInfo().getName();
		shareSubject = rs.lib.locale.RsLocale.translate("YoWindow Weather") + ": " + locationName;

		if (!moment.isLive()) {
			if (moment.isToday()) {
				locationName = rs.lib.locale.RsLocale.format("Today in {0} (forecast)", locationName);
			}
			else if (moment.isTomorrow()) {
				locationName = rs.lib.locale.RsLocale
						.format("Tomorrow in {0} (forecast)", locationName);
			}
			else {
				// The local date gives the labels, while the GMT instant is compared with the
				// forecast range, which is held in GMT.
				Date d = moment.getEffectiveLocal();
				Date t = moment.getEffectiveGmt();
				// Date.getMonth() is zero-based and Date.getDate() is the day of the month.
				String dateText = DateNames.getLongMonthNames().get(d.getMonth()) + " " + d.getDate();
				boolean foreast = false;
				DateRange forecastInterval = location.weather.forecast.getTimeRangeGmt();
				if (forecastInterval != null && forecastInterval.contains(t)) {
					foreast = true;
				}
				if (foreast) {
					dateText = DateNames.getLongWeekdayNames().get(d.getDay()) + " (" + dateText + ")";
					locationName = rs.lib.locale.RsLocale
							.format("Weather forecast for {0} in {1}", dateText,
									locationName);
				}
				else {
					locationName += ", " + dateText;
				}
			}
		}
		Weather weather = mom.weather;
		if (weather.have) {

			String temp = "";
			if (weather.temperature.isProvided()) {
				temp += UnitSystems.getInstance()
						.formatValue("temperature", weather.temperature.getValue(), true);
			}
			String shortForecast = null;
			YoString skyDescription = weather.sky.description;
			if (skyDescription.isProvided()) {
				String skyPhrase = skyDescription.getValue();
				shortForecast = rs.lib.locale.RsLocale.translate(skyPhrase);
				shortForecast = temp + ", " + shortForecast;
			}
			// Without a sky description the line is the temperature alone, which may be empty.
			if (shortForecast == null) {
				shortForecast = temp;
			}
			locationName = locationName + "\n" + shortForecast;
		}
		return locationName;
	}

	/**
	 * Draws one more frame, then reads the whole stage from the origin at stage size. Returns null
	 * if a cancel is seen after either step. The result is marked opaque.
	 */
	private Bitmap captureFrame() {
		// lets request it to draw the frame once additionally
		final StageViewHolder stageViewHolder = myHost.getAppController()
				.getViewHolder();
		stageViewHolder.getRenderContext().onDrawFrame(null);
		if (cancelled) return null;
		Stage stage = stageViewHolder.getRootContainer();
		// from left corner of the screen

		Bitmap result = BitmapUtil.readPixels(0 , 0, stage.getWidth(), stage
				.getHeight()
		);
		if (cancelled) return null;
		result.setHasAlpha(false);
		return result;
	}

	/**
	 * Writes the bitmap to path with the given format and quality; takeScreenshot passes JPEG at
	 * 100.
	 */
	protected void saveBitmap(Bitmap bitmap,
			Bitmap.CompressFormat compressFormat, int quality, String path)
			throws IOException {

		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(compressFormat, quality, out);
		out.flush();
		out.close();
	}

	private MainActivity getActivity() {
		return myHost.getMainActivity();
	}
}
