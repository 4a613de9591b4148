/*
 * Main screen that wires its cards and buttons to other screens and dialogs, measures and deletes
 * the messaging app's media folders on external storage, scores installed apps by the permissions
 * they request, and shows ads read from a Firebase node. onCreate registers the click listeners,
 * attaches the ad listener, asks for storage permission, fills mediaLabels with folder sizes,
 * launches ScanApps and then opens HomeActivity on top. The ad fields are written by the Firebase
 * listener and read by showStartAd, showExitAd and onBackPressed. mediaLabels is written by
 * getSizes and read by cleanWhatsapp, whose chosen indices depend on its order. onDestroy detaches
 * the listener that getAds attached, so getAds must have run first.
 */
package com.tools.whatsbox;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
     /**
      * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
      * the two must stay equal or the result is ignored.
      */
     static final int MY_PERMISSIONS = 69;
      /**
       * Last complete ad read from the "ads" node. Each stays null until onDataChange finds all
       * five fields present.
       */
      String adTitle,adSubtitle,adDescription,adImage,adLink;
      /**
       * True once a complete ad is loaded whose link differs from the one saved under "exit_vid".
       * Opening the link clears it, and onBackPressed then finishes without the exit dialog.
       */
      boolean adReady;
      /**
       * Keeps the start dialog to at most one showing per activity instance, because onDataChange
       * fires again on every change to the node.
       */
      boolean isStartAdShown;
      /**
       * Kept as fields so onDestroy can detach the same listener from the same reference that
       * getAds used.
       */
      Query adRef;
      ValueEventListener adListener;

     TextView percent;
     /**
      * Whole decimal megabytes per media folder, set by getSizes. Each stays 0 while its folder is
      * missing.
      */
     long audio,videos,pictures,voices;
    /**
     * Built once in onCreate and shared by the start and stop helpers, so both address the same
     * service.
     */
    Intent serviceIntent;
    String key = "YOUR_PLAY_LICENSE_KEY";
    /**
     * Taps on the percent view since the last reset. A tap that arrives with five already counted
     * opens AdminActivity and zeroes the count.
     */
    int tap_count = 0;
    /**
     * Order matters: cleanWhatsapp maps index 0 to audio, 1 to images, 2 to video and 3 to voice
     * notes, so reordering these labels changes which folder a choice deletes.
     */
    String[] mediaLabels = {"Audio","Pictures","Videos","Voice Notes"};
  public  AlarmManager alarmManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those lookups return null and
        // the setOnClickListener calls throw.
        setContentView(R.layout.activity_main);

        Button scan = (Button)findViewById(R.id.scan);
        scan.setOnClickListener(this);

        CardView cleanwhatsapp = (CardView)findViewById(R.id.clean_whatsapp);
        cleanwhatsapp.setOnClickListener(this);

        CardView autoScan = (CardView)findViewById(R.id.auto_scan);
        autoScan.setOnClickListener(this);

        CardView alerts = (CardView) findViewById(R.id.alerts);
        alerts.setOnClickListener(this);

        CardView hideLauncher = (CardView) findViewById(R.id.hide_launcher);
        hideLauncher.setOnClickListener(this);

        CardView info = (CardView) findViewById(R.id.info);
        info.setOnClickListener(this);

        CardView privacy = (CardView) findViewById(R.id.privacy);
        privacy.setOnClickListener(this);



        percent = (TextView)findViewById(R.id.percent);
        percent.setOnClickListener(this);


        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

        // Attaches the ad listener and sets adRef, which onDestroy dereferences unconditionally.
        getAds();




        // The permission is only requested here and the answer arrives later in
        // onRequestPermissionsResult. On a first run getSizes may therefore find no readable
        // folders, and the callback measures them again.
        checkPermission();
    getSizes();
        Log.e("Size" , "Audio "+audio + "Video "+videos+" Image "+pictures);

        // ScanApps lists packages on the main thread in onPreExecute, counts permissions on a
        // worker thread, and writes its bucket into percent afterwards.
        new ScanApps().execute();


        // HomeActivity opens on top right away; this activity stays below it, so its ad listener
        // and the scan task keep running.
        Intent intent = new Intent(this,HomeActivity.class);
        startActivity(intent);

        serviceIntent = new Intent(this,SaveMyAppsService.class);
        // The service is started only while its static isServiceRunning flag reads false, so a
        // recreated activity does not start it again while that flag is set.
        if (!SaveMyAppsService.isServiceRunning){
            startCheckingforApps();
        }


    }

    //Starting Service to Run in background for checking apps
    private void startCheckingforApps(){
        startService(serviceIntent);
    }
