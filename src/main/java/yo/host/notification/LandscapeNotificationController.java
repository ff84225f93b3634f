/*
 * Posts a big-picture notification when the home location gains landscapes that need announcing.
 * start subscribes to location changes and to the update event of the home's ServerLocationInfo.
 * Each server update asks LocationManager which landscapes need a notification and loads the first
 * one's thumbnail through Picasso; its callback then builds and posts the notification. A location
 * change moves the update subscription to the new home's info, and start must run first so
 * locationInfo is set.
 */
package yo.host.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.stage.landscape.photo.PhotoLandscape;

public class LandscapeNotificationController {
	private final Context context;

	/**
	 * Server info whose onUpdated event currently carries serverInfoListener; start sets it and
	 * handleLocationChange swaps it.
	 */
	private ServerLocationInfo locationInfo;

	private NotificationChannel channel;

	private EventListener locationListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			handleLocationChange();
		}
	};

	private EventListener serverInfoListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			handleServerInfoUpdate();
		}
	};

	/**
	 * Kept in a field so Picasso, which holds targets weakly, does not lose it mid-load. Failed
	 * loads and placeholders do nothing, so no notification is posted without a picture.
	 */
	private Target thumbnailTarget = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			showNotification(bitmap);
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {

		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}
	};

	public LandscapeNotificationController(@NonNull Context context) {
		this.context = context;
	}

	public void start() {
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		locationManager.onChange.add(locationListener);
		String homeId = locationManager.resolveHomeId();
		// Expects the collection to have an entry for the resolved home id; the location listener
		// is already registered before this lookup.
		locationInfo = LocationInfoCollection.geti().get(homeId).getServerInfo();

		locationInfo.onUpdated.add(serverInfoListener);
	}

	private void handleLocationChange() {
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		String homeId = locationManager.resolveHomeId();
		ServerLocationInfo serverInfo = LocationInfoCollection.geti().get(homeId).getServerInfo();
		// Compares by reference, so a home switch that yields the same ServerLocationInfo object
		// changes nothing.
		boolean changed = serverInfo != locationInfo;
		logDebug("handleLocationChange: changed=%b", changed);
		if(changed) {
			// Removing before reassigning keeps the listener on exactly one info object, so
			// updates from the old home stop arriving.
			locationInfo.onUpdated.remove(serverInfoListener);
			locationInfo = serverInfo;
			locationInfo.onUpdated.add(serverInfoListener);
		}
	}

	private void handleServerInfoUpdate() {
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		String[] newLandscapes = locationManager.findLandscapesThatRequireNotification(locationInfo.getId());

		// Only the first id is used, so three new landscapes produce one notification with the
		// first thumbnail; an empty array posts nothing.
		boolean notify = newLandscapes.length != 0;
		logDebug("handleServerLocationInfoUpdate: notify=%b", notify);
		if(!notify) return;
		String id = newLandscapes[0];
		String url = PhotoLandscape.composeThumbnailUrl(id);
		Picasso.with(context)
			.load(url)
			.into(thumbnailTarget);
	}

	/**
	 * Checks the home location again for new landscapes to tell about.
	 */
	public void update() {
		// Rebinding first makes the check below use the current home's server info rather than a
		// stale one.
		handleLocationChange();
		handleServerInfoUpdate();
	}

	private void logDebug(String msg, Object ...args) {
		Log2.log("LandscapeNotificationController", msg, args);
	}

	public void loadHomeThumbnail() {
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		String homeId = locationManager.resolveHomeId();
		// This local shadows the field, so this path neither reads nor changes the subscribed
		// info.
		ServerLocationInfo locationInfo = LocationInfoCollection.geti().get(homeId).getServerInfo();
		if (locationInfo == null) return;
		ServerLocationInfo.LandscapeItem[] landscapes = locationInfo.getLandscapeItems();
		if (landscapes == null || landscapes.length == 0) return;
		ServerLocationInfo.LandscapeItem item = landscapes[0];
		// The loaded bitmap goes through the same target, so this also posts the "New landscapes
		// added" notification.
		String url = PhotoLandscape.composeThumbnailUrl(item.shortId);
		Picasso.with(context)
			.load(url)
			.into(thumbnailTarget);
	}

	private void showNotification(Bitmap picture) {
		Context c = AppContext.getInstance().getContext();
		NotificationManager n = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(c);
		NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();

		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		String homeId = locationManager.resolveHomeId();
		LocationInfo info = LocationInfoCollection.geti().get(homeId);
		if(info == null) return;
		String name = info.getName();
		String contentTitle = name + ". " + RsLocale.translate("New landscapes added");
		style.setBigContentTitle(contentTitle);
		Drawable iconDrawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher_round);
		// The launcher drawable is drawn at its intrinsic size onto a transparent bitmap, because
		// bigLargeIcon takes a Bitmap.
		Bitmap iconBitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		iconBitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(iconBitmap);
		iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		iconDrawable.draw(canvas);
		style.bigLargeIcon(iconBitmap);

		style.bigPicture(picture);
		style.setBigContentTitle(contentTitle);
		builder.setStyle(style);
		builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
		builder.setContentTitle(contentTitle);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setAutoCancel(true);
		if (Build.VERSION.SDK_INT >= 26) {
			// Create a NotificationChannel
			if(channel == null) {
				// Built once per controller instance and registered under the id "landscapes",
				// which the builder is then set to.
				String title = RsLocale.translate("New landscape");
				String description = RsLocale.translate("New landscapes added");
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				channel = new NotificationChannel("landscapes", title, importance);
				channel.setDescription(description);
				n.createNotificationChannel(channel);
			}
			builder.setChannelId("landscapes");
		}

		Intent intent = OngoingNotificationController.createMainIntent(c);
		intent.setAction("yo.app.activity.ACTION_NEW_LANDSCAPES");
		// FLAG_UPDATE_CURRENT with the fixed request code 33 makes a later posting reuse the same
		// PendingIntent with refreshed extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(c, 33, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		// An analytics event labeled with the home location name is sent on each posting.
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("notifications").setAction("newPhotoLandscapes").setLabel(name).build());

		// The id is fixed at 31, so a newer landscape notification replaces one still shown.
		n.notify(31, builder.build());
	}
}
