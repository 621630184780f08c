package com.zenrania.voicecommlite;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen, and the user's choices read back by the communicator.
 */
public class Prefs extends PreferenceActivity {
	// Option names, each on until the user turns it off
	private static final String OPT_INPUT = "input";
	private static final String OPT_ERROR = "error";
	private static final String OPT_SPEAK = "speak";
	private static final String OPT_SOUND = "sound";

	/**
	 * Shows the settings
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preference keys in settings must match the option names here, or a checkbox would never
		// reach get.
		addPreferencesFromResource(R.xml.settings);
	}

	/**
	 * Whether to show the detected input
	 */
	public static boolean getInput(Context context) {
		return get(context, OPT_INPUT);
	}

	/**
	 * Whether to show unrecognized input
	 */
	public static boolean getError(Context context) {
		return get(context, OPT_ERROR);
	}

	/**
	 * Whether to speak responses aloud
	 */
	public static boolean getSpeak(Context context) {
		return get(context, OPT_SPEAK);
	}

	/**
	 * Whether to play sounds
	 */
	public static boolean getSound(Context context) {
		return get(context, OPT_SOUND);
	}

	private static boolean get(Context context, String option) {
		// Defaults to true, so an option that was never saved, as on a first run, counts as on.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(option, true);
	}
}
