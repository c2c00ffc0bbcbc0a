package com.jaldatra.pegasus.applesignin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

/**
 * Plays Apple's sign-in page, which is not rebuilt, through the overlay's own web view.
 */
public class ApplePage {
  /** The overlay's web view, or null once the overlay is removed. */
  public static WebView Shown(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return content.getChildCount() == 0 ? null : (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  /** The state that the request sent to Apple, which the redirect echoes back. */
  public static String RequestState(WebView webView) {
    return Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("state");
  }

  /** A page request, as the web view hands it to its client. */
  public static WebResourceResponse Load(WebView webView, String url) {
    var uri = Uri.parse(url);
    var request = new WebResourceRequest() {
      @Override public Uri getUrl() { return uri; }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return true; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
  }
}
