/*
 * Test helpers. run starts host.Launcher in a child JVM with this JVM's classpath, types the given
 * lines on its standard input and returns everything it printed. png builds test skins, worldData
 * reads or writes the world's saved JSON, and write creates parent folders before writing a file.
 */
package com.lanranex.skinsrich;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Runs the host launcher in a JVM of its own on typed lines, as a user would, and draws skins. */
public final class HostRun {
    /**
     * Name-based UUIDs of "OfflinePlayer:" plus the name; the tests expect the launcher's Steve
     * and Alex to appear under these ids.
     */
    public static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
    public static final UUID ALEX = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));

    private HostRun() {}

    /** Plays the lines as Steve in the game directory (with the web stand-in on the folder, if any). */
    public static String run(Path gameDir, Path web, String... lines) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "host.Launcher", gameDir.toString(), "Steve"));
        // With a web folder, the launcher gets it as an extra argument. Without one, the
        // hosts-file option goes in at index 1, before -cp, so the JVM reads it as an option; its
        // empty hosts file leaves no host name to resolve.
        if (web != null) command.add(web.toString());
        else command.add(1, "-Djdk.net.hosts.file=/dev/null");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing standard input after the last line lets the launcher reach end of input and
        // finish.
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reads until the child closes its output, with errors merged in, so the whole log becomes
        // the message of a failed assertion.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, out);
        return out;
    }

    /** A skin with a different colour at every pixel; slim leaves columns 54-55 of the right arm clear. */
    public static byte[] png(int width, int height, boolean slim) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The colour encodes position, red for x and green for y, so pixel (10,5) is 0xFF0A0500.
        // Skipped pixels keep the image's initial 0.
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                if (!slim || x < 54 || x > 55 || y < 20 || y > 31) image.setRGB(x, y, 0xFF000000 | x << 16 | y << 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The world's skinsrich_data.json, as saved. */
    public static JsonObject worldData(Path game) throws Exception {
        return JsonParser.parseString(Files.readString(game.resolve("saves/world/skinsrich_data.json"))).getAsJsonObject();
    }

    public static void worldData(Path game, String json) throws Exception {
        write(game.resolve("saves/world/skinsrich_data.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    public static Path write(Path file, byte[] bytes) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes);
    }
}
