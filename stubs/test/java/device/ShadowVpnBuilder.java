// Stand-in for the VPN device: Robolectric has no tun interface, so this shadow of VpnService.Builder
// records the interface settings and establishes a pipe in place of the tun file descriptor.
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * The settings go into static fields shared by every builder until reset, unlike Android,
     * where each Builder keeps its own.
     */
    public static String session;
    public static int mtu;
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static final List<String> disallowedApplications = new ArrayList<>();
    public static ParcelFileDescriptor established;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder setSession(String name) {
        session = name;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return builder;
    }

    /**
     * The address is stored unchecked, unlike Android, whose addAddress throws
     * IllegalArgumentException for an invalid address or prefix length.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        established = pipe[0];
        return established;
    }

    public static String describe() {
        return "session=" + session + " mtu=" + mtu + " addresses=" + addresses + " routes=" + routes
                + " dns=" + dnsServers + " disallowed=" + disallowedApplications;
    }

    public static void reset() {
        session = null;
        mtu = 0;
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        disallowedApplications.clear();
        established = null;
    }
}
