/*
 * Holds MovieClipPlayer tracks by name and shows only the selected track's clip as a child. A name
 * may be selected before its track exists, and addTrack attaches the clip as soon as a track with
 * that name arrives. removeAll, which also runs before the children are disposed, detaches the
 * shown clip, disposes every track and leaves the map null.
 */
package rs.lib.ui3;

import java.util.HashMap;

import rs.lib.Log2;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.SpriteSheet;
import rs.lib.util.CoreUtil;

public class TrackStack extends DisplayObjectContainer {
	private HashMap<String, MovieClipPlayer> tracksByName;
	private boolean frozen = false;
	private String selectedName;
	
	public TrackStack(SpriteSheet[] sss) {
		tracksByName = new HashMap<String, MovieClipPlayer>();
		if (sss != null) {
			addTracks(sss);
		}
	}
	
	@Override
	protected void doBeforeChildrenDispose() {
		removeAll();
	}
	
	public void addTracks(SpriteSheet[] sss) {
		for(int i = 0; i < sss.length; i++) {
			SpriteSheet ss = sss[i];
			MovieClipPlayer track = new MovieClipPlayer(ss);
			addTrack(track);
		}
	}
	
	/**
	 * Null tracks, nameless tracks and a second track with a taken name are logged and ignored, so
	 * the first track under a name is kept.
	 */
	public void addTrack(MovieClipPlayer track) {
		if (track == null) {
			Log2.error("TrackStack.add(), track missing");
			return;
		}
		String name = track.getName();
		if (name == null) {
			Log2.error("TrackStack.add(), name missing, track.mc=" + track.getClip());
			return;
		} 
		MovieClipPlayer t = tracksByName.get(name);
		if (t != null) {
			Log2.error("TrackStack.add(), track is already added, name=" + name);
			return;
		}
		tracksByName.put(name, track);
		if (name.equals(selectedName)) addChild(track.getClip());
	}
	
	public void removeAll() {
		if (tracksByName == null) {
			Log2.error("TrackStack.removeAll(), myNameToTrack==null");
			return;
		}
		MovieClipPlayer track = getSelectedTrack();
		if (track != null) removeChild(track.getClip());
		for(String name : tracksByName.keySet()) {
			MovieClipPlayer t = tracksByName.get(name);
			if (t == null) continue;
			SpriteSheet ss = t.getClip();
			t.dispose();
			ss.setThread(getThread());
		}
		tracksByName.clear();
		// A second removeAll only logs, since the map is gone.
		tracksByName = null;
	}
	
	public void selectTrack(MovieClipPlayer track) {
		selectTrackByName(track.getName());
	}
	
	public MovieClipPlayer selectTrackByName(String name) {
		// While frozen, selection returns null and changes nothing.
		if (frozen) return null;
		// Selecting the current name again changes nothing and returns its track.
		if (CoreUtil.equalsNullSafe(selectedName, name)) return tracksByName.get(selectedName);
		
		if (selectedName != null) {
			MovieClipPlayer t = tracksByName.get(selectedName);
			// If the old name is no longer in the map, the call logs and returns null without
			// changing the selection.
			if (t == null) {
				Log2.error("TrackStack.selectTrackByName(), not found, name=" + selectedName);
				return null;
			}
			// The outgoing track is unpaused and its clip removed before the new one is shown.
			t.setPaused(false);
			removeChild(t.getClip());
		}
		selectedName = name;
		if (selectedName == null) return null;
		MovieClipPlayer track = tracksByName.get(selectedName);
		// An unknown name is still kept as the selection, so a later addTrack with that name shows
		// its track.
		if (track == null) return null;
		addChild(track.getClip());
		return track;
	}

	public MovieClipPlayer getSelectedTrack() {
		return selectedName == null ? null : tracksByName.get(selectedName);
	}

	public MovieClipPlayer getTrackByName(String name) {
		return tracksByName.get(name);
	}

	public MovieClipPlayer getPlayer(String name) {
		return getTrackByName(name);
	}
}
