/*
 * Builds a units screen with a unit-system chooser, one list of units for each measured aspect and
 * a pressure-level list, all inside one fragment. Picking a preset system from the dialog only
 * updates selectedUnitSystem and redraws every list from that system. Changing any single list
 * switches the selection to "custom", first copying every list's current value into the custom
 * system so it starts as a copy of what is shown. Nothing becomes active until onPause, which
 * makes the selected system current and validates the custom one. setupAspectPreferences must run
 * in onCreate before onStart, because onStart and later updates find each list by its key.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;
import rs.lib.unit.AspectNames;
import rs.lib.unit.UnitMap;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitSystems;
import rs.lib.unit.UnitText;

import yo.app.R;

public class UnitsSettingsActivity extends BaseSettingsActivity {
	/**
	 * Dialog order: item i in getUnitNames and the index passed back in the click handler both
	 * refer to entry i here.
	 */
	private static final String[] unitSystems = new String[]{"us", "metric", "uk", "finland", "russia"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager()
			.beginTransaction()
			.replace(android.R.id.content, new UnitsSettingsFragment())
			.commit();

		setTitle(RsLocale.translate("Units"));
	}


    /**
     * Returns the translated display name of each preset, in the same order as unitSystems so
     * dialog positions map back to ids.
     */
    private static String[] getUnitNames () {
        String[] result;
        String id;
        UnitSystem unitSystem;

        int n = unitSystems.length;
        result = new String[n];
        for(int i = 0; i < n; i++) {
            id = unitSystems[i];
            unitSystem = UnitSystems.getInstance().getSystemById(id);
            result[i] = RsLocale.translate(unitSystem.getDisplayName());
            }
        return result;
        }

    public static class UnitsSettingsFragment extends OptionsFragment {
        /**
         * The system id chosen during this visit; it becomes the active system only when
         * persistUnits runs.
         */
        private String selectedUnitSystem;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.units_settings);
            Preference p = findPreference("unit_system");
            String s;
            s = RsLocale.translate("Unit system:");
            // Removes the last colon and anything after it from the translated label, so "Unit
            // system:" becomes "Unit system".
            int i = s.lastIndexOf(":");
            if(i != -1) s = s.substring(0, i);
            s = s.trim();
            p.setTitle(s);

            UnitSystem unitSystem = UnitSystems.getInstance().getSystem();
            selectedUnitSystem = unitSystem.getId();

            p.setSummary(RsLocale.translate(unitSystem.getDisplayName()));
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showUnitSystemDialog();
                    // Returning false leaves the click to the default preference handling after
                    // the dialog is shown.
                    return false;
                }
            });

            setupAspectPreferences();
        }

        private void showUnitSystemDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(getUnitNames(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is a dialog position, so it indexes unitSystems directly, as
                    // getUnitNames built the items in that order.
                    String unitSystemId = unitSystems[which];
                    selectUnitSystem(unitSystemId);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onStart() {
            super.onStart();
            UnitSystem unitSystem = UnitSystems.getInstance().getSystem();
            // Shows the active system's values each time the screen starts, which replaces
            // anything left in the lists.
            updatePreferenceValues(unitSystem);
        }

        @Override
        public void onPause() {
            // Saved before the superclass pause, so the choice is stored whenever the screen
            // leaves the foreground.
            persistUnits();
            super.onPause();
        }

        /**
         * Changes only the in-memory selection and the shown values; the active system is set
         * later in persistUnits.
         */
        private void selectUnitSystem(String id) {
                selectedUnitSystem = id;
                UnitSystem unitSystem = UnitSystems.getInstance().getSystemById(id);
                updatePreferenceValues(unitSystem);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Fires for every aspect list and the pressure list, as all are given this
                // fragment as their listener.
                String aspectId = preference.getKey();

                //switch unit system to custom if any value is selected
                UnitSystem unitSystem = UnitSystems.getInstance().getSystemById("custom");

                // Only the first change away from a preset copies the lists into custom;
                // saveCustomUnits still reads the old value of the list being changed, which the
                // setter at the end then overwrites.
                if (!CoreUtil.equalsNullSafe(selectedUnitSystem, "custom")) {
                    saveCustomUnits();
                    Preference unitSystemPreference = findPreference("unit_system");
                    unitSystemPreference.setSummary(RsLocale.translate(unitSystem.getDisplayName()));
                    }
                selectedUnitSystem = "custom";



                ListPreference listPreference = (ListPreference)preference;
                CharSequence[] values = listPreference.getEntryValues();
                // The new value's position in the entry values also indexes the visible entries:
                // with values {"a","b"} and newValue "b" the index is 1 and entries[1] becomes the
                // summary.
                int index = ArrayUtils.indexOf(values, newValue);
                CharSequence[] entries = listPreference.getEntries();
                CharSequence entry = entries[index];
                preference.setSummary(entry);
                

                // The pressure list's key is "pressure_level", so it is routed to
                // setPressureLevel; every other key is an aspect id.
                if("pressure_level".equals(aspectId)) unitSystem.setPressureLevel((String)newValue);
                else unitSystem.setUnit(aspectId, (String)newValue);
                // Returning true lets the list store newValue as its value.
                return true;
                }

        /**
         * Copies every list's current value into the custom system, reading each aspect list by
         * its aspect id.
         */
        private void saveCustomUnits() {
                UnitSystem unitSystem = UnitSystems.getInstance().getSystemById("custom");

                String aspectId;
                int n;

                n = AspectNames.keys.length;
                for(int i = 0; i < n; i++) {
                    aspectId = AspectNames.keys[i];
                    // The "pressureLevel" aspect has no list under that key; its value is read
                    // below from the list keyed "pressure_level".
                    if (CoreUtil.equalsNullSafe("pressureLevel", aspectId)) continue;
                    ListPreference listPreference = (ListPreference) findPreference(aspectId);
                    String unitId = listPreference.getValue();
                    unitSystem.setUnit(aspectId, unitId);
                    }

                String pressureLevel;
                ListPreference listPreference;

                listPreference = (ListPreference)findPreference("pressure_level");
                pressureLevel = listPreference.getValue();
                unitSystem.setPressureLevel(pressureLevel);
                }

        /**
         * Creates one list per aspect under the "aspects" category; the "pressureLevel" aspect
         * gets the fixed sea/location list instead of a conversion list.
         */
        private void setupAspectPreferences() {
          String title;
          Preference preference;

          PreferenceCategory productsCategory = (PreferenceCategory) findPreference("aspects");
          productsCategory.setTitle(RsLocale.translate("Units"));


          for(int i = 0; i < AspectNames.keys.length; i++) {
                String aspectId = AspectNames.keys[i];
                if(CoreUtil.equalsNullSafe(aspectId, "pressureLevel")) {
                    preference = createPressureLevelPreference();
                    productsCategory.addPreference(preference);
                    continue;
                    }

            ListPreference listPreference;

            preference = new CustomListPreference(getActivity());
            listPreference = (ListPreference) preference;
            // The choices are the keys of the aspect's conversion map, in that map's iteration
            // order, with each key's postfix shown as its label.
            Map<String, Object> conversionEntryMap = UnitMap.getInstance().getConversions(aspectId);
            int n = conversionEntryMap.size();
            String[] values = new String[n];
            conversionEntryMap.keySet().toArray(values);
            String[] entries = new String[n];
            for (int j = 0; j < values.length; j++) {
                entries[j] = UnitText.getPostfix(values[j]);
            }
            listPreference.setEntries(entries);
            listPreference.setEntryValues(values);
            // Routes changes to onPreferenceChange, and the key set below is what that method and
            // later lookups use to tell the aspect.
            listPreference.setOnPreferenceChangeListener(this);
            listPreference.setKey(aspectId);
            // displayNames is read with the same index as keys, so the two arrays must stay in
            // matching order.
            title = RsLocale.translate(AspectNames.displayNames[i]);
            preference.setTitle(title);
            productsCategory.addPreference(preference);
        }
        }

        private void persistUnits() {
            // This runs even when nothing was changed, so it always sets whatever
            // selectedUnitSystem holds, including "custom".
            UnitSystems.getInstance().setSystem(selectedUnitSystem);
            UnitSystem customUnitSystem = UnitSystems.getInstance().getSystemById("custom");
            customUnitSystem.validate();
            }

        /**
         * Sets each aspect list to the system's unit and shows that unit's translated label; a
         * unit that is not among a list's values throws a RuntimeException naming the unit and
         * aspect.
         */
        private void updatePreferenceValues(UnitSystem unitSystem) {
            String aspectId;
            Preference preference;
            int n = AspectNames.keys.length;
            for(int i = 0; i < n; i++) {
                    aspectId = AspectNames.keys[i];
                    ListPreference listPreference = (ListPreference)findPreference(aspectId);
                    // No list is used for the "pressureLevel" aspect; its value is shown through
                    // setPressureLevel below.
                    if (CoreUtil.equalsNullSafe(aspectId, "pressureLevel")) continue;
                    String value = unitSystem.getUnit(aspectId);
                    listPreference.setValue(value);
                    int unitIndex = listPreference.findIndexOfValue(value);
                    if (unitIndex == -1) {
                        throw new RuntimeException("unitIndex = -1, unitId=" + value + ", aspectId=" + aspectId);
                    }
                    listPreference.setSummary(RsLocale.translate(listPreference.getEntries()[unitIndex].toString()));
                    }

          setPressureLevel(unitSystem.getPressureLevel());

            preference = findPreference("unit_system");
            preference.setSummary(RsLocale.translate(unitSystem.getDisplayName()));
            }

        private CustomListPreference createPressureLevelPreference() {
                CustomListPreference listPreference = new CustomListPreference(getActivity());
                // Values and labels are parallel: "sea" shows Sea level and "location" shows
                // Location level.
                String[] values = new String[]{"sea", "location"};
                listPreference.setEntries(new String[]{RsLocale.translate("Sea level"), RsLocale.translate("Location level")});
                listPreference.setEntryValues(values);
                listPreference.setOnPreferenceChangeListener(this);
                listPreference.setKey("pressure_level");
                String title2 = RsLocale.translate("Display pressure for");
                String title = RsLocale.translate(title2);
                listPreference.setTitle(title);
                return listPreference;
            }

        /**
         * Any value other than "sea", null included, is shown as Location level.
         */
        private void setPressureLevel (String pressureLevel) {
            ListPreference listPreference = (ListPreference) findPreference("pressure_level");
            listPreference.setValue(pressureLevel);
            String title;

            if ("sea".equals(pressureLevel)) title = RsLocale.translate("Sea level");
            else title = RsLocale.translate("Location level");

            listPreference.setSummary(title);
            }
        }
    }
