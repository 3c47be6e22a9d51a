/*
 * Manages one Bluetooth LE connection to a device that BleUtils recognises. It covers scanning,
 * connecting through a GATT callback, sending queued commands, and turning notified packets into
 * standard, realtime or calibration data for the registered listeners. Commands are BleCommand
 * objects held in a synchronized list; each is written on its own delayed thread, and when a
 * notification matches it, its response filter runs and often queues the next step, so multi-step
 * setups advance one reply at a time. Setup starts once the notification descriptor write
 * completes, and an unexpected disconnect starts a reconnect scan that, for up to an hour,
 * reconnects only to the remembered address. runningMode and curMode follow the device's reporting
 * state from its responses, and every fifteenth current standard report refreshes the averages
 * through MemeApi and writes them back to the device.
 */
package com.velnotor.meme;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Package-private and built from a Context; it keeps only the application context. Most public
 * methods first check authentication, then Bluetooth and connection state, and return a MemeStatus
 * instead of throwing.
 */
class MemeManager {
    /**
     * Set in onServicesDiscovered; sendCommandDelayed skips the write while this or gatt is null,
     * so a command scheduled before discovery is not written.
     */
    private BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Device of the last completed setup or reconnect, or the saved device loaded by
     * autoReconnect; reconnectIfTarget matches scan results against this address and no other.
     */
    private BluetoothDevice connectedDevice;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    /**
     * Replaced by connectGatt in connect and by the callback's gatt once connected; disconnectGatt
     * and closeGatt close it and set it to null, which makes later delayed writes do nothing.
     */
    private BluetoothGatt gatt;
    /**
     * Shared by the user scan and the reconnect scan: startReconnectScan returns early while it is
     * true, and startScan only starts the radio when it is false.
     */
    private boolean scanning;
    /**
     * Holds the one-hour limit for the reconnect scan; cancelReconnectTimer cancels it without
     * clearing the reference.
     */
    private Timer reconnectTimer;
    /**
     * Address to device; a device already in the map is not reported or reconnected again.
     * startScan and the reconnect scan each replace it with an empty map, and connect creates it
     * if it is still null.
     */
    private Map<String, BluetoothDevice> foundDevices;
    /**
     * Holds BluetoothProfile state constants. It is written by the GATT callback and also set to
     * connecting locally before connectGatt, so isConnecting is true before the stack reports
     * anything.
     */
    private int connectState;
    /**
     * True from startReconnectScan until handleReconnected or startScan clears it; while set,
     * connection and descriptor callbacks take their reconnect paths.
     */
    private boolean reconnecting = false;
    private MemeScanListener scanListener;
    private MemeConnectListener connectListener;
    private MemeResponseListener responseListener;
    private MemeStandardListener standardListener;
    private MemeRealtimeListener realtimeListener;
    /**
     * Mode the device is actively reporting in, or MEME_COM_UNKNOWN when stopped or disconnected;
     * getDataMode and isDataReceiving read this field.
     */
    private MemeDataMode runningMode = MemeDataMode.MEME_COM_UNKNOWN;
    /**
     * Mode the device is set to, which can differ from runningMode while the device is idle;
     * setRunningMode copies any mode other than unknown into it.
     */
    private MemeDataMode curMode = MemeDataMode.MEME_COM_UNKNOWN;
    /**
     * Captured on an unexpected disconnect before disconnectGatt resets runningMode, so
     * handleReconnected knows which reporting to restart; cleared by disconnect.
     */
    private MemeDataMode lastRunningMode = MemeDataMode.MEME_COM_UNKNOWN;
    /**
     * Commands in the order they were queued. A command leaves the list in removeCommand after a
     * reply matches it, or when disconnect clears the list.
     */
    private List<BleCommand> pendingCommands = Collections.synchronizedList(new ArrayList());
    /**
     * The parsers keep partial results across notifications; standard and calibration results are
     * used only once their parser reports that all needed packets have arrived.
     */
    private MemeDataDecoder.StandardDataParser standardParser = new MemeDataDecoder.StandardDataParser();
    private MemeDataDecoder.RealtimeDataParser realtimeParser = new MemeDataDecoder.RealtimeDataParser();
    private MemeDataDecoder.AverageCalculator calibParser = new MemeDataDecoder.AverageCalculator();
    /**
     * Counts current standard reports; reportSummaryIfDue acts when it reaches a multiple of 15.
     */
    private int reportCount = 0;
    /**
     * Set when averages were fetched while BleUtils reported no activity, so the next current
     * report retries the refresh instead of waiting for the next multiple of 15.
     */
    private boolean pendingUpload = false;
    /**
     * Set by resetReportMode and cleared when the saved averages arrive or the get-saved request
     * is refused; either way standard reporting is then resumed.
     */
    private boolean pendingStandardRestart = false;
    /**
     * Handed to parseStandard with every complete set; this class does not read it itself.
     */
    private LinkedList<MemeStandardData> standardDataHistory = new LinkedList<>();
    /**
     * While true, standard data is not uploaded and reportSummaryIfDue takes its offline branch
     * rather than fetching averages.
     */
    private boolean offlineMode = false;

