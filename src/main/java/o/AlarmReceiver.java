package o;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

/**
 * Fired by the TimeSync alarm: synchronizes the clock again and sets the next alarm "period" ms later,
 * under the same "requestCode", so that the alarm stays pending.
 */
public class AlarmReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        new TimeSyncUtils(context).forceSynchronization();

        long period = intent.getLongExtra("period", 0L);
        int requestCode = intent.getIntExtra("requestCode", 0);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra("period", period);
        alarmIntent.putExtra("requestCode", requestCode);
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, alarmIntent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + period, pending);
    }
}
