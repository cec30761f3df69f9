package tunnel;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class TcpBridge {
    public volatile Thread thread;
    public volatile DatagramSocket udpSocket;
    public volatile java.net.Socket tcpSocket;
    public final int port;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicReference lastSender = new AtomicReference();

    public TcpBridge(int port) {
        this.port = port;
    }

    public final java.net.Socket connectTcp() throws InterruptedException {
        AtomicBoolean atomicBoolean = running;
        while (atomicBoolean.get()) {
            try {
                java.net.Socket socket = new java.net.Socket();
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
                socket.setSoTimeout(1000);
                return socket;
            } catch (Exception unused) {
                Thread.sleep(1000L);
            }
        }
        return null;
    }

    public final void stop() {
        AtomicBoolean atomicBoolean = running;
        atomicBoolean.set(false);
        java.net.Socket socket = tcpSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception unused) {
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
        } catch (InterruptedException unused2) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        lastSender.set(null);
    }
}
