/*
 * Maps one device record, with fields named as in the raw data, onto the Easylink interface. A
 * local HTTP address is built from local_ip and a proxy HTTPS address from id, and
 * getServerAddresses returns them local first. Equality and hash rest only on the MAC address.
 */
package com.sollevia.edisio.cloud.model;

import android.text.TextUtils;

import com.sollevia.chacondio.api.model.Easylink;

import java.util.Locale;

public class RemoteEasylink implements Easylink {

    private static final String CGI_PATH = "/cgi-bin/api.cgi";

    public String id;
    public String name;
    public String owner_id;
    public String description;
    public String icon;
    public String mac;
    public String fw_version;
    public String app_version;
    public String local_ip;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMacAddress() {
        return mac;
    }

    @Override
    public String getLocalServerAddress() {
        return !TextUtils.isEmpty(local_ip) ?
                String.format(Locale.getDefault(), "http://%s:80%s", local_ip, CGI_PATH)
                : null;
    }

    @Override
    public String getRemoteServerAddress() {
        return String.format(Locale.getDefault(), "https://app.vendor.example/api/proxy/%s", id);
    }

    @Override
    public String[] getServerAddresses() {
        return new String[] { getLocalServerAddress(), getRemoteServerAddress() };
    }

    public String getId() {
        return id;
    }

    public String getOwnerId() {
        return owner_id;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getFirmwareVersion() {
        return fw_version;
    }

    public String getWebappVersion() {
        return app_version;
    }

    /**
     * Matches any Easylink implementation with the same MAC; mac must be non-null, since here and
     * in hashCode it is dereferenced.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Easylink)) return false;

        Easylink that = (Easylink) o;
        return mac.equals(that.getMacAddress());
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * A missing local IP prints as the text null on the third of the four lines.
     */
    @Override
    public String getInfo() {
        return String.format(Locale.getDefault(), "%s\n%s\n%s\n%s", name, getRemoteServerAddress(), getLocalServerAddress(), mac );
    }
}
