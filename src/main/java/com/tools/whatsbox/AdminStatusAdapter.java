/*
 * RecyclerView adapter that shows one image cell per entry of statuses and opens a dialog when a
 * cell is tapped, in one of three modes. If admin is true, the dialog deletes that cell's node
 * from the Firebase Realtime Database. Otherwise, if table equals "wallpapers" ignoring case, it
 * downloads the full bitmap to the gallery. Otherwise it offers to send the image through a share
 * intent pinned to the package "com.whatsapp", or to open it in a viewer. The download and share
 * paths all follow the same steps: show a progress dialog, fetch the bitmap with Glide, dismiss
 * the dialog, then save the bitmap with MyUtil.saveFile. One interstitial ad per adapter is loaded
 * at construction and shown after some of these dialogs.
 */
package com.tools.whatsbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

public class AdminStatusAdapter extends RecyclerView.Adapter<AdminStatusAdapter.ViewHolder> {

    private static final String TAG = "AdminStatusAdapter";
    /**
     * One ad object per adapter. It is loaded in the constructor and reloaded every time it is
     * closed, and it is shown only when isLoaded() reports true.
     */
    private InterstitialAd mInterstitialAd;
    Activity context;
    /**
     * statuses holds the sources passed to Glide, one per cell. ids holds the database child keys
     * at the same index; only admin mode reads ids, and it needs at least as many entries as
     * statuses.
     */
    ArrayList<String> statuses, ids;
    /**
     * admin selects delete mode before anything else. table names the child under the database
     * root for deletes, and it also selects download mode when it equals "wallpapers" ignoring
     * case.
     */
    boolean admin;String table;
    public  AdminStatusAdapter(Activity context, ArrayList<String> statuses,ArrayList<String> ids,boolean admin,String table){
        this.context = context;this.statuses = statuses;this.ids=ids;this.admin=admin;this.table=table;
		
		mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Reloading in onAdClosed means an ad that has just been shown is replaced, so a later
        // isLoaded() check can pass again.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    @Override
    public AdminStatusAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.status_layout, parent, false);
        AdminStatusAdapter.ViewHolder viewHolder = new AdminStatusAdapter.ViewHolder(view);
        return viewHolder;
    }
    /**
     * Asks who takes an image sent with ACTION_SEND. Returns that intent pinned to the first
     * resolved activity whose package name contains "com.whatsapp", so variants with a longer
     * package name also match. Returns null when nothing matches.
     */
    public Intent findWhatsapp() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("image/*");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfos = packageManager
                .queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String packageName;

        for (ResolveInfo resInfo : resInfos) {
            packageName = resInfo.activityInfo.packageName;

            if (packageName != null && packageName.contains("com.whatsapp")) {
                sendIntent.setPackage(packageName);
                return sendIntent;
            }

        }

        return null;
    }
/**
 * Counts "Use As" dialogs opened from any cell of this adapter. It is raised only in the third
 * branch of onClick and reset at 2, so the ad is tried on every second such dialog. For example, a
 * first tap leaves count at 1 with no ad; a second tap takes it to 2, resets it to 0 and shows the
 * ad if one is loaded.
 */
