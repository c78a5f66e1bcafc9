package net.minebex.soccer.util;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

/**
 * Shows the stored value of each preference as its summary.
 */
public class PreferenceSummaryHelper {

    private PreferenceSummaryHelper() {
    }

    /**
     * Walks the whole screen, nested groups included. A ListPreference shows the entry of its
     * stored value and an EditTextPreference its stored text; other preferences keep their
     * summary. Nothing is shown for a preference without a stored value.
     */
    public static void updateSummary(PreferenceScreen preferenceScreen) {
        updateGroup(preferenceScreen);
    }

    private static void updateGroup(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                updateGroup((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference) {
                CharSequence entry = ((ListPreference) preference).getEntry();
                if (entry != null) {
                    preference.setSummary(entry);
                }
            } else if (preference instanceof EditTextPreference) {
                String text = ((EditTextPreference) preference).getText();
                if (text != null) {
                    preference.setSummary(text);
                }
            }
        }
    }
}
