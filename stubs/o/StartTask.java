/*
 * Stand-in for the task that MainActivity runs on its own thread at start. The first commit does not
 * show its work, so it does nothing: it only lets the start run.
 */
package o;

import android.content.Context;

public class StartTask implements Runnable
{

    public StartTask(Context context)
    {
    }

    @Override
    public void run()
    {
    }
}
