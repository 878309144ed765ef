// Stand-in for the host run only, not part of the mod: one local web server playing
// api.mojang.com, sessionserver.mojang.com, api.mineskin.org, textures.minecraft.net and any
// skin host. It is this JVM's HTTP(S) proxy and answers http(s)://HOST/PATH with folder/HOST/PATH.
package host;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.stream.*;
import javax.net.ssl.*;

public final class WebStandIn {
    private static final String PASS = "standin";

    /** Writes a -Djdk.net.hosts.file file: localhost, and each host folder at a documentation address. */
    public static Path hostsFile(Path folder) throws IOException {
        String lines = hosts(folder).stream().map(h -> "203.0.113.10 " + h + "\n").collect(Collectors.joining());
        return Files.writeString(Files.createTempFile("standin-hosts", ".txt"), "127.0.0.1 localhost\n" + lines);
    }

    /** Starts the server as this JVM's proxy and trusted TLS server; call before any SSLContext exists. */
    public static void start(Path folder) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        // A self-signed certificate naming every host folder, made by the JDK's keytool.
        Path store = Files.createTempDirectory("standin").resolve("standin.p12");
        String san = "SAN=dns:localhost" + hosts(root).stream().map(h -> ",dns:" + h).collect(Collectors.joining());
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storepass", PASS, "-keyalg", "EC",
                "-dname", "CN=WebStandIn", "-ext", san).redirectErrorStream(true).start();
        String log = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed: " + log);
        // The JDK trusts the certificate of a key entry, so the same store is the trust store.
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store.toFile(), PASS.toCharArray()), PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null); // no ALPN set: clients fall back to HTTP/1.1

        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        for (String scheme : List.of("http", "https")) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getLocalPort()));
        }
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket, root, tls));
                }
            } catch (IOException e) {
                System.err.println("WebStandIn stopped: " + e);
            }
        });
    }

    /** One connection: CONNECT then TLS then one request, or one plain proxied request. */
    private static void serve(Socket socket, Path root, SSLContext tls) {
        try (socket) {
            String[] request = readHead(socket.getInputStream());
            if (request[0].equals("CONNECT")) {
                String host = request[1].substring(0, request[1].lastIndexOf(':'));
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                try (Socket inner = tls.getSocketFactory().createSocket(socket, null, true)) { // server side
                    String path = URI.create(readHead(inner.getInputStream())[1]).getPath();
                    reply(inner.getOutputStream(), root, host, path);
                }
            } else {
                URI uri = URI.create(request[1]);
                reply(socket.getOutputStream(), root, uri.getHost(), uri.getPath());
            }
        } catch (Exception e) {
            System.err.println("WebStandIn: " + e);
        }
    }

    /** 200 with folder/HOST/PATH if it is a regular file (never outside folder), else 404. */
    private static void reply(OutputStream out, Path root, String host, String path) throws IOException {
        Path file = root.resolve(String.valueOf(host).toLowerCase(Locale.ROOT) + "/." + path).normalize();
        boolean found = file.startsWith(root) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : new byte[0];
        out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes());
        out.write(body);
    }

    /** Reads a request line and headers, skips any body; returns {method, target}. */
    private static String[] readHead(InputStream in) throws IOException {
        String[] request = readLine(in).split(" ");
        long length = 0;
        for (String line; !(line = readLine(in)).isEmpty(); )
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                length = Long.parseLong(line.substring(15).trim());
        in.skipNBytes(length);
        return request;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new EOFException();
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    private static List<String> hosts(Path folder) throws IOException {
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "WebStandIn");
        thread.setDaemon(true);
        thread.start();
    }
}
