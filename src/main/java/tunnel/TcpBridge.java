/*
 * Holds the state shared by the two pump loops of a UDP-over-TCP bridge to a local TCP port: the
 * running flag, both sockets, a thread reference that stop joins, and the last UDP sender address.
 * connectTcp supplies connections to the writer loop, and stop tears everything down.
 */
package tunnel;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class TcpBridge {
    public volatile Thread thread;
    public volatile DatagramSocket udpSocket;
    public volatile Socket tcpSocket;
    public final int port;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicReference lastSender = new AtomicReference();

    public TcpBridge(int port) {
        this.port = port;
    }

    /**
     * Retries once a second until a loopback connection to port succeeds, and returns null only
     * after running turns false. The one-second read timeout lets readers wake and recheck their
     * flags.
     */
    public final Socket connectTcp() throws InterruptedException {
        while (running.get()) {
            try {
                Socket socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
                socket.setSoTimeout(1000);
                return socket;
            } catch (Exception ignored) {
                Thread.sleep(1000L);
            }
        }
        return null;
    }

    public final void stop() {
        running.set(false);
        // Closing the sockets makes blocked reads and receives fail, so the pump loops can leave
        // before the join.
        Socket socket = tcpSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        tcpSocket = null;
        DatagramSocket datagramSocket = udpSocket;
        if (datagramSocket != null) {
            datagramSocket.close();
        }
        udpSocket = null;
        try {
            Thread thread = this.thread;
            if (thread != null) {
                thread.join(2000L);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        lastSender.set(null);
    }
}
