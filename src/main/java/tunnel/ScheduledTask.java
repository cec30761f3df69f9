/*
 * Runnable that performs one of three service actions, chosen by kind, when an executor runs it.
 */
package tunnel;

import com.xray.vpn.XrayVpnService;

public final class ScheduledTask implements Runnable {
    public final int kind;
    public final XrayVpnService service;

    public ScheduledTask(XrayVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 stops the VPN with a null argument; kind 1 runs a plain health check.
            case 0:
                service.stopVpn(null);
                return;
            case 1:
                service.checkTunnelHealth();
                return;
            // Any other kind clears healthCheckPending first, then runs the same check.
            default:
                service.healthCheckPending = false;
                service.checkTunnelHealth();
                return;
        }
    }
}
