/*
 * Stand-in for the EMDK payment API and the Bluetooth payment device, which these machines lack.
 * It keeps its own clock and battery level; enable and download answer their listeners on
 * another thread, as the device answers over Bluetooth.
 */
package com.symbol.emdk.payment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaymentDevice {
    public enum DownloadType { FIRMWARE, EMVPARAM }

    public interface DataListener {
        void onData(PaymentData paymentData);
    }

    private static final String CLOCK_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** On the 1 to 4 scale of MinPaymentDeviceBatteryLevel. */
    private static final int BATTERY_LEVEL = 3;

    private final List<DataListener> listeners = new CopyOnWriteArrayList<>();
    private final String friendlyName;
    /** The device's clock less the real time, in milliseconds. */
    private long clockOffset = 0;

    PaymentDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void addDataListener(DataListener listener) {
        listeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        listeners.remove(listener);
    }

    public void enable() throws PaymentException {
        send(new PaymentData(PaymentData.DataType.ENABLE, PaymentResults.SUCCESS));
    }

    /** The stand-in holds no Bluetooth connection to close. */
    public void disable() throws PaymentException {
    }

    public BatteryData getBatteryLevel() {
        return new BatteryData(PaymentResults.SUCCESS, BATTERY_LEVEL);
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(friendlyName, "1.0", "1.0");
    }

    public synchronized String getDateTime() throws PaymentException {
        return clockFormat().format(new Date(System.currentTimeMillis() + clockOffset));
    }

    public synchronized void setDateTime(String dateTime) throws PaymentException {
        try {
            clockOffset = clockFormat().parse(dateTime).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            throw new PaymentException(PaymentResults.INVALID_VALUE, e.getMessage());
        }
    }

    /** SUCCESS means the download has started; its end reaches the listeners. */
    public PaymentResults downloadFile(DownloadType type, String path) {
        if (!new File(path).isFile()) {
            return PaymentResults.FILE_NOT_EXISTS;
        }
        send(new PaymentData(PaymentData.DataType.DOWNLOAD_FILE, PaymentResults.SUCCESS));
        return PaymentResults.SUCCESS;
    }

    private static SimpleDateFormat clockFormat() {
        SimpleDateFormat format = new SimpleDateFormat(CLOCK_FORMAT, Locale.US);
        format.setLenient(false);
        return format;
    }

    private void send(PaymentData data) {
        new Thread(() -> {
            for (DataListener listener : listeners) {
                listener.onData(data);
            }
        }).start();
    }
}
