/*
 * Unit tests of the shared rules, run in this JVM. SafeUrls is checked on literal addresses and
 * malformed URLs, SkinPng on image sizes and non-PNG bytes, SkinImages on a legacy skin, and
 * SkinUploadPacket's codec at its size limit.
 */
package com.lanranex.skinsrich;

import static com.lanranex.skinsrich.HostRun.png;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanranex.skinsrich.client.SkinImages;
import com.lanranex.skinsrich.network.SkinUploadPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** The rules under every job: URL checks, PNG checks, the legacy skin layout and payload limits. */
class SkinRulesTest {

    @Test
    void onlyPublicHttpUrlsPass() {
        assertTrue(SafeUrls.isPublicHttpUrl("http://8.8.8.8/skin.png"));
        // The scheme is compared ignoring case, and a bracketed IPv6 literal is a valid host.
        assertTrue(SafeUrls.isPublicHttpUrl("HTTPS://[2606:4700::1111]/skin.png"));
        // One URL per refused case: loopback v4 and v6, any-local, each site-local block,
        // link-local, multicast, unique-local, other schemes, a space the URI parser rejects, an
        // empty host, and a .invalid name that never resolves.
        for (String url : List.of("http://127.0.0.1/x.png", "http://[::1]/x", "http://0.0.0.0/x", "http://10.1.2.3/x",
                "http://172.16.0.9/x", "https://192.168.1.1/x", "http://169.254.169.254/latest", "http://224.0.0.1/x",
                "http://[fd12::1]/x", "ftp://8.8.8.8/x.png", "file:///etc/passwd", "http://exa mple/x", "http:///x",
                "https://no-such-host.invalid/x.png"))
            assertFalse(SafeUrls.isPublicHttpUrl(url), url);
    }

    @Test
    void validateAcceptsOnly64x64And64x32Pngs() throws Exception {
        // Empty input gets its own message; 40 zero bytes are reported as not a PNG.
        assertEquals("el archivo esta vacio o no es un PNG", SkinPng.validate(new byte[0]));
        assertEquals("is not a PNG", SkinPng.validate(new byte[40]));
        // The message gives the size as width x height. Both 64x32 and 64x64 pass, with null.
        assertEquals("skin is 32x32, must be 64x64 or 64x32", SkinPng.validate(png(32, 32, false)));
        assertEquals("skin is 64x16, must be 64x64 or 64x32", SkinPng.validate(png(64, 16, false)));
        assertNull(SkinPng.validate(png(64, 32, false)));
        assertNull(SkinPng.validate(png(64, 64, false)));
    }

    @Test
    void detectSlimLooksAtTheClearArmColumns() throws Exception {
        // Only the clear columns 54-55 in rows 20-31 mark a skin as slim. A legacy skin and
        // unreadable bytes give false without throwing.
        assertTrue(SkinPng.detectSlim(png(64, 64, true)));
        assertFalse(SkinPng.detectSlim(png(64, 64, false)));
        assertFalse(SkinPng.detectSlim(png(64, 32, false)));
        assertFalse(SkinPng.detectSlim(new byte[] {1, 2, 3}));
    }

    @Test
    void legacySkinGetsMirroredLeftLegAndArm() throws Exception {
        NativeImage old = NativeImage.read(new ByteArrayInputStream(png(64, 32, false)));
        NativeImage skin = SkinImages.processLegacySkin(old);
        assertEquals(64, skin.getHeight());
        // The input image was closed by the conversion, so reading it now throws.
        assertThrows(IllegalStateException.class, old::getWidth);
        // The top half is copied unchanged, so pixel (10,5) keeps its colour.
        assertEquals(pixel(10, 5), skin.getPixel(10, 5));
        // Faces flip left to right; the outer side face lands where the inner one was, and back.
        int[][] moves = {{4, 16, 23, 48}, {8, 16, 27, 48}, {4, 20, 23, 52}, {7, 31, 20, 63}, {0, 20, 27, 52},
                {8, 20, 19, 52}, {12, 20, 31, 52}, {44, 20, 39, 52}, {40, 20, 43, 52}, {48, 20, 35, 52}, {52, 20, 47, 52}};
        // Each row is from x, from y, to x, to y. For example, {44,20,39,52} is the arm's front
        // face: source column 44 is dx 0, so it lands at 32+4+4-1 = 39, row 48+4 = 52.
        for (int[] move : moves)
            assertEquals(pixel(move[0], move[1]), skin.getPixel(move[2], move[3]), move[0] + "," + move[1]);
        // Areas that are neither copied nor mirrored stay 0.
        assertEquals(0, skin.getPixel(0, 40));

        NativeImage modern = NativeImage.read(new ByteArrayInputStream(png(64, 64, false)));
        // A 64x64 image comes back as the same object.
        assertSame(modern, SkinImages.processLegacySkin(modern));
    }

    @Test
    void payloadOverThirtyThousandBytesFailsTheCodec() {
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        // 30000 bytes is the largest payload that round-trips; 30001 makes encode throw.
        SkinUploadPacket.STREAM_CODEC.encode(buffer, new SkinUploadPacket(new byte[30_000]));
        assertEquals(30_000, SkinUploadPacket.STREAM_CODEC.decode(buffer).png().length);
        assertThrows(IllegalArgumentException.class,
                () -> SkinUploadPacket.STREAM_CODEC.encode(new FriendlyByteBuf(), new SkinUploadPacket(new byte[30_001])));
    }

    private static int pixel(int x, int y) {
        return 0xFF000000 | x << 16 | y << 8;
    }
}
