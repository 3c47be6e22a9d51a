package com.velnotor.meme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Reconnecting after a dropped link and after a restart of the app's process.
 */
public class AutoConnectTest extends PhoneHost {

    boolean scanRunning() {
        return !bluetooth().getLeScanCallbacks().isEmpty();
    }

    /** The stand-in drops the link; once the reconnect scan runs it offers the link again. */
    void dropAndOfferAgain() {
        eyewear.dropLink();
        waitFor("the disconnect callback", () -> disconnectCallbacks.get() == 1);
        waitFor("the reconnect scan", this::scanRunning);
        eyewear.advertise();
        waitFor("the reconnect callback", () -> connectCallbacks.size() == 2);
    }

    @Test
    public void aDroppedLinkReconnectsAndResumesTheStandardReport() {
        eyewear.streams(MemeLibTest.STANDARD_RECORD);
        MemeLib lib = connectedLibrary(MemeLibTest.DEVICE_INFO);
        List<MemeStandardData> records = new CopyOnWriteArrayList<>();
        lib.startDataReport((MemeStandardListener) records::add);
        waitFor("a record", () -> !records.isEmpty());

        dropAndOfferAgain();
        int before = records.size();
        waitFor("records after the reconnect", () -> records.size() > before);
        assertEquals(Arrays.asList(true, true), connectCallbacks);
        assertEquals(MemeDataMode.MEME_COM_STANDARD, lib.getDataMode());
    }

    @Test
    public void aDroppedLinkReconnectsAndResumesTheRealtimeReport() {
        eyewear.streams(PhoneHost.payload(0x00, 9));
        MemeLib lib = connectedLibrary(MemeLibTest.DEVICE_INFO);
        List<MemeRealtimeData> frames = new CopyOnWriteArrayList<>();
        lib.startDataReport((MemeRealtimeListener) frames::add);
        waitFor("a frame", () -> !frames.isEmpty());

        dropAndOfferAgain();
        int before = frames.size();
        waitFor("frames after the reconnect", () -> frames.size() > before);
        assertEquals(MemeDataMode.MEME_COM_REALTIME, lib.getDataMode());
    }

    @Test
    public void aRefusedFirstConnectLeavesTheReconnectScanWithoutATarget() {
        MemeLib lib = startLibrary();
        lib.startScan(address -> { });
        eyewear.advertise();
        lib.stopScan();
        lib.setMemeConnectListener(connectListener);
        eyewear.refusesNextLink();
        lib.connect(ADDRESS);
        waitFor("the disconnect callback", () -> disconnectCallbacks.get() == 1);
        waitFor("the reconnect scan", this::scanRunning);
        eyewear.advertise();
        assertFalse(lib.isConnected());
        assertTrue(connectCallbacks.isEmpty());
    }

    @Test
    public void afterARestartItReconnectsToTheSavedDevice() {
        MemeLib lib = connectedLibrary(MemeLibTest.DEVICE_INFO);
        lib.setAutoConnect(true);
        assertTrue(lib.isAutoConnect());
        eyewear.forgetLink();
        restartProcess();

        MemeLib restarted = startLibrary();
        restarted.setMemeConnectListener(connectListener);
        waitFor("the reconnect scan", this::scanRunning);
        eyewear.advertise();
        waitFor("the reconnect callback", () -> connectCallbacks.size() == 2);
        assertTrue(restarted.isConnected());
        assertEquals(ADDRESS, restarted.getConnectedDevice().getAddress());
        assertEquals("1.0.9", restarted.getFWVersion());
    }

    @Test
    public void autoConnectOffForgetsTheDevice() {
        MemeLib lib = connectedLibrary(MemeLibTest.DEVICE_INFO);
        lib.setAutoConnect(true);
        lib.setAutoConnect(false);
        assertFalse(lib.isAutoConnect());
        eyewear.forgetLink();
        restartProcess();

        MemeLib restarted = startLibrary();
        waitFor("the main looper", () -> true);
        assertFalse(scanRunning());
        assertNull(restarted.getConnectedDevice());
    }
}
