/*
 * Opens the custom page activity under Robolectric and checks its web view. The page loads a
 * bundled asset page and reloads when the refresh menu item is clicked. The web view client hands
 * dial, mail and web links to other activities, while asset pages load in the view itself. The
 * back key walks the view's history instead of closing the screen.
 */
package com.mivorio.dev628627.app688396;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomPageTest {
    private Custompage506856 page;
    private WebView webView;
    private ShadowWebView shadow;

    @Before
    public void openPage() {
        // Each test gets a freshly created and resumed activity, together with its web view and
        // that view's shadow.
        page = Robolectric.buildActivity(Custompage506856.class).setup().get();
        webView = page.findViewById(R.id.webView1);
        shadow = shadowOf(webView);
    }

    @Test
    public void showsItsAssetPageAndRefreshReloads() throws Exception {
        assertEquals("file:///android_asset/Custompage506856/index.html", shadow.getLastLoadedUrl());
        try (InputStream in = page.getAssets().open("Custompage506856/index.html")) {
            // The "\\A" delimiter makes next() return the whole asset at once, so the test can
            // search for the tel: link that the page shows.
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("href=\"tel:5550100\""));
        }

        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void routesLinksAndBackWalksTheHistory() {
        WebViewClient client = shadow.getWebViewClient();
        // The client returns true for every link below, but only the asset link ends up loaded in
        // this web view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        // A tel: link opens the dialer with the same URI rather than loading in the view.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:hello@example.com"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertEquals("https://example.com/", shadowOf(page).getNextStartedActivity().getDataString());

        // A link to another page in the same asset folder is loaded by the web view itself and
        // starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Custompage506856/more.html"));
        assertEquals("file:///android_asset/Custompage506856/more.html", shadow.getLastLoadedUrl());

        // With history available, back calls goBack once and leaves the activity running.
        shadow.setCanGoBack(true);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
    }
}
