/*
 * Holds the metadata of one landscape (type, name, photo credits, sky and horizon settings,
 * rotation, per-orientation pivot and size, depth and parallax data) and converts it to and from
 * JSON. Every save path builds a fresh JSONObject through writeJson and then hands it to JsonUtil
 * to produce a file, a stream or a string. Every load path parses JSON and feeds it to readJson,
 * which overwrites each field it covers. writeJson, readJson and many accessors are synchronized
 * on the instance, so a whole-object read or write does not interleave with those accessors.
 * OrientationInfo is the nested value stored separately for landscape and portrait display.
 */
package yo.lib.stage.landscape;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.FloatRange;
import rs.lib.Log2;
import rs.lib.json.JsonUtil;
import rs.lib.render.Point2;
import rs.lib.render.Vec2;
import rs.lib.util.CoreUtil;
import rs.lib.util.StringUtil;

public class LandscapeManifest {
	/**
	 * Format version given to new manifests; isOutlineBlurRequired treats any lower format as
	 * needing outline blur.
	 */
	public static final int CURRENT_FORMAT_VERSION = 2;
	/**
	 * Default for myVersion, and the value readJson uses for formatVersion when that key is
	 * absent.
	 */
	public static final int DEFAULT_VERSION = 1;
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_WIDTH = "width";
	public static final String KEY_UNDISCLOSED_SIZE = "undisclosedSize";
	private String myDescription;
	private String myPhotoAuthor;
	private String myPhotoUrl;
	private String myPhotoSource;
	private OrientationInfo myLandscapeInfo;
	private OrientationInfo myPortraitInfo;
	private boolean myWantSky;
	private int myVersion = DEFAULT_VERSION;
	/**
	 * 1 - initial version
	 * 2 - current version
	 */
	private int myFormatVersion = CURRENT_FORMAT_VERSION;
	private String myType = null;
	private String myName = null;
	/**
	 * -1 marks width and height as unknown; readJson falls back to the same -1 when a key is
	 * absent.
	 */
	private int myWidth = -1;
	private int myHeight = -1;
	private FloatRange mySkyLevelRange;
	/**
	 * -1 means unset: isHorizonLevelSet tests for it, and writeJson then omits the key.
	 */
	private int myHorizonLevel = -1;
	private int myHudConflictLevel = -1;
	private FloatRange myPortraitXRange;
	private boolean myAllowPublish;
	private int myRotation;
	private boolean myIsOutlineBlurRequired = false;
	private DepthInfo myDepthInfo;
	private ParallaxInfo myParallaxInfo;

	/**
	 * Sky is wanted until a setter or readJson says otherwise.
	 */
	public LandscapeManifest() {
		myWantSky = true;
	}

	public void saveJson(File file) throws IOException {
		JSONObject json = new JSONObject();
		writeJson(json);
		JsonUtil.writeToFile(file, json);
	}

	public void saveJson(OutputStream outputStream) {
		JSONObject json = new JSONObject();
		writeJson(json);
		JsonUtil.write(outputStream, json);
	}

	/**
	 * Parses the whole stream into one JSONObject and fills a new manifest; readJson throws the
	 * unchecked LandscapeFormatException when type is absent.
	 */
	public static LandscapeManifest loadJson(String fileName, InputStream stream) throws IOException, JSONException {
		JSONObject json = JsonUtil.readJson(stream);
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.readJson(json);
		return manifest;
	}

	public String serializeToString() {
		JSONObject json = new JSONObject();
		writeJson(json);
		return JsonUtil.toJsonString(json);
	}

	/**
	 * On malformed JSON the error is logged and the manifest keeps its current values; a missing
	 * type still throws LandscapeFormatException from readJson, which is not caught here.
	 */
	public void deserialize(String serializedString) {
		JSONObject json;
		try {
			json = new JSONObject(serializedString);
		} catch (JSONException e) {
			Log2.logException(e);
			return;
		}
		readJson(json);
	}

