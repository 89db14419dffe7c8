/*
 * Stand-in for every web server the program contacts (the connection probes, the gateway it names,
 * its own service addresses and a user's pages). MicroEmulator opens http:// through java.net, so
 * the JVM's http.proxyHost/http.proxyPort send each request here. It serves the files of one folder
 * by path, whatever the host, and answers a form (a POST, or a GET with a query and no such file)
 * with a page that lists the fields it got and the cookies sent with them. A file "x.headers"
 * beside a file "x" holds extra reply headers for it, one "Name: value" a line (e.g. Set-Cookie).
 *
 * Run: java stubs/server/StandInServer.java [port] [folder]   (defaults: 18080 stubs/server/www)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File root = new File(args.length > 1 ? args[1] : "stubs/server/www");
        start(port, root);
        System.out.println("stand-in server on 127.0.0.1:" + port + " serving " + root);
    }

    public static HttpServer start(int port, final File root) throws IOException {
        // Bound to the loopback address, so only this machine can reach it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, root);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        File file = new File(root, path);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        // Only a file whose canonical path starts with root's canonical path is served.
        boolean isFile = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
        // A POST gets the fields page even where a file exists at the path.
        if (isFile && !"POST".equals(exchange.getRequestMethod())) {
            File headers = new File(file.getPath() + ".headers");
            if (headers.isFile()) {
                for (String line : Files.readAllLines(headers.toPath())) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        exchange.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } else if ("POST".equals(exchange.getRequestMethod()) || query != null) {
            String fields = "POST".equals(exchange.getRequestMethod()) ? new String(body, "UTF-8") : query;
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            send(exchange, 200, "text/html; charset=utf-8", fieldsPage(path, fields, cookie).getBytes("UTF-8"));
        } else {
            send(exchange, 404, "text/html; charset=utf-8",
                    "<html><body><p>Not found</p></body></html>".getBytes("UTF-8"));
        }
    }

    /** A page that names each field received, one paragraph a field, and the cookies sent. */
    private static String fieldsPage(String path, String fields, String cookie) throws IOException {
        StringBuilder page = new StringBuilder("<html><head><title>Received</title></head><body>");
        page.append("<p>").append(escape(path)).append("</p>");
        if (cookie != null) {
            page.append("<p>Cookie: ").append(escape(cookie)).append("</p>");
        }
        for (String pair : fields.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            page.append("<p>").append(escape(name)).append(": ").append(escape(value)).append("</p>");
        }
        return page.append("</body></html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".wmlc")) {
            return "application/vnd.wap.wmlc";
        } else if (n.endsWith(".wml")) {
            return "text/vnd.wap.wml; charset=utf-8";
        } else if (n.endsWith(".htm") || n.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (n.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".gif")) {
            return "image/gif";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // For an empty file the length is 0, which makes HttpServer send a chunked reply with no
        // body bytes.
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
