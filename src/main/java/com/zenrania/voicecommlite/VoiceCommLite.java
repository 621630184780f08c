package com.zenrania.voicecommlite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Communicator screen with voice command input.
 */
public class VoiceCommLite extends Activity implements SensorEventListener, TextToSpeech.OnInitListener {
	// String constants
	private static final String VOICE_ERROR = "This Android device is not voice capable.\nVoice command input is disabled.";

	// Globals
	private ImageView m_coverImage;		// Top cover image

	private ImageView m_scan;			// Scan graphic (animated)

	private Boolean m_showInput;		// Whether to show the detected input as Toast
	private MediaPlayer m_communicator;	// Communicator sound
	private MediaPlayer m_error;		// Generic error sound
	private MediaPlayer m_transporter;	// Transporter sound

	// Talking Globals
	private TextToSpeech m_tts;			// The text-to-speech processor

	// Voice rec. globals
	private Boolean m_voiceCapable;		// Whether the device is capable of voice recognition

	// Springing open/closing
	private Boolean m_opened;			// Whether the communicator is opened
	private Boolean m_showError;		// Whether to show unrecognized input to the user
	private Boolean m_speakOutput;		// Whether to speak responses aloud
	private Boolean m_soundOutput;		// Whether the communicator plays sounds

	private ImageView m_blueLed;		// Blue, stationary LED graphic
	private ImageView m_barBorder;		// Bar border graphic (static)

	// Animation
	private ImageView m_yellowLed;		// LED graphic
	private ImageView m_redLed;			// Red LED graphic 
	private int m_progress;		// Animation progress
	
	// Toggling views
	private LinearLayout m_openLayout;		// Open communicator layout
	private LinearLayout m_closedLayout;		// Closed communicator layout

	// Accelerometer
	private SensorManager mgr;
	private List<Sensor> sensorList;
	private float m_totalForcePrev;

	// Handles animating of the yellow LED
	final Handler handler = new Handler() {
		// Flips m_progress between 0 and 1 on each message: 0 becomes 1 (LED lit), and 1 becomes
		// 2, which is reset to 0 (LED off). At 750 ms per message, one full blink takes 1.5 s.
		public void handleMessage(Message msg) {
			m_progress++;
			if (m_progress % 2 == 0)
				m_progress = 0; /* reset */
			m_yellowLed.invalidate();
			if (m_progress == 0)
				m_yellowLed.setImageDrawable(getResources().getDrawable(R.drawable.led_yellow_off));
		
			if (m_progress == 1)
				m_yellowLed.setImageDrawable(getResources().getDrawable(R.drawable.led_yellow));

			// Schedules the next message from inside the handler, so the blink repeats until
			// onDestroy removes all callbacks and messages.
			handler.sendMessageDelayed(handler.obtainMessage(), 750);
		}
	};

	// Listens for clicks on buttons in layout
	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.coverImg:		// communicator cover
				switchOpenView();
				break;

