/*
 * Turns an old 64x32 skin into the 64x64 layout. It copies the top half, then builds each missing
 * left limb from the matching right limb, mirrored face by face using the offsets in LIMB_FACES.
 */
package com.lanranex.skinsrich.client;

import com.mojang.blaze3d.platform.NativeImage;

/** Image fixes applied to downloaded or uploaded skins before they become textures. */
public final class SkinImages {

    /**
     * The faces of a limb, relative to the limb's 16x16 corner: x, y, width, height, then the x
     * the mirrored face lands on. Top, bottom, front and back keep their place; the two side faces
     * swap.
     */
    private static final int[][] LIMB_FACES = {
            {4, 0, 4, 4, 4}, {8, 0, 4, 4, 8},
            {0, 4, 4, 12, 8}, {4, 4, 4, 12, 4}, {8, 4, 4, 12, 0}, {12, 4, 4, 12, 12}
    };

    private SkinImages() {}

    /**
     * A 64x32 skin (the old layout) comes back as a new 64x64 image: the top half copied, the left
     * leg and left arm made from the right ones mirrored, and the old image closed. Any other
     * image comes back unchanged.
     */
    public static NativeImage processLegacySkin(NativeImage image) {
        if (image.getWidth() != 64 || image.getHeight() != 32) return image;
        NativeImage skin = new NativeImage(64, 64, true);
        // Only the 32 rows of the old image are copied; the lower half stays 0 except where the
        // mirrored limbs are written.
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 32; y++)
                skin.setPixel(x, y, image.getPixel(x, y));
        // Closed as soon as its pixels are copied, so a caller must use only the returned image
        // after this call.
        image.close();
        // The right leg at (0,16) goes to the left leg at (16,48), and the right arm at (40,16) to
        // the left arm at (32,48). Both calls read from the top half already copied into skin.
        mirrorLimb(skin, 0, 16, 16, 48);
        mirrorLimb(skin, 40, 16, 32, 48);
        return skin;
    }

    /**
     * Column dx of each face lands dx columns in from the face's right edge at its target x. For
     * example, the top face {4,0,4,4,4} of the leg reads (4,16) at dx 0 and writes it to 16+4+4-1
     * = 23, row 48.
     */
    private static void mirrorLimb(NativeImage skin, int fromX, int fromY, int toX, int toY) {
        for (int[] face : LIMB_FACES)
            for (int dx = 0; dx < face[2]; dx++)
                for (int dy = 0; dy < face[3]; dy++)
                    skin.setPixel(toX + face[4] + face[2] - 1 - dx, toY + face[1] + dy,
                            skin.getPixel(fromX + face[0] + dx, fromY + face[1] + dy));
    }
}
