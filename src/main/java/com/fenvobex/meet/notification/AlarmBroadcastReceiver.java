package com.fenvobex.meet.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms AlarmSetter schedules; the intent carries the notification's type and data.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LocalNotificationManager.handleAlarm(context, intent);
	}

}
