/*
 * Shows chat groups as cards in a RecyclerView and handles joining, opening, leaving and admin
 * deletion of groups. Cards are bound from groups and isJoinedGroup, two lists that must stay
 * index-aligned. A card click checks blockedUsers and then either opens the chat directly or
 * writes the new member list to Firebase, opening the chat only after that write succeeds. Leaving
 * and the admin actions come from a per-card popup menu. Opening a group subscribes to a messaging
 * topic derived from its title, and leaving unsubscribes from it.
 */
package com.tools.whatsbox;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lid.lib.LabelImageView;
import com.tools.whatsbox.groupchat.ChatActivity;
import com.tools.whatsbox.groupchat.Room;
import com.tools.whatsbox.groupchat.StaticConfig;

import java.util.ArrayList;

public class GroupsAdapter2 extends RecyclerView.Adapter<GroupsAdapter2.ViewHolder> {

    ArrayList<Room> groups;
    Context context;
    boolean isAdmin;
    /**
     * Click counter shared by every card, because it lives on the adapter and not on the holder;
     * it only ever holds 0 or 1.
     */
    int count = 0;
    /**
     * Replaced wholesale by setBlockedUsers; each card click scans it for StaticConfig.UID.
     */
    public ArrayList<String> blockedUsers = new ArrayList<>();
    /**
     * Indexed like groups: entry i is true when the current user is in group i's member list. The
     * constructor keeps the caller's list, so the set calls made here also change the caller's
     * list.
     */
    private ArrayList<Boolean> isJoinedGroup = new ArrayList<>();
    private InterstitialAd mInterstitialAd;

