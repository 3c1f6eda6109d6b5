package today.clearing.local;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String ORIGIN = "https://app.clearing.today";
  private boolean authResumePending;
  private WebView web;
  private ValueCallback<Uri[]> fileChooserCallback;
  private PermissionRequest microphoneRequest;
  private JavaScriptReplyProxy pendingReply;
  private String pendingRequestId;
  private java.io.OutputStream downloadStream;
  private String downloadToken;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Remote inspection of WebView contents is turned on only when the app is built debuggable.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    web = new WebView(this);
    setContentView(web);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // The listener only gets messages from ORIGIN, and the lambda also requires the main frame
      // and a current page under /app before any action runs.
      WebViewCompat.addWebMessageListener(web, "ClearingAndroidTransport", Collections.singleton(ORIGIN), (view, message, origin, isMain, proxy) -> {
        if (isMain && sameOrigin(origin) && localUi(Uri.parse(view.getUrl() == null ? "" : view.getUrl()))) bridge(message.getData(), proxy);
      });
    }
    // The "/" handler passes asset() the path without its leading slash, so a request for /app/
    // reaches asset() as "app/".
    final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
      .setDomain("app.clearing.today").addPathHandler("/", this::asset).build();
    web.setWebViewClient(new WebViewClientCompat() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // A main-frame request outside /app gets the 404 page instead of loading from the network.
        if (request.isForMainFrame() && !localUi(uri)) return missing();
        // Returning null lets the WebView load the request normally, so other hosts and /api/
        // calls reach the network rather than the assets.
        if (!"app.clearing.today".equals(uri.getHost()) || uri.getPath().startsWith("/api/")) return null;
        return loader.shouldInterceptRequest(uri);
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations are always cancelled, while top-level /app links load in place and
        // any other link is handed to external().
        if (!request.isForMainFrame()) return true;
        if (localUi(request.getUrl())) return false;
        external(request.getUrl().toString());
        return true;
      }
      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A return link accepted before the page existed is dispatched here, once a local page has
        // loaded and can receive the event.
        deliverAuthResume();
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) {
        runOnUiThread(() -> {
          // Only a request for audio capture alone, from the origin, while an /app page is shown,
          // can be granted.
          if (request.getResources().length == 1 && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(request.getResources()[0]) && sameOrigin(request.getOrigin()) && localUi(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            else if (microphoneRequest == null) {
              microphoneRequest = request;
              requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 12);
            } else request.deny();
          } else request.deny();
        });
      }
      // Dropping the cancelled request stops onRequestPermissionsResult from answering it later.
      @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (microphoneRequest == request) microphoneRequest = null; }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Returning false makes the WebView treat the chooser as cancelled for non-local pages.
        if (!localUi(Uri.parse(view.getUrl() == null ? "" : view.getUrl()))) return false;
        // A callback that is still pending is answered with null before it is replaced, so every
        // callback gets exactly one answer.
        if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
        fileChooserCallback = callback;
        // If no activity can take the chooser intent, the callback is answered with null at once;
        // true is still returned because it has been answered.
        try { startActivityForResult(params.createIntent(), 10); } catch (Exception error) { fileChooserCallback.onReceiveValue(null); fileChooserCallback = null; }
        return true;
      }
    });
    acceptAuthReturn(getIntent());
    // restoreState returns null when nothing was restored, so a cold start or an empty bundle
    // loads /app/.
    if (saved == null || web.restoreState(saved) == null) web.loadUrl(ORIGIN + "/app/");
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A running activity gets the return link here; if the shown page is not local, the flag stays
    // set until the next onPageFinished.
    if (acceptAuthReturn(intent)) deliverAuthResume();
  }

  // Accepts only the exact clearing-local://auth/complete return link.
  private boolean acceptAuthReturn(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
    Uri data = intent.getData();
    if (data == null || !"clearing-local".equals(data.getScheme()) || !"auth".equals(data.getHost()) || !"auth".equals(data.getEncodedAuthority()) || !"/complete".equals(data.getEncodedPath()) || data.getUserInfo() != null || data.getPort() != -1 || data.getQuery() != null || data.getFragment() != null) return false;
    authResumePending = true;
    return true;
  }
  private void deliverAuthResume() {
    if (!authResumePending || web == null || !localUi(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) return;
    // The flag is cleared before dispatch, so each accepted return link fires the event at most
    // once.
    authResumePending = false;
    web.evaluateJavascript("window.dispatchEvent(new Event('clearing-native-auth-resume'))", null);
  }

  /**
   * "/app" and "/app/settings" match, but "/apps" does not, because the prefix test needs the
   * slash.
   */
  private boolean localUi(Uri uri) { String p = uri.getPath(); return sameOrigin(uri) && p != null && (p.equals("/app") || p.startsWith("/app/")); }
  private boolean sameOrigin(Uri uri) { return "https".equals(uri.getScheme()) && "app.clearing.today".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null; }
  private WebResourceResponse asset(String raw) {
    // Paths containing ".." or a backslash are refused before anything in the asset tree is
    // opened.
    if (raw.contains("..") || raw.contains("\\")) return missing();
    // An empty path, which is the site root, serves the app's index page.
    String path = raw.isEmpty() ? "app/index.html" : raw;
    // Try the path itself, then the index.html inside it.
    for (String candidate : new String[] { path, path.endsWith("/") ? path + "index.html" : path + "/index.html" }) try {
      java.io.InputStream in = getAssets().open("web/" + candidate);
      String ext = MimeTypeMap.getFileExtensionFromUrl(candidate), type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      // The fixed js and txt types override what the platform table returns, and any unknown
      // extension is served as a binary stream.
      if ("js".equals(ext)) type = "application/javascript"; if ("txt".equals(ext)) type = "text/plain"; if (type == null) type = "application/octet-stream";
      // Every asset is sent uncached, with a policy that blocks frames and plugin objects.
      HashMap<String, String> headers = new HashMap<>(); headers.put("Cache-Control", "no-store"); headers.put("Content-Security-Policy", "frame-src 'none'; object-src 'none'");
      return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, in);
    } catch (Exception ignored) { }
    return missing();
  }
  private WebResourceResponse missing() { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", new HashMap<>(), new ByteArrayInputStream("Page is not included in this app version.".getBytes(StandardCharsets.UTF_8))); }
  private boolean external(String raw) {
    // Only https and mailto leave the app; any other scheme returns false, which the bridge
    // reports as cannot_open_browser.
    Uri uri = Uri.parse(raw); if (!"https".equals(uri.getScheme()) && !"mailto".equals(uri.getScheme())) return false;
    Intent ordinary = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if ("https".equals(uri.getScheme())) {
      // Prefer the default browser, i.e. a handler for any https link rather than an app claiming specific hosts.
      Intent browserQuery = new Intent(Intent.ACTION_VIEW, Uri.parse("https://clearing-browser.invalid/")).addCategory(Intent.CATEGORY_BROWSABLE);
      ResolveInfo defaultBrowser = getPackageManager().resolveActivity(browserQuery, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
      // A handler counts as a browser only if its matched filter accepts https without naming any
      // host.
      if (defaultBrowser != null && defaultBrowser.activityInfo != null && defaultBrowser.filter != null && defaultBrowser.filter.hasDataScheme("https") && defaultBrowser.filter.countDataAuthorities() == 0) try {
        startActivity(new Intent(ordinary).setPackage(defaultBrowser.activityInfo.packageName));
        return true;
      } catch (Exception ignored) { }
      // With no such default, the selector limits resolution to apps in the browser category.
      ordinary.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
    }
    // mailto links and the https fallback both land here; a start failure returns false.
    try { startActivity(ordinary); return true; } catch (Exception ignored) { }
    return false;
  }

  private void reply(JavaScriptReplyProxy proxy, String id, String value, String error) {
    try {
      JSONObject response = new JSONObject().put("id", id);
      // A reply carries the id with either "error" or "value", never both, so the page can match
      // it to its request.
      if (error != null) response.put("error", error); else response.put("value", value);
      proxy.postMessage(response.toString());
    } catch (Exception ignored) { }
  }
  private void bridge(String body, JavaScriptReplyProxy proxy) {
    // id stays "" until the request is parsed, so parse and size failures are answered with an
    // empty id.
    String id = ""; try {
      if (body == null || body.length() > 400000) throw new IllegalArgumentException("invalid_request");
      JSONObject request = new JSONObject(body); id = request.getString("id"); String action = request.getString("action");
      if ("openExternal".equals(action)) {
        if (!external(request.getString("url"))) throw new IllegalArgumentException("cannot_open_browser");
        reply(proxy, id, "ok", null); return;
      }
      if ("startDownload".equals(action)) {
        if (pendingReply != null || downloadStream != null) throw new IllegalStateException("download_in_progress");
        // Characters outside the allowed set become underscores, e.g. "a/b c.json" becomes
        // "a_b_c.json"; an empty name becomes clearing-backup.json.
        String safe = request.getString("name").replaceAll("[^A-Za-z0-9._-]", "_"); String type = request.optString("type", "application/octet-stream");
        // A type with parameters, such as "text/plain; charset=utf-8", fails the pattern and falls
        // back to application/octet-stream.
        if (!type.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")) type = "application/octet-stream";
        // The proxy and id are kept so onActivityResult can answer this request with the token
        // once the user picks a file.
        pendingReply = proxy; pendingRequestId = id;
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, safe.isEmpty() ? "clearing-backup.json" : safe);
        try { startActivityForResult(save, 11); } catch (Exception opening) { pendingReply = null; pendingRequestId = null; throw opening; }
        return;
      }
      if ("writeDownload".equals(action)) {
        // The token must match the one returned for the open stream; a write after finishing fails
        // with download_missing.
        if (downloadStream == null || !request.getString("token").equals(downloadToken)) throw new IllegalArgumentException("download_missing");
        downloadStream.write(Base64.decode(request.getString("data"), Base64.DEFAULT)); reply(proxy, id, "ok", null); return;
      }
      if ("finishDownload".equals(action) || "cancelDownload".equals(action)) {
        if (downloadStream == null || !request.getString("token").equals(downloadToken)) throw new IllegalArgumentException("download_missing");
        // Finish and cancel both close the stream and forget the token, which lets a new
        // startDownload begin.
        downloadStream.close(); downloadStream = null; downloadToken = null; reply(proxy, id, "ok", null); return;
      }
      throw new IllegalArgumentException("unknown_action");
    } catch (java.io.IOException error) { reply(proxy, id, null, "file_write_failed");
    } catch (Exception error) { reply(proxy, id, null, error.getMessage() == null ? "file_write_failed" : error.getMessage()); }
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // parseResult yields null on cancel, and the callback is cleared after its single answer.
    if (code == 10 && fileChooserCallback != null) { fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); fileChooserCallback = null; }
    if (code == 11 && pendingReply != null) {
      try {
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) reply(pendingReply, pendingRequestId, null, "cancelled");
        else {
          // Mode "wt" opens the chosen document for writing and truncates any earlier content.
          downloadStream = getContentResolver().openOutputStream(data.getData(), "wt");
          if (downloadStream == null) throw new IllegalStateException("file_write_failed");
          // A fresh random token goes back as the value, and later writeDownload calls must echo
          // it.
          downloadToken = UUID.randomUUID().toString(); reply(pendingReply, pendingRequestId, downloadToken, null);
        }
      } catch (Exception error) { reply(pendingReply, pendingRequestId, null, "file_write_failed"); }
      // The pending request is cleared on every outcome, whether cancelled, opened or failed.
      pendingReply = null; pendingRequestId = null;
    }
  }
  @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code == 12 && microphoneRequest != null) {
      // The page is checked again because it may have left /app while the system dialog was shown.
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && localUi(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) microphoneRequest.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
      else microphoneRequest.deny();
      microphoneRequest = null;
    }
  }
  /**
   * The WebView history saved here is what onCreate restores.
   */
  @Override public void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); web.saveState(state); }
  @Override protected void onDestroy() {
    // The stream, chooser and microphone request are each closed or answered before the WebView is
    // destroyed.
    try { if (downloadStream != null) downloadStream.close(); } catch (Exception ignored) { }
    if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
    if (microphoneRequest != null) microphoneRequest.deny();
    web.destroy(); super.onDestroy();
  }
}
