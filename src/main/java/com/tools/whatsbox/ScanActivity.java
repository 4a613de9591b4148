/*
 * Scans installed apps and lists those judged suspicious, showing a live percentage, the current
 * app's label and its package. onCreate either starts a ScanApps task at once or, for a deep scan,
 * first loads package names from the Firebase "spy_app" node into spyApps and starts the task from
 * the database callback. ScanApps reads the installed list on the UI thread, filters it on a
 * background thread, and hands each match back to the UI thread through add. The field scan holds
 * the latest task, so each new scan cancels the one before it. MyUtil.QUICK_SCAN makes onResume
 * start another scan and removes the per-app delay.
 */
package com.tools.whatsbox;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScanActivity extends AppCompatActivity {

    /**
     * Results shown by ResultAdapter. They are changed only on the UI thread, by onPreExecute and
     * by the runnable in add.
     */
    ArrayList<SuggestedApp> apps = new ArrayList<>();
    ResultAdapter adapter;
    TextView percent, appName, label;
/**
 * Copied from the "deep" extra; each ScanApps reads it to choose its matching rule.
 */
boolean deep;

MaterialDialog dialog;
ValueEventListener spyListener;
/**
 * Most recently started ScanApps; the next onPreExecute cancels it before replacing it.
 */
ScanApps scan;

/**
 * Static, so entries persist across activity instances; each database update replaces them.
 */
public static ArrayList<String> spyApps = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        percent = (TextView) findViewById(R.id.percent);
        appName = (TextView) findViewById(R.id.app_name);
        label = (TextView) findViewById(R.id.label);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ResultAdapter(this, apps);
        recyclerView.setAdapter(adapter);

        // A missing extra counts as false, which gives the normal scan.
        deep = getIntent().getBooleanExtra("deep", false);

        if (!deep)
            new ScanApps().execute();
        else
            getSpyApps();
    }




