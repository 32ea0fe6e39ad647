/*
 * Schedules and cancels wake-up alarms that deliver a broadcast to AlarmBroadcastReceiver. Both
 * methods build the intent the same way from the request code, category and optional action. A
 * cancel therefore finds an alarm only when all three match what setAlarm used, and bundle extras
 * play no part in that match.
 */
package com.fenvobex.meet.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.fenvobex.meet.util.TrLog;

public class AlarmSetter {


    public static void setAlarm(Context context, int requestCode, String alarmCategory, String action, long triggerTime, Bundle notificationBundle){
        // A null context or a null category only logs a warning and returns without scheduling
        // anything.
        if(context==null){
            TrLog.w(AlarmSetter.class, new IllegalArgumentException("The context must not be null"));
        } else {
            Intent intent = new Intent(context, AlarmBroadcastReceiver.class);

            if(alarmCategory==null){
                TrLog.w(AlarmSetter.class, new IllegalArgumentException("An intent category is requred"));
            } else {
                intent.addCategory(alarmCategory);
                if(action!=null) {
                    intent.setAction(action);
                }

                if(notificationBundle!=null) {
                    intent.putExtras(notificationBundle);
                }

                // A matching PendingIntent that already exists is reused, and
                // FLAG_UPDATE_CURRENT replaces its old extras with the new ones.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // From KitKat on, set lets the system delay delivery, so setExact is used to keep
                // the trigger time. triggerTime is wall-clock milliseconds, and RTC_WAKEUP wakes
                // the device.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                } else{
                    am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                }
            }
        }
    }

    public static void cancelAlarm(Context context, int requestCode, String alarmCategory, String action){
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);

        if(alarmCategory==null){
            TrLog.w(AlarmSetter.class, new IllegalArgumentException("An intent category is requred"));
        } else {
            intent.addCategory(alarmCategory);
            if(action!=null) {
                intent.setAction(action);
            }
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling an
            // alarm that was never set does nothing.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_NO_CREATE);
            if(pendingIntent!=null){
                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pendingIntent);
                // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup no
                // longer finds it.
                pendingIntent.cancel();
            }
        }
    }
}
