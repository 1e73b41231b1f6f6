/*
 * Reacts to two system broadcasts: device boot and replacement of this app's package. Each logs an
 * analytics event and, when its flag in the private "settings" preferences is true, starts
 * MessengerService. Both branches follow the same steps with a different preference key and event
 * name: log the broadcast, read the flag, start the service, then log either success or the
 * exception's stack as a "crash" event.
 */
package io.tempage.dorynode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

public class MyBroadcastReceiver extends BroadcastReceiver {

    /**
     * Assigned inside whichever branch matches, so it is only used after that branch has set it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            mFirebaseAnalytics =
                    FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "BOOT_COMPLETED");
            mFirebaseAnalytics.logEvent("app_boot", bundle);
            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Defaults to false, so the service only starts on boot once the flag has been saved
            // as true.
            if (settings.getBoolean("startOnBoot",false)) {
                try {
                    Intent i = new Intent(context, MessengerService.class);
                    i.putExtra("autoStart", true);
                    // From API 26 the platform restricts starting background services from a
                    // receiver, so the service is started as a foreground service, which must then
                    // call startForeground promptly.
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(i);
                    } else {
                        context.startService(i);
                    }
                    Bundle dataBundle = new Bundle();
                    dataBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "startOnBoot");
                    mFirebaseAnalytics.logEvent("app_boot", dataBundle);
                } catch (Exception e) {
                    e.printStackTrace();
                    Bundle dataBundle = new Bundle();
                    dataBundle.putString("stack", Arrays.toString(e.getStackTrace()));
                    mFirebaseAnalytics.logEvent("crash", dataBundle);
                }
            }
        }
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            mFirebaseAnalytics =
                    FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MY_PACKAGE_REPLACED");
            mFirebaseAnalytics.logEvent("app_update1", bundle);
            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Same flow as the boot branch, keyed on startOnUpdate and reported under app_update1.
            if (settings.getBoolean("startOnUpdate",false)) {
                try {
                    Dory.i("startOnUpdate - enabled");
                    Intent i = new Intent(context, MessengerService.class);
                    i.putExtra("autoStart",true);
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(i);
                    } else {
                        context.startService(i);
                    }
                    Bundle dataBundle = new Bundle();
                    dataBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "startOnUpdate");
                    mFirebaseAnalytics.logEvent("app_update1", dataBundle);
                } catch (Exception e) {
                    e.printStackTrace();
                    Bundle dataBundle = new Bundle();
                    dataBundle.putString("stack", Arrays.toString(e.getStackTrace()));
                    mFirebaseAnalytics.logEvent("crash", dataBundle);
                }
            }
        }

    }
}
