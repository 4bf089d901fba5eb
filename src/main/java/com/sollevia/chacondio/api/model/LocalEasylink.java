/*
 * Describes a gateway found on the local network, reached only through a fixed CGI endpoint on its
 * IP address over port 80. Identity is its MAC address: equals and hashCode use only the dash-free
 * MAC, so two gateways with the same MAC but different names or addresses are equal.
 */
package com.sollevia.chacondio.api.model;

import java.util.Locale;

public class LocalEasylink implements Easylink {
    private final String name;
    private final String macAddress;
    private String ipAddress;

    private static final String CGI_PATH = "/cgi-bin/api.cgi";

    private LocalEasylink(String name, String ipAddress, String macAddress) {
        this.name = name;
        this.ipAddress = ipAddress;
        // Dashes are removed so equality works across MAC formats, e.g. "AA-BB" becomes "AABB".
        this.macAddress = macAddress.replace("-", "");
    }

    public static LocalEasylink create(String name, String ipAddress, String macAddress) {
        return new LocalEasylink(name, ipAddress, macAddress);
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (!(o instanceof Easylink)) {
            result = false;
        } else {
            final Easylink that = (Easylink)o;
            result = (macAddress.equals(that.getMacAddress()));
        }
        return result;
    }

    @Override
    public int hashCode() {
        return macAddress.hashCode();
    }

    @Override
    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public String getLocalServerAddress() {
        // Builds the endpoint from the stored IP, port 80 and CGI_PATH; this is also the sole
        // entry in getServerAddresses.
        return String.format(Locale.getDefault(), "http://%s:80%s", ipAddress, CGI_PATH) ;
    }

    @Override
    public String getRemoteServerAddress() {
        // LocalEasylink does not have remote server address
        return null;
    }

    @Override
    public String[] getServerAddresses() {
        // LocalEasylink only have one server address
        return new String[] { getLocalServerAddress() };
    }

    @Override
    public String getInfo() {
        return String.format(Locale.getDefault(), "%s\n%s\n%s", name, getLocalServerAddress(), macAddress);
    }
}
