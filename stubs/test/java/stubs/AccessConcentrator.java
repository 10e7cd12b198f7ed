package stubs;

/**
 * Stand-in for the provider's PPPoE access concentrator at the far end of the line: one account,
 * the addresses it hands out, and a hang-up.
 */
public final class AccessConcentrator {
    private static final String UNKNOWN_USER = "22102000";
    private static final String WRONG_PASSWORD = "22103000";

    private static String sUser;
    private static String sPassword;
    private static String[] sLease;
    private static boolean sConnected;

    private AccessConcentrator() {
    }

    /**
     * Answers dials for this account with the local address, remote address, dns1 and dns2; with
     * a null user nothing answers.
     */
    public static synchronized void serve(String user, String password, String... lease) {
        sUser = user;
        sPassword = password;
        sLease = lease;
        hangUp();
    }

    public static synchronized void hangUp() {
        sConnected = false;
        AccessConcentrator.class.notifyAll();
    }

    /** Null when nothing answers, an error code alone, or the lease when the account is accepted. */
    static synchronized String[] answer(String user, String password) {
        if (sUser == null) {
            return null;
        }
        if (!sUser.equals(user)) {
            return new String[] {UNKNOWN_USER};
        }
        if (!sPassword.equals(password)) {
            return new String[] {WRONG_PASSWORD};
        }
        sConnected = true;
        return sLease.clone();
    }

    static synchronized void awaitHangUp() throws InterruptedException {
        while (sConnected) {
            AccessConcentrator.class.wait();
        }
    }
}
