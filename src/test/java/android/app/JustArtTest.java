/*
 * Checks that JustArt hands back the text its IJustArt service returns, and gives null when the
 * service throws RemoteException.
 */
package android.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WifiService;

@RunWith(RobolectricTestRunner.class)
public class JustArtTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void returnsTheWifiInformationOfTheService() {
        WifiInfo info = new WifiInfo.Builder().setSsid("HomeNet".getBytes()).setRssi(-42).build();
        // WifiService reads this info from Robolectric's WifiManager; the check expects the SSID
        // in quotes and the RSSI as set.
        shadowOf(mContext.getSystemService(WifiManager.class)).setConnectionInfo(info);

        String all = new JustArt(mContext, new WifiService(mContext)).getAllWifiInfo();

        // The whole string is the failure message, so a mismatch shows what came back.
        assertTrue(all, all.contains("SSID: \"HomeNet\"") && all.contains("RSSI: -42"));
    }

    @Test
    public void aFailedRemoteCallGivesNull() {
        // IJustArt has one method, so a lambda can be the service; this one fails on every call.
        assertNull(new JustArt(mContext, () -> {
            throw new RemoteException("service died");
        }).getAllWifiInfo());
    }
}
