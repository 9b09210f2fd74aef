// Stand-in for the app's content and config server: config, theme list, effect zips, music, resource stat.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Usage: java stubs/server/ContentServer.java PORT [DATA_DIR]. Listens on 127.0.0.1 only; files
 * are read from DATA_DIR (default stubs/server/data) on each request, so edits show at once.
 * "{BASE}" in the JSON files becomes http://127.0.0.1:PORT.
 */
public class ContentServer {
    static File data;
    static String base;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ContentServer::handle);
        server.start();
        System.out.println("content server on " + base + " from " + data);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String id = param(ex.getRequestURI().getRawQuery(), "id");
        byte[] body = null;
        if (path.equals("/config") || path.equals("/themes")) {
            body = json(new File(data, path.substring(1) + ".json"));
        } else if (path.equals("/effect") && safe(id) && new File(data, "effects/" + id).isDirectory()) {
            body = zip(new File(data, "effects/" + id));
        } else if (path.equals("/music") && safe(id) && new File(data, "music/" + id + ".m4a").isFile()) {
            body = Files.readAllBytes(new File(data, "music/" + id + ".m4a").toPath());
        } else if (path.startsWith("/preview/") && safe(path.substring(9).replace(".png", ""))
                && new File(data, path.substring(1)).isFile()) {
            body = Files.readAllBytes(new File(data, path.substring(1)).toPath());
        } else if (path.equals("/stat") && ex.getRequestMethod().equals("POST")) {
            System.out.println("resource stat: " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = "{\"retCode\":0}".getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    static boolean safe(String name) {
        return name != null && name.matches("[A-Za-z0-9_-]+");
    }

    static byte[] json(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{BASE}", base)
                .getBytes(StandardCharsets.UTF_8);
    }

    // The effect folder's files at the root of the zip.
    static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : dir.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
