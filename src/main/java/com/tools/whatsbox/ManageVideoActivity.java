/*
 * Shows the entries under the Firebase Realtime Database node video_status in a two-column grid.
 * The three lists are filled in step from each child's image, url and id values and are passed to
 * VideosAdapter, so index i in each describes the same entry. The listener is kept in a field so
 * that onDestroy can detach it.
 */
package com.tools.whatsbox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class ManageVideoActivity extends AppCompatActivity {

    /**
     * Parallel lists: an entry's thumbnail, link and id share one index.
     */
    ArrayList<String> thumbnails = new ArrayList<>();
    ArrayList<String> links = new ArrayList<>();
    ArrayList<String> ids = new ArrayList<>();

    VideosAdapter adapter;
    ValueEventListener videosListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_video);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The adapter receives these list instances, so the listener's changes to them appear
        // after notifyDataSetChanged.
        adapter = new VideosAdapter(this, thumbnails, links, ids, true);
        recyclerView.setAdapter(adapter);

        getStatuses();
    }


    void getStatuses() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = database.getReference().child("video_status");
        // The listener fires once with the current data and again on every change until onDestroy
        // removes it. Each time it rebuilds all three lists.
        videosListener = dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                try {
                    thumbnails.clear();
                    ids.clear();
                    links.clear();
                    // Notifies right after clearing so the adapter sees empty lists before they
                    // are refilled.
                    adapter.notifyDataSetChanged();
                    for (DataSnapshot object : data.getChildren()) {
                        // A child lacking image, url or id gives a null value, and toString
                        // throws. The catch then ends the loop, keeping the children added before
                        // it.
                        thumbnails.add(object.child("image").getValue().toString());
                        links.add(object.child("url").getValue().toString());
                        ids.add(object.child("id").getValue().toString());
                        Log.d("Shot", "Shot " + object);
                    }
                    if (adapter != null) adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener through a new reference to the same path that getStatuses used.
        FirebaseDatabase.getInstance().getReference().child("video_status").removeEventListener(videosListener);
    }
}
