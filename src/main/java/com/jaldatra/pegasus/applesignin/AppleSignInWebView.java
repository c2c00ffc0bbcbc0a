/*
 * Shows a full-screen WebView over the activity's content and relays its traffic to a handler.
 * Show builds the view on the UI thread, loads the URL and places it inside a FrameLayout; Hide
 * tears it down again on the UI thread. Each resource request and key event goes to the IHandler,
 * and any request it claims is answered with an empty HTML page. _isActive stops a second Show
 * from stacking another view until Hide has run.
 */
package com.jaldatra.pegasus.applesignin;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;

public class AppleSignInWebView {
  public interface IHandler {
    boolean OnInterceptRequest(WebResourceRequest request);
    boolean OnKey(View v, int keyCode, KeyEvent event);
  }
  
  public AppleSignInWebView(Activity activity, IHandler handler) {
    _activity = activity;
    _handler = handler;
  }
  
  public void Show(String url) {
    // Checked and set on the caller's thread before the UI work is posted, so a repeated Show is
    // ignored even if the first view isn't built yet.
    if (_isActive) return;
    
    _isActive = true;
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        var layoutParams = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT
        );
        
        _webView = new WebView(_activity);
        _webView.setLayoutParams(layoutParams);
        _webView.setFocusableInTouchMode(true);
        // Focus in touch mode lets the web view receive the Back key events that the key listener
        // forwards.
        _webView.requestFocus();
        
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.addJavascriptInterface(AppleSignInWebView.this, _kJSInterface);
        _webView.setWebViewClient(CreateWebViewClient());
        _webView.setOnKeyListener(CreateWebViewOnKeyListener());
        
        _webView.loadUrl(url);
        
        _layout = new FrameLayout(_activity);
        _layout.addView(_webView);
        // The same match-parent params size the layout, which is placed on top of the existing
        // content.
        _activity.addContentView(_layout, layoutParams);
      }
    });
  }
  
  public void Hide() {
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Hide may run when nothing is shown, or twice in a row; the null layout turns that into a
        // no-op.
        if (_layout == null) return;
        
        _layout.removeAllViews();
        _webView.destroy();
        // The emptied layout is taken out of the content view, so overlays don't pile up.
        ((ViewGroup) _layout.getParent()).removeView(_layout);
        _layout = null;
        _webView = null;
        // Reset only after teardown, so a later Show can build a new view.
        _isActive = false;
      }
    });
  }
  
  /**
   * Returns false when nothing is shown or there is no history, which the handler treats as a
   * cancel.
   */
  public boolean TryGoBack() {
    if (_webView == null) return false;
    if (!_webView.canGoBack()) return false;
    _webView.goBack();
    return true;
  }
  
  private WebViewClient CreateWebViewClient() {
    return new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null lets the web view load the request as usual.
        if (!_handler.OnInterceptRequest(request)) return null;
        
        // Replace the handled redirect with an empty page.
        return new WebResourceResponse(
          "text/html",
          "utf-8",
          new ByteArrayInputStream("".getBytes())
        );
      }
    };
  }
  
  private View.OnKeyListener CreateWebViewOnKeyListener() {
    return new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        return _handler.OnKey(v, keyCode, event);
      }
    };
  }
  
  private Activity _activity;
  private FrameLayout _layout;
  private WebView _webView;
  
  private IHandler _handler;
  
  private boolean _isActive;
  
  private static final String _kJSInterface = "AppleSignInWebView";
}
