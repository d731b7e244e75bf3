/*
 * Tests OffersView, the embedded wall. Its first child is a container holding the WebView and a
 * progress overlay. The test checks the first URL loaded and the bridge registration, and that the
 * overlay shows during progress, hides at 100 and hides when clicked. It also checks how link
 * clicks are routed by scheme and host, that a load error swaps in the network error page, and
 * that the resume callback fires when the view's window becomes visible.
 */
package com.baidu.mobads.appoffers.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** the embedded wall */
@RunWith(RobolectricTestRunner.class)
public class OffersViewTest {

    @Test
    public void embeddedWallLoadsShowsProgressErrorsAndResumes() throws Exception {
        Application app = TestHost.app();
        // "place-3" becomes the bridge's adSlotId, which is checked a few lines below.
        OffersView view = new OffersView(app, false, "place-3");
        ViewGroup container = (ViewGroup) view.getChildAt(0);
        WebView webView = (WebView) container.getChildAt(0);
        View overlay = container.getChildAt(1);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        assertTrue(url, url.endsWith("/wall/wall.htm?noback=true&nobar=true&v=20150819"));
        assertEquals(view.jsInterface, shadow.getJavascriptInterface("MobadsSdk"));
        assertEquals("place-3", view.jsInterface.adSlotId);

        shadow.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, overlay.getVisibility());
        // After the 40 case, progress 10 would show the overlay again, so the click that follows
        // is what hides it.
        shadow.getWebChromeClient().onProgressChanged(webView, 10);
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // A market: link is consumed (the method returns true) and the WebView keeps its current
        // URL.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals(url, shadow.getLastLoadedUrl());
        // a link on the wall's host stays in the wall; one elsewhere opens in the browser, away from the bridge
        String offer = Uri.parse(url).buildUpon().path("/wall/offer.htm").build().toString();
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, offer);
        assertEquals(offer, shadow.getLastLoadedUrl());
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://elsewhere.example/page");
        assertEquals(offer, shadow.getLastLoadedUrl());
        assertEquals("http://elsewhere.example/page", shadowOf(app).getNextStartedActivity().getDataString());
        // Loading the error page uses loadDataWithBaseURL, so getLastLoadedUrl is not the place to
        // check it.
        shadow.getWebViewClient().onReceivedError(webView, -2, "offline", url);
        assertEquals(OffersUtil.getNetworkErrorPage(), shadow.getLastLoadDataWithBaseURL().data);

        // The registered callback stays silent until a window visibility change to VISIBLE fires
        // it with empty data.
        view.jsInterface.watchResume("onShow");
        view.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals("", TestHost.answer(webView, "onShow"));
    }
}
