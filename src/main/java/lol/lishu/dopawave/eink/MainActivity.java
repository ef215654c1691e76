package lol.lishu.dopawave.eink;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * The launcher activity: a bare frame that PlaybackService's WebView is attached to while the
 * activity lives, so the page survives the activity.
 */
public final class MainActivity extends Activity {
    static final int PICK_FILE = 1, PICK_FOLDER = 2;
    private final Handler main = new Handler(Looper.getMainLooper());
    private FrameLayout frame;
    private PlaybackService service;
    private boolean resumed;
    private ValueCallback<Uri[]> fileCallback;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) { service = ((PlaybackService.LocalBinder) binder).getService();
            service.attach(MainActivity.this, frame); if (resumed) service.active(true); }
        @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    };

    @Override protected void onCreate(Bundle state) { super.onCreate(state); frame = new FrameLayout(this); frame.setBackgroundColor(Color.WHITE); setContentView(frame);
        Intent intent = new Intent(this, PlaybackService.class); startService(intent); bindService(intent, connection, BIND_AUTO_CREATE); }
    @Override protected void onResume() { super.onResume(); resumed = true; if (service != null) service.active(true); }
    @Override protected void onPause() { resumed = false; if (service != null) service.active(false); super.onPause(); }
    @Override protected void onDestroy() { if (service != null) service.detach(this); unbindService(connection); service = null; super.onDestroy(); }
    /**
     * Volume keys turn pages only while paging is on; otherwise they keep their usual effect. The
     * back key is left to the page.
     */
    @Override public boolean onKeyDown(int code, KeyEvent event) { if (service != null) {
            if (code == KeyEvent.KEYCODE_BACK) { service.back(); return true; }
            if ((code == KeyEvent.KEYCODE_VOLUME_DOWN || code == KeyEvent.KEYCODE_VOLUME_UP) && service.volumePaging()) {
                service.page(code == KeyEvent.KEYCODE_VOLUME_DOWN ? 1 : -1); return true; } }
        return super.onKeyDown(code, event); }
    boolean chooseFile(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        try { startActivityForResult(params.createIntent(), PICK_FILE); fileCallback = callback; }
        catch (ActivityNotFoundException ignored) { callback.onReceiveValue(null); }
        return true; }
    /**
     * The e-ink full refresh: a black cover over the whole page, removed shortly after, makes the
     * panel redraw everything.
     */
    void refreshPaper() { View cover = new View(this); cover.setBackgroundColor(Color.BLACK); frame.addView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        main.postDelayed(() -> frame.removeView(cover), 250); }
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data);
        if (request == PICK_FILE && fileCallback != null) { fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); fileCallback = null; }
        else if (request == PICK_FOLDER && service != null) service.musicFolderPicked(result == RESULT_OK ? data : null); }
}
