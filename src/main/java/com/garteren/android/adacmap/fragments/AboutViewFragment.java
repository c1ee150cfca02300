/*
 * Shows web content in a WebView in one of two modes chosen by the fragment arguments. With an
 * asset ID, the URL comes from the global URLManager, links open in an external browser, and the
 * fragment listens for URL changes, reloading or finishing when its asset changes. With a plain
 * URL, the page loads once and navigation stays inside the view. The listener registered in
 * onCreateView is removed in onDestroyView.
 */
package com.garteren.android.adacmap.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.manager.URLManager;

import org.json.JSONObject;

public class AboutViewFragment extends BaseFragment implements URLManager.URLsChangedListener {
    /**
     * Read only in asset mode, defaulting to true; when false, URL changes are ignored entirely.
     */
    private boolean mAutoReloadChanges;
    /**
     * Key looked up in the URLManager; null selects plain URL mode.
     */
    private String mAssetID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.aboutview_fragment, container, false);

        setTitle(getArguments().getString("com.garteren.android.adacmap.LABEL"));

        WebView webView = (WebView) findViewById(R.id.WebView);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);

        this.mAssetID = getArguments().getString("com.garteren.android.adacmap.ASSETID");

        if (mAssetID != null) {
            mAutoReloadChanges = getArguments().getBoolean("com.garteren.android.adacmap.AUTORELOADCHANGES", true);

            // links shall be opened in external web browser
            webView.setWebViewClient(new android.webkit.WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    // Returning true stops the WebView from loading the link itself, so every
                    // tapped link goes to the external viewing activity instead.
                    return true;
                }
            });

            loadAsset();

            GlobalResources.getGlobalResources().getURLManager().addURLsChangedListener(this);
        } else {
            String urlString = getArguments().getString("com.garteren.android.adacmap.URL");

            if (urlString != null) {
                webView.setWebViewClient(new WebViewClient());
                webView.setWebChromeClient(new WebChromeClient());
                webView.loadUrl(urlString);
            }
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Called in both modes, although in URL mode the listener was never added.
        GlobalResources.getGlobalResources().getURLManager().removeURLsChangedListener(this);
        super.onDestroyView();
    }

    private void loadAsset() {
        URLManager urlManager = GlobalResources.getGlobalResources().getURLManager();
        String urlString = urlManager.getString(mAssetID);

        // With no URL for the asset, nothing is loaded and the WebView keeps whatever it already
        // shows.
        if (urlString != null) {
            ((WebView) findViewById(R.id.WebView)).loadUrl(urlString);
        }
    }

    @Override
    public void onURLsChanged(JSONObject changedURLs) {
        if (!mAutoReloadChanges) {
            return;
        }

        boolean closeFragment = true;

        // Only changes naming this asset matter. If its new value is JSON null, or the manager's
        // current URL is blank after trimming, the fragment finishes; otherwise the page reloads.
        // For example, a change map holding this asset ID mapped to JSONObject.NULL closes the
        // page.
        if (changedURLs.has(this.mAssetID)) {
            URLManager urlManager = GlobalResources.getGlobalResources().getURLManager();

            if (changedURLs.opt(this.mAssetID) != JSONObject.NULL) {
                if (urlManager.getString(this.mAssetID).trim().length() != 0) {
                    loadAsset();
                    closeFragment = false;
                }
            }

            if (closeFragment) {
                finish();
            }
        }
    }
}
