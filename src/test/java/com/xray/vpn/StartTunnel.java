/*
 * Starts and stops the service by hand through Robolectric with configuration files named by
 * system properties. It then prints what the stubs captured: the last state broadcast, the
 * notification text, the interface settings and the config handed to the core.
 */
package com.xray.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.xray.vpn.mobile.mobile.Mobile;

import device.ShadowVpnBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Starts and stops the service the way Android does; see the README (not run by the test command). */
@RunWith(RobolectricTestRunner.class)
public class StartTunnel {
    static String read(String property) throws Exception {
        String path = System.getProperty(property);
        // An unset property gives a null extra, which the service treats as no WireGuard profile
        // or an empty policy.
        return path == null ? null : new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    static void printState(Application app) throws Exception {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Waits up to 10 s (100 × 100 ms), because the service reports its state from its executor
        // thread.
        for (int i = 0; i < 100 && sent.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Throws if no broadcast came within the wait.
        Intent state = sent.get(sent.size() - 1);
        System.out.println("state: running=" + state.getBooleanExtra("running", false) + " error=" + state.getStringExtra("error"));
        // Cleared so that the next call prints only the broadcast from the stop.
        shadowOf(app).clearBroadcastIntents();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, XrayVpnService.class).setAction("com.xray.vpn.START")
                .putExtra("xrayConfig", read("xray")).putExtra("wgConfig", read("wg")).putExtra("routePolicy", read("policy"));
        ServiceController<XrayVpnService> controller = Robolectric.buildService(XrayVpnService.class, start).create();
        XrayVpnService service = controller.startCommand(0, 1).get();
        printState(app);
        // The extra output is printed only after a successful start.
        if (XrayVpnService.isRunning) {
            System.out.println("notification: " + shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
            System.out.println("interface: " + ShadowVpnBuilder.describe());
            System.out.println("core config: " + Mobile.config);
        }
        // Sends STOP to the same service instance, as Android delivers a second start command to a
        // running service.
        controller.withIntent(new Intent(app, XrayVpnService.class).setAction("com.xray.vpn.STOP")).startCommand(0, 2);
        printState(app);
        // Destroying the service unregisters its network callback.
        controller.destroy();
    }
}
