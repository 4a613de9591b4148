/*
 * Chat screen for one group room. onCreate reads the room id and title from the intent and puts a
 * RecyclerView over the shared Conversation. It also registers a database listener on the room's
 * message path that refills the conversation and scrolls to the end. Sending pushes a Message
 * stamped with the stored chat name and gender, which the listener then picks up like any other
 * message. A user with no stored name goes through two dialogs that cannot be dismissed, name and
 * then gender.
 */
package com.tools.whatsbox.groupchat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tools.whatsbox.R;

/**
 * A group's chat: the messages under "message/<room id>" in key order, and a box to send one.
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Static, so it outlives this instance. Each onCreate overwrites it from the "isAdmin" extra,
     * which defaults to false.
     */
    public static boolean isAdmin;

    /**
     * The same Conversation is handed to the adapter, so the adapter shows whatever the listener
     * puts in its list once notifyDataSetChanged is called.
     */
    private Conversation conversation = new Conversation();
    private ListMessageAdapter adapter;
    private RecyclerView recyclerChat;
    private EditText editWriteMessage;
    /**
     * roomId is the path segment under "message" for both reading and writing. title shows in the
     * action bar and is stored on each sent message as groupName.
     */
    private String roomId, title;
    /**
     * Kept so that onDestroy can detach exactly this listener.
     */
    private ValueEventListener messagesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        isAdmin = getIntent().getBooleanExtra("isAdmin", false);
        title = getIntent().getStringExtra(StaticConfig.INTENT_KEY_CHAT_FRIEND);
        roomId = getIntent().getStringExtra(StaticConfig.INTENT_KEY_CHAT_ROOM_ID);
        getSupportActionBar().setTitle(title);

        recyclerChat = (RecyclerView) findViewById(R.id.recyclerChat);
        recyclerChat.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ListMessageAdapter(this, conversation);
        recyclerChat.setAdapter(adapter);

        editWriteMessage = (EditText) findViewById(R.id.editWriteMessage);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // Rebuilds the whole list on every change, so removed messages go too.
        messagesListener = FirebaseDatabase.getInstance().getReference().child("message/" + roomId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                conversation.getListMessageData().clear();
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    // Children arrive in key order, and pushed keys sort by creation time, so the
                    // list runs from oldest to newest.
                    conversation.getListMessageData().add(d.getValue(Message.class));
                }
                adapter.notifyDataSetChanged();
                // Jumps to the last, newest message after every change, including the user's own
                // sends.
                recyclerChat.scrollToPosition(adapter.getItemCount() - 1);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // The name is saved only once a gender is also picked, so this is asked on every open
        // until then.
        if (TextUtils.isEmpty(SharedPreferenceHelper.getInstance(this).getUsername()))
            askName();
    }

    @Override
    protected void onDestroy() {
        // A new reference to the same path is enough, because the database matches a listener by
        // its location and the listener object.
        FirebaseDatabase.getInstance().getReference().child("message/" + roomId).removeEventListener(messagesListener);
        super.onDestroy();
    }

    private void askName() {
        new MaterialDialog.Builder(this)
                .title("Your chat name")
                .cancelable(false)
                .positiveText("Next")
                .input("Name", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        askGender(input.toString());
                    }
                })
                .show();
    }

    private void askGender(final String name) {
        new MaterialDialog.Builder(this)
                .title("Gender")
                .cancelable(false)
                .items("Male", "Female")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // 0 male, 1 female, as ListMessageAdapter shows them.
                        SharedPreferenceHelper.getInstance(ChatActivity.this).saveUsername(name);
                        SharedPreferenceHelper.getInstance(ChatActivity.this).setIntPref(SharedPreferenceHelper.CHAT_GENDER, position);
                    }
                })
                .show();
    }

    private void sendMessage() {
        // Trimmed, so a message of only spaces is not sent.
        String content = editWriteMessage.getText().toString().trim();
        if (content.length() > 0) {
            // The box is cleared before the write. The message is not added locally; it appears
            // through the listener once the database reports it.
            editWriteMessage.setText("");
            SharedPreferenceHelper helper = SharedPreferenceHelper.getInstance(this);
            Message message = new Message();
            message.idSender = StaticConfig.UID;
            message.idReceiver = roomId;
            message.text = content;
            message.timestamp = System.currentTimeMillis();
            message.username = helper.getUsername();
            message.gender = helper.getIntPref(SharedPreferenceHelper.CHAT_GENDER);
            message.groupName = title;
            FirebaseDatabase.getInstance().getReference().child("message/" + roomId).push().setValue(message);
        }
    }
}
