package it.sellevan.app;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows url in a WebView. With isPostRequest set, the page is requested with a POST whose body is
 * postData; otherwise with a GET.
 */
public class WebViewFragment extends Fragment {

    private String url;
    private byte[] postData;
    private boolean isPostRequest = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.fragment_webview_webview);

        // Keeps redirects and links inside this view instead of handing them to a browser.
        webView.setWebViewClient(new WebViewClient());

        if (isPostRequest) {
            webView.postUrl(url, postData);
        } else {
            webView.loadUrl(url);
        }

        return rootView;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public void setIsPostRequest(boolean isPostRequest) {
        this.isPostRequest = isPostRequest;
    }

}
