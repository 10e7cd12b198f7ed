/*
 * Declares one call that returns all the Wi-Fi information as text and may fail remotely.
 */
package android.app;

import android.os.RemoteException;

/**
 * The Wi-Fi system service that JustArt asks for its information.
 */
public interface IJustArt {
    String getAllWifiInfo() throws RemoteException;
}
