/*
 * Shows the help screen by making the help layout the activity's content when it is created.
 */
package com.zenrania.voicecommlite;

import android.app.Activity;
import android.os.Bundle;

/**
 * Help screen.
 */
public class Help extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
