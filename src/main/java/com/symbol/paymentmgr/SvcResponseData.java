/*
 * Plain holder for one response's device data with no behaviour; strings start empty, flags false,
 * batteryLevel and the three limit fields -1, and nodeLevel 0.
 */
package com.symbol.paymentmgr;

public class SvcResponseData {
    String friendlyName = "", firmwareVersion = "", pmtVersion = "", macAddress = "", pmgrVersion = "";
    boolean isUpgradeRequested = false,IsUpgradeOnly = false,isBatteryRequested=false,isVersionRequested=false;
    int batteryLevel = -1;
    String downloadFile = "";
    String downloadType = "";
    int MinMobileDeviceBatteryLevel =-1,MinPaymentDeviceBatteryLevel=-1,NumberOfRetries=-1;
    int nodeLevel = 0;

    SvcResponseData() {}
}
