/*
 * Reacts to a package-install broadcast by classifying the new package, and can schedule a mail
 * broadcast and post a SafeNotification about it. onReceive extracts the package name and passes
 * it to getVirusList, which looks the name up once in the Firebase spy_app list. A match is
 * reported straight away. A miss goes to the local MyUtil.safe check and then to
 * permissionScanner, which counts flagged permissions. The fields prefs, applicationName and saved
 * are shared across these steps; permissionScanner reads prefs, so onReceive must assign it before
 * any scan. Both flagged paths pass the label under the key app_name and, when the notify
 * preference is on, set a half-hour alarm for MailReceiver.
 */
package com.tools.whatsbox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class InstallReceiver extends BroadcastReceiver {
    /**
     * Label handed to SafeNotification; the match branch defaults it to "(unknown)" when the
     * package manager cannot resolve the package.
     */
    String applicationName;

    SharedPreferences prefs;
    boolean saved = false;
    @Override
    public void onReceive(final Context context, Intent intent) {

        // The "notify" flag in these preferences is read later, both in the Firebase callback and
        // in permissionScanner, so this assignment must come before any scan starts.
        prefs = context.getSharedPreferences("APP", Context.MODE_PRIVATE);

        // Only install broadcasts are handled. The data string has the form package:<name>, so for
        // "package:com.example.app" the split gives index 1 = "com.example.app".
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            Log.e("Added", "Package added "+intent.getDataString().split(":")[1]);
            getVirusList(context,intent.getDataString().split(":")[1]);
        }

    }

    /**
     * Works asynchronously: the query result arrives in onDataChange after this method returns,
     * and every outcome, including the permission scan, happens inside that callback. onCancelled
     * does nothing, so a failed read leaves the package unclassified.
     */
    void getVirusList(final Context context, final String packageName){

        Log.d("Virus", "Checking virus list");

        // saved is per receiver instance. Once it is true, the label, mail and scan steps are not
        // run again.
        if(!saved){
            // Matches children whose "package" equals the name, at most one, read once.
            FirebaseDatabase.getInstance().getReference().child("spy_app").orderByChild("package").equalTo(packageName).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    Log.d("Snap", "Shot "+dataSnapshot);


                    // A non-empty result means the package is on the remote spy_app list; an empty
                    // one sends it to the local checks in the else branch.
                    if(dataSnapshot.hasChildren()){

                        for (DataSnapshot snap : dataSnapshot.getChildren()) {

                            if(!saved){
                                // The label falls back to "(unknown)" when getApplicationInfo
                                // throws, for example if the package was removed before the
                                // callback ran.
                                applicationName = "(unknown)";
                                ApplicationInfo app = null;
                                try {
                                    app = context.getPackageManager().getApplicationInfo(packageName, 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                }
                                if (app != null) applicationName = (String)context.getPackageManager().getApplicationLabel(app);

                                MyUtil.saveString(context,"app_name",applicationName);

                                if(prefs.getBoolean("notify",false)){

                                    Intent mailIntent = new Intent(context, MailReceiver.class);
                                    // Request code 234324243 is also used in permissionScanner.
                                    // Because the intent and the code match, both paths get the
                                    // same PendingIntent, and setting an alarm with it replaces
                                    // any alarm still pending instead of adding a second one.
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 234324243, mailIntent, 0);
                                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                    // From API 23 the alarm also fires in Doze, on 19-22 it is
                                    // exact, and before 19 set() is already exact.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // INTERVAL_HALF_HOUR is 30 minutes, so MailReceiver is
                                        // triggered half an hour after the install, measured in
                                        // wall-clock time.
                                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
                                    }
                                    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
                                    }
                                    else{
                                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
                                    }
                                }
                            }

                            // Set outside the !saved check, so the name and mail steps above run
                            // once.
                            saved = true;
                            // A failed icon lookup is only logged, and drawable then stays null
                            // when it reaches MyUtil.drawableToBitmap.
                            Drawable drawable = null;
                            try {
                                drawable = context.getPackageManager().getApplicationIcon(packageName);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            // The notification is shown only when the auto_scan setting is true;
                            // the name and alarm steps above do not depend on it.
                            if(MyUtil.getBoolean(context,"auto_scan")){

                                SafeNotification.notify(context,applicationName,MyUtil.drawableToBitmap(drawable),false,2);

                            }

                        }
                    }
                    else{
                        // Keeps a repeat callback on the same instance from running the local
                        // checks again.
                        if(!saved){

                            // Called right before MyUtil.safe is consulted on the next line.
                            MyUtil.loadSafe(context);

                            // A package found in MyUtil.safe skips the permission scan and is
                            // reported with flag true and code 1, the same arguments
                            // permissionScanner uses for a low count.
                            if(!MyUtil.safe.contains(packageName)){
                                permissionScanner(context,packageName);
                            }
                            else{
                                Drawable drawable = null;
                                try {
                                    drawable = context.getPackageManager().getApplicationIcon(packageName);
                                    applicationName = (String)context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                if(MyUtil.getBoolean(context,"auto_scan")){
                                    SafeNotification.notify(context,applicationName,MyUtil.drawableToBitmap(drawable),true,1);
                                }
                            }

                            // Set after either local branch, including after permissionScanner
                            // returns, so a later callback does nothing.
                            saved = true;
                        }

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Decides only from the permissions the package requests, and needs prefs to have been set by
     * onReceive. A flagged package is reported with flag false and code 3, any other with true and
     * code 1.
     */
    void permissionScanner(Context context, String packageName){

        Log.e("Permission", "Scanning permission ");

        int maliciousPermissions = 0;

        String permissions[];
        try {
            // requestedPermissions is null when the package requests none; the count then stays 0
            // and the not-flagged branch is taken.
            permissions = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;

            if (permissions != null) {
                for (String permission : permissions) {
                    if(MyUtil.isSpyPermissions(permission)){
                        maliciousPermissions++;
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown package ends the scan here, with nothing saved, scheduled or shown.
            return;
        }

        String name = "(unknown)";
        ApplicationInfo app = null;
        try {
            app = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (app != null) name = (String)context.getPackageManager().getApplicationLabel(app);

        try {
            // The threshold is strict: 6 flagged permissions take this branch, while 5 take the
            // else branch.
            if(maliciousPermissions>5){

                MyUtil.saveString(context,"app_name",name);

                if(prefs.getBoolean("notify",false)){

                    Intent mailIntent = new Intent(context, MailReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 234324243, mailIntent, 0);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
                    }
                    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
                    }
                    else{
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
                    }
                }


                // This icon lookup is inside the outer try. If it throws, the notification is
                // skipped, but the name and the alarm above have already been handled.
                Drawable drawable = context.getPackageManager().getApplicationIcon(packageName);

                if(MyUtil.getBoolean(context,"auto_scan")){
                    SafeNotification.notify(context,name, MyUtil.drawableToBitmap(drawable),false, 3);
                }

            }
            else{
                Drawable drawable = context.getPackageManager().getApplicationIcon(packageName);

                if(MyUtil.getBoolean(context,"auto_scan")){
                    SafeNotification.notify(context,name, MyUtil.drawableToBitmap(drawable),true, 1);
                }
            }

            Log.e("Sanning", "Done Scanning "+maliciousPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
