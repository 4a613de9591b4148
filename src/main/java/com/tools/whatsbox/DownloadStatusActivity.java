/*
 * Lists the files in a messenger's hidden status folder on external storage and shows them as
 * thumbnails in a two-column grid. onCreate fills the shared files list once, and the inner
 * adapter reads that list by position. The adapter loads each file with Glide and marks videos
 * with an overlay icon. A tap on a cell hands its file to toggleSaved, which asks FileHandler
 * whether a copy is already in the gallery and then either deletes or copies it.
 */
package com.tools.whatsbox;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tools.whatsbox.util.FileHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Status saver: the files WhatsApp keeps in Media/.Statuses in a two-column grid. A tap saves a
 * copy, or removes the copy when one is already saved.
 */
public class DownloadStatusActivity extends AppCompatActivity {

    /**
     * Filled once in onCreate and never refreshed, so statuses that appear later show only after
     * the screen is reopened.
     */
    ArrayList<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statuses);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // listFiles gives null when the folder is missing. Hidden files such as .nomedia are no
        // statuses.
        File[] list = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses").listFiles();
        if (list != null) {
            for (File file : list) {
                if (!file.getName().startsWith("."))
                    files.add(file);
            }
        }
        // An empty grid still gets its adapter; the toast only tells the user why nothing shows.
        if (files.isEmpty())
            Toast.makeText(this, "No statuses found", Toast.LENGTH_SHORT).show();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new StatusAdapter());
    }

    /**
     * FileHandler's own check decides between saving and removing, so a second tap on the same
     * cell undoes the first. An IOException is only printed and no toast shows.
     */
    void toggleSaved(File file) {
        try {
            if (FileHandler.isFileSavedToGallery(file)) {
                FileHandler.deleteFromGallery(file);
                Toast.makeText(this, "Status removed from gallery", Toast.LENGTH_SHORT).show();
            } else {
                FileHandler.copyFile(file, this);
                Toast.makeText(this, "Status saved to gallery", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.status_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final File file = files.get(position);
            // Glide is given the File itself, so both image and video files get a thumbnail.
            Glide.with(DownloadStatusActivity.this).load(file).into(holder.image);
            // Set either way, since a recycled holder keeps its last visibility.
            holder.video.setVisibility(FileHandler.isVideoFile(file.getName()) ? View.VISIBLE : View.GONE);
            // The listener is set again on each bind, so a recycled cell acts on the file that is
            // now bound to it.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSaved(file);
                }
            });
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image, video;
            RelativeLayout layout;

            ViewHolder(View view) {
                super(view);
                image = (ImageView) view.findViewById(R.id.image);
                video = (ImageView) view.findViewById(R.id.video);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
            }
        }
    }
}
