/*
 * These tests check the rules the service applies to download parms, battery minimums and firmware
 * versions, using whole profiles sent to PD40-A. They also call XMLParser's file-name, version,
 * date and time helpers and PmtSvcResults.mapResult directly. Expected answers are built with
 * PaymentMgrServiceTest's builders. A rejected characteristic echoes every parm in request order,
 * with the faulty one turned into a parm-error.
 */
package com.symbol.paymentmgr;

import static com.symbol.paymentmgr.PaymentMgrServiceTest.PAIRED;
import static com.symbol.paymentmgr.PaymentMgrServiceTest.XML;
import static com.symbol.paymentmgr.PaymentMgrServiceTest.characteristic;
import static com.symbol.paymentmgr.PaymentMgrServiceTest.doc;
import static com.symbol.paymentmgr.PaymentMgrServiceTest.file;
import static com.symbol.paymentmgr.PaymentMgrServiceTest.marked;
import static com.symbol.paymentmgr.PaymentMgrServiceTest.parm;
import static com.symbol.paymentmgr.PaymentMgrServiceTest.parmError;
import static com.symbol.paymentmgr.RunProfile.host;
import static com.symbol.paymentmgr.RunProfile.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symbol.emdk.payment.PaymentResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: validateInputXml's checks as a profile reaches them, and XMLParser's and PmtSvcResults' rules. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {
    /**
     * This is the characteristic-level desc for value faults, and also the detail text of most
     * parm-errors here.
     */
    private static final String INVALID = "INVALID_VALUE:Value is not valid.";

    /** Downloads with these parms to the paired device PD40-A (its firmware F1.0, application A1.0, battery 3 of 4; the phone's 80%). */
    private static String download(String parms) throws Exception {
        // This class has no @Before, so each download sets the host again with both devices bonded
        // and the phone at 80 of 100.
        host(true, PAIRED);
        return start(doc(characteristic(parm("DeviceAddress", "PD40-A") + parms)));
    }

    private static String firmware(String name) throws Exception {
        // Each call writes a new temporary file, so the version checks see only the name.
        return parm("DownloadType", "FIRMWARE") + parm("DownloadFile", file(name).getPath());
    }

    private static void assertMarked(String desc, String parms, String answer) {
        // DeviceAddress always stays a plain parm at the front of the marked answer.
        assertEquals(XML + doc(marked(desc, parm("DeviceAddress", "PD40-A") + parms)), answer);
    }

    @Test
    public void downloadNeedsItsValues() throws Exception {
        // The detail text holds two spaces and a trailing space, and it is compared exactly.
        assertMarked(INVALID, parm("DownloadType", "FIRMWARE") + parmError("INVALID_VALUE:The download File  Missing ", "DownloadFile", ""),
                download(parm("DownloadType", "FIRMWARE") + parm("DownloadFile", "")));
        String file = file("emv.cfg").getPath();
        assertMarked(INVALID, parmError("INVALID_VALUE:The download Type Missing ", "DownloadType", "") + parm("DownloadFile", file),
                download(parm("DownloadType", "") + parm("DownloadFile", file)));
        // Only FIRMWARE and EMVPARAM are used as accepted types in these tests, and BOOTLOADER is
        // expected to be rejected.
        assertMarked(INVALID, parmError(INVALID, "DownloadType", "BOOTLOADER") + parm("DownloadFile", file),
                download(parm("DownloadType", "BOOTLOADER") + parm("DownloadFile", file)));
        String firmware = firmware("PD40_F1.2_A1.3.bin");
        assertMarked(INVALID, firmware + parmError(INVALID, "IsUpgradeOnly", "yes"),
                download(firmware + parm("IsUpgradeOnly", "yes")));
        // Six retries are expected to fall outside the allowed range.
        assertMarked(INVALID, firmware + parmError(INVALID, "NumberOfRetries", "6"),
                download(firmware + parm("NumberOfRetries", "6")));
    }

    @Test
    public void downloadChecksBothBatteries() throws Exception {
        String firmware = firmware("PD40_F1.2_A1.3.bin");
        // The payment device's level runs from 1 to 4, so 5 is invalid. The phone's minimum, on
        // the next check, is a percentage, so 101 is invalid.
        assertMarked(INVALID, firmware + parmError(INVALID, "MinPaymentDeviceBatteryLevel", "5"),
                download(firmware + parm("MinPaymentDeviceBatteryLevel", "5")));
        assertMarked(INVALID, firmware + parmError(INVALID, "MinMobileDeviceBatteryLevel", "101"),
                download(firmware + parm("MinMobileDeviceBatteryLevel", "101")));
        // 4 is a valid minimum, but the device reports 3, so the check fails. The message's
        // trailing space is part of the text.
        assertMarked("REMOTE_DEVICE_BATTERY_LOW:Remote device has low battery and operation can't be performed. ",
                firmware + parm("MinPaymentDeviceBatteryLevel", "4"), download(firmware + parm("MinPaymentDeviceBatteryLevel", "4")));
        // The phone is at 80 percent, which is below the required 90.
        assertMarked("MOBILE_DEVICE_BATTERY_LOW: Mobile device battery level is low and operation can't be performed.",
                firmware + parm("MinMobileDeviceBatteryLevel", "90"), download(firmware + parm("MinMobileDeviceBatteryLevel", "90")));
    }

    @Test
    public void firmwareNameFormatDowngradeAndMissingFile() throws Exception {
        // F12 and A13 lack the dot between major and minor, so the name format is rejected before
        // any version is compared.
        String badName = firmware("PD40_F12_A13.bin");
        assertMarked("INVALID_FIRMWARE_FILE_NAME_FORMAT:The firmware file name format is invalid.", badName, download(badName));
        String downgrade = "FIRMWARE_DOWNGRADE_NOT_ALLOWED:Downgrading the Firmware is not allowed.  Set isUpgradeOnly=false in profile and try.";
        String sameApplication = firmware("PD40_F1.2_A1.0.bin");
        // The firmware F1.2 is newer, but the application A1.0 equals the device's A1.0, and that
        // is still refused as a downgrade.
        assertMarked(downgrade, sameApplication, download(sameApplication));
        String lowerFirmware = firmware("PD40_F0.1F_A1.1.bin");
        // The application A1.1 is newer, but the firmware F0.1F is below the device's 1.0, so this
        // is refused too.
        assertMarked(downgrade, lowerFirmware, download(lowerFirmware));
        String allowed = sameApplication + parm("IsUpgradeOnly", "false");
        // With IsUpgradeOnly false, the same A1.0 file passes and the profile is echoed.
        assertEquals(XML + doc(characteristic(parm("DeviceAddress", "PD40-A") + allowed)), download(allowed));
        String missing = parm("DownloadType", "EMVPARAM") + parm("DownloadFile", "/nowhere/emv.cfg");
        // The path names no file, and the result is a marked FILE_NOT_EXISTS rather than an
        // invalid value.
        assertMarked("FILE_NOT_EXISTS:The file specified in the profile xml does not exists.", missing, download(missing));
    }

    @Test
    public void firmwareFileNames() {
        // A trailing letter A after the minor digits is accepted, and so is an application part
        // without a dot, A2.
        assertTrue(XMLParser.validateFileName("PD40_F1.0A_A2"));
        assertFalse(XMLParser.validateFileName(""));
        // The failing cases below are, in order: a model other than PD40, V instead of F, a
        // firmware part with no dot, a G in the minor part, B instead of A, no application part,
        // and an extra segment.
        assertFalse(XMLParser.validateFileName("PD41_F1.2_A1.3"));
        assertFalse(XMLParser.validateFileName("PD40_V1.2_A1.3"));
        assertFalse(XMLParser.validateFileName("PD40_F10_A1.3"));
        assertFalse(XMLParser.validateFileName("PD40_F1.G_A1.3"));
        assertFalse(XMLParser.validateFileName("PD40_F1.2_B1.3"));
        assertFalse(XMLParser.validateFileName("PD40_F1.2"));
        assertFalse(XMLParser.validateFileName("PD40_F1.2_A1_X"));
        // taken from the file name whatever its folders; validateInputXml compares them part by part
        assertEquals("1.2", XMLParser.extractVersion("/sdcard/fw_1/PD40_F1.2_A1.30.bin"));
        // Extraction does not validate the name: a D180 model still yields its application
        // version, with .bin dropped. The next case works without an extension.
        assertEquals("1.30", XMLParser.extractAppVersion("D180_F1.10_A1.30.bin"));
        assertEquals("1.3", XMLParser.extractAppVersion("/sdcard/fw_1/PD40_F1.20_A1.3"));
    }

    @Test
    public void datesAndTimes() {
        assertTrue(XMLParser.isValidDate("2030-02-28"));
        // Dates are checked against the calendar, so February 30 fails. A day-first date with
        // slashes fails on its format.
        assertFalse(XMLParser.isValidDate("2030-02-30"));
        assertFalse(XMLParser.isValidDate("28/02/2030"));
        assertTrue(XMLParser.isValidTime("23:59:59"));
        // Hours run from 00 to 23.
        assertFalse(XMLParser.isValidTime("24:00:00"));
        assertFalse(XMLParser.isValidTime("3 pm"));
        // The date and the time are the parts before and after the T.
        assertEquals("2030-01-02", XMLParser.extractDate("2030-01-02T03:04:05"));
        assertEquals("03:04:05", XMLParser.extractTime("2030-01-02T03:04:05"));
    }

    @Test
    public void paymentResultsMapOntoStatus() {
        assertEquals(PmtSvcResults.STATUS_CODE.SUCCESS, PmtSvcResults.mapResult(PaymentResults.SUCCESS));
        assertEquals(PmtSvcResults.STATUS_CODE.INVALID_VALUE, PmtSvcResults.mapResult(PaymentResults.INVALID_VALUE));
        assertEquals(PmtSvcResults.STATUS_CODE.FAILURE, PmtSvcResults.mapResult(PaymentResults.FAILURE));
        // This is the one case shown where the status name differs from the result name.
        assertEquals(PmtSvcResults.STATUS_CODE.FAILED_CONNECT_TO_REMOTE_DEVICE, PmtSvcResults.mapResult(PaymentResults.CONNECTION_ERROR));
        assertEquals(PmtSvcResults.STATUS_CODE.FILE_NOT_EXISTS, PmtSvcResults.mapResult(PaymentResults.FILE_NOT_EXISTS));
    }
}
