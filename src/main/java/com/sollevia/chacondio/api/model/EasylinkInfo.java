/*
 * Plain data holder for a gateway's product details and its limits on rooms, cameras, devices and
 * scenarios.
 */
package com.sollevia.chacondio.api.model;

public class EasylinkInfo {
    public String productModel;
    public String version;
    public String buildDate;
    public String locale;
    public int maxRooms;
    public int maxCameras;
    public int maxDevices;
    public int maxScenarios;
}
