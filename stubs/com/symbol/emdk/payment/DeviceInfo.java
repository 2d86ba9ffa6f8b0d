/*
 * Stand-in for the EMDK payment API, which these machines lack: a paired payment device.
 */
package com.symbol.emdk.payment;

public class DeviceInfo {
    public enum DeviceType { PD40 }

    private final String friendlyName;
    private final String firmwareVersion;
    private final String applicationVersion;

    DeviceInfo(String friendlyName, String firmwareVersion, String applicationVersion) {
        this.friendlyName = friendlyName;
        this.firmwareVersion = firmwareVersion;
        this.applicationVersion = applicationVersion;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }
}
