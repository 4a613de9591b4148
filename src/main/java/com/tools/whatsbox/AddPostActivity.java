/*
 * Form that reads a title and content and refuses to save unless both are filled. It then pushes
 * them as a Post under the database's "tips" node and closes.
 */
package com.tools.whatsbox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Writes a new tip under "tips".
 */
public class AddPostActivity extends AppCompatActivity {

    EditText title, content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_post);

        title = (EditText) findViewById(R.id.title);
        content = (EditText) findViewById(R.id.content);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String t = title.getText().toString();
                String c = content.getText().toString();
                // Only fully empty fields are refused. Text made of spaces passes, because the
                // input is not trimmed.
                if (t.isEmpty() || c.isEmpty()) {
                    Toast.makeText(AddPostActivity.this, "Please fill in the title and the content", Toast.LENGTH_SHORT).show();
                    return;
                }
                // push() makes a new unique child key, so tips never overwrite each other. The
                // screen closes at once, without waiting for the write to finish.
                FirebaseDatabase.getInstance().getReference("tips").push().setValue(new Post(t, c));
                finish();
            }
        });
    }
}
