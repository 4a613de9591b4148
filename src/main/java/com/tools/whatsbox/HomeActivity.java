/*
 * Home screen that fills a four-column grid with eight menu entries and adds the
 * interactive-status fragment below it. Grid taps come back through onClick as a position into
 * menus, and the entry's name picks the screen to open. The video splitter first runs a system
 * video picker. It then continues in onActivityResult, which turns the chosen content URI into a
 * file path for VideoSplitterActivity.
 */
package com.tools.whatsbox;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Scrolling home: the menu grid above the interactive statuses. Each entry opens its screen.
 */
public class HomeActivity extends AppCompatActivity implements IMyViewHolderClicks {

    /**
     * Request code that links the picker started in onClick with its result in onActivityResult.
     */
    static final int VIDEO_RESULT = 157;
    /**
     * The order here is the grid's order. Each name must match a case label in onClick exactly, or
     * tapping that entry does nothing.
     */
    ArrayList<AppMenu> menus = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        menus.add(new AppMenu("Fun Groups", R.drawable.ic_stat_group));
        menus.add(new AppMenu("Statuses", R.drawable.ic_chat_black_24dp));
        menus.add(new AppMenu("Wallpapers", R.drawable.ic_place_black_24dp));
        menus.add(new AppMenu("Video Status", R.drawable.ic_play));
        menus.add(new AppMenu("Status Saver", R.drawable.ic_sd_card_black_24dp));
        menus.add(new AppMenu("Video Splitter", R.drawable.adjust));
        menus.add(new AppMenu("WhatsApp Lock", R.drawable.whatsapp));
        menus.add(new AppMenu("App Lock", R.drawable.ic_stat_safe));

        RecyclerView grid = (RecyclerView) findViewById(R.id.grid);
        grid.setLayoutManager(new GridLayoutManager(this, 4));
        // The enclosing scroll view scrolls the grid together with the statuses below it.
        grid.setNestedScrollingEnabled(false);
        // The activity is passed as the adapter's IMyViewHolderClicks, so the tapped position
        // reaches onClick below.
        grid.setAdapter(new GridMenuAdapter(this, menus, this));

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, new InteractiveStatusFragment()).commit();
    }

    @Override
    public void onClick(int position) {
        // The switch is on the label, not the index, so reordering the entries needs no change
        // here. A label with no matching case does nothing.
        switch (menus.get(position).getName()) {
            case "Fun Groups":
                startActivity(new Intent(this, GroupsListActivity.class));
                break;
            case "Statuses":
                // The three list entries share one screen, and the "type" extra names the database
                // node it shows.
                startActivity(new Intent(this, WhatsappStatuses.class).putExtra("type", "statuses"));
                break;
            case "Wallpapers":
                startActivity(new Intent(this, WhatsappStatuses.class).putExtra("type", "wallpapers"));
                break;
            case "Video Status":
                startActivity(new Intent(this, WhatsappStatuses.class).putExtra("type", "video_status"));
                break;
            case "Status Saver":
                startActivity(new Intent(this, DownloadStatusActivity.class));
                break;
            case "Video Splitter":
                // ACTION_PICK on the external video collection lets the user choose any video
                // known to the media store.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), VIDEO_RESULT);
                break;
            case "WhatsApp Lock":
                // The lock polls the top app, which needs usage access.
                if (!MyUtil.isUsagePermissionGranted(this)) {
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                } else {
                    // Both lock entries open the same PIN screen with setup set. Only this one
                    // adds whatsapp_locker, and only once usage access is granted.
                    startActivity(new Intent(this, MainPinActivity.class)
                            .putExtra("setup", true)
                            .putExtra("whatsapp_locker", true));
                }
                break;
            case "App Lock":
                startActivity(new Intent(this, MainPinActivity.class).putExtra("setup", true));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancelled pick or missing data does nothing.
            if (requestCode == VIDEO_RESULT && resultCode == RESULT_OK && data != null) {
                String[] filePathColumn = {MediaStore.Video.Media.DATA};
                // Asks the picked URI for its DATA column, the file path on storage, because the
                // splitter is given a path rather than a URI.
                Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    String path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    cursor.close();
                    startActivity(new Intent(this, VideoSplitterActivity.class).putExtra("video_path", path));
                }
            }
        } catch (Exception e) {
            // Any failure in the lookup, such as a missing column, ends in a retry message instead
            // of a crash.
            e.printStackTrace();
            Toast.makeText(this, "Please try again", Toast.LENGTH_LONG).show();
        }
    }
}
