/*
 * Runs a loopback-only HTTP server that gives the media player tokenized URLs and answers each
 * request with XOR-descrambled bytes read from either a remote URL or a local file. The public
 * proxyUrl methods check their input and call register, which starts the server lazily through
 * ensureStarted and stores a Source under a fresh token in the bounded SOURCES map. The accept
 * thread starts one daemon thread per connection running handle, which parses the request line and
 * Range header, looks up the token, and then either delegates to serveLocal or fetches remotely
 * with retries and resume. Both paths pass the absolute stream offset to xorInPlace, so
 * descrambling stays aligned across ranges and retries.
 */
package com.brivemex.mixlike;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A tiny loopback HTTP server (127.0.0.1:port). The player is handed a URL like
 *   http://127.0.0.1:PORT/s/<token>/<name>
 * instead of the real source. When the player GETs it, we fetch the bytes
 * (from the remote URL or a local file), XOR-descramble them on the fly and
 * stream them back over loopback.
 *
 * Supports Range requests and simple Content-Length responses (no chunked
 * encoding).
 */
public class ScrambleProxy {

    /**
     * Used both as the bind address and as the host in returned URLs, so a handed-out URL always
     * points at the listening socket.
     */
    private static final String  BIND_HOST    = "127.0.0.1";

    // The proxy's listening port (assigned on first start).
    private static volatile int port = -1;
    /**
     * Assigned only inside synchronized ensureStarted; the accept loop keeps its own reference to
     * the socket it was started with.
     */
    private static ServerSocket server;
    private static Thread acceptThread;

    /**
     * One registered stream. A token maps to EITHER a remote scrambled URL
     * OR a local file. `preview` caps the live stream at PREVIEW_CAP_BYTES.
     */
    private static final class Source {
        /**
         * Every register caller sets exactly one of scrambledUrl and localFile; handle tests
         * localFile first.
         */
        final String scrambledUrl;   // non-null => fetch + descramble this
        final File localFile;        // non-null => serve this file
        final boolean preview;       // live stream capped at PREVIEW_CAP_BYTES

        Source(String scrambledUrl, File localFile, boolean preview) {
            this.scrambledUrl = scrambledUrl;
            this.localFile = localFile;
            this.preview = preview;
        }
    }

    /** Byte cap on the live stream of preview sources. */
    public static final long PREVIEW_CAP_BYTES = 1_440_000L;

