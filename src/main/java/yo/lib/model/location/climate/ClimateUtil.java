/*
 * Translates a season id used under one climate into the season id to use under another, using a
 * table built on first use. reflectSeasonId reads the table for the source climate, then the map
 * for the target climate, then looks up the season. Only two directions are filled in, continental
 * to mediterranian and mediterranian to continental.
 */
package yo.lib.model.location.climate;

import java.util.HashMap;

public class ClimateUtil {
	public static String CONTINENTAL = "continental";
	public static String MEDITERRANIAN = "mediterranian";
	
	public static String DEFAULT = CONTINENTAL;
	
	private static HashMap<String, HashMap<String, ReflectionMap>> ourReflections;

	/**
	 * For example, continental to mediterranian turns autumn and naked into winter. Mediterranian
	 * to continental turns winter into naked, and a season with no entry, such as autumn, comes
	 * back as null.
	 */
	public static String reflectSeasonId(String fromClimate, String toClimate, String seasonId) {
		HashMap<String, ReflectionMap> continentalMap = getReflections().get(fromClimate);
		ReflectionMap reflectionMap = continentalMap.get(toClimate);
		// Reflecting a climate onto itself reaches this throw, because no climate has a map for
		// its own name.
		if (reflectionMap == null) 
			throw new RuntimeException("\"to\" climate map is null, fromClimate=" + fromClimate + ", toClimate=" + toClimate + ", seasonId=" + seasonId);
		return reflectionMap.get(seasonId);
	}

	private static class ReflectionMap extends HashMap<String, String> {
		
	}
	
	/**
	 * Synchronized, so callers that race on the first call still build the table only once. After
	 * that every call returns the same shared maps.
	 */
	private static synchronized HashMap<String, HashMap<String, ReflectionMap>> getReflections() {
		if (ourReflections == null){
			ourReflections = new HashMap<String, HashMap<String,ReflectionMap>>();
			HashMap<String, ReflectionMap> continentalMap = new HashMap<String, ReflectionMap>();
			ourReflections.put(CONTINENTAL, continentalMap);
			HashMap<String, ReflectionMap> mediterranianMap = new HashMap<String, ReflectionMap>();
			ourReflections.put(MEDITERRANIAN, mediterranianMap);

			ReflectionMap reflectionMap = new ReflectionMap();
			reflectionMap.put(SeasonMap.SEASON_WINTER, SeasonMap.SEASON_WINTER);
			reflectionMap.put(SeasonMap.SEASON_SPRING, SeasonMap.SEASON_SPRING);
			reflectionMap.put(SeasonMap.SEASON_SUMMER, SeasonMap.SEASON_SUMMER);
			reflectionMap.put(SeasonMap.SEASON_AUTUMN, SeasonMap.SEASON_WINTER);
			reflectionMap.put(SeasonMap.SEASON_NAKED, SeasonMap.SEASON_WINTER);
			continentalMap.put(MEDITERRANIAN, reflectionMap);

			reflectionMap = new ReflectionMap();
			reflectionMap.put(SeasonMap.SEASON_WINTER, SeasonMap.SEASON_NAKED);
			reflectionMap.put(SeasonMap.SEASON_SPRING, SeasonMap.SEASON_SPRING);
			reflectionMap.put(SeasonMap.SEASON_SUMMER, SeasonMap.SEASON_SUMMER);
			mediterranianMap.put(CONTINENTAL, reflectionMap);
		}
		return ourReflections;
	}
	
}