    /**
     * One-way switch; nothing in this class sets offlineMode back to false.
     */
    protected void enableOffline() {
        offlineMode = true;
    }
    /**
     * Used by startScan and stopScan; every advertisement that passes the UUID check goes through
     * notifyScanResult, which reports an address once per map.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (BleUtils.isMemeUuidMatch(scanRecord)) {
                MemeManager.this.notifyScanResult(device);
            }
        }
    };
    /**
     * Used only while reconnecting: it records each newly seen device and hands it to
     * reconnectIfTarget, and unlike scanCallback it does not call the scan listener.
     */
    private final BluetoothAdapter.LeScanCallback reconnectScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (BleUtils.isMemeAdvertisement(device, scanRecord)) {
                String address = device.getAddress();
                if (MemeManager.this.isNewDevice(device.getAddress())) {
                    MemeManager.this.foundDevices.put(address, device);
                    MemeManager.this.reconnectIfTarget(device);
                }
            }
        }
    };
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Stored before anything else so isConnected and isConnecting inside the branches
            // below see the new state.
            MemeManager.this.connectState = newState;

            MemeLog.logDebug("status:" + status);
            MemeLog.logDebug("newState:" + newState);
            MemeLog.logDebug("(connectState == BluetoothProfile.STATE_CONNECTED)   :" + (MemeManager.this.connectState == BluetoothProfile.STATE_CONNECTED));
            MemeLog.logDebug("(connectState == BluetoothProfile.STATE_DISCONNECTED):" + (MemeManager.this.connectState == BluetoothProfile.STATE_DISCONNECTED));

            if (MemeManager.this.connectState == BluetoothProfile.STATE_CONNECTED) {
                // During a reconnect, a link that BluetoothManager does not report as
                // GATT-connected is dropped and the reconnect scan restarted.
                if (MemeManager.this.reconnecting && !MemeManager.this.isDeviceConnected(gatt.getDevice())) {
                    MemeManager.this.disconnectGatt();
                    MemeManager.this.startReconnectScan();
                } else {
                    // The callback's gatt replaces the stored one before discovery, because every
                    // later write goes through this.gatt.
                    MemeManager.this.gatt = gatt;
                    MemeManager.this.gatt.discoverServices();
                }
            } else if (MemeManager.this.connectState == BluetoothProfile.STATE_DISCONNECTED && status == 133) {
                // status 133: generic GATT error
                if (MemeManager.this.reconnecting) {
                    MemeManager.this.closeGatt();
                    MemeManager.this.startReconnectScan();
                } else if (gatt != null && gatt.getDevice() != null && gatt.getDevice().getAddress() != null) {
                    MemeManager.this.gatt.close();
                    try {
                        // Blocks the callback thread for two seconds, then connects to the same
                        // address again; connect proceeds because connectState is now
                        // disconnected.
                        Thread.sleep(2000L);
                        MemeManager.this.gatt = gatt;
                        MemeManager.this.connect(gatt.getDevice().getAddress());
                    } catch (InterruptedException e) {
                    }
                }
            } else if (MemeManager.this.connectState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any other disconnect counts as unexpected and starts the reconnect scan;
                // disconnect() does not reach here because disconnectGatt has already set the
                // state and closed the gatt.
                MemeManager.this.lastRunningMode = MemeManager.this.runningMode;
                MemeManager.this.disconnectGatt();
                MemeManager.this.startReconnectScan();
            } else {
                // Connecting and disconnecting states end up here and are reported to the listener
                // as not connected.
                MemeManager.this.notifyConnectState(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only services whose UUID BleUtils accepts are used: the command characteristic is
            // stored and notifications are enabled on the notify characteristic. Completion of the
            // descriptor write arrives in onDescriptorWrite, which starts the setup.
            List<BluetoothGattService> gattServices = gatt.getServices();
            for (BluetoothGattService gattService : gattServices) {
                if (BleUtils.isMemeServiceUuid(gattService.getUuid().toString())) {
                    if (gattService.getCharacteristic(BleUtils.getCommandUuid()) != null) {
                        MemeManager.this.commandCharacteristic = gattService.getCharacteristic(BleUtils.getCommandUuid());
                    }
                    BluetoothGattCharacteristic notifyCharacteristic = gattService.getCharacteristic(BleUtils.getNotifyUuid());
                    if (notifyCharacteristic != null) {
                        gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        BluetoothGattDescriptor notifyDescriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(notifyDescriptor);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Ignores changes from any characteristic other than the notify one, and packets that
            // fail their checksum.
            if (!BleUtils.isMemeNotifyUuid(characteristic.getUuid().toString())) {
                return;
            }
            MemePacket receivedPacket = new MemePacket(characteristic.getValue());
            if (!receivedPacket.isChecksumValid()) {
                MemeLog.logDebug("Receive Invalid Response");
                return;
            }
            // Listeners and mode tracking see every valid packet, error responses included, before
            // command matching happens.
            MemeResponse memeResponse = receivedPacket.toResponse();
            MemeManager.this.notifyResponse(memeResponse);
            MemeManager.this.updateModeFromResponse(memeResponse, receivedPacket);
            BleCommand correspondingCommand = null;
            // An error response never reaches the queue, so the command it answers stays queued.
            // The standard restart is retried from the locally stored average only when get-saved
            // is refused while a restart is pending.
            if (receivedPacket.isErrorResp()) {
                MemeLog.logDebug("NACK Received");
                PacketDecoder.EventCodeDecoder nack = new PacketDecoder.EventCodeDecoder(receivedPacket);
                if (!MemeOpcode.ADN_GET_SAVED.matches(nack.getRequestCode()) || !MemeManager.this.pendingStandardRestart) {
                    return;
                }
                MemeManager.this.pendingStandardRestart = false;
                MemeState.setStdDataAverage(MemeDatabaseHelper.getInstance().loadAverage());
                MemeManager.this.resumeStandardReport(MemeManager.this.standardListener);
                return;
            }
            // The first queued command that matches takes the packet and its filter runs here,
            // under the same lock; commands the filter queues are appended after it, so
            // removeCommand below leaves them in place.
            synchronized (MemeManager.this.pendingCommands) {
                for (BleCommand command : MemeManager.this.pendingCommands) {
                    if (command.matchesResponse(receivedPacket)) {
                        correspondingCommand = command;
                        correspondingCommand.accept(receivedPacket);
                        break;
                    }
                }
                MemeManager.this.removeCommand(correspondingCommand);
            }
            // The three checks are independent, so a packet that reports more than one kind
            // reaches more than one handler.
            if (receivedPacket.isStdReport()) {
                MemeManager.this.handleStandardData(receivedPacket);
            }
            if (receivedPacket.isRealTime()) {
                MemeManager.this.handleRealtimeData(receivedPacket);
            }
            if (receivedPacket.isSaved()) {
                MemeManager.this.handleCalibrationData(receivedPacket);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Both paths wait one second on the callback thread before sending commands; a
            // reconnect restores state and resumes reporting, a first connection runs the full
            // setup.
            if (MemeManager.this.reconnecting) {
                MemeLog.logDebug("onDescriptorWrite:Reconnected");
                try {
                    Thread.sleep(1000L);
                    MemeManager.this.handleReconnected(gatt);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            MemeLog.logDebug("onDescriptorWrite:Connected");
            // hwVersion is set by queryDeviceInfo and reset to 0 by disconnect, so the setup chain
            // runs only while it is still 0.
            if (MemeState.getHwVersion() == 0) {
                try {
                    Thread.sleep(1000L);
                    MemeManager.this.handleConnected(gatt);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Requires BLE support, gets the adapter, initialises the database helper and reads whether
     * the stored device name is authenticated before asking MemeApi to authenticate the app;
     * startScan, connect and the report methods refuse to work until MemeState says authenticated.
     */
    MemeManager(Context context) {
        this.context = context.getApplicationContext();
        BleUtils.requireBle(this.context);
        this.bluetoothManager = BleUtils.getBluetoothManager(this.context);
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();

        MemeDatabaseHelper.init(context);
        MemeDatabaseHelper.getInstance().ensureAuthRow(MemeState.getDeviceName());
        MemeState.setAuthenticated(MemeDatabaseHelper.getInstance().isAuthenticated(MemeState.getDeviceName()));

        MemeApi.authenticateApp(context);

        MemeDatabaseHelper.getInstance().saveDefaultAverage();

        MemeDatabaseHelper.getInstance().saveDefaultAverage();
    }

    /**
     * Null or unsuccessful responses are ignored. Start and stop acknowledgements set runningMode
     * through setRunningMode, mode reports set curMode and set runningMode only when the device
     * reports running, and set-mode acknowledgements change curMode alone. The checks are
     * independent and applied in order.
     */
    private void updateModeFromResponse(MemeResponse response, MemePacket packet) {
        if (response == null || !response.getCommandResult()) {
            return;
        }
        int eventCode = response.getEventCode();
        if (MemeMessageType.ADN_START_STOP_SEND_STD_START.matches(eventCode)) {
            setRunningMode(MemeDataMode.MEME_COM_STANDARD);
        }
        if (MemeMessageType.ADN_START_STOP_SEND_RT_START.matches(eventCode)) {
            setRunningMode(MemeDataMode.MEME_COM_REALTIME);
        }
        if (MemeMessageType.ADN_START_STOP_SEND_STD_STOP.matches(eventCode)) {
            setRunningMode(MemeDataMode.MEME_COM_UNKNOWN);
        }
        if (MemeMessageType.ADN_START_STOP_SEND_RT_STOP.matches(eventCode)) {
            setRunningMode(MemeDataMode.MEME_COM_UNKNOWN);
        }
        if (MemeMessageType.ADN_START_CALIB.matches(eventCode)) {
            setRunningMode(MemeDataMode.MEME_COM_CALIBRATION);
        }
        if (MemeMessageType.ADN_STOP_CALIB.matches(eventCode)) {
            setRunningMode(MemeDataMode.MEME_COM_UNKNOWN);
        }
        // These assign runningMode directly, so when the report says not running, runningMode
        // keeps its previous value instead of becoming unknown.
        if (MemeMessageType.AUP_REPORT_MODE_STD.matches(eventCode)) {
            PacketDecoder.ModeDecoder aupReportMode = new PacketDecoder.ModeDecoder(packet);
            this.curMode = MemeDataMode.MEME_COM_STANDARD;
            if (aupReportMode.isRunning()) {
                this.runningMode = MemeDataMode.MEME_COM_STANDARD;
            }
        }
        if (MemeMessageType.AUP_REPORT_MODE_RT.matches(eventCode)) {
            PacketDecoder.ModeDecoder aupReportMode = new PacketDecoder.ModeDecoder(packet);
            this.curMode = MemeDataMode.MEME_COM_REALTIME;
            if (aupReportMode.isRunning()) {
                this.runningMode = MemeDataMode.MEME_COM_REALTIME;
            }
        }
        if (MemeMessageType.AUP_REPORT_MODE_CALIB.matches(eventCode)) {
            PacketDecoder.ModeDecoder aupReportMode = new PacketDecoder.ModeDecoder(packet);
            this.curMode = MemeDataMode.MEME_COM_CALIBRATION;
            if (aupReportMode.isCalibRunning()) {
                this.runningMode = MemeDataMode.MEME_COM_CALIBRATION;
            }
        }
        if (MemeMessageType.ADN_SET_MODE.matches(eventCode)) {
            PacketDecoder.EventCodeDecoder adnSetMode = new PacketDecoder.EventCodeDecoder(packet);
            if (adnSetMode.isStandardMode()) {
                this.curMode = MemeDataMode.MEME_COM_STANDARD;
            }
            if (adnSetMode.isRealtimeMode()) {
                this.curMode = MemeDataMode.MEME_COM_REALTIME;
            }
            if (adnSetMode.isCalibrationMode()) {
                this.curMode = MemeDataMode.MEME_COM_CALIBRATION;
            }
        }
        MemeLog.logDebug("curMode:" + this.curMode);
        MemeLog.logDebug("runningMode:" + this.runningMode);
    }

    public boolean isScanning() {
        return this.scanning;
    }

    /**
     * Returns MEME_OK also when a scan is already running, in which case only MemeState.reset
     * happens. A reconnect scan in progress is abandoned first so the user scan can take over the
     * scanning flag.
     */
    public synchronized MemeStatus startScan(MemeScanListener scanCallback) {
        if (!MemeState.isAuthenticated()) {
            return MemeState.getAuthStatus();
        }
        if (!this.bluetoothAdapter.isEnabled()) {
            return MemeStatus.MEME_ERROR_BL_OFF;
        }
        if (BleUtils.noActivity()) {
            return MemeStatus.MEME_CMD_INVALID;
        }
        if (this.reconnecting) {
            stopReconnectScan();
            cancelReconnectTimer();
            this.reconnecting = false;
            this.scanning = false;
        }
        MemeState.reset();
        if (!isScanning()) {
            this.scanning = true;
            this.scanListener = scanCallback;
            this.foundDevices = new Hashtable();
            // Devices the system already holds connected are reported before any advertisement
            // arrives, through the same de-duplicating path.
            for (BluetoothDevice device : BleUtils.getConnectedMemeDevices(this.bluetoothManager)) {
                notifyScanResult(device);
            }
            // startLeScan and stopLeScan are posted to the UI thread, so the radio starts after
            // this method has returned.
            BleUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MemeManager.this.bluetoothAdapter.startLeScan(MemeManager.this.scanCallback);
                }
            });
        }
        return MemeStatus.MEME_OK;
    }

    /**
     * Devices already connected at system level are offered once more before stopping; those
     * already in the map are not reported again. scanning is cleared at once, before stopLeScan
     * runs on the UI thread.
     */
    public synchronized MemeStatus stopScan() {
        if (!MemeState.isAuthenticated()) {
            return MemeState.getAuthStatus();
        }
        if (isScanning()) {
            for (BluetoothDevice device : BleUtils.getConnectedMemeDevices(this.bluetoothManager)) {
                notifyScanResult(device);
            }
            this.scanning = false;
            BleUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MemeManager.this.bluetoothAdapter.stopLeScan(MemeManager.this.scanCallback);
                }
            });
        }
        return MemeStatus.MEME_OK;
    }


    /**
     * Returns MEME_OK at once, also when already connected. The lookup and connectGatt run later
     * on the UI thread, and nothing happens if the address is neither in foundDevices nor among
     * system-connected devices.
     */
    public synchronized MemeStatus connect(final String address) {
        if (!MemeState.isAuthenticated()) {
            return MemeState.getAuthStatus();
        }
        if (!this.bluetoothAdapter.isEnabled()) {
            return MemeStatus.MEME_ERROR_BL_OFF;
        }
        if (!isConnected()) {
            BleUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<BluetoothDevice> devices = BleUtils.getConnectedMemeDevices(MemeManager.this.bluetoothManager);
                    if (MemeManager.this.foundDevices == null) {
                        MemeManager.this.foundDevices = new Hashtable();
                    }
                    for (BluetoothDevice device : devices) {
                        if (MemeManager.this.isNewDevice(device.getAddress())) {
                            MemeManager.this.foundDevices.put(device.getAddress(), device);
                        }
                    }
                    BluetoothDevice connectTarget = MemeManager.this.foundDevices.get(address);
                    if (connectTarget != null) {
                        // Set before connectGatt so that reconnect-scan start and stop treat the
                        // manager as busy while the link is being made.
                        MemeManager.this.connectState = BluetoothProfile.STATE_CONNECTING;
                        MemeManager.this.gatt = connectTarget.connectGatt(MemeManager.this.context, false, MemeManager.this.gattCallback);
                    }
                }
            });
        }
        return MemeStatus.MEME_OK;
    }

    public synchronized MemeStatus setMemeConnectListener(MemeConnectListener connectCallback) {
        if (!MemeState.isAuthenticated()) {
            return MemeState.getAuthStatus();
        }
        this.connectListener = connectCallback;
        return MemeStatus.MEME_OK;
    }

    /**
     * Does nothing unless connected. disconnectGatt tells the connect listener before the
     * listeners are cleared, so the callback still fires; afterwards listeners and the queue are
     * empty and must be set again, and the hwVersion reset lets the next connection run setup.
     */
    public synchronized void disconnect() {
        if (!isConnected()) {
            return;
        }
        MemeState.setHwVersion(0);
        disconnectGatt();
        setRunningMode(MemeDataMode.MEME_COM_UNKNOWN);
        this.curMode = MemeDataMode.MEME_COM_UNKNOWN;
        this.lastRunningMode = MemeDataMode.MEME_COM_UNKNOWN;
        this.connectListener = null;
        this.standardListener = null;
        this.realtimeListener = null;
        this.pendingCommands.clear();
    }

    public synchronized boolean isConnected() {
        return this.connectState == BluetoothProfile.STATE_CONNECTED;
    }

    synchronized void setResponseListener(MemeResponseListener memeResponseListener) {
        this.responseListener = memeResponseListener;
    }

    /**
     * Refused while standard or realtime reporting runs. The device mode is read first; if
     * calibration is running, a start-send command is sent and its reply leads to
     * sendStandardStart, otherwise sendStandardStart runs at once. MEME_OK means only that the
     * commands were queued; data arrives later through the listener.
     */
    public synchronized MemeStatus startDataReport(MemeStandardListener memeStandardListener) {
        MemeStatus checkStatus = checkDataReportReady();
        if (checkStatus != MemeStatus.MEME_OK) {
            return checkStatus;
        }
        this.standardListener = memeStandardListener;
        BleCommand getModeCmd = BleCommand.createGetModeFiltered(new BleCommand.ResponseFilter() {
            @Override
            boolean accept(MemePacket packet) {
                PacketDecoder.ModeDecoder mode = new PacketDecoder.ModeDecoder(packet);
                if (mode.isCalibRunning()) {
                    BleCommand stopCalibCmd = BleCommand.createStartSendFiltered(new BleCommand.ResponseFilter() {
                        @Override
                        boolean accept(MemePacket packet2) {
                            MemeManager.this.sendStandardStart();
                            return true;
                        }
                    });
                    MemeManager.this.enqueueCommands(stopCalibCmd);
                    MemeManager.this.sendPendingCommands();
                } else {
                    MemeManager.this.sendStandardStart();
                }
                return true;
            }
        });
        enqueueCommands(getModeCmd);
        sendPendingCommands();
        return checkStatus;
    }

    /**
     * Same chain as the standard overload, ending in sendRealtimeStart and storing the realtime
     * listener instead.
     */
    public synchronized MemeStatus startDataReport(MemeRealtimeListener memeRealtimeListener) {
        MemeStatus checkStatus = checkDataReportReady();
        if (checkStatus != MemeStatus.MEME_OK) {
            return checkStatus;
        }
        this.realtimeListener = memeRealtimeListener;
        BleCommand setCommand = BleCommand.createGetModeFiltered(new BleCommand.ResponseFilter() {
            @Override
            boolean accept(MemePacket packet) {
                PacketDecoder.ModeDecoder mode = new PacketDecoder.ModeDecoder(packet);
                if (mode.isCalibRunning()) {
                    BleCommand stopCalibCmd = BleCommand.createStartSendFiltered(new BleCommand.ResponseFilter() {
                        @Override
                        boolean accept(MemePacket packet2) {
                            MemeManager.this.sendRealtimeStart();
                            return true;
                        }
                    });
                    MemeManager.this.enqueueCommands(stopCalibCmd);
                    MemeManager.this.sendPendingCommands();
                } else {
                    MemeManager.this.sendRealtimeStart();
                }
                return true;
            }
        });
        enqueueCommands(setCommand);
        sendPendingCommands();
        return checkStatus;
    }

    /**
     * Only queues the stop command; runningMode becomes unknown when the device acknowledges it in
     * updateModeFromResponse.
     */
    public synchronized void stopDataReport() {
        if (isConnected()) {
            enqueueCommands(BleCommand.createStopSend());
            sendPendingCommands();
        }
    }

    public synchronized MemeCalibStatus isCalibrated() {
        return MemeState.getCalibStatus();
    }

    /**
     * Two steps: set standard mode, and queue start-send only after the device replies to that.
     */
    private void sendStandardStart() {
        BleCommand involveSetModeStd = BleCommand.createSetModeStandard(new BleCommand.ResponseFilter() {
            @Override
            boolean accept(MemePacket packet) {
                BleCommand startSendStdCmd = BleCommand.createStartSend();
                MemeManager.this.enqueueCommands(startSendStdCmd);
                MemeManager.this.sendPendingCommands();
                return true;
            }
        });
        enqueueCommands(involveSetModeStd);
        sendPendingCommands();
    }

    private void sendRealtimeStart() {
        BleCommand involveSetModeRealtime = BleCommand.createSetModeRealtime(new BleCommand.ResponseFilter() {
            @Override
            boolean accept(MemePacket packet) {
                BleCommand startSendRealtimeCmd = BleCommand.createStartSend();
                MemeManager.this.enqueueCommands(startSendRealtimeCmd);
                MemeManager.this.sendPendingCommands();
                return true;
            }
        });
        enqueueCommands(involveSetModeRealtime);
        sendPendingCommands();
    }

    /**
     * Unlike startDataReport it skips the activity and running-mode checks and the mode query, so
     * it can restart reporting after a reconnect or an averages refresh; a null listener is stored
     * as given.
     */
    private synchronized MemeStatus resumeStandardReport(MemeStandardListener memeStandardListener) {
        MemeStatus checkStatus = checkConnectionReady();
        if (checkStatus != MemeStatus.MEME_OK) {
            return checkStatus;
        }
        this.standardListener = memeStandardListener;
        sendStandardStart();
        return checkStatus;
    }

    private synchronized MemeStatus resumeRealtimeReport(MemeRealtimeListener memeRealtimeListener) {
        MemeStatus checkStatus = checkConnectionReady();
        if (checkStatus != MemeStatus.MEME_OK) {
            return checkStatus;
        }
        this.realtimeListener = memeRealtimeListener;
        sendRealtimeStart();
        return checkStatus;
    }

    /**
     * Stops sending and asks for the saved averages; the restart follows in handleCalibrationData
     * once both saved packets arrive, or in the error path of onCharacteristicChanged if get-saved
     * is refused.
     */
    private void resetReportMode() {
        this.pendingStandardRestart = true;
        enqueueCommands(BleCommand.createStopSend(), BleCommand.createGetSaved());
        sendPendingCommands();
    }

    /**
     * Chain: stop, clear parameters, then the first half of the averages; when the device answers
     * validly, the second half follows, then start-send. If the first reply is not valid, nothing
     * more is queued and sending stays stopped.
     */
    private void writeAverageToDevice() {
        BleCommand setSaved1Filtered = BleCommand.createSetSaved1Filtered(MemeState.getStdDataAverage(), new BleCommand.ResponseFilter() {
            @Override
            boolean accept(MemePacket packet) {
                PacketDecoder.EventCodeDecoder response = new PacketDecoder.EventCodeDecoder(packet);
                if (response.isValid()) {
                    MemeManager.this.enqueueCommands(BleCommand.createSetSaved2Filtered(MemeState.getStdDataAverage(), new BleCommand.ResponseFilter() {
                        @Override
                        boolean accept(MemePacket packet2) {
                            MemeManager.this.enqueueCommands(BleCommand.createStartSend());
                            MemeManager.this.sendPendingCommands();
                            return true;
                        }
                    }));
                    MemeManager.this.sendPendingCommands();
                }
                return true;
            }
        });
        enqueueCommands(BleCommand.createStopSend(), BleCommand.createClearParams(), setSaved1Filtered);
        sendPendingCommands();
    }

    /**
     * Checks run in this order and the first failure is returned: authentication, connection,
     * Bluetooth on, activity, and no standard or realtime reporting already running. Calibration
     * mode does not block.
     */
    private MemeStatus checkDataReportReady() {
        if (!MemeState.isAuthenticated()) {
            return MemeState.getAuthStatus();
        }
        if (!isConnected()) {
            return MemeStatus.MEME_ERROR_CONNECTION;
        }
        if (!this.bluetoothAdapter.isEnabled()) {
            return MemeStatus.MEME_ERROR_BL_OFF;
        }
        if (BleUtils.noActivity()) {
            return MemeStatus.MEME_CMD_INVALID;
        }
        if (this.runningMode == MemeDataMode.MEME_COM_STANDARD || this.runningMode == MemeDataMode.MEME_COM_REALTIME) {
            return MemeStatus.MEME_CMD_INVALID;
        }
        return MemeStatus.MEME_OK;
    }

    /**
     * Same as checkDataReportReady without the activity and running-mode checks.
     */
    private MemeStatus checkConnectionReady() {
        if (!MemeState.isAuthenticated()) {
            return MemeState.getAuthStatus();
        }
        if (!isConnected()) {
            return MemeStatus.MEME_ERROR_CONNECTION;
        }
        if (!this.bluetoothAdapter.isEnabled()) {
            return MemeStatus.MEME_ERROR_BL_OFF;
        }
        return MemeStatus.MEME_OK;
    }

    /**
     * Adds the device and tells the scan listener only the first time its address appears in the
     * current map.
     */
    private void notifyScanResult(BluetoothDevice device) {
        String address = device.getAddress();
        if (isNewDevice(address)) {
            this.foundDevices.put(address, device);
            this.scanListener.memeFoundCallback(address);
        }
    }

    private boolean isNewDevice(String deviceAddress) {
        return !this.foundDevices.containsKey(deviceAddress);
    }

    /**
     * Saves the device, then reads the mode and picks one of three setup chains that each end by
     * telling the connect listener true through the shared filter. Running: stop, device info, set
     * time, start-send, so reporting continues. Calibration running: start-send, then standard
     * mode, then device info and time. Idle: standard mode, then device info and time.
     */
    private void handleConnected(BluetoothGatt gatt) {
        this.connectedDevice = gatt.getDevice();
        MemeLog.logInfo("Save device : " + this.connectedDevice.getAddress());
        MemeState.saveDevice(this.context, this.connectedDevice);
        // With no activity the device is saved, but no setup commands go out and the connect
        // listener is not called.
        if (BleUtils.noActivity()) {
            return;
        }
        // Shared by the branches so the connect callback fires only after the last setup command
        // is answered.
        final BleCommand.ResponseFilter filter = new BleCommand.ResponseFilter() {
            @Override
            boolean accept(MemePacket packet) {
                MemeManager.this.notifyConnectState(true);
                return true;
            }
        };
        BleCommand initialGetModeCmd = BleCommand.createGetModeFiltered(new BleCommand.ResponseFilter() {
            @Override
            boolean accept(MemePacket packet) {
                PacketDecoder.ModeDecoder mode = new PacketDecoder.ModeDecoder(packet);
                if (mode.isRunning()) {
                    BleCommand stopStdCmd = BleCommand.createStopSend();
                    BleCommand queryDeviceInfoCmd = MemeManager.this.queryDeviceInfo();
                    BleCommand timeCmd = BleCommand.createSetTime();
                    BleCommand startStdCmd = BleCommand.createStartSendFiltered(filter);
                    MemeManager.this.enqueueCommands(stopStdCmd, queryDeviceInfoCmd, timeCmd, startStdCmd);
                    MemeManager.this.sendPendingCommands();
                } else if (mode.isCalibRunning()) {
                    BleCommand involveStartCalibCmd = BleCommand.createStartSendFiltered(new BleCommand.ResponseFilter() {
                        @Override
                        boolean accept(MemePacket packet2) {
                            BleCommand involveSetMode = BleCommand.createSetModeStandard(new BleCommand.ResponseFilter() {
                                @Override
                                boolean accept(MemePacket packet3) {
                                    BleCommand queryDeviceInfoCmd = MemeManager.this.queryDeviceInfo();
                                    BleCommand timeCmd = BleCommand.createSetTimeFiltered(filter);
                                    MemeManager.this.enqueueCommands(queryDeviceInfoCmd, timeCmd);
                                    MemeManager.this.sendPendingCommands();
                                    return true;
                                }
                            });
                            MemeManager.this.enqueueCommands(involveSetMode);
                            MemeManager.this.sendPendingCommands();
                            return true;
                        }
                    });
                    MemeManager.this.enqueueCommands(involveStartCalibCmd);
                    MemeManager.this.sendPendingCommands();
                } else {
                    BleCommand involveSetModeCmd = BleCommand.createSetModeStandard(new BleCommand.ResponseFilter() {
                        @Override
                        boolean accept(MemePacket packet2) {
                            BleCommand queryDeviceInfoCmd = MemeManager.this.queryDeviceInfo();
                            BleCommand timeCmd = BleCommand.createSetTimeFiltered(filter);
                            MemeManager.this.enqueueCommands(queryDeviceInfoCmd, timeCmd);
                            MemeManager.this.sendPendingCommands();
                            return true;
                        }
                    });
                    MemeManager.this.enqueueCommands(involveSetModeCmd);
                    MemeManager.this.sendPendingCommands();
                }
                return true;
            }
        });
        enqueueCommands(initialGetModeCmd);
        sendPendingCommands();
    }

    /**
     * Skips the setup chain and restores device info from storage, then restarts whichever
     * reporting ran at the unexpected disconnect, with the listeners still held.
     */
    private void handleReconnected(BluetoothGatt gatt) {
        this.connectedDevice = gatt.getDevice();
        this.reconnecting = false;
        MemeState.loadDeviceInfo(this.context);
        notifyConnectState(true);
        if (this.lastRunningMode == MemeDataMode.MEME_COM_STANDARD) {
            resumeStandardReport(this.standardListener);
        }
        if (this.lastRunningMode == MemeDataMode.MEME_COM_REALTIME) {
            resumeRealtimeReport(this.realtimeListener);
        }
    }

    /**
     * Null entries are skipped, so a null from a factory call is simply not queued. Like
     * sendPendingCommands it locks only the queue, because response filters call it on the
     * callback thread while that lock is held.
     */
    private void enqueueCommands(BleCommand... commands) {
        synchronized (this.pendingCommands) {
            for (BleCommand command : commands) {
                if (command != null) {
                    this.pendingCommands.add(command);
                }
            }
        }
    }

    /**
     * Each call schedules every command whose isWaiting is true, so one still waiting from an
     * earlier call is scheduled again. The delay comes from its index in the whole list: if index
     * 0 is not waiting and indexes 1 and 2 are, they go out after 1000 and 2000 ms.
     */
    private void sendPendingCommands() {
        synchronized (this.pendingCommands) {
            for (int i = 0; i < this.pendingCommands.size(); i++) {
                if (this.pendingCommands.get(i).isWaiting()) {
                    final int delayMs = i * 1000;
                    final BleCommand command = this.pendingCommands.get(i);
                    sendCommandDelayed(command, delayMs);
                }
            }
        }
    }

    /**
     * One thread per command. gatt and the characteristic are read after the sleep, so a
     * disconnect during the wait makes the write be skipped.
     */
    private void sendCommandDelayed(final BleCommand command, final int delayMs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMs);
                    if (MemeManager.this.gatt != null && MemeManager.this.commandCharacteristic != null) {
                        command.execute(MemeManager.this.gatt, MemeManager.this.commandCharacteristic);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Called with the queue lock held from onCharacteristicChanged; a null command, meaning no
     * queued command matched, leaves the queue unchanged.
     */
    private void removeCommand(BleCommand command) {
        if (command == null) {
            return;
        }
        // Commands queued before the answered one are dropped as well.
        Iterator<BleCommand> iterator = this.pendingCommands.iterator();
        while (iterator.hasNext() && iterator.next() != command) {
            iterator.remove();
        }
        if (command != null) {
            this.pendingCommands.remove(command);
        }
    }

    /**
     * Builds, but does not queue, a device-info command. Its reply fills MemeState, persists it
     * and asks MemeApi to check for a newer version; a non-zero major version stored here later
     * makes onDescriptorWrite skip setup.
     */
    private BleCommand queryDeviceInfo() {
        return BleCommand.createDevInfoFiltered(new BleCommand.ResponseFilter() {
            @Override
            boolean accept(MemePacket packet) {
                PacketDecoder.DeviceInfoDecoder devInfoRsp = new PacketDecoder.DeviceInfoDecoder(packet);
                MemeState.setFwVersion(devInfoRsp.getVersionString());
                MemeState.setHwVersion(devInfoRsp.getMajorVersion());
                MemeState.setModelNo(devInfoRsp.getModelId());
                MemeState.setSubCategory(devInfoRsp.getMinorVersion());
                MemeState.setCalibStatus(devInfoRsp.getCalibStatus());
                MemeState.saveDeviceInfo(MemeManager.this.context);
                MemeApi.checkLatestVersion(MemeManager.this.context);
                return true;
            }
        });
    }

    /**
     * A standard packet also forces runningMode to standard, even without a start acknowledgement.
     * syncTime runs for every complete set; only reports with a valid capture date reach the
     * listener and the upload, while current reports feed the counter whatever their date.
     */
    private void handleStandardData(MemePacket packet) {
        if (this.runningMode != MemeDataMode.MEME_COM_STANDARD) {
            setRunningMode(MemeDataMode.MEME_COM_STANDARD);
        }
        this.standardParser.addPacket(packet);
        if (this.standardParser.hasAllPackets()) {
            MemeStandardData standardData = this.standardParser.parseStandard(this.standardDataHistory, MemeState.getFwVersion());
            syncTime(standardData);
            if (standardData.hasValidCaptureDate()) {
                notifyStandardData(standardData);
                if (!offlineMode) {
                    MemeApi.uploadData(this.connectedDevice.getAddress(), standardData);
                }
            } else {
                MemeLog.logDebug("Time Invalid : " + standardData.getCapturedAt().toString());
            }
            if (standardData.isCurrent()) {
                reportSummaryIfDue();
            }
        }
    }

    /**
     * Unlike standard data, every realtime packet yields a result that goes straight to the
     * listener.
     */
    private void handleRealtimeData(MemePacket packet) {
        if (this.runningMode != MemeDataMode.MEME_COM_REALTIME) {
            setRunningMode(MemeDataMode.MEME_COM_REALTIME);
        }
        this.realtimeParser.addPacket(packet);
        notifyRealtimeData(this.realtimeParser.parseRealtime(MemeState.getFwVersion()));
    }

    /**
     * Both saved packets are needed; the built average replaces the shared one, and a pending
     * restart then resumes standard reporting.
     */
    private void handleCalibrationData(MemePacket packet) {
        this.calibParser.addPacket(packet);
        if (this.calibParser.hasBothPackets()) {
            MemeState.setStdDataAverage(this.calibParser.buildAverage());
            MemeState.getStdDataAverage().logValues();
            if (this.pendingStandardRestart) {
                this.pendingStandardRestart = false;
                resumeStandardReport(this.standardListener);
            }
        }
    }

    /**
     * Runs on each current report: counts 1 to 14 do nothing unless pendingUpload is set, and 15,
     * 30 and so on trigger the refresh. Without network or in offline mode, it loads the stored
     * average when there is no activity and reporting runs; otherwise resetReportMode stops and
     * restarts via saved averages. Online, a successful fetch is stored, then written to the
     * device if there is activity.
     */
    private void reportSummaryIfDue() {
        this.reportCount++;
        if (this.reportCount % 15 == 0 || this.pendingUpload) {
            if (!MemeApi.isNetworkAvailable(this.context) || offlineMode) {
                if (BleUtils.noActivity() && this.runningMode != MemeDataMode.MEME_COM_UNKNOWN) {
                    MemeState.setStdDataAverage(MemeDatabaseHelper.getInstance().loadAverage());
                    return;
                } else {
                    resetReportMode();
                    return;
                }
            }
            MemeApi.fetchFocusAverages(new MemeApi.ResponseHandler() {
                @Override
                void onSuccess(JSONObject response) {
                    MemeDatabaseHelper.getInstance().saveAverage(new MemeStdDataAverage(response));
                    MemeState.setStdDataAverage(MemeDatabaseHelper.getInstance().loadAverage());
                    if (BleUtils.hasActivity()) {
                        MemeManager.this.writeAverageToDevice();
                        MemeManager.this.pendingUpload = false;
                    } else {
                        MemeManager.this.pendingUpload = true;
                    }
                }

                @Override
                void onFailure(int status) {
                    MemeState.setStdDataAverage(MemeDatabaseHelper.getInstance().loadAverage());
                }
            });
        }
    }

    /**
     * Unknown clears only runningMode; curMode keeps the last known mode.
     */
    private synchronized void setRunningMode(MemeDataMode dataMode) {
        this.runningMode = dataMode;
        if (this.runningMode != MemeDataMode.MEME_COM_UNKNOWN) {
            this.curMode = this.runningMode;
        }
    }

    private void notifyConnectState(boolean connected) {
        if (this.connectListener != null) {
            this.connectListener.memeConnectCallback(connected);
        }
    }

    private void notifyDisconnected() {
        if (this.connectListener != null) {
            this.connectListener.memeDisconnectCallback();
        }
    }

    private void notifyStandardData(MemeStandardData memeStandardData) {
        if (this.standardListener != null) {
            this.standardListener.memeStandardCallback(memeStandardData);
        }
    }

    private void notifyRealtimeData(MemeRealtimeData memeRealtimeData) {
        if (this.realtimeListener != null) {
            this.realtimeListener.memeRealtimeCallback(memeRealtimeData);
        }
    }

    /**
     * Like closeGatt, but it also tells the connect listener, even when there was no gatt to
     * close.
     */
    private void disconnectGatt() {
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
            this.connectState = BluetoothProfile.STATE_DISCONNECTED;
            setRunningMode(MemeDataMode.MEME_COM_UNKNOWN);
        }
        notifyDisconnected();
    }

    private void closeGatt() {
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
            this.connectState = BluetoothProfile.STATE_DISCONNECTED;
            setRunningMode(MemeDataMode.MEME_COM_UNKNOWN);
        }
    }

    /**
     * connectedDevice is set by a setup that finished or by autoReconnect. Only that address
     * triggers a reconnect; without it nothing does.
     */
    private synchronized boolean reconnectIfTarget(BluetoothDevice foundDevice) {
        String foundAddress = foundDevice.getAddress();
        if (this.connectedDevice != null && this.connectedDevice.getAddress().equals(foundAddress)) {
            // Called before connectState becomes connecting, because stopReconnectScan does
            // nothing while connecting.
            stopReconnectScan();
            cancelReconnectTimer();
            this.connectState = BluetoothProfile.STATE_CONNECTING;
            setMemeConnectListener(this.connectListener);
            connect(foundAddress);
            return true;
        }
        return false;
    }

    private void cancelReconnectTimer() {
        if (this.reconnectTimer != null) {
            this.reconnectTimer.cancel();
        }
    }

    /**
     * Checks devices the system already holds connected before a radio scan is started; the first
     * that matches connectedDevice stops the search.
     */
    private boolean tryConnectedDevices() {
        List<BluetoothDevice> devices = BleUtils.getConnectedMemeDevices(this.bluetoothManager);
        for (BluetoothDevice device : devices) {
            if (this.foundDevices == null) {
                this.foundDevices = new HashMap();
            }
            this.foundDevices.put(device.getAddress(), device);
            if (reconnectIfTarget(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when neither connected nor connecting and no scan of either kind runs. scanning
     * and reconnecting are set before trying connected devices, so a match there goes straight to
     * connect. Otherwise the radio scan starts on the UI thread and a non-daemon timer ends it
     * after 3,600,000 ms.
     */
    private synchronized void startReconnectScan() {
        MemeLog.logDebug("Start Reconnect Scan");
        if (!isConnected() && !isConnecting()) {
            if (this.scanning) {
                return;
            }
            this.scanning = true;
            this.reconnecting = true;
            if (tryConnectedDevices()) {
                return;
            }
            BleUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The map is reset on the UI thread, which discards the entries that
                    // tryConnectedDevices just added.
                    MemeManager.this.foundDevices = new HashMap();
                    MemeManager.this.bluetoothAdapter.startLeScan(MemeManager.this.reconnectScanCallback);
                }
            });
            cancelReconnectTimer();
            this.reconnectTimer = new Timer(false);
            // Give up the reconnect scan after one hour.
            this.reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MemeLog.logDebug("Stop reconnect timer");
                    MemeManager.this.stopReconnectScan();
                    MemeManager.this.cancelReconnectTimer();
                }
            }, 3600000L);
        }
    }

    /**
     * Skipped while connected or connecting. When it runs, scanning is cleared on the UI thread
     * after stopLeScan, not at once.
     */
    private synchronized void stopReconnectScan() {
        MemeLog.logDebug("Stop Reconnect Scan");
        if (this.scanning && !isConnected() && !isConnecting()) {
            BleUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MemeManager.this.bluetoothAdapter.stopLeScan(MemeManager.this.reconnectScanCallback);
                    MemeManager.this.scanning = false;
                }
            });
        }
    }

    private synchronized boolean isConnecting() {
        return this.connectState == BluetoothProfile.STATE_CONNECTING;
    }

    /**
     * Written at once with the report's capture time, outside the queue and its delays, and
     * without waiting for a reply.
     */
    private void syncTime(MemeStandardData memeStandardData) {
        BleCommand timeCmd = BleCommand.createReportTime(memeStandardData.getCapturedAt());
        timeCmd.execute(this.gatt, this.commandCharacteristic);
    }

    /**
     * Asks BluetoothManager for the system-level GATT state of the device instead of trusting
     * connectState.
     */
    private synchronized boolean isDeviceConnected(BluetoothDevice connectedDevice) {
        MemeLog.logDebug("(BluetoothProfile.STATE_CONNECTED == bleManager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT)):" + (BluetoothProfile.STATE_CONNECTED == this.bluetoothManager.getConnectionState(connectedDevice, BluetoothProfile.GATT)));
        return this.bluetoothManager.getConnectionState(connectedDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Null responses are dropped; no listener means nothing happens.
     */
    private synchronized void notifyResponse(MemeResponse memeResponse) {
        if (this.responseListener == null) {
            return;
        }
        if (memeResponse != null) {
            this.responseListener.memeResponseCallback(memeResponse);
        }
    }

    /**
     * Acts only when auto-connect is enabled and not connected. Loading the saved device into
     * connectedDevice is what lets reconnectIfTarget match it during the scan.
     */
    void autoReconnect() {
        if (MemeState.isAutoConnect(this.context) && !isConnected()) {
            MemeLog.logInfo("get last connected");
            this.connectedDevice = MemeState.loadDevice(this.context);
            if (this.connectedDevice != null) {
                MemeLog.logInfo("Start reconnect stan");
                startReconnectScan();
            }
        }
    }

    public String getSDKVersion() {
        return "1.3.0";
    }

    public String getFWVersion() {
        return MemeState.getFwVersion();
    }

    public int getHWVersion() {
        return MemeState.getHwVersion();
    }

    /**
     * Returns runningMode, not curMode, so an idle device set to a mode still reads as unknown.
     */
    public MemeDataMode getDataMode() {
        return this.runningMode;
    }

    public int getConnectedDeviceType() {
        return MemeState.getModelNo();
    }

    public int getConnectedDeviceSubType() {
        return MemeState.getSubCategory();
    }

    public BluetoothDevice getConnectedDevice() {
        return this.connectedDevice;
    }

    /**
     * True in calibration mode as well, since only unknown counts as not receiving.
     */
    public boolean isDataReceiving() {
        return this.runningMode != MemeDataMode.MEME_COM_UNKNOWN;
    }

    /**
     * Turning auto-connect off also forgets the saved device and device info, so autoReconnect
     * then finds nothing to reconnect to.
     */
    public void setAutoConnect(boolean flag) {
        MemeState.setAutoConnect(this.context, flag);
        if (!flag) {
            MemeState.clearDevice(this.context);
            MemeState.clearDeviceInfo(this.context);
        }
    }

    public boolean isAutoConnect() {
        return MemeState.isAutoConnect(this.context);
    }

    public void setVerbose(boolean flag) {
        MemeState.setLoggingEnabled(flag);
    }

    /**
     * Addresses of devices BleUtils lists as connected at system level, read fresh on each call.
     */
    public List<String> getConnectedByOthers() {
        List<String> devices = new ArrayList<>();
        for (BluetoothDevice device : BleUtils.getConnectedMemeDevices(this.bluetoothManager)) {
            devices.add(device.getAddress());
        }
        return devices;
    }

    /**
     * The reply is only logged; like the other commands it is written only once gatt and the
     * command characteristic exist.
     */
    public void getMode() {
        BleCommand getModeCommand = BleCommand.createGetModeFiltered(new BleCommand.ResponseFilter() {
            @Override
            boolean accept(MemePacket packet) {
                PacketDecoder.ModeDecoder mode = new PacketDecoder.ModeDecoder(packet);
                MemeLog.logDebug("aupReportMode.isStandardMode():" + mode.isStandardMode());
                MemeLog.logDebug("aupReportMode.isRealtimeMode():" + mode.isRealtimeMode());
                MemeLog.logDebug("aupReportMode.isCalibrationMode():" + mode.isCalibrationMode());
                MemeLog.logDebug("aupReportMode.isRunning():" + mode.isRunning());
                MemeLog.logDebug("aupReportMode.isCalibRunning():" + mode.isCalibRunning());
                return true;
            }
        });
        enqueueCommands(getModeCommand);
        sendPendingCommands();
    }


}
