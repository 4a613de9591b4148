/*
 * Lists the group chat rooms under chat_groups in a two-column grid and lets the user add a room.
 * Adding runs across several callbacks. The FAB dialog takes a title, and its positive button
 * opens the gallery. onActivityResult turns the picked image into a bitmap. uploadImage stores the
 * bitmap as a JPEG in Firebase Storage, then writes a Room under the same id holding the title,
 * the download URL and the current UID as admin and member. titleText, bitmap and dialog are
 * fields because each is set in one callback and read in a later one. getGroups rebuilds the list
 * each time the node changes.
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
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.tools.whatsbox.groupchat.Room;
import com.tools.whatsbox.groupchat.StaticConfig;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

public class ManageWhatsDate extends AppCompatActivity {

    /**
     * groups and isJoinedGroup are parallel: the flag at index i tells whether the current UID is
     * among the members of the room at index i.
     */
    ArrayList<Room> groups = new ArrayList<>();
    GroupsAdapter2 adapter;
    MaterialDialog dialog;
    private ArrayList<Boolean> isJoinedGroup = new ArrayList<>();
    private ValueEventListener groupsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_whats_date);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The adapter receives these list instances, so getGroups refreshes it by refilling them.
        adapter = new GroupsAdapter2(this, groups, true, isJoinedGroup);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
        getGroups();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(ManageWhatsDate.this)
                        .title("Add Group")
                        .cancelable(false)
                        .customView(R.layout.add_layout, true)
                        .positiveText("Add Group")
                        .negativeText("Cancel")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Cancel closes only the dialog.
                                dialog.dismiss();
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The input fields are looked up in the dialog's custom add_layout
                                // view.
                                View view = dialog.getCustomView();
                                EditText title = (EditText) view.findViewById(R.id.title);
                                EditText link = (EditText) view.findViewById(R.id.link);
                                // Stored in a field because the title is only used in onSuccess,
                                // after the gallery pick and the upload.
                                titleText = title.getText().toString().trim();
                                // The gallery result comes back to onActivityResult under
                                // IMG_RESULT.
                                try {
                                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                    // Start the Intent
                                    startActivityForResult(galleryIntent, IMG_RESULT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the getGroups listener through a fresh reference to the same path, before the
        // activity is torn down.
        FirebaseDatabase.getInstance().getReference().child("chat_groups").removeEventListener(groupsListener);
        super.onDestroy();
    }

    String ImageDecode, titleText, linkText;
    Bitmap bitmap;
    /**
     * Request code that onActivityResult matches to recognize the gallery pick.
     */
    int IMG_RESULT = 156;

    int choosed = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A cancelled pick, a missing data intent or another request code leaves everything
            // unchanged.
            if (requestCode == IMG_RESULT && resultCode == Activity.RESULT_OK
                    && null != data) {

                Uri selectedImage = data.getData();
                // The DATA column holds a file path, which decodeFile reads.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Get the Cursor
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // Move to first row
                if (cursor != null) {
                    // Only the first row is read. If the cursor has no row, getString throws and
                    // the outer catch shows the retry toast.
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // The cursor is closed even when getString throws.
                    try {
                        ImageDecode = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                    bitmap = BitmapFactory
                            .decodeFile(ImageDecode);
                    // The same id is used as the Storage file name and the room key. For example,
                    // id "42" gives "/42.jpg" and "chat_groups/42". Two picks in the same
                    // millisecond would share both. No readable image at the path: nothing is uploaded.
                    if (bitmap != null)
                        uploadImage(FirebaseDatabase.getInstance().getReference(), System.currentTimeMillis() + "");
                    else
                        Toast.makeText(this, "Please try again", Toast.LENGTH_LONG).show();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Please try again", Toast.LENGTH_LONG)
                    .show();
        }

    }

    void uploadImage(final DatabaseReference ref, final String id) {
        // An indeterminate progress dialog, kept in the field so the failure and completion
        // callbacks can close it.
        dialog = new MaterialDialog.Builder(this)
                .title("Upload Build")
                .content("Please wait...")
                .progress(true, 0).show();
        StorageReference mStorageRef = FirebaseStorage.getInstance().getReference();
        final StorageReference userRef = mStorageRef.child("/" + id + ".jpg");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 gives the largest JPEG, and the whole file is held in memory as one byte
        // array before putBytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        UploadTask uploadTask = userRef.putBytes(data);
        // An upload failure closes the progress dialog and shows an error, and no room is written.
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle unsuccessful uploads
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                Toast.makeText(ManageWhatsDate.this, "Error occurred!", Toast.LENGTH_SHORT).show();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // String.valueOf gives the text "null" if the snapshot has no URL.
                Uri downloadUrl = taskSnapshot.getDownloadUrl();
                String resultUrl = String.valueOf(downloadUrl);
                // The new room lists its creator as both member and admin, so checkIsJoined is
                // true for it under the creator's UID.
                Room room = new Room(); //user have just created a new room.
                room.member.add(StaticConfig.UID);
                room.groupInfo.put("title", titleText);
                room.groupInfo.put("image", resultUrl);
                room.groupInfo.put("admin", StaticConfig.UID);
                // Written only after the upload succeeds, so each room written here already has
                // its image in Storage.
                FirebaseDatabase.getInstance().getReference().child("chat_groups/" + id).setValue(room).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.d("onComplete", "onComplete() called with: task = [" + task + "]");
                        // The progress dialog closes when the room write finishes. The success
                        // toast appears two seconds later, only if the write succeeded.
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        if (!task.isSuccessful()) {
                            Toast.makeText(ManageWhatsDate.this, "Error occurred!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ManageWhatsDate.this, "Status was uploaded successfully!", Toast.LENGTH_SHORT).show();
                            }
                        }, 2000);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Only logs, because the onComplete listener above also receives the
                        // failed task and shows the error toast.
                        Log.e("onFailure", "onFailure: ", exception);
                    }
                });
            }
        });
    }


    /**
     * Each change under chat_groups clears both lists and rebuilds them from all of the node's
     * children.
     */
    void getGroups() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = database.getReference().child("chat_groups");
        groupsListener = dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                try {
                    groups.clear();
                    isJoinedGroup.clear();
                    // Notifies right after clearing so the adapter sees the emptied lists before
                    // they are refilled.
                    adapter.notifyDataSetChanged();
                    for (DataSnapshot object : data.getChildren()) {
                        Room room = new Room();
                        room.setGroupId(object.getKey());
                        // Raw values are cast unchecked: groupInfo as a Map and member as an
                        // ArrayList of strings.
                        room.setGroupInfo((Map) object.child("groupInfo").getValue());
                        room.setMember((ArrayList<String>) object.child("member").getValue());
                        // The join flag is added just before its room, so both lists grow together
                        // and stay index-aligned.
                        isJoinedGroup.add(checkIsJoined(room.getMember()));
                        groups.add(room);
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

    /**
     * Scans every entry, skipping nulls, and returns true if any entry equals the current UID. For
     * example, [a, null, UID] gives true and an empty list gives false.
     */
    private boolean checkIsJoined(ArrayList<String> member) {
        boolean isJoined = false;
        for (int i = 0; i < member.size(); i++) {
            if (member.get(i) != null && member.get(i).equals(StaticConfig.UID))
                isJoined = true;
        }

        return isJoined;
    }
}
