/*
 * Drives MainActivity through its start-up paths under Robolectric and checks which dialog shows,
 * what the WebView loaded and whether the activity finishes. The paths are: the permission granted
 * before the start, the rationale dialog's two buttons, the system granting or denying the
 * request, and the asset serving. The helpers build the activity and drain the main looper after
 * each step, so work posted by a click or by the start has run before any assertion looks at it.
 * The last test calls the installed WebViewClient directly and compares the served bytes with the
 * asset's bytes.
 */
package net.velberio.difonzo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import o.AssetWebViewClient;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, the permission check and the asset serving, through MainActivity as the host starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{

    /**
     * Granting this permission in the shadow application before the start skips every dialog, as
     * the first test shows.
     */
    private static final String PHONE_STATE = "android.permission.READ_PHONE_STATE";
    /**
     * The last test shows that this URL is answered from the asset www/startPage.html.
     */
    private static final String START_PAGE = "file:///www/startPage.html";

    private MainActivity start()
    {
        // setup() takes the activity through create, start and resume, so the permission check and
        // any dialog have already happened when this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever the start posted to the main looper, such as a dialog's show or the page
        // load, before the test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String loadedUrl(MainActivity activity)
    {
        // Returns null when no view with id 100 exists yet, so tests that stop at a dialog can
        // assert null instead of failing on a missing view.
        WebView webView = activity.findViewById(100);
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    private static AlertDialog tap(int button)
    {
        // Always acts on the most recently created dialog, so callers must tap in the order the
        // dialogs appear.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Lets the click's effects (a permission request, a new dialog, a finish) take place
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Asks for the permission from the rationale dialog, and gives the system's answer. */
    private static void askAndAnswer(MainActivity activity, boolean granted)
    {
        tap(AlertDialog.BUTTON_POSITIVE);
        // After the positive tap, this is the request the activity just made; the test answers it
        // with its own code and permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting in the shadow as well as in the result array keeps any later permission check
        // by the activity consistent with the answer given.
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        // The answer is delivered by calling the callback directly; the one-element result array
        // matches the single permission requested.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedStartLoadsStartPageThroughAssetClient()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        MainActivity activity = start();

        SystemWebView webView = activity.findViewById(100);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof AssetWebViewClient);
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(START_PAGE, loadedUrl(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rationaleDialogAsksForThePermission()
    {
        MainActivity activity = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // The title is compared with the string resource of this id as it stands.
        assertEquals(activity.getString(0x7f0e0004), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Telefono"));
        assertNull(loadedUrl(activity));

        tap(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must carry code 666 and ask for exactly one permission.
        assertEquals(666, request.requestCode);
        assertArrayEquals(new String[] {PHONE_STATE}, request.requestedPermissions);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rationaleDialogNegativeEndsTheApp()
    {
        MainActivity activity = start();

        tap(AlertDialog.BUTTON_NEGATIVE);
        // The negative button must finish the activity without asking the system at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionGrantedAfterAskingLoadsStartPage()
    {
        MainActivity activity = start();

        askAndAnswer(activity, true);
        assertEquals(START_PAGE, loadedUrl(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void permissionDeniedShowsSettingsDialogThatOpensAppSettings()
    {
        MainActivity activity = start();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        askAndAnswer(activity, false);
        // Drains any intent already recorded, so the read after the settings tap returns only the
        // intent that tap started.
        shadowOf(activity).getNextStartedActivity();

        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // The identity check proves a second dialog appeared, rather than the rationale still
        // showing.
        assertTrue(settings != rationale && settings.isShowing());
        assertEquals(activity.getString(0x7f0e0003), shadowOf(settings).getMessage().toString());
        assertEquals(activity.getString(0x7f0e0001), settings.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNull(loadedUrl(activity));

        tap(AlertDialog.BUTTON_POSITIVE);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The settings screen opened is the detail page for the app's own package.
        assertEquals("package:net.velberio.difonzo", opened.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void assetClientServesAssetsAndLeavesOtherUrlsToCordova() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_STATE);
        MainActivity activity = start();
        WebView webView = activity.findViewById(100);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(webView, START_PAGE);
        // The MIME type is guessed from the ".html" ending of the path.
        assertEquals("text/html", page.getMimeType());
        try (InputStream served = page.getData(); InputStream asset = activity.getAssets().open("www/startPage.html"))
        {
            byte[] bytes = asset.readAllBytes();
            // Guards against a trivially passing comparison of two empty streams.
            assertTrue(bytes.length > 0);
            assertArrayEquals(bytes, served.readAllBytes());
        }
        // A missing asset makes the handler return null, so the request falls through to Cordova's
        // client, which the test expects to answer null as well.
        assertNull(client.shouldInterceptRequest(webView, "file:///www/missing.html"));
    }
}
