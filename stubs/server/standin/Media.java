/*
 * Stand-in for the hosts' media files. Audio (and a catalogue video's .mp4) is what the tests or
 * the start put in its store under a host and path, served with Range (200, or 206 with
 * Content-Range) to GET and HEAD, plain or XOR-scrambled with the app's ScrambleKey at absolute
 * offsets; a whole-file GET counts a download of the file's name (MixContent.countDownload). A
 * video under /video/ is served only for a valid stream token (MixContent.watch). Any other picture path
 * (i.ytimg.com thumbnails, artwork and broadcast art ending .jpg, .jpeg, .png or .webp) answers
 * a small solid PNG made here, its colour taken from the path. The rest is left to the 404.
 */
package standin;

import com.brivemex.mixlike.ScrambleKey;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Media {

    private static final Map<String, byte[]> AUDIO = new ConcurrentHashMap<>();

    private Media() {}

    /**
     * Serves bytes at https://host/path (path starts with '/'); scrambled, each byte i goes out
     * XOR-ed with ScrambleKey.KEY[i % KEY.length].
     */
    public static void addAudio(String host, String path, byte[] bytes, boolean scrambled) {
        byte[] stored = bytes.clone();
        for (int i = 0; scrambled && i < stored.length; i++) stored[i] ^= ScrambleKey.KEY[i % ScrambleKey.KEY.length];
        AUDIO.put(host + path, stored);
    }

    /**
     * Hosts audio for every pool mix and drop of the operator's data, plain at its url and
     * scrambled at its scrambledUrl, and a stream for every catalogue video.
     */
    public static void hostCatalogue() throws Exception {
        byte[] bytes = new byte[1200000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + (i >> 9));
        for (String list : new String[] {"radioPool", "exclusiveDrops", "videoMixes"}) {
            JSONArray items = StandInServer.data().optJSONArray(list);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                for (String key : new String[] {"url", "scrambledUrl", "streamUrl"}) {
                    if (item.optString(key).isEmpty()) continue;
                    URI u = URI.create(item.getString(key));
                    addAudio(u.getHost(), u.getPath(), bytes, key.equals("scrambledUrl"));
                }
            }
        }
    }

    static void clear() {
        AUDIO.clear();
    }

    /** Answers a GET or HEAD of a stored file or a picture; false leaves the request to the caller. */
    static boolean serve(HttpExchange ex, String host, String path) throws Exception {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (!head && !"GET".equals(ex.getRequestMethod())) return false;
        byte[] audio = AUDIO.get(host + path);
        if (audio != null && path.startsWith("/video/")) {
            String query = ex.getRequestURI().getQuery();
            String range = ex.getRequestHeaders().getFirst("Range");
            boolean first = range == null || range.matches("bytes=0-.*");
            if (!MixContent.watch(path, query == null ? null : query.replaceFirst("^.*\\btoken=", ""), first)) {
                StandInServer.send(ex, 403, "text/plain", "Members only.".getBytes("UTF-8"));
            } else {
                audio(ex, path, audio, head);
            }
        } else if (audio != null) {
            audio(ex, path, audio, head);
        } else if (host.equals("i.ytimg.com") || path.toLowerCase().matches(".*\\.(jpe?g|png|webp)")) {
            StandInServer.send(ex, 200, "image/png", head ? new byte[0] : picture(path.hashCode()));
        } else {
            return false;
        }
        return true;
    }

    private static void audio(HttpExchange ex, String path, byte[] audio, boolean head) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int start = 0;
        int end = audio.length - 1;
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] ends = range.substring(6).split("-", 2);
            start = Integer.parseInt(ends[0].trim());
            if (!ends[1].trim().isEmpty()) end = Math.min(end, Integer.parseInt(ends[1].trim()));
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + audio.length);
                StandInServer.send(ex, 416, "audio/mpeg", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + audio.length);
        }
        if (!partial && !head) MixContent.countDownload(path.substring(path.lastIndexOf('/') + 1));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Length", String.valueOf(end - start + 1));
        StandInServer.send(ex, partial ? 206 : 200, path.endsWith(".mp4") ? "video/mp4" : "audio/mpeg",
                head ? new byte[0] : Arrays.copyOfRange(audio, start, end + 1));
    }

    private static byte[] picture(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }
}
