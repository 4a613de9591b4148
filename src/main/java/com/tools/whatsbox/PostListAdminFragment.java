/*
 * Lists tips for an admin. The recycler shows the shared posts list through TipsAdapter, and
 * getPosts refills that list from the "tips" node whenever it changes. A floating button opens
 * AddPostActivity. Unless MySession.loggedIn is already set, a non-cancelable login dialog covers
 * the list. login looks up "admin" entries with a matching username, compares the password field,
 * re-shows the dialog on every failure and finishes the activity on Cancel. The tips listener is
 * added in onViewCreated and removed in onDestroyView.
 */
package com.tools.whatsbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;

public class PostListAdminFragment extends Fragment {


    /**
     * Handed to the adapter as the same object and refilled in place, so the adapter sees each
     * update after a notify.
     */
    ArrayList<Object> posts = new ArrayList<Object>();
    TipsAdapter adapter;
    /**
     * Kept so onDestroyView can remove the exact listener that was added.
     */
    ValueEventListener tipsListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_post_list_admin, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created before getPosts, so the null checks in the listener pass when
        // data arrives.
        adapter = new TipsAdapter(getContext(), posts);
        recyclerView.setAdapter(adapter);

        getPosts();


        FloatingActionButton addPostFab=(FloatingActionButton)view.findViewById(R.id.fab);
        addPostFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AddPostActivity.class);
                startActivity(intent);
            }
        });

        // The session flag is read through the class, so once a login succeeds, later views of
        // this fragment skip the dialog.
        if (!MySession.loggedIn) {
            showLock();
        }
    }

    void showLock() {
        // Not cancelable, so only Login or Cancel can close the dialog.
        new MaterialDialog.Builder(getContext())
                .title("Admin Login")
                .cancelable(false)
                .customView(R.layout.login_layout, true)
                .positiveText("Login")
                .negativeText("Cancel")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Cancel closes the hosting activity, leaving no way to the list without
                        // logging in.
                        getActivity().finish();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        View view = dialog.getCustomView();
                        EditText username = (EditText) view.findViewById(R.id.userName);
                        EditText password = (EditText) view.findViewById(R.id.password);

                        // Both values are read from the custom login layout when Login is pressed.
                        login(username.getText().toString(), password.getText().toString());
                    }
                })
                .show();

    }

    void login(final String username, final String pass) {
        // An indeterminate, non-cancelable progress dialog blocks the screen until the query
        // answers.
        final MaterialDialog dialogue = new MaterialDialog.Builder(getContext()).content("Please wait...").progress(true, 0).cancelable(false).show();
        // A one-time read of every "admin" child whose username equals the entered one.
        FirebaseDatabase.getInstance().getReference()
                .child("admin").orderByChild("username")
                .equalTo(username)

                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        dialogue.dismiss();
                        if (dataSnapshot.hasChildren()) {
                            // Only the first matching entry's password is compared.
                            String pas = dataSnapshot.getChildren().iterator().next().child("password").getValue().toString();
                            if (pas.equals(pass)) {
                                Toast.makeText(getContext(), "Login verified", Toast.LENGTH_SHORT).show();
                                // The login dialog was already dismissed by its button, so the
                                // list stays visible.
                                MySession.loggedIn = true;
                            } else {
                                Toast.makeText(getContext(), "Your password is incorrect!", Toast.LENGTH_SHORT).show();
                                // A wrong password loops back to the login dialog.
                                showLock();
                            }


                        } else {
                            Toast.makeText(getContext(), "User not exists", Toast.LENGTH_SHORT).show();
                            showLock();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled or failed read also returns to the login dialog.
                        dialogue.dismiss();
                        showLock();
                        Toast.makeText(getContext(), "Failed ", Toast.LENGTH_SHORT).show();
                    }

                });
    }


    void getPosts() {

        tipsListener = FirebaseDatabase.getInstance().getReference().child("tips")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            // The list is cleared and the adapter notified before the refill, so
                            // the view never shows stale rows against the changed list.
                            posts.clear();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            Iterator<DataSnapshot> ch = dataSnapshot.getChildren().iterator();
                            while (ch.hasNext()) {
                                DataSnapshot d = ch.next();
                                // Each child is mapped to a Post. If mapping throws, the catch
                                // prints the trace and the remaining children are skipped.
                                Post post = d.getValue(Post.class);
                                posts.add(post);

                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A cancelled listener leaves the current list as it is and shows nothing.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener from the same "tips" reference stops updates once the view is
        // gone.
        FirebaseDatabase.getInstance().getReference().child("tips").removeEventListener(tipsListener);
    }
}
