// Stand-in for the cloud look-up and scan server that this machine lacks (plain JDK HttpServer).
// One server answers every service name the app asks for ("/NAME/..."):
//   GET  /NAME/auth?key=K                   200 "OK" for a known licence key, 401 otherwise
//   GET  /NAME/lookup?key=K&sha=S[&url=U]   the verdict for a file's hash (and the address it links)
//   POST /NAME/scan?key=K&pua=0|1           the verdict for the file sent, zip entries included
// A verdict is "RESULT [type id]", computed from what is sent against the rules below; a licence
// past its expiry answers EXPIRED. A file over the upload limit gets USE_SKELETON and a skeleton
// config when it is an APK (413 otherwise); a skeleton is known by its marker entry.
// Start: java scanserver.ScanServer PORT MAX_UPLOAD_BYTES RULES_FILE  (serves on localhost)
package scanserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ScanServer {
    static final String MARKER = "_SKELETON_FILE_";
    static final String SKELETON = "{\"APK\": {\"include\": [{\"file\": \"classes.dex\"}, {\"file\": \"AndroidManifest.xml\"},"
            + " {\"dir\": \"assets/\", \"preview\": 4096}], \"add\": [{\"file\": \"" + MARKER + "\"}]}}";

    private final HttpServer http;
    private final long maxUpload;
    private final Map<String, Long> licences = new ConcurrentHashMap<>();
    private final Map<String, String> hashes = new ConcurrentHashMap<>();
    private final Map<String, String> texts = new ConcurrentHashMap<>();
    /** Scan requests received. */
    public final AtomicInteger scans = new AtomicInteger();

    public ScanServer(final String host, final int port, final long maxUpload) throws IOException {
        this.maxUpload = maxUpload;
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Adds a rule: "licence KEY EXPIRY" (epoch millis or yyyy-mm-dd), "hash SHA256 RESULT [type id]"
     * or "text STRING RESULT [type id]" (a file or address containing STRING).
     */
    public ScanServer rule(final String line) {
        final String[] w = line.trim().split("\\s+", 3);
        switch (w[0]) {
            case "licence":
                licences.put(w[1], w[2].contains("-")
                        ? LocalDate.parse(w[2]).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                        : Long.parseLong(w[2]));
                break;
            case "hash":
                hashes.put(w[1].toLowerCase(), w[2]);
                break;
            case "text":
                texts.put(w[1], w[2]);
                break;
            default:
                throw new IllegalArgumentException(line);
        }
        return this;
    }

    private void handle(final HttpExchange ex) throws IOException {
        final Map<String, String> q = new HashMap<>();
        final String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            final String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        final byte[] body = ex.getRequestBody().readAllBytes();
        final String[] path = ex.getRequestURI().getPath().split("/");
        final String op = path.length == 3 ? path[2] : "";
        final Long until = licences.get(q.getOrDefault("key", ""));
        int code = 200;
        String answer;
        if (until == null) {
            code = 401;
            answer = "unknown key";
        } else if (op.equals("auth")) {
            answer = "OK";
        } else if (until < System.currentTimeMillis() && (op.equals("lookup") || op.equals("scan"))) {
            answer = "EXPIRED";
        } else if (op.equals("lookup")) {
            final String url = q.get("url");
            answer = verdict(hashes.get(q.getOrDefault("sha", "")),
                    url == null ? List.of() : List.of(url.getBytes(StandardCharsets.UTF_8)), "UNKNOWN");
        } else if (op.equals("scan")) {
            scans.incrementAndGet();
            answer = scan(body, "1".equals(q.get("pua")));
            if (answer == null) {
                code = 413;
                answer = "too large";
            }
        } else {
            code = 404;
            answer = "no such service";
        }
        final byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    /** The verdict for an uploaded file, USE_SKELETON for a big APK, null for another big file. */
    private String scan(final byte[] body, final boolean pua) throws IOException {
        final List<byte[]> parts = new ArrayList<>(List.of(body));
        boolean apk = false;
        boolean skeleton = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                apk |= e.getName().equals("AndroidManifest.xml");
                skeleton |= e.getName().equals(MARKER);
                parts.add(zip.readAllBytes());
            }
        } catch (IOException notZip) {
            // scanned as it is
        }
        if (body.length > maxUpload && !skeleton) {
            return apk ? "USE_SKELETON\n" + SKELETON : null;
        }
        final String found = verdict(hashes.get(sha(body)), parts, "CLEAN");
        return found.startsWith("INFECTED_PUA") && !pua ? "CLEAN" : found;
    }

    /** byHash if set, else the first text rule found in a part, else otherwise. */
    private String verdict(final String byHash, final List<byte[]> parts, final String otherwise) {
        if (byHash != null) {
            return byHash;
        }
        for (byte[] part : parts) {
            final String text = new String(part, StandardCharsets.ISO_8859_1);
            for (Map.Entry<String, String> rule : texts.entrySet()) {
                if (text.contains(rule.getKey())) {
                    return rule.getValue();
                }
            }
        }
        return otherwise;
    }

    private static String sha(final byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(final String[] args) throws IOException {
        final ScanServer server = new ScanServer("localhost", Integer.parseInt(args[0]), Long.parseLong(args[1]));
        for (String line : Files.readAllLines(Path.of(args[2]))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                server.rule(line);
            }
        }
        System.out.println("scan server on localhost:" + server.port());
    }
}
