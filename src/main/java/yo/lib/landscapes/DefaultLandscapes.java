/*
 * Holds the built-in landscape catalog, in which each entry pairs a Landscape class with a
 * manifest written as JSON text. buildInfo turns one entry into a LandscapeInfo. It parses the
 * text, reads it into a LandscapeManifest, and derives a local folder from the id. packageIds
 * lists the same eight ids as entries but in another order, and isCatalogId tells whether an id
 * starts with the catalog prefix.
 */
package yo.lib.landscapes;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

import yo.lib.airport.AirportLandscape;
import yo.lib.landscapeparts.WinterLandscape;
import yo.lib.seaside.SeasideLandscape;
import yo.lib.decor.HolidayLandscape;
import yo.lib.outdoor.ParkLandscape;
import yo.lib.windmill.ValleyLandscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeManifest;
import yo.lib.stage.landscape.SkyLandscape;

public class DefaultLandscapes {
	
	/**
	 * Pairs the class to instantiate for a landscape with its manifest text, and buildInfo reads
	 * both fields.
	 */
	public static class LandscapeEntry
	{
		public Class landscapeClass;
		public String manifestJson;

		public LandscapeEntry(Class c, String js)
		{
			landscapeClass = c;
			manifestJson = js;
		}
	}
	
	/**
	 * The manifest texts use unquoted keys, which org.json's JSONObject parser accepts, and give
	 * sizes and levels as quoted strings. The id in each text is what buildInfo keys the info and
	 * folder on. The Pagoda entry uses yo.lib.landscape.WinterLandscape, which is a different
	 * class from the imported yo.lib.landscapeparts.WinterLandscape used by Americana.
	 */
	public static final LandscapeEntry entries[] = {
		new LandscapeEntry(ParkLandscape.class, 
				"{" + 
					"name:\"Village\", " +
					"type:\"plugin\", " + 
					"id:\"com.yowindow.village\",\n" +
					"   width:\"960\", " + 
					"height:\"960\", " + 
					"horizonLevel:\"785\",\n" + 
					"	skyLevelRange: {min:\"-2000\", max:\"600\"},\n" +
					"about:\"(C) Brightfield Studio\nArt: John Carter\nProgramming: Peter Miles\"\n" + 
				"}"
			),
		new LandscapeEntry(HolidayLandscape.class, 
				"{" + 
						"name: \"Town\", " +
						"type: \"plugin\", " + 
						"id: \"com.yowindow.town\",\n" +
						"   width: \"1200\", " + 
						"height: \"1200\", " + 
						"horizonLevel: \"852\",\n" + 
						"   hudConflictLevel : \"731\",\n" +
						"   skyLevelRange : {min: \"-2000\", max: \"600\"},\n" +
						"   about: \"(C) Brightfield Studio\nArt: Mary Stone, John Carter, Robert Hale\nProgramming: Peter Miles\"\n" + 
					"}"
			),
		new LandscapeEntry(WinterLandscape.class, 
				"{" + 
						"name: \"Americana\", " +
						"type: \"plugin\", " + 
						"id: \"com.yowindow.americana\",\n" +
						"   width: \"1200\", " + 
						"height: \"1200\", " + 
						"horizonLevel: \"815\",\n" + 
						"   hudConflictLevel : \"731\",\n" +
						"   skyLevelRange : {min: \"-2000\", max: \"600\"},\n" +
						"   about: \"(C) Brightfield Studio\nArt: Art: Linda Grant, Mark T. Wood\nProgramming: Peter Miles\"\n" + 
					"}"
			),
		new LandscapeEntry(ValleyLandscape.class, 
				"{" + 
					"name: \"Valley\", " +
					"type: \"plugin\", " + 
					"id: \"com.yowindow.valley\",\n" +
					"   width: \"960\", " + 
					"height: \"960\", " + 
					"horizonLevel: \"750\",\n" +
					"	skyLevelRange : {min: \"-1000\", max: \"600\"},\n" +
					"	portraitXRange: {min:\"160\", max=\"800\"},\n" +
					"   about: \"(C) Brightfield Studio\nArt: John Carter, Daniel Frost\nProgramming: Peter Miles\"\n" + 
				"}"
		),
		new LandscapeEntry(SeasideLandscape.class, 
				"{" + 
					"name: \"Seaside\", " +
					"type: \"plugin\", " + 
					"id: \"com.yowindow.seaside\",\n" +
					"    width: \"960\", " + 
					"height: \"960\", " + 
					"horizonLevel: \"715\",\n" +
					"    skyLevelRange : {min: \"-2000\", max: \"700\"},\n" +
					"    about: \"(C) Brightfield Studio\nArt: Daniel Frost, John Carter\nProgramming: Peter Miles\"\n" + 				
				"}"
		),
		new LandscapeEntry(AirportLandscape.class, 
				"{" + 
					"name: \"Airport\", " + 
					"type: \"plugin\", " + 
					"id: \"com.yowindow.airport\",\n" + 
					"   width: \"960\", " + 
					"height: \"960\", " + 
					"horizonLevel: \"806\",\n" +
					"   skyLevelRange : {min: \"0\", max: \"600\"},\n" +
					"   about: \"(C) Brightfield Studio\nArt: Mary Stone, John Carter\nProgramming: Peter Miles\"\n" + 
				"}"
		),
		new LandscapeEntry(yo.lib.landscape.WinterLandscape.class, 
				"{" + 
					"name: \"Pagoda\", " + 
					"type: \"plugin\", " + 
					"id: \"com.yowindow.oriental\",\n" +
					"   width: \"960\", " + 
					"height: \"960\", " + 
					"horizonLevel: \"795\",\n" +
					"   skyLevelRange : {min: \"0\", max: \"960\"},\n" +
					"   about: \"(C) Brightfield Studio\nArt: Mary Stone, John Carter\nProgramming: Peter Miles\"\n" +
				"}"
		),
		new LandscapeEntry(SkyLandscape.class, 
				"{" + 
					"name: \"Sky\", " + 
					"type: \"plugin\", " + 
					"id: \"com.yowindow.sky\",\n" +
					"   width: \"1280\", " + 
					"height: \"1280\", " + 
					"horizonLevel: \"1060\",\n" +
					"   skyLevelRange : {min: \"213\", max: \"1280\"},\n" +
					"   about: \"(C) Brightfield Studio\nArt: John Carter\nProgramming: Peter Miles\"\n" + 
				"}"
		)
	};
	
