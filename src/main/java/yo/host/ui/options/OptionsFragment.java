package yo.host.ui.options;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Base of the settings screens' fragments. Each subclass adds its preference XML with
 * addPreferencesFromResource in onCreate, after super.onCreate, so there is nothing to create
 * here. Subclasses listen to their preferences' clicks and changes by overriding
 * onPreferenceClick and onPreferenceChange, which by default leave the click and change to the
 * preference.
 */
public class OptionsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }
}
