package org.prirerel.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the map server that the app's parameter_* strings name: plain HTTP on loopback.
 * It serves the zips of its folder and a catalogue built from them: each line of the folder's
 * catalogue.tsv names a zip (or, ending in "/", a folder of maps) with its group, flag code and
 * Russian and Ukrainian names; sizes, file names, version and checksum come from the zip itself.
 * Requests: POST /location (country code), POST /maps.json (catalogue), POST /fileslink (root of
 * the zips), GET /maps/<folder>/[<subfolder>/]<zip> (Range and If-Match resumption: 200, 206, 404,
 * 412, 416), POST /stats/unzip?img=<code> (counted).
 * Run: java stubs/java/org/prirerel/stubs/server/MapServer.java <port> <folder> [<sample maps folder>]
 * which first zips the sample .map and .smdb into every zip the catalogue lists and lacks.
 */
public class MapServer {
    private final HttpServer server;
    private final File folder;
    private final Map<String, Integer> unzipCounts = new ConcurrentHashMap<>();
    private volatile long breakAfter = -1;
    private volatile String lastRange;

    public MapServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // the client is on loopback, which has no country: it is placed where the first map is
        server.createContext("/location", ex -> reply(ex, 200, catalogue().get(0)[2]));
        server.createContext("/maps.json", ex -> reply(ex, 200, catalogueJson()));
        server.createContext("/fileslink", ex -> reply(ex, 200, "http://" + ex.getRequestHeaders().getFirst("Host") + "/maps/"));
        server.createContext("/stats/unzip", ex -> {
            String query = ex.getRequestURI().getQuery();
            unzipCounts.merge(query == null ? "" : query.replace("img=", ""), 1, Integer::sum);
            reply(ex, 200, "OK");
        });
        server.createContext("/maps/", this::download);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** How many unpacked maps the app reported for this flag code. */
    public int unzipCount(String img) {
        return unzipCounts.getOrDefault(img, 0);
    }

    /** The Range header of the last zip request, or null. */
    public String lastRange() {
        return lastRange;
    }

    /** The next zip answer breaks off after this many bytes, as a dropped connection would. */
    public void breakNextDownloadAfter(long bytes) {
        breakAfter = bytes;
    }

    private List<String[]> catalogue() throws IOException {
        return catalogue(folder);
    }

    private static List<String[]> catalogue(File folder) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(folder, "catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                rows.add(line.split("\t"));
        }
        return rows;
    }

    private String catalogueJson() throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String[] row : catalogue()) {
            String[] path = row[0].split("/");
            boolean isFolder = row[0].endsWith("/");
            File zip = new File(folder, row[0]);
            if (!isFolder && !zip.isFile())
                continue;
            String zipName = isFolder ? "" : path[path.length - 1];
            String pid = isFolder ? path[path.length - 1] : zipName.substring(0, zipName.length() - 4);
            String fileName = pid;
            long unpacked = 0;
            if (!isFolder) {
                try (ZipFile zf = new ZipFile(zip)) {
                    for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); ) {
                        ZipEntry entry = e.nextElement();
                        unpacked += entry.getSize();
                        if (entry.getName().endsWith(".map"))
                            fileName = entry.getName().substring(0, entry.getName().length() - 4);
                    }
                }
            }
            if (json.length() > 1)
                json.append(',');
            json.append("{\"pid\":").append(quote(pid))
                    .append(",\"folder\":").append(quote(path[0]))
                    .append(",\"subfolder\":").append(quote(!isFolder && path.length > 2 ? path[1] : ""))
                    .append(",\"zip_fn\":").append(quote(zipName))
                    .append(",\"filename\":").append(quote(fileName))
                    .append(",\"zip_fs\":").append(isFolder ? 0 : zip.length())
                    .append(",\"fl_fs\":").append(unpacked)
                    // version: the day the zip was made
                    .append(",\"v\":").append(isFolder ? 0 : zip.lastModified() / 86400000L)
                    .append(",\"cat\":").append(quote(row[1]))
                    .append(",\"img\":").append(quote(row[2]))
                    .append(",\"ru\":").append(quote(row.length > 3 ? row[3] : null))
                    .append(",\"uk\":").append(quote(row.length > 4 ? row[4] : null))
                    .append(",\"d\":").append(quote(isFolder ? "" : md5(zip)))
                    .append('}');
        }
        return json.append(']').toString();
    }

    private void download(HttpExchange ex) throws IOException {
        File file = new File(folder, ex.getRequestURI().getPath().substring("/maps/".length()));
        if (!file.isFile() || !file.getName().endsWith(".zip")) {
            reply(ex, 404, "Not found");
            return;
        }
        long length = file.length();
        String etag = "\"" + Long.toHexString(file.lastModified()) + "-" + Long.toHexString(length) + "\"";
        String range = ex.getRequestHeaders().getFirst("Range");
        String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
        lastRange = range;
        if (ifMatch != null && !ifMatch.equals(etag)) {
            reply(ex, 412, "Precondition failed");
            return;
        }
        long start = range != null && range.startsWith("bytes=") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
        if (start >= length && range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
            reply(ex, 416, "Range not satisfiable");
            return;
        }
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        if (range != null)
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        ex.sendResponseHeaders(range != null ? 206 : 200, length - start);
        long limit = breakAfter;
        breakAfter = -1;
        OutputStream out = ex.getResponseBody();
        try (InputStream in = new FileInputStream(file)) {
            in.skip(start);
            byte[] buffer = new byte[8192];
            long sent = 0;
            for (int n; (n = in.read(buffer)) != -1; sent += n) {
                if (limit >= 0 && sent + n > limit) {
                    out.write(buffer, 0, (int) (limit - sent));
                    out.flush();
                    // closing short of the length drops the connection
                    ex.close();
                    return;
                }
                out.write(buffer, 0, n);
            }
        }
        out.close();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String s) {
        if (s == null)
            return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e)
                b.append(String.format("\\u%04x", (int) c));
            else
                b.append(c);
        }
        return b.append('"').toString();
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Makes each zip the catalogue lists and the folder lacks, holding copies of the sample map
     * and its search data named after the zip in lower case (Kyiv.zip: kyiv.map, kyiv.smdb).
     */
    public static void makeZips(File folder, File sampleDir) throws IOException {
        // a city map with its search data (the world map has none)
        File[] maps = sampleDir.listFiles((dir, name) -> name.endsWith(".map")
                && new File(dir, name.replaceAll("\\.map$", ".smdb")).isFile());
        if (maps == null || maps.length == 0)
            throw new IOException("No sample .map in " + sampleDir);
        File sampleMap = maps[0];
        File sampleDb = new File(sampleDir, sampleMap.getName().replaceAll("\\.map$", ".smdb"));
        for (String[] row : catalogue(folder)) {
            File zip = new File(folder, row[0]);
            if (row[0].endsWith("/") || zip.isFile())
                continue;
            zip.getParentFile().mkdirs();
            String base = zip.getName().substring(0, zip.getName().length() - 4).toLowerCase();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                for (File source : new File[]{sampleMap, sampleDb}) {
                    out.putNextEntry(new ZipEntry(base + source.getName().substring(source.getName().lastIndexOf('.'))));
                    Files.copy(source.toPath(), out);
                    out.closeEntry();
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        makeZips(folder, new File(args.length > 2 ? args[2] : "src/main/assets/maps"));
        new MapServer(port, folder).start();
        System.out.println("Map server on http://127.0.0.1:" + port + "/ serving " + folder.getAbsolutePath());
    }
}
