/*
 * Robolectric tests that drive MainActivity and AlarmService together, from saved preferences
 * through arming, ringing and stopping. launch() stores the saved choices, then keeps the activity
 * controller in screen and the activity in activity for the view helpers. arm() follows the real
 * path: a tap schedules the alarm, sending it starts the service, and two sensor readings set a
 * resting baseline. player is filled by the ShadowMediaPlayer create listener, so tests can
 * inspect the player that the service itself made.
 */
package com.dorvilix.phonealarm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtelio.vol.ne.touchez.pas.mon.telephone.medsiDev.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PhoneAlarmTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private ActivityController<MainActivity> screen;
	private MainActivity activity;
	private MediaPlayer player;

	private MainActivity launch() {
		// setup() runs create, start and resume, so the views and the ad call are ready once this
		// returns.
		return activity = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
	}

	private MainActivity launch(int alarmType, int start, int stop) {
		// commit() writes at once, so the activity reads these values during its onCreate.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ALARMTYPE", alarmType)
				.putInt("START", start).putInt("STOP", stop).commit();
		return launch();
	}

	// the three choices as the screen shows them
	private String texts() {
		// Each text is followed by "|", giving, for example, "Alarm|Après 5 minutes|Infinie|".
		String shown = "";
		for (int id : new int[] { R.id.txtAlarmType, R.id.txtStart, R.id.txtStop }) {
			shown += ((TextView) activity.findViewById(id)).getText() + "|";
		}
		return shown;
	}

	private int image() {
		// Gives the drawable's source resource id, which tests compare with R.drawable.start
		// (idle) or R.drawable.stop (armed).
		return shadowOf(((ImageView) activity.findViewById(R.id.imgAction)).getDrawable()).getCreatedFromResId();
	}

	private int tap() {
		activity.findViewById(R.id.imgAction).performClick();
		return image();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class));
	}

	private boolean vibrating() {
		return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
	}

	@Test
	public void launchShowsSavedChoicesMenuAndAd() {
		launch(1, 2, 3);
		// Saved indexes 1, 2 and 3 read as vibration, one minute and "Infinie".
		assertEquals("vibration |après 1 minute|Infinie|", texts());
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		// The stub InterstitialAd answers loadAd on the main looper, so idling is needed before
		// its show() logs once.
		shadowOf(getMainLooper()).idle();
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
	}

	private void choose(int row, int item) {
		activity.findViewById(row).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void eachDialogShowsAndSavesTheChoice() {
		launch();
		// With no saved preferences, the screen shows type 2 and index 0 for both times.
		assertEquals("Alarme + vibration |après 10 secondes|après 10 secondes|", texts());
		choose(R.id.alarmtype, 0);
		choose(R.id.start_time, 3);
		choose(R.id.stop_time, 1);
		assertEquals("Alarm|Après 5 minutes|apres 30 secondes|", texts());
		choose(R.id.stop_time, 3);
		assertEquals("Alarm|Après 5 minutes|Infinie|", texts());
		// The text that a dialog choice sets and the one shown after a relaunch differ in case
		// ("Après" against "après"); the test pins both.
		launch();
		assertEquals("Alarm|après 5 minutes|Infinie|", texts());
	}

	@Test
	public void tappingArmsThenDisarms() {
		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
		launch(0, 1, 2);
		assertEquals(R.drawable.stop, tap());
		assertEquals(" Alarme est ACTIVE", notifications.getAllNotifications().get(0).extras.getString("android.title"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// Start index 1 means 30 s from now, allowing 1 s of slack.
		assertEquals(System.currentTimeMillis() + 30_000, alarm.getTriggerAtMs(), 1000);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
		// START, STOP and ALARMTYPE are copied from the saved 1, 2 and 0.
		assertEquals("1 2 0", intent.getIntExtra("START", -1) + " " + intent.getIntExtra("STOP", -1) + " "
				+ intent.getIntExtra("ALARMTYPE", -1));

		// The second tap cancels the alarm, stops the service and clears the notification.
		assertEquals(R.drawable.start, tap());
		assertNull(alarms().getNextScheduledAlarm());
		assertEquals(intent.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	// arms in MainActivity, lets the scheduled alarm start the service, then the phone lies still with a little jitter
	private ServiceController<AlarmService> arm(int alarmType, int stop) throws Exception {
		// Without an accelerometer, getDefaultSensor in onStartCommand would find none.
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
		// Robolectric's MediaPlayer needs known media for the default alarm URI before
		// MediaPlayer.create can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		launch(alarmType, 0, stop);
		tap();
		// Sending the PendingIntent records a started-service intent, which buildService uses so
		// the service gets the same extras.
		alarms().getNextScheduledAlarm().operation.send();
		ServiceController<AlarmService> service = Robolectric
				.buildService(AlarmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The first reading is the baseline; the second moves each axis by 0.5, under THRESHOLD 2,
		// so it must not ring.
		move(0, 0, 9.8f);
		move(0.5f, -0.5f, 10.3f);
		return service;
	}

	private void move(float... values) {
		shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
	}

	@Test
	public void movingThePhoneRingsAsTheTypeSaysButJitterDoesNot() throws Exception {
		for (int type = 0; type < 3; type++) {
			player = null;
			ServiceController<AlarmService> service = arm(type, 0);
			assertFalse(player != null || vibrating());
			// y moves by 3, past 2, so the alarm rings in the way this type chooses.
			move(0, 3, 9.8f);
			assertEquals(type != 1, player != null && player.isPlaying() && player.isLooping());
			assertEquals(type != 0, vibrating());
			// Destroying each service releases the player and cancels vibration before the next
			// type is armed.
			service.destroy();
		}
	}

	@Test
	public void tenSecondsStopsItselfAndResetsTheScreen() throws Exception {
		ServiceController<AlarmService> service = arm(2, 0);
		// Pausing and resuming twice must not leave extra receivers; this is checked by the count
		// of 1 below.
		screen.pause().resume().pause().resume();
		move(4, 0, 9.8f);
		// Stop index 0 is 10 s: not yet stopped at 9 s, stopped at 10 s.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		service.destroy(); // as Android does after stopSelf()
		// Idling delivers the service's broadcast, so the screen goes back to the start image.
		shadowOf(getMainLooper()).idle();
		assertFalse(vibrating());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(R.drawable.start, image());
		assertEquals(R.drawable.stop, tap());
		assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
		screen.destroy();
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void infiniteRingsUntilDisarmed() throws Exception {
		ServiceController<AlarmService> service = arm(1, 3);
		// z moves from 9.8 to 5, a change of 4.8, so vibration starts; stop index 3 sets no timer,
		// so after ten minutes it still runs.
		move(0, 0, 5);
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertTrue(vibrating());
		assertFalse(shadowOf(service.get()).isStoppedBySelf());

		tap();
		assertNotNull(shadowOf(app).getNextStoppedService());
	}
}
