/*
 * Initializes Cloudinary's MediaManager with this Application object once, when the app process
 * starts.
 */
package com.tools.whatsbox;

import android.app.Application;

import com.cloudinary.android.MediaManager;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        MediaManager.init(this);

    }

}
