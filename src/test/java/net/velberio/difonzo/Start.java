/*
 * Runs one Robolectric test from a main method, so the start-up can be walked through with chosen
 * answers while every dialog, tap, permission request and the final state are printed. main passes
 * its arguments on as system properties because JUnitCore creates the test instance itself. Each
 * pass of the loop prints the latest showing dialog and taps the chosen button, and it answers
 * each new permission request once. The loop ends when the latest dialog is no longer showing.
 */
package net.velberio.difonzo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app with Robolectric as its host and prints what the screen shows.
 * Arguments: the button tapped on each dialog (positive or negative) and the system's answer
 * to the permission request (yes, no, or already: granted before the start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{

    public static void main(String[] args)
    {
        // The defaults, "positive" and "yes", walk the path that ends with the page loaded.
        System.setProperty("start.tap", args.length > 0 ? args[0] : "positive");
        System.setProperty("start.grant", args.length > 1 ? args[1] : "yes");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        // The exit status is 0 only when the test ran without failure, so scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start()
    {
        // Any value other than "positive", including a missing one, taps the negative button on
        // every dialog.
        boolean tapPositive = "positive".equals(System.getProperty("start.tap"));
        String grant = System.getProperty("start.grant");
        // Granting before the build makes the activity find the permission already held at its
        // start.
        if ("already".equals(grant))
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        AlertDialog dialog;
        ShadowActivity.PermissionsRequest answered = null;
        // Tapping the button can create a new dialog, which becomes the latest and keeps the loop
        // going; the dismiss below prevents the same dialog from being tapped forever.
        while ((dialog = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog.isShowing())
        {
            ShadowAlertDialog shown = shadowOf(dialog);
            System.out.println("Dialog: " + shown.getTitle());
            System.out.println("  " + shown.getMessage());
            System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            Button tapped = dialog.getButton(tapPositive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            System.out.println("Tapped: " + tapped.getText());
            tapped.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            dialog.dismiss();

            ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the same request after later taps;
            // comparing it with the one already answered stops it from being answered twice.
            if (request != null && request != answered)
            {
                answered = request;
                // Discards any intent recorded so far, so the read after the loop reports only an
                // activity started later, such as a settings screen.
                shadowActivity.getNextStartedActivity();
                System.out.println("Permission asked: " + String.join(", ", request.requestedPermissions) + " (request code " + request.requestCode + ")");
                int answer = PackageManager.PERMISSION_DENIED;
                // Only "yes" grants; "no", "already" and any other value answer the request with a
                // denial.
                if ("yes".equals(grant))
                {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                    answer = PackageManager.PERMISSION_GRANTED;
                }
                System.out.println("System answer: " + (answer == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        // Only the next recorded started activity is reported, not every one.
        Intent started = shadowActivity.getNextStartedActivity();
        if (started != null)
            System.out.println("Opened: " + started.getAction() + " " + started.getData());
        if (activity.isFinishing())
            System.out.println("The app has ended.");
        WebView webView = activity.findViewById(100);
        System.out.println("WebView loaded: " + (webView == null ? "nothing" : shadowOf(webView).getLastLoadedUrl()));
    }
}
