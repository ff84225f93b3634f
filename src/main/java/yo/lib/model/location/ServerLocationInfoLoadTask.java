/*
 * Downloads a location's details as JSON, asking by id or by coordinates, and merges them into
 * LocationInfoCollection when finished. It must be constructed on the main thread; the request URL
 * is fixed at construction from the request, the server version and the server params.
 * doJsonComplete fails the task on a server error or a missing id. doFinish then either updates
 * the existing LocationInfo and registers newly offered landscapes, or creates and stores a new
 * one. getInfo returns the result after finishing, or null if the task was cancelled or failed.
 */
package yo.lib.model.location;

import android.net.Uri;
import android.support.annotation.MainThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.Log2;
import rs.lib.ObjectMap;
import rs.lib.AppContext;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.util.StringUtil;

import yo.lib.model.server.YoServer;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.stage.landscape.RemoveLandscapeFilesTask;

public class ServerLocationInfoLoadTask extends JsonLoadTask {
	private LocationInfo myInfo;
	private ServerLocationInfoRequest myRequest;
	private final LocationManager myLocationManager;
	
	@MainThread
	public ServerLocationInfoLoadTask (ServerLocationInfoRequest request, LocationManager locationManager) {
		// The URL comes from a static helper because super() must run first; the main-thread check
		// follows and throws for any other thread.
		super(createUrlRequest(request));
		if (AppContext.geti().mainThreadController.getThread() != Thread.currentThread()) throw new RuntimeException("Not main thread");
		myRequest = request;
		myLocationManager = locationManager;
		setLabel("Loading location details...");
	}
	
	@Override
	protected void doStart() {
		if (Log2.isDebug)
			Log2.debug("ServerLocationInfoLoadTask.doStart(), url=" + myUrl);
		
		super.doStart();
	}
	
	@Override
	protected void doJsonComplete(Object raw) {
		// Only an object with an "l" node is a valid answer, so a top-level array is rejected
		// outright.
		if (raw instanceof JSONArray) {
			throw new RuntimeException("JSONArray, myUrl=" + myUrl);
		}
		JSONObject json = (JSONObject)raw;
		// A server-side error, or an id that normalizes to null (absent or ""), ends the task
		// through errorFinish; otherwise done() is called.
		RsError error = findServerSideError(json);
		if (error == null) {
			JSONObject locationNode = JsonUtil.getObject(json, "l", false);
			String id = JsonUtil.getString(locationNode, "id");
			id = LocationUtil.normalizeId(id);
			if (id == null) {
				error = new RsError("error", "id missing in location info response");
			}
		}
		
		if(error != null)
			errorFinish(error);
		else
			done();
	}

	@Override
	protected void doFinish (TaskEvent event) {
		super.doFinish(event);
		LocationInfoCollection collection = LocationInfoCollection.geti();
		if (!myIsNeed){
			String id = myRequest.getId();
			myInfo = collection.get(id);
		}
		else if (!myIsCancelled && myError == null) {
			JSONObject locationNode = JsonUtil.getObject((JSONObject)myJson, "l", false);
			String id = JsonUtil.getString(locationNode, "id");
			id = LocationUtil.normalizeId(id);
			// doJsonComplete already rejected a null id for this same JSON before done() was
			// reached.
			if (id == null) throw new RuntimeException("id is null, url=" + myUrl + "\nlocationNode...\n" + JsonUtil.toJsonString(locationNode));
			LocationInfo lfl = collection.get(id);
			// A known location is updated in place and fully marked in its delta before apply; an
			// unknown one is wrapped and added.
			if (lfl != null) {
				handleServerLocationInfoUpdate(lfl, locationNode);
				lfl.requestDelta().all = true;
				lfl.apply();
			}
			else {
				ServerLocationInfo serverLocationInfo = new ServerLocationInfo(locationNode);
				lfl = new LocationInfo(serverLocationInfo);
				
				collection.put(lfl);
			}
			
			myInfo = lfl;
			
			// The collection is applied first, and the landscape collection is notified
			// afterwards.
			collection.apply();
			LandscapeInfoCollection.geti().dispatchLocalChange();
		}
	}
	
