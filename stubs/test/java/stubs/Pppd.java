package stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.pppoe.PppoeUtils;
import android.os.SystemProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for pppd on one interface, started by init: dials the AccessConcentrator with the
 * account in /data/misc/ppp/pwd.IFACE and reports each link event as "IFACE:code[:errcode]" on
 * pppoe.IFACE.localsocket. Stopped by init, it reports nothing.
 */
public class Pppd extends Thread {
    /** A real line takes seconds; a dial only counts an answer that comes while it waits. */
    private static final long DIAL_MILLIS = 300;
    private static final String[] LEASE = {"local.addr", "remote.addr", "dns1", "dns2"};

    private final String mIface;

    Pppd(String iface) {
        super("pppd_" + iface);
        mIface = iface;
    }

    @Override
    public void run() {
        try {
            Map<String, String> account = new HashMap<>();
            for (String line : Files.readAllLines(
                    Path.of(PppoeUtils.PPPD_PASSWORD_PATH + "." + mIface))) {
                String[] pair = line.split(" ", 2);
                if (pair.length == 2) {
                    account.put(pair[0], pair[1]);
                }
            }
            sleep(DIAL_MILLIS);
            String[] answer = AccessConcentrator.answer(account.get("user"), account.get("password"));
            if (answer == null) {
                report(mIface, "33");
            } else if (answer.length == 1) {
                report(mIface, "32:" + answer[0]);
            } else {
                for (int i = 0; i < LEASE.length; i++) {
                    SystemProperties.set("net.pppoe." + mIface + "." + LEASE[i], answer[i]);
                }
                // Only names ppp0 in a property; no interface is created, whereas real pppd gets a
                // pppN unit from the kernel's PPP driver.
                SystemProperties.set("net.pppoe." + mIface + ".interface", "ppp0");
                report(mIface, "30");
                AccessConcentrator.awaitHangUp();
                report(mIface, "31");
            }
        } catch (IOException | InterruptedException e) {
            // Stopped by init, or no account to dial with.
        }
    }

    /** Writes one event line for the interface, retrying for a while until the monitor listens. */
    public static void report(String iface, String event) throws InterruptedException {
        for (int tries = 0; tries < 50; tries++) {
            try (LocalSocket socket = new LocalSocket()) {
                socket.connect(new LocalSocketAddress("pppoe." + iface + ".localsocket"));
                socket.getOutputStream().write((iface + ":" + event + "\n").getBytes());
                return;
            } catch (IOException e) {
                sleep(20);
            }
        }
    }
}
