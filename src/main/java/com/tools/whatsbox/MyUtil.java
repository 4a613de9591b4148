/*
 * Holds the app's shared static helpers: converting drawables and views to bitmaps, mapping a
 * fixed set of nine sensitive permissions to a flag, an icon and a label, and saving images to
 * external storage. Most methods read or write one SharedPreferences file named "APP". The "safe"
 * preference is a comma-joined list that save appends to and loadSafe copies into the static safe
 * list, so that list only reflects storage after loadSafe runs. getString returns "na" for a
 * missing key while getStringNew returns an empty string, and callers must test for the matching
 * sentinel.
 */
package com.tools.whatsbox;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MyUtil {

	public static SuggestedApp application;
	public static boolean QUICK_SCAN = false;
	public static boolean isAppActivated = false;

	/**
	 * In-memory copy of the comma-split "safe" preference; filled only by loadSafe and never
	 * cleared when nothing is stored.
	 */
	public static ArrayList<String> safe = new ArrayList<>();

	public static String WHATSAPP_NUMBERS = "WHATSAPP_NUMBERS";

	/**
	 * A BitmapDrawable with a bitmap has that bitmap returned as is, with no new bitmap made; any
	 * other drawable is drawn onto a fresh ARGB_8888 bitmap of its intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;
		// Drawables with no intrinsic size, which report -1 or 0, get a 1x1 bitmap so createBitmap
		// never receives a non-positive size.
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			// Single color bitmap will be created of 1x1 pixel
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// setBounds changes the caller's drawable, which keeps the canvas-sized bounds after this
		// returns.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}


	/**
	 * Returns true for exactly the nine permissions listed below and false for anything else, null
	 * included, since equals is called on the constant.
	 */
	public static boolean isSpyPermissions(String permission) {
		if (Manifest.permission.READ_CALL_LOG.equals(permission))
			return true;
		if (Manifest.permission.RECORD_AUDIO.equals(permission))
			return true;
		if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission))
			return true;
		if (Manifest.permission.READ_CONTACTS.equals(permission))
			return true;
		if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission))
			return true;
		if (Manifest.permission.READ_SMS.equals(permission))
			return true;
		if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
			return true;
		if (Manifest.permission.PROCESS_OUTGOING_CALLS.equals(permission))
			return true;

		if (Manifest.permission.READ_PHONE_STATE.equals(permission))
			return true;

		return false;
	}

	/**
	 * Covers the same nine permissions as isSpyPermissions; both location permissions share one
	 * icon, and anything else gets the adjust icon.
	 */
	public static int getPermissionIcon(String permission) {
		if (Manifest.permission.READ_CALL_LOG.equals(permission))
			return R.drawable.phone_log;
		if (Manifest.permission.RECORD_AUDIO.equals(permission))
			return R.drawable.ic_keyboard_voice_black_24dp;
		if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission))
			return R.drawable.ic_place_black_24dp;
		if (Manifest.permission.READ_CONTACTS.equals(permission))
			return R.drawable.ic_contact_phone_black_24dp;
		if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission))
			return R.drawable.ic_place_black_24dp;
		if (Manifest.permission.READ_SMS.equals(permission))
			return R.drawable.ic_chat_black_24dp;
		if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
			return R.drawable.ic_sd_card_black_24dp;
		if (Manifest.permission.PROCESS_OUTGOING_CALLS.equals(permission))
			return R.drawable.ic_phone_forwarded_black_24dp;
		if (Manifest.permission.READ_PHONE_STATE.equals(permission))
			return R.drawable.phone_classic;

		return R.drawable.adjust;
	}

	/**
	 * Unknown permissions fall back to the raw permission string itself, so the result is null
	 * only when the input is null.
	 */
	public static String getPermissionTitle(String permission) {
		if (Manifest.permission.READ_CALL_LOG.equals(permission))
			return "Access your call logs.";
		if (Manifest.permission.RECORD_AUDIO.equals(permission))
			return "Record your voice.";
		if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission))
			return "Access places you go and your current location";
		if (Manifest.permission.READ_CONTACTS.equals(permission))
			return "Read your contacts list";
		if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission))
			return "Access places you go and your current location";
		if (Manifest.permission.READ_SMS.equals(permission))
			return "Read your all messages";
		if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
			return "Read and Write your storage";
		if (Manifest.permission.PROCESS_OUTGOING_CALLS.equals(permission))
			return "Process calls and record your calls.";
		if (Manifest.permission.READ_PHONE_STATE.equals(permission))
			return "Read your phone's current state.";

		return permission;
	}

	public static void saveString(Context c, String key, String value) {
		SharedPreferences.Editor editor = c.getSharedPreferences("APP", Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// apply writes to disk asynchronously, so the value is visible to getString in this
		// process at once but may not be persisted if the process dies immediately.
		editor.apply();
	}

	/**
	 * Returns as soon as the worker thread starts; all I/O errors stay on that thread and are only
	 * printed, so the declared IOException is never thrown here. The context must be an Activity
	 * because the result is posted with runOnUiThread.
	 */
	public static void copyFileUsingChannel(final Activity context, final File sourceFile, final File destFile) throws IOException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				FileChannel source = null;
				FileChannel destination = null;
				boolean copied = false;
				try {
					source = new FileInputStream(sourceFile).getChannel();
					// FileOutputStream truncates any existing destination file before the copy.
					destination = new FileOutputStream(destFile).getChannel();
					// One transferFrom call copies from position 0 up to the source size read at
					// this moment.
					destination.transferFrom(source, 0, source.size());
					copied = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (source != null) {
						try {
							source.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (destination != null) {
						try {
							destination.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// A failed copy was printed above; only a finished one is reported and scanned.
					if (copied) {
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, "File saved to gallery!", Toast.LENGTH_SHORT).show();
								// Asks the media scanner to index the new file so it appears in
								// gallery apps.
								context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
										Uri.fromFile(destFile)));
							}
						});
					}
				}
			}
		});
		t.start();


	}

	/**
	 * Writes the bitmap as a quality-100 JPEG named by the current time in milliseconds into the
	 * Download folder of external storage, returning the file Uri or null when any step fails.
	 */
	public static Uri saveFile(Activity mContext, Bitmap bmp) {
		OutputStream outStream = null;

		Uri contentUri = null;

		try {

			File direct = new File(Environment.getExternalStorageDirectory() + File.separator + "Download" + File.separator);
			// mkdirs returns false when the folder already exists, so a false here is only logged
			// and does not stop the save.
			boolean created = direct.mkdirs();
			Log.d("Directory", "Directory " + direct.getPath() + " " + created);

			File file = new File(direct, System.currentTimeMillis() + ".jpg");
			contentUri = Uri.fromFile(file);
			outStream = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			contentUri = null;
		}
		try {
			// compress reports failure through its return value as well as through exceptions, and
			// both paths clear the Uri.
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream))
				contentUri = null;

			if (outStream != null) {
				outStream.flush();
			}

		} catch (Exception e) {
			e.printStackTrace();
			contentUri = null;
		} finally {
			try {
				if (outStream != null)
					outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Null tells the caller that nothing was saved.
		if (contentUri == null)
			Toast.makeText(mContext, "Saving file failed!", Toast.LENGTH_SHORT).show();

		Log.d("URI", "URK " + contentUri);
		return contentUri;
	}


	/**
	 * Sizes the bitmap from the view's current measured width and height, then lays the view out
	 * at its layout-params size before drawing it.
	 */
	public static Bitmap loadBitmapFromView(ImageView v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
		v.draw(c);
		return b;
	}

	/**
	 * Falls back to the Wi-Fi MAC address when the secure id is "na", empty or "null". If the id
	 * is null, the equals call throws, the exception is caught, and null is returned.
	 */
	public static String getAndroidId(Context c) {
		String android_id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {

			if (android_id.equals("na") || android_id.equals("") || android_id.equals("null")) {
				WifiManager wManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wInfo = wManager.getConnectionInfo();
				android_id = wInfo.getMacAddress();
				Log.d("Device Id", "This should be mac_address : " + android_id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return android_id;
	}

	public static String getString(Context c, String key) {
		SharedPreferences sp = c.getSharedPreferences("APP", Context.MODE_PRIVATE);
		return sp.getString(key, "na");
	}

	public static void saveBoolean(Context c, String key, boolean val) {
		SharedPreferences.Editor editor = c.getSharedPreferences("APP", Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, val);
		editor.apply();
	}

	public static boolean getBoolean(Context c, String key) {
		SharedPreferences sp = c.getSharedPreferences("APP", Context.MODE_PRIVATE);
		return sp.getBoolean(key, false);
	}

	public static void saveInt(Context c, String key, int val) {
		SharedPreferences.Editor editor = c.getSharedPreferences("APP", Context.MODE_PRIVATE).edit();
		editor.putInt(key, val);
		editor.apply();
	}

	/**
	 * Below Lollipop usage access is reported as granted; otherwise only MODE_ALLOWED counts, so
	 * MODE_DEFAULT returns false.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean isUsagePermissionGranted(Context c) {
		boolean granted = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AppOpsManager appOps = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
					android.os.Process.myUid(), c.getPackageName());

			granted = mode == AppOpsManager.MODE_ALLOWED;
		} else
			granted = true;

		return granted;
	}

	/**
	 * Before Marshmallow overlay permission is granted at install time, so true is returned.
	 */
	public static boolean canDrawOverlay(Context c) {
		boolean overlay = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			overlay = Settings.canDrawOverlays(c);
		}

		return overlay;
	}

	public static int getInt(Context c, String key) {
		SharedPreferences sp = c.getSharedPreferences("APP", Context.MODE_PRIVATE);
		return sp.getInt(key, 0);
	}

	/**
	 * Appends the key to the stored comma list and reloads safe. For example, with "a" stored,
	 * save(c, "b") stores "a,b" and safe becomes [a, b]. Duplicates are not removed, and a key
	 * containing a comma splits into several entries on reload.
	 */
	public static void save(Context c, String key) {
		String CURRENT = "safe";
		String value = getString(c, CURRENT);

		// "na" is getString's default for a missing key, so the first key is stored alone with no
		// leading comma.
		if (!value.equals("na"))
			value += "," + key;
		else
			value = key;

		saveString(c, CURRENT, value);

		loadSafe(c);
	}

	public static void loadSafe(Context c) {

		if (!getString(c, "safe").equalsIgnoreCase("na")) {
			String[] temp = getString(c, "safe").split(",");
			safe.clear();
			Collections.addAll(safe, temp);

		}
	}

	/**
	 * Returns false for the eight listed packages and true for every other package name.
	 */
	public static boolean ignoreList(String pkg) {
		switch (pkg) {
			case "com.whatsapp":
				return false;
			case "com.google.android.apps.plus":
				return false;
			case "com.venticake.retrica":
				return false;
			case "net.one97.paytm":
				return false;
			case "com.viber.voip":
				return false;
			case "com.skype.raider":
				return false;
			case "com.facebook.katana":
				return false;
			case "com.freecharge.android":
				return false;
		}

		return true;
	}


	public static String getStringNew(Context activity, String value) {
		SharedPreferences prefs = activity.getSharedPreferences("APP", Context.MODE_PRIVATE);
		return prefs.getString(value, "");
	}

	/**
	 * Stores the length under arrayName_size and each element under arrayName_index; commit writes
	 * synchronously and returns whether it succeeded.
	 */
	public static boolean saveArrayData(Context context, String[] array, String arrayName) {
		SharedPreferences prefs = context.getSharedPreferences("APP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(arrayName + "_size", array.length);
		for (int i = 0; i < array.length; i++)
			editor.putString(arrayName + "_" + i, array[i]);
		return editor.commit();
	}

	/**
	 * Reads back what saveArrayData wrote; a missing size gives an empty array and a missing
	 * element gives null. Keys left from a longer earlier array are ignored because only size
	 * entries are read.
	 */
	public static String[] loadArray(Context context, String arrayName) {
		SharedPreferences prefs = context.getSharedPreferences("APP", Context.MODE_PRIVATE);
		int size = prefs.getInt(arrayName + "_size", 0);
		String array[] = new String[size];
		for (int i = 0; i < size; i++)
			array[i] = prefs.getString(arrayName + "_" + i, null);
		return array;
	}


	public static void putListString(Context c, String key, ArrayList<String> stringList) {
		SharedPreferences prefs = c.getSharedPreferences("APP", Context.MODE_PRIVATE);
		String[] myStringList = stringList.toArray(new String[stringList.size()]);
		// Joins every item with the multi-character separator; an item that itself contains the
		// separator is split apart again by getListString.
		prefs.edit().putString(key, TextUtils.join("‚‗‚", myStringList)).apply();
	}

	public static ArrayList<String> getListString(Context c, String key) {
		SharedPreferences prefs = c.getSharedPreferences("APP", Context.MODE_PRIVATE);
		// A missing key yields an empty string, which TextUtils.split turns into an empty list.
		return new ArrayList<String>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), "‚‗‚")));

	}

	/**
	 * Instance method, so it needs a MyUtil object; it throws NullPointerException when the key is
	 * null.
	 */
	public void checkForNullKey(String key) {
		if (key == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * Divides in float, so 3 of 4 gives 0.75 times 100 = 75.0; a zero total gives Infinity for a
	 * nonzero n and NaN for 0.
	 */
	public static float getPercentage(int n, int total) {
		float proportion = ((float) n) / total;
		return proportion * 100;
	}


}
