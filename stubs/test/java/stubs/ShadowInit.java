package stubs;

import android.net.pppoe.PppoeUtils;
import android.os.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Stand-in for init behind SystemProperties: "ctl.start" and "ctl.stop" start and stop a service
 * and set init.svc.NAME. Service pppd_IFACE is Pppd; pppd_IFACE_stop stops pppd_IFACE. At first
 * use it lays out /data/misc and /vendor/etc/ppp/options.conf as a device image has them.
 */
@Implements(value = SystemProperties.class, isInAndroidSdk = false)
public class ShadowInit extends ShadowSystemProperties {
    private static final Map<String, Thread> sServices = new HashMap<>();

    static {
        new File("/data/misc").mkdirs();
        File options = new File(PppoeUtils.SYSTEM_CONFIG_PATH);
        options.getParentFile().mkdirs();
        try (InputStream in = ShadowInit.class.getResourceAsStream("/options.conf")) {
            if (!options.exists()) {
                Files.copy(in, options.toPath());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first read of a property is the first use. */
    @Implementation
    protected static String native_get(String key, String def) {
        return ShadowSystemProperties.native_get(key, def);
    }

    @Implementation
    protected static synchronized void native_set(String key, String val) {
        if (key.equals("ctl.start") && val.endsWith("_stop")) {
            stop(val.substring(0, val.length() - "_stop".length()));
        } else if (key.equals("ctl.start") && val.startsWith("pppd_")) {
            Thread service = sServices.get(val);
            if (service == null || !service.isAlive()) {
                service = new Pppd(val.substring("pppd_".length()));
                sServices.put(val, service);
                service.start();
            }
            ShadowSystemProperties.native_set("init.svc." + val, "running");
        } else if (key.equals("ctl.stop")) {
            stop(val);
        } else {
            // Any other ctl.start value also lands here: it is stored as a plain property and
            // starts nothing, whereas real init handles ctl.* as control messages and stores none
            // of them.
            ShadowSystemProperties.native_set(key, val);
        }
    }

    private static void stop(String name) {
        Thread service = sServices.remove(name);
        if (service != null) {
            service.interrupt();
        }
        ShadowSystemProperties.native_set("init.svc." + name, "stopped");
    }
}
