package start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sun.misc.Unsafe;
import rs.lib.font.TextField;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import yo.app.AppController;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.lib.model.server.YoServer;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.server.WeatherServer;
import yo.wallpaper.Wallpaper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the app as Android does, with Robolectric as the host.
 * The Application of the manifest comes first (Robolectric creates it), then the component named by
 * -Dstart.component (default: the launcher activity): an activity, a service (live wallpaper,
 * dream) or an app widget provider, which gets an update for a new widget id.
 * -Dstart.extras=key=value,key2=value2 puts string extras on the intent; -Dstart.location=lat,lon
 * feeds the device location, on a host with a location service and the permission granted (the
 * weather and location server replacement answers unless -Dyo.server.url names another); -Dstart.wait=seconds (default 15) lets the loads finish first. It prints what the component shows and saves a screenshot of an
 * activity to -Dstart.screenshot (default target/start.png). Not part of the test run: its name
 * does not end in Test, so only -Dtest=Start runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Before Host starts: unless -Dyo.server.url names a server, the weather and location server
     * replacement (stubs/yo/server) runs on this machine and the app asks it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // A -Dyo.server.url given on the command line wins, and no local server is started.
        if (System.getProperty(YoServer.SERVER_URL_PROPERTY) != null) return;
        // This runs before Host starts, so the app reads this server's URL from its first request
        // on.
        System.setProperty(YoServer.SERVER_URL_PROPERTY, WeatherServer.start("127.0.0.1", 0).getUrl());
    }

    @Test
    public void start() throws Exception {
        // Robolectric has already created and started the manifest's Application by the time the
        // test runs.
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // The fix is fed before any component starts, so the component's first location query
        // finds it.
        feedLocation(app);
        String name = System.getProperty("start.component", "");
        if (name.isEmpty()) name = launcherActivity(app);
        // For a flattened name such as "yo.app/yo.app.activity.MainActivity", only
        // "yo.app.activity.MainActivity" is kept. The part after the slash must be a full class
        // name, because Class.forName reads it as one.
        if (name != null && name.contains("/")) name = name.substring(name.indexOf('/') + 1);
        // Null only comes from launcherActivity, when no activity of the manifest loads.
        if (name == null) {
            System.out.println("no launcher activity in the manifest, nor any other that builds");
            return;
        }
        // This throws ClassNotFoundException when the class is not on the test classpath, and the
        // run fails.
        Class<?> type = Class.forName(name);
        Intent intent = new Intent(app, type);
        String extras = System.getProperty("start.extras", "");
        // "a=1,b=x=y" gives a="1" and b="x=y": only the first '=' splits, so values cannot hold
        // commas. An empty property, a piece with no '=' and a piece with an empty key are
        // skipped.
        for (String pair : extras.split(",")) {
            int i = pair.indexOf('=');
            if (i > 0) intent.putExtra(pair.substring(0, i), pair.substring(i + 1));
        }
        System.out.println("component: " + name);
        if (Activity.class.isAssignableFrom(type)) {
            startActivity(type.asSubclass(Activity.class), intent);
        } else if (Service.class.isAssignableFrom(type)) {
            // Flags 0 and start id 1 make this the service's first start, as the system delivers
            // it.
            Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
            WallpaperService.Engine engine = null;
            if (service instanceof WallpaperService) {
                // No wallpaper manager gives the engine a surface here: the start gives it one,
                // as the system does when the wallpaper is shown.
                engine = ((WallpaperService) service).onCreateEngine();
                // This must come before engine.onCreate, which may read isPreview().
                attachAsHomeScreenWallpaper(engine);
                SurfaceHolder holder = engine.getSurfaceHolder();
                // These calls follow the system's order: create, surface created, surface sized,
                // then visible. The size is a 1080 x 1920 portrait screen.
                engine.onCreate(holder);
                engine.onSurfaceCreated(holder);
                engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 1080, 1920);
                engine.onVisibilityChanged(true);
                System.out.println("wallpaper engine shown: " + engine);
            }
            // The wait comes after the engine is visible, so its render loads have started.
            settle();
            System.out.println("service started: " + service);
            // A null engine (the service is not a wallpaper) and any other engine type fail this
            // check and print no stage.
            if (engine instanceof Wallpaper.WallpaperEngine) {
                describe(((Wallpaper.WallpaperEngine) engine).getView().viewController.yoStage);
            }
        } else if (AppWidgetProvider.class.isAssignableFrom(type)) {
            updateWidget(app, type.asSubclass(AppWidgetProvider.class));
        } else {
            System.out.println("not an activity, service or app widget provider: " + name);
        }
    }

    private void startActivity(Class<? extends Activity> type, Intent intent) throws Exception {
        // setup() runs create, start, postCreate, resume and makes the window visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        // Only MainActivity holding a MainFragment has a stage. A null fragment fails the
        // instanceof check.
        if (activity instanceof MainActivity && ((MainActivity) activity).getMainFragment() instanceof MainFragment) {
            AppController app = ((MainFragment) ((MainActivity) activity).getMainFragment()).getAppController();
            // The stage controller can still be null if the stage has not loaded in the wait.
            YoStage stage = app.getStageController() == null ? null : app.getStageController().getYoStage();
            describe(stage);
            if (stage != null && stage.stage != null) printTexts(stage.stage, "  ");
        }
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("activity: " + activity.getClass().getName() + ", title: " + activity.getTitle());
        print(root, "  ");
        // A root that was never laid out has zero size, and Bitmap.createBitmap rejects a zero
        // width or height.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(System.getProperty("start.screenshot", "target/start.png"));
            // getAbsoluteFile gives a bare file name a parent, so mkdirs can create the folder,
            // e.g. target/.
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless; the quality argument is ignored for it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        }
    }

    private void updateWidget(Context context, Class<? extends AppWidgetProvider> type) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, type);
        // 1 is this host's id. The widget id it hands out is new for each run of the app process.
        int id = new AppWidgetHost(context, 1).allocateAppWidgetId();
        // Without this permission, bindAppWidgetIdIfAllowed returns false and the id stays
        // unbound.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(id, provider);
        AppWidgetProvider receiver = type.getDeclaredConstructor().newInstance();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        // AppWidgetProvider.onReceive turns ACTION_APPWIDGET_UPDATE with EXTRA_APPWIDGET_IDS into
        // onUpdate for those ids.
        receiver.onReceive(context, update);
        idle();
        System.out.println("widget " + id + " of " + provider.flattenToShortString());
        // This is null when the provider pushed no RemoteViews for this id.
        View view = shadowOf(manager).getViewFor(id);
        if (view != null) print(view, "  ");
    }

    /**
     * The launcher activity; while it does not build yet, the first activity of the manifest that
     * does.
     */
    private static String launcherActivity(Context context) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(main, 0);
        List<String> names = new ArrayList<>();
        // Launcher activities come first, then every activity of the manifest. Duplicates are
        // harmless, since the first name that loads returns.
        for (ResolveInfo info : list) names.add(info.activityInfo.name);
        ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // activities is null when the manifest declares none.
        if (activities != null) for (ActivityInfo info : activities) names.add(info.name);
        for (String name : names) {
            try {
                // This only checks that the class is compiled on the test classpath; nothing is
                // instantiated.
                Class.forName(name);
                return name;
            } catch (ClassNotFoundException e) {
                System.out.println("not built yet: " + name);
            }
        }
        return null;
    }

    private static void feedLocation(Context context) {
        String value = System.getProperty("start.location", "");
        if (value.isEmpty()) return;
        // what a phone has: a location service, and the permission that the app asks for granted
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The value must be "lat,lon", e.g. "48.85,2.35". One part throws
        // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
        String[] parts = value.split(",");
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(Double.parseDouble(parts[0]));
        location.setLongitude(Double.parseDouble(parts[1]));
        // The fix is stamped with the current time, as a fresh one.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The same fix goes to both providers, so whichever one the app asks answers.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /**
     * The system attaches each engine to its connection before onCreate, and isPreview() reads
     * it; only its preview flag (false) is read.
     */
    private static void attachAsHomeScreenWallpaper(WallpaperService.Engine engine) throws Exception {
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        // allocateInstance creates the wrapper without running its constructor, so all its fields
        // hold defaults (false, null, 0).
        Object connection = ((Unsafe) field.get(null)).allocateInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", connection);
    }

    /**
     * Runs the main looper for -Dstart.wait seconds (default 15) of real time, so that the loads
     * on the other threads (render thread, downloads) finish and post back.
     */
    private static void settle() throws InterruptedException {
        // Integer.getInteger falls back to 15 when start.wait is unset or not a number.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.wait", 15);
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper clock 10 ms but sleeps only 5 ms of real time. So looper
            // time runs up to twice real time: 15 s of waiting gives up to about 30 s of posted
            // delays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** What the stage shows: the landscape, the location and its weather. */
    static void describe(YoStage stage) {
        if (stage == null) {
            System.out.println("no stage");
            return;
        }
        Landscape landscape = stage.getLandscape();
        System.out.println("stage: landscape " + (landscape == null ? "none" : landscape.info.getId())
                + ", location " + stage.getModel().getLocation().getId());
        System.out.print(stage.getModel().getWeather());
    }

    /** The texts that the stage shows (its HUD), in the order of the display tree. */
    static void printTexts(DisplayObject object, String indent) {
        // An invisible object hides its whole subtree.
        if (!object.isVisible()) return;
        if (object instanceof TextField && ((TextField) object).getText() != null) {
            System.out.println(indent + "text \"" + ((TextField) object).getText() + "\"");
        }
        if (object instanceof DisplayObjectContainer) {
            // The walk goes over a copy, so a change to the children list during the walk does not
            // hit the loop.
            for (DisplayObject child : new ArrayList<>(((DisplayObjectContainer) object).children)) printTexts(child, indent);
        }
    }

    private static void idle() {
        // Messages posted while idling run in a later round, down to ten levels of posting.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view, String indent) {
        // INVISIBLE and GONE views are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) line.append(" \"").append(text).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
