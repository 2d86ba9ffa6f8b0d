/*
 * Plain holder for the options of one profile request, with package-private fields and no methods;
 * flags start false, strings start empty and isUpgradeOnly starts true.
 */
package com.symbol.paymentmgr;

import java.util.List;

public class ProfileSettings {
    PmtSvcResults scvPmt ;
    boolean iCharasQueryNode = false;
    List<String> deviceAddress = null;
    boolean dateTimeQueryFirst = false;
    boolean isRequestQuery = false,isRequestUpdate = false;
    String pmtVersion = "";
    boolean isUpgradeOnly = true;
    String unsupportedString="" ;
    boolean isInputAddressEmpty = false;
    String upgradeOnlyValue="";
    String downloadFileName = "";
    boolean isBatteryRequested=false,isVersionRequested=false,isDateRequested=false
            ,isTimeRequested=false;
    boolean isDateUpdate = false,isTimeUpdate=false;
    String setDateValue = "",setTimeValue="";
    String date="",time="";
    int posAppShutdownWaitTime=0;
    String downloadType="";
    int batteryLevel =-1;
    /**
     * Battery thresholds start at -1 and NumberOfRetries at 0, unlike SvcResponseData, where
     * retries start at -1.
     */
    int MinMobileDeviceBatteryLevel=-1 ,MinPaymentDeviceBatteryLevel=-1,NumberOfRetries=0;
    int numberOfDevices=0;
}
