package com.teltavel.stealthtext;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits sms_rcpt, secret and client_id in the default shared preferences, where StealthText reads
 * them.
 */
public class Preferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
