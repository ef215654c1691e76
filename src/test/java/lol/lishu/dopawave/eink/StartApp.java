package lol.lishu.dopawave.eink;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start here: Robolectric is the host, and this launcher does the host's part (see
 * Host), then plays the lines of the file named by -Dscript and prints what each does. Run by the
 * README's start command, not by the plain test command.
 */
@RunWith(RobolectricTestRunner.class) @Config(shadows = { Host.RecordingWebView.class, Host.FileChooserResult.class })
public class StartApp {
    @Test public void start() throws Exception { Host host = new Host(System.getProperty("origin"));
        WebResourceResponse page = host.load(); System.out.println("page " + host.page() + ": " + (page.getStatusCode() == 0 ? 200 : page.getStatusCode()) + " " + page.getMimeType() + " "
            + page.getData().readAllBytes().length + " bytes"); print();
        for (String line : Files.readAllLines(Path.of(System.getProperty("script")))) { if (line.isBlank()) continue; line = line.replace("${origin}", host.origin);
            System.out.println("> " + line); String[] words = line.split(" ");
            if (line.startsWith("DopaWave:")) System.out.println("reply " + host.prompt(host.page(), line));
            else if (words[0].equals("key")) { int code = KeyEvent.keyCodeFromString("KEYCODE_" + words[1]);
                host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)); }
            else if (words[0].equals("notify")) host.service.onStartCommand(new Intent(host.app, PlaybackService.class).setAction(words[1]), 0, 1);
            else if (words[0].equals("cookie")) CookieManager.getInstance().setCookie(host.origin, words[1]);
            else if (words[0].equals("download")) { long id = Long.parseLong(words[1]);
                shadowOf(shadowOf(host.downloads).getRequest(id)).setStatus(words[2].equals("successful") ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
                host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)); }
            else System.out.println("unknown line");
            print(); } }
    /** Runs the main looper, waits for background work (a probe, a scan), and prints every script evaluated since. */
    private static void print() throws InterruptedException { Host.idle(); Host.probeDone(); Thread.sleep(100); Host.idle(); Host.drain().forEach(script -> System.out.println("  js " + script)); }
}
