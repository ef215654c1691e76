package lol.lishu.dopawave.eink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.webkit.CookieManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

/** The page's download messages, the download list and the provider that opens a finished file. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = { Host.RecordingWebView.class, Host.FileChooserResult.class })
public class DownloadTest {
    private final Host host = new Host(null);
    private String download(String item) { return host.send("{\"action\":\"download\",\"item\":" + item + "}"); }
    private ShadowDownloadManager.ShadowRequest request(long id) { return shadowOf(shadowOf(host.downloads).getRequest(id)); }
    /** The rows of the last list that the page received. */
    private JSONArray rows() throws Exception { List<String> scripts = Host.drain(); String last = scripts.get(scripts.size() - 1);
        assertTrue(last.startsWith("window.CafeRadioDownloads?.receive(")); return new JSONArray(last.substring(35, last.length() - 1)); }
    private void control(long id, String control) { host.send("{\"action\":\"download-control\",\"id\":\"" + id + "\",\"control\":\"" + control + "\"}"); }

    @Test public void aSongIsQueuedWithTheSiteHeadersAndASafeName() throws Exception {
        host.load(); CookieManager.getInstance().setCookie(host.origin, "cafe_netease=signed-in");
        assertEquals("{\"ok\":true}", download("{\"kind\":\"song\",\"id\":\"186016\",\"level\":\"lossless\",\"title\":\"A/B: C\"}"));
        ShadowDownloadManager.ShadowRequest song = request(1);
        assertEquals(host.origin + "/api/drive/netease/song/186016/download?level=lossless", song.getUri().toString());
        assertEquals(List.of(Pair.create("Cookie", "cafe_netease=signed-in"), Pair.create("Referer", host.page()), Pair.create("X-Cafe-Netease", "1")), song.getRequestHeaders());
        assertTrue(song.getDestination().getLastPathSegment().matches("[0-9]+-A_B_ C\\.audio"));
        JSONObject row = rows().getJSONObject(0); assertEquals("downloading", row.getString("state")); assertEquals("186016", row.getString("songId"));
        assertTrue(download("{\"kind\":\"song\",\"id\":\"18a\"}").startsWith("{\"ok\":false"));
        assertTrue(download("{\"kind\":\"song\",\"id\":\"1\",\"level\":\"best\"}").startsWith("{\"ok\":false"));
        download("{\"kind\":\"record\",\"id\":\"" + "a".repeat(24) + "\",\"token\":\"" + "T".repeat(20) + "\"}");
        assertEquals(host.origin + "/api/drive/share/" + "T".repeat(20) + "/file/" + "a".repeat(24) + "?download=1", request(2).getUri().toString());
        download("{\"kind\":\"dopasyn\",\"id\":\"" + "b".repeat(32) + "\",\"account\":\"" + "c".repeat(32) + "\"}");
        assertEquals(host.origin + "/ws/dopasyn/files/" + "b".repeat(32) + "?download=1", request(3).getUri().toString());
        assertTrue(request(3).getRequestHeaders().contains(Pair.create("X-Dopa-Account", "c".repeat(32))));
        assertEquals("c".repeat(32), rows().getJSONObject(2).getString("account"));
    }

    @Test public void finishedAndFailedDownloadsReachThePage() throws Exception {
        host.load(); download("{\"kind\":\"playlist\",\"id\":\"7\"}"); download("{\"kind\":\"song\",\"id\":\"8\"}");
        request(1).setStatus(DownloadManager.STATUS_SUCCESSFUL); request(1).setBytesSoFar(2048); request(1).setTotalSize(2048);
        request(2).setStatus(DownloadManager.STATUS_FAILED); Host.drain();
        host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L)); Host.idle();
        JSONArray rows = rows(); JSONObject done = rows.getJSONObject(0), failed = rows.getJSONObject(1);
        assertEquals("completed", done.getString("state")); assertEquals(2048, done.getLong("total")); assertTrue(done.getString("filename").endsWith(".zip"));
        assertEquals("failed", failed.getString("state")); assertTrue(failed.has("error"));
    }

    @Test public void revealOpensTheFileThroughTheProviderCancelAndRetry() throws Exception {
        host.load(); download("{\"kind\":\"song\",\"id\":\"9\",\"title\":\"tune\"}"); request(1).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File file = new File(request(1).getDestination().getPath()); file.getParentFile().mkdirs(); Files.writeString(file.toPath(), "audio bytes");
        control(1, "reveal"); Intent open = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = open.getData(); assertEquals("lol.lishu.dopawave.eink.downloads", uri.getAuthority()); assertEquals("audio/*", open.getType());
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) { assertEquals("audio bytes", new String(in.readAllBytes())); }
        try (Cursor row = host.app.getContentResolver().query(uri, null, null, null, null)) { assertTrue(row.moveToFirst());
            assertEquals(11, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE))); }
        try { host.app.getContentResolver().openInputStream(Uri.parse("content://lol.lishu.dopawave.eink.downloads/missing.audio")); throw new AssertionError(); }
        catch (java.io.FileNotFoundException expected) {}
        control(1, "retry"); ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); JSONArray rows = rows(); assertEquals(1, rows.length()); assertEquals("2", rows.getJSONObject(0).getString("id"));
        control(2, "cancel"); assertEquals(0, rows().length());
    }

    @Test public void theWebViewQueuesOnlyShareAndDopasynLinksOnTheSite() {
        shadowOf(host.web).getDownloadListener().onDownloadStart("https://elsewhere.example/api/drive/share/" + "T".repeat(20), "", "", "audio/mpeg", 1);
        assertEquals(1, shadowOf(host.downloads).getRequestCount());
        shadowOf(host.web).getDownloadListener().onDownloadStart(host.origin + "/api/drive/share/" + "T".repeat(20), "", "attachment; filename=\"a.mp3\"", "audio/mpeg", 1);
        assertEquals(2, shadowOf(host.downloads).getRequestCount()); assertTrue(request(1).getDestination().getPath().endsWith("-a.mp3"));
    }
}
