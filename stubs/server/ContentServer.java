/* Stand-in for the app's content server (caption library, fonts), which can't be had: serves the
 * files beside this file over HTTP on 127.0.0.1. The app finds it through the string resource
 * core_content_server_url (http://127.0.0.1:18765/).
 *   java stubs/server/ContentServer.java [PORT [DIR]]     (from the project root; default 18765, stubs/server)
 * Files: fonts/NAME.ttf (FontDownloadManager: FontInfo.fileName), zimu/library.json (AppConfig.getZiMuLibraryUrl()).
 * Tests: ContentServer.start(port) in-process; stop it with server.stop(0). */
package contentserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {
    public static void main(String[] args) throws Exception {
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18765, new File(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("serving on http://127.0.0.1:" + s.getAddress().getPort() + "/");
    }

    /** Serves stubs/server (relative to the working directory) on the port; 0 picks a free one. */
    public static HttpServer start(int port) throws Exception {
        return start(port, new File("stubs/server"));
    }

    public static HttpServer start(int port, File dir) throws Exception {
        final File root = dir.getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            File f = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
            boolean ok = f.isFile() && f.getPath().startsWith(root.getPath() + File.separator) && !f.getName().endsWith(".java");
            byte[] body = ok ? Files.readAllBytes(f.toPath()) : "not found".getBytes();
            String name = f.getName();
            ex.getResponseHeaders().set("Content-Type", !ok ? "text/plain" : name.endsWith(".json")
                    ? "application/json; charset=utf-8" : name.endsWith(".ttf") ? "font/ttf" : "application/octet-stream");
            ex.sendResponseHeaders(ok ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
