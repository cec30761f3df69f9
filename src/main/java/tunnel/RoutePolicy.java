/*
 * Value holder for DNS settings taken from a route policy: a map of host entries and a list of DNS
 * servers, with equality, hashing and text built from both.
 */
package tunnel;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RoutePolicy {
    public final List dnsServers;
    public final LinkedHashMap dnsHosts;

    /**
     * Note the argument order: hosts first, servers second; both must be non-null or the check
     * throws.
     */
    public RoutePolicy(LinkedHashMap dnsHosts, List dnsServers) {
        Intrinsics.checkNotNullParameter(dnsHosts, "dnsHosts");
        Intrinsics.checkNotNullParameter(dnsServers, "dnsServers");
        this.dnsHosts = dnsHosts;
        this.dnsServers = dnsServers;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RoutePolicy)) {
            return false;
        }
        RoutePolicy that = (RoutePolicy) obj;
        if (!Intrinsics.areEqual(dnsHosts, that.dnsHosts)) {
            return false;
        }
        if (!Intrinsics.areEqual(dnsServers, that.dnsServers)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int dnsHostsHashCode = dnsHosts.hashCode();
        int dnsServersHashCode = dnsServers.hashCode();
        // Folds the two hashes with 31, so equal maps and lists give equal codes, as equals
        // requires.
        return dnsHostsHashCode * 31 + (dnsServersHashCode);
    }

    @Override
    public final String toString() {
        return "RoutePolicy(dnsHosts=" + dnsHosts + ", dnsServers=" + dnsServers + ")";
    }
}
