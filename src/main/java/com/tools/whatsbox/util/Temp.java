/*
 * Holds the WhatsBox folder path on external storage and a log tag.
 */
package com.tools.whatsbox.util;

import android.os.Environment;

public class Temp {
    public static String rootPath= Environment.getExternalStorageDirectory().getAbsolutePath().toString()+"/WhatsBox/";
    public static String TAG="Whatsapp Tool:";
}
