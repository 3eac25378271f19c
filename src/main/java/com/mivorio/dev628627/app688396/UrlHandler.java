/*
 * Sends http and https links to whichever app handles ACTION_VIEW and reports whether one was
 * found.
 */
package com.mivorio.dev628627.app688396;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Routes the web links of the app's pages to the browser.
 */
public class UrlHandler {

    static boolean canHandle(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    static boolean handleUrl(Activity activity, String url) {
        try {
            openUrl(activity, url);
            return true;
        } catch (ActivityNotFoundException e) {
            // false tells the caller that no app can view the url, so it can deal with the link
            // another way.
            return false;
        }
    }

    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
