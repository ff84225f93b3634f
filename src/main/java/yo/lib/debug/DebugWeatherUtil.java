/*
 * Shifts every timestamp in a weather JSON document by one common offset, so recorded data appears
 * to start at a chosen time. Both methods follow the same pattern: compute a millisecond offset
 * from one reference time, then for each timestamp field parse it with DateUtils, add the offset
 * and write it back in the same ISO form. The current-weather method takes its reference from
 * observationTime; the forecast method takes it from the first interval's start.
 */
package yo.lib.debug;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;

public class DebugWeatherUtil {
	
	/**
	 * The offset is startTime minus observationTime.value. For example, an observation at 10:00
	 * with startTime 12:30 gives 9,000,000 ms, so a downloadTime of 10:05 becomes 12:35.
	 * observationTime itself is read here but not rewritten.
	 */
	public static void adjustCurrentDomStartTime(JSONObject dom, Date startTime)
	{
		JSONObject observationTime = JsonUtil.getObject(dom, "observationTime");
		String observationTimeStr = JsonUtil.getString(observationTime, "value");
		Date observationTimeDate = DateUtils.parseIsoDateTime(observationTimeStr);
		long diff = startTime.getTime() - observationTimeDate.getTime();
		
		Date downloadTimeDate = DateUtils.parseIsoDateTime(JsonUtil.getString(dom, "downloadTime"));
		downloadTimeDate.setTime(downloadTimeDate.getTime()+diff);
		JsonUtil.putString(dom, "downloadTime", DateUtils.formatIsoDateTime(downloadTimeDate));
		
		Date updateTimeDate = DateUtils.parseIsoDateTime(JsonUtil.getString(JsonUtil.getObject(dom, "updateTime"), "value"));
		updateTimeDate.setTime(updateTimeDate.getTime()+diff);
		JsonUtil.putString(JsonUtil.getObject(dom, "updateTime"), "value", DateUtils.formatIsoDateTime(updateTimeDate));
	}
	
	public static void adjustForecastDomStartTime(JSONObject dom, float timeUntilStartHrs)
	{
		// A null document returns without any change.
		if (dom == null)
			return;
		
		JSONObject intervals = JsonUtil.getObject(dom, "intervals", false);
		JSONArray intervalArray = JsonUtil.getArray(intervals, "interval", false);
		
		// Only the first interval sets the offset. Every interval then moves by that same amount,
		// so the spacing between intervals is kept.
		JSONObject firstInterval = (JSONObject) JsonUtil.getItem(intervalArray, 0);
		Date intervalStartDate = DateUtils.parseIsoDateTime(JsonUtil.getString(firstInterval, "start"));
		// Both dates pass through DateUtils.toLocalMillis before they are subtracted. The last
		// term is timeUntilStartHrs in milliseconds: 1.5 hours gives 5,400,000. The cast to long
		// drops any fractional millisecond.
		long diff = DateUtils.toLocalMillis(DateUtils.nowPlusHours(timeUntilStartHrs)) - DateUtils.toLocalMillis(intervalStartDate) - (long)(1000*60*60*timeUntilStartHrs); 
		
		for(int i=0; i<intervalArray.length(); i++)
		{
			JSONObject interval = (JSONObject) JsonUtil.getItem(intervalArray, i);
				
			Date start = DateUtils.parseIsoDateTime(JsonUtil.getString(interval, "start"));
			start.setTime(start.getTime()+diff);
			JsonUtil.putString(interval, "start", DateUtils.formatIsoDateTime(start));
			
			// finish is optional per interval. An interval without it has only its start shifted.
			String finishString = JsonUtil.getString(interval, "finish"); 
			if (finishString != null)
			{
				Date finish = DateUtils.parseIsoDateTime(finishString);
				finish.setTime(finish.getTime()+diff);
				JsonUtil.putString(interval, "finish", DateUtils.formatIsoDateTime(finish));
			}
		}
		
		// The same offset is applied to the document-level times, so they stay consistent with the
		// shifted intervals.
		Date downloadTimeDate = DateUtils.parseIsoDateTime(JsonUtil.getString(dom, "downloadTime"));
		downloadTimeDate.setTime(downloadTimeDate.getTime()+diff);
		JsonUtil.putString(dom, "downloadTime", DateUtils.formatIsoDateTime(downloadTimeDate));
		
		Date intervalsFinishDate = DateUtils.parseIsoDateTime(JsonUtil.getString(intervals, "finish"));
		intervalsFinishDate.setTime(intervalsFinishDate.getTime()+diff);
		JsonUtil.putString(intervals, "finish", DateUtils.formatIsoDateTime(intervalsFinishDate));
		
		Date updateTimeDate = DateUtils.parseIsoDateTime(JsonUtil.getString(JsonUtil.getObject(dom, "updateTime"), "value"));
		updateTimeDate.setTime(updateTimeDate.getTime()+diff);
		JsonUtil.putString(JsonUtil.getObject(dom, "updateTime"), "value", DateUtils.formatIsoDateTime(updateTimeDate));
		
		Date lastUpdateTimeDate = DateUtils.parseIsoDateTime(JsonUtil.getString(JsonUtil.getObject(dom, "lastUpdateTime"), "value"));
		lastUpdateTimeDate.setTime(lastUpdateTimeDate.getTime()+diff);
		JsonUtil.putString(JsonUtil.getObject(dom, "lastUpdateTime"), "value", DateUtils.formatIsoDateTime(lastUpdateTimeDate));

		Date nextUpdateTimeDate = DateUtils.parseIsoDateTime(JsonUtil.getString(JsonUtil.getObject(dom, "nextUpdateTime"), "value"));
		nextUpdateTimeDate.setTime(nextUpdateTimeDate.getTime()+diff);
		JsonUtil.putString(JsonUtil.getObject(dom, "nextUpdateTime"), "value", DateUtils.formatIsoDateTime(nextUpdateTimeDate));
	}
}