    // Token -> stream descriptor. Bounded; a simple LRU-ish map.
    private static final int MAX_SOURCES = 8;
    /**
     * With access order set to true, each get moves a token to the end, and removeEldestEntry
     * drops the least recently used entry once a ninth is added. If nine streams are registered
     * and none is played, the first token is evicted and its URL then returns 404.
     */
    private static final LinkedHashMap<String, Source> SOURCES =
            new LinkedHashMap<String, Source>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Source> e) {
                    return size() > MAX_SOURCES;
                }
            };
    /**
     * Incremented only inside synchronized register, so the numeric prefix of each token is unique
     * for the life of the process.
     */
    private static long tokenSeq = 0;

    /** Start the loopback server once; @return false if it could not be started. */
    private static synchronized boolean ensureStarted() {
        // An open server with an assigned port is reused. A closed one is rebound on a new
        // ephemeral port, so URLs handed out earlier carry the old port.
        if (server != null && !server.isClosed() && port > 0) return true;
        try {
            // Bind ONLY to loopback so it is never reachable off-device.
            server = new ServerSocket(0, 50, InetAddress.getByName(BIND_HOST));
            port = server.getLocalPort();
            // The loop watches this captured socket, not the static field, so it stops when its
            // own socket closes.
            final ServerSocket srv = server;
            acceptThread = new Thread(new Runnable() {
                public void run() {
                    while (!srv.isClosed()) {
                        try {
                            // Each client gets its own thread, so a long stream does not block a
                            // concurrent HEAD or range request from the player.
                            final Socket client = srv.accept();
                            Thread t = new Thread(new Runnable() {
                                public void run() { handle(client); }
                            });
                            // Daemon threads do not keep the JVM alive after the rest of the
                            // program exits.
                            t.setDaemon(true);
                            t.start();
                        } catch (Exception e) {
                            // server closed or transient accept error — the loop
                            // re-checks isClosed() above.
                        }
                    }
                }
            });
            acceptThread.setDaemon(true);
            acceptThread.start();
            return true;
        } catch (Exception e) {
            // On a bind failure, register returns null and each public method passes that null on
            // to its caller.
            return false;
        }
    }

    /** Map a scrambled remote URL (or a local File) to a token and return
     *  the proxied loopback URL the player should use. */
    private static synchronized String register(String scrambledUrl, File localFile,
                                                boolean preview, String filename) {
        if (!ensureStarted()) return null;
        // A token looks like "t3x" followed by the hex of the low 24 bits of nanoTime. It contains
        // only letters and digits, so handle can cut it out of the path at the next '/'.
        String token = "t" + (++tokenSeq) + "x" + Long.toHexString(System.nanoTime() & 0xFFFFFF);
        // SOURCES is locked on its own monitor because handler threads call lookup without holding
        // the class lock.
        synchronized (SOURCES) {
            SOURCES.put(token, new Source(scrambledUrl, localFile, preview));
        }
        String name = safeName(filename);
        // handle ignores the name segment. It only gives the player a filename with an extension.
        return "http://" + BIND_HOST + ":" + port + "/s/" + token + "/" + name;
    }

    private static Source lookup(String token) {
        if (token == null || token.isEmpty()) return null;
        // In access-order mode get also reorders the map, so reads need the lock too.
        synchronized (SOURCES) { return SOURCES.get(token); }
    }

    private static String safeName(String f) {
        // A null or blank name falls back to mix.mp3.
        if (f == null || f.trim().isEmpty()) f = "mix.mp3";
        else f = f.trim();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            // Each character outside the whitelist becomes a single '_', so "My Song!.mp3" becomes
            // "My_Song_.mp3" and the length is kept.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_') b.append(c);
            else b.append('_');
        }
        if (b.length() == 0) b.append("mix.mp3");
        return b.toString();
    }

    /**
     * Register a local file and return its loopback URL.
     * Returns null if the file is missing or empty.
     */
    public static synchronized String proxyUrlForFile(File localFile, String filename) {
        // Missing or zero-length files are rejected when registered. serveLocal checks the length
        // again at serve time because the file can change in between.
        if (localFile == null || !localFile.exists() || localFile.length() <= 0) return null;
        return register(null, localFile, /*preview*/ false, filename);
    }

    /**
     * Register a preview URL and return its loopback URL. Its live stream is
     * capped at PREVIEW_CAP_BYTES.
     */
    public static synchronized String proxyUrlForPreview(String remoteUrl, String filename) {
        if (remoteUrl == null || remoteUrl.trim().isEmpty()) return null;
        // The preview flag is only checked on the remote fetch path in handle.
        return register(remoteUrl.trim(), null, /*preview*/ true, filename);
    }

    /** Register a scrambled remote URL and return the proxied loopback URL
     *  the player should use instead. */
    public static synchronized String proxyUrlFor(String scrambledUrl, String filename) {
        if (scrambledUrl == null || scrambledUrl.trim().isEmpty()) return null;
        return register(scrambledUrl.trim(), null, false, filename);
    }

    // ─────────────────────────────────────────────────────────────────
    // Per-connection handler
    // ─────────────────────────────────────────────────────────────────

    private static void handle(Socket client) {
        try {
            // A 30-second read timeout keeps a stalled client from holding a thread forever; the
            // timeout exception falls through to finally, which closes the socket.
            client.setSoTimeout(30_000);
            BufferedReader rd = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String requestLine = rd.readLine();
            if (requestLine == null) return;
            // "GET /s/t1xab/song.mp3 HTTP/1.1" splits into method, path and version; fewer than
            // two parts drops the connection without a reply.
            String[] req = requestLine.split(" ");
            if (req.length < 2) return;
            String method = req[0].toUpperCase(Locale.US);
            String path = req[1] == null ? "" : req[1];
            // Strip any query string; our path carries the token.
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            // path is /s/<token>/<name>
            String token = null;
            if (path.startsWith("/s/")) {
                int end = path.indexOf('/', 3);
                // For "/s/t5xabc/song.mp3" the next '/' follows the token, giving "t5xabc". For
                // "/s/t5xabc" with no name, everything after "/s/" is the token.
                token = end > 3 ? path.substring(3, end) : (path.length() > 3 ? path.substring(3) : null);
            }
            Source src = lookup(token);
            // Unknown or evicted tokens get a 404 before the method is checked.
            if (src == null) { sendStatus(client, 404, "Not Found", 0, -1, -1, -1); return; }
            boolean capped = src.preview;

            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                sendStatus(client, 405, "Method Not Allowed", 0, -1, -1, -1);
                return;
            }

            // Parse optional Range header.
            String rangeHeader = null;
            String line;
            // Reads headers up to the blank line; if Range appears more than once, the last one
            // wins.
            while ((line = rd.readLine()) != null && !line.isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0 && "range".equalsIgnoreCase(line.substring(0, c).trim())) {
                    rangeHeader = line.substring(c + 1).trim();
                }
            }
            long rangeStart = 0, rangeEnd = -1;
            boolean hasRange = false;
            // "bytes=1000-1999" gives start 1000, end 1999. "bytes=500-" gives an open end of -1.
            // The suffix form "bytes=-500" leaves hasRange false, so it is answered as a full
            // response.
            if (rangeHeader != null && rangeHeader.toLowerCase(Locale.US).startsWith("bytes=")) {
                try {
                    String r = rangeHeader.substring(6).trim();
                    int dash = r.indexOf('-');
                    if (dash >= 0) {
                        String startPart = r.substring(0, dash).trim();
                        String endPart = r.substring(dash + 1).trim();
                        // Only a range with an explicit start counts as a range request.
                        boolean startGiven = !startPart.isEmpty();
                        if (startGiven) rangeStart = Long.parseLong(startPart);
                        if (!endPart.isEmpty()) rangeEnd = Long.parseLong(endPart);
                        // Set after both numbers parse, so any parse failure leaves hasRange
                        // false.
                        hasRange = startGiven;
                    }
                } catch (Exception ignore) { rangeStart = 0; }
            }

            // LOCAL file source: stream it back with the same Range support.
            if (src.localFile != null) {
                // serveLocal writes the whole response and closes the socket itself.
                serveLocal(client, src.localFile, method, hasRange, rangeStart, rangeEnd);
                return;
            }

            String scrambledUrl = src.scrambledUrl;
            if (scrambledUrl == null || scrambledUrl.isEmpty()) {
                sendStatus(client, 502, "Bad Gateway", 0, -1, -1, -1);
                return;
            }

            // ── Fetch the scrambled bytes from the remote URL, retrying failed
            //    attempts and resuming after the bytes already sent; the
            //    response headers are written only once. ──
            final int MAX_ATTEMPTS = 4;
            // Indexed by attempt number. Attempt 0 does not sleep, so a full run waits 300 + 700 +
            // 1500 ms between the four tries.
            final long[] BACKOFF_MS = {0, 300, 700, 1500};
            // These variables carry over between attempts: headers go out once, bytesToSend is
            // fixed by the first good response, and sentSoFar counts body bytes already written to
            // the player.
            boolean headersSent = false;   // have we written the local response line yet?
            long bytesToSend = -1;
            long sentSoFar = 0;
            OutputStream out = null;
            long baseOffset = hasRange ? rangeStart : 0L;

            for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                if (attempt > 0) {
                    try { Thread.sleep(BACKOFF_MS[attempt]); } catch (InterruptedException ie) { return; }
                }
                // Resume point. With a range start of 1000 and 4000 bytes already sent, the next
                // attempt asks upstream for bytes from 5000.
                long absOffset = baseOffset + sentSoFar;
                // After the first good response, the end is pinned to the last byte the headers
                // promised. Before that it is the client's own range end, or -1.
                long reqEnd = bytesToSend >= 0 ? (baseOffset + bytesToSend - 1) : rangeEnd;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(scrambledUrl).openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(15_000);
                    conn.setReadTimeout(30_000);
                    conn.setRequestProperty("User-Agent", "Spacish/2.9.7");
                    conn.setRequestProperty("Accept", "audio/mpeg, */*");
                    // A HEAD is forwarded as HEAD without a Range.
                    if ("HEAD".equals(method)) {
                        conn.setRequestMethod("HEAD");
                    } else if (hasRange || absOffset > 0) {
                        conn.setRequestProperty("Range", "bytes=" + absOffset + "-" +
                                (reqEnd >= 0 ? reqEnd : ""));
                    }
                    int code = conn.getResponseCode();
                    // Any other status counts as a failed attempt. After four failures, and with
                    // no headers yet sent, the player gets a 502.
                    if (code != 200 && code != 206) {
                        if (conn != null) { try { conn.disconnect(); } catch (Exception ignore) {} }
                        continue;
                    }
                    long totalFromHdr = -1;
                    long startFromHdr = 0;
                    // The fetched body must not be an error page or JSON; on such
                    // a content type, retry rather than streaming it.
                    String ctype = conn.getContentType();
                    if (ctype != null) {
                        String ctl = ctype.toLowerCase(Locale.US);
                        int semi = ctl.indexOf(';');
                        // Parameters such as "; charset=utf-8" are dropped before the type is
                        // compared.
                        if (semi >= 0) ctl = ctl.substring(0, semi);
                        ctl = ctl.trim();
                        boolean looksLikeTextPage = ctl.startsWith("text/") ||
                                "application/xhtml+xml".equals(ctl) ||
                                "application/json".equals(ctl);
                        if (looksLikeTextPage) {
                            if (conn != null) { try { conn.disconnect(); } catch (Exception ignore) {} }
                            continue;
                        }
                    }
                    String cr = conn.getHeaderField("Content-Range");
                    if (cr != null) {
                        // bytes START-END/TOTAL (or bytes */TOTAL)
                        try {
                            String body = cr.substring(0, cr.lastIndexOf('/')).trim();
                            int sp = body.indexOf(' ');
                            if (sp >= 0) body = body.substring(sp + 1);
                            int dash = body.indexOf('-');
                            startFromHdr = dash >= 0 ? Long.parseLong(body.substring(0, dash).trim()) : 0;
                        } catch (Exception ignore) {}
                    }
                    // A 200 body starts at byte 0 whatever Content-Range says, and the skip loop
                    // below then throws away everything before absOffset.
                    if (code == 200) startFromHdr = 0;  // 200 always returns from byte 0
                    // -1 when upstream sends no length.
                    long clen = conn.getContentLengthLong();

                    // First successful attempt: write the local response line + headers.
                    if (!headersSent) {
                        if (cr != null) {
                            try {
                                int slash = cr.lastIndexOf('/');
                                if (slash >= 0) {
                                    String tot = cr.substring(slash + 1).trim();
                                    // A "*" total means unknown and is kept as -1.
                                    totalFromHdr = "*".equals(tot) ? -1 : Long.parseLong(tot);
                                }
                            } catch (Exception ignore) { totalFromHdr = -1; }
                        }
                        if (totalFromHdr < 0 && code == 206 && clen >= 0) totalFromHdr = startFromHdr + clen;
                        else if (totalFromHdr < 0 && clen >= 0) totalFromHdr = clen;

                        // If upstream ignored the range and replied 200, the length is derived
                        // from the total. With a total of 20000 and a range of 1000-1999, it is
                        // min(19000, 1000) = 1000. In every other case the upstream length is
                        // passed through.
                        if (code != 206 && hasRange && totalFromHdr >= 0) {
                            long want = totalFromHdr - rangeStart;
                            if (rangeEnd >= 0) want = Math.min(want, rangeEnd - rangeStart + 1);
                            bytesToSend = want;
                        } else {
                            bytesToSend = clen;
                        }
                        // Preview sources: refuse a range starting past the cap,
                        // otherwise cut the body and the total at the cap.
                        if (capped) {
                            // A preview range starting at or beyond 1,440,000 gets 416 before any
                            // headers are written.
                            if (hasRange && rangeStart >= PREVIEW_CAP_BYTES) {
                                sendStatus(client, 416, "Range Not Satisfiable", 0, -1, -1, -1);
                                if (conn != null) { try { conn.disconnect(); } catch (Exception ignore) {} }
                                return;
                            }
                            // For a range starting at 1,000,000 the cap is 440,000 bytes; an
                            // unknown or larger length becomes 440,000, and the reported total
                            // never exceeds the cap, so the player sees a short file.
                            long cap = PREVIEW_CAP_BYTES - (hasRange ? rangeStart : 0);
                            if (totalFromHdr > PREVIEW_CAP_BYTES) totalFromHdr = PREVIEW_CAP_BYTES;
                            bytesToSend = (bytesToSend >= 0 && bytesToSend <= cap) ? bytesToSend : cap;
                        }
                        // A 206 is sent only for a client range with a known total; otherwise the
                        // reply is 200 even to a range request. Range 1000- with a total of 20000
                        // and 19000 bytes to send gives "bytes 1000-19999/20000".
                        boolean sendPartial206 = hasRange && totalFromHdr >= 0;
                        long sStart = sendPartial206 ? rangeStart : 0;
                        long sEnd = (totalFromHdr >= 0 && bytesToSend >= 0)
                                ? sStart + bytesToSend - 1 : -1;
                        out = new BufferedOutputStream(client.getOutputStream());
                        StringBuilder resp = new StringBuilder();
                        resp.append("HTTP/1.1 ").append(sendPartial206 ? "206 Partial Content" : "200 OK").append("\r\n");
                        resp.append("Content-Type: audio/mpeg\r\n");
                        resp.append("Accept-Ranges: bytes\r\n");
                        // With an unknown length no Content-Length is sent, and the body ends when
                        // the socket closes.
                        if (bytesToSend >= 0) resp.append("Content-Length: ").append(bytesToSend).append("\r\n");
                        if (sendPartial206 && sEnd >= sStart && totalFromHdr >= 0) {
                            resp.append("Content-Range: bytes ").append(sStart).append("-")
                                .append(sEnd).append("/").append(totalFromHdr).append("\r\n");
                        }
                        resp.append("Connection: close\r\n\r\n");
                        out.write(resp.toString().getBytes("UTF-8"));
                        out.flush();
                        // Later attempts skip this block and add body bytes to the same output
                        // stream.
                        headersSent = true;
                    }
                    // A HEAD ends once the headers are written.
                    if ("HEAD".equals(method)) { closeConn(conn); return; }

                    // Skip ahead in the scrambled stream to the offset the player wants.
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    // Bytes to throw away to reach absOffset: 0 when a 206 starts exactly there,
                    // and absOffset itself for a 200.
                    long skip = absOffset - startFromHdr;
                    if (skip >= 0) {
                        byte[] buf = new byte[8192];
                        while (skip > 0) {
                            // Never reads past the skip target, so the first byte kept is exactly
                            // at absOffset.
                            int n = in.read(buf, 0, (int) Math.min(buf.length, skip));
                            if (n <= 0) break;
                            skip -= n;
                        }
                        if (skip <= 0) {
                            boolean clientGone = false;
                            byte[] data = new byte[32768];
                            while (true) {
                                // -1 means unknown length: read until upstream ends. Otherwise
                                // reads never go past the promised length, so a preview stops
                                // exactly at the cap even when upstream has more.
                                long remaining = bytesToSend < 0 ? -1 : bytesToSend - sentSoFar;
                                if (remaining == 0) break;
                                int want = remaining < 0 || remaining >= data.length ? data.length : (int) remaining;
                                int n = in.read(data, 0, want);
                                if (n <= 0) break;
                                // The key position follows the absolute stream offset.
                                xorInPlace(data, 0, n, absOffset);
                                try {
                                    out.write(data, 0, n);
                                } catch (Exception we) {
                                    // A failed write means the player went away; the request ends
                                    // without retrying.
                                    clientGone = true;
                                    break;
                                }
                                // Advanced only after a successful write, so a retry resumes at
                                // the first unsent byte.
                                absOffset += n;
                                sentSoFar += n;
                            }
                            try { out.flush(); } catch (Exception fe) { clientGone = true; }
                            try { in.close(); } catch (Exception ignore) {}
                            if (clientGone) {
                                closeConn(conn);
                                return;
                            }
                            // The declared length isn't reached yet: retry to resume.
                            if (bytesToSend >= 0 && sentSoFar < bytesToSend) {
                                closeConn(conn);
                                continue;
                            }
                            closeConn(conn);
                            // Also reached when the length is unknown and upstream hit end of
                            // stream.
                            return;   // success — done with this request
                        } else {
                            // Couldn't reach the requested offset inside the remote
                            // stream — try again next attempt.
                            try { in.close(); } catch (Exception ignore) {}
                        }
                    } else {
                        try { in.close(); } catch (Exception ignore) {}
                    }
                    // Reached when the requested offset wasn't found in the body; the loop tries
                    // again.
                    closeConn(conn);

                } catch (Exception e) {
                    // Connect or read timeouts, a bad URL and other IO failures each count as a
                    // failed attempt.
                    if (conn != null) try { conn.disconnect(); } catch (Exception ignore) {}
                }
            }
            // All attempts exhausted. If no headers went out yet, reply 502.
            if (!headersSent) sendStatus(client, 502, "Bad Gateway", 0, -1, -1, -1);

        } catch (Exception e) {
            // connection-level IO error; swallow — socket is closed below

        } finally {
            // Closing the socket ends every response; with Connection: close and no
            // Content-Length, this is also what marks the end of the body.
            try { client.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Stream a LOCAL file to the player with Range support, XOR-descrambling
     * it at the served stream offsets.
     */
    private static void serveLocal(Socket client, File f, String method,
                                   boolean hasRange, long rangeStart, long rangeEnd) {
        RandomAccessFile raf = null;
        try {
            long total = f.length();
            // A file that became empty or vanished since registration gets a 502.
            if (total <= 0) { sendStatus(client, 502, "Bad Gateway", 0, -1, -1, -1); return; }
            // With a total of 10000, "2000-" gives end 9999 and length 8000, "2000-50000" is
            // clipped to end 9999, and a start of 10000 gets 416.
            long start = hasRange ? Math.max(0, rangeStart) : 0;
            if (start >= total) { sendStatus(client, 416, "Range Not Satisfiable", 0, -1, -1, -1); return; }
            long end = total - 1;
            if (hasRange && rangeEnd >= 0) end = Math.min(rangeEnd, end);
            long length = end - start + 1;

            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            StringBuilder resp = new StringBuilder();
            // The total is always known here, so any range request gets a 206 with Content-Range.
            resp.append("HTTP/1.1 ").append(hasRange ? "206 Partial Content" : "200 OK").append("\r\n");
            resp.append("Content-Type: audio/mpeg\r\n");
            resp.append("Accept-Ranges: bytes\r\n");
            resp.append("Content-Length: ").append(length).append("\r\n");
            if (hasRange) {
                resp.append("Content-Range: bytes ").append(start).append("-").append(end)
                    .append("/").append(total).append("\r\n");
            }
            resp.append("Connection: close\r\n\r\n");
            out.write(resp.toString().getBytes("UTF-8"));
            out.flush();
            if ("HEAD".equals(method)) return;

            raf = new RandomAccessFile(f, "r");
            raf.seek(start);
            byte[] buf = new byte[32768];
            while (length > 0) {
                // Each read is bounded by the remaining length, so a closed range stops exactly at
                // its end.
                int n = raf.read(buf, 0, (int) Math.min(buf.length, length));
                if (n <= 0) break;
                // The key position follows the file offset of this chunk.
                xorInPlace(buf, 0, n, start);
                out.write(buf, 0, n);
                start += n;
                length -= n;
            }
            out.flush();
        } catch (Exception e) {
            // client disconnected / file read error — ignore
        } finally {
            // Both the file and the socket are closed, whether the copy succeeded or not.
            if (raf != null) try { raf.close(); } catch (Exception ignore) {}
            try { client.close(); } catch (Exception ignore) {}
        }
    }

    private static void closeConn(HttpURLConnection c) {
        if (c != null) try { c.disconnect(); } catch (Exception ignore) {}
    }

    /** XOR-descramble in place at a given stream offset
     *  (key index = (offset + i) % keyLen). */
    static void xorInPlace(byte[] buf, int off, int len, long streamOffset) {
        // The key is read on each call from ScrambleKey; its length sets the period of the XOR
        // pattern.
        byte[] key = com.brivemex.mixlike.ScrambleKey.KEY;
        for (int i = 0; i < len; i++) {
            // The modulo is taken on the long offset before the cast, so offsets beyond the int
            // range still give a valid index. XOR undoes itself, so the same call scrambles and
            // descrambles.
            buf[off + i] ^= key[(int) ((streamOffset + i) % key.length)];
        }
    }

    /** Write an HTTP status line + empty-body headers. */
    private static void sendStatus(Socket client, int code, String reason,
                                   long start, long end, long total, long length) {
        try {
            // The socket is not closed here; each caller's finally does that.
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            StringBuilder resp = new StringBuilder();
            // Produces, for example, "HTTP/1.1 404 Not Found" with an empty body; write errors are
            // ignored because the player may already have gone.
            resp.append("HTTP/1.1 ").append(code).append(" ").append(reason).append("\r\n");
            resp.append("Content-Type: audio/mpeg\r\n");
            resp.append("Accept-Ranges: bytes\r\n");
            resp.append("Content-Length: 0\r\n");
            resp.append("Connection: close\r\n\r\n");
            out.write(resp.toString().getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) { /* ignore */ }
    }
}
