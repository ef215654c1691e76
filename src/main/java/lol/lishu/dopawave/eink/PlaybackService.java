/*
 * Hosts the app's web interface and its audio playback inside one Android service, so the page and
 * the music outlive any single activity. A WebView loads the page at the configured origin, and
 * the page calls native code through prompt() messages prefixed "DopaWave:". handle() sends those
 * messages to the audio, output-device, download and command handlers, and native code answers by
 * calling window objects through js(). Playback state is kept in shared fields such as track,
 * ready, paused, buffering, status and error, which sample() pushes to the page, the MediaSession
 * and the notification. MainActivity attaches to show the WebView and to host dialogs, and
 * downloads are tracked in two SharedPreferences files keyed by DownloadManager id.
 */
package lol.lishu.dopawave.eink;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The WebView, player and media session are created in onCreate and torn down in onDestroy.
 * Activities only borrow the view through attach/detach, so page state survives activity
 * recreation.
 */
public final class PlaybackService extends Service {
    /**
     * Lets an in-process client reach this service directly. getService is package-private, so
     * only classes in this package can call it.
     */
    public final class LocalBinder extends Binder { PlaybackService getService() { return PlaybackService.this; } }
    /**
     * Timers, device callbacks, focus changes and posted work all run on the main looper, which is
     * why the shared fields below are read and written without locks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();
    /**
     * Null while no activity is attached. Dialogs, file choosers, external links and fullscreen
     * need it and decline when it is null.
     */
    private MainActivity activity;
    /**
     * The WebView is built on this wrapper so its base context can be switched to the attached
     * activity and back to the service on detach.
     */
    private MutableContextWrapper context;
    private WebView web;
    private MediaPlayer player;
    private AudioManager audio;
    private MediaSession session;
    private final String channel = "wave-playback";
    private AudioFocusRequest focusRequest;
    /**
     * The default is replaced in onCreate by the stored "origin" preference and can be changed by
     * the "site" command. Every same-origin check compares against this value.
     */
    private String origin = "https://dopawave.example";
    /**
     * An empty track means nothing has been loaded, and sample() then sends nothing. status takes
     * the values idle, loading, paused, playing, ended or error.
     */
    private String track = "", title = "DopaWave", artist = "", status = "idle", error = "";
    /**
     * startPosition is in seconds, and bufferPercent is 0–100 from the player. ticks counts
     * non-forced samples to throttle repaints. preferredOutput is an AudioDeviceInfo id, where 0
     * means no preference.
     */
    private double startPosition; private int bufferPercent, ticks, preferredOutput; private Runnable prepareTimeout;
    /**
     * When following is true, seek and transport requests go to the page instead of the local
     * player. visible tracks whether the activity is showing the page.
     */
    private boolean pageLoaded, ready, paused = true, buffering, following, foreground, ducked, focusHeld, visible;
    /**
     * Page-set level from 0 to 1. applyVolume multiplies it by 0.2 while ducked.
     */
    private float volume = 1f;
    private AndroidMusicLibrary musicLibrary;
    /**
     * Registered on the main handler, so any added or removed output re-checks the preferred
     * device and tells the page to refresh its list.
     */
    private final AudioDeviceCallback outputChanges = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] ignored) { outputsChanged(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] ignored) { outputsChanged(); }
    };

    /**
     * origin must be read before the WebView loads at the end of this method, because the request
     * filters and the page URL all use it.
     */
    @Override public void onCreate() { super.onCreate();
        origin = getSharedPreferences("wave", MODE_PRIVATE).getString("origin", origin);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        audio.registerAudioDeviceCallback(outputChanges, main);
        // Low importance, with sound and vibration off, so the media notification stays silent.
        NotificationChannel notifications = new NotificationChannel(channel, "音乐播放", NotificationManager.IMPORTANCE_LOW);
        notifications.setSound(null, null); notifications.enableVibration(false);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notifications);
        // The session receives headset buttons and system transport controls and forwards them to
        // transport().
        session = new MediaSession(this, "DopaWave E-ink"); session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setSessionActivity(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { transport("play"); } @Override public void onPause() { transport("pause"); }
            @Override public void onSkipToNext() { transport("next"); } @Override public void onSkipToPrevious() { transport("previous"); }
            @Override public void onStop() { transport("stop"); }
            // Position arrives in milliseconds. When following, or when no local player is ready,
            // it is sent to the page in seconds: 83500 becomes seek(83.5). Otherwise it is clamped
            // to 0 through the duration.
            @Override public void onSeekTo(long position) { if (following || player == null || !ready) js("window.CafeNeteasePlayer?.seek(" + position / 1000.0 + ")");
                else player.seekTo(Math.max(0, Math.min(position, player.getDuration())), MediaPlayer.SEEK_CLOSEST); }
        });
        session.setActive(true);
        // On API 33+ every receiver needs an export flag. Becoming-noisy stays unexported, and
        // download-complete is exported because the system download service sends it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), RECEIVER_NOT_EXPORTED);
            registerReceiver(downloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED); } else {
            registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); registerReceiver(downloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); }
        // Library results are posted back to the page with the id quoted as a JS string literal.
        musicLibrary = new AndroidMusicLibrary(this, main, (id, safe) -> js("window.CafeLocalMusicLibrary?.receive(" + JSONObject.quote(id) + "," + safe + ")"));
        // The white background keeps the e-ink screen blank until the page paints.
        context = new MutableContextWrapper(this); web = new WebView(context); web.setBackgroundColor(Color.WHITE);
        // JavaScript and DOM storage are on and file URLs are off. Content URIs stay readable,
        // mixed content is refused, and debugging is enabled only in debuggable builds.
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false); settings.setBuiltInZoomControls(false); settings.setTextZoom(100); WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // First-party cookies carry the login for page requests, audio streams and downloads.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            // A main-frame request for /netease.html on the configured origin is answered from the
            // bundled asset, or with a 500 if the asset cannot be read. Any other main-frame .js
            // or .html request gets an empty 403, and everything else goes to the network.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl(); if (origin.equals(originOf(target)) && "/netease.html".equals(target.getPath()) && request.isForMainFrame()) try {
                    return new WebResourceResponse("text/html", "UTF-8", getAssets().open("netease.html"));
                } catch (IOException ignored) { return new WebResourceResponse("text/plain", "UTF-8", 500, "Unavailable", Collections.emptyMap(), new ByteArrayInputStream("应用资源不可读取".getBytes())); }
                String path = target.getPath(); if (path != null && (path.endsWith(".js") || path.endsWith(".html")) && request.isForMainFrame())
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                return null; }
            // Only the app page and about: URLs stay in the WebView. Other main-frame or
            // user-gesture navigations are handed to external(), and every other load is blocked
            // by returning true.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { Uri target = request.getUrl();
                if (request.isForMainFrame() && origin.equals(originOf(target)) && "/netease.html".equals(target.getPath())) return false;
                if ("about".equals(target.getScheme())) return false;
                if (request.isForMainFrame() || request.hasGesture()) external(target); return true; }
            // Only the exact page URL counts. It enables js(), re-sends visibility and state, and
            // flushes cookies so a login survives the process.
            @Override public void onPageFinished(WebView view, String finished) { if (!finished.equals(origin + "/netease.html")) return;
                pageLoaded = true; active(visible); sample(true, false); CookieManager.getInstance().flush(); }
            // Subresource errors are ignored; only a failed main page shows the toast.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError ignored) {
                if (request.isForMainFrame()) Toast.makeText(PlaybackService.this, "界面加载失败，请重新打开应用。", Toast.LENGTH_LONG).show(); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // This is the bridge entry point. It accepts only the app page's prompts that
                // carry the prefix and are at most 12000 characters. substring(9) strips the
                // 9-character "DopaWave:" prefix, and the JSON reply becomes the prompt's return
                // value. Any exception, including a rejected input, yields a generic ok:false
                // reply instead.
                if (!url.equals(origin + "/netease.html") || !message.startsWith("DopaWave:") || message.length() > 12_000) { result.cancel(); return true; }
                try { result.confirm(handle(new JSONObject(message.substring(9))).toString()); }
                catch (Exception ignored) { try { result.confirm(new JSONObject().put("ok", false).put("error", "操作未完成，请重试。").toString()); } catch (Exception nested) { result.cancel(); } }
                return true; }
            // A native dialog needs an activity window. Without one the confirm is cancelled, so
            // the page sees false.
            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if (activity == null) { result.cancel(); return true; }
                new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("确认", (dialog, button) -> result.confirm()).setNegativeButton("取消", (dialog, button) -> result.cancel()).setOnCancelListener(dialog -> result.cancel()).show(); return true; }
            // Dismissing the alert counts as acknowledging it, so the page is never left waiting.
            @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (activity == null) { result.cancel(); return true; }
                new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("知道了", (dialog, button) -> result.confirm()).setOnCancelListener(dialog -> result.confirm()).show(); return true; }
            // Passing null to the callback tells the page no file was picked when no activity can
            // show a chooser.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (activity == null) { callback.onReceiveValue(null); return true; } return activity.chooseFile(callback, params); }
            // Error-level console messages are logged only in debuggable builds. Any 43-character
            // run of URL-safe characters is masked first, the same length as the wave ids accepted
            // in load(). Returning true suppresses the default logging.
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    && message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) Log.w(
                    "WaveUI", message.message().replaceAll("[A-Za-z0-9_-]{43}", "[private]") + " @" + message.lineNumber());
                return true; }
        });
        // Only downloads from the configured origin matching the file or share path shapes are
        // queued. Any other download the page triggers is ignored.
        web.setDownloadListener((url, ignoredUa, disposition, mime, ignoredLength) -> {
            Uri uri = Uri.parse(url);
            if (origin.equals(originOf(uri)) && (uri.getPath().matches("/ws/dopasyn/files/[a-f0-9]{32}/download")
                || uri.getPath().matches("/api/drive/share/[A-Za-z0-9_-]{20,80}(/file/[a-f0-9]{24})?")))
                enqueue(url, URLUtil.guessFileName(url, disposition, mime), mime); });
        web.loadUrl(origin + "/netease.html");
    }

    private static String originOf(Uri uri) { return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null
        ? "https://" + uri.getHost() + (uri.getPort() == -1 || uri.getPort() == 443 ? "" : ":" + uri.getPort()) : ""; }
    /**
     * The reply starts as {"ok":true}. Cases may add fields, replace ok, or return their own
     * object, and exceptions go up to onJsPrompt's catch.
     */
    private JSONObject handle(JSONObject message) throws Exception { JSONObject result = new JSONObject().put("ok", true);
        switch (message.optString("action")) {
            // Posted so active() and downloads() run after the prompt has returned to the page.
            case "ready" -> { pageLoaded = true; main.post(() -> { active(visible); downloads(); }); }
            // ok is true only for an http/https link up to 1500 characters with a host and no
            // userinfo that an external app accepted. Short-circuiting means external() is not
            // called when a check fails.
            case "open-link" -> { String href = message.optString("url"); Uri link = Uri.parse(href);
                result.put("ok", href.length() <= 1500 && Arrays.asList("http", "https").contains(link.getScheme())
                    && link.getHost() != null && link.getUserInfo() == null && external(link)); }
            // An IOException from the library is reported to the page with its message instead of
            // the generic error.
            case "local-library" -> { try { return musicLibrary.receive(message, activity); } catch (IOException exception) { return result.put("ok", false).put("error", exception.getMessage()); } }
            case "audio" -> audioCommand(message);
            case "audio-outputs" -> { return audioOutputs(message); }
            // The setting is stored only when the key is present. The stored value is echoed back
            // either way, so the page can also just read it.
            case "preferences" -> { if (message.has("volumePaging"))
                    getSharedPreferences("wave", MODE_PRIVATE).edit().putBoolean("volumePaging", message.optBoolean("volumePaging")).apply();
                result.put("volumePaging", volumePaging()); }
            case "refresh" -> { if (activity != null) activity.refreshPaper(); }
            case "command" -> command(message.optString("name"));
            // The version must look like 1.2.3, with one to six digits per part, before it is
            // placed into the APK URL opened externally.
            case "update-download" -> { String version = message.getString("version");
                if (!version.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")) throw new SecurityException();
                result.put("ok", external(Uri.parse(origin + "/downloads/DopaWave-Eink-" + version + ".apk"))); }
            case "download" -> result.put("ok", download(message.getJSONObject("item")) > 0);
            case "download-control" -> downloadControl(message.optString("id"), message.optString("control"));
            default -> result.put("ok", false);
        }
        return result; }
    /**
     * Returns null once the device with that id is gone.
     */
    private AudioDeviceInfo findOutput(int id) { for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
        if (device.getId() == id) return device; return null; }
    /**
     * Groups device types into five labels for the page; anything unlisted, including the built-in
     * speaker, counts as "speaker".
     */
    private String outputKind(AudioDeviceInfo device) { return switch (device.getType()) {
        case AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "headphones";
        case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> "bluetooth";
        case AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_HDMI_ARC -> "display";
        case AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "usb";
        default -> "speaker"; }; }
    /**
     * If the preferred device disappeared, the preference is cleared and, on API 28+, the live
     * player goes back to default routing. The page is notified in every case.
     */
    private void outputsChanged() { if (preferredOutput != 0 && findOutput(preferredOutput) == null) { preferredOutput = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && player != null) player.setPreferredDevice(null); }
        js("window.dispatchEvent(new Event('cafe:audio-devices'))"); }
    /**
     * An empty "select" clears the preference, and one to ten digits choose a device. A value
     * above the int range fails to parse and becomes the generic error. With a player present, the
     * device is saved only after setPreferredDevice succeeds; without one, it is saved and applied
     * at the next load.
     */
    private JSONObject audioOutputs(JSONObject message) throws Exception {
        if (message.optBoolean("settings"))
            startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (message.has("select")) {
            String value = message.getString("select");
            if (!value.isEmpty() && !value.matches("[0-9]{1,10}")) throw new SecurityException();
            int id = value.isEmpty() ? 0 : Integer.parseInt(value);
            AudioDeviceInfo selected = id == 0 ? null : findOutput(id);
            if (id != 0 && selected == null) return new JSONObject().put("ok", false).put("error", "设备已断开，请刷新列表。");
            if (id != 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return new JSONObject().put("ok", false).put("error", "此安卓版本请通过系统声音设置切换输出。");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && player != null && !player.setPreferredDevice(selected)) return new JSONObject().put("ok", false).put("error", "设备切换失败，请重试。");
            preferredOutput = id; }
        // Devices are listed only on API 28+. Older versions return an empty list with limited set
        // to true.
        JSONArray devices = new JSONArray();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
            devices.put(new JSONObject().put("id", String.valueOf(device.getId())).put("name", String.valueOf(device.getProductName())).put("kind", outputKind(device)));
        // The current name prefers the player's routed device (API 28+), then the preferred device,
        // then the system audio route, then a fixed label.
        AudioDeviceInfo active = player != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? player.getRoutedDevice() : null;
        if (active == null && preferredOutput != 0) active = findOutput(preferredOutput);
        MediaRouter router = (MediaRouter) getSystemService(MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo route = router == null ? null : router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        String current = active != null ? String.valueOf(active.getProductName()) : route == null ? "输出设备" : String.valueOf(route.getName());
        // defaultName is the system route name, falling back to the current name when no route is
        // known.
        return new JSONObject().put("ok", true).put("devices", devices).put("selected", preferredOutput == 0 ? "" : String.valueOf(preferredOutput))
            .put("currentName", current).put("defaultName", route != null ? String.valueOf(route.getName()) : current).put("systemWide", false).put("limited", Build.VERSION.SDK_INT < Build.VERSION_CODES.P);
    }
    /**
     * A load is accepted only for a same-origin URL with no fragment whose path is one of the
     * known stream shapes, with a 36-character track id. Anything else throws SecurityException.
     */
    private void audioCommand(JSONObject message) throws Exception { String name = message.optString("name"), id = message.optString("track");
        if ("load".equals(name)) { Uri source = Uri.parse(message.getString("url")); String path = source.getPath();
            if (!origin.equals(originOf(source)) || source.getFragment() != null || path == null
                || !path.matches("/api/drive/(netease/(song/[0-9]{1,20}|wave/[A-Za-z0-9_-]{43})/stream|share/[A-Za-z0-9_-]{20,80}(/file/[a-f0-9]{24})?(/aac)?)")
                || !id.matches("[a-f0-9-]{36}")) throw new SecurityException(); load(id, source, message); return; }
        // Commands for a track other than the current one are dropped, so stale page controls
        // cannot affect the new song.
        if (!id.equals(track)) return; switch (name) { case "play" -> play(); case "pause" -> pause(); case "seek" -> { if (player == null || !ready) return;
            // Position is in seconds and is ignored when non-finite or negative. It is clamped to
            // the duration: 400 on a 240000 ms track seeks to 240000.
            double seconds = message.optDouble("position", -1); if (!Double.isFinite(seconds) || seconds < 0) return;
            player.seekTo((long) Math.min(seconds * 1000, player.getDuration()), MediaPlayer.SEEK_CLOSEST); } case "volume" -> { volume = (float) Math.max(0, Math.min(1, message.optDouble("volume", 1))); applyVolume(); }
            case "stop" -> releasePlayer(); default -> {} } }
    /**
     * The previous player is released before any state is reset. The service goes foreground
     * before preparing so playback is not stopped in the background. Every listener checks player
     * == mediaPlayer, so callbacks from a replaced player do nothing.
     */
    private void load(String id, Uri uri, JSONObject info) { releasePlayer(); track = id; following = info.optBoolean("following");
        title = info.optString("title", "DopaWave"); artist = info.optString("artist", "");
        startPosition = Math.max(0, info.optDouble("position", 0)); ready = false; paused = true; buffering = true; error = ""; status = "loading"; bufferPercent = 0;
        ensureForeground(); player = new MediaPlayer(); MediaPlayer current = player;
        current.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        current.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        // A stored device that has disconnected since it was chosen is forgotten rather than
        // applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && preferredOutput != 0) { AudioDeviceInfo selected = findOutput(preferredOutput);
            if (selected != null) current.setPreferredDevice(selected); else preferredOutput = 0; }
        // Preparation ends paused, not playing. The saved position is applied, clamped to the
        // duration, before the state is pushed.
        current.setOnPreparedListener(mediaPlayer -> { if (player != mediaPlayer) return; cancelPrepareTimeout(); ready = true; buffering = false; status = "paused";
            if (startPosition > 0) mediaPlayer.seekTo((long) Math.min(startPosition * 1000, mediaPlayer.getDuration()), MediaPlayer.SEEK_CLOSEST);
            applyVolume(); sample(true, false); });
        current.setOnSeekCompleteListener(mediaPlayer -> { if (player == mediaPlayer) sample(true, true); });
        current.setOnBufferingUpdateListener((mediaPlayer, percent) -> { if (player == mediaPlayer) bufferPercent = percent; });
        // Only buffering start and end change state, and returning false leaves other info events
        // unhandled.
        current.setOnInfoListener((mediaPlayer, what, extra) -> { if (player != mediaPlayer) return false; if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START
            || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) { buffering = what == MediaPlayer.MEDIA_INFO_BUFFERING_START; sample(true, false); } return false; });
        // The ticker stops and focus is released, but the player is kept so the page can seek or
        // replay.
        current.setOnCompletionListener(mediaPlayer -> { if (player != mediaPlayer) return; paused = true; status = "ended"; main.removeCallbacks(ticker); abandonFocus(); sample(true, false); });
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        current.setOnErrorListener((mediaPlayer, what, extra) -> { if (player == mediaPlayer) failPlayback("音频加载失败，请重新请求歌曲或检查登录状态。"); return true; });
        // Request headers carry the WebView's cookies and user agent. A song stream without the
        // cafe_netease cookie fails here without sending any request.
        try { Map<String, String> headers = AudioRequestHeaders.create(uri.toString(), origin, cookieOrigin -> CookieManager.getInstance().getCookie(cookieOrigin));
            headers.put("User-Agent", web.getSettings().getUserAgentString());
            if (uri.getPath().matches("/api/drive/netease/song/[0-9]{1,20}/stream") && !headers.getOrDefault("Cookie", "").contains("cafe_netease=")) {
                failPlayback("网易云登录状态不可读取，请重新登录后播放。");
            return; }
            // The 45-second timeout fails playback only if this same player is still unprepared
            // when it fires.
            current.setDataSource(this, uri, headers); current.prepareAsync(); prepareTimeout = () -> { if (player == current && !ready) failPlayback("音频加载超时，请点击重新请求歌曲。"); }; main.postDelayed(prepareTimeout, 45_000); }
        catch (Exception ignored) { failPlayback("无法读取音频，请重新请求歌曲。"); } }
    private void cancelPrepareTimeout() { if (prepareTimeout != null) { main.removeCallbacks(prepareTimeout); prepareTimeout = null; } }
    /**
     * player is cleared before reset and release, so the instance's listeners fail their identity
     * check. track is kept so the page still receives the error.
     */
    private void failPlayback(String message) { cancelPrepareTimeout(); main.removeCallbacks(ticker); MediaPlayer current = player; player = null; if (current != null) { current.reset(); current.release(); }
        ready = false; paused = true; buffering = false; status = "error"; error = message; abandonFocus(); sample(true, false); }
    /**
     * A duckable loss lowers the volume and a gain restores it. Any other change, such as a
     * permanent or transient loss, marks focus lost and pauses.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> { if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) { ducked = true; applyVolume(); }
        else if (change == AudioManager.AUDIOFOCUS_GAIN) { ducked = false; applyVolume(); } else { focusHeld = false; pause(); } };
    /**
     * A held focus is reused. Otherwise a new request is built and kept so abandonFocus can
     * release exactly that request.
     */
    private boolean requestFocus() { if (focusHeld) return true; focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        .setOnAudioFocusChangeListener(focus, main).build(); focusHeld = audio.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; return focusHeld; }
    /**
     * Releasing focus also clears ducking, so the next play starts at full level.
     */
    private void abandonFocus() { if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest); focusHeld = false; ducked = false; }
    /**
     * For example, volume 0.5 while ducked gives 0.1 on both channels. A player in a bad state is
     * skipped silently.
     */
    private void applyVolume() { try { if (player != null) { float level = volume * (ducked ? .2f : 1f); player.setVolume(level, level); } } catch (IllegalStateException ignored) {} }
    /**
     * Playing needs a prepared player and granted focus. A refusal only reports an error and
     * leaves status unchanged. Success restarts the one-second ticker.
     */
    private void play() { if (player == null || !ready) return; ensureForeground(); if (!requestFocus()) { error = "其他应用正在使用音频，请稍后重试。"; sample(true, false); return; }
        try { player.start(); paused = false; status = "playing"; error = ""; sample(true, false); main.removeCallbacks(ticker); main.postDelayed(ticker, 1000); }
        catch (IllegalStateException ignored) { error = "无法恢复播放，请重新选择歌曲。"; sample(true, false); } }
    /**
     * Acts only on a playing, prepared player, and releases focus so other apps can resume.
     */
    private void pause() { if (player != null && ready && !paused) try { player.pause(); paused = true; status = "paused"; main.removeCallbacks(ticker); abandonFocus(); sample(true, false); } catch (IllegalStateException ignored) {} }
    /**
     * Returns to idle but keeps track, title and error. It pushes no update itself; callers do
     * that.
     */
    private void releasePlayer() { cancelPrepareTimeout(); main.removeCallbacks(ticker); if (player != null) { player.reset(); player.release(); player = null; } ready = false; paused = true;
        buffering = false; status = "idle"; abandonFocus(); }
    /**
     * Nothing is sent until a track exists and the WebView is alive. Before preparation it reports
     * startPosition and a duration of 0. buffered converts percent to seconds: 40% of 250 s is
     * 100. paint is true when forced, or while visible on every fifth unforced sample, so the
     * one-second ticker repaints every five seconds.
     */
    private void sample(boolean force, boolean seeked) { if (track.isEmpty() || web == null) return;
        try { double position = ready && player != null ? player.getCurrentPosition() / 1000.0 : startPosition, duration = ready && player != null ? player.getDuration() / 1000.0 : 0;
            js("window.CafeAndroidAudio?.receive(" + new JSONObject().put("track", track).put("position", position).put("duration", duration)
                .put("paused", paused).put("buffering", buffering).put("ready", ready).put("status", status).put("buffered", bufferPercent * duration / 100)
                .put("paint", force || visible && ++ticks % 5 == 0).put("seeked", seeked).put("error", error) + ")");
            // Forced samples also update the session and, while foreground, the notification. The
            // state priority is error, then paused, then buffering, then playing, with speed 0
            // when paused.
            if (force) { session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist).putLong(MediaMetadata.METADATA_KEY_DURATION, (long) (duration * 1000)).build());
                session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP)
                    .setState(status.equals("error") ? PlaybackState.STATE_ERROR : paused ? PlaybackState.STATE_PAUSED : buffering ? PlaybackState.STATE_BUFFERING : PlaybackState.STATE_PLAYING, (long) (position * 1000), paused ? 0 : 1).build());
                if (foreground) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(101, notification()); }
        } catch (Exception ignored) {} }
    /**
     * The ticker stops rescheduling itself once playback is paused, unprepared or released.
     */
    private final Runnable ticker = new Runnable() { @Override public void run() { if (player == null || paused || !ready) return; sample(false, false); main.postDelayed(this, 1000); } };
    /**
     * Download polling runs every two seconds only while the page is visible and downloads()
     * reports something still in progress.
     */
    private final Runnable downloadTicker = new Runnable() { @Override public void run() { if (!visible) return;
        if (downloads()) main.postDelayed(this, 2000); } };
    /**
     * Pauses when audio is about to move to the speaker, such as when headphones are unplugged.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() { @Override public void onReceive(Context ignored, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) pause(); } };
    private final BroadcastReceiver downloaded = new BroadcastReceiver() { @Override public void onReceive(Context ignored, Intent intent) { downloads(); } };
    /**
     * Distinct request codes keep the three action intents from replacing each other. They arrive
     * in onStartCommand as transport actions.
     */
    private PendingIntent controlIntent(String action, int request) { return PendingIntent.getService(this, request, new Intent(this, PlaybackService.class).setAction(action), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }
    /**
     * The text shows the error first, then the artist, then the play state. The notification can
     * only be swiped away while paused.
     */
    private android.app.Notification notification() { PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new android.app.Notification.Builder(this, channel).setSmallIcon(R.drawable.ic_wave).setContentTitle(title).setContentText(!error.isEmpty() ? "播放失败，请在应用中重试" : artist.isEmpty() ? (paused ? "已暂停" : "正在播放") : artist)
            .setContentIntent(open).setOnlyAlertOnce(true).setShowWhen(false).setOngoing(!paused).setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
            .addAction(new android.app.Notification.Action.Builder(android.R.drawable.ic_media_previous, "上一首", controlIntent("previous", 1)).build())
            .addAction(new android.app.Notification.Action.Builder(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause, paused ? "播放" : "暂停", controlIntent(paused ? "play" : "pause", 2)).build())
            .addAction(new android.app.Notification.Action.Builder(android.R.drawable.ic_media_next, "下一首", controlIntent("next", 3)).build())
            .setStyle(new android.app.Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2)).build(); }
    /**
     * Starting the service as a started service keeps it alive after clients unbind, then
     * startForeground gives it the media-playback type on API 29+. The foreground flag makes later
     * calls no-ops.
     */
    private void ensureForeground() { if (foreground) return; startForegroundService(new Intent(this, PlaybackService.class));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(101, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); else startForeground(101, notification());
        foreground = true; }
    /**
     * A ready local player that is not following handles play, pause and stop itself, with stop
     * mapped to pause. next, previous and all other cases go to the page.
     */
    private void transport(String action) { if (!following && player != null && ready) { if (action.equals("play")) { play(); return; }
        if (action.equals("pause") || action.equals("stop")) { pause(); return; } } js("window.CafeEink?.transport(" + JSONObject.quote(action) + ")"); }
    /**
     * Forwards the activity's folder-picker result to the music library.
     */
    void musicFolderPicked(Intent intent) { musicLibrary.picked(intent); }
    /**
     * Scripts are dropped, not queued, until the page has finished loading.
     */
    private void js(String script) { if (web != null && pageLoaded) web.evaluateJavascript(script, null); }
    /**
     * The base context is switched to the activity so WebView dialogs and pickers get a window.
     * The view is moved only when it sits under a different parent.
     */
    public void attach(MainActivity owner, FrameLayout parent) { activity = owner; context.setBaseContext(owner);
        if (web.getParent() != parent) { if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            parent.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); } }
    /**
     * Only the currently attached activity can detach, so a late call from an old activity after a
     * new one attached does nothing.
     */
    public void detach(MainActivity owner) { if (activity != owner) return; if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web); activity = null; context.setBaseContext(this); }
    /**
     * Visibility controls paint throttling and download polling. Becoming visible forces a full
     * sample and restarts polling at once.
     */
    public void active(boolean value) { visible = value; js("window.CafeEink?.active(" + value + ")"); if (value) { sample(true, false); main.removeCallbacks(downloadTicker); main.post(downloadTicker); }
        else main.removeCallbacks(downloadTicker); }
    public boolean volumePaging() { return getSharedPreferences("wave", MODE_PRIVATE).getBoolean("volumePaging", false); }
    public void page(int direction) { js("window.CafeEink?.page(" + direction + ")"); }
    public void back() { js("window.CafeEink?.back()"); }
    private String version() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) { return ""; } }
    /**
     * Only http, https and mailto links open, and only when an activity can start them. A missing
     * handler gives a toast and returns false.
     */
    private boolean external(Uri uri) { if (activity == null || !Arrays.asList("https", "http", "mailto").contains(uri.getScheme())) return false;
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); return true; }
        catch (Exception ignored) { Toast.makeText(this, "没有可打开此链接的应用", Toast.LENGTH_SHORT).show(); return false; } }
    /**
     * The probe runs off the main thread with five-second timeouts and no redirects or caching,
     * and reports the HTTP status. Negative codes mark a timeout, an unknown host, a TLS failure
     * or another error. ok is true only for 200 or 401 with a JSON content type.
     */
    private void diagnoseNetwork() { String host = origin; new Thread(() -> { int code = -1; boolean http = false, json = false;
        HttpsURLConnection connection = null; try { connection = (HttpsURLConnection) new URL(host + "/api/drive/netease/session").openConnection();
            connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            code = connection.getResponseCode(); http = true; json = (code == 200 || code == 401)
                && String.valueOf(connection.getContentType()).contains("json"); }
        catch (SocketTimeoutException ignored) { code = -7; } catch (UnknownHostException ignored) { code = -105; }
        catch (SSLException ignored) { code = -107; } catch (Exception ignored) { code = -2; }
        finally { if (connection != null) connection.disconnect(); }
        String result = "{kind:'probe',code:" + code + ",http:" + http + ",ok:" + json + "}";
        // Drop the result if the site was switched while the probe ran.
        main.post(() -> { if (origin.equals(host))
            js("window.CafeRadioNetworkDiagnostics?.receiveNative(" + result + ")"); }); }, "wave-network-probe").start(); }
    /**
     * Names not listed are ignored.
     */
    private void command(String name) {
        switch (name) {
            case "about" -> js("window.CafeRadioChrome?.openAbout()");
            case "fullscreen" -> { if (activity != null) activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }
            case "background" -> { if (activity != null) activity.moveTaskToBack(true); }
            // The cache clear always reports zero removed, and the size query always reports
            // ok:false.
            case "cache-clear" -> { web.clearCache(true); js("window.CafeRadioCacheControls?.receiveNative({action:'clear',ok:true,removed:0})"); }
            case "cache-size" -> js("window.CafeRadioCacheControls?.receiveNative({action:'size',ok:false})");
            // A reload releases the player and blocks js() until the page reports finished or
            // ready again.
            case "downloads-list" -> downloads(); case "reload" -> { releasePlayer(); pageLoaded = false; web.reload(); }
            case "network-probe" -> diagnoseNetwork();
            // Choosing a site releases the player, stores the new origin and loads the page from
            // it. Any probe still running for the old origin drops its result.
            case "site" -> { if (activity != null) new AlertDialog.Builder(activity).setTitle("连接站点").setItems(
                new String[] { "普通站点 · dopawave.example", "IPv6 站点" }, (dialog, which) -> { releasePlayer(); origin = which == 0 ? "https://dopawave.example" : "https://ipv6.dopawave.example:1984";
                getSharedPreferences("wave", MODE_PRIVATE).edit().putString("origin", origin).apply(); pageLoaded = false; web.loadUrl(origin + "/netease.html"); }).setNegativeButton("取消", null).show(); }
            case "state" -> active(visible);
            // Quitting removes the notification, finishes the activity and stops the service.
            case "quit" -> { releasePlayer(); stopForeground(STOP_FOREGROUND_REMOVE); foreground = false; if (activity != null) activity.finish(); stopSelf(); }
            default -> {}
        }
    }
    /**
     * Songs and playlists need a numeric id and an allowed quality level, shares need a 24-hex id
     * and a token, and sync files need a 32-hex id and account. Any other item throws. single
     * drops the /file part, and a playlist is saved as a zip.
     */
    private long download(JSONObject item) throws Exception { String kind = item.optString("kind"), id = item.optString("id"), path;
        if ((kind.equals("song") || kind.equals("playlist")) && id.matches("[0-9]{1,20}")) { String level = item.optString("level", "standard");
            if (!Arrays.asList("standard", "higher", "exhigh", "lossless", "hires", "jyeffect", "sky", "jymaster").contains(level)) throw new SecurityException();
            path = "/api/drive/netease/" + kind + "/" + id + "/download?level=" + level; }
        else if (kind.equals("record") && id.matches("[a-f0-9]{24}") && item.optString("token").matches("[A-Za-z0-9_-]{20,80}"))
            path = "/api/drive/share/" + item.getString("token") + (item.optBoolean("single") ? "" : "/file/" + id) + "?download=1";
        else if (kind.equals("dopasyn") && id.matches("[a-f0-9]{32}") && item.optString("account").matches("[a-f0-9]{32}")) path = "/ws/dopasyn/files/" + id + "?download=1";
        else throw new SecurityException(); String url = origin + path;
        long downloadId = enqueue(url, item.optString("title", "歌曲"), kind.equals("playlist") ? "application/zip" : "application/octet-stream",
            kind.equals("dopasyn") ? item.optString("account") : "", item.optBoolean("batch"));
        // The item is stored under its download id, with the origin, so the list and retry can
        // rebuild it later.
        if (downloadId > 0) { item.put("origin", origin); getSharedPreferences("download-items", MODE_PRIVATE).edit().putString(String.valueOf(downloadId), item.toString()).apply(); downloads(); }
        return downloadId; }

    private long enqueue(String url, String name, String mime) { return enqueue(url, name, mime, "", false); }
    /**
     * Pruning runs first and throws when full, which is caught and returns -1. The name has
     * control and path characters replaced with "_", is cut to 120 characters and gets a
     * millisecond prefix: "a/b" becomes "<millis>-a_b.audio". The notification title keeps the
     * unsanitized name.
     */
    private long enqueue(String url, String name, String mime, String account, boolean batch) { try {
            pruneDownloadRows(); String safe = name.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "_");
            safe = safe.length() > 120 ? safe.substring(0, 120) : safe;
            String file = System.currentTimeMillis() + "-" + safe; if (!file.contains(".")) file += mime.equals("application/zip") ? ".zip" : ".audio";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setTitle(name).setDescription("DopaWave 下载")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, file);
            // The download carries the WebView cookies and page referer, plus the account header
            // for sync files.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie); request.addRequestHeader("Referer", origin + "/netease.html");
            request.addRequestHeader("X-Cafe-Netease", "1"); if (!account.isEmpty()) request.addRequestHeader("X-Dopa-Account", account);
            long downloadId = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            // The stored file name is what the list shows and what openDownload resolves.
            getSharedPreferences("downloads", MODE_PRIVATE).edit().putString(String.valueOf(downloadId), file).apply();
            downloads(); main.removeCallbacks(downloadTicker); main.postDelayed(downloadTicker, 2000);
            if (!batch) Toast.makeText(this, "已加入本地下载", Toast.LENGTH_SHORT).show();
            return downloadId;
        } catch (Exception ignored) { Toast.makeText(this, "下载未完成，请重试或清理下载任务", Toast.LENGTH_LONG).show(); return -1; } }
    // Once 200 rows are stored, drops the oldest finished or failed one; if none can go, the new download is refused.
    private void pruneDownloadRows() { Map<String, ?> downloads = getSharedPreferences("downloads", MODE_PRIVATE).getAll();
        // Ids are tried in numeric order. A row DownloadManager no longer knows counts as failed
        // and is removed. One removal per call keeps the store at 200.
        if (downloads.size() < 200) return; DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        ArrayList<String> ids = new ArrayList<>(downloads.keySet()); ids.sort(Comparator.comparingLong(Long::parseLong));
        for (String stored : ids) { try (Cursor row = manager.query(new DownloadManager.Query().setFilterById(Long.parseLong(stored)))) {
            int status = row.moveToFirst() ? row.getInt(row.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;
            if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL) {
                getSharedPreferences("downloads", MODE_PRIVATE).edit().remove(stored).apply();
                getSharedPreferences("download-items", MODE_PRIVATE).edit().remove(stored).apply(); return;
            }
        } }
        throw new IllegalStateException(); }

    /**
     * The list joins both preference files with DownloadManager rows. Ids unknown to
     * DownloadManager and rows that fail to read are skipped. The return value, true while
     * anything is still downloading, keeps downloadTicker running.
     */
    private boolean downloads() {
        JSONArray rows = new JSONArray(); Map<String, ?> downloads = getSharedPreferences("downloads", MODE_PRIVATE).getAll();
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE); boolean active = false;
        for (String id : downloads.keySet()) { try (Cursor row = manager.query(new DownloadManager.Query().setFilterById(Long.parseLong(id)))) {
            if (!row.moveToFirst()) continue; int status = row.getInt(row.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)); String state = status == DownloadManager.STATUS_SUCCESSFUL ? "completed"
                : status == DownloadManager.STATUS_FAILED ? "failed" : "downloading"; active |= state.equals("downloading");
            JSONObject descriptor = new JSONObject(getSharedPreferences("download-items", MODE_PRIVATE).getString(id, "{}"));
            JSONObject value = new JSONObject().put("id", id).put("title", downloads.get(id)).put("filename", downloads.get(id))
                .put("kind", descriptor.optString("kind", "song")).put("songId", "song".equals(descriptor.optString("kind")) ? descriptor.optString("id") : "")
                .put("level", descriptor.optString("level")).put("account", "dopasyn".equals(descriptor.optString("kind")) ? descriptor.optString("account") : "")
                .put("origin", descriptor.optString("origin")).put("batch", descriptor.optBoolean("batch")).put("state", state)
                .put("received", row.getLong(row.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)))
                .put("total", row.getLong(row.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
            if (state.equals("failed")) value.put("error", "下载失败，请检查网络后重新下载。"); rows.put(value);
        } catch (Exception ignored) {} }
        js("window.CafeRadioDownloads?.receive(" + rows + ")"); return active; }
    /**
     * Only ids already stored are acted on, and a non-numeric id fails silently. A retry removes
     * the old entry only after the new download has been queued.
     */
    private void downloadControl(String id, String action) { try { DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE); long downloadId = Long.parseLong(id);
        if (!getSharedPreferences("downloads", MODE_PRIVATE).contains(id)) return; if (action.equals("reveal")) openDownload(id);
        else if (action.equals("cancel")) { manager.remove(downloadId); getSharedPreferences("downloads", MODE_PRIVATE).edit().remove(id).apply(); downloads(); }
        else if (action.equals("retry")) { String source = getSharedPreferences("download-items", MODE_PRIVATE).getString(id, null);
            if (source != null) { if (download(new JSONObject(source)) <= 0) return; manager.remove(downloadId);
                getSharedPreferences("downloads", MODE_PRIVATE).edit().remove(id).apply(); getSharedPreferences("download-items", MODE_PRIVATE).edit().remove(id).apply(); }
            else Toast.makeText(this, "请从原歌曲或附件重新发起下载。", Toast.LENGTH_LONG).show(); }
        } catch (Exception ignored) {} }
    /**
     * The file is opened through a content URI built from the stored file name, granting read
     * access to the app picked in the chooser.
     */
    private void openDownload(String id) { String name = getSharedPreferences("downloads", MODE_PRIVATE).getString(id, null);
        if (name == null || activity == null) return; Uri uri = new Uri.Builder().scheme("content")
            .authority("lol.lishu.dopawave.eink.downloads").appendPath(name).build();
        try { Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, getContentResolver().getType(uri))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(Intent.createChooser(open, "打开下载文件")); }
        catch (Exception ignored) { Toast.makeText(this, "没有可打开此文件的应用", Toast.LENGTH_SHORT).show(); } }

    @Override public IBinder onBind(Intent intent) { return binder; }
    /**
     * Notification actions arrive here as intent actions and go to transport(). The service is not
     * restarted by the system if killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { if (intent != null && intent.getAction() != null) transport(intent.getAction()); return START_NOT_STICKY; }
    /**
     * All pending handler work is cancelled before the player is released. The WebView is detached
     * from any parent before it is destroyed.
     */
    @Override public void onDestroy() { audio.unregisterAudioDeviceCallback(outputChanges); musicLibrary.close(); main.removeCallbacksAndMessages(null); releasePlayer(); session.release(); unregisterReceiver(noisy); unregisterReceiver(downloaded);
        if (web != null) { if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web); web.destroy(); web = null; } super.onDestroy(); }
}
