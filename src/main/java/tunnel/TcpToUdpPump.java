package tunnel;

import android.util.Log;

import java.io.EOFException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class TcpToUdpPump implements Function0 {
    public final TcpBridge bridge;
    public final Socket socket;
    public final Ref.ObjectRef udpHolder;
    public final AtomicBoolean running;

    public TcpToUdpPump(TcpBridge bridge, Socket socket, Ref.ObjectRef udpHolder, AtomicBoolean running) {
        this.bridge = bridge;
        this.socket = socket;
        this.udpHolder = udpHolder;
        this.running = running;
    }

    @Override
    public final Object invoke() {
        try {
            AtomicBoolean atomicBoolean = running;
            DatagramSocket datagramSocket = (DatagramSocket) udpHolder.element;
            TcpBridge tcpBridge = bridge;
            AtomicBoolean atomicBoolean2 = tcpBridge.running;
            InputStream inputStream = socket.getInputStream();
            try {
                // Header bytes read before a timeout are kept for the next poll.
                byte[] bArr = new byte[2];
                int i = 0;
                while (atomicBoolean2.get() && atomicBoolean.get()) {
                    try {
                        Intrinsics.checkNotNull(inputStream);
                        while (i < 2) {
                            int read = inputStream.read(bArr, i, 2 - i);
                            if (read < 0) {
                                throw new EOFException();
                            }
                            i += read;
                        }
                    } catch (SocketTimeoutException unused) {
                        // The frame header is not complete within the read timeout; poll again.
                        continue;
                    }
                    i = 0;
                    int i2 = ((bArr[0] & 255) << 8) | (bArr[1] & 255);
                    // A zero length is a keepalive frame without payload.
                    if (i2 != 0) {
                        byte[] bArr2 = new byte[i2];
                        int i3 = 0;
                        while (i3 < i2) {
                            int read2;
                            try {
                                read2 = inputStream.read(bArr2, i3, i2 - i3);
                            } catch (SocketTimeoutException unused) {
                                // The rest of the payload is late; keep what arrived and read on.
                                continue;
                            }
                            if (read2 < 0) {
                                throw new EOFException();
                            }
                            i3 += read2;
                        }
                        SocketAddress socketAddress = (SocketAddress) tcpBridge.lastSender.get();
                        if (socketAddress != null) {
                            DatagramPacket pkt = new DatagramPacket(bArr2, i2, socketAddress);
                            datagramSocket.send(pkt);
                        }
                    }
                }
            } catch (EOFException e) {
                atomicBoolean.set(false);
            } catch (Exception e2) {
                if (atomicBoolean2.get()) {
                    Log.w("WireGuardTcpBridge", "WireGuard TCP->UDP bridge failed: " + e2.getMessage());
                }
                atomicBoolean.set(false);
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
