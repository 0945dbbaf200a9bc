/*
 * Stand-in for the targets of the transceiver's UDP and TCP probes (boce): a UDP and a TCP echo
 * server on loopback, each sending back every byte it gets.
 */
package standin.transceiver;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoServer implements Closeable {
    private final DatagramSocket udp;
    private final ServerSocket tcp;

    public EchoServer() throws IOException {
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        start(this::udpLoop);
        start(this::tcpLoop);
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        udp.close();
        tcp.close();
    }

    private static void start(Runnable loop) {
        Thread t = new Thread(loop, "echo-standin");
        t.setDaemon(true);
        t.start();
    }

    private void udpLoop() {
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tcpLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                start(() -> {
                    try (Socket s = socket) {
                        InputStream in = s.getInputStream();
                        OutputStream out = s.getOutputStream();
                        byte[] buf = new byte[4096];
                        for (int len = in.read(buf); len != -1; len = in.read(buf)) {
                            out.write(buf, 0, len);
                            out.flush();
                        }
                    } catch (IOException e) {
                        // the client went away
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }
}