	/****
	 * Process "landscapes" object in location json node.
	 * Create new dynamic landscapes if need.
	 * Delete dynamic landscapes changed on server side (invalidate landscape cache for it and remove from local storage if was dynamic)
	 */
	private void handleServerLocationInfoUpdate (LocationInfo locationInfo, JSONObject locationJson) {
		
		// The old items must be captured before readServerNode replaces the array; otherwise old
		// and new could not be compared.
		ServerLocationInfo.LandscapeItem[] oldLandscapeItems = locationInfo.getServerInfo().getLandscapeItems();
		List<ServerLocationInfo.LandscapeItem> oldItems = Collections.emptyList();
		if (oldLandscapeItems != null) {
			oldItems= Arrays.asList(oldLandscapeItems);
		}
		
		locationInfo.getServerInfo().readServerNode(locationJson);
		ServerLocationInfo.LandscapeItem[] landscapeItems = locationInfo.getServerInfo().getLandscapeItems();
		// No landscapes from the server means nothing to compare, so no signals are sent.
		if (landscapeItems == null) return;
		
		boolean hasHomeLandscapeChange = false;
		
		List<String> vanishedLandscapeUrls = new ArrayList<String>();
		List<LandscapeInfo> createdLandscapes = new ArrayList<LandscapeInfo>();
		LandscapeInfoCollection landscapeInfoCollection = LandscapeInfoCollection.geti(); 
		for (int i = 0; i < landscapeItems.length; i++) {
			ServerLocationInfo.LandscapeItem item = landscapeItems[i];
			// Each landscape URL is a fixed base followed by "/l/" and the item's shortId.
			String landscapeUrl = "http://landscape.weatherapp.example" + String.format("/l/%s", item.shortId);
			// Matches by shortId. For example, old "abc" v1 and new "abc" v2 puts the URL on the
			// removal list, while a new "xyz" with no old match becomes a new landscape.
			int oldIndex = oldItems.indexOf(item);
			if (oldIndex >= 0) {
				ServerLocationInfo.LandscapeItem oldItem = oldItems.get(oldIndex);
				//look at versions (landscape may be updated)
				if (oldItem.version < item.version) {
					vanishedLandscapeUrls.add(landscapeUrl);
				}
			}
			else {
				//skip if there is local one
				if (landscapeInfoCollection.getLocalInfo(landscapeUrl) != null) continue;
				//it is new landscape
				LandscapeInfo li = landscapeInfoCollection.get(landscapeUrl);
				if (li == null) {
					//not found, create and register one
					li = new LandscapeInfo(Uri.parse(landscapeUrl));
					createdLandscapes.add(li);
					landscapeInfoCollection.put(li);
				}
				LocalLandscapeInfo linfo = new LocalLandscapeInfo(landscapeUrl);
				linfo.setNew(true);
				
				// Landscapes that are new to the home location are left unnotified, and the flag
				// triggers an extra local-change dispatch below.
				if (myLocationManager.resolveHomeId().equals(locationInfo.getId())) {
					linfo.setNotified(false);
					hasHomeLandscapeChange = true;
				}
				
				li.setLocalInfo(linfo);
			}
		}
		
		// Counts only landscapes created in the collection, so new items already registered there
		// are not included.
		log("doFinish: %d new landscapes, %d updated", createdLandscapes.size(), vanishedLandscapeUrls.size());
		if (!vanishedLandscapeUrls.isEmpty() || !createdLandscapes.isEmpty()) {
			locationInfo.getServerInfo().dispatchChange();
		}
		if (!vanishedLandscapeUrls.isEmpty()) {
			// Files of landscapes whose version increased are deleted, so they can be fetched
			// again.
			new RemoveLandscapeFilesTask(vanishedLandscapeUrls).start();
		}
		if (hasHomeLandscapeChange) {
			LandscapeInfoCollection.geti().dispatchLocalChange();
		}
		
	}
	
	/**
	 * Version 0 sends no version and asks for detail=full. Version 1 sends version=1 and
	 * detail=full. Version 2 or higher sends the version and a normalized lang, without detail. An
	 * id takes precedence over coordinates and is URI-encoded; when neither is set, this is logged
	 * and the query goes out without either. Forced updates add a hex time value as no_cache, and
	 * the server params are appended as they are.
	 */
	private static String createUrlRequest(ServerLocationInfoRequest absRequest) {
		YoServer server = YoServer.geti();
		StringBuilder sb = new StringBuilder();
		sb.append(server.getServerScriptUrl());
		sb.append("?").append("request=world");
		int version = YoServer.geti().version;
		if (version != 0) {
			sb.append("&version=" + version);
		}
		if (version < 2) {
			sb.append("&detail=full");
		}
		
		String id = absRequest.getId();
		if (id != null) {
			String enid = Uri.encode(id);
			sb.append("&id=").append(enid);
		}
		
		else if (absRequest.haveCoordinates()) {
			sb.append("&lat=").append(LocationManager.formatEarthCoordinate(absRequest.getLatitude()));
			sb.append("&lon=").append(LocationManager.formatEarthCoordinate(absRequest.getLongitude()));
		}
		else {
			Log2.severe("poor ServerLocationInfoRequest");
		}
		
		if (absRequest.isForceUpdate()) {
			String nocache = StringUtil.currentTimeHex(); 
			sb.append("&no_cache=").append(nocache);
		}
		
		ObjectMap params = server.getParams();
		for (Object key: params.keys()) {
			sb.append("&").append(key).append("=").append(params.get(key));
		}
		
		if (version >= 2) {
			String locale = RsLocale.getCurrentLocale();
			locale = RsLocale.normalizeLocale(locale);
			if (locale != null) sb.append("&lang=" + locale);
		}
		
		return sb.toString();
	}
	
	
	@Override
	protected void log(String message, Object... args) {
		// Writes under the "Task" tag with the task's own toString as a prefix, then passes the
		// message on to the base logger.
		Log2.log("Task", super.toString() + "::" + message, args);
		super.log(message, args);
	}

	public LocationInfo getInfo() {
		return myInfo;
	}

	public ServerLocationInfoRequest getRequest() {
		return myRequest;
	}
}
