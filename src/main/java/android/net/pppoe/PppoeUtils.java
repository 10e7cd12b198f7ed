/*
 * Dials PPPoE over an eth or wlan interface by driving init's pppd_<iface> services through system
 * properties, and reports progress by broadcasts and a listener. RunPppoe checks the interface and
 * carrier, starts a local-socket monitor thread, stops any running pppd, writes the credentials
 * file and config, starts pppd, then waits up to a minute on a WaitForPppoeCallback. The monitor
 * thread turns event lines into states through handleEvent and setPppoeStatus, which broadcasts,
 * tears pppd down on failure and wakes the dialer. States: 1 link up, 2 down or idle, 3 dialing, 5
 * authentication failed, 6 timed out.
 */
package android.net.pppoe;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpResults;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.FileUtils;
import android.os.IBinder;
import android.os.INetworkManagementService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.Slog;

import com.android.server.net.BaseNetworkObserver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PppoeUtils {

    private static final String TAG = "PppoeUtils";
    /**
     * Created at the start of each RunPppoe and set back to null when that dial returns with a
     * result; setPppoeStatus on the monitor thread signals it to end the dialer's wait.
     */
    private WaitForPppoeCallback pppoecallback = null;
    private PppoeStatusListener mListener = null;
    private static final int PPPOE_DIALUP_TIMEOUT = 1 * 60 * 1000; //1 minute
    private INetworkManagementService mNMService = null;
    private InterfaceObserver mInterfaceObserver = null;

    private Context mContext = null;
    /**
     * Starts at 2 in the constructor; set to 3 while dialing, otherwise only through
     * setPppoeStatus.
     */
    private int mPppoeState = 0;
    /**
     * Last numeric code parsed from an authentication-failure event; it is not reset per event and
     * is sent in the state-5 broadcast.
     */
    private int mPppoeErrorCode = 0;
    private Thread mListenThread = null;
    /**
     * Published by the monitor thread once its socket is bound, so stopMonitor can wake the
     * blocked accept and close it.
     */
    private LocalServerSocket mServer = null;

    public static final String PPPD_ROOT_PATH = "/data/misc/ppp";
    /**
     * The real file carries an interface suffix, for example /data/misc/ppp/pwd.eth0, written by
     * writeFile and read by readSettingInfoFromFile.
     */
    public static final String PPPD_PASSWORD_PATH = "/data/misc/ppp/pwd";
    public static final String PPPD_CONFIG_PATH = "/data/misc/ppp/options.conf";
    public static final String SYSTEM_CONFIG_PATH = "/vendor/etc/ppp/options.conf";

    /**
     * Keys of the credentials file; the interface line is written as "nic-eth0" with a hyphen, so
     * the space-splitting reader cannot look it up.
     */
    private static final String NET_INTERFACE = "nic";
    private static final String USER_NAME = "user";
    private static final String PASS_WORD = "password";

    private String mIface = null;
    /**
     * Cleared by stopMonitor; the monitor loop checks it only after handling each event.
     */
    private boolean mListen = true;
    /**
     * Set on a timeout or on an authentication failure whose code is not a credential error,
     * cleared at each RunPppoe; while set, StopPppoe skips its state-2 broadcast.
     */
    private boolean mNeedReconnect = false;
    /**
     * Link state of mIface as last reported by the observer for eth interfaces; disconnect waits
     * for pppd only while it is true.
     */
    private boolean mUp = false;

    /**
     * Event codes expected in the second colon-separated field of a monitor socket line.
     */
    private static final int LINK_UP = 30;
    private static final int LINK_DOWN = 31;
    private static final int LINK_AUTH_FAIL = 32;
    private static final int LINK_TIME_OUT = 33;
    private static final int LINK_PPP_FAIL = 34;
    private static final int LINK_DISCONNECTING = 35;
    private static final int LINK_CONNECTING = 36;

    /**
     * The two codes treated as bad credentials: they keep the state-5 broadcast, while any other
     * numeric code marks a reconnect and suppresses it.
     */
    private static final int Account_Error = 22102000;
    private static final int Password_Error = 22103000;
    private static final int CONNECT_MAX_TIMES = 5;
    private int mReconnect = 0;

    /**
     * Only invoked with false, from setPppoeStatus for states 2, 5 and 6; a single listener is
     * held.
     */
    public static interface PppoeStatusListener {
        void PppoeConnected(boolean status);
    }

    /**
     * Hand-off between the dialing thread, which waits, and the monitor thread, which signals;
     * flag and notify share the object's own lock, not the outer class's.
     */
    private static class WaitForPppoeCallback {
        private boolean pppoeStatus = false;

        /**
         * Blocks for at most PPPOE_DIALUP_TIMEOUT or until notified. The flag is cleared first, so
         * only a success signalled during this wait counts; any exception just ends the wait.
         */
        public void waitForPppoeDialup() {
            synchronized (this) {
                try {
                    pppoeStatus = false;
                    Slog.i(TAG, "waitForPppoeDialup");
                    wait(PPPOE_DIALUP_TIMEOUT);
                } catch (Exception e) {
                }
            }
        }

        /**
         * The flag is set before notify inside the same lock, so the woken dialer reads true.
         */
        public void PppoeDialupSuccess() {
            synchronized (this) {
                pppoeStatus = true;
                Slog.i(TAG, "PppoeDialupSuccess");
                notify();
            }
        }

        public void PppoeDialupFail() {
            synchronized (this) {
                pppoeStatus = false;
                notify();
            }
        }

        public boolean getPppoeStatus() {
            return pppoeStatus;
        }

    }

    /**
     * Observer registration failure is only logged; mUp then stays false and disconnect will not
     * wait for pppd.
     */
    public PppoeUtils(Context context) {
        mContext = context;
        mPppoeState = 2;

        IBinder b = ServiceManager.getService(Context.NETWORKMANAGEMENT_SERVICE);
        mNMService = INetworkManagementService.Stub.asInterface(b);
        mInterfaceObserver = new InterfaceObserver();
        try {
            mNMService.registerObserver(mInterfaceObserver);
        } catch (RemoteException e) {
            Log.e(TAG, "Could not register InterfaceObserver " + e);
        }
    }


    private class InterfaceObserver extends BaseNetworkObserver {

        @Override
        public void interfaceLinkStateChanged(String iface, boolean up) {
            updateInterfaceState(iface, up);
        }

    }

    /**
     * Acts only on the interface being dialed and only for eth ones; wlan link changes leave mUp
     * untouched. A down link sets, for example, net.pppd.eth0.PADT to "1", which setPppoeStatus(1)
     * later resets to "0".
     */
    private void updateInterfaceState(String iface, boolean up) {
        Log.d(TAG, "updateInterface: " + iface + " link " + (up ? "up" : "down"));
        if (mIface != null && mIface.equals(iface)) {
            if (iface.startsWith("eth")) {
                if (!up) {
                    Log.d(TAG, "need send PADT");
                    SystemProperties.set("net.pppd." + mIface + ".PADT", "1");
                    mUp = false;
                } else {
                    mUp = true;
                }
            }
        }
    }

    /**
     * A later call replaces the earlier listener; null removes it.
     */
    public void registerListener(PppoeStatusListener listen) {
        mListener = listen;
    }

    private void getPppoeDhcpResults(DhcpResults info) {
        if(info == null) {
            Slog.e(TAG, "pppoe results dhcpinfo is null");
            return;
        }
        String ipaddr = SystemProperties.get("net.pppoe."+mIface+".local.addr","");
        if(!TextUtils.isEmpty(ipaddr)) {
            info.setIpAddress(ipaddr, 32);
        } else {
            Slog.e(TAG, "ipaddr is empty");
        }

        String gateway = SystemProperties.get("net.pppoe."+mIface+".remote.addr","");
        if(!TextUtils.isEmpty(gateway)) {
            info.setGateway(gateway);
        } else {
            Slog.e(TAG, "gateway is empty");
        }

        String dns1 = SystemProperties.get("net.pppoe."+mIface+".dns1","");
        if(!TextUtils.isEmpty(dns1)) {
            info.addDns(dns1);
        } else {
            Slog.e(TAG, "dns1 is empty");
        }

        String dns2 = SystemProperties.get("net.pppoe."+mIface+".dns2","");
        if(!TextUtils.isEmpty(dns2)) {
            info.addDns(dns2);
        } else {
            Slog.e(TAG, "dns2 is empty");
        }
        Slog.i(TAG, "print dhcp of pppoe:"+info);
    }

    /**
     * Holds the lock on this for the whole dial, up to a minute, so StopPppoe blocks until it
     * returns. inface must be non-null. Returns true only when a success is signalled during the
     * wait, after info has been filled.
     */
    public boolean RunPppoe(String username, String passwd, String inface, DhcpResults info) {
        synchronized (this) {
            pppoecallback = new WaitForPppoeCallback();
            mNeedReconnect = false;
            mIface = inface;
            Slog.i(TAG, "pppoe connect");

            // Only eth* or wlan* names proceed; "ppp0", for example, returns false with the state
            // unchanged, though mIface already holds it.
            if (!inface.startsWith("eth") && !inface.startsWith("wlan")) {
                Slog.e(TAG, "interface is error,so can`t dialup");
                return false;
            }

            // Always passes for wlan, since ethernetCableConnected checks carrier only for eth
            // interfaces.
            if (!ethernetCableConnected()) {
                Slog.i(TAG, "ethernet Cable is disconnect,so can`t dialup");
                mPppoeState = 2;
                return false;
            }
            // The monitor thread is started before pppd is launched, on the interface-specific
            // socket name.
            startMonitor();
            // init reports the service state in init.svc.pppd_<iface>; any value other than
            // "stopped" (the default when unset) means an earlier pppd must be torn down first.
            String pppdStatus = SystemProperties.get("init.svc.pppd_" + mIface, "stopped");
            if(!pppdStatus.equals("stopped"))
                disconnect();

            mReconnect = 0;
            // Stored without a broadcast.
            mPppoeState = 3;

            createFolder(PPPD_ROOT_PATH);
            writeFile(username, passwd, inface);

            File file = new File(PPPD_CONFIG_PATH);
            // The vendor config is copied only on first use; an existing file is kept as is.
            if (!file.exists()) {
                copyFile(SYSTEM_CONFIG_PATH, PPPD_CONFIG_PATH);
            }

            // Returns at once; the outcome arrives later as an event on the monitor thread.
            connect();

            pppoecallback.waitForPppoeDialup();
            // The monitor thread has already applied state 1; this call broadcasts it again and
            // clears the PADT flag.
            if (pppoecallback.getPppoeStatus()) {
                getPppoeDhcpResults(info);
                setPppoeStatus(1, true);
                pppoecallback = null;
                return true;
            } else {
                pppoecallback = null;
                // A timeout or failure signal ends here; state 2 broadcasts, stops pppd and tells
                // the listener false.
                setPppoeStatus(2, true);
                return false;
            }
        }
    }

    public boolean isNeedReconnect() {
        return mNeedReconnect;
    }

    /**
     * A failed copy is only logged; RunPppoe goes on with whatever config exists.
     */
    public void copyFile(String oldPath, String newPath) {
        File oldfile = new File(oldPath);
        File newfile = new File(newPath);
        if (!FileUtils.copyFile(oldfile, newfile)) {
            Slog.i(TAG, "copy file failure:");
        }

    }

    /**
     * Reads the first line of /sys/class/net/<iface>/carrier; only "1" counts as connected, while
     * "0", an empty file, a missing file or a read error give false.
     */
    private boolean ethernetCableConnected() {
        if (mIface != null && !mIface.startsWith("eth")) {
            Slog.i(TAG, mIface + " isn`t ethernet interface");
            return true;
        }
        String ifaceCarrier = "/sys/class/net/" + mIface + "/carrier";
        Slog.i(TAG, "iface carrier path:" + ifaceCarrier);
        FileInputStream fis = null;
        try {
            File file = new File(ifaceCarrier);
            if (!file.exists())
                return false;
            fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String carrier;
            if ((carrier = br.readLine()) == null) {
                fis.close();
                br.close();
                return false;
            } else if (carrier.equals("1")) {
                Slog.i(TAG, "ethernet Cable is connect");
                fis.close();
                br.close();
                return true;
            } else {
                Slog.i(TAG, "ethernet Cable is disconnect");
                fis.close();
                br.close();
                return false;
            }

        } catch (Exception e) {
            Slog.e(TAG, "read file failed");
            FileUtils.closeQuietly(fis);
            return false;
        }
    }

    /**
     * Writing ctl.start asks init to start the service, for example pppd_eth0.
     */
    private void connect() {
        SystemProperties.set("ctl.start", "pppd_" + mIface);
        Slog.i(TAG, "connect:" + mIface);
    }

    /**
     * Starts the pppd_<iface>_stop service, then polls up to 20 times at 100 ms, about 2 s, while
     * the link is up and pppd has not stopped, and finally forces pppd_<iface> down with ctl.stop
     * either way.
     */
    private void disconnect() {
        if (mIface == null) {
            Slog.i(TAG, "interface == null");
            return;
        }
        SystemProperties.set("ctl.start", "pppd_" + mIface + "_stop");
        Slog.i(TAG, "disconnect:" + mIface);
        String pppdStatus;
        int i = 20;

        for (; i > 0; i--) {
            // With the link down or unknown no wait happens; the final ctl.stop still runs.
            if (!mUp) {
                break;
            }
            pppdStatus = SystemProperties.get("init.svc.pppd_" + mIface, "stopped");
            Slog.i(TAG, "ppp Status:" + pppdStatus);
            if (pppdStatus.equals("stopped"))
                break;
            try {
                Slog.i(TAG, "waiting pppoe quit....");
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // i reaches 0 only when all 20 polls passed without pppd stopping.
        if(i <= 0){
           Slog.i(TAG, "wait pppd quit failed");
        }
        SystemProperties.set("ctl.stop", "pppd_" + mIface);
    }

    /**
     * Overwrites the per-interface file with lines "user <name>", "password <pw>" and
     * "nic-<iface>"; write errors are only printed.
     */
    private synchronized void writeFile(String username, String passwd, String inface) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(PPPD_PASSWORD_PATH + "." + inface);
            fw.write(USER_NAME + " " + username + "\n");
            fw.write(PASS_WORD + " " + passwd + "\n");
            fw.write(NET_INTERFACE + "-" + inface + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * mkdir creates only the last level; a failure is logged and the dial still continues.
     */
    private synchronized void createFolder(String folderPath) {
        Slog.i(TAG, "createFolder(), folderPath = " + folderPath);

        try {
            File folder = new File(folderPath);
            if (!folder.exists()) {

                boolean success = folder.mkdir();
                if (success) {
                    Slog.i(TAG, "Success to create " + folderPath);

                } else {
                    Slog.i(TAG, "Failed to create " + folderPath);
                }
            } else {
                Slog.i(TAG, folderPath + " has been existed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the monitor thread as well as from RunPppoe and StopPppoe. It stores and
     * optionally broadcasts first, then acts: 1 wakes the dialer with success; 2, 5 and 6 stop
     * pppd (up to about 2 s), notify the listener and wake the dialer with failure; other values,
     * such as 3, are only stored.
     */
    public void setPppoeStatus(int status, boolean sendBroadcast) {
        mPppoeState = status;
        Slog.i(TAG, "setPppoeStatus");
        if(sendBroadcast){
            sendPppBroadcast(mPppoeState);
        }

        if (status == 1) {
            if (pppoecallback != null) {
                pppoecallback.PppoeDialupSuccess();
                Slog.i(TAG, "PppoeDialupSuccess");
            }

            SystemProperties.set("net.pppd." + mIface + ".PADT", "0");
        }

        // State 5 tears down even when its broadcast was suppressed for a reconnectable code.
        if (status == 2
                || status == 5 || status == 6) {
            disconnect();

            if (mListener != null)
                mListener.PppoeConnected(false);

            if (pppoecallback != null) {
                pppoecallback.PppoeDialupFail();
                Slog.i(TAG, "PppoeDialupFail");
            }
        }

    }

    /**
     * The first intent, carrying pppoe_state 2 and the raw state, is sent for every state; states
     * 1, 5 and 6 add a second one, so state 5 yields two broadcasts.
     */
    private void sendPppBroadcast(int pppState) {
        Intent intent = new Intent();
        intent.setAction("PPPOE_STATE_CHANGED");
        intent.putExtra("pppoe_state", 2);
        intent.putExtra("PppoeState", pppState);
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
        mContext.sendBroadcast(intent);
        Log.i(TAG, "sendPppBroadcast : " + pppState);
        if (pppState == 1) {
            intent = new Intent();
            intent.setAction("PPPOE_STATE_CHANGED");
            intent.putExtra("pppoe_state", 0);
            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
            mContext.sendBroadcast(intent);
        }

        if (pppState == 5) {
            intent = new Intent();
            intent.setAction("PPPOE_STATE_CHANGED");
            intent.putExtra("pppoe_state", 1);
            intent.putExtra("pppoe_errmsg", "Authentication failed");
            // mPppoeErrorCode holds the most recently parsed code, which may predate this event if
            // it carried none.
            intent.putExtra("pppoe_errcode", mPppoeErrorCode);
            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
            mContext.sendBroadcast(intent);
        }

        if (pppState == 6) {
            intent = new Intent();
            intent.setAction("PPPOE_STATE_CHANGED");
            intent.putExtra("pppoe_state", 1);
            intent.putExtra("pppoe_errmsg", "Connect timeout");
            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
            mContext.sendBroadcast(intent);
        }

    }

    /**
     * Uses the same lock as RunPppoe, so it runs only after any dial in progress has returned.
     */
    public void StopPppoe() {
        synchronized (this) {
            Slog.i(TAG, "pppoe disconnect");

            if (mIface == null) {
                Slog.i(TAG, "interface is null");
                return;
            }

            if (pppoecallback != null)
                pppoecallback.PppoeDialupFail();

            // setPppoeStatus(2) already calls disconnect, so in that case disconnect runs twice.
            if (mPppoeState != 2
                    && !mNeedReconnect)
                setPppoeStatus(2, true);

            disconnect();

            // The monitor is stopped before the properties are blanked.
            stopMonitor();
            clearProperty();

        }

    }

    /**
     * Blanks the per-interface properties, for example net.pppoe.eth0.dns1, so later reads see
     * empty strings.
     */
    public void clearProperty() {
        SystemProperties.set("net.pppoe." + mIface + ".local.addr", "");
        SystemProperties.set("net.pppoe." + mIface + ".remote.addr", "");
        SystemProperties.set("net.pppoe." + mIface + ".dns1", "");
        SystemProperties.set("net.pppoe." + mIface + ".dns2", "");
        SystemProperties.set("net.pppoe." + mIface + ".mask", "");
        SystemProperties.set("net.pppoe." + mIface + ".interface", "");
        SystemProperties.set("net.pppoe." + mIface + ".pid", "");
    }

    /**
     * Empty before pppd reports an interface and after clearProperty.
     */
    public String getPppoeInterface() {
        return SystemProperties.get("net.pppoe." + mIface + ".interface", "");
    }

    /**
     * Listens on pppoe.<iface>.localsocket, for example pppoe.eth0.localsocket. Each connection
     * supplies one event line and is closed at the start of the next round; the loop ends on an
     * exception, or after the event during which stopMonitor cleared mListen.
     */
    private void startMonitor() {
        // Ends any earlier listener first so the socket name is freed before the new thread binds
        // it.
        stopMonitor();
        mListenThread = new Thread(new Runnable() {
            public void run() {
                try {

                    // A bind failure throws IOException, which ends the thread after printing;
                    // mServer then stays null.
                    LocalServerSocket server = new LocalServerSocket(
                            "pppoe." + mIface + ".localsocket");
                    mServer = server;
                    LocalSocket receiver = null;
                    InputStream in = null;
                    DataInputStream din = null;

                    Log.i(TAG, "start ppp monitor....");
                    while (true) {
                        // The previous connection and its streams are closed at the top of each
                        // round.
                        if (receiver != null) {
                            receiver.close();
                            receiver = null;
                        }

                        if (in != null) {
                            in.close();
                            in = null;
                        }

                        if (din != null) {
                            din.close();
                            din = null;
                        }

                        // Blocks until a client connects; stopMonitor's wake-up connection also
                        // returns here.
                        receiver = server.accept();
                        if (receiver != null) {
                            in = receiver.getInputStream();
                            din = new DataInputStream(in);
                        } else {
                            Log.e(TAG, "Can not accept socket");
                            continue;
                        }

                        if (receiver != null) {
                            // Reads a single line; a connection that sends nothing, like the
                            // wake-up one, yields null, which handleEvent ignores.
                            String event = din.readLine();
                            Log.i(TAG, "socket event = " + event);
                            handleEvent(event);
                        }

                        // Checked after handling, so the wake-up connection is consumed before the
                        // loop ends.
                        if (!mListen) {
                            break;
                        }
                    }
                    // Closes only the last connection; the server is closed by stopMonitor.
                    receiver.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Set after stopMonitor cleared it, so the new thread loops until the next stopMonitor.
        mListen = true;
        mListenThread.start();
    }

    /**
     * Dropping the reference makes the next dial start a new thread. An interrupt does not end a
     * blocked accept, so a connection wakes it before the server is closed and its name freed.
     */
    private void stopMonitor() {
        if (mListenThread != null) {
            mListen = false;
            mListenThread.interrupt();
            mListenThread = null;
            // Connecting to the server's own address makes the blocked accept return so the thread
            // sees mListen false.
            if (mServer != null) {
                try {
                    LocalSocket wakeup = new LocalSocket();
                    wakeup.connect(mServer.getLocalSocketAddress());
                    wakeup.close();
                    mServer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Cleared even if closing failed, so the next stopMonitor will not touch this
                // server.
                mServer = null;
            }
        }
    }

    /**
     * Parses "<prefix>:<code>[:<errcode>]" and uses only field 1 as the command, which must be an
     * integer. "x:30" gives state 1; "x:32:22102000" gives 5 with a broadcast; "x:32:123" gives 5,
     * sets reconnect and suppresses it; "x:32" gives 5 with a broadcast.
     */
    private void handleEvent(String event) {
        // The default of 2 with a broadcast applies to codes 34, 35, 36 and any unknown code.
        int pppStatus = 2;
        boolean sendBroadcast = true;

        if(null == event){
            Log.e(TAG, "event == null");
            return;
        }

        String[] eventInfo = event.split(":");
        if (eventInfo.length < 2) {
            Log.e(TAG, "pppoe event error");
            return;
        }

        int eventCommand = Integer.parseInt(eventInfo[1]);
        Log.e(TAG, "pppstatus:" + pppStatus);
        switch (eventCommand) {
            case LINK_DOWN:
                pppStatus = 2;
                sendBroadcast = true;
                break;

            case LINK_AUTH_FAIL:
                pppStatus = 5;
                if (eventInfo.length > 2
                        && !TextUtils.isEmpty(eventInfo[2])
                        && TextUtils.isDigitsOnly(eventInfo[2])) {
                    mPppoeErrorCode = Integer.parseInt(eventInfo[2]);
                    Log.i(TAG, "error code:" + mPppoeErrorCode);
                    if (mPppoeErrorCode != Account_Error
                            && mPppoeErrorCode != Password_Error) {
                        mNeedReconnect = true;
                        sendBroadcast = false;
                    } else {
                        sendBroadcast = true;
                    }
                }
                break;
            case LINK_UP:
                pppStatus = 1;
                sendBroadcast = true;

                break;
            case LINK_TIME_OUT:
                pppStatus = 6;
                mNeedReconnect = true;
                sendBroadcast = true;

                break;
            case LINK_PPP_FAIL:
                break;

            default:
                break;
        }

        // Every line with at least two fields reaches here; null and short lines return earlier.
        setPppoeStatus(pppStatus, sendBroadcast);
    }

    /**
     * Looks the value up in the current interface's credentials file; null if the file or key is
     * missing.
     */
    public String PppoeGetUser() {
        return readSettingInfoFromFile(USER_NAME, mIface);
    }

    public String PppoeGetPW() {
        return readSettingInfoFromFile(PASS_WORD, mIface);
    }

    public String PppoeGetInterface() {
        return mIface;
    }

    public int getPppoeStatus() {
        return mPppoeState;
    }

    /**
     * Splits each line on single spaces and accepts exactly two fields, taking the first match;
     * "user a b" has three and is skipped. A missing file, no match or a read error returns null.
     */
    private String readSettingInfoFromFile(String what, String iface) {
        if (null == what)
            return null;

        File pppInfoFile = new File(PPPD_PASSWORD_PATH + "." + iface);
        if (!pppInfoFile.exists())
            return null;

        BufferedReader br = null;
        String result = null;
        String line = null;

        try {
            br = new BufferedReader(new FileReader(pppInfoFile));
            while ((line = br.readLine()) != null) {
                String[] pppInfo = line.split(" ");
                if (pppInfo == null || pppInfo.length != 2)
                    continue;

                if (what.equals(pppInfo[0])) {
                    result = pppInfo[1];
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, "failure to close BufferedReader");
                }
            }
        }
        return result;
    }

}
