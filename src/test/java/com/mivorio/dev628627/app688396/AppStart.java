/*
 * Reads its options from system properties, builds MainActivity with the app's services already
 * served, and optionally opens one launcher item or the settings menu. The intent that tap records
 * is launched through AppHost, and the run waits while the new screen's work settles. An optional
 * click on a view follows, then the main looper is idled. The visible texts are printed and the
 * window is drawn into a PNG.
 */
package com.mivorio.dev628627.app688396;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher under Robolectric, prints the texts its window shows and
 * saves a PNG of it. -Dtap="item title" taps that launcher item first (-Dtap=Settings: the menu item); -Dclick=id then
 * clicks the screen's view of that id name (e.g. indicator_repeat); -Dpng=file names the PNG.
 * The app's services are served, so a screen binds them as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Must come before the activity is built, so that its bindService calls find the services.
        AppHost.serve(AudioService.class, AudioCacheService.class);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String tap = System.getProperty("tap", "");
        if (tap.length() > 0) {
            ListView list = activity.findViewById(R.id.list);
            String[] titles = activity.getResources().getStringArray(R.array.activity_000_item_titles);
            // An exact, case-sensitive title match; -1 when absent.
            int position = java.util.Arrays.asList(titles).indexOf(tap);
            // The settings title is checked before the launcher list, so it wins even if a
            // launcher item shares its title.
            if (tap.equals(activity.getString(R.string.options_menu_preferences))) {
                shadowOf(activity).clickMenuItem(R.id.preferences);
            } else if (position < 0) {
                throw new IllegalArgumentException("no launcher item " + tap + "; items: " + String.join(", ", titles));
            } else {
                // getChildAt takes a visible-child index, which equals the position only while the
                // list shows from its first item.
                list.performItemClick(list.getChildAt(position), position, position);
            }
            // Robolectric only records the started activity, so the recorded intent is launched by
            // hand.
            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("tapped " + tap + " -> " + next);
            // An intent without a component is only printed, and the launcher stays the current
            // screen.
            if (next != null && next.getComponent() != null) {
                activity = AppHost.launch(activity, next);
                // The screen's services answer on worker threads (e.g. its playlist loads).
                long settled = System.currentTimeMillis() + 1500;
                // The condition only turns true after 1.5 s, so waitFor keeps pumping for that
                // whole span and never reaches its ten-second limit.
                AppHost.waitFor(() -> System.currentTimeMillis() > settled);
            }
        }
        String click = System.getProperty("click", "");
        if (click.length() > 0) {
            // An unknown id name gives 0, findViewById then returns null and performClick throws
            // NullPointerException.
            activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName())).performClick();
        }
        // Runs the work that the click posted before the screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full colour and alpha; the quality of 100 below is ignored because PNG
        // is lossless.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, and its folder must already
        // exist.
        String png = System.getProperty("png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png);
    }

    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; output follows the view tree depth first, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("[page " + ((WebView) view).getUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
