/*
 * Static file helpers built around a saved_status folder under Temp.rootPath: copying a file into
 * it and asking the media scanner to index the copy, deleting that copy, and checking whether it
 * exists, each matching files only by the name after the last slash. copyFile, deleteFromGallery
 * and isFileSavedToGallery all create the root folder, and saved_status inside it, when the root
 * is missing. The class also decodes a downsampled bitmap, returns half the screen width and
 * guesses from a file name whether it is a video.
 */
package com.tools.whatsbox.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;

public class FileHandler {
    private static final int READ_STORAGE_PERMISSION_REQUEST_CODE = 222;
    private static final int NUM_OF_COLUMNS = 2;


    /**
     * Copies the source into saved_status under the same file name, truncating any earlier copy
     * with that name, then broadcasts a scan request so media apps pick up the new file.
     */
    public static void copyFile(File sourceFile, Context context) throws IOException {

        File rootFile = new File(Temp.rootPath);
        File savedStatusFile= new File(rootFile, "saved_status");
        if (!rootFile.exists()){
            rootFile.mkdir();
            Log.e("Whatsapp Tool",  "root folder not found. created a new one");
            if (!savedStatusFile.exists()) {
                savedStatusFile.mkdir();
            }
            Log.e("Whatsapp Tool", "'saved status' folder  found");
        }
        // Needed because the block above only runs when the root folder was missing; for an
        // existing folder mkdir just returns false.
        savedStatusFile.mkdir();

        // Keeps only the name after the last slash, for example "/a/b/x.mp4" gives "x.mp4".
        File outputFile= new File(savedStatusFile,sourceFile.getAbsolutePath().substring(sourceFile.getAbsolutePath().lastIndexOf("/")+1));
        FileInputStream fis = new FileInputStream(sourceFile);
        FileOutputStream fos = null;

        try {
            Log.e("Whatsapp Tool", "output file"+outputFile.getAbsolutePath());

            fos = new FileOutputStream(outputFile);

            int length;
            byte[] buff = new byte[63];
            // Writes only the number of bytes each read returned, so a partly filled final buffer
            // is copied correctly.
            while ((length = fis.read(buff)) > 0) {
                fos.write(buff, 0, length);
            }
            Log.e("Whatsapp Tool", "root folder found");
        }
        finally {

            fis.close();
        }
        Log.e("Whatsapp Tool", "saved_status folder found");
        fos.close();
        fis.close();
        Intent intent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile));
        context.sendBroadcast(intent1);
    }

    /**
     * Reads the image twice, first only its dimensions and then the pixels at a power-of-two
     * sample size. Returns null if the file cannot be opened or read.
     */
    public static Bitmap decodeFile(String pathName, int width, int height) {
        try {
            File f = new File(pathName);
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream in = new FileInputStream(f);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            // The new size we want to scale to
            final int REQUIRED_SIZE_WIDTH = width;
            final int REQUIRED_SIZE_HIEGHT = height;

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // Doubles the scale while halving again would still meet both requested sizes.
            // Example: a 4000x3000 image with a requested 500x500 stops at 4, since 3000/4/2 = 375
            // is below 500, giving about 1000x750.
            while (o.outWidth / scale / 2 >= REQUIRED_SIZE_WIDTH &&
                    o.outHeight / scale / 2 >= REQUIRED_SIZE_HIEGHT) {
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();

        }
        // Returns null when the file cannot be opened or read.
        return null;
    }

    /**
     * Deletes the saved copy with the same file name if it exists; a missing copy is a no-op,
     * though the folders may still be created.
     */
    public static void deleteFromGallery(File sourceFile) throws IOException {

        File rootFile = new File(Temp.rootPath);
        File savedStatusFile= new File(rootFile, "saved_status");
        if (!rootFile.exists()){
            rootFile.mkdir();
            Log.e("Whatsapp Tool",  "root folder not found. created a new one");
            if (!savedStatusFile.exists()) {
                savedStatusFile.mkdir();
            }
            Log.e("Whatsapp Tool", "'saved status' folder  found");
        }

        File outputFile= new File(savedStatusFile,sourceFile.getAbsolutePath().substring(sourceFile.getAbsolutePath().lastIndexOf("/")+1));
        if(outputFile.exists()){
            outputFile.delete();
        }

        Log.e("Whatsapp Tool", "root folder found");

        Log.e("Whatsapp Tool", "saved_status folder found");





    }
    /**
     * Uses getSize where available and the older getWidth/getHeight when that method is missing,
     * then returns half the width in pixels, for example 540 for a 1080-pixel-wide screen.
     */
    public static int getScreenWidth(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (java.lang.NoSuchMethodError ignore) { // Older device
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        return size.x / 2;
    }
    /**
     * Reports whether saved_status holds a file with the same name, without comparing content; may
     * create the folders as a side effect.
     */
    public static boolean isFileSavedToGallery(File sourceFile){

        File rootFile = new File(Temp.rootPath);
        File savedStatusFile= new File(rootFile, "saved_status");
        if (!rootFile.exists()){
            rootFile.mkdir();
            Log.e("Whatsapp Tool",  "root folder not found. created a new one");
            if (!savedStatusFile.exists()) {
                savedStatusFile.mkdir();
            }
            Log.e("Whatsapp Tool", "'saved status' folder  found");
        }

        File outputFile= new File(savedStatusFile,sourceFile.getAbsolutePath().substring(sourceFile.getAbsolutePath().lastIndexOf("/")+1));

        boolean exists = outputFile.exists();
        Log.e("Whatsapp Tool", "root folder found");
        Log.e("Whatsapp Tool", "saved_status folder found");
        return exists;
    }
    /**
     * Goes only by the file extension: a name whose extension maps to a video MIME type gives
     * true, and an unknown extension gives null and so false.
     */
    public static boolean isVideoFile(String fileName) {
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        return mimeType != null && mimeType.startsWith("video");
    }
}
