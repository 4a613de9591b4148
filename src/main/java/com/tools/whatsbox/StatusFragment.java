/*
 * Shows the entries under the statuses database node in a two-column grid and lets the user add
 * entries of any category through a floating button. getStatuses attaches a listener that refills
 * the shared ids and urls lists and tells the adapter to redraw. The button's dialog records the
 * category in choosed and, for video, the link in videoUrl, then opens the gallery.
 * onActivityResult decodes the picked image, and uploadImage sends it to Firebase Storage before
 * writing the database record. onDestroyView detaches the listener that getStatuses added.
 */
package com.tools.whatsbox;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class StatusFragment extends Fragment {

    /**
     * Parallel to urls: index i of both lists describes the same entry, and the adapter reads them
     * by position.
     */
    ArrayList<String> ids = new ArrayList<>();
    ArrayList<String> urls = new ArrayList<>();
    /**
     * Created in onViewCreated before getStatuses attaches the listener, so the listener finds it
     * set.
     */
    AdminStatusAdapter adapter;
    String ImageDecode;
    int IMG_RESULT = 156;
    Bitmap bitmap;
    MaterialDialog dialog;
    int choosed = -1;
    String videoUrl;
    /**
     * Kept so that onDestroyView can detach this same listener.
     */
    ValueEventListener statusesListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_status, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // The adapter receives these lists themselves, so later changes show once
        // notifyDataSetChanged is called. The table is "statuses", the node listed here.
        adapter = new AdminStatusAdapter(getActivity(), urls, ids, true, "statuses");
        recyclerView.setAdapter(adapter);

        FloatingActionButton fab = view.findViewById(R.id.fab);

        fab.setOnClickListener(view1 -> {


            final String[] items = new String[]{
                    "Wallpaper", "Status", "Interactive", "Video"
            };

            new MaterialDialog.Builder(getContext())
                    .title("Please choose one")
                    .items(items)
                    .itemsCallback((dialog, itemView, i, text) -> {

                        // The index follows the order of the items array: 0 wallpapers, 1
                        // statuses, 2 interactive, 3 video_status in uploadImage.
                        choosed = i;

                        if (i == 3) {

                            new MaterialDialog.Builder(getContext())
                                    .title("Video Status")
                                    .content("Please enter video url")
                                    .inputType(InputType.TYPE_CLASS_TEXT)
                                    .input(R.string.input_url, R.string.input_prefill, (dialog1, input) -> {

                                        // Empty input starts no picker, so no video record is
                                        // created.
                                        if (input.toString().length() > 0) {

                                            videoUrl = input.toString();

                                            try {

                                                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                startActivityForResult(galleryIntent, IMG_RESULT);


                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    })
                                    .show();

                        } else {

                            try {

                                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // The picked image comes back to onActivityResult under
                                // IMG_RESULT.
                                startActivityForResult(galleryIntent, IMG_RESULT);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    })
                    .show();
        });

        // Called once each time the view is created; onDestroyView removes the listener, so a
        // recreated view starts with only its own.
        getStatuses();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {

            // Any other request, a cancelled pick or null data is ignored.
            if (requestCode == IMG_RESULT && resultCode == Activity.RESULT_OK
                    && null != data) {

                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Reads the picked image's file path from the DATA column of the returned content
                // URI.
                Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                // A null cursor ends here, with no upload and no message.
                if (cursor != null) {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    ImageDecode = cursor.getString(columnIndex);
                    cursor.close();
                    bitmap = BitmapFactory.decodeFile(ImageDecode);

                    // The time in milliseconds, as text, names both the storage file (for name
                    // 123, /123.jpg) and the database child.
                    uploadImage(FirebaseDatabase.getInstance().getReference(), "" + System.currentTimeMillis());

                }
            }
        } catch (Exception e) {

            e.printStackTrace();

            // The dialog may already be showing if uploadImage threw after opening it, for example
            // on a null bitmap from decodeFile.
            if (dialog != null)
                if (dialog.isShowing())
                    dialog.dismiss();
            Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_LONG).show();
        }

    }

    void uploadImage(DatabaseReference db, String name) {

        dialog = new MaterialDialog.Builder(getContext())
                .title("Upload Build")
                .content("Please wait...")
                .progress(true, 0)
                .show();

        StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("/" + name + ".jpg");


        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes a full-quality JPEG into memory; this throws if decodeFile returned null, and
        // the caller's catch reports it.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        UploadTask uploadTask = storageRef.putBytes(baos.toByteArray());

        // These listeners run after the upload ends, when the fragment may be gone, so each one
        // checks getContext before showing a toast.
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (dialog != null)
                    if (dialog.isShowing())
                        dialog.dismiss();
                if (getContext() != null)
                    Toast.makeText(getContext(), "Error occurred!", Toast.LENGTH_SHORT).show();
            }
        }).addOnSuccessListener(taskSnapshot -> {

            Uri downloadUrl = taskSnapshot.getDownloadUrl();
            String url = String.valueOf(downloadUrl);

            // Only choosed 1 writes to the statuses node that getStatuses watches, so the grid
            // refreshes only for that choice.
            if (choosed == 0) {

                db.child("wallpapers").child(name).child("id").setValue(name);
                db.child("wallpapers").child(name).child("url").setValue(url);

            } else if (choosed == 1) {

                db.child("statuses").child(name).child("id").setValue(name);
                db.child("statuses").child(name).child("url").setValue(url);

            } else if (choosed == 2) {

                db.child("interactive").child(name).child("id").setValue(name);
                db.child("interactive").child(name).child("url").setValue(url);

            } else if (choosed == 3) {

                // The video entry stores the uploaded image under image and the typed link under
                // url.
                db.child("video_status").child(name).child("id").setValue(name);
                db.child("video_status").child(name).child("image").setValue(url);
                db.child("video_status").child(name).child("url").setValue(videoUrl);

            }

            if (dialog != null)
                if (dialog.isShowing())
                    dialog.dismiss();
            // The toast waits 2000 ms after the dialog closes and is skipped if the fragment has
            // no context by then.
            new Handler().postDelayed(() -> {
                if (getContext() != null)
                    Toast.makeText(getContext(), "Status was uploaded successfully!", Toast.LENGTH_SHORT).show();
            }, 2000);
        });

    }

    void getStatuses() {

        // addValueEventListener fires once with the current data and again on every later change
        // under "statuses", until onDestroyView removes it.
        statusesListener = FirebaseDatabase.getInstance().getReference().child("statuses").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                try {

                    // Both lists are cleared and rebuilt from scratch on every change, so removed
                    // entries disappear as well.
                    urls.clear();
                    ids.clear();
                    // Tells the adapter the lists are empty before they are refilled.
                    adapter.notifyDataSetChanged();

                    for (DataSnapshot shot : dataSnapshot.getChildren()) {

                        // getValue returns null for a missing child, so toString throws and the
                        // catch ends this pass before the reversal and the final notify.
                        urls.add(shot.child("url").getValue().toString());
                        ids.add(shot.child("id").getValue().toString());
                    }

                    // Both lists are reversed together so their indexes still match; the last
                    // child in snapshot order shows first.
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
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener by the same node path and the listener object returned from
        // addValueEventListener.
        FirebaseDatabase.getInstance().getReference().child("statuses").removeEventListener(statusesListener);
    }
}
