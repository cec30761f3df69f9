/*
 * Drives the service through its intents under Robolectric. The Mobile stub and ShadowVpnBuilder
 * record what the service handed to the core and to the interface builder. Start and stop run on
 * the service's executor thread, so the tests poll broadcasts and flags instead of asserting at
 * once. A real local TCP server and UDP socket exercise the WireGuard bridge's framing, and the
 * static helpers are checked directly.
 */
package com.xray.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.xray.vpn.mobile.mobile.Mobile;

import device.ShadowVpnBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

import tunnel.RoutePolicy;
import tunnel.TcpBridge;
import tunnel.WireGuardConfig;

@RunWith(RobolectricTestRunner.class)
public class XrayVpnServiceTest {
    /**
     * The first outbound is tagged "proxy", so the relay rule must point at it. The inbounds array
     * is empty, so the relay lands at index 0.
     */
    static final String XRAY = "{\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"vless\"},{\"tag\":\"direct\",\"protocol\":\"freedom\"}],\"inbounds\":[]}";
    /**
     * %d takes clientRelayPort, and each test formats a different port.
     */
    static final String WG = "{\"privateKey\":\"cHJpdg==\",\"address\":\"10.8.0.2/32\",\"serverPublicKey\":\"cHVi\","
            + "\"relayAddress\":\"relay.example.com\",\"relayPort\":443,\"clientRelayPort\":%d,\"mtu\":1280,\"keepalive\":25}";
    /**
     * The keys are listed b before a, so a sorted result would fail the order check.
     */
    static final String POLICY = "{\"dnsHosts\":{\"b.example\":\"10.0.0.9\",\"a.example\":\"10.0.0.8\"},"
            + "\"dnsServers\":[\"9.9.9.9\",\"1.0.0.1\"]}";

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<XrayVpnService> controller;

    @Before
    public void resetDevice() {
        ShadowVpnBuilder.reset();
    }

    @After
    public void destroy() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * The first call builds and creates the service, registering its network callback. Later calls
     * reuse the same instance with the new intent.
     */
    XrayVpnService send(String action, String wg, String policy) {
        Intent intent = new Intent(app, XrayVpnService.class).setAction(action).putExtra("xrayConfig", XRAY)
                .putExtra("wgConfig", wg).putExtra("routePolicy", policy);
        if (controller == null) {
            controller = Robolectric.buildService(XrayVpnService.class, intent).create();
        } else {
            controller.withIntent(intent);
        }
        return controller.startCommand(0, 1).get();
    }

