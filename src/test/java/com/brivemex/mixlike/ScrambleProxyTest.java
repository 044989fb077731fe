package com.brivemex.mixlike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import standin.Media;

public class ScrambleProxyTest extends StandInTest {

    @Test
    public void remoteAndLocalScrambledAudioComeOutPlainFromMidFile() throws Exception {
        byte[] mp3 = new byte[40000];
        // Seed 5 gives the same 40000 bytes on every run. The tail is bytes 12345 to 39999, which
        // is 27655 bytes.
        new Random(5).nextBytes(mp3);
        byte[] tail = Arrays.copyOfRange(mp3, 12345, mp3.length);

        Media.addAudio("media.example", "/mixes/night.mp3", mp3, true);
        String remote = ScrambleProxy.proxyUrlFor("https://media.example/mixes/night.mp3", "night.mp3");
        assertArrayEquals(tail, fetchFrom12345(remote));

        byte[] scrambled = mp3.clone();
        // xorInPlace from offset 0 over the whole array gives the stored form, which the proxy
        // must undo before serving.
        ScrambleProxy.xorInPlace(scrambled, 0, scrambled.length, 0);
        File file = new File(ctx.getFilesDir(), "night.scr");
        Files.write(file.toPath(), scrambled);
        // The local file is read through proxyUrlForFile and must yield the same tail as the
        // remote source.
        assertArrayEquals(tail, fetchFrom12345(ScrambleProxy.proxyUrlForFile(file, "night.mp3")));
    }

    private static byte[] fetchFrom12345(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Range", "bytes=12345-");
        // A Range request starting at 12345 gets 206 Partial Content. The range ends at 39999, the
        // last index of 40000 bytes.
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 12345-39999/40000", c.getHeaderField("Content-Range"));
        assertEquals("audio/mpeg", c.getContentType());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bo);
        }
        return bo.toByteArray();
    }
}
