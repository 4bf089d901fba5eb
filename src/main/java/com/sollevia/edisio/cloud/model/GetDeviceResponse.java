package com.sollevia.edisio.cloud.model;

import java.util.List;

public class GetDeviceResponse {
    public List<RemoteEasylink> devices;
    /**
     * Stays false unless the response sets it or DataProvider.getRemoteBoxes marks a failed call;
     * code and message apply only then.
     */
    public boolean error = false;
    public int code;
    public String message;
}
