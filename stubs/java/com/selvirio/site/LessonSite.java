/*
 * Stand-in for the lessons site: an HTTPS server for platform.example, mirror.example and
 * media.example (stubs/hosts points those names at this machine). It serves the files under
 * stubs/site by path, a redirect for every path under /go/, and lesson audio computed as a WAV
 * tone with byte ranges. A host set down drops its connections unanswered.
 */
package com.selvirio.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LessonSite {

    private static final Pattern AUDIO = Pattern.compile("/lessons/([0-9a-fA-F-]{20,40})/audio");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final char[] PASS = "changeit".toCharArray();

    private final File root;
    private final HttpsServer server;
    private final Set<String> down = ConcurrentHashMap.newKeySet();

    private LessonSite(File root) throws Exception {
        this.root = root.getCanonicalFile();
        for (String h : System.getProperty("site.down", "").split(",")) {
            if (!h.isEmpty()) down.add(h);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1",
                Integer.getInteger("site.port", 443)), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the files under root until stop. */
    public static LessonSite start(File root) throws Exception {
        return new LessonSite(root);
    }

    public void stop() {
        server.stop(0);
    }

    /** A host that is down drops every connection, as a host that cannot be reached would. */
    public void setDown(String host, boolean isDown) {
        if (isDown) down.add(host); else down.remove(host);
    }

    /** The site's certificate, made once with the JDK's keytool; the test run trusts that file. */
    private static SSLContext tls() throws Exception {
        File ks = new File(System.getProperty("site.keystore", "target/site.p12"));
        if (!ks.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=platform.example",
                    "-ext", "SAN=dns:platform.example,dns:mirror.example,dns:media.example",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(),
                    "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, PASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "");
        if (down.contains(host)) {
            ex.close();
            return;
        }
        String path = ex.getRequestURI().getPath();
        Matcher audio = AUDIO.matcher(path);
        if (audio.matches()) {
            String q = String.valueOf(ex.getRequestURI().getQuery());
            int secs = q.contains("kind=full") ? 4 : q.contains("kind=summary") ? 1 : 0;
            if (secs == 0 || !q.contains("voice=female")) {
                send(ex, 404, "text/plain", "no such track".getBytes("UTF-8"));
            } else {
                sendRanged(ex, "audio/wav", wav(audio.group(1).hashCode(), secs));
            }
            return;
        }
        if (path.startsWith("/go/")) {
            ex.getResponseHeaders().set("Location", path.substring(3));
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        File f = new File(root, path).getCanonicalFile();
        if (f.isDirectory()) f = new File(f, "index.html");
        if (!f.getPath().startsWith(root.getPath()) || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        send(ex, 200, typeOf(f.getName()), Files.readAllBytes(f.toPath()));
    }

    private static String typeOf(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".css")) return "text/css; charset=utf-8";
        if (name.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (name.endsWith(".svg")) return "image/svg+xml";
        return "text/html; charset=utf-8";
    }

    /** Answers a Range request with 206 and the bytes asked for, anything else with the whole. */
    private static void sendRanged(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
            send(ex, 200, type, body);
            return;
        }
        int n = body.length, start, end;
        if (m.group(1).isEmpty()) {
            start = Math.max(0, n - Integer.parseInt(m.group(2)));
            end = n - 1;
        } else {
            start = Integer.parseInt(m.group(1));
            end = m.group(2).isEmpty() ? n - 1 : Math.min(n - 1, Integer.parseInt(m.group(2)));
        }
        if (start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
            send(ex, 416, type, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + n);
        byte[] part = new byte[end - start + 1];
        System.arraycopy(body, start, part, 0, part.length);
        send(ex, 206, type, part);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** 8 kHz, 8-bit mono WAV of a tone whose pitch comes from the lesson id. */
    private static byte[] wav(int seed, int secs) {
        int rate = 8000, n = rate * secs;
        double hz = 220 + Math.floorMod(seed, 440);
        byte[] b = new byte[44 + n];
        java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) {
            b[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * hz * i / rate));
        }
        return b;
    }
}
