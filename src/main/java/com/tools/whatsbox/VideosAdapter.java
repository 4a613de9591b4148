/*
 * Shows video thumbnails from parallel lists (thumbnails, links, ids) indexed by adapter position.
 * In admin mode a tap asks for confirmation and then removes that id's child under "video_status"
 * in Firebase; otherwise it offers to play the link in an external viewer or to download it and
 * share it. An interstitial ad is loaded in the constructor, shown on non-admin taps once loaded,
 * and reloaded after each close. DownloadFile streams the link with OkHttp into a new timestamped
 * file under Download on external storage, shows progress in a dialog, and opens a share chooser
 * on success.
 */
package com.tools.whatsbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.ViewHolder> {

    Activity context;
    /**
     * Its size sets the item count, so links and ids must hold at least as many entries.
     */
    ArrayList<String> thumbnails;
    ArrayList<String> ids;
    ArrayList<String> links;
    private InterstitialAd mInterstitialAd;
    /**
     * Switches taps between the delete flow and the play/share flow.
     */
    boolean admin;
    public VideosAdapter(Activity context, ArrayList<String> thumbnails, ArrayList<String> links,ArrayList<String> ids, boolean admin) {
        this.context = context;
        this.thumbnails = thumbnails;
        this.ids = ids;
        this.admin = admin;
        this.links = links;

        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Reloading after each close lets a later tap show another ad.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.status_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Glide loads the thumbnail source for this position into the image view.
        Glide.with(context).load(thumbnails.get(position)).into(holder.image);

        // The listener uses the position captured when this row was bound.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (admin) {

                    new MaterialDialog.Builder(context)
                            .title("Delete")
                            .content("Would you like to delete this status?")
                            .positiveText("Yes")
                            .negativeText("No")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Setting the value to null removes that child; the local
                                    // lists and the adapter are not changed here.
                                    FirebaseDatabase.getInstance().getReference().child("video_status").child(ids.get(position)).setValue(null);
                                    Toast.makeText(context, ids.get(position) + " Deleted successfully!", Toast.LENGTH_SHORT).show();
                                }
                            }).show();

                } else {

                    String options[] = {"Play Video", "Send to status"};

                    new MaterialDialog.Builder(context)
                            .title("Choose action")
                            .items(options)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position1, CharSequence text) {

                                    // position1 is the chosen dialog entry, while position is the
                                    // adapter row.
                                    if (position1 == 0) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.parse(links.get(position)), "video/*");
                                        context.startActivity(Intent.createChooser(intent, "Complete action using"));

                                    } else {
                                        // The thread pool executor lets several downloads run at
                                        // once instead of one after another.
                                        new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, links.get(position));
                                    }
                                }
                            }).show();

                    // The ad is shown right after the dialog opens, so it appears over it.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                }

            }
        });
    }

    /**
     * Queries who takes a video sent with ACTION_SEND. Returns that intent bound to the first
     * package whose name contains "com.whatsapp", or null if none matches.
     */
    public Intent findWhatsapp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("video/*");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resInfo : list) {
            String packageName = resInfo.activityInfo.packageName;
            if (packageName != null && packageName.contains("com.whatsapp")) {
                shareIntent.setPackage(packageName);
                return shareIntent;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return thumbnails.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        ImageView image;
        ImageView video;
        RelativeLayout layout;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            video = (ImageView) itemView.findViewById(R.id.video);
            layout = (RelativeLayout) itemView.findViewById(R.id.layout);
        }
    }
    private class DownloadFile extends AsyncTask<String, Integer, String> {

        /**
         * Maximum number of bytes requested per read from the response.
         */
        public static final int DOWNLOAD_CHUNK_SIZE = 2048;

        MaterialDialog dialog;
        /**
         * Last percent published, starting at 0, so each percent is sent at most once.
         */
        int curProgress;
        boolean error;

        String path = "";

        boolean cancelled;

        @Override
        protected void onPreExecute() {
            // The file name is the current time in milliseconds with an .mp4 extension.
            path = Environment.getExternalStorageDirectory() + File.separator + "Download" + File.separator
                    + "" + System.currentTimeMillis() + ".mp4";

            if(!new File(path).getParentFile().exists())
                new File(path).getParentFile().mkdirs();

            // An empty file is created up front, so it exists even if the download fails.
            if(!new File(path).exists())
                try {
                    new File(path).createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }


        protected String doInBackground(String... sUrl) {
            Response response = null;
            BufferedSink sink = null;
            try {
                Request request = new Request.Builder()
                        .url(sUrl[0])
                        .build();

                OkHttpClient client = new OkHttpClient();
                // A blocking call, made from doInBackground on a worker thread.
                response = client.newCall(request).execute();
                // An error status such as 404 is a failed download, not a video.
                if (!response.isSuccessful())
                    throw new IOException("HTTP " + response.code());
                ResponseBody responseBody = response.body();

                // OkHttp reports -1 when the length is unknown; the percent is then negative,
                // never exceeds curProgress, and no progress is published.
                long responseLength = responseBody.contentLength();

                // Two values tell onProgressUpdate to open the dialog with a maximum of 100.
                publishProgress(100, 0);
                BufferedSource source = responseBody.source();
                sink = Okio.buffer(Okio.sink(new File(path)));

                long totalBytesRead = 0;
                long bytesRead;

                // Each read moves up to 2048 bytes into the sink's buffer and emit writes them to
                // the file. Example: with 512000 bytes expected, 5120 bytes read gives 1%.
                while ((bytesRead = source.read(sink.buffer(), DOWNLOAD_CHUNK_SIZE)) != -1) {
                    totalBytesRead += bytesRead;
                    int progress = (int) ((totalBytesRead * 100) / responseLength);
                    if (progress > curProgress) {
                        publishProgress(progress);
                        curProgress = progress;
                    }
                    sink.emit();

                    if (cancelled) break;
                }
                sink.writeAll(source);
                sink.flush();
                sink.close();


            } catch (IOException e) {
                // A single value goes to setProgress on an existing dialog.
                publishProgress(-1);
                e.printStackTrace();
                error = true;
            } finally {
                // Closing here also covers the error path, where the closes above are skipped.
                if (response != null)
                    response.close();
                if (sink != null)
                    try {
                        sink.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            return null;
        }

        /**
         * Two values create the dialog; a single value updates it if it exists.
         */
        protected void onProgressUpdate(Integer... progress) {
            if (progress.length > 1)
                dialog = new MaterialDialog.Builder(context)
                        .title("Downloading")
                        .content(R.string.please_wait)
                        .progress(false, progress[0], true)
                        .show();
            else if (dialog != null)
                dialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Both failure cases dismiss any progress dialog and show one failure dialog.
            if (cancelled || error) {
                if (dialog != null)
                    dialog.dismiss();
                new MaterialDialog.Builder(context)
                        .title("Failed")
                        .content("Download failed or cancelled, please try again!")
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .show();
            } else {
                try {
                    // Wrapped in a try because dialog stays null if no progress update ever
                    // created it.
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                // The downloaded file is offered to the chooser as a file Uri.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                context.startActivity(Intent.createChooser(shareIntent, "Share using"));
            }

        }
    }
}
