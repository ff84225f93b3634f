/*
 * Maps an aspect and a unit to the number of decimals used when formatting values, from a fixed
 * table built in the constructor; pairs missing from the table get 0.
 */
package rs.lib.unit;

import java.util.HashMap;

public class PrecisionTable {
    private HashMap<String, HashMap<String, Precision>> precisions;

    public PrecisionTable () {
        precisions = new HashMap<String, HashMap<String, Precision>>();

        HashMap<String, Precision> distance = new HashMap<String, Precision>();
        distance.put("km", new Precision(1));
        distance.put("mile", new Precision(1));
        precisions.put("distance", distance);

        HashMap<String, Precision> pressure = new HashMap<String, Precision>();
        pressure.put("kpa", new Precision(1));
        pressure.put("in", new Precision(2));
        precisions.put("pressure", pressure);

        // pressure_trend has its own table, which includes hpa and mm that the pressure table
        // lacks. For example, hPa pressure shows 0 decimals while an hPa trend shows 1.
        HashMap<String, Precision> pressureTrend = new HashMap<String, Precision>();
        pressureTrend.put("in", new Precision(2));
        pressureTrend.put("kpa", new Precision(1));
        pressureTrend.put("hpa", new Precision(1));
        pressureTrend.put("mm", new Precision(1));
        precisions.put("pressure_trend", pressureTrend);

        HashMap<String, Precision> rainRate = new HashMap<String, Precision>();
        rainRate.put("mm", new Precision(1));
        rainRate.put("in", new Precision(2));
        precisions.put("rain_rate", rainRate);
    }

    public int getPrecision(final String aspect, final String unit) {
        int result = 0;
        HashMap<String, Precision> byAspect = precisions.get(aspect);

        if (byAspect != null) {
            Precision p = byAspect.get(unit);
            
            if (p != null) {
                result = p.decimals;

                // An unset value of -1 becomes 0, as does a missing aspect or unit; for example,
                // ("pressure", "in") gives 2.
                if (result == -1) {
                    result = 0;
                }
            } 
        }
        
        return result;
    }
    
}
