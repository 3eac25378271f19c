/*
 * Detects Amazon or Samsung devices from Build.MANUFACTURER, turns a "details?id=package" sublink
 * into those stores' ids, and opens a store link with a web fallback.
 */
package com.mivorio.dev628627.app688396;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Which app store the device has, and the links into it.
 */
public class StoreHelper {

    static boolean isAmazonAvailable() {
        // A case-insensitive match on the manufacturer string only; no store app is looked up.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsungAvailable() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon product of a "details?id=package" sublink; "" when the sublink names no app.
     */
    static String getAmazonId(String sublink) {
        String packageName = getPackageName(sublink);
        // E.g. "details?id=com.x" gives "android?p=com.x"; any other sublink gives "".
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    static String getSamsungAppId(Context context, String sublink) {
        String packageName = getPackageName(sublink);
        return packageName.length() > 0 ? "samsungapps://ProductDetail/" + packageName : "";
    }

    /**
     * Opens the store app at storeUrl, or the web page when no app takes the store link.
     */
    static void openStoreLink(Context context, String storeUrl, String webUrl) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // If no app handles the web url either, this second ActivityNotFoundException reaches
            // the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private static String getPackageName(String sublink) {
        // Everything after the prefix is kept, e.g. "details?id=com.x&hl=en" gives "com.x&hl=en".
        return sublink.startsWith("details?id=") ? sublink.substring("details?id=".length()) : "";
    }
}
