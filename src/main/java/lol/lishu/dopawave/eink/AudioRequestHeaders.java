package lol.lishu.dopawave.eink;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The headers that a stream request to the site carries, the same as those enqueue() gives
 * DownloadManager: the site's cookie (only for a URL on that origin), the page as referer and the
 * app's marker.
 */
final class AudioRequestHeaders {
    private AudioRequestHeaders() {}
    static Map<String, String> create(String url, String origin, Function<String, String> cookies) { Map<String, String> headers = new HashMap<>();
        String cookie = url.startsWith(origin + "/") ? cookies.apply(origin) : null; if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie);
        headers.put("Referer", origin + "/netease.html"); headers.put("X-Cafe-Netease", "1"); return headers; }
}
