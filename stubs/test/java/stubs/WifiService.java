package stubs;

import android.app.IJustArt;
import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Stand-in for the Wi-Fi system service that the framework hands to JustArt: answers with the
 * host WifiManager's current connection info.
 */
public class WifiService implements IJustArt {
    private final WifiManager mWifiManager;

    public WifiService(Context context) {
        mWifiManager = context.getSystemService(WifiManager.class);
    }

    @Override
    public String getAllWifiInfo() {
        return String.valueOf(mWifiManager.getConnectionInfo());
    }
}