	public String getDescription() {
		return myDescription;
	}

	public String getPhotoSource() {
		return myPhotoSource;
	}

	/**
	 * The id key always gets the same fixed literal, not a stored id. portraitXRange and
	 * horizonLevel are written only when set, and each orientation block only when non-null.
	 * Width, height, hudConflictLevel, skyLevelRange, depth and parallax data are read by readJson
	 * but get no key here.
	 */
	public synchronized void writeJson(JSONObject json) {
		JsonUtil.putString(json, "id", "#missing-on-purpose");
		JsonUtil.putInt(json, "version", myVersion);
		JsonUtil.putInt(json, "formatVersion", myFormatVersion);
		JsonUtil.putString(json, "photoAuthor", myPhotoAuthor);
		JsonUtil.putString(json, "photoUrl", myPhotoUrl);
		JsonUtil.putInt(json, "rotation", myRotation);
		JsonUtil.putString(json, "type", myType);
		JsonUtil.putString(json, "name", myName);
		JsonUtil.putString(json, "photoSource", myPhotoSource);
		JsonUtil.putString(json, "description", myDescription);
		JsonUtil.putBoolean(json, "wantSky", myWantSky);
		if (myPortraitXRange != null) {
			JSONObject portraitXRangeJson = JsonUtil.replaceObject(json, "portraitXRange");
			JsonUtil.putDouble(portraitXRangeJson, "min", myPortraitXRange.getMin());
			JsonUtil.putDouble(portraitXRangeJson, "max", myPortraitXRange.getMax());
		}
		if (myHorizonLevel != -1) {
			JsonUtil.putInt(json, "horizonLevel", myHorizonLevel);
		}
		JsonUtil.putBoolean(json, "allowPublish", myAllowPublish);
		JsonUtil.putBoolean(json, "outlineBlurRequired", myIsOutlineBlurRequired);

		OrientationInfo i = getLandscapeInfo();
		if (i != null) writeOrientationJson(i, json, "landscape");
		i = getPortraitInfo();
		if (i != null) writeOrientationJson(i, json, "portrait");

	}

	/**
	 * A null object leaves every field untouched. Type is checked before any field is assigned, so
	 * a LandscapeFormatException leaves the manifest as it was. After that check, each covered
	 * field is overwritten, and absent keys reset to their defaults instead of keeping earlier
	 * values.
	 */
	public synchronized void readJson(JSONObject json) {
		if (json == null) {
			return;
		}
		JsonUtil.getString(json, "id");
		String type = JsonUtil.getString(json, "type");
		if (type == null) {
			throw new LandscapeFormatException("no_type");
		}
		String name = JsonUtil.getString(json, "name");
		String description = JsonUtil.getString(json, "description");
		// Missing description and photo source become empty strings, so after a successful read
		// their getters return non-null.
		myDescription = description == null ? "" : description;
		String photoSource = JsonUtil.getString(json, "photoSource");
		myPhotoSource = photoSource == null? "" : photoSource;
		myPhotoAuthor = JsonUtil.getString(json, "photoAuthor", "");
		myPhotoUrl = JsonUtil.getString(json, "photoUrl", "");
		myName = name;
		myType = type;
		myWantSky = true;
		// wantSky takes precedence; a manifest with only hasSky uses that key, and with neither
		// key the value is true.
		if (json.has("wantSky")) {
			myWantSky = JsonUtil.getBoolean(json, "wantSky", true);	
		}
		else {
			myWantSky = JsonUtil.getBoolean(json, "hasSky", true);
		}
		myRotation = JsonUtil.getInt(json, "rotation", 0);
		myHorizonLevel = JsonUtil.getInt(json, "horizonLevel", -1);
		myHudConflictLevel = JsonUtil.getInt(json, "hudConflictLevel", -1);
		myWidth = JsonUtil.getInt(json, KEY_WIDTH, -1);
		myHeight = JsonUtil.getInt(json, "height", -1);
		mySkyLevelRange = parseRange(JsonUtil.getObject(json, "skyLevelRange"));
		myPortraitXRange = parseRange(JsonUtil.getObject(json, "portraitXRange"));
		myAllowPublish = JsonUtil.getBoolean(json, "allowPublish", false);
		myVersion = JsonUtil.getInt(json, "version", DEFAULT_VERSION);
		// Defaults to 1, not CURRENT_FORMAT_VERSION. A manifest without this key therefore counts
		// as format 1, and isOutlineBlurRequired returns true for it.
		myFormatVersion = JsonUtil.getInt(json, "formatVersion", DEFAULT_VERSION);
		myIsOutlineBlurRequired = JsonUtil.getBoolean(json, "outlineBlurRequired", false);

		// Each orientation, depth and parallax block becomes null when its key is absent,
		// replacing any earlier value.
		myPortraitInfo = readOrientationJson(json, "portrait");
		myLandscapeInfo = readOrientationJson(json, "landscape");
		myDepthInfo = readDepthMapJson(json, "depthMap");
		myParallaxInfo = readParallaxMapJson(json, "parallaxMap");
	}