    /**
     * Polls for up to 10 s, then asserts, so a timeout fails the test instead of hanging.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    Intent lastState() throws InterruptedException {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        waitFor(() -> !sent.isEmpty());
        Intent state = sent.get(sent.size() - 1);
        // Checks the action and that delivery was restricted to the app's own package.
        assertEquals("com.xray.vpn.STATE", state.getAction());
        assertEquals("com.xray.vpn", state.getPackage());
        return state;
    }

    @Test
    public void startWithWireGuardAndPolicy() throws Exception {
        XrayVpnService service = send("com.xray.vpn.START", String.format(WG, 20808), POLICY);
        Intent state = lastState();
        assertTrue(state.getBooleanExtra("running", false));
        assertNull(state.getStringExtra("error"));
        assertTrue(XrayVpnService.isRunning);
        assertEquals("已连接", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
        assertEquals(Arrays.asList("10.67.0.1/30"), ShadowVpnBuilder.addresses);
        assertEquals(Arrays.asList("10.67.0.2", "9.9.9.9"), ShadowVpnBuilder.dnsServers);
        assertEquals(1280, ShadowVpnBuilder.mtu);
        assertEquals(Arrays.asList("com.xray.vpn"), ShadowVpnBuilder.disallowedApplications);
        assertTrue(service.wireGuardBridge.running.get());

        JSONObject config = new JSONObject(Mobile.config);
        assertEquals(ShadowVpnBuilder.established.getFd(), Mobile.fd);
        // names() keeps insertion order here, which shows the policy's host order survived.
        assertEquals("[\"b.example\",\"a.example\"]", config.getJSONObject("dns").getJSONObject("hosts").names().toString());
        assertEquals("[\"9.9.9.9\",\"1.0.0.1\"]", config.getJSONObject("dns").getJSONArray("servers").toString());
        JSONObject wg = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("wireguard", wg.getString("protocol"));
        assertEquals("127.0.0.1:51820", wg.getJSONObject("settings").getJSONArray("peers").getJSONObject(0).getString("endpoint"));
        JSONObject relay = config.getJSONArray("inbounds").getJSONObject(0);
        assertEquals(20808, relay.getInt("port"));
        assertEquals("relay.example.com", relay.getJSONObject("settings").getString("address"));
        JSONObject rule = config.getJSONObject("routing").getJSONArray("rules").getJSONObject(0);
        // The first rule must link the relay inbound to the original first outbound's tag.
        assertEquals(relay.getString("tag"), rule.getJSONArray("inboundTag").getString(0));
        assertEquals("proxy", rule.getString("outboundTag"));
    }

    @Test
    public void startWithBrokenProfileReportsAndClosesAll() throws Exception {
        // The profile lacks required keys, so parsing throws. The service must report an error and
        // leave no core, interface or running flag behind.
        send("com.xray.vpn.START", "{\"privateKey\":\"x\"}", null);
        Intent state = lastState();
        assertFalse(state.getBooleanExtra("running", true));
        assertNotNull(state.getStringExtra("error"));
        assertFalse(XrayVpnService.isRunning);
        assertNull(XrayVpnService.tunInterface);
        assertFalse(Mobile.running);
    }

    @Test
    public void stopClosesEverything() throws Exception {
        XrayVpnService service = send("com.xray.vpn.START", String.format(WG, 20809), "");
        waitFor(() -> XrayVpnService.isRunning);
        // Captured before STOP, because stopVpn clears the field.
        TcpBridge bridge = service.wireGuardBridge;
        send("com.xray.vpn.STOP", null, null);
        // Waits for stopSelf, because the stop runs on the executor.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(lastState().getBooleanExtra("running", true));
        assertFalse(XrayVpnService.isRunning);
        assertFalse(Mobile.running);
        assertFalse(bridge.running.get());
        assertNull(XrayVpnService.tunInterface);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void networkChangeStartsStoppedBridgeAgain() throws Exception {
        XrayVpnService service = send("com.xray.vpn.START", String.format(WG, 20810), null);
        waitFor(() -> XrayVpnService.isRunning);
        TcpBridge bridge = service.wireGuardBridge;
        // Stops the pump by hand, then calls onAvailable on every registered callback to mimic a
        // network change.
        bridge.stop();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(7));
        }
        // A different object that is running shows a new bridge was started, not the old one.
        waitFor(() -> service.wireGuardBridge != bridge && service.wireGuardBridge.running.get());
        assertEquals(20810, service.wireGuardBridge.port);
        controller.destroy();
        // Cleared so that the @After method does not destroy the service a second time.
        controller = null;
        // Runs any work queued on the main looper before checking that the callback was
        // unregistered.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void bridgeCarriesDatagramsOverTcp() throws Exception {
        // The server socket plays the relay inbound on a free port, and the datagram socket plays
        // WireGuard.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
             DatagramSocket wireGuard = new DatagramSocket()) {
            server.setSoTimeout(10000);
            wireGuard.setSoTimeout(10000);
            // No start intent is sent: only the bridge is exercised, on the server's port.
            XrayVpnService service = Robolectric.buildService(XrayVpnService.class).create().get();
            service.startWireGuardBridge(new WireGuardConfig("k", "a", "p", "r", 1, server.getLocalPort(), 1280, 25));
            try (Socket relay = server.accept()) {
                byte[] hello = "hello".getBytes();
                wireGuard.send(new DatagramPacket(hello, hello.length, new InetSocketAddress("127.0.0.1", 51820)));
                DataInputStream in = new DataInputStream(relay.getInputStream());
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                assertEquals("hello", new String(frame));
                DataOutputStream out = new DataOutputStream(relay.getOutputStream());
                // A zero-length frame comes first. The next receive must return "ack", so the
                // empty frame may not produce a datagram of its own.
                out.writeShort(0);
                out.writeShort(3);
                out.write("ack".getBytes());
                out.flush();
                DatagramPacket reply = new DatagramPacket(new byte[100], 100);
                wireGuard.receive(reply);
                assertEquals("ack", new String(reply.getData(), 0, reply.getLength()));
                // A frame whose header and payload are cut by pauses past the one-second read timeout.
                out.write(0);
                out.flush();
                Thread.sleep(1500);
                // Byte 0 above and this 3 form the big-endian length 3; 'b' and then "ye" are the
                // three payload bytes.
                out.write(3);
                out.write('b');
                out.flush();
                Thread.sleep(1500);
                out.write("ye".getBytes());
                out.flush();
                wireGuard.receive(reply);
                assertEquals("bye", new String(reply.getData(), 0, reply.getLength()));
            }
            // Stops the pump thread before the sockets close.
            service.wireGuardBridge.stop();
        }
    }

    @Test
    public void profileAndPolicyRules() throws Exception {
        assertNull(XrayVpnService.parseWireGuardConfig(" "));
        // A profile with only privateKey fails on the first missing key.
        assertThrows(Exception.class, () -> XrayVpnService.parseWireGuardConfig("{\"privateKey\":\"x\"}"));
        RoutePolicy empty = XrayVpnService.parseRoutePolicy(null);
        assertTrue(empty.dnsHosts.isEmpty() && empty.dnsServers.isEmpty());
        // Without WireGuard and with an empty policy, the config is left as it was: no dns section
        // and still two outbounds.
        JSONObject plain = new JSONObject(XrayVpnService.buildXrayConfig(XRAY, null, empty));
        assertFalse(plain.has("dns"));
        assertEquals(2, plain.getJSONArray("outbounds").length());
    }
}
