import android.app.JustArt;
import android.content.Context;
import android.net.DhcpResults;
import android.net.pppoe.PppoeUtils;
import android.os.INetworkManagementService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import stubs.AccessConcentrator;
import stubs.NetworkManagementService;
import stubs.WifiService;

/** The host's part: hands JustArt its Wi-Fi service, and dials and hangs up PPPoE on wlan0. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        JustArt justArt = new JustArt(context, new WifiService(context));
        System.out.println("Wi-Fi information: " + justArt.getAllWifiInfo());

        ShadowServiceManager.addBinderService(Context.NETWORKMANAGEMENT_SERVICE,
                INetworkManagementService.class, new NetworkManagementService());
        // The lease is given in order: local address, remote address, then two DNS servers; any
        // other account is refused.
        AccessConcentrator.serve("alice", "secret", "10.64.0.2", "10.64.0.1", "9.9.9.9", "1.1.1.1");
        PppoeUtils pppoe = new PppoeUtils(context);
        pppoe.registerListener(status -> System.out.println("listener: connected " + status));
        DhcpResults results = new DhcpResults();
        System.out.println("dial wlan0: " + pppoe.RunPppoe("alice", "secret", "wlan0", results));
        System.out.println("DhcpResults: " + results);
        System.out.println("state " + pppoe.getPppoeStatus() + ", user " + pppoe.PppoeGetUser()
                + ", interface " + pppoe.getPppoeInterface());
        // Stops service pppd_wlan0, which interrupts the Pppd thread that would otherwise keep
        // waiting for a hang-up.
        pppoe.StopPppoe();
        System.out.println("hung up, state " + pppoe.getPppoeStatus());
    }
}
