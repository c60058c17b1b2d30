/*
 * Shows the settings screen defined in R.xml.setting and reacts to changes of the mail-sync switch
 * and sync-method preferences. While the activity is resumed it listens to the screen's shared
 * preferences; a change to either of those two keys makes it ask MailPushService to update its
 * state. The sync-method entry's summary is kept set to the readable name of the stored value.
 */
package com.youdao.mail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.youdao.mail.push.MailPushService;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String EDIT_SETTING_ACTION = "com.youdao.mail.intent.action.EDIT_SETTING";
	private static final String TAG = "SettingActivity";
	
	/**
	 * Starts this activity through an explicit intent that also carries the custom EDIT_SETTING
	 * action.
	 */
	public static void editSetting(Context context) {
		Intent i = new Intent(EDIT_SETTING_ACTION, null, context, SettingActivity.class);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.setting);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here, paired with registering in onResume, limits change handling to the
		// time the screen is in front.
		this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = this.getPreferenceScreen().getSharedPreferences(); 
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		// Sets the summary on every resume so it matches the stored value each time the screen
		// comes back.
		setSyncMethod(sharedPreferences);
	}

	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		String switcherKey = getString(R.string.sync_mails_switcher_key);
		String syncMethodKey = getString(R.string.sync_mails_method_key);
		Log.d(TAG, "The update key is " + key + ", and the need key is " + switcherKey);
		if (key.equals(switcherKey)) {
			MailPushService.updateServiceState(SettingActivity.this);
		} else if (key.equals(syncMethodKey)) {
			setSyncMethod(preferences, syncMethodKey);
			MailPushService.updateServiceState(SettingActivity.this);
		}
	}
	
	private void setSyncMethod(SharedPreferences preferences) {
		setSyncMethod(preferences, getString(R.string.sync_mails_method_key));
	}
	
	private void setSyncMethod(SharedPreferences preferences, String key) {
		// An unset value reads as "0"; the two resource arrays are parallel, so a value found at
		// index 1 of the values makes the summary the name at index 1, and a value found nowhere
		// leaves the summary as it was.
		String value = preferences.getString(key, "0");
		String[] names = getResources().getStringArray(R.array.sync_method_items);
		String[] values = getResources().getStringArray(R.array.sync_method_values);
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				getPreferenceScreen().findPreference(key).setSummary(names[i]);
				break;
			}
		}
	}
}
