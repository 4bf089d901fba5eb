/*
 * Contract for a gateway's identity, descriptive text and reachable server URLs.
 */
package com.sollevia.chacondio.api.model;

public interface Easylink {
    String getInfo();
    String getName();
    String getMacAddress();
    String getLocalServerAddress();
    String getRemoteServerAddress();
    String[] getServerAddresses();
}
