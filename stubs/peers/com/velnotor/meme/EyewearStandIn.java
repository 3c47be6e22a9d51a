/*
 * Stand-in for the sensor eyewear, the Bluetooth LE device that MemeLib drives. It is built on
 * Robolectric's Bluetooth shadows for the tests and answers as the library's code expects the
 * glasses to: a plain device, not a model of the real firmware.
 */
package com.velnotor.meme;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

/**
 * Advertises on the test's call, offers the eyewear's GATT service on connectGatt and answers each
 * command frame from its own thread. Its device info, saved averages and the records it streams
 * are the payload bytes 2..18 that the test gives it.
 */
public final class EyewearStandIn {
    private static final UUID SERVICE = UUID.fromString("d6f25bd1-5b54-4360-96d8-7aa62e04c7ef");
    private static final UUID COMMAND = UUID.fromString("d6f25bd2-5b54-4360-96d8-7aa62e04c7ef");
    private static final UUID NOTIFY = UUID.fromString("d6f25bd4-5b54-4360-96d8-7aa62e04c7ef");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int STREAM_INTERVAL_MS = 40;

    private final BluetoothManager manager;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    /** Every frame written to the command characteristic, decoded, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    private byte[] deviceInfo = new byte[17];
    private byte[][] savedAverages;
    private List<byte[][]> records = new ArrayList<>();
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notify;
    private int mode = 3;
    private boolean calibrating;
    private boolean refuseLink;
    private int sent;
    private ScheduledFuture<?> stream;

    public EyewearStandIn(Context context, String address, String name) {
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::offerService);
    }

    /** Payload of the device info report 0x01. */
    public EyewearStandIn deviceInfo(byte[] payload) {
        deviceInfo = payload;
        return this;
    }

    /** Payloads of the saved-average reports 0x19 and 0x1A; without them 0x38 is refused. */
    public EyewearStandIn savedAverages(byte[] first, byte[] second) {
        savedAverages = new byte[][]{first, second};
        return this;
    }

    /** Reports a calibration running in its mode report. */
    public EyewearStandIn calibrating() {
        calibrating = true;
        return this;
    }

    /** Refuses the next link, as glasses out of reach do: the phone's attempt ends disconnected. */
    public EyewearStandIn refusesNextLink() {
        refuseLink = true;
        return this;
    }

    /**
     * What it streams, in turn and over again: four payloads (0x10..0x13) per standard record, or
     * one payload (0x18) per realtime frame.
     */
    public EyewearStandIn streams(byte[]... payloads) {
        records.add(payloads);
        return this;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** Sends its advertisement to each LE scan running now. */
    public void advertise() {
        byte[] record = new byte[31];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 0x11;
        record[4] = 0x07;
        long[] halves = {SERVICE.getLeastSignificantBits(), SERVICE.getMostSignificantBits()};
        for (int i = 0; i < 16; i++) {
            record[5 + i] = (byte) (halves[i / 8] >>> (8 * (i % 8)));
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
    }

    /** Drops the link as going out of range does: the phone is told it is disconnected. */
    public void dropLink() {
        radio.execute(() -> {
            stopStream();
            ShadowBluetoothManager.reset();
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        });
    }

    /** Forgets the link without a word, as when the phone's app process ends. */
    public void forgetLink() {
        radio.execute(() -> {
            stopStream();
            ShadowBluetoothManager.reset();
            gatt = null;
        });
    }

    public void shutdown() {
        radio.shutdownNow();
        ShadowBluetoothManager.reset();
    }

    private void offerService(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifying.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        service.addCharacteristic(notifying);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifying);
        final BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                callback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] frame = c.getValue().clone();
                try {
                    radio.schedule(() -> answer(g, decode(frame)), 10, TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException e) {
                    // switched off: the frame goes nowhere
                }
            }
        });
        radio.schedule(() -> {
            // notifications went with the old link: a new one starts quiet, in the last mode set
            stopStream();
            if (refuseLink) {
                refuseLink = false;
                callback.onConnectionStateChange(newGatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            gatt = newGatt;
            phone = callback;
            notify = notifying;
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(device.getAddress());
        }, 20, TimeUnit.MILLISECONDS);
    }

    private void answer(BluetoothGatt from, byte[] frame) {
        if (from != gatt) {
            return;
        }
        received.add(frame);
        int opcode = frame[1];
        switch (opcode) {
            case 0x21:
                send(0x01, deviceInfo);
                break;
            case 0x23:
                send(0x03, new byte[]{(byte) mode, 0, 0, 0, (byte) (stream != null ? 1 : 0), (byte) (calibrating ? 1 : 0)});
                break;
            case 0x38:
                if (savedAverages == null) {
                    send(0x0F, new byte[]{(byte) 0xFF, 0x38});
                } else {
                    send(0x19, savedAverages[0]);
                    send(0x1A, savedAverages[1]);
                }
                break;
            case 0x24:
                mode = frame[2];
                send(0x0F, new byte[]{0, 0x24, (byte) mode});
                break;
            case 0x20:
                send(0x0F, new byte[]{0, 0x20, (byte) mode, frame[2]});
                if (frame[2] == 1 && stream == null) {
                    sent = 0;
                    stream = radio.scheduleAtFixedRate(this::streamNext, STREAM_INTERVAL_MS, STREAM_INTERVAL_MS, TimeUnit.MILLISECONDS);
                } else if (frame[2] == 0) {
                    stopStream();
                }
                break;
            case 0x22:
            case 0x28:
            case 0x39:
            case 0x3A:
                send(0x0F, new byte[]{0, (byte) opcode});
                break;
            default:
                break;
        }
    }

    private void streamNext() {
        if (records.isEmpty()) {
            return;
        }
        byte[][] payloads = records.get(sent++ % records.size());
        int first = mode == 7 ? 0x18 : 0x10;
        for (int i = 0; i < payloads.length; i++) {
            send(first + i, payloads[i]);
        }
    }

    private void stopStream() {
        if (stream != null) {
            stream.cancel(false);
            stream = null;
        }
    }

    private void send(int opcode, byte[] payload) {
        if (gatt == null) {
            return;
        }
        notify.setValue(frame(opcode, payload));
        phone.onCharacteristicChanged(gatt, notify);
    }

    /** Frames the payload as the library reads it: bytes 2..19 obfuscated, byte 19 the checksum. */
    static byte[] frame(int opcode, byte[] payload) {
        byte[] data = new byte[20];
        data[0] = 0x14;
        data[1] = (byte) opcode;
        System.arraycopy(payload, 0, data, 2, Math.min(payload.length, 17));
        int sum = 0;
        for (int i = 2; i < 19; i++) {
            sum += data[i];
        }
        data[19] = (byte) sum;
        Byte[] key = MemeState.getKey();
        for (int i = 2; i < 20; i++) {
            data[i] = (byte) ((data[i] ^ key[i - 2]) + (i - 2));
        }
        return data;
    }

    private static byte[] decode(byte[] frame) {
        byte[] data = Arrays.copyOf(frame, frame.length);
        Byte[] key = MemeState.getKey();
        for (int i = 2; i < data.length; i++) {
            data[i] = (byte) ((frame[i] - (i - 2)) ^ key[i - 2]);
        }
        return data;
    }
}
