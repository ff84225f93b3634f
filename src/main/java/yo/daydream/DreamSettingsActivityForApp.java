package yo.daydream;

/**
 * The screen saver settings as the app's own settings open them (with the "inApp" extra): a
 * screen of the app's task that goes back up to the app's settings, apart from the one that the
 * system's screen saver settings open.
 */
public class DreamSettingsActivityForApp extends DreamSettingsActivity {
}
