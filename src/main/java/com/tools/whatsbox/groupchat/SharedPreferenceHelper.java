/*
 * Wraps the userinfo SharedPreferences file in a lazily created singleton. The first getInstance
 * call opens the file with the given context and keeps one shared editor, and later calls return
 * the same instance whatever context they pass. The named save methods write through that shared
 * editor and apply it, while the generic set methods open a fresh editor each time. Getters return
 * a fixed default when a key is missing: an empty string, false, -1, or "default" for the avatar.
 */
package com.tools.whatsbox.groupchat;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {
    private static SharedPreferenceHelper instance = null;
    private static SharedPreferences preferences = null;
    private static SharedPreferences.Editor editor;
    private static String SHARE_USER_INFO = "userinfo";
    private static String SHARE_KEY_NAME = "name";
    private static String SHARE_KEY_EMAIL = "email";
    private static String SHARE_KEY_AVATA = "avata";
    private static String SHARE_KEY_UID = "uid";
    private static String IS_EMAIL_CONFIRMED = "IS_EMAIL_CONFIRMED";
    private static String IS_NOTI_MUTE = "IS_NOTI_MUTE";
    /**
     * Public, unlike the other keys, so callers can pass them to the generic boolean and string
     * accessors.
     */
    public static String ONCE_JOIN = "ONCE_JOIN";
    public static String CHAT_GENDER = "CHAT_GENDER";
    private static String USER_NAME = "USER_NAME";


    private SharedPreferenceHelper() {
    }

    public static SharedPreferenceHelper getInstance(Context mConText) {
        if (instance == null) {
            instance = new SharedPreferenceHelper();
            // Only the first context passed is used to open the file; it is kept in static state
            // from then on.
            preferences = mConText.getSharedPreferences(SHARE_USER_INFO, Context.MODE_PRIVATE);
            editor = preferences.edit();
        }
        return instance;
    }

    /**
     * Saving an email also marks it confirmed: confirmEmail adds its flag to the same shared
     * editor and applies, and the final apply here commits any remaining change.
     */
    public void saveEmail(String email) {
        editor.putString(SHARE_KEY_EMAIL, email);
        confirmEmail();
        editor.apply();
    }

    public String getEmail() {
        return preferences.getString(SHARE_KEY_EMAIL, "");
    }

    public void saveUsername(String name) {
        editor.putString(USER_NAME, name);
        editor.apply();
    }

    public String getUsername() {
        return preferences.getString(USER_NAME, "");
    }

    public void confirmEmail() {
        editor.putBoolean(IS_EMAIL_CONFIRMED, true);
        editor.apply();
    }

    public boolean isEmailConfirmed() {
        return preferences.getBoolean(IS_EMAIL_CONFIRMED, false);
    }

    public void muteNotification(boolean isMute) {
        editor.putBoolean(IS_NOTI_MUTE, isMute);
        editor.apply();
    }

    public boolean isNotificationMute() {
        return preferences.getBoolean(IS_NOTI_MUTE, false);
    }

    /**
     * The stored uid comes from StaticConfig.UID, not from the User passed in.
     */
    public void saveUserInfo(User user) {
        editor.putString(SHARE_KEY_NAME, user.name);
        editor.putString(SHARE_KEY_EMAIL, user.email);
        editor.putString(SHARE_KEY_AVATA, user.avata);
        editor.putString(SHARE_KEY_UID, StaticConfig.UID);
        editor.apply();
    }

    /**
     * Builds a fresh User from the stored fields; the uid is not read here and is available
     * through getUID.
     */
    public User getUserInfo() {
        String name = preferences.getString(SHARE_KEY_NAME, "");
        String email = preferences.getString(SHARE_KEY_EMAIL, "");
        String avata = preferences.getString(SHARE_KEY_AVATA, "default");
        User u = new User();
        u.name = name;
        u.email = email;
        u.avata = avata;
        return u;
    }

    public String getUID() {
        return preferences.getString(SHARE_KEY_UID, "");
    }

    public void setBooleanPref(String key, boolean value) {
        SharedPreferences.Editor editer = preferences.edit();
        editer.putBoolean(key, value);
        editer.apply();
    }

    /**
     * getBoolean throws when the key holds a value of another type; that case is logged and
     * reported as false.
     */
    public boolean getBooleanPref(String key) {
        try {
            return preferences.getBoolean(key, false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setStringPref(String key, String value) {
        SharedPreferences.Editor editer = preferences.edit();
        editer.putString(key, value);
        editer.apply();
    }

    public String getStringPref(String key) {
        return preferences.getString(key, "");
    }

    public void setIntPref(String key, int value) {
        SharedPreferences.Editor editer = preferences.edit();
        editer.putInt(key, value);
        editer.apply();
    }

    public int getIntPref(String key) {
        // Returns -1 for a missing key, so callers can tell "never set" apart from a stored 0.
        return preferences.getInt(key, -1);
    }
}
