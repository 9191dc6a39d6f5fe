package o;

import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Answers a request with the asset that it names.
 */
public class AssetRequestHandler
{

    private static final String TAG = "AssetRequestHandler";

    /**
     * Returns the asset at the given path with its MIME type, or null when no asset has that path.
     */
    public WebResourceResponse handle(AssetManager assetManager, String path)
    {
        InputStream data;
        try
        {
            data = assetManager.open(path);
        }
        catch (IOException e)
        {
            Log.d(TAG, "No asset at " + path);
            return null;
        }
        return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", data);
    }
}
