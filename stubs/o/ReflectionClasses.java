/*
 * Stand-in for the code-protection runtime's class lookup: a plain registry that returns,
 * for each key that MainActivity.makeWebViewEngine passes, the project's class for that role.
 */
package o;

public final class ReflectionClasses
{

    private ReflectionClasses()
    {
    }

    /**
     * (3, '\0', 6): the asset-serving WebViewClient; (3, '\0', 9) and (3, '\ua85d', 3): its handler.
     */
    public static Object resolveClass(int group, char salt, int index)
    {
        if (group == 3 && salt == '\0' && index == 6)
            return AssetWebViewClient.class;
        if (group == 3 && ((salt == '\0' && index == 9) || (salt == '\ua85d' && index == 3)))
            return AssetRequestHandler.class;
        throw new IllegalArgumentException("No class for key (" + group + ", " + (int) salt + ", " + index + ")");
    }
}
