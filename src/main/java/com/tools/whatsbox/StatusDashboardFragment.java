/*
 * Lets a user pick a category, choose an image from the gallery, upload it to Firebase Storage and
 * record it under the matching Realtime Database node; four other buttons open listing screens.
 * The upload button's dialog stores the picked index in choosed and, for the video choice, the
 * typed link in videoUrl, before it launches the picker. onActivityResult turns the returned URI
 * into a file path and a decoded bitmap, then calls uploadImage with a time-based name.
 * uploadImage reads bitmap, choosed, videoUrl and dialog from the fields, so the earlier steps
 * must set them before it runs.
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
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;

public class StatusDashboardFragment extends Fragment {

    /**
     * File path read from the MediaStore DATA column for the picked image, then decoded into
     * bitmap in onActivityResult.
     */
    String ImageDecode;
    /**
     * Request code passed to startActivityForResult; onActivityResult goes on only when the
     * returned code equals it.
     */
    int IMG_RESULT = 156;
    Bitmap bitmap;
    /**
     * Progress dialog shown by uploadImage, kept in a field so the failure, success and catch
     * paths can all dismiss it.
     */
    MaterialDialog dialog;
    String videoUrl;
    /**
     * Index of the category picked in the dialog: 0 wallpapers, 1 statuses, 2 interactive, 3
     * video_status. It stays -1 until a pick is made, and any value outside 0 to 3 makes
     * uploadImage store the file without writing a database entry.
     */
    int choosed = -1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_status_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {


        Button upload = view.findViewById(R.id.upload);
        Button video = view.findViewById(R.id.video);
        Button status = view.findViewById(R.id.status);
        Button interactive = view.findViewById(R.id.interactive);
        Button wallpaper = view.findViewById(R.id.wallpaper);

        // The order of the items here fixes the meaning of choosed, which uploadImage maps to
        // database nodes by index.
        upload.setOnClickListener(view1 -> {

            final String[] items = new String[]{
                    "Wallpaper", "Status", "Interactive", "Video"
            };

            new MaterialDialog.Builder(getContext())
                    .title("Please choose one")
                    .items(items)
                    .itemsCallback((dialog, itemView, i, text) -> {

                        // Saved before the picker opens because the result arrives later in
                        // onActivityResult, where the selected index is no longer at hand.
                        choosed = i;

                        // The video choice asks for a link first, since its record needs both the
                        // typed link and an uploaded image.
                        if (i == 3) {

                            new MaterialDialog.Builder(getContext())
                                    .title("Video Status")
                                    .content("Please enter video url")
                                    .inputType(InputType.TYPE_CLASS_TEXT)
                                    .input(R.string.input_url, R.string.input_prefill, (dialog1, input) -> {

                                        // An empty entry opens no picker, so nothing is uploaded
                                        // and videoUrl keeps any earlier value.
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

                                // Opens the gallery for an image; the result comes back to this
                                // fragment's onActivityResult under IMG_RESULT.
                                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(galleryIntent, IMG_RESULT);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    })
                    .show();
        });

        // The remaining buttons open listing screens; StatusesActivity chooses its database node
        // from the type extra.
        video.setOnClickListener(view12 -> startActivity(new Intent(getActivity(), ManageVideoActivity.class)));

        status.setOnClickListener(view13 -> {

            startActivity(new Intent(getActivity(), StatusesActivity.class).putExtra("type", "statuses"));

        });

        interactive.setOnClickListener(view14 -> {

            startActivity(new Intent(getActivity(), StatusesActivity.class).putExtra("type", "interactive"));

        });

        wallpaper.setOnClickListener(view15 -> {

            startActivity(new Intent(getActivity(), StatusesActivity.class).putExtra("type", "wallpapers"));

        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {

            // A cancelled picker, a different request code or a missing Intent leaves everything
            // untouched.
            if (requestCode == IMG_RESULT && resultCode == Activity.RESULT_OK
                    && null != data) {

                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Queries the DATA column, which holds the image's file path on the device, for
                // the returned content URI.
                Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                // A null cursor skips the upload silently, with no dialog and no message.
                if (cursor != null) {
                    cursor.moveToFirst();

                    // If the column is absent, the index is -1 and getString throws, which the
                    // catch below turns into a retry message.
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    ImageDecode = cursor.getString(columnIndex);
                    cursor.close();
                    // decodeFile returns null when the file can't be read; compress in uploadImage
                    // then throws, and the catch here handles it.
                    bitmap = BitmapFactory.decodeFile(ImageDecode);

                    // The current time in milliseconds, as text, becomes both the storage file
                    // name and the database key, for example name 123 gives /123.jpg and, for
                    // choosed 0, the node wallpapers/123.
                    uploadImage(FirebaseDatabase.getInstance().getReference(), "" + System.currentTimeMillis());

                }
            }
        } catch (Exception e) {

            e.printStackTrace();

            // uploadImage may have shown the progress dialog before it threw, so the dialog is
            // closed here before the retry toast.
            if (dialog != null)
                if (dialog.isShowing())
                    dialog.dismiss();
            Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_LONG).show();
        }

    }

    void uploadImage(DatabaseReference db, String name) {

        // Indeterminate progress dialog that stays up until one of the upload listeners, or the
        // caller's catch, closes it.
        dialog = new MaterialDialog.Builder(getContext())
                .title("Upload Build")
                .content("Please wait...")
                .progress(true, 0)
                .show();

        StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("/" + name + ".jpg");


        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting; the whole encoded image is held in memory as
        // one byte array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        UploadTask uploadTask = storageRef.putBytes(baos.toByteArray());

        // On failure the listener only closes the dialog and shows a toast; getContext is checked
        // because the fragment may be detached by then.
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

            // Download URL reported by the finished upload; String.valueOf gives the text null if
            // it is absent.
            Uri downloadUrl = taskSnapshot.getDownloadUrl();
            String url = String.valueOf(downloadUrl);

            // Each category node gets a child keyed by name that holds an id and a url.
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

                // For video, image holds the uploaded picture's URL and url holds the link typed
                // into the dialog.
                db.child("video_status").child(name).child("id").setValue(name);
                db.child("video_status").child(name).child("image").setValue(url);
                db.child("video_status").child(name).child("url").setValue(videoUrl);

            }

            if (dialog != null)
                if (dialog.isShowing())
                    dialog.dismiss();
            // The success toast appears 2000 ms after the dialog closes, if the screen is still there.
            new Handler().postDelayed(() -> {
                if (getContext() != null)
                    Toast.makeText(getContext(), "Status was uploaded successfully!", Toast.LENGTH_SHORT).show();
            }, 2000);
        });

    }

}
