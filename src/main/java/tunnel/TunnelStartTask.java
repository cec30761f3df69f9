/*
 * Brings the VPN tunnel up once, holding the service's lock so two runs cannot overlap and a
 * tunnel already running is left alone. It parses the WireGuard and route policy texts, builds the
 * Xray configuration and establishes the TUN interface. It then optionally starts the WireGuard
 * TCP bridge, hands the TUN descriptor to Xray and schedules periodic health checks. Any exception
 * stops the bridge, closes the interface and reports the error to listeners.
 */
package tunnel;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.xray.vpn.XrayVpnService;
import com.xray.vpn.mobile.mobile.Mobile;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

public final class TunnelStartTask implements Runnable {
    public final XrayVpnService service;
    public final String xrayConfig;
    public final String wgConfig;
    public final String routePolicy;

    public TunnelStartTask(XrayVpnService service, String xrayConfig, String wgConfig, String routePolicy) {
        this.service = service;
        this.xrayConfig = xrayConfig;
        this.wgConfig = wgConfig;
        this.routePolicy = routePolicy;
    }

    @Override
    public final void run() {
        synchronized (service) {
            if (!XrayVpnService.isRunning) {
                try {
                    WireGuardConfig wireGuard = XrayVpnService.parseWireGuardConfig(wgConfig);
                    RoutePolicy policy = XrayVpnService.parseRoutePolicy(routePolicy);
                    String config = XrayVpnService.buildXrayConfig(xrayConfig, wireGuard, policy);
                    List dnsServers = policy.dnsServers;
                    String firstDns = (String) (dnsServers.isEmpty() ? null : dnsServers.get(0));
                    // Without a DNS server in the policy, one of the service's defaults is used.
                    String tunnelDns = firstDns == null ? (String) CollectionsKt.first(XrayVpnService.defaultDnsServers) : firstDns;
                    // Settings differ by mode: with WireGuard the MTU is 1280 with a /30 address
                    // and the second DNS server comes from the policy; otherwise the MTU is 1500
                    // with a /24 address and two fixed servers. The default route captures all
                    // IPv4 traffic, and the app's own package is excluded, so its traffic bypasses
                    // the tunnel.
                    VpnService.Builder builder = service.new Builder().setSession("Xray VPN")
                            .setMtu(wireGuard != null ? 1280 : 1500)
                            .addAddress(wireGuard != null ? "10.67.0.1" : "10.0.0.2", wireGuard != null ? 30 : 24)
                            .addRoute("0.0.0.0", 0).addDnsServer(wireGuard != null ? "10.67.0.2" : "10.0.91.16")
                            .addDnsServer(wireGuard == null ? "10.0.91.20" : tunnelDns)
                            .addDisallowedApplication(service.getPackageName());
                    // setMetered exists only from Android 10 (API 29).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        builder.setMetered(false);
                    }
                    // establish returns null when the app is not prepared for VPN or consent was
                    // revoked; nothing else starts then, and no state change is reported.
                    if ((XrayVpnService.tunInterface = builder.establish()) == null) {
                        Log.e("XrayVpnService", "establish returned null");
                    } else {
                        Mobile.setAssetDir(service.getFilesDir().getAbsolutePath());
                        try {
                            // A failure here is ignored and startup continues.
                            Mobile.ensureAssets(service.getFilesDir().getAbsolutePath(), "http://203.0.113.10:8011");
                        } catch (Exception e) {}
                        if (wireGuard != null) {
                            service.startWireGuardBridge(wireGuard);
                        }
                        ParcelFileDescriptor tun = XrayVpnService.tunInterface;
                        Mobile.startXrayWithFd(config, tun.getFd());
                        // isRunning is set only after Xray has started, so a throw above leaves it
                        // false and a later start can try again.
                        XrayVpnService.isRunning = true;
                        service.statusText = "\u5df2\u8fde\u63a5";
                        service.updateNotification();
                        service.notifyStateChanged(null, true);
                        // Any earlier health check future is cancelled without interrupting it. A
                        // new one then runs first after 15 seconds and again 60 seconds after each
                        // check ends.
                        Future healthCheck = service.healthCheckFuture;
                        if (healthCheck != null) {
                            healthCheck.cancel(false);
                        }
                        service.healthCheckFuture = null;
                        service.healthCheckPending = false;
                        service.healthCheckFuture = service.healthExecutor.scheduleWithFixedDelay(new ScheduledTask(service, 1),
                                15L, 60L, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    // Cleanup is best effort: each step swallows its own failure so the next one
                    // still runs, and listeners get the message with a false state.
                    Log.e("XrayVpnService", "start error: " + e.getMessage());
                    try {
                        TcpBridge bridge = service.wireGuardBridge;
                        if (bridge != null) {
                            bridge.stop();
                        }
                    } catch (Exception e2) {}
                    service.wireGuardBridge = null;
                    try {
                        ParcelFileDescriptor tun = XrayVpnService.tunInterface;
                        if (tun != null) {
                            tun.close();
                        }
                    } catch (Exception e2) {}
                    XrayVpnService.tunInterface = null;
                    service.notifyStateChanged(e.getMessage(), false);
                }
            }
        }
    }
}