void getSpyApps() {
    dialog = new MaterialDialog.Builder(this)
            .content("Please wait getting spyware definitions...")
            .progress(true, 0)
            .cancelable(false)
            .show();
    // The listener stays registered until onDestroy, so each later change under "spy_app" reloads
    // the list and starts a scan that replaces the running one.
    spyListener = FirebaseDatabase.getInstance().getReference().child("spy_app").addValueEventListener(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d("Snap", "Shot " +dataSnapshot);
            spyApps.clear();
            // Children without a "package" value are skipped. An empty node leaves spyApps empty,
            // so a deep scan then judges every app by the permission count alone.
            if (dataSnapshot.hasChildren()) {
                for (DataSnapshot suggestionSnapshot : dataSnapshot.getChildren()) {
                    if (suggestionSnapshot.hasChild("package"))
                        spyApps.add(suggestionSnapshot.child("package").getValue().toString());
                }
            }
            // Any exception from dismiss is printed, and the scan still starts.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            new ScanApps().execute();

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On a cancelled read the scan still runs, using whatever spyApps holds; being static,
            // it may still hold entries from an earlier instance.
            new ScanApps().execute();
        }
    });

}

    @Override
    protected void onDestroy() {
        // spyListener is set only on the deep path, so a normal scan has nothing to remove.
        if (spyListener != null)
            FirebaseDatabase.getInstance().getReference().child("spy_app").removeEventListener(spyListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also follows onCreate, so with QUICK_SCAN set a second scan is queued; each
        // scan cancels the one before it, so only the latest lists its results.
        if (MyUtil.QUICK_SCAN) {
            Toast.makeText(this, "Refreshing App List...", Toast.LENGTH_SHORT).show();
            new ScanApps().execute();
        }
    }

    /**
     * True only when neither flag is set. A preinstalled app that has been updated carries
     * FLAG_UPDATED_SYSTEM_APP and is excluded.
     */
    boolean isUserApp(ApplicationInfo ai) {
        int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        return (ai.flags & mask) == 0;
    }

    class ScanApps extends AsyncTask<String, String, String> {

        PackageManager packageManager;
        List<ApplicationInfo> list;
        /**
         * Installed app count from onPreExecute, used as the denominator of the percentage.
         */
        int all = 0;

        @Override
        protected void onPreExecute() {

            packageManager = getPackageManager();
            // Read on the UI thread before the background loop starts. apps is cleared here so
            // each scan starts with no results, and an earlier scan still running is cancelled so
            // it adds no more.
            if (scan != null)
                scan.cancel(false);
            scan = this;
            list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            all = list.size();
            apps.clear();
            Log.e("All", "Apps are " + all);
        }

        @Override
        protected String doInBackground(String... strings) {

            for (int i = 0; i < list.size(); i++) {

                // An app goes on to matching only if it is user-installed, passes
                // MyUtil.ignoreList, and is absent from MyUtil.safe.
                if (isUserApp(list.get(i)) && MyUtil.ignoreList(list.get(i).packageName) && !MyUtil.safe.contains(list.get(i).packageName)) {

                    // In a deep scan, any app listed in spyApps is added whatever its permissions.
                    // Unlisted apps fall through to the permission count below.
                    if (deep && spyApps.contains(list.get(i).packageName)) {
                        try {
                            PackageInfo packageInfo = packageManager.getPackageInfo(list.get(i).packageName, PackageManager.GET_PERMISSIONS);

                            String[] permissions = packageInfo.requestedPermissions;
                            SuggestedApp app = new SuggestedApp();
                            app.setAppName(list.get(i).loadLabel(packageManager).toString());
                            app.setPackageName(ScanActivity.this, list.get(i).packageName);
                            // An app requesting no permissions is still added, with no permissions
                            // set.
                            if (permissions != null)
                                app.setPermissions(Arrays.asList(permissions));

                            add(app);

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {

                        try {
                            PackageInfo packageInfo = packageManager.getPackageInfo(list.get(i).packageName, PackageManager.GET_PERMISSIONS);

                            String[] permissions = packageInfo.requestedPermissions;
                            int total = 0;
                            if (permissions != null)
                                for (String s : permissions) {
                                    if (MyUtil.isSpyPermissions(s))
                                        total++;
                                }

                            // More than three is needed: exactly three spy permissions are not
                            // enough. An app where four requested permissions pass
                            // MyUtil.isSpyPermissions is listed.
                            if (total > 3) {

                                SuggestedApp app = new SuggestedApp();

                                app.setAppName(list.get(i).loadLabel(packageManager).toString());
                                app.setPackageName(ScanActivity.this, list.get(i).packageName);
                                app.setPermissions(Arrays.asList(permissions));

                                add(app);
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                }
                // Progress is published for every app, matched or not, as index, label and package
                // name.
                publishProgress("" + i, list.get(i).loadLabel(getPackageManager()).toString(), list.get(i).packageName);
                // Normal scans pause 10 ms per app, so 200 apps add about 2 seconds. Quick scans
                // skip the pause.
                if(!MyUtil.QUICK_SCAN)
                SystemClock.sleep(10);
            }

            // No result is needed; onPostExecute ignores its argument.
            return null;
        }

        /**
         * Adds a found app on the UI thread, where the adapter reads apps, unless this scan was
         * cancelled meanwhile.
         */
        void add(final SuggestedApp app) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked when the runnable runs on the UI thread. A match queued before
                    // cancellation but run after it is dropped, after the new scan's onPreExecute
                    // has already cleared apps.
                    if (!isCancelled())
                        apps.add(app);
                }
            });
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            // The background loop's index and the total are turned into a rounded percentage by
            // MyUtil.getPercentage. The notify call below is also what shows matches appended by
            // add.
            percent.setText(Math.round(MyUtil.getPercentage(Integer.parseInt(strings[0]), all)) + "%");
            appName.setText(strings[1]);
            label.setText(strings[2]);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(String aVoid) {

            // AsyncTask skips onPostExecute for a cancelled task, so only a scan that finishes
            // resets QUICK_SCAN. This stops later onResume calls from rescanning.
            MyUtil.QUICK_SCAN = false;
            // Both branches show "Completed" and the scanned total; they differ only in the
            // appName text.
            if (apps.size() > 0) {

                percent.setText("Completed");
                label.setText("Total " + list.size() + " apps scanned");
                appName.setText(apps.size() + " suspicious apps found");
            }
            else {
                percent.setText("Completed");
                label.setText("Total " + list.size() + " apps scanned");
                appName.setText("No Supicious App Found");
            }

        }
    }
}
