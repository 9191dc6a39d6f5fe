package o;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * WebViewClient that answers the requests under a base URL with the app's assets,
 * through the handler it was given; every other request goes on to Cordova.
 */
public class AssetWebViewClient extends SystemWebViewClient
{

    /**
     * The app's assets
     */
    private final AssetManager assetManager;

    /**
     * URL prefix that stands for the root of the assets (e.g. "file:///")
     */
    private final String baseUrl;

    /**
     * Reads the asset that a request names
     */
    private final AssetRequestHandler handler;

    public AssetWebViewClient(SystemWebViewEngine parentEngine, AssetManager assetManager, String baseUrl, AssetRequestHandler handler)
    {
        super(parentEngine);
        this.assetManager = assetManager;
        this.baseUrl = baseUrl;
        this.handler = handler;
    }

    @Override
    @SuppressWarnings("deprecation")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        if (url.startsWith(baseUrl))
        {
            WebResourceResponse response = handler.handle(assetManager, url.substring(baseUrl.length()));
            if (response != null)
                return response;
        }
        return super.shouldInterceptRequest(view, url);
    }
}
