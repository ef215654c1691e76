package lol.lishu.dopawave.eink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity around the service, and the jobs that PlaybackService holds whole. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = { Host.RecordingWebView.class, Host.FileChooserResult.class })
public class AppTest {
    private final Host host = new Host(null);

    @Test public void openingShowsThePageAndTellsItWhetherItIsVisible() throws Exception {
        WebResourceResponse page = host.load();
        assertEquals(host.frame(), host.web.getParent());
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getData().readAllBytes().length > 1000);
        assertTrue(Host.drain().contains("window.CafeEink?.active(true)"));
        host.controller.pause(); assertTrue(Host.drain().contains("window.CafeEink?.active(false)"));
        host.send("{\"action\":\"command\",\"name\":\"state\"}"); assertEquals("window.CafeEink?.active(false)", Host.drain().get(0));
        host.controller.destroy(); assertNull(host.web.getParent());
    }

    private boolean press(int code) { return host.activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)); }

    @Test public void volumeKeysTurnPagesOnlyWhilePagingIsOnAndBackGoesToThePage() {
        host.load(); Host.drain();
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("{\"ok\":true,\"volumePaging\":true}", host.send("{\"action\":\"preferences\",\"volumePaging\":true}"));
        assertEquals("{\"ok\":true,\"volumePaging\":true}", host.send("{\"action\":\"preferences\"}"));
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN)); assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP)); assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("window.CafeEink?.page(1)", "window.CafeEink?.page(-1)", "window.CafeEink?.back()"), Host.drain());
    }

    @Test public void confirmIsAnsweredFromTheDialog() {
        boolean[] answer = new boolean[1]; JsResult result = new JsResult(done -> answer[0] = done.getResult());
        shadowOf(host.web).getWebChromeClient().onJsConfirm(host.web, host.page(), "删除？", result);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog(); assertEquals("删除？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Host.idle(); assertTrue(answer[0]);
    }

    @Test public void fileChooserRoundTrip() {
        Uri[][] picked = new Uri[1][]; Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        assertTrue(shadowOf(host.web).getWebChromeClient().onShowFileChooser(host.web, value -> picked[0] = value, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; } @Override public String[] getAcceptTypes() { return new String[] { "*/*" }; }
            @Override public boolean isCaptureEnabled() { return false; } @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; } @Override public Intent createIntent() { return pick; } }));
        Uri file = Uri.parse("content://files/1");
        shadowOf(host.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);
    }

    @Test public void refreshCoversThePageInBlackForAMoment() {
        host.load(); host.send("{\"action\":\"refresh\"}");
        View cover = host.frame().getChildAt(1); assertEquals(0xff000000, ((ColorDrawable) cover.getBackground()).getColor());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); assertEquals(1, host.frame().getChildCount());
    }

    @Test public void fullscreenBackgroundAndQuitCommands() {
        host.load(); host.send("{\"action\":\"command\",\"name\":\"fullscreen\"}");
        int flags = host.activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        host.send("{\"action\":\"command\",\"name\":\"background\"}"); assertTrue(shadowOf(host.activity).isTaskMovedToBack());
        host.send("{\"action\":\"command\",\"name\":\"quit\"}"); assertTrue(host.activity.isFinishing()); assertTrue(shadowOf(host.service).isStoppedBySelf());
    }
}
