package com.tools.whatsbox;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * The users' side of the status collection: the node named by the "type" extra (statuses when
 * missing) in a two-column grid, newest first. video_status goes through VideosAdapter, the rest
 * through AdminStatusAdapter.
 */
public class WhatsappStatuses extends AppCompatActivity {

    /**
     * Parallel lists. images is filled only for video_status.
     */
    ArrayList<String> images = new ArrayList<>();
    ArrayList<String> urls = new ArrayList<>();
    ArrayList<String> ids = new ArrayList<>();
    RecyclerView.Adapter adapter;
    String type;
    boolean video;
    DatabaseReference ref;
    ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statuses);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        type = getIntent().getStringExtra("type");
        if (type == null)
            type = "statuses";
        video = type.equals("video_status");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        if (video)
            adapter = new VideosAdapter(this, images, urls, ids, false);
        else
            adapter = new AdminStatusAdapter(this, urls, ids, false, type);
        recyclerView.setAdapter(adapter);

        getStatuses();
    }

    void getStatuses() {
        // Fires with the current data and on every later change until onDestroy; the lists are
        // rebuilt each time.
        ref = FirebaseDatabase.getInstance().getReference().child(type);
        listener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    images.clear();
                    urls.clear();
                    ids.clear();
                    adapter.notifyDataSetChanged();

                    // A child missing a field is skipped, so the lists stay parallel.
                    // Keys are upload timestamps, so adding at the front puts the newest first.
                    for (DataSnapshot shot : dataSnapshot.getChildren()) {
                        Object image = shot.child("image").getValue(), url = shot.child("url").getValue(),
                                id = shot.child("id").getValue();
                        if ((video && image == null) || url == null || id == null)
                            continue;
                        if (video)
                            images.add(0, image.toString());
                        urls.add(0, url.toString());
                        ids.add(0, id.toString());
                    }

                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        ref.removeEventListener(listener);
        super.onDestroy();
    }
}
