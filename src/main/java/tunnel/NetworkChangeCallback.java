/*
 * Reacts to changes of the device's underlying network for the VPN service. A newly available
 * network, or one that reports internet capability, asks the service to schedule a tunnel health
 * check, and a lost network is only logged.
 */
package tunnel;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.xray.vpn.XrayVpnService;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final XrayVpnService service;

    public NetworkChangeCallback(XrayVpnService service) {
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        Log.i("XrayVpnService", "underlying network available: " + network);
        XrayVpnService.scheduleHealthCheck(service);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(caps, "caps");
        // Capability updates can arrive often, so only those that report internet access trigger a
        // check; the rest are logged and dropped.
        boolean hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Log.d("XrayVpnService", "underlying network capabilities changed: " + network + " internet=" + hasInternet);
        if (hasInternet) {
            XrayVpnService.scheduleHealthCheck(service);
        }
    }

    @Override
    public final void onLost(Network network) {
        // checkNotNullParameter throws if a null network is passed, before anything is logged.
        Intrinsics.checkNotNullParameter(network, "network");
        Log.i("XrayVpnService", "underlying network lost: " + network);
    }
}
