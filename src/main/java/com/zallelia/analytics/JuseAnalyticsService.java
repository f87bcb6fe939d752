/*
 * Android service that drives analytics uploads from an alarm. onCreate registers a receiver for
 * the service's own broadcast action and schedules the first alarm for the current moment. Each
 * alarm calls JuseAnalyticsUtils.pushData, and on API 19 and above the receiver then schedules the
 * next alarm TIME_INTERVAL later. onDestroy unregisters the receiver and cancels the pending
 * intent, which ends the cycle.
 */
package com.zallelia.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class JuseAnalyticsService extends Service {

    private static final String ALARM_ACTION = "SAVE_DATA_ACTION";
    /**
     * Delay between uploads in milliseconds, 15000 or 15 seconds, measured on the elapsed-realtime
     * clock that every alarm here uses.
     */
    private static int TIME_INTERVAL = 15000;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can be started but not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JuseAnalyticsUtils.getInstance().pushData();

            // 重新设置下一次闹钟
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TIME_INTERVAL, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TIME_INTERVAL, pendingIntent);
            }
        }
    };

    @Override
    public void onCreate() {
        Log.i("JuseAnalyticsService", "服务创建了----");
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter(ALARM_ACTION);
        registerReceiver(alarmReceiver, intentFilter);

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(ALARM_ACTION);
        pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
        } else {
            // Before API 19, a repeating alarm with the same interval replaces the one-shot chain.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), TIME_INTERVAL, pendingIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(alarmReceiver);
        // Cancelling the pending intent stops any alarm that is still scheduled from firing the
        // broadcast.
        alarmManager.cancel(pendingIntent);
    }
}
