/*
 * Lets the user arm a delayed alarm service and choose its type, start delay and stop delay, with
 * each choice stored as a list index in the default shared preferences. Tapping the action image
 * schedules a one-shot wakeup alarm that starts AlarmService with the three indices as extras, and
 * posts a notification. Tapping again, receiving a status broadcast, or destroying the activity
 * cancels the alarm, stops the service and removes the notification. The started flag and
 * pendingIntent are shared across these paths, and a banner and an interstitial ad are loaded on
 * creation.
 */
package com.dorvilix.phonealarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtelio.vol.ne.touchez.pas.mon.telephone.medsiDev.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

public class MainActivity extends Activity {

	SharedPreferences preferences;

	private Dialog dialog;
	private TextView txtAlarmType;
	private TextView txtStart;
	private TextView txtStop;
	private ImageView imgAction;

	/**
	 * Parallel to startIntervals, so label i means startIntervals[i] seconds; for example, index
	 * 3, "5 minutes", gives 300.
	 */
	final CharSequence[] startTimes = { "10 secondes", "30 secondes",
			"1 minute", "5 minutes" };
	/**
	 * The last entry marks the infinite choice, which is detected as stop == stopTimes.length - 1
	 * (index 3) and shown without the "après" prefix.
	 */
	final CharSequence[] stopTimes = { "10 secondes", "30 secondes",
			"1 minute", "Infinie" };
	final CharSequence[] alarmTypes = { "Alarm", "vibration ",
			"Alarme + vibration " };
	final int[] startIntervals = { 10, 30, 60, 5 * 60 };
	/**
	 * Decides whether the next tap on imgAction arms or disarms the alarm.
	 */
	private boolean started;
	/**
	 * start, stop and alarmType hold indices into the arrays above, not durations, and are sent to
	 * the service as indices.
	 */
	private int start;
	private int stop;
	private int alarmType;
	/**
	 * Kept so stopAlarmService can cancel the same scheduled alarm; it stays null until the alarm
	 * is first armed.
	 */
	private PendingIntent pendingIntent;

	// The ad to be displayed.
	private InterstitialAd interstitial;

	// Look up the AdView as a resource and load a request.
	private AdView adView;

	// receives service status broadcasts
	private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		started = false;
		// With no saved values, start and stop default to index 0 and the type defaults to index
		// 2, alarm plus vibration.
		start = preferences.getInt("START", 0);
		stop = preferences.getInt("STOP", 0);
		alarmType = preferences.getInt("ALARMTYPE", 2);
		
		// options
		setOptions();

		imgAction = findViewById(R.id.imgAction);

		imgAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Arms on the first tap; the next tap takes the else branch and disarms.
				if (!started) {

					// set service intent to run once after the start interval

					started = true;

					imgAction.setImageResource(R.drawable.stop);

					// show notification
					showNotification();
					// The extras are fixed at arming time, so changing an option later has no
					// effect on an alarm that is already scheduled.
					Intent intent = new Intent(MainActivity.this,
							AlarmService.class);
					intent.putExtra("START", start);
					intent.putExtra("STOP", stop);
					intent.putExtra("ALARMTYPE", alarmType);
					// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0
					// so the new extras apply, and FLAG_ONE_SHOT allows it to fire only once.
					pendingIntent = PendingIntent.getService(
							MainActivity.this, 0, intent,
							PendingIntent.FLAG_ONE_SHOT
									| PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(System.currentTimeMillis());
					// For example, start index 1 adds 30 seconds to the current time; RTC_WAKEUP
					// fires at that wall-clock time even if the device is asleep.
					cal.add(Calendar.SECOND, startIntervals[start]);
					alarmManager.set(AlarmManager.RTC_WAKEUP,
							cal.getTimeInMillis(), pendingIntent);

				} else {
					// started is cleared here because stopAlarmService only resets the icon, the
					// alarm, the service and the notification, and never changes the flag.
					started = false;
					stopAlarmService();
				}
			}
		});

		// alarm type
		RelativeLayout alarmType = findViewById(R.id.alarmtype);
		alarmType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog = onCreateAlarmTypeDialog();
				dialog.show();
			}
		});

		// alarm start
		RelativeLayout start_time = findViewById(R.id.start_time);
		start_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog = onCreateStartTimeDialog();
				dialog.show();

			}
		});

		// alarm stops after
		RelativeLayout stop_time = findViewById(R.id.stop_time);
		stop_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog = onCreateStopTimeDialog();
				dialog.show();

			}
		});

		adView = this.findViewById(R.id.adView);

		interstitial = new InterstitialAd(MainActivity.this);

		interstitial.setAdUnitId(getString(R.string.admob_intersititial));

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				AdRequest.DEVICE_ID_EMULATOR).build();

		// Begin loading the banner and the interstitial.
		adView.loadAd(adRequest);
		interstitial.loadAd(adRequest);

		interstitial.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {

				// Shows the interstitial as soon as it finishes loading, so it appears during
				// startup without any user action.
				if (interstitial.isLoaded()) {
					interstitial.show();
				}
			}

			@Override
			public void onAdOpened() {

			}

			@Override
			public void onAdFailedToLoad(int code) {
			}
		});

	}

	@Override
	protected void onDestroy() {

		// Closing the activity disarms everything, so the scheduled alarm and the notification do
		// not outlive it.
		stopAlarmService();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
		// onResume runs on every return to the foreground, so the previous receiver is
		// unregistered before the new one is registered to avoid duplicate registrations.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// The flag is taken from the SERVICE_STATUS extra, defaulting to false when the
				// extra is absent, and the alarm is then stopped whatever the value is.
				started = intent.getBooleanExtra("SERVICE_STATUS", false);

				stopAlarmService();
			}

		};

		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void setOptions() {
		// Alarm Type
		txtAlarmType = findViewById(R.id.txtAlarmType);
		txtAlarmType.setText(alarmTypes[alarmType]);

		// Start Time
		txtStart = findViewById(R.id.txtStart);

		txtStart.setText("après " + startTimes[start]);

		// Stop Time
		txtStop = findViewById(R.id.txtStop);

		// Same infinite-choice test used by the stop dialog.
		if (stop == stopTimes.length - 1) {
			txtStop.setText(stopTimes[stop]);
		} else {

			txtStop.setText("après " + stopTimes[stop]);
		}
	}

	/**
	 * Uses notification id 0, which must match the cancelNotification(0) call in stopAlarmService;
	 * tapping the notification reopens MainActivity.
	 */
	public void showNotification() {
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

		Notification mNotification = new NotificationCompat.Builder(this)
				.setContentTitle(" Alarme est ACTIVE")
				.setTicker("Votre telephone est bien protégé ")
				.setWhen(System.currentTimeMillis()).setContentIntent(pIntent)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setSmallIcon(R.drawable.ic_launcher).build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// to hide the notification , you can use cancel() method
		notificationManager.notify(0, mNotification);
	}

	public void cancelNotification(int notificationId) {

		if (Context.NOTIFICATION_SERVICE != null) {

			NotificationManager nMgr = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);

			nMgr.cancel(notificationId);
		}

	}

	private void updatePreferenceValue(String key, int value) {

		SharedPreferences.Editor edit = preferences.edit();

		edit.putInt(key, value);

		// commit writes synchronously, so the value is already stored when onCreate reads it on
		// the next launch.
		edit.commit();
	}

	/**
	 * Stops the service even if it never started, and only cancels the alarm when pendingIntent
	 * exists, so it can be called in any state.
	 */
	private void stopAlarmService() {

		imgAction.setImageResource(R.drawable.start);

		// cancel alarm manager
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (pendingIntent != null) {
			alarmManager.cancel(pendingIntent);
		}

		stopService(new Intent(this, AlarmService.class));
		cancelNotification(0);
	}

	/**
	 * Each dialog follows the same pattern: the tapped index updates its field, its label and its
	 * preference, then the dialog closes; the current value is preselected.
	 */
	public Dialog onCreateAlarmTypeDialog() {

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(" Type d'alarme").setSingleChoiceItems(alarmTypes,
				alarmType, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						alarmType = which;
						txtAlarmType.setText(alarmTypes[alarmType]);

						updatePreferenceValue("ALARMTYPE", alarmType);

						dialog.dismiss();
					}
				});

		// Create the AlertDialog object and return it
		return builder.create();
	}

	public Dialog onCreateStartTimeDialog() {

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Début après").setSingleChoiceItems(startTimes, start,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						start = which;

						txtStart.setText("Après " + startTimes[start]);

						updatePreferenceValue("START", start);

						dialog.dismiss();
					}
				});

		// Create the AlertDialog object and return it
		return builder.create();
	}

	public Dialog onCreateStopTimeDialog() {

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("arrêter après ").setSingleChoiceItems(stopTimes,
				stop, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						stop = which;

						// For example, which 3 shows "Infinie" alone, while which 1 shows "apres
						// 30 secondes".
						if (stop == stopTimes.length - 1) {

							txtStop.setText(stopTimes[stop]);
						} else {
							txtStop.setText("apres " + stopTimes[stop]);
						}

						updatePreferenceValue("STOP", stop);

						dialog.dismiss();
					}
				});

		// Create the AlertDialog object and return it
		return builder.create();
	}

}