    public GroupsAdapter2(Context context, ArrayList<Room> groups, boolean isAdmin, ArrayList<Boolean> isJoinedGroup) {
        this.context = context;
        this.groups = groups;
        this.isAdmin = isAdmin;
        this.isJoinedGroup = isJoinedGroup;
        // The ad is loaded once here and loaded again each time it is closed, so a later card
        // click can find a loaded ad to show.
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {

            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                mInterstitialAd.loadAd(adRequest);

            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_layout_2, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int i) {
        try {

            // Group info is a string map whose image and title entries fill the card. Any failure,
            // such as an index past the end of groups, is logged and leaves the card as it was
            // previously bound.
            Glide.with(context).load(groups.get(i).getGroupInfo().get("image")).into(holder.image);
            holder.textView.setText(groups.get(i).getGroupInfo().get("title"));
            try {
                // The label is hidden by zero height and empty text, so a recycled card that
                // showed Joined loses its label. If isJoinedGroup is shorter than groups, get
                // throws and only the label update is skipped.
                if (isJoinedGroup.get(i)) {
                    holder.image.setLabelHeight(35);
                    holder.image.setLabelText("Joined");
                } else {
                    holder.image.setLabelHeight(0);
                    holder.image.setLabelText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Looks up the card views once and attaches click listeners that read the card's adapter
     * position at click time, so they follow items that have moved.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        LabelImageView image;
        TextView textView;
        ImageView ivMoreOptions;
        CardView layout;


        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            ivMoreOptions = itemView.findViewById(R.id.iv_more_options);
            textView = itemView.findViewById(R.id.title);
            layout = itemView.findViewById(R.id.card);
            ivMoreOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION is returned while the item is being removed or a layout is
                    // pending, and the popup is skipped then.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        showPopup(v, getAdapterPosition());
                }
            });

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blocked when any entry equals the current UID. The ad counter below still
                    // advances for a blocked user.
                    boolean blocked=false;
                    for(int i=0;i< blockedUsers.size();i++)
                    {
                     if(blockedUsers.get(i).equals(StaticConfig.UID))
                     {
                         blocked=true;
                     }
                    }
                    if(!blocked)
                    {
                        changeMemberGroupStatus(getAdapterPosition(), true);}
                    else
                    {
                        Toast.makeText(context, "You are blocked from entering into chat groups!", Toast.LENGTH_SHORT).show();

                    }
                    // Show the interstitial on every second click
                    if(count==1)
                    {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }  count=0; }
                    else count++;

                }
            });
        }
    }

    /**
     * Applies a join (isAddMember true) or a leave to the room's member list, and writes to the
     * database only when the list size changed. A join when already joined skips the write and
     * opens the chat with isAddMember false; a leave when not joined does nothing. Example: member
     * [a, b] and current UID c not joined: the add makes size 3, which differs from 2, so
     * modifyGroupMembers runs. Exceptions, including an out-of-range position, are logged and
     * dropped.
     */
    private void changeMemberGroupStatus(int position, boolean isAddMember) {
        try {
            Room room = groups.get(position);
            ArrayList<String> member = room.getMember();
            int preSize = member.size();
            boolean isJoined = isJoinedGroup.get(position);

            if (isAddMember) {

                if (!isJoined) {
                    member.add(StaticConfig.UID);
                } else {
                    goToGroupChat(room, false);
                }
            } else {

                if (isJoined) {
                    // The unsubscribe happens before the remove, whether or not the database write
                    // later succeeds.
                    unSubscribeTopics(room.getGroupInfo().get("title"));
                    // ArrayList.remove(Object) drops only the first matching entry. If the UID is
                    // absent the size stays the same and no write follows.
                    member.remove(StaticConfig.UID);
                }
            }

            if (member.size() != preSize) {
                modifyGroupMembers(position, member, isAddMember);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole member array under chat_groups/<groupId>/member with the given list. Only
     * after a successful write does it flip isJoinedGroup at position and, for a join, open the
     * chat with isAddMember true. A failed task only shows a toast and leaves the local joined
     * flag unchanged.
     */
    private void modifyGroupMembers(final int position, ArrayList<String> member, final boolean isAddMember) {

        final Room group = groups.get(position);
        FirebaseDatabase.getInstance().getReference().child("chat_groups/" + group.getGroupId() + "/member/")
                .setValue(member).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                Log.d("onComplete", "onComplete() called with: task = [" + task + "]");
                if (!task.isSuccessful()) {
                    Toast.makeText(context, isAddMember ? "Failed to join the group!" : "Failed to leave the group!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (isAddMember) {
                    isJoinedGroup.set(position, true);
                    goToGroupChat(group, true);
                } else {
                    Toast.makeText(context, "Successfully left the group!", Toast.LENGTH_SHORT).show();
                    isJoinedGroup.set(position, false);
                }
                // Redraws all cards so the Joined label matches the updated flag.
                notifyDataSetChanged();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Subscribes to the group's topic first, then starts ChatActivity with these extras: the
     * title, the member list, the group id, the join flag and this adapter's isAdmin value.
     */
    private void goToGroupChat(Room room, boolean isAddMember) {
        subscribeTopics(room.getGroupInfo().get("title"));
        Intent chatIntent = new Intent(context, ChatActivity.class);
        chatIntent.putExtra(StaticConfig.INTENT_KEY_CHAT_FRIEND, room.getGroupInfo().get("title"));
        chatIntent.putStringArrayListExtra(StaticConfig.INTENT_KEY_CHAT_ID, room.getMember());
        chatIntent.putExtra(StaticConfig.INTENT_KEY_CHAT_ROOM_ID, room.getGroupId());
        chatIntent.putExtra(StaticConfig.INTENT_KEY_ADD_MEMNER, isAddMember);
        chatIntent.putExtra("isAdmin", isAdmin);
        context.startActivity(chatIntent);
    }

    private void subscribeTopics(String title) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        String topic = makeTopic(title);
        firebaseMessaging.subscribeToTopic(topic);

        Log.d("FCM_SUBSCRIBE", topic);
    }

    private void unSubscribeTopics(String title) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        String topic = makeTopic(title);
        firebaseMessaging.unsubscribeFromTopic(topic);

        Log.d("FCM_UN_SUBSCRIBE", topic);
    }

    // Strips non-word characters so the group title can be used as a topic name
    private String makeTopic(String title) {
        // The pattern matches runs of non-word characters and a leading underscore. For example,
        // "Food & Fun!" becomes "FoodFun", "My_Group 1" becomes "My_Group1", and "_Team" becomes
        // "Team".
        return title.replaceAll("(\\W|^_)*", "");
    }

    /**
     * Admins get the admin menu with delete and clear-messages actions. Everyone else gets the
     * regular menu, where any selected item leaves the group. position is fixed when the popup
     * opens.
     */
    private void showPopup(View v, final int position) {
        PopupMenu popup = new PopupMenu(context, v);
        if (isAdmin) {
            popup.getMenuInflater().inflate(R.menu.menu_group_admin, popup.getMenu());
        } else {
            popup.getMenuInflater().inflate(R.menu.menu_group, popup.getMenu());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                final Room group = groups.get(position);
                if (isAdmin) {
                    if (item.getItemId() == R.id.delete_group) {
                        deleteGroup(group.getGroupId());
                    } else if (item.getItemId() == R.id.clear_messages) {
                        removeAllTheMessages(group.getGroupId());
                    }
                } else {
                    changeMemberGroupStatus(position, false);
                }

                return true;
            }
        });
        popup.show();
    }

    /**
     * Reads chat_groups/<groupId> once and, if the node exists, removes it and also clears the
     * group's messages. The toast reports the removal task's outcome, but the message removal and
     * redraw start at once without waiting for it.
     */
    private void deleteGroup(final String groupId) {

        FirebaseDatabase.getInstance().getReference().child("chat_groups/" + groupId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.exists()) {
                    dataSnapshot.getRef().removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Toast.makeText(context, task.isSuccessful() ? "Group Deleted Successfully!" : "Failed to delete the group!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    removeAllTheMessages(groupId);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(context, "Failed to delete the group!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads message/<groupId> once and removes the whole node when present. Nothing happens for a
     * group with no messages, and the outcome of the removal is not checked.
     */
    private void removeAllTheMessages(String groupId) {

        FirebaseDatabase.getInstance().getReference().child("message/" + groupId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.exists()) {
                    dataSnapshot.getRef().removeValue();
                    Log.d("Remove_Message", "SUCCESS");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it are seen on the
     * next card click.
     */
    public void setBlockedUsers(ArrayList<String> blockedUsers) {
        this.blockedUsers = blockedUsers;
    }
}
