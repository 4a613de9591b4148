/*
 * Shows one app held in MyUtil.application, with its name, its icon, a background colour and the
 * permissions that MyUtil.isSpyPermissions flags, listed through PermissionsAdapter. The
 * background is red with a warning heading when the package is in ScanActivity.spyApps; otherwise
 * it is taken from the icon's palette. "Mark safe" stores the package through MyUtil, reports it
 * to safe_app_suggestions, sets MyUtil.QUICK_SCAN and closes the screen one second later.
 * "Uninstall" reports the package to spy_app_suggestions, starts the system uninstall screen and
 * sets QUICK_SCAN; the activity closes itself when it resumes afterwards. MyUtil.application must
 * be set before the activity starts, because every step reads it.
 */
package com.tools.whatsbox;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class DetailActivity extends AppCompatActivity {

    /**
     * icons and names are parallel lists filled by loadPermissionsList; entry i of each describes
     * the same permission.
     */
    ArrayList<Integer> icons = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    /**
     * spy chooses the red warning layout. unintstalled is set by the uninstall button and read in
     * onResume.
     */
    boolean spy, unintstalled;
    /**
     * saved stays true for the rest of the screen once a report has been written, so later reports
     * from this screen are skipped.
     */
    boolean saved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (ScanActivity.spyApps.contains(MyUtil.application.getPackageName()))
            spy = true;

        ImageView blur = (ImageView) findViewById(R.id.blur);

        TextView appName = (TextView) findViewById(R.id.app_name);
        appName.setText(MyUtil.application.getAppName());

        if (spy) {
            findViewById(R.id.layout).setBackgroundColor(Color.parseColor("#F44336"));
            ((TextView) findViewById(R.id.heading)).setText("This app is a spy app and your privacy is at risk, please uninstall it or mark it safe if you wish to keep it");
        } else {
            // The palette is computed in the background, so the colour is applied later in the
            // callback. When the icon has no dark vibrant swatch, #212121 is used.
            Palette.generateAsync(MyUtil.drawableToBitmap(MyUtil.application.getIcon()), new Palette.PaletteAsyncListener() {
                public void onGenerated(Palette palette) {
                    int color = palette.getDarkVibrantColor(Color.parseColor("#212121"));
                    findViewById(R.id.layout).setBackgroundColor(color);
                }
            });
        }

        ((ImageView) findViewById(R.id.app_icon)).setImageDrawable(MyUtil.application.getIcon());

        findViewById(R.id.mark_safe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package is saved locally first and the safe list reloaded afterwards, so the
                // reload already sees it. The remote report runs asynchronously in between.
                MyUtil.save(DetailActivity.this, MyUtil.application.getPackageName());
                safeFlag(MyUtil.application.getPackageName());
                MyUtil.loadSafe(DetailActivity.this);
                MyUtil.QUICK_SCAN = true;
            }
        });

        findViewById(R.id.uninstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unintstalled = true;
                // The report read is started before the uninstall screen opens, and its result
                // arrives asynchronously while that screen is in front.
                flag(MyUtil.application.getPackageName());
                Intent intent = new Intent(Intent.ACTION_DELETE);
                // The "package:" Uri names the app that ACTION_DELETE should remove.
                intent.setData(Uri.parse("package:" + MyUtil.application.getPackageName()));
                startActivity(intent);
                MyUtil.QUICK_SCAN = true;
            }
        });

        loadPermissionsList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the uninstall screen returns, the activity leaves whether or not the user
        // confirmed the removal. unintstalled is false on the first resume, so the screen does not
        // close then.
        if (unintstalled)
            onBackPressed();
    }

    /**
     * Adds one to flagged_times of the first spy_app_suggestions entry with this package, or
     * creates it at 1, from a single read. saved is shared with safeFlag, so only the first report
     * per screen is written.
     */
    void flag(final String pkg) {
        if (!saved) {
            final DatabaseReference db = FirebaseDatabase.getInstance().getReference();
            // A single read asks for at most one entry whose "package" field equals pkg.
            db.child("spy_app_suggestions").orderByChild("package").equalTo(pkg).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("Snap", "Shot " + dataSnapshot);
                    if (dataSnapshot.hasChildren()) {
                        for (DataSnapshot d : dataSnapshot.getChildren()) {
                            if (!saved)
                                db.child("spy_app_suggestions").child(d.child("id").getValue().toString()).child("flagged_times").setValue(Integer.parseInt(d.child("flagged_times").getValue().toString()) + 1);
                            saved = true;
                            break;
                        }
                    } else {
                        if (!saved) {
                            // The new entry's key is the current time in milliseconds as a string.
                            // It is also stored under "id", so a later increment can address the
                            // entry through that field.
                            String id = System.currentTimeMillis() + "";
                            db.child("spy_app_suggestions").child(id).child("name").setValue(MyUtil.application.getAppName());
                            db.child("spy_app_suggestions").child(id).child("package").setValue(pkg);
                            db.child("spy_app_suggestions").child(id).child("id").setValue(id);
                            db.child("spy_app_suggestions").child(id).child("flagged_times").setValue(1);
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
     * Works like flag but on safe_app_suggestions. The toast and the delayed close happen even
     * when saved is already true and nothing is written.
     */
    void safeFlag(final String pkg) {
        Toast.makeText(this, "Marking app as safe...", Toast.LENGTH_SHORT).show();
        if (!saved) {
            final DatabaseReference db = FirebaseDatabase.getInstance().getReference();
            db.child("safe_app_suggestions").orderByChild("package").equalTo(pkg).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("Snap", "Shot " + dataSnapshot);
                    if (dataSnapshot.hasChildren()) {
                        for (DataSnapshot d : dataSnapshot.getChildren()) {
                            if (!saved)
                                db.child("safe_app_suggestions").child(d.child("id").getValue().toString()).child("flagged_times").setValue(Integer.parseInt(d.child("flagged_times").getValue().toString()) + 1);
                            saved = true;
                            break;
                        }
                    } else {
                        if (!saved) {
                            String id = System.currentTimeMillis() + "";
                            db.child("safe_app_suggestions").child(id).child("name").setValue(MyUtil.application.getAppName());
                            db.child("safe_app_suggestions").child(id).child("package").setValue(pkg);
                            db.child("safe_app_suggestions").child(id).child("id").setValue(id);
                            db.child("safe_app_suggestions").child(id).child("flagged_times").setValue(1);
                            saved = true;
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        // The Handler is created on the thread handling the click, so the closing toast and
        // onBackPressed run there 1000 ms later. They do not wait for the database write to
        // finish.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DetailActivity.this, "App marked safe successfully!", Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        }, 1000);
    }

    /**
     * Keeps only the permissions that MyUtil.isSpyPermissions accepts, adding each one's title and
     * icon at the same index. The result is shown in a vertical list.
     */
    void loadPermissionsList() {
        for (String s : MyUtil.application.getPermissions()) {
            if (MyUtil.isSpyPermissions(s)) {
                names.add(MyUtil.getPermissionTitle(s));
                icons.add(MyUtil.getPermissionIcon(s));
            }
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new PermissionsAdapter(this, icons, names));
    }
}
