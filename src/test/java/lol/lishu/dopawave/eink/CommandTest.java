package lol.lishu.dopawave.eink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's commands, links, the bridge's gate and the WebView's navigation rules. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = { Host.RecordingWebView.class, Host.FileChooserResult.class })
public class CommandTest {
    private final Host host = new Host(null);
    private String command(String name) { return host.send("{\"action\":\"command\",\"name\":\"" + name + "\"}"); }
    private Intent started() { return shadowOf(host.activity).getNextStartedActivity(); }

    @Test public void commandsReachThePage() {
        host.load(); Host.drain();
        command("about"); command("downloads-list"); command("cache-clear"); command("cache-size");
        assertEquals(List.of("window.CafeRadioChrome?.openAbout()", "window.CafeRadioDownloads?.receive([])",
            "window.CafeRadioCacheControls?.receiveNative({action:'clear',ok:true,removed:0})",
            "window.CafeRadioCacheControls?.receiveNative({action:'size',ok:false})"), Host.drain());
        assertTrue(shadowOf(host.web).wasClearCacheCalled());
        command("reload"); assertEquals(1, shadowOf(host.web).getReloadInvocations());
        command("about"); assertTrue("scripts wait for the reloaded page", Host.drain().isEmpty());
    }

    @Test public void siteSwitchStoresTheOriginAndLoadsItsPage() {
        host.load(); command("site");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog(); shadowOf(dialog).clickOnItem(1); Host.idle();
        String ipv6 = "https://ipv6.dopawave.example:1984";
        assertEquals(ipv6, host.app.getSharedPreferences("wave", 0).getString("origin", null));
        assertEquals(ipv6 + "/netease.html", shadowOf(host.web).getLastLoadedUrl());
        assertNull("the old page is no longer answered", host.send("{\"action\":\"ready\"}"));
        assertEquals("{\"ok\":true}", host.prompt(ipv6 + "/netease.html", "DopaWave:{\"action\":\"ready\"}"));
    }

    @Test public void linksOpenOutsideOnlyWhenSafe() {
        assertEquals("{\"ok\":true}", host.send("{\"action\":\"open-link\",\"url\":\"https://music.example/a\"}"));
        assertEquals("https://music.example/a", started().getDataString());
        for (String url : new String[] { "javascript:alert(1)", "https://user@music.example/", "https://music.example/" + "a".repeat(1500) })
            assertEquals("{\"ok\":false}", host.send("{\"action\":\"open-link\",\"url\":\"" + url + "\"}"));
        assertNull(started());
        assertEquals("{\"ok\":true}", host.send("{\"action\":\"update-download\",\"version\":\"1.2.30\"}"));
        assertEquals(host.origin + "/downloads/DopaWave-Eink-1.2.30.apk", started().getDataString());
        assertTrue(host.send("{\"action\":\"update-download\",\"version\":\"1.2/../3\"}").startsWith("{\"ok\":false,\"error\":"));
    }

    @Test public void theBridgeAnswersOnlyThePage() {
        assertNull(host.prompt(host.origin + "/netease.html?x", "DopaWave:{\"action\":\"ready\"}"));
        assertNull(host.prompt(host.page(), "{\"action\":\"ready\"}"));
        assertNull(host.send("{\"action\":\"ready\",\"pad\":\"" + "a".repeat(12_000) + "\"}"));
        assertEquals("{\"ok\":false}", host.send("{\"action\":\"unknown\"}"));
        assertEquals("{\"ok\":false,\"error\":\"操作未完成，请重试。\"}", host.send("not json"));
    }

    @Test public void onlyThePageStaysInTheWebView() {
        WebViewClient client = shadowOf(host.web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(host.web, Host.request(host.page(), true, false)));
        assertFalse(client.shouldOverrideUrlLoading(host.web, Host.request("about:blank", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(host.web, Host.request("https://elsewhere.example/", false, false))); assertNull(started());
        assertTrue(client.shouldOverrideUrlLoading(host.web, Host.request("https://elsewhere.example/", true, false)));
        assertEquals("https://elsewhere.example/", started().getDataString());
        WebResourceResponse script = client.shouldInterceptRequest(host.web, Host.request(host.origin + "/app.js", true, false));
        assertEquals(403, script.getStatusCode());
        assertNull(client.shouldInterceptRequest(host.web, Host.request(host.origin + "/app.js", false, false)));
        assertNull(client.shouldInterceptRequest(host.web, Host.request(host.origin + "/api/drive/netease/session", true, false)));
    }
}
