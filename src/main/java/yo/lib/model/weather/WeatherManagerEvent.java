/*
 * An event that carries a type plus location and request ids. Once a task is set, both ids are
 * read from that task's request, and values set directly are ignored.
 */
package yo.lib.model.weather;

import rs.lib.event.Event;

public class WeatherManagerEvent extends Event {

	public static String WEATHER_RECEIVED = "weatherReceived";
	public static String PROVIDER_CHANGE = "providerChange";
	
	private String myLocationId;
	private String myRequestId;
	private WeatherTask myTask;

	public WeatherManagerEvent(String type) {
		super(type);
	}
	
	public void setLocationId(String value){
		myLocationId = value;
	}
	
	public String getLocationId(){
		return myTask!=null ? myTask.getRequest().locationId : myLocationId;
	}
	
	public void setRequestId(String value){
		myRequestId = value;
	}
	
	public String getRequestId(){
		return myTask!=null ? myTask.getRequest().requestId : myRequestId;
	}

	public void setTask(WeatherTask task) {
		myTask = task;
	}
	
}
