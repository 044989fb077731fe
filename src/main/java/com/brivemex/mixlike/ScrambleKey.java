/*
 * The key of the audio encoding that ScrambleProxy and OfflineDownloads apply: byte i of a
 * stream is XOR-ed with KEY[i % KEY.length], counting from the start of the whole file.
 */
package com.brivemex.mixlike;

public final class ScrambleKey {

    public static final byte[] KEY = {
        (byte) 0x5A, (byte) 0x13, (byte) 0xC7, (byte) 0x2E, (byte) 0x91, (byte) 0x6B, (byte) 0xF0, (byte) 0x38,
        (byte) 0xA4, (byte) 0x0D, (byte) 0x7E, (byte) 0xB9, (byte) 0x45, (byte) 0xE2, (byte) 0x1F, (byte) 0x86,
    };

    private ScrambleKey() {}
}
