/*
 * Stand-in for the VOD service that turns a vod id into media URLs, with the media it serves, on
 * this machine (loopback). GET /vod/<id> answers key=value lines: "mp4=" when <root>/<id>.mp4
 * exists, "hls=" when <root>/<id>/index.m3u8 exists, 404 when neither; the token and definition
 * are not checked. GET /media/<path> serves the files under root. ShadowARMDownload asks it at the
 * "vod_server" setting.
 */
package armnative;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class VodServer {
    private VodServer() {
    }

    /** Starts serving root on the loopback port (0: any free one); the caller may add contexts. */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/";
        server.createContext("/vod/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring(5);
            StringBuilder answer = new StringBuilder();
            if (new File(root, id + ".mp4").isFile()) {
                answer.append("mp4=").append(base).append(id).append(".mp4\n");
            }
            if (new File(root, id + "/index.m3u8").isFile()) {
                answer.append("hls=").append(base).append(id).append("/index.m3u8\n");
            }
            send(exchange, answer.length() == 0 ? 404 : 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/media/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath().substring(7));
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
