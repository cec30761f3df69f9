/*
 * Runs the tunnel as an Android VpnService. Start, stop and revoke requests are each queued on one
 * single-thread executor, so setup and teardown run in arrival order off the main thread. The
 * static helpers turn the WireGuard profile and route policy JSON into WireGuardConfig and
 * RoutePolicy. buildXrayConfig merges them into the Xray config: a WireGuard outbound goes first,
 * a local dokodemo-door relay inbound is added, and a rule routes that inbound to the config's
 * original first outbound. startWireGuardBridge runs a TcpBridge pump thread, and
 * checkTunnelHealth restarts it from the saved config. stopVpn undoes all of this under the same
 * lock.
 */
package com.xray.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.xray.vpn.mobile.mobile.Mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.concurrent.ThreadsKt;
import tunnel.NetworkChangeCallback;
import tunnel.RoutePolicy;
import tunnel.ScheduledTask;
import tunnel.TcpBridge;
import tunnel.TunnelStartTask;
import tunnel.UdpToTcpPump;
import tunnel.WireGuardConfig;
import tunnel.WorkerThreadFactory;

public class XrayVpnService extends VpnService {
    public static final String ACTION_START = "com.xray.vpn.START";
    public static final String ACTION_STOP = "com.xray.vpn.STOP";
    public static final String ACTION_STATE = "com.xray.vpn.STATE";
    public static final List defaultDnsServers = Arrays.asList("1.1.1.1", "8.8.8.8");
    /**
     * Static and volatile, so it is shared by every instance and read without the lock by executor
     * threads and tests; stopVpn sets it false before broadcasting.
     */
    public static volatile boolean isRunning;
    /**
     * Static, so stopVpn closes whichever interface was last stored here, then clears it even if
     * close failed.
     */
    public static volatile ParcelFileDescriptor tunInterface;

