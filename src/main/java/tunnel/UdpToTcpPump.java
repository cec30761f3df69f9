/*
 * Writer side and lifetime owner of the WireGuard TCP bridge. It binds a loopback UDP socket, then
 * repeatedly obtains a TCP connection and starts a TcpToUdpPump reader thread for it. It forwards
 * each received datagram as a length-prefixed frame and sends empty frames when idle. When a
 * connection fails it closes it, waits for the reader and reconnects after a second; when the
 * bridge stops, it closes both sockets on every exit path.
 */
package tunnel;

import android.util.Log;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class UdpToTcpPump implements Function0 {
    public final TcpBridge bridge;

    public UdpToTcpPump(TcpBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final Object invoke() {
        // The holder passes the UDP socket to each reader thread and to the cleanup code below.
        Ref.ObjectRef socketRef = new Ref.ObjectRef();
        try {
            // Local UDP endpoint that WireGuard sends its packets to.
            DatagramSocket udpSocket = new DatagramSocket((SocketAddress) null);
            udpSocket.setReuseAddress(true);
            // The 500 ms receive timeout wakes the loop to recheck the flags and the idle
            // keepalive.
            udpSocket.setSoTimeout(500);
            udpSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 51820));
            socketRef.element = udpSocket;
            bridge.udpSocket = udpSocket;
            while (bridge.running.get()) {
                Socket tcpSocket = bridge.connectTcp();
                // null means the bridge was stopped while connecting.
                if (tcpSocket == null) {
                    break;
                }
                bridge.tcpSocket = tcpSocket;
                Log.i("WireGuardTcpBridge", "WireGuard TCP transport connected");
                // Per-connection flag shared with the reader; either side clears it to end this
                // connection.
                AtomicBoolean connectionOpen = new AtomicBoolean(true);
                // The reader runs as a daemon thread with default priority.
                Thread reader = ThreadsKt.thread(true, true, null, "XrayWireGuardBridgeReader", -1, new TcpToUdpPump(bridge, tcpSocket, socketRef, connectionOpen));
                // 65535 bytes hold the largest payload a two-byte length can describe.
                byte[] buffer = new byte[65535];
                long lastSentNanos = System.nanoTime();
                while (bridge.running.get() && connectionOpen.get()) {
                    try {
                        DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                        udpSocket.receive(datagramPacket);
                        // Remembers where the datagram came from, since the reader sends TCP
                        // payloads back to this address.
                        bridge.lastSender.set(datagramPacket.getSocketAddress());
                        OutputStream outputStream = tcpSocket.getOutputStream();
                        Intrinsics.checkNotNullExpressionValue(outputStream, "getOutputStream(...)");
                        byte[] data = datagramPacket.getData();
                        Intrinsics.checkNotNullExpressionValue(data, "getData(...)");
                        int offset = datagramPacket.getOffset();
                        int length = datagramPacket.getLength();
                        // Each datagram goes over TCP behind a two-byte big-endian length prefix.
                        outputStream.write((length >>> 8) & 255);
                        outputStream.write(length & 255);
                        if (length > 0) {
                            outputStream.write(data, offset, length);
                        }
                        outputStream.flush();
                        lastSentNanos = System.nanoTime();
                    } catch (SocketTimeoutException ignored) {
                    } catch (Exception e) {
                        if (bridge.running.get()) {
                            Log.w("WireGuardTcpBridge", "WireGuard UDP->TCP bridge failed: " + e.getMessage());
                        }
                        connectionOpen.set(false);
                    }
                    // An empty frame keeps the TCP connection alive after 15 seconds without traffic.
                    if (bridge.running.get() && connectionOpen.get() && ((System.nanoTime() - lastSentNanos) / 1000000000) >= 15) {
                        try {
                            OutputStream outputStream = tcpSocket.getOutputStream();
                            Intrinsics.checkNotNullExpressionValue(outputStream, "getOutputStream(...)");
                            // The zero length header is the keepalive the reader skips. Integer
                            // division truncates, so 14.9 seconds idle counts as 14 and waits for
                            // a later turn of the loop.
                            outputStream.write(0);
                            outputStream.write(0);
                            outputStream.flush();
                            lastSentNanos = System.nanoTime();
                        } catch (Exception ignored) {
                            connectionOpen.set(false);
                        }
                    }
                }
                // Closing the TCP socket first unblocks the reader, which is then given up to a
                // second to exit.
                try {
                    tcpSocket.close();
                } catch (Exception ignored) {
                }
                bridge.tcpSocket = null;
                try {
                    reader.join(1000L);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                // A one-second pause before reconnecting keeps a failing peer from being retried
                // in a tight loop.
                if (bridge.running.get()) {
                    Thread.sleep(1000L);
                }
            }
        } catch (Exception e) {
            // Errors are logged only while the bridge still runs.
            if (bridge.running.get()) {
                Log.e("WireGuardTcpBridge", "WireGuard bridge stopped: " + e.getMessage(), e);
            }
        } catch (Throwable thrown) {
            // Only throwables that are not Exceptions reach here; they get the same cleanup as the
            // normal exit and are then rethrown.
            bridge.running.set(false);
            DatagramSocket udpSocket = (DatagramSocket) socketRef.element;
            if (udpSocket != null) {
                udpSocket.close();
            }
            bridge.udpSocket = null;
            Socket tcpSocket = bridge.tcpSocket;
            if (tcpSocket != null) {
                try {
                    tcpSocket.close();
                } catch (Exception ignored) {
                }
            }
            bridge.tcpSocket = null;
            throw thrown;
        }
        // The normal exit and logged exceptions end here; running is cleared, so stop and the
        // reader see the bridge as down.
        bridge.running.set(false);
        DatagramSocket udpSocket = (DatagramSocket) socketRef.element;
        if (udpSocket != null) {
            udpSocket.close();
        }
        bridge.udpSocket = null;
        Socket tcpSocket = bridge.tcpSocket;
        if (tcpSocket != null) {
            try {
                tcpSocket.close();
            } catch (Exception ignored) {}
        }
        bridge.tcpSocket = null;
        return Unit.INSTANCE;
    }
}
