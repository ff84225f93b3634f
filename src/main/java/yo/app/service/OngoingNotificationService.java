/*
 * Android service that keeps one OngoingNotificationController running for as long as the service
 * lives. onCreate builds and starts a controller, and onDestroy disposes of it. onStartCommand
 * returns START_STICKY, so the system restarts the service after killing it. onBind returns null,
 * so the service cannot be bound.
 */
package yo.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import rs.lib.Log2;

import yo.host.notification.OngoingNotificationController;

/**
 * Service that owns the ongoing notification controller: creates and disposes it.
 */
public class OngoingNotificationService extends Service {

	private OngoingNotificationController controller;

	/**
	 * service is not bound
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log2.log("OngoingNotificationService.onCreate(), processId=" + Process.myPid());
		// The controller is disposed of before it is replaced, so two controllers are never
		// started at the same time.
		if (controller != null) {
			controller.dispose();
			controller = null;
		}
		controller = new OngoingNotificationController(this);
		controller.start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log2.log("OngoingNotificationService.onStartCommand()");
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (controller != null) {
			controller.dispose();
			controller = null;
		}
		super.onDestroy();
	}
}
