package android.net;

import java.util.ArrayList;

/**
 * Stand-in for the network stack's DhcpResults, which the framework jar no longer holds: keeps
 * the address, gateway and DNS servers that a dial handed out.
 */
public class DhcpResults {
    public String ipAddress;
    public int prefixLength;
    public String gateway;
    public final ArrayList<String> dnsServers = new ArrayList<>();

    /**
     * Keeps the text unparsed and returns nothing; the platform's setter parses it and returns
     * true on bad input.
     */
    public void setIpAddress(String addrString, int prefixLength) {
        ipAddress = addrString;
        this.prefixLength = prefixLength;
    }

    public void setGateway(String addrString) {
        gateway = addrString;
    }

    public void addDns(String addrString) {
        dnsServers.add(addrString);
    }

    @Override
    public String toString() {
        return "IP address " + ipAddress + "/" + prefixLength + " Gateway " + gateway
                + " DNS servers " + dnsServers;
    }
}
