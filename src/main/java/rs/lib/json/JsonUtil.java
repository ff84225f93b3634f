/*
 * Static helpers over org.json trees. getValue resolves slash-separated paths and, on request,
 * creates missing nodes; getObject, getArray, getStringByPath, replaceObject and removeByPath
 * build on it. Typed getters fall back to defaults instead of throwing, and most putters skip a
 * null parent. Further methods read and write JSON through streams, files and platform assets.
 * JSONException is mostly caught and logged through Log2, with null or a default returned, so
 * callers test results rather than catch.
 */
package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.util.CoreUtil;
import rs.lib.util.PathUtil;

public class JsonUtil {

	
	
	/**
	 * Looks up without creating, so a missing node returns null.
	 */
	public static JSONArray getArray (JSONObject parent, String path) {
		return getArray(parent, path, false);
	}
	
	
	
	/**
	 * The requested node can be an array of objects, a single object or a null.
	 * If null then you can create a new node with create parameter. It's created inside the parent.
	 * If a single object then the new array is created, the object put in and the array returned.
	 */
	public static JSONArray getArray (JSONObject parent, String path, boolean create) {
		// A path with "/" is resolved through getValue; a newly created array is put under the whole path as a key.
		Object child = getValue(parent, path);
		JSONArray result = null;
		// A single object is wrapped in a one-element array and written back over its key, so
		// later calls see an array: {"item":{"id":1}} with path "item" becomes
		// {"item":[{"id":1}]}.
		if (child instanceof JSONObject) {
			JSONArray array = new JSONArray(); 
			array.put(child);
			result = array;
			try {
				// For a nested path the owner is the object at the prefix: for "a/b/c" the array
				// is stored in getValue(parent, "a/b") under "c".
				JSONObject owner = path.indexOf("/") == -1 ? parent : (JSONObject)getValue(parent, path.substring(0, path.lastIndexOf("/")));
				owner.put(path.substring(path.lastIndexOf("/") + 1), result);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
		else if (child instanceof JSONArray)
			result = (JSONArray)child;
		else if (child != null) throw new RuntimeException("unexpected, name=" + path + ", parent...\n" + toJsonString(parent));
		else if (!create) result = null;
		else {
			result = new JSONArray();
			try {
				parent.put(path, result);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
		return result;
	}
	
	
	
	
	public static JSONObject getObject (JSONObject parent, String path) {
		return getObject(parent, path, false);
	}
	

	
	public static JSONObject getObject (JSONObject parent, String path, boolean create) {
		// With create, missing nodes are made as JSONObjects, so null comes back only when a
		// non-object value sits on the path.
		Object object = getValue(parent, path, create);
		JSONObject result = null;
		if (object == null) result = null;
		else if (object instanceof JSONObject) result = (JSONObject)object;
		else {
			Log2.warn("child is not a JSONObject, path=" + path + ", parent...\n" + toJsonString(parent));
			result = null;
		}
		return result;
	}
	
	public static JSONObject getJson(JSONObject parent, String path) {
		return getObject(parent, path);
	}

	public static JSONObject getJson(JSONObject parent, String path, boolean create) {
		return getObject(parent, path, create);
	}

	/**
	 * The plain value at parent/path/key as a string; null when it is missing or is an object or an array.
	 */
	public static String getStringByPath(JSONObject parent, String path, String key) {
		Object value = getValue(parent, path + "/" + key);
		// JSONObject.NULL is excluded so that a JSON null yields Java null rather than the text
		// "null".
		if (value == null || value == JSONObject.NULL || value instanceof JSONObject || value instanceof JSONArray) return null;
		return String.valueOf(value);
	}

	public static Object getValue(JSONObject container, String path) {
		return getValue(container, path, false);
	}
	
	/**
	 * Returns the value at the given slash-separated path inside the container, for example "start/name".
	 * With create set, missing nodes are created as JSONObjects. A null path returns the container itself.
	 * 
	 * @return object corresponding to the path
	 */
	public static Object getValue(JSONObject container, String path, boolean create) {
		// The result starts as the container, which is why a null path returns the container
		// itself.
		Object myResult = container;
		JSONObject myJson = container; 
		if (myJson == null) myResult = null;
		else {
			try {
				if (path != null) {
					if (path.indexOf("/") == -1) {
						if (myJson.has(path)) myResult = myJson.get(path);
						else myResult = null;
						if (myResult == null && create) {
							myResult = new JSONObject();
							myJson.put(path, myResult);
						}
					}
					else {
						// Example: "start/name" on {"start":{"name":"x"}} steps into the "start"
						// object and returns "x" from the last segment as it is. Trailing empty
						// segments are dropped by split, so "a/" behaves like "a".
						String[] pathParts = path.split("/");
						JSONObject node = myJson;
						String part = null;
						for (int i = 0; i < pathParts.length; i++) {
							part = pathParts[i];
							if (node.has(part)) myResult = node.get(part);
							else myResult = null;
							if (myResult == null && create) {
								myResult = new JSONObject();
								node.put(part, myResult);
							}
							if (myResult == null) {
								myResult = null;
								break;
							}
							// Every segment before the last must be a JSONObject; otherwise the
							// lookup warns and returns null, even with create.
							if (i != pathParts.length - 1) {
								if (myResult instanceof JSONObject) node = (JSONObject)myResult;
								else {
									Log2.warn("node is not JSONObject, path=" + part);
									myResult = null;
									break;
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				// A JSONException during lookup or creation is logged, and null is returned.
				Log2.warn(CoreUtil.stackTraceToString(e));
				myResult = null;
			}
		}
		return myResult;
	}

	
	
	/**
	 * Finds an object in array by matching a specified attribute value
	 */
	public static JSONObject findObject(JSONArray array, String attribute, String target) {
		JSONObject jsonObject = null;
		if (array == null || target == null) return null;
		int len = array.length();
		String value = null;
		for (int i = 0; i < len; i++) {
			try {
				// Elements are cast to JSONObject; any JSONException is logged and stops the
				// search, returning null.
				jsonObject = (JSONObject)array.get(i);
				if (jsonObject.has(attribute)) {
					value = jsonObject.getString(attribute);
					if (target.equals(value)) return jsonObject;
				}
			} catch (JSONException e) {
				Log2.logException(e);
				break;
			}
		}
		return null;
	}

	/**
	 * True when the object has at least one key; the object must not be null.
	 */
	public static Boolean hasKeys(JSONObject object) {
		Iterator iterator = object.keys();
		Boolean result = iterator.hasNext() ? true : false;
		return result;
	}

	
	
	public static String getString(JSONObject parent, String key) {
		return getString(parent, key, null);
	}
	
	
	/**
	 * def is returned when parent is null, the key is missing, or getString throws.
	 */
	public static String getString(JSONObject parent, String key, String def) {
		String result = def;
		if (parent != null && parent.has(key)) {
			try {
				result = parent.getString(key);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
		return result;
	}

	
	public static float getFloat(JSONObject parent, String key) {
		return getFloat(parent, key, Float.NaN);
	}

	
	public static float getFloat(JSONObject parent, String key, float def) {
		float result = def; 
		try {
			// The value is read as a string and passed to CoreUtil.parseFloatOrNaN; a
			// JSONException yields NaN rather than def.
			if (parent != null && parent.has(key)) result = CoreUtil.parseFloatOrNaN(parent.getString(key));
		} catch (JSONException e) {
			Log2.logException(e);
			result = Float.NaN; 
		}
		return result;
	}

	
	public static double getDouble(JSONObject parent, String key) {
		// Parsing goes through the same float parser as getFloat, so the result carries only float
		// precision.
		double result = Double.NaN; 
		if (parent != null && parent.has(key)) {
			try {
				result = CoreUtil.parseFloatOrNaN(parent.getString(key));
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
		return result;
	}

	
	public static final int getInt(JSONObject parent, String key) {
		// A missing key or an unparsable value gives -1.
		return getInt(parent, key, -1);
	}
	
	public static final int getInt(JSONObject parent, String key, int def) {
		// The value is read as a string and parsed with Integer.parseInt; a NumberFormatException
		// is logged and def is returned.
		String valueStr = JsonUtil.getString(parent, key);
		int value = def;
		if (valueStr != null) {
			try {
				value = Integer.parseInt(valueStr);
			} catch (NumberFormatException e) {
				Log2.error("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + key + ", value=" + valueStr);
			}
		}
		return value;
	}
	
	
	public static long getLong(JSONObject parent, String key, long def) {
		String s = JsonUtil.getString(parent, key);
		long value = def;
		if (s != null) {
			try {
				value = Long.parseLong(s);
			} catch (NumberFormatException e) {
				Log2.error("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + key + ", value=" + s);
			}
		}
		return value;
	}
	
	
	/**
	 * A missing key or a null parent returns def; a value getBoolean cannot convert is logged and
	 * also leaves def.
	 */
	public static boolean getBoolean(JSONObject parent, String key, boolean def) {
		boolean result = def;
		if (parent != null && parent.has(key)) {
			try {
				result = parent.getBoolean(key);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
		return result;
	}

	
	public static void setInt(JSONObject parent, String key, int value) {
		putInt(parent, key, value);
	}

	public static void setBoolean(JSONObject parent, String key, boolean value) {
		putBoolean(parent, key, value);
	}

	public static void putString(JSONObject parent, String key, String value) {
		if (parent != null) {
			try {
				parent.put(key, value);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
	}

	
	public static void putInt(JSONObject parent, String key, int value) {
		if (parent != null) {
			try {
				parent.put(key, value);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
	}

	
	public static void putLong(JSONObject parent, String key, long value) {
		if (parent != null) {
			try {
				parent.put(key, value);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
	}

	
	public static void putDouble(JSONObject parent, String key, double value) {
		if (parent != null) {
			// NaN removes the key instead of storing it, matching getDouble, which returns NaN for
			// a missing key.
			if (Double.isNaN(value)) parent.remove(key);
			else {
				try {
					parent.put(key, value);
				} catch (JSONException e) {
					Log2.logException(e);
				}
			}
		}
	}

	
	public static void putBoolean(JSONObject parent, String key, boolean value) {
		if (parent != null) {
			try {
				parent.put(key, value);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
	}

	
	public static void putObject(JSONObject parent, String key, JSONObject value) {
		if (parent != null) {
			try {
				parent.put(key, value);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
	}

	
	/**
	 * It's same as putObject but without check for null parent
	 */
	public static void putObject2(JSONObject parent, String key, JSONObject value) {
		try {
			parent.put(key, value);
		} catch (JSONException e) {
			Log2.logException(e);
		}
	}

	
	/**
	 * There is no null check here, so a null parent throws NullPointerException.
	 */
	public static void putArray(JSONObject parent, String key, JSONArray value) {
		try {
			parent.put(key, value);
		} catch (JSONException e) {
			Log2.logException(e);
		}
	}

	
	/**
	 * The stream is closed even when writing throws.
	 */
	public static void writeToFile(File file, JSONObject json) throws IOException {
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		try {
			write(fileOutputStream, json);
		}
		finally {
			fileOutputStream.close();
		}
	}
	
	
	public static void write(OutputStream os, JSONObject json) {
		if (json != null) {
			// The PrintWriter is flushed but not closed, so the caller's stream stays open; it
			// uses the default charset, and a null json writes nothing.
			PrintWriter pw = new PrintWriter(os);
			pw.write(json.toString());
			pw.flush();
		}
	}
	
	
	public static JSONObject readJson(InputStream stream) throws IOException, JSONException {
		InputStreamReader streamReader = new InputStreamReader(stream);
		final int charactersNum = 8096;
		StringBuilder stringBuilder = new StringBuilder();
		char[] charArray = new char[charactersNum];
		while (true) {
			// Reads in 8096-character chunks until read returns -1; the reader is not closed here.
			int count = streamReader.read(charArray);
			if (count == -1) break;
			stringBuilder.append(charArray, 0, count);
		}
		String json = stringBuilder.toString();
		// Empty input returns null instead of a parse error.
		JSONObject result = "".equals(json) ? null : new JSONObject(json); 
		return result;
	}
	
	
	public static JSONObject readAsset(String path) throws IOException, JSONException {
		InputStream is = null;
		int size = 0;
		JSONObject result = null;
		String json = null;
		is = AppContext.getPlatform().getAssets().open(path);
		// The buffer is sized by available() and filled by a single read call, then decoded as
		// UTF-8.
		size = is.available();
		byte[] buffer = new byte[size];
		is.read(buffer);
		json = new String(buffer, "UTF-8");
		result = new JSONObject(json);
		if (is != null) {
    		try {
    			is.close();
    		} 
    		catch (IOException e1) {
    			e1.printStackTrace();
    		}
    	}
		return result;
	}
	
	
	/* JSON conversion */
	public static String toJsonString(JSONObject json) {
		String result = null;
		result = json == null ? null : json.toString();
		return result;
	}
	
	
	public static String toPrettyString(JSONObject json) {
		String result = null;
		if (json !=null)
			try {
				// Indents nested levels by four spaces.
				result = json.toString(4);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		return result;
	}
	
	
	public static JSONArray wrapArray(Object arrayOrOne) {
		JSONArray result;
		// Any value that is not a JSONArray, including null, is wrapped as the single element of a
		// new array.
		if (arrayOrOne instanceof JSONArray)
			result = (JSONArray)arrayOrOne;
		else {
			result = new JSONArray();
			result.put(arrayOrOne);
		}
		return result;
	}

	
	
	public static JSONObject replaceObject(JSONObject parent, String path) {
		// Any existing value is removed and an empty object is created in its place: {"a":{"x":1}}
		// with path "a" becomes {"a":{}}, and that empty object is returned.
		if (getValue(parent, path, false) != null)
			removeByPath(parent, path);
		return (JSONObject)getValue(parent, path, true);
	}

	
	public static void removeByPath(JSONObject parent, String path) {
		JSONObject parentObject = (JSONObject)getValue(parent, PathUtil.getParentPath(path));
		String fileName = PathUtil.getFileName(path);
		parentObject.remove(fileName);
	}

	public static JSONObject copy(JSONObject src) throws JSONException {
		if(src == null)return null;
		// The keys collected by getKeys tell the JSONObject constructor which entries to take from
		// src.
		JSONObject dest = new JSONObject(src, getKeys(src));
		return dest;
	}
	
	private static String[] getKeys(JSONObject src){
		String[] result = new String[0];
		if(src != null){
			int len = src.length();
			// An empty object yields an empty key array.
			if(len != 0){
				Iterator<String> iterator = src.keys();
				// The array is sized from length() and filled in the order that keys() returns
				// them.
				result = new String[len];
				int i = 0;
				while(iterator.hasNext()){
					result[i] = iterator.next();
					i++;
				}
			}
		}
		
		return result;
	}

	
	public static Object getItem(JSONArray array, int index) {
		Object result = null;
    	try {
			// An out-of-range index raises a JSONException, which is logged, and null is returned.
			result = array.get(index);
		} catch (JSONException e) {
			Log2.logException(e);
		}
		return result;
	}

	
	public static JSONArray getObjectValues(JSONObject parent, String name, boolean create) {
		JSONArray result = null;
		// Returns the child object's values in names() order: {"f":{"a":1,"b":2}} with name "f"
		// gives [1,2]. An empty child gives an empty array, and a missing one gives null unless
		// create is set.
		JSONObject fillings = JsonUtil.getObject(parent, name, create);
		if (fillings == null) result = null;
		else {
			JSONArray names = fillings.names();
			if (names == null) result = new JSONArray();
			else {
				try {
					result = fillings.toJSONArray(names);
				} catch (JSONException e) {
					Log2.logException(e);
					result = new JSONArray();
				}
			}
		}
		return result;
	}

	
	public static JSONObject parseObject(String json) {
		JSONObject result = null;
		// Null or invalid text returns null, with the parse error logged.
		if (json != null) {
    		try {
				result = new JSONObject(json);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
		return result;
	}

	
}
