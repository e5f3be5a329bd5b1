/*
 * Watches the accelerometer and raises an alarm once the phone moves. onStartCommand reads the
 * STOP and ALARMTYPE extras and registers for sensor events. The first reading becomes the
 * baseline, and onSensorChanged calls ring() once any axis drifts past THRESHOLD. ring() starts
 * looping sound and/or vibration and, for a finite choice, schedules stopSelf. onDestroy undoes
 * all of this and broadcasts that the alarm is over.
 */
package com.dorvilix.phonealarm;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;

public class AlarmService extends Service implements SensorEventListener {

	// seconds the alarm rings, by MainActivity's stopTimes; the last one, "Infinie", has none
	final int[] stopIntervals = { 10, 30, 60 };
	// how far (m/s²) an axis may move from the first reading before the phone counts as moved
	static final float THRESHOLD = 2f;

	private SensorManager sensorManager;
	private MediaPlayer player;
	private Vibrator vibrator;
	private final Handler handler = new Handler();
	private float[] firstValues;
	private boolean ringing;
	private int stop;
	private int alarmType;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing STOP gives index 0, so 10 seconds; a missing ALARMTYPE gives 2, so both sound
		// and vibration.
		stop = intent.getIntExtra("STOP", 0);
		alarmType = intent.getIntExtra("ALARMTYPE", 2);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		return START_NOT_STICKY;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The phone's resting position is taken from the first event, so whatever way it lies
		// counts as still.
		if (firstValues == null) {
			firstValues = event.values.clone();
			return;
		}
		// Once ringing is set, the loop ends early, so ring() runs at most once per service. For
		// example, with baseline (0, 0, 9.8) and reading (0, 3, 9.8), the y axis differs by 3,
		// which is more than 2, so it rings; a reading of (0.5, -0.5, 10.3) does not.
		for (int i = 0; i < 3 && !ringing; i++) {
			if (Math.abs(event.values[i] - firstValues[i]) > THRESHOLD) {
				ring();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void ring() {
		ringing = true;

		// 0: sound, 1: vibration, 2: both
		if (alarmType != 1) {
			player = MediaPlayer.create(this,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			player.setLooping(true);
			player.start();
		}
		if (alarmType != 0) {
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// The pattern is no delay, 800 ms on, then 400 ms off; repeat index 0 loops it until
			// cancel().
			vibrator.vibrate(new long[] { 0, 800, 400 }, 0);
		}

		// Index 3 ("Infinie") fails this test, so no timer is set and the alarm lasts until the
		// service is stopped from outside.
		if (stop < stopIntervals.length) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					stopSelf();
				}
			}, stopIntervals[stop] * 1000L);
		}
	}

	@Override
	public void onDestroy() {
		sensorManager.unregisterListener(this);
		// Drops a pending stopSelf so it cannot fire after the service is gone.
		handler.removeCallbacksAndMessages(null);
		if (player != null) {
			player.stop();
			player.release();
		}
		if (vibrator != null) {
			vibrator.cancel();
		}

		// tell the screen that the alarm is over
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("SERVICE_STATUS", false);
		sendBroadcast(intent);

		super.onDestroy();
	}
}
