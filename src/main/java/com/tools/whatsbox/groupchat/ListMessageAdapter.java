/*
 * Feeds a RecyclerView with the messages in a Conversation. Each row uses one of two layouts,
 * chosen by whether the current user sent the message, and shows either text or an image loaded by
 * Glide from the URL kept in the message text. Tapping an image row opens it full screen. For
 * admins, a long press on another user's row opens a popup whose action removes that user from
 * every group's member list, records them under blocked_user_chat and deletes their messages, each
 * through its own one-shot Firebase call. The adapter reads the conversation's list directly on
 * every call, so adapter positions are indexes into that list.
 */
package com.tools.whatsbox.groupchat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tools.whatsbox.FullScreenImageActivity;
import com.tools.whatsbox.R;

import java.util.ArrayList;

class ListMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate rows, load images with Glide, start the full-screen activity and show
     * toasts.
     */
    private Context context;
    private Conversation conversation;

    /**
     * Row holder for the current user's own messages; it has a tap handler but no long-press, so
     * the block popup never appears on one's own rows.
     */
    class ItemMessageUserHolder extends RecyclerView.ViewHolder {
        public TextView txtContent;
        public TextView tvUsername;
        public ImageView ivChatImage;

        public ItemMessageUserHolder(View itemView) {
            super(itemView);
            txtContent = (TextView) itemView.findViewById(R.id.textContentUser);
            tvUsername = (TextView) itemView.findViewById(R.id.tv_username);
            ivChatImage = (ImageView) itemView.findViewById(R.id.iv_chat_image);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder can be tapped while its position is pending (NO_POSITION, -1), and
                    // indexing the list with -1 would throw, so the position is checked first.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION && conversation.getListMessageData().get(getAdapterPosition()).isImage)
                        showFullScreenImage(conversation.getListMessageData().get(getAdapterPosition()).text);
                }
            });
        }
    }

    /**
     * Row holder for other users' messages; besides the image tap, it offers the admin block popup
     * on long press.
     */
    class ItemMessageFriendHolder extends RecyclerView.ViewHolder {
        public TextView txtContent;
        public TextView tvUsername;
        public ImageView ivChatImage;

        public ItemMessageFriendHolder(View itemView) {
            super(itemView);
            txtContent = (TextView) itemView.findViewById(R.id.textContentFriend);
            tvUsername = (TextView) itemView.findViewById(R.id.tv_username);
            ivChatImage = (ImageView) itemView.findViewById(R.id.iv_chat_image);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION && conversation.getListMessageData().get(getAdapterPosition()).isImage)
                        showFullScreenImage(conversation.getListMessageData().get(getAdapterPosition()).text);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (ChatActivity.isAdmin && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // Passes the sender id of the pressed row, so the popup action targets
                        // that sender rather than the current user.
                        showPopup(v, conversation.getListMessageData().get(getAdapterPosition()).idSender);
                    }
                    // Returns true even when no popup is shown, which consumes the long press so
                    // the tap handler does not also fire.
                    return true;
                }
            });
        }
    }

    public ListMessageAdapter(Context context, Conversation conversation) {
        this.context = context;
        this.conversation = conversation;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 selects the friend layout and type 0 the user layout; for example, a message
        // whose idSender equals StaticConfig.UID gets 0.
        if (!conversation.getListMessageData().get(position).idSender.equals(StaticConfig.UID))
            return 1;
        else return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.rc_item_message_friend, parent, false);
            return new ItemMessageFriendHolder(view);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.rc_item_message_user, parent, false);
            return new ItemMessageUserHolder(view);
        }
        // Reached only for a view type other than 0 or 1, which getItemViewType never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both branches do the same work on their own holder type; the fields differ only in which
        // layout they were found in.
        if (holder instanceof ItemMessageFriendHolder) {
            // Both visibilities are set in each branch because holders are recycled: a row that
            // last showed an image and is reused for text must hide the image view again.
            if (conversation.getListMessageData().get(position).isImage) {
                ((ItemMessageFriendHolder) holder).ivChatImage.setVisibility(View.VISIBLE);
                ((ItemMessageFriendHolder) holder).txtContent.setVisibility(View.GONE);
                // For image messages the text field holds the image URL rather than message text.
                Glide.with(context).load(conversation.getListMessageData().get(position).text).into(((ItemMessageFriendHolder) holder).ivChatImage);
            } else {
                ((ItemMessageFriendHolder) holder).ivChatImage.setVisibility(View.GONE);
                ((ItemMessageFriendHolder) holder).txtContent.setVisibility(View.VISIBLE);
                ((ItemMessageFriendHolder) holder).txtContent.setText(conversation.getListMessageData().get(position).text);
            }

            // Prefixes the name by gender code, for example 0 gives "M : Sam", 1 gives "F : Sam",
            // and any other value gives just "Sam".
            long gender = conversation.getListMessageData().get(position).gender;
            ((ItemMessageFriendHolder) holder).tvUsername.setText(getGenderPrefix(gender)
                    + conversation.getListMessageData().get(position).username);
        } else if (holder instanceof ItemMessageUserHolder) {
            if (conversation.getListMessageData().get(position).isImage) {
                ((ItemMessageUserHolder) holder).ivChatImage.setVisibility(View.VISIBLE);
                ((ItemMessageUserHolder) holder).txtContent.setVisibility(View.GONE);
                Glide.with(context).load(conversation.getListMessageData().get(position).text).into(((ItemMessageUserHolder) holder).ivChatImage);
            } else {
                ((ItemMessageUserHolder) holder).ivChatImage.setVisibility(View.GONE);
                ((ItemMessageUserHolder) holder).txtContent.setVisibility(View.VISIBLE);
                ((ItemMessageUserHolder) holder).txtContent.setText(conversation.getListMessageData().get(position).text);
            }

            long gender = conversation.getListMessageData().get(position).gender;
            ((ItemMessageUserHolder) holder).tvUsername.setText(getGenderPrefix(gender)
                    + conversation.getListMessageData().get(position).username);
        }
    }

    /**
     * Returns the bitmap a BitmapDrawable already holds; any other drawable is painted once into a
     * new bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // Drawables without an intrinsic size are rendered at 96px
        intrinsicWidth = intrinsicWidth <= 0 ? 96 : intrinsicWidth;
        intrinsicHeight = intrinsicHeight <= 0 ? 96 : intrinsicHeight;

        // ARGB_8888 keeps an alpha channel, so transparent parts of the drawable stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable paints only within its bounds, so they are set to the full canvas; otherwise
        // it would draw into its previous bounds, which may be empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    public int getItemCount() {
        // Counts the conversation's list directly, so it stays in step with getItemViewType and
        // onBindViewHolder.
        return conversation.getListMessageData().size();
    }

    private void showFullScreenImage(String url) {
        Intent intent = new Intent(context, FullScreenImageActivity.class);
        // The activity reads the URL back under the same IMAGE_URL key.
        intent.putExtra(FullScreenImageActivity.IMAGE_URL,url);
        context.startActivity(intent);
    }

    /**
     * Builds the admin menu anchored on the pressed row.
     */
    private void showPopup(View anchor, final String userId) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);

        popup.getMenuInflater().inflate(R.menu.menu_user_block, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Whichever item is picked, all three steps run; each starts its own asynchronous
                // database operation, and none waits for the others or for the user to be blocked
                // first.
                removeUserFromAllGroup(userId);
                addBlockedUserId(userId);
                removeAllTheMessages(userId);
                return true;
            }
        });

        popup.show();
    }

    /**
     * push() creates a new unique key each time, so blocking the same user twice stores two
     * entries with the same id.
     */
    private void addBlockedUserId(final String userId) {
        FirebaseDatabase.getInstance().getReference().child("blocked_user_chat").push().
                setValue(userId).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Reports the write's outcome on completion; a failed write leaves no entry and
                // only shows the failure toast.
                Toast.makeText(context, task.isSuccessful() ? "User blocked!" : "Failed to block the user!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the whole message tree once and deletes every message, in any conversation, whose
     * idSender matches the given user.
     */
    private void removeAllTheMessages(final String userId) {
        FirebaseDatabase.getInstance().getReference().child("message").
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            if (dataSnapshot != null && dataSnapshot.exists() && dataSnapshot.hasChildren()) {

                                for (DataSnapshot snapshotObj : dataSnapshot.getChildren()) {
                                    if (snapshotObj != null && snapshotObj.exists()) {
                                        // The tree is two levels deep: each child of message is a
                                        // conversation whose children are individual messages.
                                        for (DataSnapshot objs : snapshotObj.getChildren()) {
                                            // A message without an idSender makes getValue()
                                            // return null and the equals call throw; catching per
                                            // message lets the scan carry on with the rest.
                                            try {
                                                if (objs.child("idSender").getValue().equals(userId)) {
                                                    objs.getRef().removeValue();
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                            // Refreshes the list after the removals are requested; the removals
                            // themselves finish asynchronously.
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d("Error", "User Can't be deleted from group");
                    }
                });
    }

    /**
     * Reads all groups once and rewrites the member list of each group that contains the user.
     */
    private void removeUserFromAllGroup(final String userId) {
        FirebaseDatabase.getInstance().getReference().child("chat_groups").
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.exists() && dataSnapshot.hasChildren()) {

                            for (DataSnapshot snapshotObj : dataSnapshot.getChildren()) {

                                if (snapshotObj.getValue() != null) {
                                    // Collects the members that are kept, in their original order,
                                    // while scanning.
                                    ArrayList<Object> member = new ArrayList<>();
                                    boolean removed = false;
                                    for (DataSnapshot objs : snapshotObj.child("member").getChildren()) {
                                        if (objs.getValue() != null) {
                                            if (objs.getValue().equals(userId)) {
                                                removed = true;
                                            } else {
                                                member.add(objs.getValue());
                                            }
                                        }
                                    }
                                    // Only groups that actually held the user are written back, so
                                    // other groups see no write.
                                    if (removed) {
                                        // Writing a Java list stores its items under keys 0, 1,
                                        // 2…, so members are renumbered; for example [a, b, c]
                                        // with b removed becomes a at 0 and c at 1.
                                        snapshotObj.child("member").getRef().setValue(member);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d("Error", "User Can't be deleted from group");
                    }
                });
    }

    private String getGenderPrefix(long gender) {
        String str = "";
        if (gender == 0) {
            str = "M : ";
        } else if (gender == 1) {
            str = "F : ";
        }
        return str;
    }
}
