package com.tools.whatsbox;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Started service that polls for the foreground app and opens MainPinActivity while WhatsApp is on
 * top and the "whatsapp_lock" setting is on.
 */
public class SaveMyAppsService extends Service{

    public static SaveMyAppsService instance;
    public static boolean isServiceRunning;

    /**
     * Overwritten in onStartCommand with this app's own package name.
     */
    String CURRENT_PACKAGE_NAME = "com.spyblock.configurator";
    String lastAppPN = "";
    boolean noDelay = false;
    ScheduledExecutorService scheduler;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start command replaces the executor, so repeated starts leave one poller running.
        scheduleMethod();
        CURRENT_PACKAGE_NAME = getApplicationContext().getPackageName();
        Log.e("Current PN", CURRENT_PACKAGE_NAME + "");
        // Lets the static stop() reach the running service.
        instance = this;
        isServiceRunning = true;
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    private void scheduleMethod() {

        if (scheduler != null)
            scheduler.shutdown();
        scheduler = Executors.newSingleThreadScheduledExecutor();

        final Runnable timerTask = new Runnable() {
            @Override
            public void run() {
                if (MyUtil.getBoolean(getApplicationContext(), "whatsapp_lock"))
                        checkRunningApps();
            }
        };

        // Runs every 100 ms with no initial delay until the service is destroyed. The setting is
        // checked inside the task, so polling continues even while the lock is off.
        scheduler.scheduleAtFixedRate(timerTask, 0, 100, TimeUnit.MILLISECONDS);
    }
    public void checkRunningApps() {
        String activityOnTop = getTopAppName(SaveMyAppsService.this);
        Log.e("activity on TOp", "" + activityOnTop);
        // Substring match. Before API 21 the value is a class name, which contains the package
        // prefix for WhatsApp's own activities.
        if (activityOnTop.contains("com.whatsapp")) {
            // Called from the scheduler thread, which has no Looper for the toast
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(instance, "Showing password", Toast.LENGTH_SHORT).show();
                }
            });
            Intent i = new Intent(SaveMyAppsService.this, MainPinActivity.class);
            i.putExtra("open", "whatsapp");
            // A service has no task of its own: without this flag startActivity throws.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

            Log.e("Show", "Password is showing");

        } else {
            Log.d("No","Showing NOting");
        }
    }

    @Override
    public void onDestroy() {
        isServiceRunning = false;
        if (scheduler != null)
            scheduler.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void stop() {
        if (instance != null)
            instance.stopSelf();
    }

    ///////////// Code to get Running Apps package

    public static String getTopAppName(Context context) {
       ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String appName = "";

        // Usage stats on Lollipop and above, the running task list below that
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                appName = getLollipopFGAppPackageName(context);
            } else {
                // Any failure here, such as an empty task list, leaves appName as "", which never
                // matches.
                appName = activityManager.getRunningTasks(1).get(0)
                        .topActivity.getClassName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static String getLollipopFGAppPackageName(Context ctx) {

        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            Date date = new Date();
            long timeEnd = date.getTime();
            // Looks at the last 60 s (60000 ms). Without usage-access permission the list comes
            // back empty and "" is returned.
            long timeBegin = timeEnd - 60000;
            List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, timeBegin, timeEnd);
            if (usageStatsList.size() > 0)
                Log.i("LPU", "queryUsageStats size: " + usageStatsList.size());
            long recentTime = 0;
            String recentPkg = "";
            for (int i = 0; i < usageStatsList.size(); i++) {
                final UsageStats stats = usageStatsList.get(i);
                // Only a sole WhatsApp entry gets the shortcut. Otherwise the latest
                // getLastTimeStamp wins; for example, A at 1000 and B at 3000 gives B.
                if (usageStatsList.size() == 1 && "com.whatsapp".equals(stats.getPackageName())) {
                    Log.i("LPU", "PackageName: " + stats.getPackageName() + " " + stats.getLastTimeStamp());
                    return "com.whatsapp";
                }
                if (stats.getLastTimeStamp() > recentTime) {
                    recentTime = stats.getLastTimeStamp();
                    recentPkg = stats.getPackageName();
                }
            }
            return recentPkg;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
