/*
 * Loads the general preference screen and keeps the summaries of the two server preferences in
 * step with their stored values. One shared listener is set on each preference and is also called
 * once by hand when binding, with the value read from the default SharedPreferences, so the
 * summary is right before the user changes anything.
 */
package com.bravozo.ifeilu.ifeilu;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * 服务器设置：打开高级开关时使用手动输入的地址(example_text)，否则使用列表中选择的服务器(server_list)，
 * 由 HttpDataManager.getDomainServerAddr 读取
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
		bindPreferenceSummaryToValue(findPreference("example_text"));
		bindPreferenceSummaryToValue(findPreference("server_list"));
	}

	/**
	 * 摘要显示当前的值：列表显示所选项的标题，输入框显示其文字
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);
				// A value that is not among the entry values gives index -1 and clears the summary
				// instead of indexing out of range. The empty default used when binding is one
				// such value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
			} else {
				preference.setSummary(stringValue);
			}
			// Returning true accepts the change, so the new value is stored.
			return true;
		}
	};

	private static void bindPreferenceSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext())
						.getString(preference.getKey(), ""));
	}
}
