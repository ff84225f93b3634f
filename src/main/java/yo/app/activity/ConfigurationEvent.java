package yo.app.activity;

import android.content.res.Configuration;

import rs.lib.event.Event;

/**
 * Carries the new configuration of the main activity to its listeners.
 */
public class ConfigurationEvent extends Event {
    /**
     * The type that listeners of MainActivity.orientationEvent check for.
     */
    public static final String CONFIGURATION_CHANGED = "configurationChanged";

    public final Configuration configuration;

    public ConfigurationEvent(Configuration configuration) {
        // Every event of this class has this one type.
        super(CONFIGURATION_CHANGED);
        this.configuration = configuration;
    }
}
