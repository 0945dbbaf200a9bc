/*
 * Stand-in for the file server (CDN) the transceiver's HTTP range probe (httpboce) downloads from:
 * plain HTTP on loopback serving the bytes it is given at any path, for GET and POST. A
 * "Range: bytes=s-e" request gets 206 with those bytes, content-range and x-nws-log-uuid headers;
 * no Range gets 200 with all bytes; a range past the end gets 416. The body is sent in two parts, the
 * second a moment after the first, as a body over a network comes in several chunks.
 */
package standin.transceiver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class RangeServer implements Closeable {
    private final byte[] content;
    private final ServerSocket serverSocket;

    public RangeServer(byte[] content) throws IOException {
        this.content = content;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "range-standin");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                serve(socket);
            } catch (Exception e) {
                if (!serverSocket.isClosed()) {
                    System.out.println("[RangeServer] " + e);
                }
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        InputStream in = socket.getInputStream();
        String request = readLine(in);
        String range = null;
        int length = 0;
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            String name = h.substring(0, h.indexOf(':')).trim().toLowerCase();
            String value = h.substring(h.indexOf(':') + 1).trim();
            if (name.equals("range")) {
                range = value;
            } else if (name.equals("content-length")) {
                length = Integer.parseInt(value);
            }
        }
        in.readNBytes(length);
        int start = 0;
        int end = content.length - 1;
        String status = "200 OK";
        String extra = "";
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-");
            start = Integer.parseInt(bounds[0]);
            end = Math.min(Integer.parseInt(bounds[1]), content.length - 1);
            status = "206 Partial Content";
            extra = "content-range: bytes " + start + "-" + end + "/" + content.length + "\r\n";
        }
        byte[] body = start <= end ? Arrays.copyOfRange(content, start, end + 1) : new byte[0];
        if (start > end) {
            status = "416 Range Not Satisfiable";
            extra = "content-range: bytes */" + content.length + "\r\n";
        }
        System.out.println("[RangeServer] " + request + " range " + range + " -> " + status);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\n" + extra + "x-nws-log-uuid: " + UUID.randomUUID()
                + "\r\ncontent-length: " + body.length + "\r\nconnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body, 0, body.length / 2);
        OutputStream os = socket.getOutputStream();
        os.write(out.toByteArray());
        os.flush();
        // the rest of the body comes later, as over a network
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        os.write(body, body.length / 2, body.length - body.length / 2);
        os.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
