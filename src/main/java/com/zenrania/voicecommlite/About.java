/*
 * Shows the about screen by making the about layout the activity's content when it is created.
 */
package com.zenrania.voicecommlite;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen.
 */
public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