	public synchronized String getType() {
		return myType;
	}

	public synchronized void setType(String value) {
		if (CoreUtil.isEqual(myType, value)) return;
		myType = value;
	}

	public synchronized String getName() {
		return myName;	
	}

	public synchronized void setName(String value) {
		if (CoreUtil.isEqual(myName, value)) return;
		myName = value;
	}

	public synchronized void setWantSky(boolean value) {
		myWantSky = value;
	}

	public synchronized boolean wantSky() {
		return myWantSky;
	}

	public synchronized int getWidth() {
		return myWidth;
	}

	public synchronized void setWidth(int value) {
		if (myWidth == value) return;
		myWidth = value;
	}

	public synchronized int getHeight() {
		return myHeight;
	}

	public synchronized void setHeight(int value) {
		if (myHeight == value) return;
		myHeight = value;
	}

	public synchronized FloatRange getSkyLevelRange() {
		return mySkyLevelRange;
	}

	public synchronized void setPortraitXRange(FloatRange value) {
		myPortraitXRange = value;
	}

	public synchronized FloatRange getPortraitXRange() {
		return myPortraitXRange;
	}

	public synchronized void setHorizonLevel(int value) {
		myHorizonLevel = value;
	}

	public synchronized int getHorizonLevel() {
		return myHorizonLevel;
	}

	public synchronized int getHudConflictLevel() {
		return myHudConflictLevel;
	}

	/**
	 * Returns null when the object is absent or when either bound reads as NaN; for example
	 * {min:0.2, max:0.6} becomes FloatRange(0.2, 0.6).
	 */
	private synchronized FloatRange parseRange(JSONObject json) {
		if (json == null) return null;
		float min = JsonUtil.getFloat(json, "min");
		float max = JsonUtil.getFloat(json, "max");
		if (Float.isNaN(min) || Float.isNaN(max)) return null;
		return new FloatRange(min, max);
	}

	public synchronized boolean isHorizonLevelSet() {
		return myHorizonLevel != -1;
	}

	public void resetHorizonLevel() {
		myHorizonLevel = -1;
	}

	/**
	 * Clears both orientation blocks, so the next writeJson emits neither a landscape nor a
	 * portrait key.
	 */
	public synchronized void resetDisplayModeParams() {
		myLandscapeInfo = null;
		myPortraitInfo = null;
	}

	public synchronized void setDescription(String description) {
		myDescription = description;
	}

	public synchronized void setPhotoSource(String photoSource) {
		myPhotoSource = photoSource;
	}