	/**
	 * Holds the same eight ids as entries, but town comes seventh here and second in entries.
	 * Positions in the two arrays therefore do not match.
	 */
	public static String packageIds[] = {
		"com.yowindow.village",
		"com.yowindow.americana",
		"com.yowindow.valley",
		"com.yowindow.seaside",
		"com.yowindow.airport",
		"com.yowindow.oriental",
		"com.yowindow.town", 
		"com.yowindow.sky"
	};

	/**
	 * Returns true only when indexOf gives 0, that is, when the id begins with the prefix. A null
	 * id gives false, and so does an id that holds the prefix only after its first character.
	 */
	public static boolean isCatalogId(String landscapeId) {
		return landscapeId != null && landscapeId.indexOf("com.yowindow.") == 0;
	}

	/**
	 * Builds the info for one entry under landscapeDir. Nothing is cached, so each call parses the
	 * manifest again.
	 */
	public static LandscapeInfo buildInfo(String landscapeDir, LandscapeEntry entry)
	{
		LandscapeInfo info = null;
		
		JSONObject json = null;
		try {
			json = new JSONObject(entry.manifestJson);
		} catch (JSONException e1) {
			Log2.error(CoreUtil.stackTraceToString(e1));
			return info;
		}
		
		LandscapeManifest manifest = new LandscapeManifest();
		
		// The manifest is filled from the parsed object, while the id is read separately to key
		// the info.
		manifest.readJson(json);
		
		String id = JsonUtil.getString(json, "id", null);
		info = new LandscapeInfo(id);
		info.setManifest(manifest);
		info.setLandscapeClass(entry.landscapeClass);
		
		String idKey = id;
		// When the id contains the prefix, the first prefix-length characters are dropped, which
		// leaves the short name for an id that starts with the prefix.
		if (id.indexOf("com.yowindow.") != -1)
		{
			idKey = id.substring("com.yowindow.".length());
		}
		// With landscapeDir "landscape", the airport entry's local path is landscape/airport,
		// while an id without the prefix is used whole.
		info.setLocalPath(landscapeDir + "/" + idKey);
		
		return info;
		
	}
}
