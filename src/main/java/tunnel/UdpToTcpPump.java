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
        Ref.ObjectRef socketRef = new Ref.ObjectRef();
        try {
            // Local UDP endpoint that WireGuard sends its packets to.
            DatagramSocket throwS = new DatagramSocket((SocketAddress) null);
            throwS.setReuseAddress(true);
            throwS.setSoTimeout(500);
            throwS.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 51820));
            socketRef.element = throwS;
            bridge.udpSocket = throwS;
            while (bridge.running.get()) {
                TcpBridge me = bridge;
                Socket connectTcp = me.connectTcp();
                if (connectTcp == null) {
                    break;
                }
                me.tcpSocket = connectTcp;
                Log.i("WireGuardTcpBridge", "WireGuard TCP transport connected");
                AtomicBoolean atomicBoolean = new AtomicBoolean(true);
                Thread reader = kotlin.concurrent.ThreadsKt.thread(true, true, null, "XrayWireGuardBridgeReader", -1, new TcpToUdpPump(me, connectTcp, socketRef, atomicBoolean));
                byte[] bArr = new byte[65535];
                long nanoTime = System.nanoTime();
                while (me.running.get() && atomicBoolean.get()) {
                    try {
                        DatagramPacket datagramPacket = new DatagramPacket(bArr, 65535);
                        ((DatagramSocket) socketRef.element).receive(datagramPacket);
                        me.lastSender.set(datagramPacket.getSocketAddress());
                        OutputStream outputStream = connectTcp.getOutputStream();
                        Intrinsics.checkNotNullExpressionValue(outputStream, "getOutputStream(...)");
                        byte[] dataDatagramPacket = datagramPacket.getData();
                        Intrinsics.checkNotNullExpressionValue(dataDatagramPacket, "getData(...)");
                        int offsetDatagramPacket = datagramPacket.getOffset();
                        int lengthDatagramPacket = datagramPacket.getLength();
                        // Each datagram goes over TCP behind a two-byte big-endian length prefix.
                        outputStream.write((lengthDatagramPacket >>> 8) & 255);
                        outputStream.write(lengthDatagramPacket & 255);
                        if (lengthDatagramPacket > 0) {
                            outputStream.write(dataDatagramPacket, offsetDatagramPacket, lengthDatagramPacket);
                        }
                        outputStream.flush();
                        nanoTime = System.nanoTime();
                    } catch (SocketTimeoutException unused) {
                    } catch (Exception e) {
                        if (me.running.get()) {
                            Log.w("WireGuardTcpBridge", "WireGuard UDP->TCP bridge failed: " + e.getMessage());
                        }
                        atomicBoolean.set(false);
                    }
                    // An empty frame keeps the TCP connection alive after 15 seconds without traffic.
                    if (me.running.get() && atomicBoolean.get() && ((System.nanoTime() - nanoTime) / 1000000000) >= 15) {
                        try {
                            OutputStream outputStream2 = connectTcp.getOutputStream();
                            Intrinsics.checkNotNullExpressionValue(outputStream2, "getOutputStream(...)");
                            outputStream2.write(0);
                            outputStream2.write(0);
                            outputStream2.flush();
                            nanoTime = System.nanoTime();
                        } catch (Exception unused2) {
                            atomicBoolean.set(false);
                        }
                    }
                }
                try {
                    connectTcp.close();
                } catch (Exception unused3) {
                }
                me.tcpSocket = null;
                try {
                    reader.join(1000L);
                } catch (InterruptedException unused4) {
                    Thread.currentThread().interrupt();
                }
                if (me.running.get()) {
                    Thread.sleep(1000L);
                }
            }
        } catch (Exception e) {
            if (bridge.running.get()) {
                Log.e("WireGuardTcpBridge", "WireGuard bridge stopped: " + e.getMessage(), e);
            }
        } catch (Throwable th2) {
            bridge.running.set(false);
            DatagramSocket data = (DatagramSocket) socketRef.element;
            if (data != null) {
                data.close();
            }
            bridge.udpSocket = null;
            Socket socket = bridge.tcpSocket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception unused7) {
                }
            }
            bridge.tcpSocket = null;
            throw th2;
        }
        bridge.running.set(false);
        DatagramSocket datagramSocket2 = (DatagramSocket) socketRef.element;
        if (datagramSocket2 != null) {
            datagramSocket2.close();
        }
        bridge.udpSocket = null;
        Socket socket2 = bridge.tcpSocket;
        if (socket2 != null) {
            try {
                socket2.close();
            } catch (Exception ignored) {}
        }
        bridge.tcpSocket = null;
        return Unit.INSTANCE;
    }
}