	/**
	 * Pivot and undisclosed size are rounded to ints on write; for example pivot (120.6, 340.4) is
	 * stored as (121, 340).
	 */
	private void writeOrientationJson(OrientationInfo info, JSONObject json, String fieldName) {
		JSONObject orientationJson = JsonUtil.replaceObject(json, fieldName);
		JSONObject pivotJson = JsonUtil.replaceObject(orientationJson, "pivot");
		JsonUtil.putInt(pivotJson,"x", Math.round(info.getPivot().x));
		JsonUtil.putInt(pivotJson,"y", Math.round(info.getPivot().y));
		// A NaN width aborts the whole writeJson with a RuntimeException. By then the pivot is
		// already in the target object.
		if (Float.isNaN(info.getUndisclosedSize().x)) {
			RuntimeException e = new RuntimeException("width missing");
			throw e;
		}
		else {
			JSONObject undisclosedSizeJson = JsonUtil.replaceObject(orientationJson, KEY_UNDISCLOSED_SIZE);
			JsonUtil.putInt(undisclosedSizeJson, KEY_WIDTH, Math.round(info.getUndisclosedSize().x));
			JsonUtil.putInt(undisclosedSizeJson, KEY_HEIGHT, Math.round(info.getUndisclosedSize().y));
		}
	}

	/**
	 * Returns null when the block is absent. It also returns null, after logging, when the block
	 * lacks undisclosedSize or its width. Otherwise the pivot is read as ints and the size values
	 * are rounded.
	 */
	private OrientationInfo readOrientationJson(JSONObject parent, String fieldName) {
		JSONObject json = JsonUtil.getObject(parent, fieldName);
		OrientationInfo info = null;
		if (json != null) {
			JSONObject pivotJson = JsonUtil.getObject(json, "pivot");
			info = new OrientationInfo();
			info.setPivot(new Point2(JsonUtil.getInt(pivotJson,"x"), JsonUtil.getInt(pivotJson,"y")));
			JSONObject undisclosedSizeJson = JsonUtil.getObject(json, KEY_UNDISCLOSED_SIZE);
			Vec2 undisclosedSize = new Vec2();
			if (undisclosedSizeJson == null || !undisclosedSizeJson.has(KEY_WIDTH)){
				Log2.logError("width missing");
				Log2.logValue("LandscapeInfo, read undisclosed-width", "pivot.x="+info.getPivot().x);
				info = null;
			}
			else {
				undisclosedSize.x = Math.round(JsonUtil.getFloat(undisclosedSizeJson, KEY_WIDTH));
				undisclosedSize.y = Math.round(JsonUtil.getFloat(undisclosedSizeJson, KEY_HEIGHT));
				info.setUndisclosedSize(undisclosedSize);
			}
		}
		return info;
	}

	/**
	 * Returns null when the key is absent; otherwise DepthInfo parses the nested object itself.
	 * readParallaxMapJson below follows the same pattern.
	 */
	private DepthInfo readDepthMapJson(JSONObject parent, String fieldName){
		JSONObject json = JsonUtil.getObject(parent, fieldName);
		if (json == null) {
			return null;
		}
		DepthInfo info = new DepthInfo();
		info.readJson(json);
		return info;
	}

	private ParallaxInfo readParallaxMapJson(JSONObject parent, String fieldName){
		JSONObject json = JsonUtil.getObject(parent, fieldName);
		if (json == null) {
			return null;
		}
		ParallaxInfo info = new ParallaxInfo();
		info.readJson(json);
		return info;
	}

	public synchronized OrientationInfo getPortraitInfo() {
		return myPortraitInfo;
	}

	public synchronized OrientationInfo getLandscapeInfo() {
		return myLandscapeInfo;
	}

	public synchronized void setPortraitInfo(OrientationInfo value) {
		myPortraitInfo = value;
	}

	public synchronized void setLandscapeInfo(OrientationInfo value) {
		myLandscapeInfo = value;
	}

	/**
	 * Hex string of the current time in milliseconds.
	 */
	public static String generateUid() {
		Date now = new Date();
		return StringUtil.toHex(now.getTime());
	}

	public boolean isAllowPublish() {
		return myAllowPublish;
	}

