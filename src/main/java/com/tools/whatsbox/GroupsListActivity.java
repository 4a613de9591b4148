/*
 * Screen that lists chat groups in a two-column grid and keeps the list current from Firebase.
 * onCreate builds the adapter over this activity's own groups and isJoinedGroup lists before it
 * starts the chat_groups and blocked_user_chat listeners, since both listeners update the adapter.
 * Each chat_groups update clears and rebuilds the two lists together so their indexes stay
 * aligned, and onDestroy detaches both listeners. The toolbar menu toggles chat notification
 * muting, and a text view opens an email composer after trying to show an interstitial ad.
 */
package com.tools.whatsbox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tools.whatsbox.groupchat.Room;
import com.tools.whatsbox.groupchat.SharedPreferenceHelper;
import com.tools.whatsbox.groupchat.StaticConfig;

import java.util.ArrayList;
import java.util.Map;

public class GroupsListActivity extends AppCompatActivity {


    /**
     * Shared by reference with the adapter and rebuilt in place by getGroups.
     */
    ArrayList<Room> groups = new ArrayList<>();
    GroupsAdapter2 adapter;
    String titleText;
    String linkText;
    Bitmap bitmap;
    String ImageDecode;
    int IMG_RESULT = 156;
    MaterialDialog dialog;
    int choosed = -1;
    /**
     * Index-aligned with groups. It is passed to the adapter, which also sets entries after a join
     * or leave.
     */
    private ArrayList<Boolean> isJoinedGroup = new ArrayList<>();
    private InterstitialAd mInterstitialAd;
    /**
     * Kept so onDestroy can detach these same listener objects from the same paths.
     */
    private ValueEventListener groupsListener, blockedUserListener;
    /**
     * Recipient filled into the mailto URI of the email intent.
     */
    static String EMAIL_ADDRESS = "groups@mail.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Groups");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {

            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                mInterstitialAd.loadAd(adRequest);

            }
        });
        // isAdmin is false, so cards get the regular popup menu, where selecting an item leaves
        // the group.
        adapter = new GroupsAdapter2(this, groups, false, isJoinedGroup);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Listeners start only after adapter is assigned, because getGroups calls
        // adapter.notifyDataSetChanged without a null check.
        getGroups();
        getBlockedUser();
        final TextView country=(TextView) findViewById(R.id.country);
        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email chooser opens whether or not an ad was ready.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
                            .fromParts("mailto", EMAIL_ADDRESS, null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Adding Groups in WhatsBox");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    // Any exception from building or starting the intent is caught and reported
                    // with a toast.
                    startActivity((Intent.createChooser(emailIntent, "Send email...")));

                } catch (Exception e) {
                    //Any exception
                    Log.e("Error", "No Sending app");
                    Toast.makeText(GroupsListActivity.this,"You will need an email client to send email to us",Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Both listeners are assigned during onCreate, so they are set by the time this runs.
        FirebaseDatabase.getInstance().getReference().child("chat_groups").removeEventListener(groupsListener);
        FirebaseDatabase.getInstance().getReference().child("blocked_user_chat").removeEventListener(blockedUserListener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notification, menu);
        return true;
    }

    /**
     * One list instance is captured, then cleared and refilled on every update and handed to the
     * adapter. Because the adapter keeps the reference, its blocked check sees each refill. Each
     * child's value is turned into a string with String.valueOf.
     */
    private void getBlockedUser() {
        final ArrayList<String> blockedUser = new ArrayList<>();

        blockedUserListener = FirebaseDatabase.getInstance().getReference().
                child("blocked_user_chat").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    blockedUser.clear();
                    for (DataSnapshot data : dataSnapshot.getChildren()) {

                        String uId = String.valueOf(data.getValue());
                        blockedUser.add(uId);
                    }
                    if (adapter != null) {
                        adapter.setBlockedUsers(blockedUser);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("ERROR", "onCancelled: ", databaseError.toException());

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_notification) {
            // Toggles the stored mute flag and reports the new state. The item is not consumed
            // here, so the superclass result is returned.
            if (SharedPreferenceHelper.getInstance(this).isNotificationMute()) {
                Toast.makeText(this, "Chat notification un-muted!", Toast.LENGTH_SHORT).show();
                SharedPreferenceHelper.getInstance(this).muteNotification(false);
            } else {
                Toast.makeText(this, "Chat notification muted!", Toast.LENGTH_SHORT).show();
                SharedPreferenceHelper.getInstance(this).muteNotification(true);
            }
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Listens continuously on chat_groups, so every change, including member writes made by the
     * adapter, triggers a full rebuild. Children without a groupInfo value are skipped. For each
     * kept child, the key becomes the group id and member is cast to ArrayList.
     */
    void getGroups() {
        groupsListener = FirebaseDatabase.getInstance().getReference().child("chat_groups").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    groups.clear();
                    isJoinedGroup.clear();
                    // Notifies right after clearing so the view is not left holding positions into
                    // lists that are now empty.
                    adapter.notifyDataSetChanged();

                    for (DataSnapshot dataSnapshotChild : dataSnapshot.getChildren()) {
                        Room group = new Room();
                        if (dataSnapshotChild.getValue() != null) {
                            DataSnapshot groupInfo = dataSnapshotChild.child("groupInfo");
                            if (groupInfo != null && groupInfo.getValue() != null) {
                                group.setGroupId(dataSnapshotChild.getKey());
                                group.setGroupInfo((Map<String, String>) groupInfo.getValue());
                                group.setMember((ArrayList<String>) dataSnapshotChild.child("member").getValue());
                                // Both lists are appended together so that index i refers to the
                                // same group in each.
                                isJoinedGroup.add(checkIsJoined(group.getMember()));
                                groups.add(group);
                            }
                        }

                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("ERROR", "onCancelled: ", databaseError.toException());

            }
        });
    }

    /**
     * Returns true when any non-null entry equals StaticConfig.UID. For example, [null, "u1"] with
     * UID "u1" gives true, and an empty list gives false.
     */
    private boolean checkIsJoined(ArrayList<String> member) {

        boolean isAvailable = false;
        for (int i = 0; i < member.size(); i++) {
            if (member.get(i) != null && member.get(i).equals(StaticConfig.UID)) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }
}
