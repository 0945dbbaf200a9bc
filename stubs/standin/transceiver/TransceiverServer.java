/*
 * Stand-in for the transceiver's servers, which can't be had here: the cloud-config server, the
 * local-DNS probe server, the TDM report receiver and the log upload receiver, all under
 * *.transceiver.example. One HTTPS server on loopback, reached as the HTTPS proxy (settings
 * https.proxyHost=localhost, https.proxyPort=port()), so the code keeps the URLs init builds: each
 * CONNECT is answered by this server itself with TLS (a self-signed certificate made at start with
 * the JDK's keytool; clientSocketFactory() trusts it).
 * <ul>
 * <li>POST /cloudconfig: the task list, {"code":0,"ip":"caller's address","task":[task file]}; the
 * request bodies go to cloudconfig.log.</li>
 * <li>GET /ldns?domain=base64(name): the resolver this machine is set to use (first nameserver of
 * /etc/resolv.conf); this server sees no DNS queries itself.</li>
 * <li>POST /report: each body is appended as one line to reports.jsonl.</li>
 * <li>PUT /upload/name: with "Authorization: authCode" the body is kept as uploads/name, else 401.</li>
 * </ul>
 * All files are under the directory given to the constructor.
 */
package standin.transceiver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class TransceiverServer implements Closeable {
    private static final String PASS = "standin";
    private final File dir;
    private final File taskFile;
    private final String authCode;
    private final ServerSocket serverSocket;
    private final SSLContext serverContext;
    private final KeyStore keyStore;

    public TransceiverServer(File dir, File taskFile, String authCode) throws Exception {
        this.dir = dir;
        this.taskFile = taskFile;
        this.authCode = authCode;
        new File(dir, "uploads").mkdirs();
        File ks = new File(dir, "standin.p12");
        ks.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "standin", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,dns:*.transceiver.example", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", PASS).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            keyStore.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASS.toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "transceiver-standin");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** @return a client socket factory that trusts this server's certificate */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("standin", keyStore.getCertificate("standin"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx.getSocketFactory();
    }

    /** @return the reports received so far, one JSON object a line */
    public List<String> reports() throws IOException {
        File file = new File(dir, "reports.jsonl");
        return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "transceiver-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            plain.setSoTimeout(15000);
            InputStream in = plain.getInputStream();
            String line = readLine(in);
            // An HTTP proxy also forwards plain requests that are sent with a full URL. This one
            // answers every request except CONNECT with 405, so only HTTPS traffic can pass
            // through it.
            if (line == null || !line.startsWith("CONNECT ")) {
                plain.getOutputStream().write("HTTP/1.1 405 Only CONNECT\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            String host = line.split(" ")[1].split(":")[0];
            while (!readLine(in).isEmpty()) {
                // proxy request headers are not needed
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            plain.getOutputStream().flush();
            // A proxy would relay the tunnel's bytes to the named host. Here the tunnel is never
            // forwarded: TLS ends on this socket, and the host name is used only in the log line.
            // Any host therefore reaches the same services, which are chosen by path alone.
            SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(plain, host, plain.getPort(), true);
            tls.setUseClientMode(false);
            handle(tls, host, plain.getInetAddress().getHostAddress());
        } catch (Exception e) {
            System.out.println("[TransceiverServer] " + e);
        }
    }

    private void handle(SSLSocket tls, String host, String caller) throws IOException {
        InputStream in = tls.getInputStream();
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String method = request[0];
        String path = request[1];
        System.out.println("[TransceiverServer] " + method + " https://" + host + path + " (" + body.length + " bytes)");
        int code = 200;
        String answer;
        if (method.equals("POST") && path.equals("/cloudconfig")) {
            append("cloudconfig.log", new String(body, StandardCharsets.UTF_8));
            String tasks = new String(Files.readAllBytes(taskFile.toPath()), StandardCharsets.UTF_8).trim();
            answer = "{\"code\":0,\"ip\":\"" + caller + "\",\"task\":" + tasks + "}";
        } else if (method.equals("GET") && path.startsWith("/ldns?domain=")) {
            String domain = new String(Base64.getDecoder().decode(
                    URLDecoder.decode(path.substring("/ldns?domain=".length()), "UTF-8")), StandardCharsets.UTF_8);
            answer = resolver();
            System.out.println("[TransceiverServer] probe name " + domain + ", resolver " + answer);
            code = answer.isEmpty() ? 404 : 200;
        } else if (method.equals("POST") && path.equals("/report")) {
            append("reports.jsonl", new String(body, StandardCharsets.UTF_8));
            answer = "{\"code\":0}";
        } else if (method.equals("PUT") && path.startsWith("/upload/")) {
            if (!authCode.equals(headers.get("authorization"))) {
                code = 401;
                answer = "bad auth code";
            } else {
                File out = new File(new File(dir, "uploads"), new File(path.substring("/upload/".length())).getName());
                Files.write(out.toPath(), body);
                code = 201;
                answer = out.getPath();
            }
        } else {
            code = 404;
            answer = "no such service";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        OutputStream out = tls.getOutputStream();
        out.write(("HTTP/1.1 " + code + " X\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String resolver() throws IOException {
        File conf = new File("/etc/resolv.conf");
        if (conf.exists()) {
            for (String line : Files.readAllLines(conf.toPath())) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length > 1 && parts[0].equals("nameserver")) {
                    return parts[1];
                }
            }
        }
        return "";
    }

    private synchronized void append(String name, String line) throws IOException {
        Files.write(new File(dir, name).toPath(), (line.replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }
}
