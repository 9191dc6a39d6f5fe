/*
 * Tests the alarm that MainActivity sets at start, the offset that TimeSyncUtils stores and
 * AlarmReceiver's rescheduling. The tests use a small HTTP server on loopback whose Date header is
 * one hour ahead of this machine's clock. Synchronization runs on its own thread, so the tests
 * poll the shared preferences for the offset instead of reading it once. The server is closed
 * after each test that opened it.
 */
package net.velberio.difonzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

import o.AlarmReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The TimeSync alarm, the synchronization with a time server on loopback (config.xml's port) and the alarm receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest
{

    /**
     * One hour in milliseconds (60 × 60 × 1000): the offset expected from the server, within 5000
     * ms.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();

    private ServerSocket timeServer;

    /** Answers every request with a Date header one hour ahead of this machine's clock. */
    private void startTimeServerAnHourAhead() throws Exception
    {
        // Binds port 8123 with a backlog of 10 on loopback only; the start fails if another
        // process holds the port.
        timeServer = new ServerSocket(8123, 10, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Closing the socket in @After makes accept throw, which the catch below turns into
            // the end of this thread.
            while (!timeServer.isClosed())
            {
                try (Socket socket = timeServer.accept())
                {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    // Reads the request's header lines up to the blank line that ends them, so the
                    // reply is written only after the whole request has arrived.
                    while (!request.readLine().isEmpty())
                    {
                    }
                    // HTTP dates have one-second resolution, so the parsed server time can fall up
                    // to 999 ms short of exactly one hour ahead; this stays well inside the 5000
                    // ms tolerance.
                    String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1));
                    OutputStream out = socket.getOutputStream();
                    // Content-Length 0 and Connection: close let the client finish without waiting
                    // for a body.
                    out.write(("HTTP/1.1 200 OK\r\nDate: " + date + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                catch (Exception closed)
                {
                    return;
                }
            }
        }).start();
    }

    @After
    public void stopTimeServer() throws Exception
    {
        if (timeServer != null)
            timeServer.close();
    }

    private SharedPreferences timeData()
    {
        return app.getSharedPreferences(TimeSyncUtils.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private long awaitOffset() throws InterruptedException
    {
        // Polls at most 100 times, 50 ms apart (about 5 s). If the key never appears it returns 0,
        // so the HOUR assertion fails instead of the test hanging.
        for (int i = 0; i < 100 && !timeData().contains(TimeSyncUtils.KEY_OFFSET); i++)
            Thread.sleep(50);
        return timeData().getLong(TimeSyncUtils.KEY_OFFSET, 0L);
    }

    private static Intent alarmIntent(Context context)
    {
        // Same extras that the first test expects on the start alarm: a period of 7,200,000 ms
        // (two hours) and request code 32776.
        return new Intent(context, AlarmReceiver.class).putExtra("period", 7200000L).putExtra("requestCode", 32776);
    }

    @Test
    public void firstStartSetsAlarmAndClearsTimeData()
    {
        // Seeds an offset so that the test can see the first start remove it.
        timeData().edit().putLong(TimeSyncUtils.KEY_OFFSET, 42L).commit();
        long before = SystemClock.elapsedRealtime();
        Robolectric.buildActivity(MainActivity.class).setup();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The exact equality relies on Robolectric's clock not advancing during setup, so the
        // alarm fires 10000 ms after the reading taken before the start.
        assertEquals(before + 10000L, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(7200000L, fired.getLongExtra("period", 0L));
        assertEquals(32776, fired.getIntExtra("requestCode", 0));
        // AlarmReceiver reschedules under this same code, and the second test checks for a pending
        // alarm with it.
        assertEquals(32776, shadowOf(alarm.operation).getRequestCode());
        assertFalse(timeData().contains(TimeSyncUtils.KEY_OFFSET));
    }

    @Test
    public void startWithPendingAlarmAndNoServerKeepsTimeData() throws Exception
    {
        // Creates a matching PendingIntent beforehand so the start finds the alarm already
        // pending: it must then schedule no alarm and keep the stored data.
        PendingIntent.getBroadcast(app, 32776, alarmIntent(app), 0);
        timeData().edit().putLong(TimeSyncUtils.KEY_OFFSET, 42L).commit();
        Robolectric.buildActivity(MainActivity.class).setup();

        // No server is listening, so the background synchronization fails; the fixed wait gives it
        // time to do so before the check.
        Thread.sleep(500);
        assertEquals(42L, timeData().getLong(TimeSyncUtils.KEY_OFFSET, 0L));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void startStoresTheServerOffset() throws Exception
    {
        startTimeServerAnHourAhead();
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(HOUR, awaitOffset(), 5000);
        assertTrue(timeData().contains(TimeSyncUtils.KEY_SYNC_TIME));
    }

    @Test
    public void alarmSynchronizesAndSetsTheNextAlarm() throws Exception
    {
        startTimeServerAnHourAhead();
        long before = SystemClock.elapsedRealtime();
        // The elapsed time is read before the receiver runs, so the next alarm is expected exactly
        // one period, 7,200,000 ms, later.
        new AlarmReceiver().onReceive(app, alarmIntent(app));

        assertEquals(HOUR, awaitOffset(), 5000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(before + 7200000L, alarm.getTriggerAtMs());
        assertEquals(7200000L, shadowOf(alarm.operation).getSavedIntent().getLongExtra("period", 0L));
        // FLAG_NO_CREATE returns a PendingIntent only if a matching one exists; matching ignores
        // extras, so a bare intent with the same component and code finds the rescheduled one.
        assertNotNull(PendingIntent.getBroadcast(app, 32776, new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE));
    }
}
