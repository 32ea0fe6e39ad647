/*
 * Restores meet subscription notification alarms after a restart, since the system clears
 * scheduled alarms on reboot.
 */
package com.fenvobex.meet.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LocalNotificationManager.rescheduleMeetSubscriptionNotificationsOnBoot(context);
	}

}
