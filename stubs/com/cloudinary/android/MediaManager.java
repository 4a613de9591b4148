// Stand-in for Cloudinary's MediaManager: the app only initialises it.
package com.cloudinary.android;

import android.content.Context;

public class MediaManager {

    public static void init(Context context) {
    }
}
