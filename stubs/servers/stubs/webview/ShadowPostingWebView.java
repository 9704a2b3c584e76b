/*
 * Stand-in for the WebView engine's page load by POST (WebView.postUrl), which Robolectric does
 * not have: its ShadowWebView leaves postUrl a no-op, so WebViewFragment's report page would never
 * be asked for. This Robolectric shadow (tests only, @Config(shadows = ...)) sends the POST as the
 * engine would (a form-encoded body holding postData), and shows the answer as the page: the
 * loaded HTML is then ShadowWebView.getLastLoadDataWithBaseURL(), with the URL as base.
 */
package stubs.webview;

import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postData);
            }
            String page = new String((connection.getResponseCode() < 400 ? connection.getInputStream()
                    : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
            loadDataWithBaseURL(url, page, "text/html", "utf-8", url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
