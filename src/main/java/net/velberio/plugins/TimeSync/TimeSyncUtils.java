package net.velberio.plugins.TimeSync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.ConfigXmlParser;

/**
 * Keeps the offset between the time server's clock and the device's clock.
 * The time server is the "TimeServerUrl" preference of res/xml/config.xml: its clock is the Date header of its answer.
 */
public class TimeSyncUtils
{

    private static final String TAG = "TimeSync";

    /**
     * SharedPreferences file and keys of the stored time data
     */
    public static final String PREFERENCES_NAME = "TimeSync";
    public static final String KEY_OFFSET = "offset";
    public static final String KEY_SYNC_TIME = "syncTime";

    private final Context context;

    public TimeSyncUtils(Context context)
    {
        this.context = context.getApplicationContext();
    }

    /**
     * Removes the stored time data
     */
    public void clearTimeData()
    {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Reads the time server's clock off the main thread and stores the offset (server time - device time).
     * A failed read leaves the stored data as it was.
     */
    public void forceSynchronization()
    {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(context);
        final String serverUrl = parser.getPreferences().getString("TimeServerUrl", null);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.connect();
                    long serverTime = connection.getHeaderFieldDate("Date", 0);
                    long deviceTime = System.currentTimeMillis();
                    connection.disconnect();
                    if (serverTime == 0)
                        throw new IOException("no Date header from " + serverUrl);
                    long offset = serverTime - deviceTime;
                    SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
                    editor.putLong(KEY_OFFSET, offset);
                    editor.putLong(KEY_SYNC_TIME, deviceTime);
                    editor.commit();
                    Log.i(TAG, "Time offset: " + offset + " ms");
                }
                catch (IOException e)
                {
                    Log.w(TAG, "Synchronization with " + serverUrl + " failed", e);
                }
            }
        }).start();
    }
}
