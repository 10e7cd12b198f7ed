package android.net.pppoe;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpResults;
import android.os.INetworkManagementService;
import android.os.SystemProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import stubs.AccessConcentrator;
import stubs.NetworkManagementService;
import stubs.Pppd;

@RunWith(RobolectricTestRunner.class)
public class PppoeUtilsTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    private final NetworkManagementService mNetworkManagement = new NetworkManagementService();
    /**
     * The listener's connected flags queue here in order; poll gives null when nothing was told,
     * so a missing report fails the equality checks.
     */
    private final BlockingQueue<Boolean> mTold = new LinkedBlockingQueue<>();
    private final DhcpResults mResults = new DhcpResults();
    private PppoeUtils mPppoe;

    @Before
    public void setUp() {
        ShadowServiceManager.addBinderService(Context.NETWORKMANAGEMENT_SERVICE,
                INetworkManagementService.class, mNetworkManagement);
        AccessConcentrator.serve("alice", "secret", "10.64.0.2", "10.64.0.1", "9.9.9.9", "1.1.1.1");
        mPppoe = new PppoeUtils(mContext);
        mPppoe.registerListener(mTold::add);
    }

    @After
    public void tearDown() {
        // Stopping interrupts any Pppd thread still parked in awaitHangUp.
        mPppoe.StopPppoe();
    }

    private boolean dial(String user, String password) {
        return mPppoe.RunPppoe(user, password, "wlan0", mResults);
    }

    /**
     * True when any broadcast recorded so far in this test carries the extra with an equal value,
     * so earlier dials in the same test also count. equals is called on the expected value, so a
     * boxed Integer 1 matches only an Integer extra.
     */
    private boolean broadcast(String extra, Object value) {
        List<Intent> intents = shadowOf(mContext).getBroadcastIntents();
        return intents.stream().anyMatch(intent -> value.equals(intent.getExtras().get(extra)));
    }

    @Test
    public void dialSucceeds() throws Exception {
        Path config = Path.of(PppoeUtils.PPPD_CONFIG_PATH);
        // With the options file gone, the dial must write it; the last check expects a byte copy
        // of SYSTEM_CONFIG_PATH, which ShadowInit lays out at first use.
        Files.deleteIfExists(config);

        assertTrue(dial("alice", "secret"));

        assertEquals("10.64.0.2", mResults.ipAddress);
        // The lease carries no prefix, so the local address is recorded as a single host, /32.
        assertEquals(32, mResults.prefixLength);
        assertEquals("10.64.0.1", mResults.gateway);
        assertEquals(List.of("9.9.9.9", "1.1.1.1"), mResults.dnsServers);
        assertEquals(1, mPppoe.getPppoeStatus());
        // Each broadcast call searches all recorded intents, so the two extras may come on
        // separate broadcasts.
        assertTrue(broadcast("PppoeState", 1) && broadcast("pppoe_state", 0));
        assertEquals("alice", mPppoe.PppoeGetUser());
        assertEquals("secret", mPppoe.PppoeGetPW());
        // ppp0 is the name Pppd writes to net.pppoe.wlan0.interface.
        assertEquals("ppp0", mPppoe.getPppoeInterface());
        assertArrayEquals(Files.readAllBytes(Path.of(PppoeUtils.SYSTEM_CONFIG_PATH)),
                Files.readAllBytes(config));
    }

    @Test
    public void refusedAccountsFailTheDial() {
        for (String[] refused : new String[][] {
                {"alice", "wrong", "22103000"}, {"bob", "secret", "22102000"}}) {
            // poll below does not wait, so the listener must already have been told false when
            // RunPppoe returns; clearing keeps the previous row's flag out.
            mTold.clear();
            assertFalse(dial(refused[0], refused[1]));
            assertTrue(broadcast("pppoe_errcode", Integer.parseInt(refused[2])));
            assertEquals(false, mTold.poll());
            assertEquals(2, mPppoe.getPppoeStatus());
            assertFalse(mPppoe.isNeedReconnect());
        }
    }

    @Test
    public void anotherAuthenticationCodeAsksForAReconnect() {
        // With nothing answering, Pppd alone would report 33 after 300 ms; the thread below
        // reports 32:123 at 100 ms, while the dial still waits.
        AccessConcentrator.serve(null, null);
        new Thread(() -> {
            try {
                // As pppd, while the dial waits and before the unanswered dial times out.
                Thread.sleep(100);
                Pppd.report("wlan0", "32:123");
            } catch (InterruptedException e) {
            }
        }).start();

        // 123 is neither refusal code, so the dial fails with a reconnect request and without the
        // authentication-failed message.
        assertFalse(dial("alice", "secret"));

        assertTrue(mPppoe.isNeedReconnect());
        assertFalse(broadcast("pppoe_errmsg", "Authentication failed"));
    }

    @Test
    public void noConcentratorTimesOut() {
        AccessConcentrator.serve(null, null);

        // Pppd reports 33 after DIAL_MILLIS, which the dial turns into a Connect timeout message
        // and a reconnect request.
        assertFalse(dial("alice", "secret"));

        assertTrue(broadcast("pppoe_errmsg", "Connect timeout"));
        assertTrue(mPppoe.isNeedReconnect());
    }

    @Test
    public void aRepeatedOrStoppedDialFreesItsSocket() {
        assertTrue(dial("alice", "secret"));
        assertTrue(mPppoe.RunPppoe("alice", "secret", "wlan1", mResults));
        mPppoe.StopPppoe();

        for (String iface : new String[] {"wlan0", "wlan1"}) {
            mPppoe = new PppoeUtils(mContext);
            assertTrue(mPppoe.RunPppoe("alice", "secret", iface, mResults));
            mPppoe.StopPppoe();
        }
    }

    @Test
    public void noDialWithoutAFitInterface() {
        assertFalse(mPppoe.RunPppoe("alice", "secret", "usb0", mResults));
        // Neither dial starts a pppd service, so the init.svc property that ShadowInit would set
        // stays empty, read here as "".
        assertFalse(mPppoe.RunPppoe("alice", "secret", "ethtest0", mResults));

        assertEquals("", SystemProperties.get("init.svc.pppd_usb0"));
        assertEquals("", SystemProperties.get("init.svc.pppd_ethtest0"));
        assertEquals(2, mPppoe.getPppoeStatus());
    }

    @Test
    public void aHangUpTakesTheLinkDown() throws Exception {
        assertTrue(dial("alice", "secret"));

        AccessConcentrator.hangUp();

        // hangUp wakes awaitHangUp, Pppd reports 31, and the listener should be told false within
        // 5 s.
        assertEquals(false, mTold.poll(5, SECONDS));
        assertEquals(2, mPppoe.getPppoeStatus());
    }

    @Test
    public void stopHangsUpAndClearsTheLink() {
        assertTrue(dial("alice", "secret"));

        mPppoe.StopPppoe();

        // Stopping also blanks the lease and interface properties that Pppd set during the dial.
        assertTrue(broadcast("PppoeState", 2));
        assertEquals("stopped", SystemProperties.get("init.svc.pppd_wlan0"));
        assertEquals("", SystemProperties.get("net.pppoe.wlan0.local.addr"));
        assertEquals("", SystemProperties.get("net.pppoe.wlan0.dns1"));
        assertEquals("", SystemProperties.get("net.pppoe.wlan0.interface"));
    }

    @Test
    public void theDialledEthLinkGoingDownAsksForPadt() throws Exception {
        // This dial returns false, as in noDialWithoutAFitInterface, yet the link observer still
        // reacts to ethtest0.
        mPppoe.RunPppoe("alice", "secret", "ethtest0", mResults);

        // setLinkState calls the observers on this thread, so each property can be read right
        // after; eth1 going down leaves ethtest0's PADT unset.
        mNetworkManagement.setLinkState("eth1", false);
        assertEquals("", SystemProperties.get("net.pppd.ethtest0.PADT"));
        mNetworkManagement.setLinkState("ethtest0", false);
        assertEquals("1", SystemProperties.get("net.pppd.ethtest0.PADT"));
    }

    @Test
    public void anExistingOptionsFileIsKept() throws Exception {
        Path config = Path.of(PppoeUtils.PPPD_CONFIG_PATH);
        Files.createDirectories(config.getParent());
        Files.writeString(config, "# local\n");

        assertTrue(dial("alice", "secret"));

        // The dial leaves a file that is already there byte for byte, and the test deletes it
        // afterwards so later dials lay it out again.
        assertEquals("# local\n", Files.readString(config));
        Files.delete(config);
    }
}
