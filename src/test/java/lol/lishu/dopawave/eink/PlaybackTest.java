/*
 * Drives the page's audio messages through Host and checks the native player, notification, media
 * session, audio focus and output routing. Every message carries the same track id, and a message
 * for another id is ignored. State is read back from the last receive script the page got, and the
 * service's private player field is read by reflection, which is null once playback stops. Tests
 * that need a playable song set the site cookie before loading, because without it loading ends in
 * the login error.
 */
package lol.lishu.dopawave.eink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The page's audio messages, native playback and its controls. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = { Host.RecordingWebView.class, Host.FileChooserResult.class })
public class PlaybackTest {
    private static final String TRACK = "0f0f0f0f-0000-4000-8000-00000000000a";
    private final Host host = new Host(null);
    private final AudioManager audio = host.app.getSystemService(AudioManager.class);

    // The extra argument is a raw JSON fragment that starts with a comma, or is empty, and it is
    // spliced in before the closing brace.
    private String audio(String name, String extra) { return host.send("{\"action\":\"audio\",\"name\":\"" + name + "\",\"track\":\"" + TRACK + "\"" + extra + "}"); }
    private void load(String extra) { host.load(); audio("load", ",\"url\":\"" + host.origin + "/api/drive/netease/song/186016/stream\",\"title\":\"晴天\"" + extra); }
    /** The last state that the page received. */
    private JSONObject state() throws Exception { List<String> scripts = Host.drain(); String last = "";
        for (String script : scripts) if (script.startsWith("window.CafeAndroidAudio?.receive(")) last = script;
        // The prefix "window.CafeAndroidAudio?.receive(" is 33 characters long; cutting it and the
        // closing parenthesis leaves the state object. If no receive script arrived, last stays
        // empty and substring throws.
        return new JSONObject(last.substring(33, last.length() - 1)); }
    private MediaPlayer player() { return ReflectionHelpers.getField(host.service, "player"); }
    // Sets the cookie before loading, so the song loads ready, then drains the load scripts so
    // later reads see only new state.
    private void ready() { CookieManager.getInstance().setCookie(host.origin, "cafe_netease=signed-in"); load(""); Host.drain(); }

    @Test public void loadPlaySeekVolumePauseStop() throws Exception {
        CookieManager.getInstance().setCookie(host.origin, "cafe_netease=signed-in"); load(",\"position\":30");
        // A load ends paused and ready at the requested position of 30, without starting playback.
        JSONObject state = state(); assertEquals("paused", state.getString("status")); assertTrue(state.getBoolean("ready")); assertEquals(200, state.getInt("duration"));
        assertEquals(30, state.getInt("position"));
        audio("play", ""); assertEquals("playing", state().getString("status"));
        // The notification is looked up by the id the service posts it under. While playing it has
        // three actions, and the middle one is the pause label.
        Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(101);
        assertEquals("晴天", shown.extras.getString(Notification.EXTRA_TITLE)); assertEquals(3, shown.actions.length); assertEquals("暂停", shown.actions[1].title);
        // Seek accepts fractional seconds: 12.5 comes back with the seeked flag.
        audio("seek", ",\"position\":12.5"); state = state(); assertTrue(state.getBoolean("seeked")); assertEquals(12.5, state.getDouble("position"), 0.01);
        audio("volume", ",\"volume\":0.5"); assertEquals(0.5f, shadowOf(player()).getLeftVolume(), 0);
        // The track id ends in b rather than a, so this pause is ignored and the player keeps
        // playing.
        host.send("{\"action\":\"audio\",\"name\":\"pause\",\"track\":\"0f0f0f0f-0000-4000-8000-00000000000b\"}"); assertTrue(player().isPlaying());
        audio("pause", ""); assertEquals("paused", state().getString("status"));
        // Stop releases the player, so the field becomes null.
        audio("stop", ""); assertNull(player());
    }

