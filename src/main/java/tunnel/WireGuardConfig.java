/*
 * Immutable value holding one WireGuard setup: two keys, the interface address, the relay endpoint
 * and ports, MTU and keepalive. Equality compares all eight fields, and hashing and text follow
 * the same field order.
 */
package tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class WireGuardConfig {
    public final String privateKey;
    public final String address;
    public final String serverPublicKey;
    public final String relayAddress;
    public final int relayPort;
    public final int clientRelayPort;
    public final int mtu;
    public final int keepalive;

    /**
     * No argument is checked; the ints are stored as given, with no range limits.
     */
    public WireGuardConfig(String privateKey, String address, String serverPublicKey, String relayAddress, int relayPort,
            int clientRelayPort, int mtu, int keepalive) {
        this.privateKey = privateKey;
        this.address = address;
        this.serverPublicKey = serverPublicKey;
        this.relayAddress = relayAddress;
        this.relayPort = relayPort;
        this.clientRelayPort = clientRelayPort;
        this.mtu = mtu;
        this.keepalive = keepalive;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WireGuardConfig)) {
            return false;
        }
        WireGuardConfig that = (WireGuardConfig) obj;
        // Strings compare with Intrinsics.areEqual, which treats two nulls as equal, and ints with
        // !=; the first difference returns false.
        if (!Intrinsics.areEqual(privateKey, that.privateKey)) {
            return false;
        }
        if (!Intrinsics.areEqual(address, that.address)) {
            return false;
        }
        if (!Intrinsics.areEqual(serverPublicKey, that.serverPublicKey)) {
            return false;
        }
        if (!Intrinsics.areEqual(relayAddress, that.relayAddress)) {
            return false;
        }
        if (relayPort != that.relayPort) {
            return false;
        }
        if (clientRelayPort != that.clientRelayPort) {
            return false;
        }
        if (mtu != that.mtu) {
            return false;
        }
        if (keepalive != that.keepalive) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each string field must be non-null here, as its hashCode is called directly.
        int privateKeyHashCode = privateKey.hashCode();
        int addressHashCode = address.hashCode();
        int serverPublicKeyHashCode = serverPublicKey.hashCode();
        int relayAddressHashCode = relayAddress.hashCode();
        int relayPortHashCode = Integer.hashCode(relayPort);
        int clientRelayPortHashCode = Integer.hashCode(clientRelayPort);
        int mtuHashCode = Integer.hashCode(mtu);
        int keepaliveHashCode = Integer.hashCode(keepalive);
        // Each step multiplies the running value by 31 and adds the next field's hash in
        // declaration order. Ints hash to themselves, so for a keepalive of 25 the last step adds
        // 25.
        return (((((((privateKeyHashCode * 31 + addressHashCode) * 31 + serverPublicKeyHashCode) * 31 + relayAddressHashCode) * 31 + relayPortHashCode) * 31 + clientRelayPortHashCode) * 31 + mtuHashCode) * 31) + keepaliveHashCode;
    }

    @Override
    public final String toString() {
        // Fields appear in declaration order as name=value pairs.
        return "WireGuardConfig(privateKey=" + privateKey + ", address=" + address + ", serverPublicKey=" + serverPublicKey + ", relayAddress=" + relayAddress + ", relayPort=" + relayPort + ", clientRelayPort=" + clientRelayPort + ", mtu=" + mtu + ", keepalive=" + keepalive + ")";
    }
}
