package com.sollevia.edisio.cloud.model;

import java.util.List;

public class GetDeviceResponse {
    public List<RemoteEasylink> devices;
    /**
     * Stays false unless the response parsing sets it; code and message apply only then.
     */
    public boolean error = false;
    public int code;
    public String message;
}
