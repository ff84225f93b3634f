package yo.lib;

import java.util.HashMap;

import rs.lib.atlas.TextureAtlas;

import yo.lib.ui.weather.WeatherIconPicker;
import yo.lib.ui.weather.WeatherUi;

/**
 * Holds one session per thread, so code on any thread reaches its own state through current()
 * without passing it around.
 */
public class YoApp {
	public static String landscapeDir = "landscape"; 
	public static String appName = "YoWindow"; 
	/**
	 * Built once when the class loads, e.g. "YoWindow/landscape"; assigning appName or
	 * landscapeDir later does not update it.
	 */
	public static String appDataPath = appName + "/" + landscapeDir; 
	public static String pictureCachePath = appName + "/landscape_picture_cache"; 
	/**
	 * Other names of the folders above: the public landscape folder, the app's storage folder and
	 * the landscape download folder in the cache.
	 */
	public static String appFolderName = appDataPath;
	public static String storageFolderName = appName;
	public static String storageDirName = appName;
	public static String downloadDirName = landscapeDir;

	private static HashMap<Thread, YoApp> sessions = new HashMap<Thread, YoApp>();

	public TextureAtlas	engine;
	/**
	 * The UI atlas, set by the app once it is loaded; engine and atlas are other names of it that
	 * their users are to point here.
	 */
	public TextureAtlas uiAtlas;
	public TextureAtlas atlas;
	public WeatherUi weatherUi = new WeatherUi();
	
	private Thread thread;
	private WeatherIconPicker iconPicker;

	private YoApp(Thread t)
	{
		this.thread = t;
		iconPicker = new WeatherIconPicker();
	}
	
	
	synchronized public void dispose()
	{
		synchronized (YoApp.class)
		{
			sessions.remove(thread);
		}
		this.thread = null;
		
		if (engine != null)
		{
			engine.dispose();
			engine = null;
		}

		if (uiAtlas != null)
		{
			uiAtlas.dispose();
			uiAtlas = null;
		}
		
		if (weatherUi != null)
		{
			weatherUi.dispose();
			weatherUi = null;
		}
		
		if (iconPicker != null)
		{
			iconPicker.dispose();
			iconPicker = null;
		}
	}
	
	synchronized public static YoApp create(Thread t)
	{
		YoApp session = new YoApp(t); 
		sessions.put(t, session);
		
		return session;
	}

	public WeatherIconPicker getWeatherIconPicker()
	{
		return iconPicker;
	}
	
	synchronized public static YoApp current()
	{
		return sessions.get(Thread.currentThread());
	}

	public static YoApp getInstance()
	{
		return current();
	}

	public static YoApp geti()
	{
		return current();
	}
}
