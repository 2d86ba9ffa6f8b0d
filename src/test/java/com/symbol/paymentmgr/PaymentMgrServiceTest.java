/*
 * These tests drive PaymentMgrService end to end under Robolectric. Each builds a provisioning
 * profile as an XML string from the small static builders below. It sends the profile either by
 * startService, through RunProfile.start and its RESULT broadcast, or through the IPaymentManager
 * binder. It then compares the answer with an expected document built the same way. Before every
 * test the host has Bluetooth on and two bonded devices, and some tests change that. Answers that
 * carry clock values are matched by assertAnswer, where ~ stands for one digit.
 */
package com.symbol.paymentmgr;

import static com.symbol.paymentmgr.RunProfile.awaitAnswers;
import static com.symbol.paymentmgr.RunProfile.host;
import static com.symbol.paymentmgr.RunProfile.resultReceiver;
import static com.symbol.paymentmgr.RunProfile.start;
import static com.symbol.paymentmgr.RunProfile.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.symbol.emdk.payment.PaymentDevice;
import com.symbol.emdk.payment.PaymentManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test a job, through the service as a client reaches it. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMgrServiceTest {
    /**
     * The expected answers that are documents begin with this declaration. Bare status answers,
     * such as EMPTY_PROFILE_XML, are compared without it.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";
    /**
     * RunProfile.host splits this on commas and then on "=", taking the name first and the MAC
     * second. The devices are bonded in this order, which is the order in which joined answers
     * list them.
     */
    static final String PAIRED = "PD40-A=00:11:22:33:44:55,PD40-B=00:11:22:33:44:66";
    static final String INVALID_PROFILE = "INVALID_PROFILE_XML:The profile xml syntax is incorrect or not supported.";

    /**
     * This runs before each test, so a test that calls host(false, ...) or host(true, "") does not
     * leak that setup into the next test.
     */
    @Before
    public void pairTwoDevices() {
        host(true, PAIRED);
    }

    /**
     * With no arguments this gives an empty root element, because String.join of nothing is "".
     */
    static String doc(String... characteristics) {
        return "<wap-provisioningdoc>" + String.join("", characteristics) + "</wap-provisioningdoc>";
    }

    static String characteristic(String parms) {
        return "<characteristic type=\"PaymentMgr\">" + parms + "</characteristic>";
    }

    /**
     * A characteristic whose processing failed comes back renamed, with desc placed before type.
     * Answers are compared as strings, so the attribute order must match.
     */
    static String marked(String desc, String parms) {
        return "<characteristic-error desc=\"" + desc + "\" type=\"PaymentMgr\">" + parms + "</characteristic-error>";
    }

    /**
     * Values are inserted as they are, without escaping, so callers pass only values free of
     * quotes, < and &.
     */
    static String parm(String name, String value) {
        return "<parm name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    /**
     * This builds the expected form of a single faulty parm. Where the request had no value
     * attribute, tests write the parm-error element by hand without one.
     */
    static String parmError(String desc, String name, String value) {
        return "<parm-error desc=\"" + desc + "\" name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    /**
     * A parm-query asks the service to fill in a value. In the expected answers it comes back as a
     * parm that carries that value.
     */
    static String query(String name) {
        return "<parm-query name=\"" + name + "\"/>";
    }

    /** The answer is expected with each ~ standing for a digit. */
    static void assertAnswer(String expected, String answer) {
        // Pattern.quote wraps the text in \Q...\E, and each ~ becomes \E\d\Q, which closes the
        // quote, matches one digit and reopens it. For example, "~~:~~" becomes
        // \Q\E\d\Q\E\d\Q:\E\d\Q\E\d\Q\E. matches needs the whole answer to fit. A null answer
        // fails with a NullPointerException rather than an assertion message.
        assertTrue(answer, answer.matches(Pattern.quote(XML + expected).replace("~", "\\E\\d\\Q")));
    }

    static File file(String name) throws Exception {
        // Each call makes a new temporary directory, so the same name can be created twice in one
        // profile without clashing. The three bytes make the path an existing regular file.
        File file = new File(Files.createTempDirectory("download").toFile(), name);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void startAnswersInTheResultBroadcast() throws Exception {
        // The 3 is PaymentDevice's fixed battery level. The DeviceAddress parm is echoed unchanged
        // in front of the answered query.
        assertEquals(XML + doc(characteristic(parm("DeviceAddress", "PD40-A") + parm("BatteryLevel", "3"))),
                start(doc(characteristic(parm("DeviceAddress", "PD40-A") + query("BatteryLevel")))));
    }

    @Test
    public void bindWithTheActionGivesTheProcessor() throws Exception {
        // The service is built and created but not bound, so onBind can be called directly with
        // different intents.
        PaymentMgrService service = Robolectric.buildService(PaymentMgrService.class).create().get();
        // An intent whose action is not the bind action is expected to get no binder.
        assertNull(service.onBind(new Intent("com.symbol.paymentmgr.OTHER")));
        // With the package set, resolveService checks that the app's manifest maps the bind action
        // to this service.
        Intent bind = new Intent(PaymentMgrService.INTENT_ACTION_BIND_PAYMNT_SERVICE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(PaymentMgrService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(bind, 0).serviceInfo.name);
        IPaymentManager manager = IPaymentManager.Stub.asInterface(service.onBind(bind));
        String profile = doc(characteristic(parm("DeviceAddress", "PD40-B") + query("Version")));
        // Version is expected as F plus the firmware version, then _A plus the application
        // version. Both are "1.0" from PaymentDevice.getDeviceInfo.
        String answer = XML + doc(characteristic(parm("DeviceAddress", "PD40-B") + parm("Version", "F1.0_A1.0")));
        assertEquals(answer, manager.processXML(profile));
        // The same binder must answer the second call as it answered the first, so each call has
        // to reach a working manager again.
        assertEquals(answer, manager.processXML(profile)); // the first released its EMDK manager
    }

    @Test
    public void queryByAddressAndOfAllPairedDevices() throws Exception {
        // The first characteristic names the device by its MAC. The second leaves DeviceAddress
        // empty, which is expected to mean every paired device.
        String answer = start(doc(
                characteristic(parm("DeviceAddress", "00:11:22:33:44:66") + query("BatteryLevel") + query("Version")
                        + query("Date") + query("Time")),
                characteristic(parm("DeviceAddress", "") + query("BatteryLevel"))));
        // A device named by MAC keeps the MAC in the answer. For all devices, the names and values
        // are each joined with "|" in bonding order, giving PD40-A|PD40-B and 3|3.
        assertAnswer(doc(
                characteristic(parm("DeviceAddress", "00:11:22:33:44:66") + parm("BatteryLevel", "3")
                        + parm("Version", "F1.0_A1.0") + parm("Date", "~~~~-~~-~~") + parm("Time", "~~:~~:~~")),
                characteristic(parm("DeviceAddress", "PD40-A|PD40-B") + parm("BatteryLevel", "3|3"))), answer);
    }

    @Test
    public void setDateAndTimeThenReadThemBack() throws Exception {
        // The four characteristics are: a valid set followed by queries, an impossible date of
        // month 13 and day 45, an empty Time, and a Date parm with no value attribute.
        String answer = start(doc(
                characteristic(parm("DeviceAddress", "PD40-B") + parm("Date", "2030-01-02") + parm("Time", "03:04:05")
                        + query("Date") + query("Time")),
                characteristic(parm("DeviceAddress", "PD40-B") + parm("Date", "2030-13-45") + parm("Time", "03:04:05")),
                characteristic(parm("DeviceAddress", "PD40-B") + parm("Date", "2030-01-02") + parm("Time", "")),
                characteristic(parm("DeviceAddress", "PD40-B") + "<parm name=\"Date\"/>")));
        // The characteristic-level desc is this general text, while each parm-error gives its own
        // detail.
        String invalid = "INVALID_VALUE:Value is not valid.";
        // Set parms are kept and the queried values follow them. The last seconds digit is ~
        // because the device clock may tick between the set and the read. The detail texts hold
        // two spaces and a trailing space, and they must match exactly.
        assertAnswer(doc(
                characteristic(parm("DeviceAddress", "PD40-B") + parm("Date", "2030-01-02") + parm("Time", "03:04:05")
                        + parm("Date", "2030-01-02") + parm("Time", "03:04:0~")),
                marked(invalid, parm("DeviceAddress", "PD40-B") + parmError(invalid, "Date", "2030-13-45")
                        + parm("Time", "03:04:05")),
                marked(invalid, parm("DeviceAddress", "PD40-B") + parm("Date", "2030-01-02")
                        + parmError("INVALID_VALUE:The Time is  Missing ", "Time", "")),
                marked(invalid, parm("DeviceAddress", "PD40-B")
                        + "<parm-error desc=\"INVALID_VALUE:The date is  Missing \" name=\"Date\"/>")), answer);
    }

    @Test
    public void downloadFirmwareAndEmvParameters() throws Exception {
        // The last characteristic writes the type in lower case, and the test expects it to be
        // accepted like FIRMWARE. The files' versions F1.2 and A1.3 are above the device's 1.0 and
        // 1.0, so no downgrade check fails.
        String profile = doc(
                characteristic(parm("DeviceAddress", "PD40-A") + parm("DownloadType", "FIRMWARE")
                        + parm("DownloadFile", file("PD40_F1.2_A1.3.bin").getPath())),
                characteristic(parm("DeviceAddress", "PD40-A") + parm("DownloadType", "EMVPARAM")
                        + parm("DownloadFile", file("emv.cfg").getPath())),
                characteristic(parm("DeviceAddress", "PD40-A") + parm("DownloadType", "firmware")
                        + parm("DownloadFile", file("PD40_F1.2_A1.3.bin").getPath())));
        // A successful download is expected to echo the profile unchanged behind the declaration.
        assertEquals(XML + profile, start(profile));
    }

    @Test
    public void badRequestsAnsweredWithTheirStatus() throws Exception {
        assertEquals("EMPTY_PROFILE_XML:Profile XML is empty.", start(""));
        // Only the prefix is compared, because the rest comes from the XML parser's message.
        assertTrue(start("<wap-provisioningdoc>").startsWith("XML_SYNTAX_ERROR:"));
        assertEquals(INVALID_PROFILE, start("<provisioningdoc/>"));
        assertEquals(INVALID_PROFILE, start(doc("<characteristic type=\"Other\"/>")));
        // A text node before the characteristic, even a single space, is expected to make the
        // whole profile invalid.
        assertEquals(INVALID_PROFILE, start(doc(" " + characteristic(parm("DeviceAddress", "PD40-A")))));
        // A valid profile must still be answered normally after the five rejected ones.
        startAnswersInTheResultBroadcast();
    }

    @Test
    public void unsupportedParmIsMarked() throws Exception {
        String unsupported = "FEATURE_NOT_SUPPORTED:The feature or parameters or its value is not supported.";
        // Once Beep is unsupported, the characteristic's other query is left unanswered as an
        // empty parm. A query of Beep comes back as a parm-error with no value.
        assertEquals(XML + doc(marked(unsupported, parm("DeviceAddress", "PD40-A")
                        + parmError(unsupported, "Beep", "1") + parm("BatteryLevel", "")),
                        marked(unsupported, parm("DeviceAddress", "PD40-B")
                        + "<parm-error desc=\"" + unsupported + "\" name=\"Beep\"/>")),
                start(doc(characteristic(parm("DeviceAddress", "PD40-A") + parm("Beep", "1") + query("BatteryLevel")),
                        characteristic(parm("DeviceAddress", "PD40-B") + query("Beep")))));
    }

    @Test
    public void bluetoothOffAndNothingPaired() throws Exception {
        String profile = doc(characteristic(parm("DeviceAddress", "PD40-A") + query("BatteryLevel")));
        // With the adapter disabled, PaymentManager lists no bonded devices, yet the expected
        // status names Bluetooth being off rather than an unpaired device.
        host(false, PAIRED);
        assertEquals(XML + doc(marked("BLUETOOTH_OFF:Bluetooth turned off on mobile device",
                parm("DeviceAddress", "PD40-A") + parm("BatteryLevel", ""))), start(profile));
        // host skips empty entries, so "" bonds nothing while Bluetooth stays on.
        host(true, "");
        assertEquals(XML + doc(marked("REMOTE_DEVICE_NOT_PAIRED:Bluetooth remote device is not paired with mobile device.",
                parm("DeviceAddress", "PD40-A") + parm("BatteryLevel", ""))), start(profile));
    }

    @Test
    public void busyWhileAnotherProfileIsProcessed() throws Exception {
        // The receiver is registered before either start, so neither broadcast can be missed.
        List<String> answers = resultReceiver();
        // PaymentManager keeps one PaymentDevice per address in a static map, so this is the same
        // object the service queries.
        PaymentDevice device = new PaymentManager().getDevice("PD40-A", false);
        // getDateTime is synchronized, so while this monitor is held the first profile's Time
        // query blocks.
        synchronized (device) { // the device is slow to tell its clock
            // The test still holds the lock here, so this relies on the service processing off the
            // calling thread. Otherwise the call would deadlock.
            startService(doc(characteristic(parm("DeviceAddress", "PD40-A") + query("Time"))));
            // The pause gives the first profile time to reach getDateTime and block there.
            Thread.sleep(1500);
            startService(doc(characteristic(parm("DeviceAddress", "PD40-B") + query("Time"))));
            // The second profile's BUSY answer arrives first, so it is at index 0.
            assertEquals("BUSY:Processing the other request. Try later...", awaitAnswers(answers, 1).get(0));
        }
        // Leaving the synchronized block lets the first profile finish, and its answer arrives
        // second.
        assertAnswer(doc(characteristic(parm("DeviceAddress", "PD40-A") + parm("Time", "~~:~~:~~"))),
                awaitAnswers(answers, 2).get(1));
        // two clients at once on the bound interface: one of them is answered BUSY
        IPaymentManager manager = IPaymentManager.Stub.asInterface(Robolectric.buildService(PaymentMgrService.class)
                .create().get().onBind(new Intent(PaymentMgrService.INTENT_ACTION_BIND_PAYMNT_SERVICE)));
        String profile = doc(characteristic(parm("DeviceAddress", "PD40-A") + query("Time")));
        ExecutorService clients = Executors.newFixedThreadPool(2);
        Future<String> first = clients.submit(() -> manager.processXML(profile));
        Future<String> second = clients.submit(() -> manager.processXML(profile));
        // Comparing the two booleans passes only when exactly one of the answers starts with BUSY.
        assertNotEquals(first.get().startsWith("BUSY"), second.get().startsWith("BUSY"));
        clients.shutdown();
    }

    @Test
    public void severalDevicesJoinedAndEachStatusMarked() throws Exception {
        // Each address separated by "|" gets its own status in desc and its own slot in each
        // value. PD40-C is not bonded, so its slots stay empty, as in "3|".
        assertEquals(XML + doc(marked("SUCCESS:Success|REMOTE_DEVICE_NOT_PAIRED:Bluetooth remote device is not paired with mobile device.",
                        parm("DeviceAddress", "PD40-A|PD40-C") + parm("BatteryLevel", "3|") + parm("Version", "F1.0_A1.0|"))),
                start(doc(characteristic(parm("DeviceAddress", "PD40-A|PD40-C") + query("BatteryLevel") + query("Version")))));
    }

    @Test
    public void unbindBroadcastsServiceDestroyed() throws Exception {
        PaymentMgrService service = Robolectric.buildService(PaymentMgrService.class).create().get();
        Intent bind = new Intent(PaymentMgrService.INTENT_ACTION_BIND_PAYMNT_SERVICE);
        IPaymentManager manager = IPaymentManager.Stub.asInterface(service.onBind(bind));
        assertEquals(INVALID_PROFILE, manager.processXML(doc("<characteristic type=\"Other\"/>")));
        // This is registered after the first call, so it collects only the broadcasts from
        // onUnbind onward.
        List<String> answers = resultReceiver();
        service.onUnbind(bind);
        assertEquals("EMDK Service Destroyed", awaitAnswers(answers, 1).get(0));
        // a rebind is handed the same binder, whose EMDK manager onClosed released
        assertEquals(XML + doc(characteristic(parm("DeviceAddress", "PD40-A") + parm("BatteryLevel", "3"))),
                manager.processXML(doc(characteristic(parm("DeviceAddress", "PD40-A") + query("BatteryLevel")))));
    }
}
