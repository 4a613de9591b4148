/*
 * Holds a suggested app's name, package name, icon and permission list. Setting the package name
 * also loads the icon from the PackageManager, so a Context is needed at that point.
 */
package com.tools.whatsbox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class SuggestedApp {

    private String appName;
    private String packageName;
    private Drawable icon;
    /**
     * Starts empty; setPermissions swaps in the caller's list rather than copying it.
     */
    private List<String> permissions = new ArrayList<>();

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(Context c, String packageName) {
        this.packageName = packageName;
        try {
            // If the package isn't installed, the icon keeps its previous value (null unless set
            // before) and only a stack trace is printed.
            this.icon = c.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public Drawable getIcon() {
        return icon;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

}
