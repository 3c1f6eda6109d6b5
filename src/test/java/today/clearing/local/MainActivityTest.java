/*
 * Tests MainActivity under Robolectric. Each test launches the activity and takes its WebView as
 * the first child of the content view. It then calls the WebViewClient and WebChromeClient
 * directly, as the renderer would, and reads the results through shadows: started intents, the
 * last evaluated script and the last loaded URL. Bridge messages go through
 * WebViewProviderStandIn.post, which acts as the page at a chosen origin and frame. System dialogs
 * are answered with receiveResult on the next started intent, so a test must open a dialog before
 * it can answer one.
 */
package today.clearing.local;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * ORIGIN is where the app serves its assets, APP is the UI entry point, OUT is a link outside
   * the app and AUDIO is the WebView resource name for the microphone.
   */
  private static final String ORIGIN = "https://app.clearing.today", APP = ORIGIN + "/app/", OUT = "https://example.org/", AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
  /**
   * The script the activity is expected to run when a sign-in link returns to the app.
   */
  private static final String RESUME = "window.dispatchEvent(new Event('clearing-native-auth-resume'))";
  /**
   * LINK is the sign-in return deep link, and MAIN is a plain launcher start.
   */
  private static final Intent LINK = new Intent(Intent.ACTION_VIEW, Uri.parse("clearing-local://auth/complete")), MAIN = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  /**
   * Records, in order, what the activity answered: "grant" or "deny" from permission requests, the
   * Uri[] or null given to chooser callbacks, and "closed" from a registered output stream.
   */
  private final List<Object> answers = new ArrayList<>();
  /**
   * Minimal chooser parameters: open one file of any type, with no capture and no title, passed to
   * onShowFileChooser.
   */
  private final WebChromeClient.FileChooserParams pick = new WebChromeClient.FileChooserParams() {
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[0]; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
  };

  /**
   * setup() takes the activity through create, start and resume before the WebView is looked up.
   */
  private void start(Intent intent) { controller = Robolectric.buildActivity(MainActivity.class, intent).setup(); shown(); }
  /**
   * Must run again after recreate, because a new activity and a new WebView replace the old ones.
   */
  private void shown() { activity = controller.get(); web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
  // Launched from the launcher, with the renderer having finished loading url.
  private void startAt(String url) { start(MAIN); web.loadUrl(url); client().onPageFinished(web, url); }
  private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
  private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }
  /**
   * Sends a full press, down then up, as the system does.
   */
  private void back() { for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK)); }
  /**
   * Null until the activity evaluates any script.
   */
  private String evaluated() { return shadowOf(web).getLastEvaluatedJavascript(); }
  /**
   * Each call takes one intent off the queue, so a second call returns the next intent or null.
   */
  private Intent next() { return shadowOf(activity).getNextStartedActivity(); }
  /**
   * Every method other than getUrl returns main. isForMainFrame, hasGesture and isRedirect all
   * report the same flag, and a method with a non-boolean return type would fail on the cast.
   */
  private static WebResourceRequest request(String url, boolean main) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] { WebResourceRequest.class }, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : main);
  }
  /**
   * Null means the activity leaves the request to the WebView's normal loading.
   */
  private WebResourceResponse fetch(String url, boolean main) { return client().shouldInterceptRequest(web, request(url, main)); }
  /**
   * True means the activity handled the URL and the WebView must not navigate to it.
   */
  private boolean open(String url, boolean main) { return client().shouldOverrideUrlLoading(web, request(url, main)); }
  /**
   * Returns an empty list when no listener accepts the origin. Replies sent later, such as after a
   * dialog, are still appended to the returned list.
   */
  private List<String> send(String origin, boolean main, String json) { return WebViewProviderStandIn.post(web, "ClearingAndroidTransport", origin, main, json); }
  // The page's message and the replies it gets, with ' for ".
  private String ask(String json) { return String.join("", send(ORIGIN, true, json)).replace('"', '\''); }
  /**
   * Works after a dialog closes because the startDownload reply is appended later to the same list
   * that send returned.
   */
  private String token(List<String> replies) throws Exception { return new JSONObject(replies.get(0)).getString("value"); }
  // The next started system dialog returns the Uri chosen in it.
  private void choose(String result) { shadowOf(activity).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(Uri.parse(result))); }
  /**
   * grant records "grant" whatever array it is given, so tests see only which way the request was
   * answered.
   */
  private PermissionRequest microphone(String... resources) {
    return new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
      @Override public String[] getResources() { return resources; }
      @Override public void grant(String[] granted) { answers.add("grant"); }
      @Override public void deny() { answers.add("deny"); }
    };
  }
  // The system's permission dialog answers as an activity result.
  private void answerPermission(int result) { shadowOf(activity).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.RECORD_AUDIO }).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result })); }

  /**
   * Checks the hardened WebView settings, the first URL loaded, and that APP is served from the
   * bytes of web/app/index.html.
   */
  @Test public void startShowsTheLocalUi() throws Exception {
    start(MAIN);
    WebSettings settings = web.getSettings();
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && !settings.getAllowFileAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    assertEquals(APP, shadowOf(web).getLastLoadedUrl());
    assertArrayEquals(activity.getAssets().open("web/app/index.html").readAllBytes(), fetch(APP, true).getData().readAllBytes());
  }

  /**
   * A sub-frame request for the UI also comes from assets, with caching off and frames and plugins
   * blocked by policy.
   */
  @Test public void localUiIsServedFromAssets() {
    startAt(APP);
    WebResourceResponse page = fetch(APP, false);
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
    assertEquals("frame-src 'none'; object-src 'none'", page.getResponseHeaders().get("Content-Security-Policy"));
  }

  @Test public void assetRules() throws Exception {
    startAt(APP);
    // The path without its trailing slash still resolves to the UI.
    assertEquals(200, fetch(ORIGIN + "/app", false).getStatusCode());
    // An encoded ../ path, a missing file and the origin root outside /app/ all get the same 404
    // text. Only the root URL, which ends with "/", is sent as a main-frame request.
    for (String missing : new String[] { APP + "..%2Fapp%2Findex.html", APP + "none.js", ORIGIN + "/" }) {
      WebResourceResponse response = fetch(missing, missing.endsWith("/"));
      assertEquals(404, response.getStatusCode());
      assertEquals("Page is not included in this app version.", new String(response.getData().readAllBytes()));
    }
    // Null shows that API paths and other hosts are not intercepted and go to the network.
    assertNull(fetch(ORIGIN + "/api/sync", false));
    assertNull(fetch(OUT, false));
  }

  @Test public void linksInThePage() {
    startAt(APP);
    // An in-app link stays in the WebView.
    assertFalse(open(APP + "settings", true));
    // An outside link is handed to another app.
    assertTrue(open(OUT, true));
    assertEquals(OUT, next().getDataString());
    // A sub-frame navigation is blocked (true) but starts nothing.
    assertTrue(open(APP, false));
    assertNull(next());
  }

  /**
   * With no browser installed, the intent carries an APP_BROWSER selector. Once an activity takes
   * https VIEW, the intent is aimed at that package instead. mailto: links go out as data, and
   * javascript: URLs start nothing.
   */
  @Test public void openOutside() {
    startAt(APP);
    open(OUT, true);
    assertTrue(next().getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
    ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT); filter.addCategory(Intent.CATEGORY_BROWSABLE); filter.addDataScheme("https");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    open(OUT, true);
    assertEquals("org.browser", next().getPackage());
    open("mailto:a@example.org", true);
    assertEquals("mailto:a@example.org", next().getDataString());
    open("javascript:alert(1)", true);
    assertNull(next());
  }

  @Test public void bridgeOpensBrowser() {
    startAt(APP);
    // Success replies echo the message id with value "ok".
    assertEquals("{'id':'1','value':'ok'}", ask("{id:'1',action:'openExternal',url:'" + OUT + "'}"));
    assertEquals(OUT, next().getDataString());
  }

  @Test public void bridgeRules() {
    startAt(APP);
    String message = "{id:'1',action:'openExternal',url:'" + OUT + "'}";
    // A foreign origin gets no reply at all, not even an error.
    assertEquals(List.of(), send("https://example.org", true, message));
    // Messages from sub-frames are ignored the same way.
    assertEquals(List.of(), send(ORIGIN, false, message));
    assertEquals("{'id':'1','error':'cannot_open_browser'}", ask("{id:'1',action:'openExternal',url:'javascript:x'}"));
    // This 400001-character non-JSON message fails before any id is read, so the id comes back
    // empty.
    assertEquals("{'id':'','error':'invalid_request'}", ask("x".repeat(400001)));
    assertEquals("{'id':'1','error':'unknown_action'}", ask("{id:'1',action:'other'}"));
    // After the page leaves APP, the bridge goes silent and no browser opens.
    web.loadUrl(ORIGIN + "/elsewhere");
    assertEquals(List.of(), send(ORIGIN, true, message));
    assertNull(next());
  }

  /**
   * startDownload opens a create-document dialog whose title has the space replaced by "_".
   * Choosing the file completes reply 1 with a token. Two base64 chunks are then written in order,
   * and finishDownload closes the file so that it holds "hello".
   */
  @Test public void saveAFile() throws Exception {
    startAt(APP);
    List<String> started = send(ORIGIN, true, "{id:'1',action:'startDownload',name:'my report.json',type:'application/json'}");
    Intent dialog = shadowOf(activity).peekNextStartedActivity();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
    assertEquals("my_report.json", dialog.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("application/json", dialog.getType());
    File file = new File(activity.getCacheDir(), "saved.json");
    choose(Uri.fromFile(file).toString());
    String token = token(started);
    assertEquals("{'id':'2','value':'ok'}", ask("{id:'2',action:'writeDownload',token:'" + token + "',data:'aGVs'}"));
    // This chunk's reply is not checked; only the final file content is.
    ask("{id:'3',action:'writeDownload',token:'" + token + "',data:'bG8='}");
    assertEquals("{'id':'4','value':'ok'}", ask("{id:'4',action:'finishDownload',token:'" + token + "'}"));
    assertEquals("hello", Files.readString(file.toPath()));
  }

  @Test public void saveErrors() throws Exception {
    startAt(APP);
    List<String> started = send(ORIGIN, true, "{id:'1',action:'startDownload',name:'',type:'bad type'}");
    Intent dialog = next();
    // An empty name falls back to this default title.
    assertEquals("clearing-backup.json", dialog.getStringExtra(Intent.EXTRA_TITLE));
    // A type that does not parse falls back to a generic binary type.
    assertEquals("application/octet-stream", dialog.getType());
    // Only one save can wait at a time.
    assertEquals("{'id':'2','error':'download_in_progress'}", ask("{id:'2',action:'startDownload',name:'b'}"));
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, null);
    // Printed straight from the list, so the JSON keeps its double quotes here.
    assertEquals("[{\"id\":\"1\",\"error\":\"cancelled\"}]", started.toString());
    // An unknown token is reported as a missing download.
    assertEquals("{'id':'3','error':'download_missing'}", ask("{id:'3',action:'writeDownload',token:'x',data:''}"));
    // A full disk: the chosen file takes no bytes.
    shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://files/full"), new OutputStream() { @Override public void write(int b) throws IOException { throw new IOException("No space left on device"); } });
    started = send(ORIGIN, true, "{id:'4',action:'startDownload',name:'b'}");
    choose("content://files/full");
    // A write that throws is reported as file_write_failed to the page.
    assertEquals("{'id':'5','error':'file_write_failed'}", ask("{id:'5',action:'writeDownload',token:'" + token(started) + "',data:'aGVs'}"));
  }

  @Test public void microphoneIsGrantedAfterTheDialog() {
    startAt(APP);
    chrome().onPermissionRequest(microphone(AUDIO));
    // The app permission must already be granted, along with the dialog result, for the request to
    // be granted.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    answerPermission(PackageManager.PERMISSION_GRANTED);
    assertEquals(List.of("grant"), answers);
  }

  @Test public void microphoneRules() {
    startAt(APP);
    // No request in this test ends in a grant: not mixed audio and video, not a request made while
    // another waits, not a cancelled one, not a dialog answered with denial, and not one whose
    // page left APP before the answer.
    chrome().onPermissionRequest(microphone(AUDIO, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    PermissionRequest cancelled = microphone(AUDIO);
    chrome().onPermissionRequest(cancelled);
    chrome().onPermissionRequest(microphone(AUDIO));
    chrome().onPermissionRequestCanceled(cancelled);
    answerPermission(PackageManager.PERMISSION_GRANTED);
    chrome().onPermissionRequest(microphone(AUDIO));
    answerPermission(PackageManager.PERMISSION_DENIED);
    chrome().onPermissionRequest(microphone(AUDIO));
    web.loadUrl(ORIGIN + "/elsewhere");
    answerPermission(PackageManager.PERMISSION_GRANTED);
    assertEquals(List.of("deny", "deny", "deny", "deny"), answers);
  }

  @Test public void fileUpload() {
    startAt(APP);
    // True means the activity takes over the chooser, and the single chosen Uri reaches the
    // callback as a one-element array.
    assertTrue(chrome().onShowFileChooser(web, answers::add, pick));
    choose("content://files/1");
    assertArrayEquals(new Uri[] { Uri.parse("content://files/1") }, (Uri[]) answers.get(0));
  }

  @Test public void fileUploadRules() {
    startAt(APP);
    chrome().onShowFileChooser(web, answers::add, pick);
    // A second chooser while one is open gets null, and cancelling the first gives the other null.
    chrome().onShowFileChooser(web, answers::add, pick);
    shadowOf(activity).receiveResult(next(), Activity.RESULT_CANCELED, null);
    assertEquals(Arrays.asList(null, null), answers);
    web.loadUrl(ORIGIN + "/elsewhere");
    // Drops any intent left over, so the check below sees only what the refused chooser would
    // start.
    next();
    assertFalse(chrome().onShowFileChooser(web, answers::add, pick));
    assertNull(next());
  }

  @Test public void signInReturn() {
    // The manifest routes the browsable link to MainActivity.
    assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(new Intent(LINK).addCategory(Intent.CATEGORY_BROWSABLE), 0).activityInfo.name);
    start(new Intent(LINK));
    // The resume script waits until the page has finished loading.
    assertNull(evaluated());
    client().onPageFinished(web, APP);
    assertEquals(RESUME, evaluated());
    // Clears the last evaluated script, so the next check shows that a second page load does not
    // run the script again.
    web.evaluateJavascript("", null);
    client().onPageFinished(web, APP);
    assertEquals("", evaluated());
    // A link that arrives while the page is already loaded resumes at once.
    controller.newIntent(new Intent(LINK));
    assertEquals(RESUME, evaluated());
  }

  @Test public void signInReturnRules() {
    startAt(APP);
    // Links with user info, a port, a query, a fragment or another path are all ignored.
    for (String link : new String[] { "clearing-local://me@auth/complete", "clearing-local://auth:1/complete", "clearing-local://auth/complete?a", "clearing-local://auth/complete#a", "clearing-local://auth/other" })
      controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    assertNull(evaluated());
    // Once the page leaves APP, even the exact link does nothing.
    web.loadUrl(ORIGIN + "/elsewhere");
    controller.newIntent(new Intent(LINK));
    assertNull(evaluated());
  }

  /**
   * Back moves through WebView history first, and finishes the activity only when there is no
   * history left.
   */
  @Test public void backGoesBackThenLeaves() {
    startAt(APP);
    shadowOf(web).pushEntryToHistory(APP);
    shadowOf(web).pushEntryToHistory(APP + "settings");
    back();
    assertEquals(APP, web.getUrl());
    assertFalse(activity.isFinishing());
    back();
    assertTrue(activity.isFinishing());
  }

  /**
   * WebView history survives recreation. shown() picks up the new activity and WebView.
   */
  @Test public void recreationRestoresTheWebView() {
    startAt(APP);
    shadowOf(web).pushEntryToHistory(APP + "settings");
    controller.recreate(); shown();
    assertEquals(APP + "settings", web.getUrl());
  }

  /**
   * Destroying the activity settles everything still waiting, in this order: it closes the
   * download stream, gives the chooser null and denies the permission, then destroys the WebView.
   */
  @Test public void closingAnswersWhatWaits() {
    startAt(APP);
    shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://files/a"), new ByteArrayOutputStream() { @Override public void close() { answers.add("closed"); } });
    send(ORIGIN, true, "{id:'1',action:'startDownload',name:'a'}");
    choose("content://files/a");
    chrome().onShowFileChooser(web, answers::add, pick);
    chrome().onPermissionRequest(microphone(AUDIO));
    controller.pause().stop().destroy();
    assertEquals(Arrays.asList("closed", null, "deny"), answers);
    assertTrue(shadowOf(web).wasDestroyCalled());
  }
}
