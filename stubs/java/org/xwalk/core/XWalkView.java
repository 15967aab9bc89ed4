/*
 * Stand-in for Crosswalk's XWalkView (the web renderer): hands on to the platform's WebView.
 * JavaScript interfaces are added to it as they are given, and page start, stop and load errors
 * reach the clients set here.
 */
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {
    private XWalkUIClient uiClient = new XWalkUIClient(this);
    private XWalkResourceClient resourceClient = new XWalkResourceClient(this);

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                uiClient.onPageLoadStarted(XWalkView.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every page that finishes is reported as FINISHED, even one that reached
                // onReceivedError. Crosswalk reports a failed load as FAILED.
                uiClient.onPageLoadStopped(XWalkView.this, url, XWalkUIClient.LoadStatus.FINISHED);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                resourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
            }
        });
    }

    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void onHide() {
        onPause();
    }

    public void onShow() {
        onResume();
    }
}
