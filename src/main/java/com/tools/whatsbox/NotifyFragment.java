/*
 * Wires the buttons of an administrative screen to Firebase Realtime Database actions and an HTTP
 * push-message service. The notify button reads every user once, collects their "token" values and
 * posts them in batches together with the text typed in versionEt. Other buttons open
 * ManageWhatsDate, edit the single "pin_message" value, and add a name and package entry under
 * "spy_app". Firebase callbacks run on the main thread, while OkHttp callbacks run on a background
 * thread and hop back through a main-looper Handler before touching the UI.
 */
package com.tools.whatsbox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class NotifyFragment extends Fragment {

	/**
	 * Holds the message text sent with every batch, read when each request body is built.
	 */
	EditText versionEt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_notify, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		versionEt = (EditText) view.findViewById(R.id.version);
		view.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getUsersToken();
			}
		});
		view.findViewById(R.id.whatsdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ManageWhatsDate.class));
			}
		});

		view.findViewById(R.id.btn_pinned_msg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPinnedMessage();
			}
		});

		view.findViewById(R.id.add_virus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MaterialDialog.Builder(getContext())
						.title("Add Package").cancelable(false)
						.customView(R.layout.add_package, true)
						.positiveText("Submit")
						.negativeText("Cancel")
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							}
						})
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								View v = dialog.getCustomView();
								EditText et = (EditText) v.findViewById(R.id.name);
								EditText package_name = (EditText) v.findViewById(R.id.packageName);

								DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
								String key = "" + System.currentTimeMillis();
								// The millisecond timestamp serves as both the child key and its
								// id field; the three setValue calls are separate writes.
								reference.child("spy_app").child(key).child("id").setValue(key);
								reference.child("spy_app").child(key).child("name").setValue(et.getText().toString());
								reference.child("spy_app").child(key).child("package").setValue(package_name.getText().toString());
								// Shown straight away, without waiting for the writes to finish or
								// checking whether they succeeded.
								Toast.makeText(getContext(), "Adding name in list....", Toast.LENGTH_LONG).show();

							}
						})
						.show();
			}
		});

	}

	private void showPinnedMessage() {
		// Reads the current value once so the dialog can prefill it; an absent node prefills an
		// empty string.
		DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child("pin_message");
		reference.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(final DataSnapshot dataSnapshot) {
				new MaterialDialog.Builder(getContext())
						.title("Set Top Message")
						.inputType(InputType.TYPE_CLASS_TEXT)
						.input("Enter Message", dataSnapshot.exists() ? "" + dataSnapshot.getValue() : "", new MaterialDialog.InputCallback() {
							@Override
							public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
								// Writes the typed text back through the snapshot's own reference,
								// replacing the whole pin_message value.
								dataSnapshot.getRef().setValue(input.toString());
							}
						})
						.show();
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		});
	}


	/**
	 * Loads the whole users node in one read and skips children with no token. For example, 2000
	 * tokens go out as posts of 901, 901 and 198. Any exception during the loop stops further
	 * batching and is only printed.
	 */
	void getUsersToken() {
		final ArrayList<String> ids = new ArrayList<>();
		DatabaseReference reference = FirebaseDatabase.getInstance().getReference();

		reference.child("users").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				try {

					int i = 0;
					Iterable<DataSnapshot> snapshots = dataSnapshot.getChildren();
					for (DataSnapshot snapshot : snapshots) {
						if (!snapshot.hasChild("token")) continue;
						ids.add(snapshot.child("token").getValue().toString());
						i++;
						// Send tokens in batches of 901
						if (i > 900) {
							// toArray copies the tokens, so clearing the shared list afterwards
							// does not affect the batch being sent.
							notifyUsers(ids.toArray(new String[ids.size()]));
							ids.clear();
							i = 0;
						}
					}
					// Sends the remainder that did not fill a full batch.
					if (!ids.isEmpty()) {
						notifyUsers(ids.toArray(new String[ids.size()]));
						ids.clear();
					}


				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		});

	}


	/**
	 * Posts one batch as form fields: id holds the tokens as a JSON array string and message holds
	 * the current text. The call is asynchronous, with 90-second read and write timeouts.
	 */
	void notifyUsers(String[] ids) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.readTimeout(90000, TimeUnit.MILLISECONDS);
		builder.writeTimeout(90000, TimeUnit.MILLISECONDS);

		final OkHttpClient client = builder.build();
		final JSONArray arr = new JSONArray(Arrays.asList(ids));

		FormBody body = new FormBody.Builder()
				.add("id", arr.toString())
				.add("message", versionEt.getText().toString())
				.build();

		Request.Builder requestBuilder = new Request.Builder()
				.url("https://notify.example/email_tools/fcmnew.php")
				.post(body);


		client.newCall(requestBuilder.build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// The fragment may already be detached when the callback arrives, in which
						// case getContext is null and no toast is shown.
						if (getContext() != null)
							Toast.makeText(getContext(), "Unable to communicate with server!", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read here, off the main thread, and can be read only once.
				Log.d("Res", "Response is res " + response.body().string());
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Success means an HTTP 2xx status; the count shown is this batch's size,
						// not the total across batches.
						if (getContext() != null)
							Toast.makeText(getContext(), response.isSuccessful() ? "Looks like done " + arr.length() : "Unable to communicate with server!", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
}
