/*
 * Shows the general preferences and keeps the "around_me" preference's summary in step with its
 * value. bindSummary registers this fragment as the change listener and runs onPreferenceChange
 * once with the stored value, so the summary is correct before any change.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.jalvetor.mymap.R;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Listens to changes of the preference and sets its summary
     * from the currently stored value.
     */
    private void bindSummary(Preference p) {
        p.setOnPreferenceChangeListener(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p.getContext());
        // A missing value reads as the empty string.
        String prefString = prefs.getString(p.getKey(), "");
        onPreferenceChange(p, prefString);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);

        bindSummary(findPreference("around_me"));
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object val) {
        // For a list preference the summary is the label whose value matches, or nothing when no
        // entry matches; other preferences show the raw value. Returning true lets every change be
        // saved.
        String stringValue = val.toString();
        if (p instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) p;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            p.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

        } else {
            p.setSummary(stringValue);
        }
        return true;
    }

}
