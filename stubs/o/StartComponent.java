/*
 * Stand-in for the start component that MainActivity creates and starts. The first commit does not
 * show its work, so it does nothing: it only lets the start run.
 */
package o;

import android.content.Context;

public class StartComponent
{

    public StartComponent(Context context)
    {
    }

    /**
     * Starts the component (MainActivity calls it by this name)
     */
    public void \u02ca()
    {
    }
}