//Stopping Service
    private void stopAppCheck(){
        // Counterpart of startCheckingforApps; it stops the service through the same
        // serviceIntent.
        stopService(serviceIntent);
    }


    /**
     * Converts bytes to whole decimal megabytes with integer division and appends the figure to
     * the matching label in mediaLabels. For example, 2,500,000 bytes gives 2, so the label becomes
     * "Audio (2MB)". A folder under 1,000,000 bytes shows "0MB". A missing folder leaves its label
     * and size field unchanged.
     */
    void getSizes()
    {
        // Each folder is checked with exists() first, because Commons IO sizeOfDirectory rejects a
        // path that does not exist.
        File temp = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Audio");
        if(temp.exists())
        {
            audio = FileUtils.sizeOfDirectory(new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Audio")) / 1000000;
            // mediaLabels is an instance field, so the suffix is added once per activity
            // instance. A second call would append another "(…MB)".
            mediaLabels[0] = mediaLabels[0] + " ("+audio+"MB)";
        }

         temp = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Images");
        if(temp.exists())
        {
            // Example: 350,400,000 bytes of images give 350, so the label becomes "Pictures
            // (350MB)".
            pictures = FileUtils.sizeOfDirectory(new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Images")) / 1000000;
            mediaLabels[1] = mediaLabels[1] + " ("+pictures+"MB)";
        }

         temp = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Video");
        if(temp.exists())
        {
            videos = FileUtils.sizeOfDirectory(new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Video")) / 1000000;
            mediaLabels[2] = mediaLabels[2] + " ("+videos+"MB)";
        }

         temp = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Voice Notes");
        if(temp.exists())
        {
            voices = FileUtils.sizeOfDirectory(new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Voice Notes")) / 1000000;
            mediaLabels[3] = mediaLabels[3] + " ("+voices+"MB)";
        }

    }


    //Checking android M runtime permissions
    void checkPermission() {
        // When the permission is already granted nothing is requested, so no result callback
        // follows and the sizes from onCreate stand.
        if(ContextCompat.checkSelfPermission(this,  android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    , MY_PERMISSIONS);
    }
    //Check user permissions
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[], @NonNull int[] grantResults) {
        // Results for any other request code fall through the switch and are ignored.
        switch (requestCode) {
            case MY_PERMISSIONS: {
                // An empty grantResults array also goes to the denial branch, since the length
                // check fails before the first element is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The sizes read in onCreate, before the grant, are read again now onto
                    // labels without a size.
                    mediaLabels = new String[]{"Audio","Pictures","Videos","Voice Notes"};
                    getSizes();
                }
                else
                {
                    // Denial dialog: Exit finishes this activity, while Ask Again calls
                    // checkPermission, which prompts again through the system only while the
                    // permission is still missing.
                    new MaterialDialog.Builder(MainActivity.this)
                            .title("Permission Denied")
                            .content("In order to use this app, you need to allow the permission or app will not work.")
                            .positiveText("Ask Again")
                            .negativeText("Exit")
                            .onNegative(new MaterialDialog.SingleButtonCallback()
                            {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                {
                                    finish();
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback()
                            {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                {
                                    checkPermission();
                                }
                            })
                            .show();
                }
            }
            break;

        }
    }


    //On click for buttons
    @Override
    public void onClick(View view) {
        // Each view is matched by id; a click from any other view falls through the switch with no
        // action.
        switch (view.getId())
        {
            case R.id.scan:
                Intent intent = new Intent(this,ScanActivity.class);
                // The scan button always passes the extra "deep" set to true.
                intent.putExtra("deep",true);
                startActivity(intent);
                break;
            case R.id.clean_whatsapp:
                cleanWhatsapp();
                break;
            case R.id.auto_scan:
                // The prompt checkbox starts unticked, so pressing Enable without ticking it
                // stores false under "auto_scan". Cancel stores nothing and leaves any earlier
                // value in place.
                new MaterialDialog.Builder(this)
                        .title("Auto Scan")
                        .content("Enabling this will allow app to scan each newly installed application to be scanned automatically.")
                        .positiveText("Enable")
                        .negativeText("Cancel")
                        .onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                MyUtil.saveBoolean(MainActivity.this,"auto_scan",dialog.isPromptCheckBoxChecked());
                            }
                        })
                        .checkBoxPromptRes(R.string.enable, false, null)
                        .show();
                break;
            case R.id.alerts:
                    // PinActivity opens with "setup" set to true when the stored "pin" value
                    // equals "na" in any letter case; otherwise it opens without that extra.
                    if(MyUtil.getString(this,"pin").equalsIgnoreCase("na"))
                    {
                        Intent intent1 = new Intent(this, PinActivity.class);
                        intent1.putExtra("setup",true);
                        startActivity(intent1);
                    }
                    else
                    {
                        Intent intentPin = new Intent(this, PinActivity.class);
                        startActivity(intentPin);
                    }


                break;
            case R.id.hide_launcher:
                // This card only shows an information dialog and changes no state.
                new MaterialDialog.Builder(this)
                        .title("Coming Soon")
                        .content("Please stay tuned, new features are coming soon.")
                        .positiveText("Ok")
                        .show();
                break;
            case R.id.info:
                Intent info = new Intent(this,AboutActivity.class);
                startActivity(info);
                break;
            case R.id.nav_statuses:
                Intent s = new Intent(this,WhatsappStatuses.class);
                startActivity(s);
                break;
            case R.id.nav_statuses_download:
                Intent d = new Intent(this,DownloadStatusActivity.class);
                startActivity(d);
                break;
            case R.id.percent:
                // Example: taps 1 to 5 raise the count to 5, and each posts its own reset 80 s
                // later. A sixth tap before the first of those resets fires opens AdminActivity
                // and zeroes the count.
                if(tap_count >= 5)
                {
                    tap_count = 0;
                    Intent i = new Intent(this,AdminActivity.class);
                    startActivity(i);
                }
                else
                {
                    tap_count++;
                    // Each tap posts a separate Runnable and none are cancelled, so the count is
                    // cleared 80,000 ms after every tap, not only after the last one. A reset
                    // still pending from earlier taps can therefore zero a later run of taps
                    // early.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tap_count = 0;
                        }
                    },80000);
                }
                break;
            case R.id.privacy:
                Intent p = new Intent(this,PrivacyTipsActivity.class);
                startActivity(p);
                break;
        }
    }




  //On Back Pressed Code
    boolean doubleBackToExitPressedOnce = false;

    /**
     * The first press arms doubleBackToExitPressedOnce and shows a toast. A second press within
     * the 2000 ms window exits, going through the exit ad dialog when adReady is true.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // With an ad ready, the exit goes through showExitAd, whose Exit button calls finish;
            // otherwise finish runs directly.
            if(adReady)
            {
                showExitAd();
            }
            else
            {
                finish();
            }
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // Disarms the flag after 2 s, so presses spaced further apart each just re-arm it and show
        // the toast again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * Reads the "ads" child of the database root. The returned listener handle is stored in
     * adListener so onDestroy can remove exactly this listener.
     */
    void getAds()
    {
        //Getting Ads from firebase
        adRef = FirebaseDatabase.getInstance().getReference().child("ads");
        adRef.keepSynced(true);
        // addValueEventListener fires once with the current data and again on every later change
        // of "ads", until onDestroy removes it. keepSynced keeps that node cached locally for
        // offline starts.
        adListener = adRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // No ad while the node or one of its fields is missing, e.g. on a first start
                // offline.
                for (String field : new String[]{"title", "desc", "subtitle", "icon", "link"})
                    if (!dataSnapshot.hasChild(field))
                        return;
                // Each value is turned into text with toString, so a number stored in the database
                // appears in its decimal form.
                adTitle = dataSnapshot.child("title").getValue().toString();
                adDescription = dataSnapshot.child("desc").getValue().toString();
                adSubtitle = dataSnapshot.child("subtitle").getValue().toString();
                adImage = dataSnapshot.child("icon").getValue().toString();
                adLink = dataSnapshot.child("link").getValue().toString();


                // "exit_vid" holds the link last opened from either ad dialog, so an ad whose link
                // was already opened is not shown again. A different link arriving later makes
                // adReady true and may show the start dialog if it has not appeared yet.
                if(MyUtil.getString(MainActivity.this,"exit_vid").equals(adLink))
                {
                    adReady = false;
                }
                else
                {
                    adReady = true;
                    if(!isStartAdShown)
                    {
                        isStartAdShown = true;
                        showStartAd();
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                // Failures such as a denied read are only logged; the ad fields and adReady keep
                // their previous values.
                Log.d("Data" , "onCancel");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops onDataChange from running, and from building dialogs, after
        // this activity is destroyed.
        adRef.removeEventListener(adListener);
        super.onDestroy();
    }
    void showExitAd()
    {

        // Exit calls finish, No has no callback, and Open link saves adLink under "exit_vid",
        // clears adReady and sends an ACTION_VIEW intent for the link.
        MaterialDialog md = new MaterialDialog.Builder(MainActivity.this)
                .title("Sure you wanna exit?")
                .customView(R.layout.ad_popup_layout,true)
                .positiveText(R.string.exit_app)
                .neutralText(R.string.no)
                .negativeText(R.string.open_link)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        finish();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        MyUtil.saveString(MainActivity.this,"exit_vid",adLink);
                        adReady = false;
                        Uri uri = Uri.parse(adLink);
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        // If no activity can handle the URI, startActivity throws and the toast
                        // reports it. The link stays saved, so this ad is still not offered again.
                        try {
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this,"Play Store Not Installed!",Toast.LENGTH_SHORT).show();
                        }
                    }
                }).build();


        // The custom view exists only after build(), so the texts and the image are filled in
        // between build() and show().
        View customView = md.getCustomView();

        TextView title = (TextView) customView.findViewById(R.id.title);
        TextView subtitle = (TextView) customView.findViewById(R.id.subtitle);
        ImageView image = (ImageView) customView.findViewById(R.id.image);
        TextView desc = (TextView) customView.findViewById(R.id.desc);

        title.setText(adTitle);
        subtitle.setText(adSubtitle);
        desc.setText(adDescription);
        // Glide loads adImage asynchronously, so the dialog can appear before the picture does.
        Glide.with(MainActivity.this).load(adImage).into(image);


        md.show();
    }

    void showStartAd()
    {

        // Uses the same layout and link handling as showExitAd, but the dialog title is the ad
        // title and Continue has no callback.
        MaterialDialog md = new MaterialDialog.Builder(MainActivity.this)
                .title(adTitle)
                .customView(R.layout.ad_popup_layout,true)
                .positiveText(R.string.continue_app)
                .negativeText(R.string.open_link)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        MyUtil.saveString(MainActivity.this,"exit_vid",adLink);
                        adReady = false;
                        Uri uri = Uri.parse(adLink);
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        try {
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this,"Play Store Not Installed!",Toast.LENGTH_SHORT).show();
                        }
                    }
                }).build();


        View customView = md.getCustomView();

        TextView title  = (TextView) customView.findViewById(R.id.title);
        TextView subtitle = (TextView) customView.findViewById(R.id.subtitle);
        final ImageView image = (ImageView) customView.findViewById(R.id.image);
        TextView desc = (TextView) customView.findViewById(R.id.desc);


        title.setText(adTitle);
        subtitle.setText(adSubtitle);
        desc.setText(adDescription);
        Glide.with(MainActivity.this).load(adImage).into(image);

        md.show();

    }

    void cleanWhatsapp()
    {
        // The list shows mediaLabels as they are at this moment, with the sizes from the last
        // getSizes call. Sizes are not measured again after a deletion.
        MaterialDialog md = new MaterialDialog.Builder(this)
                .title("Clean Whatsapp")
                .items(mediaLabels)
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, final Integer[] which, final CharSequence[] text)
                    {

                        // Confirmation step: nothing is deleted unless Delete is pressed, and
                        // Don't Delete removes nothing.
                        new MaterialDialog.Builder(MainActivity.this)
                                .title("Warning")
                                .content("This action will delete all your choosed whatsapp media, are you sure you want to delete?")
                                .positiveText("Delete")
                                .negativeText("Don't Delete")
                                .onPositive(new MaterialDialog.SingleButtonCallback()
                                {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action)
                                    {

                                        // which holds the indices of the ticked rows and text
                                        // their labels, so both have the same length. The indices
                                        // follow the order of mediaLabels: 0 audio, 1 images, 2
                                        // video, 3 voice notes.
                                        boolean failed = false;
                                        // Deletion runs on the main thread inside this click, so
                                        // every ticked folder is removed or has failed before the
                                        // first toast appears.
                                        for(int i = 0 ; i < text.length ; i++)
                                        {
                                            // The trailing slash in these paths does not change
                                            // the File, so exists() and deleteDirectory act on the
                                            // folder itself.
                                            if(which[i] == 0)
                                            {
                                                File temp = new File(Environment.getExternalStorageDirectory()  + "/WhatsApp/Media/WhatsApp Audio/");
                                                if(temp.exists())
                                                {
                                                    try {
                                                        // deleteDirectory removes the folder itself along
                                                        // with its contents. An IOException partway through
                                                        // leaves whatever was not yet deleted, and the last
                                                        // toast reports the failure.
                                                        FileUtils.deleteDirectory(temp);
                                                    } catch (IOException e)
                                                    {
                                                        e.printStackTrace();
                                                        failed = true;
                                                    }
                                                }
                                            }
                                           else if (which[i] == 1) {
                                                File temp = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Images/");
                                                if (temp.exists()) {
                                                    try {
                                                        FileUtils.deleteDirectory(temp);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                        failed = true;
                                                    }
                                                }
                                            }
                                            else if(which[i] == 2)
                                           {
                                               File temp = new File(Environment.getExternalStorageDirectory()  + "/WhatsApp/Media/WhatsApp Video/");
                                               if(temp.exists())
                                               {
                                                   try {
                                                       FileUtils.deleteDirectory(temp);
                                                   } catch (IOException e)
                                                   {
                                                       e.printStackTrace();
                                                       failed = true;
                                                   }
                                               }
                                           }
                                            else  if(which[i] == 3)
                                           {
                                               File temp = new File(Environment.getExternalStorageDirectory()  + "/WhatsApp/Media/WhatsApp Voice Notes/");
                                               if(temp.exists())
                                               {
                                                   try {
                                                       FileUtils.deleteDirectory(temp);
                                                   } catch (IOException e)
                                                   {
                                                       e.printStackTrace();
                                                       failed = true;
                                                   }
                                               }
                                           }
                                        }


                                        Toast.makeText(MainActivity.this, "We are cleaning your whatsapp in background!", Toast.LENGTH_SHORT).show();

                                        // The result toast is shown 10 s later: success, or failure
                                        // when a deletion threw. With nothing ticked, the loop runs
                                        // zero times and both toasts still appear.
                                        final String result = failed ? "Whatsapp cleaning failed!" : "Whatsapp cleaning successful!";
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this, result, Toast.LENGTH_SHORT).show();
                                            }
                                        },10000);

                                    }
                                })
                                .show();
                        return true;
                    }
                }).positiveText("Clean")
                .negativeText("Cancel")
                .show();

    }


    /**
     * all counts every installed app, system ones included, while infected counts only user apps
     * that pass the filters below, so the ratio is taken over the whole package list.
     */
    class ScanApps extends AsyncTask<String ,String ,String>
    {
        List<ApplicationInfo> list;
        PackageManager packageManager;
        int all = 0,infected = 0;
        @Override
        protected void onPreExecute() {
            packageManager = MainActivity.this.getPackageManager();
            // The list is taken in onPreExecute on the main thread, so it is set before
            // doInBackground reads it.
            list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            all = list.size();
            Log.e("All" ,"Apps are "+all);
        }

        @Override
        protected String doInBackground(String... strings)
        {
            for(int i = 0 ; i < list.size() ; i++)
            {
                // System apps are skipped first. After that, only apps for which MyUtil.ignoreList
                // returns true and that are absent from MyUtil.safe are inspected.
                if(isUserApp(list.get(i)))
                {
                    if(MyUtil.ignoreList(list.get(i).packageName))
                    {
                        if(!MyUtil.safe.contains(list.get(i).packageName))
                        {
                            try {
                                // NameNotFoundException is thrown when a package can no longer be
                                // found, such as one uninstalled after the list was taken. It is
                                // logged and the app is skipped without being counted.
                                PackageInfo pi = packageManager.getPackageInfo(list.get(i).packageName, PackageManager.GET_PERMISSIONS);
                                String[] permissions = pi.requestedPermissions;
                                int spyPermissions = 0;
                                // requestedPermissions is null for an app that requests none,
                                // which leaves the count at 0.
                                if (permissions != null) {
                                    for (String permissionCheck : permissions) {
                                        if (MyUtil.isSpyPermissions(permissionCheck)) {
                                            ++spyPermissions;
                                        }
                                    }
                                }

                                // An app is counted at six or more matching permissions; exactly
                                // five does not count.
                                if (spyPermissions > 5) {
                                    infected++;
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            // Buckets use strict comparisons on the value from MyUtil.getPercentage. For example,
            // 3.5 shows "40%", exactly 4 also shows "40%", and 0.5 shows "10%". A value of 0 or
            // below leaves the text unchanged.
            float per= MyUtil.getPercentage(infected , all);
            if(per > 4)
            {
                percent.setText("50%");
            }
            else if(per > 3)
            {
                percent.setText("40%");
            }
            else if(per > 2)
            {
                percent.setText("30%");
            }
            else if(per > 1)
            {
                percent.setText("20%");
            }
            else if(per > 0)
            {
                percent.setText("10%");
            }
        }
    }
    /**
     * True only when neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP is set. Example: a
     * preinstalled app with FLAG_SYSTEM gives a nonzero AND with the mask, so it returns false,
     * and an updated preinstalled app is excluded the same way by the second flag.
     */
    boolean isUserApp(ApplicationInfo ai) {
        int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        return (ai.flags & mask) == 0;
    }
}
