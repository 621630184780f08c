/*
 * Drives the communicator activity through Robolectric. Each test launches it from the package's
 * launcher intent, feeds it taps, accelerometer readings, menu shortcuts and recognizer results,
 * and then checks what it shows, plays and speaks. The helpers at the end do the shared work:
 * launch builds and sets up the activity, recognizer registers an app for the speech intent, heard
 * answers one scan tap with a list of matches, and sound and tts read the activity's private media
 * players and speech engine by field name. setUp runs before every test, so each clip the activity
 * loads has media info.
 */
package com.zenrania.voicecommlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The communicator's jobs, run as the launcher starts the app in its host (Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommLiteTest {
	/**
	 * Preference keys that the settings test turns off one at a time; they must match the keys
	 * Prefs reads and the number of items on the settings screen.
	 */
	private static final String[] OPTIONS = { "input", "error", "speak", "sound" };

	@Before
	public void setUp() {
		// the host's media player: each clip lasts 100 ms
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@Test
	public void startsClosedWithScanAndBlinkingLed() {
		VoiceCommLite a = launch().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout2).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layout1).getVisibility());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("full version"));
		assertEquals(R.drawable.led_red_off, image(a, R.id.redLed));
		assertNotNull(a.findViewById(R.id.scan).getAnimation());
		// The yellow LED's drawable must differ between the two 750 ms marks, whichever state it
		// is in at the first one.
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		int lit = image(a, R.id.yellowLed);
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		assertEquals(lit == R.drawable.led_yellow ? R.drawable.led_yellow_off : R.drawable.led_yellow, image(a, R.id.yellowLed));
	}

	@Test
	public void tapOnCoverOpens() {
		VoiceCommLite a = launch().get();
		a.findViewById(R.id.coverImg).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout1).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layout2).getVisibility());
		assertEquals(State.STARTED, sound(a, "m_communicator"));
	}

	@Test
	public void flickOpensButCalmDoesNot() {
		ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		VoiceCommLite a = launch().get();
		assertTrue(sensors.hasListener(a));
		// 9.8 m/s2 straight down is about gravity at rest, so this reading alone must leave the
		// panel closed.
		sensors.sendSensorEventToListeners(reading(accelerometer, 9.8f));
		assertEquals(View.GONE, a.findViewById(R.id.layout1).getVisibility());
		// A spike to 20 followed by a reading back near 9.8 counts as a flick; once the panel
		// opens, the activity must no longer be listening to the sensor.
		sensors.sendSensorEventToListeners(reading(accelerometer, 20f));
		sensors.sendSensorEventToListeners(reading(accelerometer, 9.8f));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout1).getVisibility());
		assertFalse(sensors.hasListener(a));
	}

	@Test
	public void scanWithoutRecognizerSaysNotCapable() {
		VoiceCommLite a = launch().get();
		a.findViewById(R.id.scan).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("not voice capable"));
		// With no app registered for the speech intent, nothing is started for a result.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void voiceCommandsAreAnswered() {
		recognizer();
		VoiceCommLite a = launch().get();
		a.findViewById(R.id.scan).performClick();
		// Tapping scan must stop its animation and light the red LED when the recognizer is asked.
		assertNull(a.findViewById(R.id.scan).getAnimation());
		assertEquals(R.drawable.led_red, image(a, R.id.redLed));
		IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals("Your Command?", asked.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

		// Each trigger phrase is heard inside a longer sentence, so the phrase appearing anywhere
		// in the recognized text must be enough.
		for (String command : new String[] { "beam me up", "energize", "beam up" }) {
			ShadowToast.reset();
			heard(a, "please " + command + " now");
			assertTrue(command, ShadowToast.showedToast("Beam Me Up"));
		}
		assertEquals(State.STARTED, sound(a, "m_transporter"));
		// The error clip is loaded but stays unplayed until an unknown command arrives.
		assertEquals(State.PREPARED, sound(a, "m_error"));

		heard(a, "hello", "yellow");
		// With no known phrase among the matches, the toast lists every match in the order
		// received.
		assertTrue(ShadowToast.showedToast("Unknown: [hello, yellow]"));
		assertEquals("Command not understood.", shadowOf(tts(a)).getLastSpokenText());
		assertEquals(State.STARTED, sound(a, "m_error"));

		int toasts = ShadowToast.shownToastCount();
		// A cancelled recognizer result must add no toast.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void eachSettingSilencesOnlyItsOwnOutput() {
		recognizer();
		// Checking a box here writes the default shared preferences that Prefs reads back, so each
		// change reaches the next launch.
		PreferenceScreen screen = Robolectric.setupActivity(Prefs.class).getPreferenceScreen();
		assertEquals(OPTIONS.length, screen.getPreferenceCount());
		CheckBoxPreference speak = (CheckBoxPreference) screen.findPreference("speak");
		assertEquals("Speak", speak.getTitle());
		assertEquals("Speak responses aloud", speak.getSummary());

		// Each pass turns exactly one option off and the rest on, then checks that only its output
		// is missing. With off = "speak", the Beam Me Up toast, both sounds and the Unknown toast
		// still appear, but nothing is spoken.
		for (String off : OPTIONS) {
			for (String option : OPTIONS)
				((CheckBoxPreference) screen.findPreference(option)).setChecked(!option.equals(off));
			// Toasts are cleared on each pass so that showedToast sees only this launch's
			// messages.
			ShadowToast.reset();
			VoiceCommLite a = launch().get();
			heard(a, "beam me up");
			assertEquals(off, !off.equals("input"), ShadowToast.showedToast("Beam Me Up"));
			assertEquals(off, !off.equals("sound"), sound(a, "m_transporter") == State.STARTED);
			heard(a, "warp");
			assertEquals(off, !off.equals("error"), ShadowToast.showedToast("Unknown: [warp]"));
			assertEquals(off, !off.equals("speak"), shadowOf(tts(a)).getLastSpokenText() != null);
			assertEquals(off, !off.equals("sound"), sound(a, "m_error") == State.STARTED);
		}
		// sounds turned back on while the communicator waits behind Settings
		ActivityController<VoiceCommLite> running = launch();
		// The loop ends with sound off, so this activity starts silent. Turning sound on while it
		// is stopped must take effect once it restarts, with no new launch.
		running.pause().stop();
		((CheckBoxPreference) screen.findPreference("sound")).setChecked(true);
		heard(running.restart().resume().get(), "beam me up");
		assertEquals(State.STARTED, sound(running.get(), "m_transporter"));
	}

	@Test
	public void menuOpensSettingsAboutAndHelp() {
		VoiceCommLite a = launch().visible().get();
		Object[][] items = { { KeyEvent.KEYCODE_S, Prefs.class }, { KeyEvent.KEYCODE_A, About.class }, { KeyEvent.KEYCODE_H, Help.class } };
		for (Object[] item : items) {
			int key = (Integer) item[0];
			// Each item is triggered by its Ctrl letter shortcut and must start the matching
			// screen.
			assertTrue(shadowOf(a).getOptionsMenu().performShortcut(key, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, KeyEvent.META_CTRL_ON), 0));
			assertEquals(((Class<?>) item[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// An item id the activity does not handle must be left unconsumed.
		assertFalse(a.onOptionsItemSelected(new RoboMenuItem(0)));
	}

	@Test
	public void aboutAndHelpShowTheirTexts() {
		Activity about = Robolectric.setupActivity(About.class);
		assertEquals(about.getString(R.string.about_text), ((TextView) about.findViewById(R.id.about_content)).getText().toString());
		Activity help = Robolectric.setupActivity(Help.class);
		assertEquals(help.getString(R.string.help_text), ((TextView) help.findViewById(R.id.help_content)).getText().toString());
	}

	@Test
	public void leavingStopsAndReleases() {
		ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<VoiceCommLite> controller = launch();
		// Pausing alone must stop the scan animation and drop the accelerometer listener.
		VoiceCommLite a = controller.pause().get();
		assertNull(a.findViewById(R.id.scan).getAnimation());
		assertFalse(sensors.hasListener(a));
		controller.stop().destroy();
		// After destroy, no message with what 0 may remain on the handler, the speech engine must
		// be shut down and all three players released.
		assertFalse(a.handler.hasMessages(0));
		assertTrue(shadowOf(tts(a)).isShutdown());
		for (String player : new String[] { "m_communicator", "m_error", "m_transporter" })
			assertEquals(State.END, sound(a, player));
	}

	// Starts the app as the launcher does
	private ActivityController<VoiceCommLite> launch() {
		// The launcher intent comes from the manifest, so this also checks that the activity is
		// the app's entry point; setup then runs it through to resumed and visible.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zenrania.voicecommlite");
		assertEquals(VoiceCommLite.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(VoiceCommLite.class, intent).setup();
	}

	// Makes an app answer the speech recognizer's intent
	private void recognizer() {
		// Registering any activity for ACTION_RECOGNIZE_SPEECH is what lets the scan tap find a
		// recognizer; without it the activity reports that it is not voice capable.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "recognizer";
		info.activityInfo.name = "Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
	}

	// Taps the scan graphic and answers as the recognizer
	private void heard(VoiceCommLite a, String... matches) {
		a.findViewById(R.id.scan).performClick();
		// The tap starts the recognizer for a result, and replying with RESULT_OK and the matches
		// under EXTRA_RESULTS hands them to the activity as if they were spoken.
		IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(matches)));
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, result);
	}

	// An accelerometer reading straight down, in m/s2
	private static android.hardware.SensorEvent reading(Sensor sensor, float z) {
		// x and y stay 0, so the reading's magnitude equals z.
		return SensorEventBuilder.newBuilder(sensor, new float[] { 0, 0, z }).build();
	}

	private static int image(Activity a, int id) {
		// Returns the resource id the view's current drawable was built from, so LED states
		// compare as drawable ids.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static State sound(VoiceCommLite a, String field) {
		// Reads a private MediaPlayer field by name, so the names used in the tests must match the
		// activity's fields.
		return shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(a, field)).getState();
	}

	private static TextToSpeech tts(VoiceCommLite a) {
		// The same reflective read, for the speech engine, whose shadow records the last text
		// spoken and whether it was shut down.
		return ReflectionHelpers.getField(a, "m_tts");
	}
}
