package lol.lishu.dopawave.eink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the host's part around the app under Robolectric, as Android would: a duration for every
 * stream, DownloadManager ids from 1, the service created and bound, MainActivity launched and
 * the page loaded. Every script the service evaluates on the WebView is kept in order.
 */
final class Host {
    static final List<String> scripts = new ArrayList<>();
    @Implements(WebView.class) public static final class RecordingWebView extends ShadowWebView {
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); super.evaluateJavascript(script, callback); }
    }
    /** The WebView provider's part of the file chooser, which Robolectric lacks: the picked URI, or null when cancelled. */
    @Implements(WebChromeClient.FileChooserParams.class) public static final class FileChooserResult {
        @Implementation protected static Uri[] parseResult(int code, Intent data) { return code == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] { data.getData() } : null; }
    }
    final Application app = RuntimeEnvironment.getApplication();
    final DownloadManager downloads = app.getSystemService(DownloadManager.class);
    final String origin;
    final PlaybackService service;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;

    Host(String origin) { scripts.clear(); ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://localhost/id-zero")));
        if (origin != null) app.getSharedPreferences("wave", 0).edit().putString("origin", origin).commit();
        this.origin = app.getSharedPreferences("wave", 0).getString("origin", "https://dopawave.example");
        service = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); idle();
        web = (WebView) frame().getChildAt(0); }
    ViewGroup frame() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    String page() { return origin + "/netease.html"; }
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) { return new WebResourceRequest() {
        @Override public Uri getUrl() { return Uri.parse(url); } @Override public boolean isForMainFrame() { return mainFrame; }
        @Override public boolean isRedirect() { return false; } @Override public boolean hasGesture() { return gesture; }
        @Override public String getMethod() { return "GET"; } @Override public Map<String, String> getRequestHeaders() { return Map.of(); } }; }
    /** Loads the page as the WebView would: the bundled page is asked for, then reported finished. */
    WebResourceResponse load() { WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(page(), true, false));
        shadowOf(web).getWebViewClient().onPageFinished(web, page()); idle(); return response; }
    /** The page's prompt() bridge; null when the prompt was cancelled. */
    String prompt(String url, String message) { JsPromptResult result = new JsPromptResult(ignored -> {});
        shadowOf(web).getWebChromeClient().onJsPrompt(web, url, message, "", result); idle(); return result.getStringResult(); }
    String send(String json) { return prompt(page(), "DopaWave:" + json); }
    /** Waits for the network probe's thread to end. */
    static void probeDone() throws InterruptedException {
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("wave-network-probe"))) Thread.sleep(20); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static List<String> drain() { List<String> taken = new ArrayList<>(scripts); scripts.clear(); return taken; }
}