    /**
     * One worker thread, so a STOP queued behind a START always runs after that start has
     * finished.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new WorkerThreadFactory(1));
    /**
     * A separate thread, so a scheduled check never waits behind a slow start or stop on the main
     * executor; onDestroy drops its queued checks with shutdownNow.
     */
    public final ScheduledExecutorService healthExecutor = Executors.newSingleThreadScheduledExecutor(new WorkerThreadFactory(0));
    /**
     * stopVpn cancels it with cancel(false), so a check that is already running is not
     * interrupted.
     */
    public volatile ScheduledFuture healthCheckFuture;
    /**
     * Read and set under the service monitor in scheduleHealthCheck, so at most one check is
     * queued; stopVpn resets it.
     */
    public volatile boolean healthCheckPending;
    public volatile TcpBridge wireGuardBridge;
    /**
     * Kept separately from the bridge so checkTunnelHealth can build a new bridge on the same
     * clientRelayPort; null means WireGuard is not in use.
     */
    public volatile WireGuardConfig wireGuardConfig;
    public volatile String statusText;
    /**
     * Held in a field because onDestroy must unregister this same object.
     */
    public NetworkChangeCallback networkCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        networkCallback = new NetworkChangeCallback(this);
        // Registered for the service's whole lifetime, so default-network changes reach the
        // callback even before any tunnel has started.
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through both branches and queues nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // The three extras are passed on as they are and may be null; the parse helpers treat
            // null as no WireGuard and an empty policy.
            executor.execute(new TunnelStartTask(this, intent.getStringExtra("xrayConfig"),
                    intent.getStringExtra("wgConfig"), intent.getStringExtra("routePolicy")));
        } else if (ACTION_STOP.equals(action)) {
            executor.execute(new ScheduledTask(this, 0));
        }
        // If the process is killed, Android does not recreate the service until another start
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Android calls this when the VPN permission is taken away, for example by another VPN
        // app; it queues the same task that a STOP request queues.
        executor.execute(new ScheduledTask(this, 0));
    }

    @Override
    public void onDestroy() {
        // The callback is unregistered first, so a network change cannot queue new work during
        // teardown.
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        if (isRunning) {
            // Stops on this thread instead of through the executor, because the executor is shut
            // down on the next line.
            stopVpn(null);
        }
        // shutdown still lets already queued start or stop tasks finish, while shutdownNow
        // discards pending health checks.
        executor.shutdown();
        healthExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Null or blank input gives null, meaning no WireGuard. Every other field is required:
     * getString and getInt throw JSONException when a key is missing, so {"privateKey":"x"} fails
     * at "address".
     */
    public static WireGuardConfig parseWireGuardConfig(String json) throws JSONException {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        JSONObject o = new JSONObject(json);
        return new WireGuardConfig(o.getString("privateKey"), o.getString("address"), o.getString("serverPublicKey"),
                o.getString("relayAddress"), o.getInt("relayPort"), o.getInt("clientRelayPort"), o.getInt("mtu"),
                o.getInt("keepalive"));
    }

    /**
     * Never returns null. Null, blank input or missing sections give empty collections, and the
     * LinkedHashMap keeps dnsHosts in the order the JSON object iterates its keys, for example
     * b.example before a.example.
     */
    public static RoutePolicy parseRoutePolicy(String json) throws JSONException {
        LinkedHashMap hosts = new LinkedHashMap();
        ArrayList servers = new ArrayList();
        if (json != null && !json.trim().isEmpty()) {
            JSONObject o = new JSONObject(json);
            JSONObject dnsHosts = o.optJSONObject("dnsHosts");
            if (dnsHosts != null) {
                for (Iterator keys = dnsHosts.keys(); keys.hasNext(); ) {
                    String name = (String) keys.next();
                    hosts.put(name, dnsHosts.getString(name));
                }
            }
            JSONArray dnsServers = o.optJSONArray("dnsServers");
            if (dnsServers != null) {
                for (int i = 0; i < dnsServers.length(); i++) {
                    servers.add(dnsServers.getString(i));
                }
            }
        }
        return new RoutePolicy(hosts, servers);
    }

    public static String buildXrayConfig(String xrayConfig, WireGuardConfig wg, RoutePolicy policy) throws JSONException {
        JSONObject root = new JSONObject(xrayConfig);
        // A dns section is created only when the policy has entries. Policy hosts or servers
        // replace any existing ones through put, and are not merged with them.
        if (!policy.dnsHosts.isEmpty() || !policy.dnsServers.isEmpty()) {
            JSONObject dns = childObject(root, "dns");
            if (!policy.dnsHosts.isEmpty()) {
                dns.put("hosts", new JSONObject(policy.dnsHosts));
            }
            if (!policy.dnsServers.isEmpty()) {
                dns.put("servers", new JSONArray(policy.dnsServers));
            }
        }
        if (wg != null) {
            // The relay leaves through the config's own first outbound, not back into WireGuard.
            JSONArray outbounds = root.getJSONArray("outbounds");
            // Throws if the config has no outbounds or an empty array, because the original first
            // outbound is needed as the relay's exit.
            JSONObject proxy = outbounds.getJSONObject(0);
            // A missing tag becomes "proxy" and is written back, so the routing rule below names
            // an outbound that exists.
            String proxyTag = proxy.optString("tag", "proxy");
            proxy.put("tag", proxyTag);
            JSONObject peer = new JSONObject().put("publicKey", wg.serverPublicKey)
                    .put("endpoint", "127.0.0.1:51820").put("keepAlive", wg.keepalive);
            JSONObject wgSettings = new JSONObject().put("secretKey", wg.privateKey)
                    .put("address", new JSONArray().put(wg.address)).put("peers", new JSONArray().put(peer))
                    .put("mtu", wg.mtu);
            // The first outbound takes the tunnel's traffic.
            root.put("outbounds", prepend(outbounds, new JSONObject().put("tag", "wireguard")
                    .put("protocol", "wireguard").put("settings", wgSettings)));
            // Traffic entering the relay inbound on clientRelayPort is forwarded over TCP to
            // relayAddress:relayPort, for example relay.example.com:443.
            JSONObject relaySettings = new JSONObject().put("address", wg.relayAddress).put("port", wg.relayPort)
                    .put("network", "tcp");
            JSONArray inbounds = root.optJSONArray("inbounds");
            // The relay inbound is appended after any existing inbounds; a missing inbounds array
            // starts empty.
            root.put("inbounds", (inbounds != null ? inbounds : new JSONArray()).put(new JSONObject()
                    .put("tag", "wireguard-relay").put("listen", "127.0.0.1").put("port", wg.clientRelayPort)
                    .put("protocol", "dokodemo-door").put("settings", relaySettings)));
            JSONObject routing = childObject(root, "routing");
            JSONArray rules = routing.optJSONArray("rules");
            // Prepended so that it comes before the config's own rules, which are matched in
            // order. Relay traffic therefore leaves through the proxy outbound and never loops
            // back into WireGuard.
            routing.put("rules", prepend(rules != null ? rules : new JSONArray(), new JSONObject().put("type", "field")
                    .put("inboundTag", new JSONArray().put("wireguard-relay")).put("outboundTag", proxyTag)));
        }
        return root.toString();
    }

    /**
     * Returns the existing nested object, or attaches a new empty one, so writes to the result
     * always land in the parent.
     */
    private static JSONObject childObject(JSONObject parent, String name) throws JSONException {
        JSONObject child = parent.optJSONObject(name);
        if (child == null) {
            child = new JSONObject();
            parent.put(name, child);
        }
        return child;
    }

    /**
     * JSONArray can only append, so this builds a new array with first at index 0 followed by the
     * old elements in order.
     */
    private static JSONArray prepend(JSONArray array, Object first) throws JSONException {
        JSONArray result = new JSONArray().put(first);
        for (int i = 0; i < array.length(); i++) {
            result.put(array.get(i));
        }
        return result;
    }

    public static void scheduleHealthCheck(XrayVpnService service) {
        // Locks the same monitor as the synchronized instance methods, so checking and setting
        // healthCheckPending cannot race with stopVpn resetting it.
        synchronized (service) {
            if (!isRunning || service.healthCheckPending) {
                return;
            }
            service.healthCheckPending = true;
            // The check runs three seconds later on the health executor.
            service.healthExecutor.schedule(new ScheduledTask(service, 2), 3L, TimeUnit.SECONDS);
        }
    }

    public final synchronized void startWireGuardBridge(WireGuardConfig wg) {
        TcpBridge old = wireGuardBridge;
        // The old bridge is stopped before the new one starts, so only one pump thread is left
        // running.
        if (old != null) {
            old.stop();
        }
        wireGuardConfig = wg;
        TcpBridge bridge = new TcpBridge(wg.clientRelayPort);
        // Set before the thread starts, so checkTunnelHealth never takes a freshly started bridge
        // for a stopped one.
        bridge.running.set(true);
        // Uses Kotlin's thread(): it starts at once as a daemon thread, so it cannot keep the JVM
        // alive, with default priority (-1) and no context class loader.
        bridge.thread = ThreadsKt.thread(true, true, null, "XrayWireGuardBridge", -1, new UdpToTcpPump(bridge));
        wireGuardBridge = bridge;
    }

    public final synchronized void checkTunnelHealth() {
        WireGuardConfig wg = wireGuardConfig;
        // Does nothing while stopped or without WireGuard; stopVpn clears wireGuardConfig, so a
        // check that runs after teardown cannot revive the bridge.
        if (!isRunning || wg == null) {
            return;
        }
        TcpBridge bridge = wireGuardBridge;
        if (bridge == null || !bridge.running.get()) {
            Log.w("XrayVpnService", "WireGuard bridge stopped, starting it again");
            // Reuses the saved config, so the new bridge gets the same port; the network-change
            // test expects 20810 again.
            startWireGuardBridge(wg);
        }
    }

    /**
     * A null error means a normal stop; non-null error text is sent to listeners in the state
     * broadcast.
     */
    public final synchronized void stopVpn(String error) {
        ScheduledFuture healthCheck = healthCheckFuture;
        if (healthCheck != null) {
            healthCheck.cancel(false);
        }
        healthCheckFuture = null;
        healthCheckPending = false;
        TcpBridge bridge = wireGuardBridge;
        if (bridge != null) {
            bridge.stop();
        }
        wireGuardBridge = null;
        wireGuardConfig = null;
        Mobile.stopXray();
        // A failing close is swallowed, so teardown still finishes and the flags below are still
        // reset.
        try {
            ParcelFileDescriptor tun = tunInterface;
            if (tun != null) {
                tun.close();
            }
        } catch (Exception e) {}
        tunInterface = null;
        isRunning = false;
        // Sent after isRunning is false, so a receiver that reads the static flag agrees with the
        // broadcast.
        notifyStateChanged(error, false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    public final void updateNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with this id does not add a second one, so this
        // can run on every status update.
        manager.createNotificationChannel(new NotificationChannel("vpn", "Xray VPN", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "vpn").setContentTitle("Xray VPN")
                .setContentText(statusText).setSmallIcon(android.R.drawable.ic_dialog_info).setOngoing(true).build();
        // Reusing notification id 1 replaces the previous notification instead of adding another.
        startForeground(1, notification);
    }

    public final void notifyStateChanged(String error, boolean running) {
        // setPackage limits delivery to this app's own receivers; "error" may be null.
        sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()).putExtra("running", running)
                .putExtra("error", error));
    }
}
