/*
 * Runs the network-probe command against the site stub in a child JVM on a free local port, and
 * checks which results reach the page through its receiveNative script. One test probes the live
 * stub and then the same port after the stub is killed. The other switches the site while a probe
 * is running and expects its result to be dropped.
 */
package lol.lishu.dopawave.eink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.JsPromptResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The network-probe command against the site's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = { Host.RecordingWebView.class, Host.FileChooserResult.class })
public class ProbeTest {
    private Process site;
    // Kills the stub even when a test fails, so no server outlives the test.
    @After public void stop() { if (site != null) site.destroy(); }
    // Binding port 0 lets the system pick a free port, and the socket is closed again so the stub
    // can bind it.
    private static int freePort() throws Exception { try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); } }
    // Keeps only probe results and drops the page's other scripts.
    private static List<String> results() { return Host.drain().stream().filter(script -> script.contains("receiveNative")).toList(); }

    @Test public void theProbeReportsTheSiteAnswerAndFailures() throws Exception { int port = freePort();
        // Runs the stub in the java launcher's source-file mode, with the port and keystore as its
        // arguments. Errors are merged into its output.
        site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SiteStub.java", String.valueOf(port), "target/stub.p12").redirectErrorStream(true).start();
        // The stub prints this line only after its server has started, so reading it ensures the
        // probe finds a listener.
        assertTrue(new BufferedReader(new InputStreamReader(site.getInputStream())).readLine().startsWith("site stand-in"));
        Host host = new Host("https://localhost:" + port); host.load(); Host.drain();
        host.send("{\"action\":\"command\",\"name\":\"network-probe\"}"); Host.probeDone(); Host.idle();
        // The stub answers 401 without a cookie, and the test expects that to count as a reachable
        // site: http true and ok true.
        assertEquals(List.of("window.CafeRadioNetworkDiagnostics?.receiveNative({kind:'probe',code:401,http:true,ok:true})"), results());
        site.destroy(); site.waitFor();
        host.send("{\"action\":\"command\",\"name\":\"network-probe\"}"); Host.probeDone(); Host.idle();
        // With the stub gone, the probe reports a negative code, with http and ok both false.
        assertEquals(List.of("window.CafeRadioNetworkDiagnostics?.receiveNative({kind:'probe',code:-2,http:false,ok:false})"), results());
    }

    @Test public void aResultIsDroppedWhenTheSiteWasSwitchedMeanwhile() throws Exception {
        Host host = new Host("https://localhost:" + freePort()); host.load();
        host.send("{\"action\":\"command\",\"name\":\"site\"}");
        // The probe is sent as a prompt while the site dialog is open, and probeDone waits for it
        // before the dialog's first item is clicked.
        shadowOf(host.web).getWebChromeClient().onJsPrompt(host.web, host.page(), "DopaWave:{\"action\":\"command\",\"name\":\"network-probe\"}", "", new JsPromptResult(ignored -> {})); Host.probeDone();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(host.web).getWebViewClient().onPageFinished(host.web, "https://dopawave.example/netease.html"); Host.idle();
        // The result belongs to the site that was replaced, so nothing reaches the page.
        assertEquals(List.of(), results());
    }
}
