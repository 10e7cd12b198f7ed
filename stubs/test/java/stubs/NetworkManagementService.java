package stubs;

import android.net.INetworkManagementEventObserver;
import android.os.INetworkManagementService;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for system_server's network management service: keeps the observers registered with
 * it and tells them when an interface's link goes up or down.
 */
public class NetworkManagementService extends INetworkManagementService.Default {
    /**
     * Unregistering falls to Default's no-op, so observers stay listed; the platform service drops
     * them.
     */
    private final List<INetworkManagementEventObserver> mObservers = new CopyOnWriteArrayList<>();

    @Override
    public void registerObserver(INetworkManagementEventObserver observer) {
        mObservers.add(observer);
    }

    public void setLinkState(String iface, boolean up) throws RemoteException {
        for (INetworkManagementEventObserver observer : mObservers) {
            observer.interfaceLinkStateChanged(iface, up);
        }
    }
}
