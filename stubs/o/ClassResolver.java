/*
 * Stand-in for the code-protection runtime's class lookup: a plain registry that returns,
 * for each key that MainActivity.onCreate passes, the class of that start component.
 */
package o;

public final class ClassResolver
{

    private ClassResolver()
    {
    }

    /**
     * ('\0', 53, 3): the component that is created and started; ('\ucced', 56, 3): the task run on its own thread.
     */
    public static Object lookupClass(char salt, int group, int index)
    {
        if (salt == '\0' && group == 53 && index == 3)
            return StartComponent.class;
        if (salt == '\ucced' && group == 56 && index == 3)
            return StartTask.class;
        throw new IllegalArgumentException("No class for key (" + (int) salt + ", " + group + ", " + index + ")");
    }
}
