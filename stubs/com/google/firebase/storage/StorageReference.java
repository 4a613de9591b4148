// Stand-in for Firebase Storage's StorageReference: a path of a file under the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String p = path;
        for (String s : pathString.split("/"))
            if (!s.isEmpty()) p = p.isEmpty() ? s : p + "/" + s;
        return new StorageReference(p);
    }

    // Writes the bytes now; the listeners hear of it later, on the main thread.
    public UploadTask putBytes(byte[] bytes) {
        File file = new File(FirebaseStorage.ROOT, path);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(Uri.fromFile(file))));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }
}
