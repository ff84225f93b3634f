/*
 * Builds a two-step task for one landscape id. The first step downloads the manifest file from the
 * remote server into a per-landscape directory. The second step reads it from that directory with
 * LandscapeManifestDiskLoadTask. When the disk step succeeds, the manifest and local path are
 * stored in the shared LandscapeInfoCollection entry for this id, which is created if needed.
 * LandscapeManager is told when the task starts and when it finishes.
 */
package yo.lib.stage.landscape;

import android.net.Uri;
import android.support.annotation.NonNull;

import rs.lib.AppContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import yo.lib.stage.landscape.photo.PhotoLandscape;

/**
 * Loads landscape manifest file for newly downloaded landscape.
 * First downloads the landscape.
 * Then runs {@link LandscapeManifestDiskLoadTask} for loading from disk.
 */
public class LandscapeManifestLoadTask extends CompositeTask {
	@NonNull
	private String landscapeId;

	public LandscapeManifestLoadTask(@NonNull String landscapeId) {
		this.landscapeId = landscapeId;
		addTasks();
	}

	private void addTasks() {
		// 1. Download landscape
		Uri remoteUrl = PhotoLandscape.composeRemoteServerFileUrl(landscapeId, "landscape.ywlj");
		// The short id names both the download target and the local directory, so the two steps
		// refer to the same place.
		String shortId = PhotoLandscape.parseShortId(landscapeId);
		LandscapeFileDownloadTask downloadTask = new LandscapeFileDownloadTask(remoteUrl, shortId);
		add(downloadTask, false, "successive");

		// 2. Load manifest from disk
		Uri localUrl = Uri.parse("file://" + LandscapeFileDownloadTask.getLandscapeDownloadDir(
				AppContext.getInstance().getDirectoryStore(), shortId).getAbsolutePath());
		LandscapeManifestDiskLoadTask manifestTask = new LandscapeManifestDiskLoadTask(localUrl);
		// Only a successful disk load updates the collection; a failure leaves any existing
		// LandscapeInfo unchanged.
		manifestTask.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				LandscapeManifestDiskLoadTask manifestTask = (LandscapeManifestDiskLoadTask) ((TaskEvent) e).getTask();
				if (manifestTask.isSuccess()) {
					LandscapeManifest manifest = manifestTask.getResult();
					onManifestLoaded(manifest, manifestTask.getUrl());
				}
			}
		});
		add(manifestTask, false, "successive");
	}

	private void onManifestLoaded(LandscapeManifest manifest, Uri landscapeUri) {
		LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
		LandscapeInfo info = infoCollection.get(landscapeId);
		if (info == null) {
			info = new LandscapeInfo(Uri.parse(landscapeId));
			infoCollection.put(info);
		}
		info.setManifest(manifest);
		String localPath = landscapeUri.toString().replace("file://", "");
		info.setLocalPath(localPath);
	}

	@Override
	protected void doStart() {
		// The manager is notified before super.doStart starts the child tasks.
		LandscapeManager.geti().onManifestTaskStarted(this);
		super.doStart();
	}

	@NonNull
	public String getLandscapeId() {
		return landscapeId;
	}

	@Override
	protected void doFinish(TaskEvent event) {
		LandscapeManager.geti().onManifestTaskFinish(this);
	}
}