int count=0;
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Each bind loads the thumbnail again and replaces the click listener, so the listener
        // uses the position of the latest bind.
        Glide.with(context).load(statuses.get(position)).into(holder.image);
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch order decides the mode: admin wins over the table name, and
                // "wallpapers" wins over the default "Use As" dialog.
                if(admin)
                {
                    new MaterialDialog.Builder(context)
                            .title("Delete")
                            .content("Would you like to delete this status?")
                            .positiveText("Yes")
                            .negativeText("No")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Writing null removes the node at table/id. The adapter's own
                                    // lists are not changed here.
                                    FirebaseDatabase.getInstance().getReference().child(table).child(ids.get(position)).setValue(null);
                                    // The toast appears as soon as the write is issued, without
                                    // waiting for the database to confirm it.
                                    Toast.makeText(context, "Deleted successfully!", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .show();
                }
                else if(table.equalsIgnoreCase("wallpapers")){
                    new MaterialDialog.Builder(context)
                            .title("Download")
                            .content("Download wallpaper to gallery and then change from Whatsapp.")
                            .positiveText("Download")
                            .negativeText("Cancel")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
// Indeterminate spinner shown while Glide fetches the full bitmap; it is dismissed first thing in
// onResourceReady, or in onLoadFailed.
final MaterialDialog d=new MaterialDialog.Builder(context)
        .title("Preparing")
        .content("Please wait..Preparing file......")
.progress(true,0)
        .show();
                                    // asBitmap with a SimpleTarget delivers the decoded Bitmap to
                                    // the callbacks below instead of drawing it into a view, so it
                                    // can be written to a file.
                                    Glide.with(context)
                                            .asBitmap()
                                            .load(statuses.get(position))
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                    d.dismiss();
                                                    Toast.makeText(context, "Loading image failed!", Toast.LENGTH_SHORT).show();
                                                }
                                                @Override
                                                public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                                    // Any exception from dismiss is printed and
                                                    // swallowed, so the save still runs.
                                                    try {
                                                        d.dismiss();
                                                    }catch (Exception e){e.printStackTrace();}
                                                    // A null Uri from saveFile ends the callback with no
                                                    // further toast or broadcast.
                                                    Uri uri = MyUtil.saveFile(context,resource);
                                                    if (uri == null)
                                                        return;
                                                    // On KitKat and later,
                                                    // ACTION_MEDIA_SCANNER_SCAN_FILE asks the media
                                                    // scanner to index just the saved file. Older
                                                    // versions broadcast ACTION_MEDIA_MOUNTED with the
                                                    // Uri instead. The two branches show different toast
                                                    // texts.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                                        context.sendBroadcast(mediaScanIntent);
                                                        Toast.makeText(context, "File downloaded to gallery!", Toast.LENGTH_SHORT).show();
                                                    }
                                                    else{
                                                        Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
                                                        context.sendBroadcast(intent);
                                                        Toast.makeText(context, "Wallpaper downloaded to gallery!", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });

                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
					
					// This check runs right after the dialog is shown, so every tap in wallpaper
					// mode tries the ad, independent of count.
					if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } 

                }
                else{
                    // count rises when the dialog opens, whichever button is later pressed.
                    count++;
                    new MaterialDialog.Builder(context)
                            .title("Use As")
                            .content("Set as your status or profile picture by pressing button below.")
                            .positiveText("Set Status")
                            .negativeText("Open in gallery")
                            .neutralText("Cancel")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // This is the same progress-then-load sequence as the
                                    // wallpaper download, but the saved file is shared instead of
                                    // scanned.
                                    final MaterialDialog d=new MaterialDialog.Builder(context)
                                            .title("Preparing")
                                            .content("Please wait..Preparing file......")
                                            .progress(true,0)
                                            .show();                                    Glide.with(context)
                                            .asBitmap()
                                            .load(statuses.get(position))
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                    d.dismiss();
                                                    Toast.makeText(context, "Loading image failed!", Toast.LENGTH_SHORT).show();
                                                }
                                                @Override
                                                public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                                    try {
                                                        d.dismiss();
                                                    }catch (Exception e){e.printStackTrace();}
                                                    Uri uri = MyUtil.saveFile(context,resource);
                                                    if (uri == null)
                                                        return;
                                                    // The send intent is limited to the package
                                                    // "com.whatsapp" and carries the saved file as
                                                    // EXTRA_STREAM typed image/jpeg. It is wrapped in a
                                                    // chooser titled "Set as:".
                                                    Intent share = new Intent(Intent.ACTION_SEND);
                                                    share.setPackage("com.whatsapp");
                                                    share.putExtra(Intent.EXTRA_STREAM, uri);
                                                    share.setType("image/jpeg");
                                                    context.startActivity(Intent.createChooser(share, "Set as:"));
                                                }
                                            });

                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The negative button ("Open in gallery") saves the image the
                                    // same way, then opens it for viewing.
                                    final MaterialDialog d=new MaterialDialog.Builder(context)
                                            .title("Preparing")
                                            .content("Please wait..Preparing file......")
                                            .progress(true,0)
                                            .show();                                    Glide.with(context)
                                            .asBitmap()
                                            .load(statuses.get(position))
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                    d.dismiss();
                                                    Toast.makeText(context, "Loading image failed!", Toast.LENGTH_SHORT).show();
                                                }
                                                @Override
                                                public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                                    try {
                                                        d.dismiss();
                                                    }catch (Exception e){e.printStackTrace();}
                                                    Uri uri = MyUtil.saveFile(context,resource);
                                                    if (uri == null)
                                                        return;
                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_VIEW);
                                                    intent.setDataAndType(uri, "image/*");
                                                    context.startActivity(Intent.createChooser(intent, "Open with:"));                                                }
                                            });
                                }
                            })
                            .show();
                    // count reaches 2 only on every second "Use As" dialog; it is reset before the
                    // loaded check, so a missed ad is not retried on the next tap.
                    if(count==2) {
                        count=0;
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } 
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The cell count comes from statuses alone; ids is never consulted for the size.
        return statuses.size();
    }

    /**
     * Caches the cell's views by id once per inflated layout, so binds do not look them up again.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        ImageView image;
        ImageView video;
        RelativeLayout layout;
        ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            video = (ImageView) view.findViewById(R.id.video);
            layout = (RelativeLayout) view.findViewById(R.id.layout);
        }
    }
}
