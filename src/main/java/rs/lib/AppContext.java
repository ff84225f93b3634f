package rs.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import rs.lib.event.Signal;
import rs.lib.thread.HandlerThreadController;
import rs.lib.thread.ThreadController;
import rs.lib.time.DateUtils;
import rs.lib.time.TimeFormat;

/**
 * Process-wide singleton. It must be created with initialize() before getInstance() is called.
 */
public class AppContext {
  /**
   * Should be called once from main activity onCreate
   */
  public static void initialize(Context context) {
    // A second call only logs; the first instance and its context are kept.
    if (instance != null) {
      Log2.error("RsSystemContext() called for the second time");
    }
    else {
      instance = new AppContext(context);
    }
  }
   
  private AppContext(Context context) {
    if (context == null) throw new RuntimeException("context is null");
    
    this.context = context;
    
    // Created before the loader, because the loader is built from getMainHandler().
    mainHandler = new Handler(context.getMainLooper());
    
    Constants2.initialize(context);

    clock = DateUtils.getLocaleTimeFormat(context);
    loader = new HandlerThreadController(getMainHandler());
  }
  
  private Context context;

  private TimeFormat clock;
  
  public Signal globalSignal = new Signal();
  
  public void setClock(TimeFormat clock) {
    this.clock = clock;  
    // Null payload: listeners are expected to read getClock() again.
    globalSignal.dispatch(null);
  }
  
  public TimeFormat getClock() {
    return clock;      
  }
  
  /**
   * Singleton
   */
  public static AppContext getInstance() {
    // Fails fast instead of returning null when initialize() has not run.
    if (instance == null) throw new RuntimeException("RsSystemContext is not initialized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()");
    return instance;
  }

  public Handler getMainHandler() {
    return mainHandler;
  }

  public AssetManager getAssets() {
    return context.getAssets();
  }
  
  public Context getContext() {
    return context;
  }

  private static AppContext instance;
  private Handler mainHandler;

  public ThreadController loader;
  
  public boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Null means there is no active network.
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    // if no network is available networkInfo will be null, otherwise check if we are connected
    if (networkInfo != null && networkInfo.isConnected()) {
        return true;
    } 
    return false;
  }
      
  public SharedPreferences getPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(this.getContext());
  }
  
  public FirebaseAnalytics analytics;
  public Tracker tracker;
  
  static {
    // Runs when the class is first loaded. If the native library cannot be found, the class fails
    // to load.
    System.loadLibrary("rslib");
  }
  
}
