package com.symbol.paymentmgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: mvn -q test -Dtest=RunProfile -Dprofile=FILE -Dpaired=NAME=MAC,NAME=MAC
 * does the host's part under Robolectric, starts PaymentMgrService with the file's profile and
 * prints the RESPONSE of its RESULT broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class RunProfile {

    @Test
    public void run() throws Exception {
        host(true, System.getProperty("paired", ""));
        String profile = new String(Files.readAllBytes(Paths.get(System.getProperty("profile"))), StandardCharsets.UTF_8);
        System.out.println(start(profile));
    }

    /** Bluetooth on or off, the devices "NAME=MAC,NAME=MAC" bonded, the phone's battery at 80 of 100. */
    static void host(boolean bluetoothOn, String paired) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(bluetoothOn);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String device : paired.split(",")) {
            if (!device.isEmpty()) {
                String[] nameAndAddress = device.split("=");
                BluetoothDevice remote = adapter.getRemoteDevice(nameAndAddress[1]);
                shadowOf(remote).setName(nameAndAddress[0]);
                bonded.add(remote);
            }
        }
        shadowOf(adapter).setBondedDevices(bonded);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Starts the service with the profile, as a client's startService does, and waits for its answer. */
    static String start(String profile) throws InterruptedException {
        List<String> answers = resultReceiver();
        startService(profile);
        return awaitAnswers(answers, 1).get(0);
    }

    static void startService(String profile) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentMgrService.class)
                .putExtra(PaymentMgrService.PAYMENT_SERVICE_PROFILE_EX_DATA_NAME, profile);
        Robolectric.buildService(PaymentMgrService.class, intent).create().startCommand(0, 1);
    }

    /** Collects the RESPONSE of each RESULT broadcast from now on. */
    static List<String> resultReceiver() {
        final List<String> answers = new CopyOnWriteArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra(PaymentMgrService.PAYMENT_SERVICE_RESULT_EX_DATA_NAME));
            }
        }, new IntentFilter(PaymentMgrService.INTENT_ACTION_PAYMNT_SERVICE_RESULT), Context.RECEIVER_EXPORTED);
        return answers;
    }

    /** Runs the main looper, which delivers the broadcasts, until count answers are in or a minute has passed. */
    static List<String> awaitAnswers(List<String> answers, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (answers.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answers;
    }
}
