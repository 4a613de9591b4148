/*
 * Lists one database node's entries in a two-column grid, with the node chosen by the type extra
 * that the launching screen sends. onCreate builds the adapter over the ids and urls lists, then
 * getStatuses attaches a listener on that node which refills both lists on each change. onDestroy
 * detaches it through the stored ref and listener.
 */
package com.tools.whatsbox;

import android.os.Bundle;
import android.support.annotation.NonNull;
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
import java.util.Collections;

public class StatusesActivity extends AppCompatActivity {

    ArrayList<String> ids = new ArrayList<>();
    ArrayList<String> urls = new ArrayList<>();
    AdminStatusAdapter adapter;
    DatabaseReference ref;
    ValueEventListener listener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statuses);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));


        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The adapter gets the raw extra while the node read below is normalized, so an extra such
        // as WALLPAPERS reads wallpapers but passes WALLPAPERS to the adapter.
        adapter = new AdminStatusAdapter(this, urls, ids, true, getIntent().getStringExtra("type"));
        recyclerView.setAdapter(adapter);

        // Matching ignores case, and any other value falls back to statuses; a missing extra makes
        // getStringExtra return null, and this call then throws.
        if (getIntent().getStringExtra("type").equalsIgnoreCase("wallpapers")) {

            getStatuses("wallpapers");

        } else if (getIntent().getStringExtra("type").equalsIgnoreCase("interactive")) {

            getStatuses("interactive");

        } else {

            getStatuses("statuses");
        }



    }

    void getStatuses(String type) {

        // The listener fires on first load and on every later change until onDestroy, and the
        // lists are rebuilt each time.
        ref = FirebaseDatabase.getInstance().getReference().child(type);
        listener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                try {

                    urls.clear();
                    ids.clear();
                    adapter.notifyDataSetChanged();

                    for (DataSnapshot shot : dataSnapshot.getChildren()) {

                        // A child missing url or id is skipped, so both lists stay parallel.
                        Object url = shot.child("url").getValue(), id = shot.child("id").getValue();
                        if (url == null || id == null)
                            continue;
                        urls.add(url.toString());
                        ids.add(id.toString());
                        Log.d("Status", "SHOT " + shot);
                    }

                    // Reversed together so the indexes stay aligned; the last child in snapshot
                    // order appears first.
                    Collections.reverse(urls);
                    Collections.reverse(ids);

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();

                    }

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
        // ref and listener are set in getStatuses, which onCreate calls on every path.
        ref.removeEventListener(listener);
        super.onDestroy();
    }
}
