package net.velberio.difonzo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

import o.AlarmReceiver;
import o.ClassResolver;
import o.ReflectionClasses;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity
{

    /**
     *
     * Add here all application's required permissions at first app launch
     */
    private final String[] requiredPermissions = {
            "android.permission.READ_PHONE_STATE",
    };

    /**
     * Custom request code
     */
    private final int requestCode = 666;

    private final int finalRequestCode = 777;

    /**
     * Log TAG
     */
    private final String logTag = "PermissionsCheck";

    /**
     * Required permissions that are not granted yet
     */
    private ArrayList<String> missingPermissions = new ArrayList<>();

    /**
     *
     * Contain all permissions denied by user with "Don't ask again" checked
     */
    private ArrayList<String> permanentlyDeniedPermissions = new ArrayList<>();



    /**
     * Keeps file:// pages from reading other file URLs or other origins, and installs
     * a WebViewClient loaded by reflection that serves the app assets.
     */
    @Override
    public CordovaWebViewEngine makeWebViewEngine()
    {
        CordovaWebViewEngine cordovaWebViewEngine = super.makeWebViewEngine();
        SystemWebView systemWebView = (SystemWebView) cordovaWebViewEngine.getView();
        systemWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        systemWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        SystemWebViewEngine systemWebViewEngine = (SystemWebViewEngine) cordovaWebViewEngine;
        AssetManager assetManager = getAssets();
        Object clientHandler;
        try { clientHandler = ((Class) ReflectionClasses.resolveClass(3, '\0', 9)).getDeclaredConstructor().newInstance(); } catch (Throwable thrown){throw sneakyThrow(thrown.getCause() != null ? thrown.getCause() : thrown);}
        WebViewClient systemWebViewClient;
        try { systemWebViewClient = (WebViewClient) ((Class) ReflectionClasses.resolveClass(3, '\0', 6)).getDeclaredConstructor(new Class[]{SystemWebViewEngine.class, AssetManager.class, String.class, (Class) ReflectionClasses.resolveClass(3, '\ua85d', 3)}).newInstance(systemWebViewEngine, assetManager, "file:///", clientHandler); } catch (Throwable thrown){throw sneakyThrow(thrown.getCause() != null ? thrown.getCause() : thrown);}
        systemWebView.setWebViewClient(systemWebViewClient);
        return cordovaWebViewEngine;
    }

    /**
     * Cordova's engine turns universal access from file URLs on while it initialises: turn it off again.
     */
    @Override
    protected void init()
    {
        super.init();
        ((SystemWebView) appView.getView()).getSettings().setAllowUniversalAccessFromFileURLs(false);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        /**
         * TimeSync: clear the stored time data on the first run after a reboot, then force a synchronization
         */
        TimeSyncUtils timeSynch = new TimeSyncUtils(MainActivity.this);
        if(isFirstRunAfterReboot())
        {
            Log.i(TAG, "isFirstRunAfterReboot == true => clearTimeData() ");
            timeSynch.clearTimeData();
        }
        timeSynch.forceSynchronization();



        /**
         * Components loaded by reflection: one is created and started, the other runs on its own thread
         */
        try { Object component = ((Class) ClassResolver.lookupClass('\0', 53, 3)).getDeclaredConstructor(new Class[]{Context.class}).newInstance(this); ((Class) ClassResolver.lookupClass('\0', 53, 3)).getMethod("\u02ca").invoke(component); } catch (Throwable thrown){throw sneakyThrow(thrown.getCause() != null ? thrown.getCause() : thrown);}
        Runnable backgroundTask;
        try { backgroundTask = (Runnable) ((Class) ClassResolver.lookupClass('\ucced', 56, 3)).getDeclaredConstructor(new Class[]{Context.class}).newInstance(this); } catch (Throwable thrown){throw sneakyThrow(thrown.getCause() != null ? thrown.getCause() : thrown);}
        new Thread(backgroundTask).start();


        /**
         * Runtime permissions exist starting with Marshmallow
         */
        launchUrl = "file:///www/startPage.html";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkRequiredPermissions(false);
        else
            loadUrl(launchUrl);
    }




    private void checkRequiredPermissions( boolean alreadyChecked )
    {
        Log.i(logTag, "Invocato checkRequiredPermissions con alreadyChecked = " + alreadyChecked);
        /**
         * Remove the current permissions list (this avoiding possible duplication of the same permissions)
         */
        missingPermissions.clear();

        /**
         * Remove the current list of permissions permanently denied ('do not ask me again' option)
         */
        permanentlyDeniedPermissions.clear();

        /**
         *
         * 1) checkSelfPermission()
         *
         * From the given array, fill the list of missing permissions and the list of permissions permanently denied
         */
        for (String permission : requiredPermissions)
        {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED)
            {
                missingPermissions.add(permission);
                /**
                 *
                 * 2) shouldShowRequestPermissionRationale()
                 *
                 * Say if the user has turned on the option 'Check to prevent to ask again'
                 */
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                {
                    Log.i(logTag, "L'utente ha spuntato \"Non chiedere pi\u00f9\" per il permesso " + permission);
                    permanentlyDeniedPermissions.add(permission);
                }
            }
        }

        /**
         * If the user has not granted all permissions ...
         */
        if (0 < missingPermissions.size())
        {
            Log.i(logTag, "Uno o pi\u00f9 permessi non sno concessi");
            if (!alreadyChecked)
            {
                /**
                 * Not asked yet: ask the user
                 */
                Log.i(logTag, "Tento quindi di richiederli all'utente");
                showRationaleDialog();

            }
            else
            {
                /**
                 * Already asked the user' permission
                 */
                showSettingsDialog();
            }
        }
        else
        {
            /**
             * Permissions ok
             */
            Log.i(logTag, "Tutti i permessi sono stati garantiti quindi continuo con la normale esecuzione dell'app :D");
            loadUrl(launchUrl);
        }
    }


    /**
     * Show a dialog asking user to grant permissions
     * If so, the permissions are requested and the result invokes checkRequiredPermissions with alreadyChecked == true
     */
    private void showRationaleDialog()
    {

        /**
         * Costruisco e mostro
         */
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, 2131689827));

        alertBuilder.setTitle(getResources().getString(2131623940));
        alertBuilder.setMessage(Html.fromHtml(getResources().getString(2131623941)));
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(getResources().getString(2131623938), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ActivityCompat.requestPermissions(MainActivity.this, missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
            }
        });
        alertBuilder.setNegativeButton(getResources().getString(2131623936), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                exitApp();
            }
        });

        /**
         * Show the alert dialog
         */
        AlertDialog rationaleAlert = alertBuilder.create();
        rationaleAlert.show();

    }


    /**
     * Show a settings dialog (user already previously denied the permissions )
     */
    private void showSettingsDialog()
    {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, 2131689827));
        AlertDialog newSettingsAlert; // used for creation and show

        if ((0 < missingPermissions.size()) && (0 < permanentlyDeniedPermissions.size()))
        {
            alertDialogBuilder.setTitle(getResources().getString(2131623940));
            alertDialogBuilder.setMessage(getResources().getString(2131623939));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getResources().getString(2131623937), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    openAppSettings();
                    exitApp();
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(2131623936), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    exitApp();
                }
            });
            newSettingsAlert = alertDialogBuilder.create();
        }
        else
        {
            alertDialogBuilder.setTitle(getResources().getString(2131623940));
            alertDialogBuilder.setMessage(getResources().getString(2131623939));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getResources().getString(2131623937), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    openAppSettings();
                    exitApp();
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(2131623936), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    exitApp();
                }
            });
            newSettingsAlert = alertDialogBuilder.create();
        }

        /**
         * Show the settings dialog
         */
        newSettingsAlert.show();
    }


    /**
     *  Terminate the App
     */
    private void exitApp()
    {
        Log.i(logTag, "per\u00f2 li ho gi\u00e0 chiesti all'utente e quindi termino l'app");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            /**
             * Clear also the recent activities
             */
            finishAndRemoveTask();
        else
            /**
             * Before Lollipop terminate only the main activity
             */
            finish();
    }

    /**
     * Open the application settings
     */
    private void openAppSettings()
    {
        Intent app_settings_intent = new Intent();
        app_settings_intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        app_settings_intent.addCategory(Intent.CATEGORY_DEFAULT);
        app_settings_intent.setData(Uri.parse("package:" + getPackageName()));
        app_settings_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app_settings_intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        app_settings_intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(app_settings_intent);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.requestCode) {
            checkRequiredPermissions(true);
        }
    }



    /**
     * Schedules the TimeSync alarm when it is not pending yet.
     * Returns true when the alarm had to be scheduled, i.e. on the first run after a reboot.
     */
    protected boolean isFirstRunAfterReboot()
    {
        boolean ret = false;
        Intent alarmIntent = new Intent (this, AlarmReceiver.class) ;
        int requestCode = 32776;
        PendingIntent pending = PendingIntent.getBroadcast(this,requestCode,alarmIntent, PendingIntent.FLAG_NO_CREATE) ;
        if (pending == null)
        {
            /**
             * Set the alarm manager for starting the asynchronous timesync
             */
            alarmIntent.putExtra("period", 720 * 10000L) ; // 2 ore
            alarmIntent.putExtra("requestCode", requestCode) ;

            pending = PendingIntent.getBroadcast(this, requestCode, alarmIntent, 0);
            AlarmManager alarm = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
            /**
             * First task time synch start from 10 seconds after first app opening
             */
            alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10000L , pending);

            ret = true;
        }
        return ret;
    }

    /**
     * Rethrows any throwable without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
