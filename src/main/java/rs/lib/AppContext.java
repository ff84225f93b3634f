/*
 * Holds the single process-wide AppContext built from an Android Context. initialize creates it
 * once, and getInstance and its aliases return it, throwing until then. The constructor sets up a
 * main-thread Handler, one HandlerThreadController shared by four fields, the locale time format,
 * and a receiver that turns system minute ticks into minuteTickSignal dispatches. Setting the
 * clock dispatches globalSignal, which timeFormatEvent points to. Network checks and default
 * shared preferences read through the stored Context, and the static block loads the native rslib
 * library when the class is initialized.
 */
package rs.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.thread.HandlerThreadController;
import rs.lib.thread.ThreadController;
import rs.lib.time.DateUtils;
import rs.lib.time.TimeFormat;

public class AppContext {
  /**
   * Should be called once from main activity onCreate
   */
  public static void initialize(Context context) {
    // A second call only logs an error; the first instance and its Context stay in place.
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
    
    // Bound to the main looper; it must exist before the thread controller, which is built from it
    // through getMainHandler.
    mainHandler = new Handler(context.getMainLooper());
    
    // Runs before the time format and the thread controllers are set up.
    Constants2.initialize(context);

    clock = DateUtils.getLocaleTimeFormat(context);
    // One controller object backs loader, mainThreadController, threadController and mainThread,
    // so all four hold the same reference.
    loader = new HandlerThreadController(getMainHandler());
    mainThreadController = loader;
    threadController = loader;
    mainThread = loader;

    // The system sends ACTION_TIME_TICK each minute, and the receiver turns each one into a
    // minuteTickSignal dispatch.
    context.registerReceiver(minuteTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
  }

  public static void init(Context context) {
    initialize(context);
  }
  
  private Context context;

  private TimeFormat clock;
  
  /**
   * Dispatched with a null event by setClock; timeFormatEvent holds this same Signal object.
   */
  public Signal globalSignal = new Signal();

  /**
   * Dispatched when the time format changes, as globalSignal.
   */
  public Signal timeFormatEvent = globalSignal;

  /**
   * Dispatched at the start of every minute.
   */
  public Signal minuteTickSignal = new Signal();

  private BroadcastReceiver minuteTickReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The event is null, so listeners get no payload and must read any state they need
      // themselves.
      minuteTickSignal.dispatch((Event) null);
    }
  };
  
  /**
   * Stores the new format, then dispatches globalSignal with null, so listeners read the value
   * back through getClock; setTimeFormat routes here too.
   */
  public void setClock(TimeFormat clock) {
    this.clock = clock;  
    globalSignal.dispatch(null);
  }
  
  public TimeFormat getClock() {
    return clock;      
  }

  public void setTimeFormat(TimeFormat value) {
    setClock(value);
  }

  public TimeFormat getTimeFormat() {
    return clock;
  }

  public TimeFormat getTimeFormatter() {
    return clock;
  }
  
  /**
   * Singleton
   */
  public static AppContext getInstance() {
    // Throws until initialize has run.
    if (instance == null) throw new RuntimeException("RsSystemContext is not initialized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()");
    return instance;
  }

  public static AppContext geti() {
    return getInstance();
  }

  public static AppContext get() {
    return getInstance();
  }

  public static AppContext getPlatform() {
    return getInstance();
  }

  public static AppContext getMainHolder() {
    return getInstance();
  }

  public Handler getMainHandler() {
    return mainHandler;
  }

  public Handler getHandler() {
    return mainHandler;
  }

  public Context getDirectoryStore() {
    return context;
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

  /**
   * The main thread; the same controller as loader.
   */
  public ThreadController mainThreadController;
  public ThreadController threadController;
  public ThreadController mainThread;
  
  public boolean isNetworkAvailable() {
    // Goes through the singleton rather than this; the constructor is private and initialize
    // builds only one instance, so both hold the same Context.
    ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    // if no network is available networkInfo will be null, otherwise check if we are connected
    if (networkInfo != null && networkInfo.isConnected()) {
        return true;
    } 
    return false;
  }

  public boolean isNetworkConnected() {
    return isNetworkAvailable();
  }

  public boolean isConnected() {
    return isNetworkAvailable();
  }
      
  public SharedPreferences getPreferences() {
    // Looked up from the stored Context on each call, not cached in a field.
    return PreferenceManager.getDefaultSharedPreferences(this.getContext());
  }

  public SharedPreferences getPrefs() {
    return getPreferences();
  }
  
  /**
   * The analytics fields are public and are never assigned in this class, so they stay null until
   * other code sets them.
   */
  public FirebaseAnalytics analytics;
  public FirebaseAnalytics firebaseAnalytics;
  public Tracker tracker;
  
  static {
    // Runs once, when the class is first initialized and before any instance exists; a missing
    // library throws UnsatisfiedLinkError.
    System.loadLibrary("rslib");
  }
  
}
