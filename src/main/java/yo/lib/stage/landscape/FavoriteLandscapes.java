package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;

/**
 * Collection of "favorite" landscapes and details like which one is the "default".
 */
public class FavoriteLandscapes {
	/**
	 * Ids keep insertion order and add() refuses duplicates.
	 */
	private ArrayList<String> myIds = new ArrayList<String>();
	private String myDefaultId;
	private FavoriteLandscapesDelta myDelta;
	public Signal onChange = new Signal();
	
	/**
	 * Returns view to the current favorite ids collection.
	 */
	public ArrayList<String> getIds() {
		return myIds;
	}
	
	/**
	 * Completely cleans up the collection.
	 */
	public void clear() {
		// Replaces the list, so a list obtained earlier from getIds() no longer tracks this
		// collection.
		myIds = new ArrayList<String>();
		invalidate();
	}
	
	/**
	 * Adds landscape id to the collection and signals that change happened.
	 * @param id
	 */
	public void add(String id) {
		// Duplicate ids are logged and ignored, and no delta is recorded.
		if (myIds.indexOf(id) != -1) {
			Log2.warn("FavoriteLandscapes.add(), landscape instanceof already added, id=" + id + ", add skipped");
			return;
		}
		myIds.add(id);
		invalidate();
	}
	
	/**
	 * Removes id from the collection.
	 * @param id
	 */
	public void remove(String id) {
		int i = myIds.indexOf(id);
		// Removing an unknown id is logged and ignored, and no delta is recorded.
		if (i == -1) {
			Log2.warn("FavoriteLandscapes.remove(), landscape missing, id=" + id + ", remove skipped");			
			return;
		}
		myIds.remove(i);
		invalidate();
	}
	
	/**
	 * Updates the default landscape id.
	 * @param id
	 */
	public void setDefaultId(String id) {
		// Always marks a change, even when the id is unchanged or null.
		myDefaultId = id;
		invalidate();
	}
	
	public String getDefaultId() {
		return myDefaultId;
	}
	
	/**
	 * Dispatches change event if any of the values were updated.
	 */
	public void apply() {
		if (myDelta == null) return;
		ValueEvent e = new ValueEvent("change", myDelta);
		// The delta is cleared before dispatch, so listeners that change the collection start a
		// new delta instead of editing the one being sent.
		myDelta = null;
		onChange.dispatch(e);
	}
	
	/**
	 * Returns current landscape delta or initializes a new one.
	 */
	public FavoriteLandscapesDelta requestDelta() {
		if (myDelta == null) myDelta = new FavoriteLandscapesDelta();
		return myDelta;
	}
	
	/**
	 * Only a whole-collection change is recorded; there is no per-id delta.
	 */
	public void invalidate() {
		requestDelta().all = true;
	}
	
	/**
	 * Returns true if the landscapeId is in the collection, otherwise false.
	 * @param landscapeId
	 */
	public boolean have(String landscapeId) {
		return myIds.indexOf(landscapeId) != -1; 
	}
}