	public void setAllowPublish(boolean isAllowPublish) {
		myAllowPublish = isAllowPublish;
	}

	public int getRotation() {
		return myRotation;
	}

	public void setRotation(int rotation) {
		myRotation = rotation;
	}

	/**
	 * Applies a single wrap after adding d: 350 + 20 = 370 becomes 10, and 10 - 30 = -20 becomes
	 * 340. A result of exactly 360 stays 360.
	 */
	public void rotate(int d) {
		myRotation += d;
		if (myRotation > 360) myRotation -= 360; else
			if (myRotation < 0) myRotation += 360;
	}

	public String getPhotoAuthor() {
		return myPhotoAuthor;
	}

	public void setPhotoAuthor(String photoAuthor) {
		myPhotoAuthor = photoAuthor;
	}

	public String getPhotoUrl() {
		return myPhotoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		myPhotoUrl = photoUrl;
	}

	/**
	 * Formats older than CURRENT_FORMAT_VERSION always report true and ignore the stored flag. For
	 * example, a manifest read without formatVersion gets format 1, so this returns true even if
	 * outlineBlurRequired was false.
	 */
	public boolean isOutlineBlurRequired() {
		if (myFormatVersion < CURRENT_FORMAT_VERSION) return true;
		return myIsOutlineBlurRequired;
	}

	public void setOutlineBlurRequired(boolean value) {
		if (myIsOutlineBlurRequired == value) return;
		myIsOutlineBlurRequired = value;
	}

	@Nullable
	public DepthInfo getDepthInfo() {
		return myDepthInfo;
	}

	@Nullable
	public ParallaxInfo getParallaxInfo(){
		return myParallaxInfo;
	}

	@Override
	public synchronized String toString() {
		return String.format("name=%s, type=%s", myName, myType);
	}

	/**
	 * Unchecked, so callers of loadJson, readJson and deserialize receive it without declaring it.
	 */
	public static class LandscapeFormatException extends RuntimeException {
		public LandscapeFormatException(String message) {
			super(message);
		}
	}

	/**
	 * Pivot point is a point in which the person stands at the horizon on the landscape
	 */
	public static class OrientationInfo implements Cloneable {
		/**
		 * toString and equals dereference the pivot and size, so both must be set before those
		 * calls.
		 */
		private Point2 myPivot;
		private Vec2 myUndisclosedSize;

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		/**
		 * Shallow copy through Object.clone: the copy shares the same Point2 and Vec2 instances
		 * with the original, so mutating one's pivot or size changes the other's.
		 */
		public OrientationInfo copy() {
			Object copy;
			try {
				copy = clone();
			}
			catch (CloneNotSupportedException e) {
				copy = null;
			}
			return (OrientationInfo)copy;
		}

		public Point2 getPivot() {
			return myPivot;
		}

		public void setPivot(Point2 value) {
			myPivot = value;
		}

		@Override
		public String toString() {
			return String.format(Locale.US, "pivotX=%f, pivotY=%f", myPivot.x, myPivot.y);
		}

		public Vec2 getUndisclosedSize() {
			return myUndisclosedSize;
		}

		public void setUndisclosedSize(Vec2 value) {
			myUndisclosedSize = value;
		}

		@Override
		public boolean equals(Object o) {
			// Compares rounded coordinates, matching the ints written to JSON; pivot x values 9.6
			// and 10.4 both round to 10 and count as equal.
			if (o instanceof OrientationInfo) {
				OrientationInfo that = (OrientationInfo)o;
				return (this == o) || (Math.round(myPivot.x) == Math.round(that.myPivot.x) &&
					Math.round(myPivot.y) == Math.round(that.myPivot.y) &&
					Math.round(myUndisclosedSize.y) == Math.round(that.myUndisclosedSize.y) &&
					Math.round(myUndisclosedSize.x) == Math.round( that.myUndisclosedSize.x));
			}
			else return false;
		}
	}
}
