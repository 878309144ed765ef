/*
 * Turns what the player typed into a skin upload packet, and lists the skins that can be uploaded.
 * prepare strips surrounding quotes and resolves relative names inside the game's skinsrich
 * folder, adding ".png" when needed. It then checks that the file exists, checks its size against
 * SkinUploadPacket.MAX_PNG_BYTES, and checks its PNG header and size through SkinPng.validate.
 * Every outcome is a Prepared with exactly one of packet or error set. listSkins reads the same
 * folder and returns the names without their extension.
 */
package com.lanranex.skinsrich.client;

import com.lanranex.skinsrich.SkinPng;
import com.lanranex.skinsrich.network.SkinUploadPacket;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The game's {@code skinsrich} folder and the validated path used to upload a skin. */
public final class ClientSkinFiles {

    private ClientSkinFiles() {}

    public static Path skinsDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("skinsrich");
    }

    /**
     * The result of resolving what the player asked to upload: either the packet to send, or a
     * human-readable error.
     */
    public record Prepared(SkinUploadPacket packet, Component error) {}

    /** Reads, checks and packages the skin the player pointed to, containing every failure path. */
    public static Prepared prepare(String argument) {
        String arg = argument.trim();
        // Strips one pair of surrounding quotes, e.g. "\"my skin\"" becomes "my skin"; a lone
        // quote of length 1 is left as it is.
        if (arg.length() >= 2 && arg.startsWith("\"") && arg.endsWith("\""))
            arg = arg.substring(1, arg.length() - 1);

		// A failure here is ignored; a folder that can't be created later shows up as the
		// file-doesn't-exist error.
		try {
			Files.createDirectories(skinsDir());
		} catch (IOException ignored) {
		}

		Path path;
        try {
            Path given = Path.of(arg);
            if (given.isAbsolute()) {
                path = given;
            } else {
                // Relative names live in the skins folder, e.g. "steve" resolves to
                // skinsrich/steve.png, while "Steve.PNG" is kept as it is because the suffix check
                // ignores case.
                path = skinsDir().resolve(arg.toLowerCase().endsWith(".png") ? arg : arg + ".png");
            }
        } catch (Exception e) {
            return new Prepared(null, Component.literal("§cRoute not valid: " + arg));
        }
        if (!Files.isRegularFile(path))
            return new Prepared(null, Component.literal("§cFile doesn't exist §e" + path + "§c Put your skins inside §e" + skinsDir()));

        try {
            // The size is checked before reading, so an oversized file is never loaded into
            // memory.
            if (Files.size(path) > SkinUploadPacket.MAX_PNG_BYTES)
                return new Prepared(null, Component.literal("§cPNG file size is more than 30 KB."));
            byte[] png = Files.readAllBytes(path);
            String problem = SkinPng.validate(png);
            if (problem != null)
                return new Prepared(null, Component.literal("§cSkin not valid: " + problem + "."));
            return new Prepared(new SkinUploadPacket(png), null);
        } catch (IOException e) {
            return new Prepared(null, Component.literal("§cCan't write file: " + e.getMessage() + " Close any editor or program using that file"));
        }
    }

	/**
	 * Returns skin names sorted in natural String order (uppercase before lowercase) with the
	 * four-character ".png" suffix cut off, e.g. "Alex.PNG" becomes "Alex"; a missing or
	 * unreadable folder gives an empty list.
	 */
	public static List<String> listSkins() {
		List<String> names = new ArrayList<>();
		try (Stream<Path> files = Files.list(skinsDir())) {
			files.map(p -> p.getFileName().toString())
					.filter(n -> n.toLowerCase().endsWith(".png"))
					.map(n -> n.substring(0, n.length() - 4))
					.sorted()
					.forEach(names::add);
		} catch (IOException ignored) {
		}
		return names;
	}
}
