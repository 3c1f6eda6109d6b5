/*
 * Keeps web message listeners by WebView and name, so post() can act as the page and collect its
 * replies.
 */
package today.clearing.local;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider, the system component that runs pages, which Robolectric lacks.
 * Listed under shadows= in robolectric.properties, it plays only the two parts the app uses: web
 * message listeners (the page bridge) and the file chooser's result. post() lets a test act as the page.
 */
public final class WebViewProviderStandIn {
  private record Listener(Set<String> rules, WebViewCompat.WebMessageListener listener) {}
  private static final Map<List<Object>, Listener> listeners = new HashMap<>();

  /** Posts data to the object that the WebView's page sees under name and returns the replies. */
  public static List<String> post(WebView web, String name, String origin, boolean mainFrame, String data) {
    List<String> replies = new ArrayList<>(); Listener target = listeners.get(List.of(web, name));
    if (target != null && target.rules.contains(origin)) target.listener.onPostMessage(web, new WebMessageCompat(data), Uri.parse(origin), mainFrame, new JavaScriptReplyProxy() {
      @Override public void postMessage(String message) { replies.add(message); }
      @Override public void postMessage(byte[] message) { replies.add(new String(message, StandardCharsets.UTF_8)); }
    });
    return replies;
  }

  @Implements(WebViewFeature.class) public static class Feature {
    /**
     * Only the web message listener feature is reported as supported here, a fixed answer, whereas
     * the library checks the installed WebView.
     */
    @Implementation public static boolean isFeatureSupported(String feature) { return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature); }
  }
  @Implements(WebViewCompat.class) public static class Compat {
    @Implementation public static void addWebMessageListener(WebView web, String name, Set<String> rules, WebViewCompat.WebMessageListener listener) { listeners.put(List.of(web, name), new Listener(rules, listener)); }
  }
  @Implements(WebChromeClient.FileChooserParams.class) public static class FileChooser {
    @Implementation public static Uri[] parseResult(int result, Intent data) {
      if (result != Activity.RESULT_OK || data == null) return null;
      ClipData clip = data.getClipData();
      if (clip == null) return data.getData() == null ? null : new Uri[] { data.getData() };
      Uri[] picked = new Uri[clip.getItemCount()];
      for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
      return picked;
    }
  }
}
