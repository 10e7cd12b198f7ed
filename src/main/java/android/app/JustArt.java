/*
 * Forwards the Wi-Fi information query to the IJustArt service given at construction; a
 * RemoteException from that call is printed and null is returned instead.
 */
package android.app;

import android.content.Context;
import android.os.RemoteException;

public class JustArt {
    Context mContext;
    IJustArt service;

    public JustArt(Context context, IJustArt service) {
        mContext = context;
        this.service = service;
    }


    /**
     *
     * @return return Wifi Information
     */
    public String getAllWifiInfo() {
        try {
            return service.getAllWifiInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

}
