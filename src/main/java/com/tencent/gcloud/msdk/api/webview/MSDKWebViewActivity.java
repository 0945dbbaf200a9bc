/*
 * Reads the screen type and full-screen flag that MSDKWebView put into the Intent and applies them
 * to the orientation and the window. It then makes a JavaScript-enabled WebView the whole content
 * and loads the Intent's data URL in it. Back steps through the web view's history before it
 * closes the activity.
 */
package com.tencent.gcloud.msdk.api.webview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's plain web view: shows the Intent's URL, links open in it, Back goes back in it.
 */
public class MSDKWebViewActivity extends Activity {
    public static final String EXTRA_SCREEN_TYPE = "screenType";
    public static final String EXTRA_FULL_SCREEN = "isFullScreen";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only PORTRAIT and LANDSCAPE set an orientation; DEFAULT, a missing extra or any other
        // value leaves the orientation to the manifest and the system.
        int screenType = getIntent().getIntExtra(EXTRA_SCREEN_TYPE, MSDKWebViewReqInfo.WEBVIEW_SCREEN_DEFAULT);
        if (screenType == MSDKWebViewReqInfo.WEBVIEW_SCREEN_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (screenType == MSDKWebViewReqInfo.WEBVIEW_SCREEN_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (getIntent().getBooleanExtra(EXTRA_FULL_SCREEN, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, clicked links would be handed to another app; a plain one keeps
        // them in this view.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        mWebView.loadUrl(String.valueOf(getIntent().getData()));
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