    @Test public void aSongWithoutTheSiteCookieEndsInTheLoginError() throws Exception {
        load(""); JSONObject state = state();
        assertEquals("error", state.getString("status")); assertEquals("网易云登录状态不可读取，请重新登录后播放。", state.getString("error")); assertNull(player());
        // A stream URL on another origin is refused in the direct reply rather than through a
        // state script.
        assertTrue(audio("load", ",\"url\":\"https://elsewhere.example/api/drive/netease/song/1/stream\"").startsWith("{\"ok\":false"));
    }

    @Test public void transportActsOnTheLocalPlayerAndHandsTheRestToThePage() throws Exception {
        // The callback is reached through two nested mCallback fields, the one the session holds
        // and the one inside that wrapper.
        ready(); MediaSession.Callback session = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(host.service, "session"), "mCallback"), "mCallback");
        // A notification action arriving as a service command is handled by the local player.
        host.service.onStartCommand(new Intent("play"), 0, 1); assertTrue(player().isPlaying());
        session.onPause(); assertEquals("paused", state().getString("status"));
        // Next and previous have no local meaning, so both are forwarded to the page as transport
        // scripts, in call order.
        host.service.onStartCommand(new Intent("next"), 0, 2); session.onSkipToPrevious();
        assertEquals(List.of("window.CafeEink?.transport(\"next\")", "window.CafeEink?.transport(\"previous\")"), Host.drain());
        // After a wave stream is loaded with following true, play and seek are handed to the page
        // rather than the player.
        audio("load", ",\"url\":\"" + host.origin + "/api/drive/netease/wave/" + "w".repeat(43) + "/stream\",\"following\":true"); Host.drain();
        session.onPlay(); session.onSeekTo(90_500);
        // The session seeks in milliseconds and the page in seconds: 90_500 ms becomes 90.5.
        assertEquals(List.of("window.CafeEink?.transport(\"play\")", "window.CafeNeteasePlayer?.seek(90.5)"), Host.drain());
    }

    @Test public void focusLossAndNoisePauseAndDuckingLowersTheVolume() throws Exception {
        ready(); audio("play", ""); AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A duckable focus loss lowers the volume to 0.2 instead of pausing, and regaining focus
        // restores it to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK); assertEquals(0.2f, shadowOf(player()).getLeftVolume(), 0.001);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); assertEquals(1f, shadowOf(player()).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); assertEquals("paused", state().getString("status"));
        // The noisy broadcast is delivered on the main looper, so idle must run before the pause
        // shows up in state.
        audio("play", ""); host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); Host.idle(); assertEquals("paused", state().getString("status"));
    }

    @Test public void outputsAreListedSelectedAndCleared() throws Exception {
        AudioDeviceInfo headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
        // Sets the port handle id of the headphones to 7 by reflection, so the id "7" can select
        // them.
        ReflectionHelpers.setField(ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(headphones, "mPort"), "handle"), "mId", 7);
        shadowOf(audio).setOutputDevices(List.of(headphones, AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
        // The devices come back in the order they were given, each labelled with a kind derived
        // from its type.
        JSONObject outputs = new JSONObject(host.send("{\"action\":\"audio-outputs\",\"select\":\"7\"}"));
        assertEquals("7", outputs.getString("selected")); assertEquals("headphones", outputs.getJSONArray("devices").getJSONObject(0).getString("kind"));
        assertEquals("bluetooth", outputs.getJSONArray("devices").getJSONObject(1).getString("kind"));
        // An empty select clears the choice.
        assertEquals("", new JSONObject(host.send("{\"action\":\"audio-outputs\",\"select\":\"\"}")).getString("selected"));
        // No listed device was given id 8, so selecting it reports a disconnected device.
        assertEquals("设备已断开，请刷新列表。", new JSONObject(host.send("{\"action\":\"audio-outputs\",\"select\":\"8\"}")).getString("error"));
        host.send("{\"action\":\"audio-outputs\",\"settings\":true}");
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }
}
