package com.lanranex.skinsrich;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** PNG checks for skin files. */
public final class SkinPng {

    private static final Logger LOGGER = LogManager.getLogger("SkinsRich");
    /**
     * The fixed 8-byte signature every PNG file starts with.
     */
    private static final byte[] SIGNATURE = {
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };

    private SkinPng() {}

    /** Returns null when the PNG is an acceptable skin, otherwise the reason it fails. */
    public static String validate(byte[] png) {
        // 24 bytes cover the signature, the first chunk's length and type, then width at offset 16
        // and height at 20, so both reads below stay in bounds.
        if (png == null || png.length < 24) return "el archivo esta vacio o no es un PNG";
        for (int i = 0; i < SIGNATURE.length; i++)
            if (png[i] != SIGNATURE[i]) return "is not a PNG";

        // Only the IHDR header is read, as big-endian ints; pixel data is not decoded here.
        int width = readInt(png, 16);
        int height = readInt(png, 20);
        if (width != 64 || (height != 64 && height != 32))
            return "skin is " + width + "x" + height + ", must be 64x64 or 64x32";
        return null;
    }

    /**
     * Detects the slim ("alex") model by checking whether the pixel columns 54-55 of the
     * right-arm area (rows 20-31) are fully transparent. Only 64x64 skins can be slim; it only
     * looks at alpha and never changes the skin. Any read error falls back to the classic model.
     */
    public static boolean detectSlim(byte[] png) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
            // 64x32 skins and data ImageIO cannot decode (null image) both count as classic.
            if (img == null || img.getWidth() != 64 || img.getHeight() != 64) return false;
            for (int x = 54; x < 56; x++)
                for (int y = 20; y < 32; y++)
                    if (img.getRGB(x, y) >>> 24 != 0) return false;
            return true;
        } catch (Throwable t) {
            LOGGER.debug("[SkinsRich] Could not detect skin model", t);
            return false;
        }
    }

    /**
     * Each byte is masked with 0xFF so sign extension doesn't spill into higher bits; bytes 00 00
     * 00 40 give 64.
     */
    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }
}
