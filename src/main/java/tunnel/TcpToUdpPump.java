/*
 * Reader side of the bridge, run on its own thread for one TCP connection. It decodes
 * length-prefixed frames from the TCP stream and sends each payload as a datagram from the shared
 * UDP socket to the address that last sent a datagram to the bridge. It loops while both the
 * bridge flag and its per-connection flag hold. On end of stream or an error it clears the
 * per-connection flag, so the writer loop drops this connection.
 */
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
            // The UDP socket is read once, from the holder the writer filled before starting this
            // pump.
            DatagramSocket udpSocket = (DatagramSocket) udpHolder.element;
            InputStream inputStream = socket.getInputStream();
            try {
                // Header bytes read before a timeout are kept for the next poll.
                byte[] header = new byte[2];
                int headerRead = 0;
                while (bridge.running.get() && running.get()) {
                    try {
                        Intrinsics.checkNotNull(inputStream);
                        while (headerRead < 2) {
                            int read = inputStream.read(header, headerRead, 2 - headerRead);
                            if (read < 0) {
                                throw new EOFException();
                            }
                            headerRead += read;
                        }
                    } catch (SocketTimeoutException unused) {
                        // The frame header is not complete within the read timeout; poll again.
                        continue;
                    }
                    headerRead = 0;
                    // Frames start with a two-byte big-endian length: for header bytes 0x01 0x2C
                    // the payload is 1 * 256 + 44 = 300 bytes, and the largest possible is 65535.
                    int length = ((header[0] & 255) << 8) | (header[1] & 255);
                    // A zero length is a keepalive frame without payload.
                    if (length != 0) {
                        byte[] payload = new byte[length];
                        int payloadRead = 0;
                        // A read timeout here only retries this read; the loop flags are not
                        // rechecked until the whole payload has arrived.
                        while (payloadRead < length) {
                            int read;
                            try {
                                read = inputStream.read(payload, payloadRead, length - payloadRead);
                            } catch (SocketTimeoutException unused) {
                                // The rest of the payload is late; keep what arrived and read on.
                                continue;
                            }
                            if (read < 0) {
                                throw new EOFException();
                            }
                            payloadRead += read;
                        }
                        SocketAddress sender = (SocketAddress) bridge.lastSender.get();
                        // Until some datagram has arrived there is no return address, so such
                        // frames are dropped.
                        if (sender != null) {
                            DatagramPacket pkt = new DatagramPacket(payload, length, sender);
                            udpSocket.send(pkt);
                        }
                    }
                }
            } catch (EOFException e) {
                // End of stream ends this connection quietly; the writer then reconnects if the
                // bridge still runs.
                running.set(false);
            } catch (Exception e) {
                // Errors are logged only while the bridge runs, because stop closing the socket
                // also raises errors here.
                if (bridge.running.get()) {
                    Log.w("WireGuardTcpBridge", "WireGuard TCP->UDP bridge failed: " + e.getMessage());
                }
                running.set(false);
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