			case R.id.scan:			// scan logo
				// m_voiceCapable is set in onCreate before any click can arrive, so the unboxing
				// here always has a value.
				if (m_voiceCapable == false)
					Toast.makeText(VoiceCommLite.this, VOICE_ERROR, Toast.LENGTH_LONG).show();
				else
				{
					// stop the scanning freq before proceeding.
					stopFreqAnimation();
					// The scan animation is stopped here and restarted by onResume once the
					// recognizer activity closes.
					startVoiceRecognitionActivity();
				}
				break;
			} // end switch 
		} // end onClick Handler
	};// end View.OnClickListener 

	/**
	 * Sets up sounds, text-to-speech and the UI
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// sound effects
		m_communicator = MediaPlayer.create(this, R.raw.communicator);
		m_error = MediaPlayer.create(this, R.raw.error);
		m_transporter = MediaPlayer.create(this, R.raw.transporter);

		// TTS object
		m_tts = new TextToSpeech(this, this);
		
		// link in the UI elements
		m_openLayout = findViewById(R.id.layout1);			// opened
		m_closedLayout = findViewById(R.id.layout2);			// closed

		m_coverImage = findViewById(R.id.coverImg);
		m_coverImage.setOnClickListener(clickListener);					// listener

		m_scan = findViewById(R.id.scan);
		m_scan.setOnClickListener(clickListener);							// listener

		m_yellowLed = findViewById(R.id.yellowLed);
		m_redLed = findViewById(R.id.redLed);
		m_blueLed = findViewById(R.id.blueLed);

		m_barBorder = findViewById(R.id.barBorder);

		// sensor manager, used for the accelerometer
	    mgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		// user preferences
		m_showInput = Prefs.getInput(this);
		m_showError = Prefs.getError(this);
		m_speakOutput = Prefs.getSpeak(this);
		m_soundOutput = Prefs.getSound(this);

		// set communicator cover locations
		m_opened = false;
		// switchClosedView does not touch m_opened, so the flag must be set first. Unlike opening,
		// closing plays no sound.
		switchClosedView();

		// start the animation and enable voice recognition for this hardware
		handler.sendMessageDelayed(handler.obtainMessage(), 750);		// start the animation

		// detect speech rec capability
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// An empty list means no activity can handle ACTION_RECOGNIZE_SPEECH, so the scan button
		// only shows VOICE_ERROR.
		if (activities.size() == 0)
			m_voiceCapable = false;
		else
			m_voiceCapable = true;
		
        Toast.makeText(this, "Please consider buying the full version of Voice Comm" +
			" on the Android Market Place.  See About for more details.", Toast.LENGTH_LONG).show();

	}

	/**
	 * Resume method
	 */
	protected void onResume()
	{
		super.onResume();
		
		// turn off the red LED and start the main scan animation
		m_redLed.setImageDrawable(getResources().getDrawable(R.drawable.led_red_off));
		startFreqAnimation();	// starts the scanning freq
		
		// user preferences, changed settings apply on return
		m_showInput = Prefs.getInput(this);
		m_showError = Prefs.getError(this);
		m_speakOutput = Prefs.getSpeak(this);
		m_soundOutput = Prefs.getSound(this);

		// if we have an accelerometer, use it
		sensorList = mgr.getSensorList(Sensor.TYPE_ACCELEROMETER); // returns a list of sensors for our filter
		
		// if the accelerometer is found, register a listener
		for (Sensor sensor : sensorList) {		// over list of accels (usually just one)
			// Registers once for each accelerometer found. onPause removes every registration for
			// this listener.
			mgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}

	}

	/**
	 * On destroy method (do cleanup here)
	 */
	@Override
	public void onDestroy()
	{
		// stop the LED animation
		handler.removeCallbacksAndMessages(null);

		// shutdown TTS talking
		if (m_tts != null)
		{
			m_tts.stop();
			m_tts.shutdown();
		}

		// release sound media
		m_communicator.release();
		m_error.release();
		m_transporter.release();
		
		// call parent
		super.onDestroy();
	}

	/**
	 * Pause method
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		stopFreqAnimation();
		
		mgr.unregisterListener(this);
	}

	/**
	 * Create the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// create and show the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return (true);
	}

	/**
	 * Handle option menu selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;

		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, Prefs.class));
			break;

		case R.id.about:
			startActivity(new Intent(this, About.class));
			break;

		case R.id.help:
			startActivity(new Intent(this, Help.class));
			break;

		default:
			// Returning false leaves unhandled menu items to other handlers.
			success = false;
			break;
		}

		return (success);
	}


	/**
	 * Callback when the user activates voice recognition activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 matches the code passed to startActivityForResult in
		// startVoiceRecognitionActivity.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// get list of results from voice actvity
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				// The list's toString joins every alternative as "[a, b, ...]", so a command found
				// in any of them matches.
				checkResults(matches.toString()); //join them as toString, check them for commands 
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    
	}
	
	// a flick of the closed device opens the communicator
	public void onSensorChanged(SensorEvent event) { 
	    if(m_opened != true){ //if not opened
	        // This is the acceleration magnitude in g. A device lying flat reads about (0, 0,
	        // 9.81), which gives 1.0. A reading of (9.81, 9.81, 9.81) gives sqrt(3), about 1.73.
	        double totalForce = 0; //this will become the total force, can be zero now.
	        totalForce += Math.pow(event.values[0] / SensorManager.GRAVITY_EARTH, 2);  //add our x2 force
	        totalForce += Math.pow(event.values[1] / SensorManager.GRAVITY_EARTH, 2);  //add our y2 force
	        totalForce += Math.pow(event.values[2] / SensorManager.GRAVITY_EARTH, 2);  //add our z2 force
	        totalForce = (float)Math.sqrt(totalForce); //sqrt it to find our total.
	    
	        float forceThreshHold = 1.5f; //threshold in units of g
	        // if the previous reading was above the threshold and this one is below it,
	        // the device has been flicked
	        if(totalForce < forceThreshHold && this.m_totalForcePrev > forceThreshHold){   
	            switchOpenView(); //not opened, but the phone seems to have been bumped at the right angle.
	        }
	        // Stored only while closed. Once opened, the value is no longer updated.
	        this.m_totalForcePrev = (float)totalForce; //set the totalForce for reuse next accel check.
	   }
	   else{
		   // onResume registers the listener again even when the communicator is already open.
		   // This call drops it on the first event after that.
		   mgr.unregisterListener(this); // no reason to be listening if its open
	   }
	}
	

	/**
	 * Callback to notify when text-to-speech is ready
	 */
	@Override
	public void onInit(int status)
	{
		if (status == TextToSpeech.SUCCESS)
		{
			// The US locale is set only when the engine reports success.
			m_tts.setLanguage(Locale.US);
		}
	}

	// ----------------------------------------------------------
	// Private Helper Methods
	// ----------------------------------------------------------
	/**
	 * Open the Android voice recognition activity
	 * 
	 */

	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Your Command?");
		// turn on red headset LED logo before we show activity
		m_redLed.setImageDrawable(getResources().getDrawable(R.drawable.led_red));
		startActivityForResult(intent, 0);
	}

	/**
	 * Switch the layout to open
	 * 
	 */
	private void switchOpenView() {
		// Open the communicator. play the opening sound.
		m_communicator.start();
		m_openLayout.setVisibility(View.VISIBLE);
		m_closedLayout.setVisibility(View.GONE);
		// onSensorChanged checks this flag and stops listening once it is true.
		m_opened = true;
		
		// unregister the listener when opened
		mgr.unregisterListener(this);
	}

	/**
	 * Switch layout to closed
	 * 
	 */
	private void switchClosedView() {
		m_openLayout.setVisibility(View.GONE);
		m_closedLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Start frequency animation
	 * 
	 */
	private void startFreqAnimation() 
	{
		Animation animFadeInOut = AnimationUtils.loadAnimation(this, R.anim.fade_in_out);
        m_scan.startAnimation(animFadeInOut);
	}

	/**
	 * Stop frequency animation
	 * 
	 */
	private void stopFreqAnimation()
	{
		m_scan.clearAnimation();
	}

	/**
	 * Check the results from the voice rec. component
	 * 
	 */
	private void checkResults(String input) 
	{
		// Uses case-sensitive substring matching on the joined results. Any one of the three
		// phrases triggers the transporter.
		if (input.indexOf("beam me up") != -1 || input.indexOf("energize") != -1 || input.indexOf("beam up") != -1)// beam me up, energize, beam up
		{
			if (m_showInput)
				Toast.makeText(VoiceCommLite.this, "Beam Me Up", Toast.LENGTH_LONG).show();
			if (m_soundOutput)
				m_transporter.start();
		}
		else // unknown
		{
			if (m_showError)
				Toast.makeText(VoiceCommLite.this, "Unknown: " + input, Toast.LENGTH_LONG).show();
			if (m_speakOutput)
				m_tts.speak("Command not understood.", TextToSpeech.QUEUE_FLUSH, null);
			if (m_soundOutput)
				m_error.start();
		}
	}
}
