/*
 * Checks the page's local-library message end to end. A pick launches the system folder picker,
 * and the chosen tree is scanned through the fake provider below. The audio it finds comes back to
 * the page as a script, and later list requests reuse the same folder. Each test drains earlier
 * scripts first, so the next drained script is the answer being checked.
 */
package lol.lishu.dopawave.eink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page's local-library message: picking the music folder and listing its audio files. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = { Host.RecordingWebView.class, Host.FileChooserResult.class })
public class MusicLibraryTest {
    /** A folder tree in the system's place: root holds b.mp3, notes.txt and sub/, which holds a.flac. */
    public static final class Folders extends ContentProvider {
        /**
         * Returning true tells the framework the provider started, so Robolectric can register it
         * for queries.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Any caller's projection is accepted, but each row below supplies four values, and
         * MatrixCursor rejects a row whose length differs from the projection's column count.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { MatrixCursor rows = new MatrixCursor(projection);
            // The rows depend only on the document id: "root" yields two files and a directory,
            // and every other id, such as "sub", yields the single flac file.
            if (DocumentsContract.getDocumentId(uri).equals("root")) { rows.addRow(new Object[] { "b", "b.mp3", "audio/mpeg", 3 });
                rows.addRow(new Object[] { "notes", "notes.txt", "text/plain", 5 }); rows.addRow(new Object[] { "sub", "sub", Document.MIME_TYPE_DIR, 0 }); }
            else rows.addRow(new Object[] { "a", "a.flac", "audio/flac", 4 }); return rows; }
        /**
         * Only query is needed for the scan, so the other operations return null or zero.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
    // JUnit makes a new test instance for each test method, so each test gets its own Host.
    private final Host host = new Host(null);
    // The id is the op plus "-1", and the answer script echoes it as its first argument, for
    // example "pick-1".
    private String library(String op) { return host.send("{\"action\":\"local-library\",\"op\":\"" + op + "\",\"id\":\"" + op + "-1\"}"); }
    /** Waits for the scan's answer to reach the page. */
    private String answer() throws InterruptedException { for (int wait = 0; wait < 250 && Host.scripts.isEmpty(); wait++) { Thread.sleep(20); Host.idle(); }
        // Polls up to 250 times at 20 ms, about five seconds, running the main looper between
        // checks. If nothing arrives, get(0) throws and the test fails.
        return Host.drain().get(0); }

    @Test public void aPickedFolderListsItsAudioFilesSortedAndKeepsThem() throws Exception {
        // The provider's authority must match the one used to build the tree URI below.
        host.load(); Host.drain(); Robolectric.setupContentProvider(Folders.class, "folders.test");
        // The immediate reply only confirms the picker was started; the track list comes later as
        // a script.
        assertEquals("{\"ok\":true}", library("pick"));
        Intent pick = shadowOf(host.activity).getNextStartedActivityForResult().intent; assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("folders.test", "root");
        // Handing back the tree URI as a successful result starts the scan.
        shadowOf(host.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        String script = answer(); assertTrue(script.startsWith("window.CafeLocalMusicLibrary?.receive(\"pick-1\","));
        // Cutting from the first comma up to the last character drops the receive call, its id
        // argument and the closing parenthesis, leaving the JSON object.
        JSONArray tracks = new JSONObject(script.substring(script.indexOf(',') + 1, script.length() - 1)).getJSONArray("tracks");
        // Two tracks, not three: notes.txt is skipped by its text type, and a.flac is found inside
        // sub, so folders are searched recursively. Sorting by name puts a.flac before b.mp3.
        assertEquals(2, tracks.length()); assertEquals("a.flac", tracks.getJSONObject(0).getString("name")); assertEquals("b.mp3", tracks.getJSONObject(1).getString("name"));
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "a").toString(), tracks.getJSONObject(0).getString("uri"));
        // A list without a new pick still answers, so the picked folder was kept.
        assertEquals("{\"ok\":true}", library("list")); assertTrue(answer().startsWith("window.CafeLocalMusicLibrary?.receive(\"list-1\",{"));
        // A cancelled pick has no data intent and is reported to the page with ok false.
        library("pick"); shadowOf(host.activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(Host.drain().get(0).contains("\"ok\":false"));
    }

    @Test public void pickNeedsTheAppOpenAndListNeedsAFolder() throws Exception {
        // List before any folder was picked returns an error reply instead of scanning.
        assertEquals("请先选择音乐文件夹。", new JSONObject(library("list")).getString("error"));
        // An unknown op is refused with a bare ok false.
        assertEquals("{\"ok\":false}", library("other"));
        // Driving the activity through pause, stop and destroy leaves no live activity to launch
        // the picker from, so pick must fail.
        host.controller.pause().stop().destroy();
        assertEquals("请打开应用后再选择音乐文件夹。", new JSONObject(library("pick")).getString("error"));
    }
}
